/*
 * String helpers that trim a chosen set of characters from both ends and test for empty or blank
 * values; with no set given, trim falls back to String.trim.
 */
package jp.quavirel.xit.common;

public final class StringUtils {

	public static final String trim(String source, char... trimList) {

		if (isEmpty(source)) {
			// Null and empty input are returned as given.
			return source;
		}

		if (trimList == null || trimList.length == 0) {
			return source.trim();
		}

		// indexOfFirstNonTrim returns 0 when every char is in the set, so a trim char at start
		// means nothing remains: with ' ', "   " gives "".
		int start = indexOfFirstNonTrim(source, trimList);
		// 全ての文字が除去対象の場合
		if (containsChar(source.charAt(start), trimList)) {
			return "";
		}
		int end = lastIndexOfNonTrim(source, trimList);

		// Example: "  ab " with ' ' gives start 2, end 3 and "ab".
		return source.substring(start, end + 1);
	}

	public static final String trim(String source) {
		// Space and ideographic space (U+3000) only; tabs and newlines are kept.
		char[] trimList = new char[] {' ', 0x3000};
		return trim(source, trimList);
	}

	public static final int indexOfFirstNonTrim(String source, final char... trimList) {

		if (isEmpty(source)) {
			return -1;
		}

		if (trimList == null || trimList.length == 0) {
			return 0;
		}

		int index = 0;
		char[] chars = source.toCharArray();

		// 除去対象外の文字が無い場合は0を返す
		for (int ix = 0; ix < chars.length; ix++) {
			if (!containsChar(chars[ix], trimList)) {
				index = ix;
				break;
			}
		}

		return index;
	}

	public static final int lastIndexOfNonTrim(String source, char... trimList) {

		if (isEmpty(source)) {
			return -1;
		}

		char[] chars = source.toCharArray();
		int index = chars.length - 1;

		if (trimList == null || trimList.length == 0) {
			return index;
		}

		// 除去対象外の文字が無い場合は末尾の位置を返す
		for (int ix = chars.length - 1; ix >= 0; ix--) {
			if (!containsChar(chars[ix], trimList)) {
				index = ix;
				break;
			}
		}

		return index;
	}

	public static final boolean containsChar(char ch, final char... chars) {

		if (chars == null || chars.length <= 0) {
        return false;
		}

		for (int ix = 0; ix < chars.length; ix++) {
			if (ch == chars[ix]) {
				return true;
			}
		}

		return false;
	}

	public static final boolean isEmpty(String value) {
		boolean result = false;

		if (value == null) {
			result = true;
		}
		else if (value.length() == 0) {
			result = true;
		}

		return result;
	}

	public static final boolean isBlank(String value) {
		boolean result = false;

		if (value == null) {
			result = true;
		}
		else {
			// Uses the two-character trim, so a string of tabs is not blank.
			value = trim(value);
			if (value.length() == 0) {
				result = true;
			}
		}

		return result;
	}
}
