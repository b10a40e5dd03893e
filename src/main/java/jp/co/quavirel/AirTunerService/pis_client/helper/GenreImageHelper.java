/*
 * Ensures a thumbnail list carries genre-image entries. When thumbnails exist, the program list is
 * never consulted and only those entries are adjusted. When the list is null or empty, one genre
 * entry per program is built instead.
 */
package jp.co.quavirel.AirTunerService.pis_client.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavirel.AirTunerService.WebSocketThumbnailProgramInfo;
import jp.co.quavirel.AirTunerService.pis_client.rest.thumbnail.ThumbnailData;

public class GenreImageHelper {
    private static final String TAG = "GenreImageHelper";

    /**
     * Marks image-less thumbnails as genre images and returns the list, a new one when
     * thumbnailList is null. Returns thumbnailList untouched when programList is null, even if
     * thumbnails are present.
     */
    public static List<ThumbnailData> readGenreImage(Context context, List<ThumbnailData> thumbnailList,
                                      List<WebSocketThumbnailProgramInfo> programList) {
        if (programList == null) {
            return thumbnailList;
        }
        // サムネイルリストが空でない時は画像の無いものをジャンル画像扱いにする
        if (thumbnailList != null && !thumbnailList.isEmpty()) {
            for (ThumbnailData thumbnail : thumbnailList) {
                // Both null and zero-length byte arrays count as missing, and both end up stored
                // as null.
                if (thumbnail.getImage() == null || thumbnail.getImage().length <= 0) {
                    thumbnail.setImage(null);
                    thumbnail.setIsGenre(true);
                }
            }
            // サムネイルリストが空の時は番組情報のリストからジャンル画像扱いのサムネイルを追加する
        } else {
            // An empty but non-null list is filled in place, so the caller's own list gains the
            // program entries.
            if (thumbnailList == null) {
                thumbnailList = new ArrayList<>();
            }
            for (WebSocketThumbnailProgramInfo program : programList) {
                // 番組情報登録
                String broadcastType = program.getBroadcastTypeString();
                int serviceId = program.getServiceId();
                int eventId = program.getEventId();
                // Each program yields one entry keyed by service id, event id and broadcast type
                // string, with a null image and -1 for the two trailing ints.
                ThumbnailData thumbnail =
                        new ThumbnailData(serviceId, eventId, broadcastType, null, -1, -1);
                thumbnail.setImage(null);
                thumbnail.setIsGenre(true);
                thumbnailList.add(thumbnail);
            }
        }
        // Returns either the caller's list, possibly modified, or the newly created one.
        return thumbnailList;
    }
}
