package org.chromium.ui;

import jp.quavirel.lucastation.wireless.app.R.array;
import jp.quavirel.lucastation.wireless.app.R.layout;

/**
 * Stand-in for the Crosswalk web runtime's generated resource class (org.chromium.ui.R), which a real build
 * generates with the app's own ids. Each field is the app resource its caller uses: an array where
 * obtainTypedArray/getStringArray/createFromResource takes it, a layout where inflate/setContentView takes it.
 */
public final class R {
    public static final class attr {
        public static final int buttonRaised = array.easy_setting_search_animation_frames; // EasySettingDeviceSearchActivity
        public static final int stackedMargin = array.array_channel_scan_area;             // EasySettingChannelScanActivity
        public static final int leading = array.array_broadcast_spinner;                   // ScreenActivity, ATScreenActivity
    }

    public static final class id {
        public static final int selected_color_view_border = layout.activity_easy_setting_viewpoint; // EasySettingViewPointActivity
        public static final int gradient_border = layout.activity_copy_content_list;               // ATCopyContentListActivity
    }
}
