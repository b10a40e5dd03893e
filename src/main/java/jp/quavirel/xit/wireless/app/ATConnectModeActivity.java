/*
 * Lets the user pick a connection mode and a viewing quality, then moves on to device search. When
 * a firmware pre-download is due or the cloud plugin is missing, it goes straight to device search
 * instead. onCreate builds nine fixed ModeItem rows and shows the mode rows; applyConnectMode then
 * appends the quality rows for the current mode. List taps change connectMode, watchQuality or
 * remoteQuality, and refreshItemStates redraws the radios. The next button checks the stored
 * password and the plugin version, saves the choices, then opens device search and finishes.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.BaseActivity;
import jp.quavirel.xit.common.NetAddressUtil;

public class ATConnectModeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds all nine rows in a fixed order: 0 is the mode header, 1 to 3 are the three modes, 4 is
     * the quality header, 5 to 7 are high, standard and low, and 8 is remote low. The click
     * handler, applyConnectMode and refreshItemStates all index this list by these positions.
     */
    protected List<ModeItem> allItems = null;
    /**
     * Always holds allItems 0..3, plus 4..7 or 4..8 depending on the mode, so a visible row number
     * equals its allItems index, which the click handler relies on. Both lists share the same
     * ModeItem objects, so a selected flag set through allItems shows in the adapter.
     */
    protected List<ModeItem> visibleItems = null;
    ConnectModeAdapter adapter = null;

    /**
     * Holds 0, 1 or 2, in the same order as rows 1..3; it decides which quality field a tap edits
     * and which preference onClick saves.
     */
    private int connectMode = 0;
    /**
     * Offset into rows 5..7, used in mode 0; remoteQuality below is the offset into rows 5..8,
     * used in mode 1.
     */
    private int watchQuality = 0;
    private int remoteQuality = 0;
    /**
     * Index of the first quality row in allItems, so quality = row - 5; for example, tapping row 7
     * (low) gives 2.
     */
    private final int qualityBaseIndex = 5;
    /**
     * Blocks a second help launch until onResume or onCreate clears it.
     */
    private boolean helpOpened = false;

    private void loadPreferences() {

        // Values are stored as strings and parsed here; a missing key gives 0.
        SharedPreferences pref = this.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        String keyQuality = pref.getString("preference_key_watch_quality", null);
        if (null != keyQuality) {
            watchQuality = Integer.parseInt(keyQuality);
        } else {
            watchQuality = 0;
        }

        String keyRemoteQuality = pref.getString("preference_key_watch_remote_quality", null);
        if (null != keyRemoteQuality) {
            remoteQuality = Integer.parseInt(keyRemoteQuality);
        } else {
            remoteQuality = 0;
        }

        // A parse failure or a value outside 0..2 falls back to 0, so the screen always opens with
        // one of the three mode rows selected.
        String keyConnectMode = pref.getString("preference_key_watch_connect_mode", null);
        try {
            if (null != keyConnectMode) {
                connectMode = Integer.parseInt(keyConnectMode);
            } else {
                connectMode = 0;
            }
        } catch (Exception e) {
            connectMode = 0;
        }
        if (connectMode > 2 || connectMode < 0) {
            connectMode = 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref2 = this.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        // The saved model name is applied to DeviceModeConfig first, before the firmware and
        // plugin checks run.
        String savedModelName = pref2.getString("DeviceModelNameKey", null);
        if (null != savedModelName) {
            DeviceModeConfig.applyModelName(savedModelName);
        }
        // IsCheckFW defaults to true, so the check runs unless the caller passes false. When a
        // download is due, the activity hands over to device search with IsDownloadPreconnect and
        // returns before any layout is set.
        if (getIntent().getBooleanExtra("IsCheckFW", true)) {
            if (needsFirmwareDownload()) {
                Intent intentDeviceSearch = new Intent(ATConnectModeActivity.this, EasySettingDeviceSearchActivity.class);
                intentDeviceSearch.putExtra("IsFirst", false);
                intentDeviceSearch.putExtra("IsDownloadPreconnect", true);
                startActivity(intentDeviceSearch);
                finish();
                return;
            }
        }
        // Without the cloud plugin the mode screen is skipped and device search opens instead; on
        // that path the lists and the adapter stay null.
        if (!DeviceModeConfig.hasCloudPluginInstalled(this)) {
            Intent intentDeviceSearch = new Intent(ATConnectModeActivity.this, EasySettingDeviceSearchActivity.class);
            intentDeviceSearch.putExtra("IsFirst", false);

            startActivity(intentDeviceSearch);
            finish();
        } else {

            loadPreferences();
            setContentView(R.layout.activity_connect_mode);
            findViewById(R.id.easy_setting_next_button).setOnClickListener(this);

            {
                // The order of the adds below fixes the indices used everywhere else. Inserting a
                // row means shifting qualityBaseIndex, the 1..3 row range and the index lists in
                // applyConnectMode.
                allItems = new ArrayList<ATConnectModeActivity.ModeItem>();

                {
                    ModeItem item = new ModeItem();
                    item.title = (String)getText(R.string.label_connect_mode_title);
                    item.selected = false;
                    item.isHeader = true;
                    allItems.add(item);
                }

                {
                    ModeItem item = new ModeItem();
                    item.title = (String)getText(R.string.label_connect_mode_button_inside);
                    item.selected = false;
                    item.isHeader = false;
                    allItems.add(item);
                }

                {
                    ModeItem item = new ModeItem();
                    item.title = (String)getText(R.string.label_connect_mode_button_outside);
                    item.selected = false;
                    item.isHeader = false;
                    allItems.add(item);
                }
                {
                    ModeItem item = new ModeItem();
                    item.title = (String)getText(R.string.label_connect_mode_button_outside_only_reservation);
                    item.selected = false;
                    item.isHeader = false;
                    allItems.add(item);
                }
                {
                    ModeItem item = new ModeItem();
                    item.title = (String)getText(R.string.label_view_quality);
                    item.selected = false;
                    item.isHeader = true;
                    allItems.add(item);
                }
                {
                    ModeItem item = new ModeItem();
                    item.title = (String)getText(R.string.label_quality_high);
                    item.selected = false;
                    item.isHeader = false;
                    allItems.add(item);
                }
                {
                    ModeItem item = new ModeItem();
                    item.title = (String)getText(R.string.label_quality_standard);
                    item.selected = false;
                    item.isHeader = false;
                    allItems.add(item);
                }
                {
                    ModeItem item = new ModeItem();
                    item.title = (String)getText(R.string.label_quality_low);
                    item.selected = false;
                    item.isHeader = false;
                    allItems.add(item);
                }
                {
                    ModeItem item = new ModeItem();
                    item.title = (String)getText(R.string.label_quality_remote_low);
                    item.selected = false;
                    item.isHeader = false;
                    allItems.add(item);
                }
            }

            // Starts with the header and three mode rows only; the applyConnectMode call at the
            // end appends the quality section.
            visibleItems = new ArrayList<ATConnectModeActivity.ModeItem>();
            visibleItems.add(allItems.get(0));
            visibleItems.add(allItems.get(1));
            visibleItems.add(allItems.get(2));
            visibleItems.add(allItems.get(3));

            adapter = new ConnectModeAdapter(this, 0, visibleItems);

            ListView lv = (ListView)findViewById(R.id.select_listview);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int row, long id) {

                    // Rows 1..3 map to modes 0..2; header rows 0 and 4 fail both checks and do
                    // nothing.
                    if (row >= 1 && row <= 3) {
                        applyConnectMode(row - 1);
                    }

                    // Quality rows are 5..8, and row 8 is shown only in mode 1. The offset is
                    // stored for mode 0 or 1; mode 2 shows no quality rows. For example, in mode 1
                    // tapping row 8 sets remoteQuality to 3.
                    if (row >= qualityBaseIndex && row <= qualityBaseIndex + 3) {

                        switch (connectMode) {
                            case 0:
                                watchQuality = row - qualityBaseIndex;
                                break;
                            case 1:
                                remoteQuality = row - qualityBaseIndex;
                                break;
                        }

                        refreshItemStates();
                    }

                }
            });

            // Keeps focus on the rows rather than their children, so row taps reach the item click
            // listener.
            lv.setItemsCanFocus(false);
            // Builds the initial quality section and radio states from the loaded mode.
            applyConnectMode(connectMode);
        }
        helpOpened = false;
    }

    /**
     * Trims visibleItems back to its first four rows, removing from the end so the remaining
     * indices stay valid. It then appends header 4 and rows 5..7 for mode 0, adds row 8 as well
     * for mode 1, and adds nothing for mode 2. Next it selects only the matching mode row (newMode
     * 1 selects allItems[2]). Finally refreshItemStates updates the quality radios and redraws.
     */
    private void applyConnectMode(int newMode) {
        connectMode = newMode;
        // View Quality の部分だけ初期化
        for (int i = visibleItems.size() - 1; i > 3; i--) {
            visibleItems.remove(i);
        }

        switch (connectMode) {
            case 0:
                visibleItems.add(allItems.get(4));
                visibleItems.add(allItems.get(5));
                visibleItems.add(allItems.get(6));
                visibleItems.add(allItems.get(7));
                break;
            case 1:
                visibleItems.add(allItems.get(4));
                visibleItems.add(allItems.get(5));
                visibleItems.add(allItems.get(6));
                visibleItems.add(allItems.get(7));
                visibleItems.add(allItems.get(8));
                break;
            case 2:
                break;
        }

        for (int i = 1; i < 4; i++) {
            allItems.get(i).selected = (i - 1 == connectMode);
        }

        refreshItemStates();
    }

    /**
     * Selects one quality row from the current mode's value: rows 5..7 against watchQuality in
     * mode 0, rows 5..8 against remoteQuality in mode 1, and nothing in mode 2. A value outside
     * the loop's range leaves every row unselected.
     */
    private void refreshItemStates() {
        switch (connectMode) {
            case 0:
                for (int i = qualityBaseIndex; i < qualityBaseIndex + 3; i++) {
                    allItems.get(i).selected = (i - qualityBaseIndex == watchQuality);
                }
                break;
            case 1:
                for (int i = qualityBaseIndex; i < qualityBaseIndex + 4; i++) {
                    allItems.get(i).selected = (i - qualityBaseIndex == remoteQuality);
                }
                break;
            case 2:
                break;
        }
        // The ModeItems were changed in place, so the adapter must be told to redraw.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keep-screen-on lasts only while in the foreground: onResume adds it and onPause clears
        // it.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the help menu work again after returning from the help screen.
        helpOpened = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_easy_setting_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.general_help_menu) {
            // Taps before the next onResume are ignored. The method returns true for every item,
            // so the selection is always treated as consumed.
            if (!helpOpened) {
                Intent intent = new Intent(this, ATHelpActivity.class);
                startActivity(intent);
            }
            helpOpened = true;
        }
        return true;
    }

    /**
     * Draws headers and option rows from one row layout. Because convertView can be recycled
     * between the two kinds, each branch sets every child's text and visibility.
     */
    class ConnectModeAdapter extends ArrayAdapter<ModeItem> {
        private List<ModeItem> items;
        private LayoutInflater inflater;

        public ConnectModeAdapter(Context context, int textViewResourceId,
                List<ModeItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {

                view = inflater.inflate(R.layout.view_connect_mode_list, null);
            }

            ImageView image = (ImageView)view.findViewById(R.id.imageView1);
            // Giving the image a listener makes it clickable, so taps on it are consumed there and
            // never fire the list's row click.
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // クリックを受け取るだけで何もしない
                }
            });

            if (items.get(position).isHeader) {

                image.setVisibility(View.VISIBLE);

                TextView title = (TextView)view
                        .findViewById(R.id.titleTextView);
                if (title != null) {
                    title.setText("");
                }

                TextView category = (TextView)view
                        .findViewById(R.id.categoryTextView);
                if (category != null) {
                    category.setText(items.get(position).title);
                }

                RadioButton radio = (RadioButton)view
                        .findViewById(R.id.selectRadioButton);
                if (radio != null) {
                    radio.setVisibility(View.GONE);
                }

                View dividerView = view.findViewById(R.id.titel_divider_view);
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }

                dividerView = view.findViewById(R.id.divider_view);
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
            } else {

                // INVISIBLE rather than GONE keeps the image's space in the row layout.
                image.setVisibility(View.INVISIBLE);

                TextView title = (TextView)view
                        .findViewById(R.id.titleTextView);
                if (title != null) {
                    title.setText(items.get(position).title);
                    title.setEnabled(true);
                }

                TextView category = (TextView)view
                        .findViewById(R.id.categoryTextView);
                if (category != null) {
                    category.setText("");
                }

                RadioButton radio = (RadioButton)view
                        .findViewById(R.id.selectRadioButton);
                if (radio != null) {
                    radio.setVisibility(View.VISIBLE);
                    radio.setChecked(items.get(position).selected);
                    // The radio is neither focusable nor clickable, so taps go to the row's item
                    // click, and its look comes only from ModeItem.selected through both
                    // setChecked and the drawable.
                    radio.setFocusable(false);
                    radio.setClickable(false);
                    radio.setButtonDrawable(
                            items.get(position).selected ? R.drawable.radio_button_on
                                    : R.drawable.radio_button_off);
                }

                View dividerView = view.findViewById(R.id.titel_divider_view);
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                dividerView = view.findViewById(R.id.divider_view);
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }

            }

            return view;
        }
    }

    @Override
    public void onClick(View v) {

        // Modes 1 and 2 need a stored account password; without one, a dialog shows and nothing is
        // saved.
        if (connectMode == 1 || connectMode == 2) {
            SharedPreferences pref = getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
            String password = pref.getString("preference_key_xmmp_account_password", null);
            if (password == null) {

                AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
                builder.setMessage(R.string.label_outside_not_connect_message);
                builder.setPositiveButton(R.string.label_general_ok, null);
                AlertDialogFragment.show(this, builder);
                return;
            }
        }
        // The quality for the current mode is saved here, before the plugin version check. It
        // therefore stays saved even when that check stops the flow.
        switch (connectMode) {
            case 0:
                AppPreferences.putString(this, "preference_key_watch_quality", "" + watchQuality);
                break;
            case 1:
                AppPreferences.putString(this, "preference_key_watch_remote_quality", "" + remoteQuality);
                break;
            case 2:
                break;
        }
        // In recording mode, modes 1 and 2 stop at an update dialog when the plugin version is
        // known (not -1) and below 4. That dialog's button calls openAppStore, and the connect
        // mode is not saved.
        if (DeviceModeConfig.isRecordingMode()) {
            switch (connectMode) {
                case 1:
                case 2:
                    // 古いcloudpluginがインストールされている場合は更新を促す
                    int version = DeviceModeConfig.getCloudPluginVersion(this);
                    if (version != -1 && version < 4) {

                        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
                        builder.setMessage(R.string.label_setting_oldinstalled_cloudplugin);
                        builder.setPositiveButton(R.string.label_update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openAppStore();
                            }
                        });
                        AlertDialogFragment.show(this, builder);
                        return;
                    }
                    break;
            }
        }
        // Saved as a string to match the parse in loadPreferences, and also passed to
        // DeviceModeConfig as the channel index.
        AppPreferences.putString(this, "preference_key_watch_connect_mode", "" + connectMode);
        DeviceModeConfig.setChannelIndex(connectMode);

        Intent intentDeviceSearch = new Intent(ATConnectModeActivity.this, EasySettingDeviceSearchActivity.class);
        intentDeviceSearch.putExtra("IsFirst", false);
        startActivity(intentDeviceSearch);
        finish();

    }

    /**
     * Row model: isHeader picks the header branch in getView, and selected drives the radio.
     */
    class ModeItem {
        public String title;
        public boolean selected = false;
        public boolean isHeader = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // On back, the activity finishes and consumes the event if handleBackKey accepts it;
        // otherwise it returns false without calling super. Every other key uses default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (handleBackKey(event)) {
                finish();
                return true;
            } else {
                return false;
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * ファームウェアプリダウンロード必要かチェック
     *
     * @return ダウンロード必要の場合true
     */
    private boolean needsFirmwareDownload() {
        // True only when ATDownloadFirmwareUtility reports a firmware download and NetAddressUtil
        // returns at least one host address.
        return ATDownloadFirmwareUtility.isDownloadFirmwareExist(this) &&
                NetAddressUtil.getHostAddressList(this).size() != 0;
    }

    /**
     * アプリストアを開く
     */
    public void openAppStore() {
        try {
            Intent intent;
            // isUseGooglePlay picks the store URL, and NEW_TASK opens the store in its own task.
            // Any exception, such as no app handling the URL, shows a toast naming the store that
            // was tried.
            if (ATDeviceNoticeActivity.isUseGooglePlay()) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)getText(R.string.append_web_site_google_play)));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)getText(R.string.append_web_site_amazon_store)));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch(Exception e) {
            if (ATDeviceNoticeActivity.isUseGooglePlay()) {
                AppUtils.showShortToast(this, R.string.label_not_found_google_play_msg);
            } else {
                AppUtils.showShortToast(this, R.string.label_not_found_amazon_app_store_msg);
            }
        }
    }

}
