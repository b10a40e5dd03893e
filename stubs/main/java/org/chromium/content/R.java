package org.chromium.content;

import jp.quavirel.lucastation.wireless.app.R.layout;

/**
 * Stand-in for the Crosswalk web runtime's generated resource class (org.chromium.content.R), which a real
 * build generates with the app's own ids. Each field is the app resource its caller uses: a layout where
 * setContentView/inflate/an adapter takes it, the help screen's frame id where findViewById takes it.
 */
public final class R {
    public static final class id {
        public static final int seek_bar = layout.activity_disclaimer;                                  // ATFirstActivity
        public static final int autofill_keyboard_accessory_item_label = layout.activity_connect_mode;  // ATConnectModeActivity
        public static final int gradient = layout.activity_device_notice;                               // ATDeviceNoticeActivity
        public static final int date_picker = layout.activity_help;                                     // ATHelpActivity
        public static final int more_colors_button = layout.activity_easy_setting_device_search;        // EasySettingDeviceSearchActivity
        public static final int position_in_year = layout.list_item_easy_setting_device;                // its device list row
        public static final int more_colors_button_border = layout.activity_easy_setting_device_connection;
        public static final int selected_color_view = layout.activity_easy_setting_wifi_connection;
        public static final int color_picker_advanced = layout.activity_easy_setting_channel_scan;
        public static final int milli = layout.list_item_single_choice;                                 // StringListAdapter rows
        public static final int ampm = layout.list_item_single_choice_text;                             // ArrayAdapter rows (root TextView)
        public static final int color_picker_simple = layout.activity_easy_setting_channel_scan_result;
        public static final int pickers = layout.list_item_scan_channel;
        public static final int title = layout.activity_easy_setting_thumbnail_communication;
        public static final int time_picker = layout.activity_program_detail;                           // ATProgramDetailActivity
        public static final int date_time_suggestion_value = layout.activity_rec_content_list;          // ATRecContentListActivity
        public static final int date_time_suggestion_label = layout.activity_reservation_list;          // ATReservationListActivity
        public static final int text = layout.activity_copy_content_edit;                               // ATCopyContentEditActivity
        public static final int year = layout.list_item_favorite_page;                                  // ATFavoritePageListActivity rows
        public static final int autofill_keyboard_accessory_item_sublabel = layout.activity_copy_confirm; // ATCopyConfirmActivity
        public static final int second_dot = layout.list_item_copy_confirm_content;                     // ATCopyConfirmActivity rows
        public static final int dropdown_sublabel = layout.activity_screen_xwalk;                       // ATScreenActivity, web view shown
        public static final int dropdown_icon = layout.activity_screen;                                 // ATScreenActivity
        public static final int dropdown_label_wrapper = layout.activity_screen;                        // ScreenActivity
    }

    public static final class dimen {
        public static final int dropdown_item_height = jp.quavirel.lucastation.wireless.app.R.id.help_webview_frame; // ATHelpActivity
    }
}
