/*
 * Reads display metrics and configuration to size views. It provides pixel conversions from dp and
 * sp, a 48 dp touch target and 96 dp thumbnails. The content area is the full screen in landscape
 * and a 16:9 strip of the screen width in portrait.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 画面操作ユーティリティ
 */
public class ScreenUtils {

    /**
     * タッチターゲットの適正サイズ取得
     * 
     * @param context
     * @return
     */
    public static int getTouchTargetSize(Context context) {
        // Truncates rather than rounds, e.g. density 2.0 gives 96 px and density 1.33 gives 63.
        return (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * コンテンツ表示幅取得
     * 
     * @param context
     * @return
     */
    public static int getContentWidth(Context context) {
        // Both orientations return the full screen width.
        if (!isLandscape(context)) {
            return getScreenWidth(context);
        } else {
            return getScreenWidth(context);
        }
    }

    /**
     * コンテンツ表示高さ取得
     * 
     * @param context
     * @return
     */
    public static int getContentHeight(Context context) {
        if (!isLandscape(context)) {
            // Integer math, e.g. width 1080 gives 9720 / 16 = 607.
            return (9 * getScreenWidth(context)) / 16;
        } else {
            return getScreenHeight(context);
        }
    }

    public static int getMinScreenSize(Context context) {
        int w = getScreenWidth(context);
        int h = getScreenHeight(context);
        return (w > h ? h : w);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isLargeScreen(Context context) {
        // Only the XLARGE size class counts; LARGE screens return false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * DPをPIXELに変換
     * 
     * @param context
     * @param dp
     * @return
     */
    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncation rounds to the nearest value for positive inputs, e.g. 15 dp
        // at density 1.5 gives 23 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * SPをPIXELに変換
     * 
     * @param context
     * @param sp
     * @return
     */
    public static int spToPx(Context context, int sp) {
        // Uses scaledDensity, which includes the user's font scale.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
    
    /**
     * デフォルトのサムネイルサイズ
     * @param context
     * @return
     */
    public static int getDefaultThumbnailSize(Context context){
        return dpToPx(context, 96);
    }

}
