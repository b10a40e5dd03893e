package jp.quavirel.xit.wireless.app;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;

/**
 * Brings titles to one form before they are compared for sorting, so full-width and half-width
 * letters, digits and kana sort together.
 */
public class TextNormalizer {

    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFKC);
    }

    /**
     * The keyword as a URL query value (UTF-8).
     */
    public static String encodeKeyword(String keyword) {
        if (keyword == null) {
            return "";
        }
        try {
            return URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
