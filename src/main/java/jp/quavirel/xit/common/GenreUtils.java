/*
 * Maps program data to display values: a duration in seconds to a seconds-or-minutes label, and a
 * genre code to a label string or a drawable ID. Both genre methods take the high four bits of the
 * code as the major genre and fold majors 12 to 15 into one shared entry.
 */
package jp.quavirel.xit.common;

import android.content.Context;

import jp.quavirel.lucastation.wireless.app.R;

/**
 * 番組情報ユーティリティ
 */
public class GenreUtils {

    /**
     * 録画時間の表示文字列を取得する（1分未満は秒、それ以外は分に丸める）
     * 
     * @param context
     * @param seconds
     */
    public static String formatDuration(Context context, int seconds) {
        // Float division keeps the fraction: 59 s gives 0.98 and stays in seconds, 90 s gives 1.5
        // and rounds to 2 minutes, and 89 s gives 1.48 and rounds to 1.
        float minutes = (float) seconds / 60.0f;
        if (minutes < 1.0f) {
            // Under one minute the raw seconds are passed as the format argument, with no
            // rounding.
            return context.getString(R.string.label_general_second, seconds);
        } else {
            return context.getString(R.string.label_general_minute, Math.round(minutes));
        }
    }

    /**
     * ジャンルコード変換
     * 
     * @param context
     * @param category
     * @return
     */
    public static String getGenreName(Context context, int category) {
        // Shifts away the low four bits, e.g. code 0x35 gives major 3; the minor genre in the low
        // bits is not used.
        int majorCategory = category >> 4;

        // Stays empty for majors outside 0 to 15, such as those from a negative code, since the
        // switch has no default.
        String genreText = "";

        switch (majorCategory) {
            case 0:
                genreText = context.getResources().getString(R.string.label_genre_major_0);
                break;

            case 1:
                genreText = context.getResources().getString(R.string.label_genre_major_1);
                break;

            case 2:
                genreText = context.getResources().getString(R.string.label_genre_major_2);
                break;

            case 3:
                genreText = context.getResources().getString(R.string.label_genre_major_3);
                break;

            case 4:
                genreText = context.getResources().getString(R.string.label_genre_major_4);
                break;

            case 5:
                genreText = context.getResources().getString(R.string.label_genre_major_5);
                break;

            case 6:
                genreText = context.getResources().getString(R.string.label_genre_major_6);
                break;

            case 7:
                genreText = context.getResources().getString(R.string.label_genre_major_7);
                break;

            case 8:
                genreText = context.getResources().getString(R.string.label_genre_major_8);
                break;

            case 9:
                genreText = context.getResources().getString(R.string.label_genre_major_9);
                break;

            case 10:
                genreText = context.getResources().getString(R.string.label_genre_major_10);
                break;

            case 11:
                genreText = context.getResources().getString(R.string.label_genre_major_11);
                break;

            case 12:
            case 13:
            case 14:
            case 15:
                genreText = context.getResources().getString(R.string.label_genre_major_12);
                break;
        }
        return genreText;
    }

    /**
     * Same major mapping as getGenreName, but returns a drawable resource ID.
     */
    public static int getGenreIcon(int category) {
        // The arithmetic shift keeps negative codes negative, e.g. -1 gives -1, which falls to the
        // default.
        int majorCategory = category >> 4;
        switch (majorCategory) {
            case 0:
                return R.drawable.ic_info_genre_news;
            case 1:
                return R.drawable.ic_info_genre_sports;
            case 2:
                return R.drawable.ic_info_genre_wideshow;
            case 3:
                return R.drawable.ic_info_genre_dorama;
            case 4:
                return R.drawable.ic_info_genre_music;
            case 5:
                return R.drawable.ic_info_genre_variety;
            case 6:
                return R.drawable.ic_info_genre_cinema;
            case 7:
                return R.drawable.ic_info_genre_anime;
            case 8:
                return R.drawable.ic_info_genre_documentary;
            case 9:
                return R.drawable.ic_info_genre_performance;
            case 10:
                return R.drawable.ic_info_genre_education;
            case 11:
                return R.drawable.ic_info_genre_welfare;
            case 12:
            case 13:
            case 14:
            case 15:
                return R.drawable.ic_info_genre_etc;
            default:
                // Any major outside 0 to 15 gets the no-genre icon rather than the catch-all icon
                // used for 12 to 15.
                return R.drawable.ic_info_genre_none;
        }
    }
}
