/*
 * Shows the channels found by a scan in up to three lists, one per broadcast type, lets the user
 * tick or untick each, and saves the ticked ones as the channel list before opening the next setup
 * screen. Channels come from a content provider whose base URI is kept in shared preferences; each
 * list field is also the backing list of its adapter, so taps change the same objects that onClick
 * later filters and saves. While resumed the activity holds a Wi-Fi lock and keeps the screen on.
 */
package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.BaseActivity;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ChannelList;
import jp.quavirel.xit.common.ChannelListManager;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.a.LabelPreferences;

public class EasySettingChannelScanResultActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Channels for broadcast types "0", "1" and "2"; lists two and three stay null in device mode
     * 13, and every step that touches them checks for null.
     */
    private List<ChannelData> channelList1;
    private List<ChannelData> channelList2;
    private List<ChannelData> channelList3;
    private SharedPreferences preferences = null;
    private WifiLockHolder screenKeeper = new WifiLockHolder();
    /**
     * Keeps repeated menu taps from stacking several help screens; cleared in onCreate and
     * onResume so help can open again after returning.
     */
    private boolean helpShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = getSharedPreferences(AppPrefs.packageName, 0);
        setContentView(R.layout.activity_easy_setting_channel_scan_result);
        // Without remote-control support the restart button is hidden, and so is the divider next
        // to it when the layout has one.
        if (!DeviceModeConfig.supportsRemoteControl()) {
            findViewById(R.id.channel_scan_restart_button).setVisibility(8);
            View diverView = findViewById(R.id.divider_between_restart_and_complete);
            if (diverView != null) {
                diverView.setVisibility(8);
            }
        } else {
            findViewById(R.id.channel_scan_restart_button).setOnClickListener(this);
        }
        findViewById(R.id.easy_setting_complete_button).setOnClickListener(this);
        // Outside mode 13 all three broadcast types are loaded; an empty result is only logged and
        // the screen still shows empty lists.
        if (DeviceModeConfig.isNotMode13()) {
            this.channelList1 = loadChannels("0");
            int count1 = this.channelList1.size();
            this.channelList2 = loadChannels("1");
            int count2 = this.channelList2.size();
            this.channelList3 = loadChannels("2");
            int count3 = this.channelList3.size();
            if (count1 == 0 && count2 == 0 && count3 == 0) {
                AppLogger.logError("StationTV", "ChannelScanResultActivity#onResume : no channel data");
            }
            setupChannelLists(this.channelList1, this.channelList2, this.channelList3);
        } else {
            // In mode 13 only the first broadcast type is loaded, and the other two list views are
            // hidden.
            this.channelList1 = loadChannels("0");
            ChannelData.sortChannels(this.channelList1);
            int count12 = this.channelList1.size();
            this.channelList2 = null;
            this.channelList3 = null;
            if (count12 == 0) {
                AppLogger.logError("StationTV", "ChannelScanResultActivity#onResume : no channel data");
            }
            setupChannelLists(this.channelList1, null, null);
            findViewById(R.id.channel_2_list).setVisibility(8);
            findViewById(R.id.channel_3_list).setVisibility(8);
        }
        this.helpShown = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.logError("StationTV", "ChannelScanResultActivity#onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.logError("StationTV", "ChannelScanResultActivity#onPause");
        // The Wi-Fi lock and the keep-screen-on window flag (128) taken in onResume are dropped
        // when the screen leaves the foreground.
        if (this.screenKeeper != null) {
            this.screenKeeper.releaseWifiLock();
        }
        getWindow().clearFlags(128);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logError("StationTV", "ChannelScanResultActivity#onResume");
        if (this.screenKeeper != null) {
            this.screenKeeper.acquireWifiLock(this, getString(R.string.app_name));
        }
        getWindow().addFlags(128);
        this.helpShown = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_easy_setting_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, not only the help item.
        if (item.getItemId() == R.id.general_help_menu) {
            if (!this.helpShown) {
                Intent intent = new Intent(this, ATHelpActivity.class);
                startActivity(intent);
            }
            this.helpShown = true;
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key code 4 is the platform back key; every other key takes the normal route.
        if (event.getKeyCode() != 4) {
            return super.dispatchKeyEvent(event);
        }
        // When handleBackKey returns false the back event is reported unhandled and nothing else
        // happens.
        if (!handleBackKey(event)) {
            return false;
        }
        // Without remote-control support back offers to quit setup; otherwise it goes back to the
        // scan screen and closes this one.
        if (!DeviceModeConfig.supportsRemoteControl()) {
            AppExitDialog dialog = new AppExitDialog();
            dialog.show(getFragmentManager(), "StationTV");
        } else {
            Intent intent = new Intent(this, EasySettingChannelScanNotTransActivity.class);
            startActivity(intent);
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.easy_setting_complete_button:
                AppLogger.logError("StationTV", "ChannelScanResultActivity#onClick()");
                // Saving needs at least one ticked channel across all lists.
                if (noChannelChecked()) {
                    Toast.makeText(this, R.string.error_easy_setting_nochannel, 0).show();
                    return;
                }
                // Drop unchecked channels before saving
                if (this.channelList1 != null) {
                    // Walking from the end keeps index removal from shifting elements not yet
                    // checked: with [A ticked, B unticked, C unticked], C then B are removed and A
                    // stays. Because the lists back the adapters, they shrink there too.
                    for (int i = this.channelList1.size() - 1; i > -1; i--) {
                        if (!this.channelList1.get(i).isSelected()) {
                            this.channelList1.remove(i);
                        }
                    }
                }
                if (this.channelList2 != null) {
                    for (int i2 = this.channelList2.size() - 1; i2 > -1; i2--) {
                        if (!this.channelList2.get(i2).isSelected()) {
                            this.channelList2.remove(i2);
                        }
                    }
                }
                if (this.channelList3 != null) {
                    for (int i3 = this.channelList3.size() - 1; i3 > -1; i3--) {
                        if (!this.channelList3.get(i3).isSelected()) {
                            this.channelList3.remove(i3);
                        }
                    }
                }
                // The three filtered lists are merged in broadcast-type order into one list for
                // saving.
                ChannelList channelList = new ChannelList();
                if (this.channelList1 != null) {
                    channelList.addChannels(this.channelList1);
                }
                if (this.channelList2 != null) {
                    channelList.addChannels(this.channelList2);
                }
                if (this.channelList3 != null) {
                    channelList.addChannels(this.channelList3);
                }
                // The manager is given this context before the list is saved.
                ChannelListManager.getInstance().init(this);
                ChannelListManager.getInstance().saveList(channelList);
                // In device mode 15 setup ends here: first run is marked done, two label
                // preferences are turned off and the main screen opens; other modes continue to
                // the thumbnail-communication setup step.
                if (DeviceModeConfig.getMode() == 15) {
                    AppPrefs.markFirstRunDone(this);
                    LabelPreferences.setLabelViewPoint(this, false);
                    LabelPreferences.setLabelThumbnailCommunication(this, false);
                    Intent intent = new Intent(this, ATScreenActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent2 = new Intent(this, EasySettingThumbnailCommunicationActivity.class);
                    startActivity(intent2);
                }
                // Finishing takes this screen off the back stack once the list has been saved.
                finish();
                return;
            default:
                return;
            case R.id.channel_scan_restart_button:
                // Restarts scanning: opens the scan screen with the extra ActivityId set to 2 and
                // finishes this one.
                Intent intent3 = new Intent(this, EasySettingChannelScanNotTransActivity.class);
                intent3.putExtra("ActivityId", 2);
                startActivity(intent3);
                finish();
                return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item belongs to the adapter's list, the same object as the matching field, so
        // toggling it here changes what onClick later keeps; notifyDataSetChanged redraws the
        // checkbox icon.
        ChannelData channel = ((ChannelListAdapter) parent.getAdapter()).getItem(position);
        channel.setSelected(!channel.isSelected());
        ((ChannelListAdapter) parent.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns false at the first ticked channel in any non-null list, and true when none is
     * ticked, including when every list is empty or null.
     */
    private boolean noChannelChecked() {
        if (this.channelList1 != null) {
            for (int i = this.channelList1.size() - 1; i > -1; i--) {
                if (this.channelList1.get(i).isSelected()) {
                    return false;
                }
            }
        }
        if (this.channelList2 != null) {
            for (int i2 = this.channelList2.size() - 1; i2 > -1; i2--) {
                if (this.channelList2.get(i2).isSelected()) {
                    return false;
                }
            }
        }
        if (this.channelList3 != null) {
            for (int i3 = this.channelList3.size() - 1; i3 > -1; i3--) {
                if (this.channelList3.get(i3).isSelected()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void setupChannelLists(List<ChannelData> channelList1, List<ChannelData> channelList2, List<ChannelData> channelList3) {
        // One typeface is shared by all three adapters; the adapter skips it when it is null.
        Typeface typeface = FontLoader.getTypeface(this, getResources().getAssets());
        // Each non-null list is bound to its own ListView with this activity handling taps; a null
        // list leaves its view untouched.
        if (channelList1 != null) {
            ChannelListAdapter adapter = new ChannelListAdapter(this, R.layout.list_item_scan_channel, channelList1, typeface);
            ListView listView = (ListView) findViewById(R.id.channel_1_list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        if (channelList2 != null) {
            ChannelListAdapter adapter2 = new ChannelListAdapter(this, R.layout.list_item_scan_channel, channelList2, typeface);
            ListView listView2 = (ListView) findViewById(R.id.channel_2_list);
            listView2.setAdapter(adapter2);
            listView2.setOnItemClickListener(this);
        }
        if (channelList3 != null) {
            ChannelListAdapter adapter3 = new ChannelListAdapter(this, R.layout.list_item_scan_channel, channelList3, typeface);
            ListView listView3 = (ListView) findViewById(R.id.channel_3_list);
            listView3.setAdapter(adapter3);
            listView3.setOnItemClickListener(this);
        }
        ATChannelListTabHost tabHost = (ATChannelListTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
    }

    /**
     * Queries the provider once per service type in serviceTypes for available channels of the
     * given broadcast type, appends every row that fillFromCursor accepts, and sorts the combined
     * list.
     */
    private List<ChannelData> loadChannels(String broadcastType) {
        AppLogger.logDebug("StationTV", "ChannelScanResultActivity#getChannelList broadcastType : " + broadcastType);
        List<ChannelData> channelList = new LinkedList<>();
        int[] serviceTypes = {1, 2, 165, 166};
        // The base URI comes from shared preferences and "channel" is appended to it.
        String uriString = this.preferences.getString("ContentProviderUriKey", null);
        Uri uri = Uri.parse(uriString + "channel");
        AppLogger.logDebug("StationTV", ">> content provider - uri : " + uri);
        for (int i = 0; i < serviceTypes.length; i++) {
            String[] selectionArgs = {broadcastType, String.valueOf(serviceTypes[i]), "1"};
            String[] projection = {"channelId", "channelNumber", "broadcastType", "channelName", "channelNr", "serviceType", "serviceID", "transportStreamID", "remoteProhibit"};
            Cursor cursor = null;
            try {
                // Each query is ordered only within its own service type, which is why the
                // combined list is sorted again at the end.
                cursor = getContentResolver().query(uri, projection, "broadcastType = ? AND serviceType = ? AND available = ?", selectionArgs, "channelNr ASC");
            } catch (Exception e) {
                // A failed query returns the channels gathered so far, without the final sort.
                AppLogger.logInfo("StationTV", "ChannelScanResultActivity#getChannelList error : " + e.getMessage());
                return channelList;
            }
            // A null cursor skips that service type and the loop goes on with the next.
            if (cursor == null) {
                AppLogger.logDebug("StationTV", ">> content provider - cursor is null");
            } else {
                AppLogger.logDebug("StationTV", ">> content provider - count : " + cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ChannelData channelData = new ChannelData();
                    // Rows that fillFromCursor rejects are left out.
                    if (channelData.fillFromCursor(cursor)) {
                        channelList.add(channelData);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        ChannelData.sortChannels(channelList);
        return channelList;
    }

    /**
     * Caches a row's child views in the row tag so recycled rows skip the view lookups.
     */
    private static class ChannelRowHolder {
        CheckBox checkBox;
        TextView channelNameView;
        TextView channelNumberView;
    }

    /**
     * items is the same list passed to the ArrayAdapter constructor, which is also the activity's
     * list field for that broadcast type.
     */
    private class ChannelListAdapter extends ArrayAdapter<ChannelData> {
        private Context context;
        private List<ChannelData> items;
        private int rowLayoutId;
        private Typeface typeface = null;

        public ChannelListAdapter(Context context, int textViewResourceId, List<ChannelData> objects, Typeface typeface) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
            this.rowLayoutId = textViewResourceId;
            this.typeface = typeface;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChannelRowHolder holder;
            View rowView = convertView;
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
            // New rows are inflated and given a holder; recycled rows reuse the holder stored in
            // their tag.
            if (convertView == null) {
                rowView = inflater.inflate(this.rowLayoutId, parent, false);
                holder = createHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (ChannelRowHolder) convertView.getTag();
            }
            ChannelData channel = this.items.get(position);
            // Check state and icon are set on every bind because a recycled row still shows the
            // previous channel's state.
            holder.checkBox.setChecked(channel.isSelected());
            holder.checkBox.setButtonDrawable(channel.isSelected() ? R.drawable.icon_scan_check : R.drawable.icon_scan_check_no);
            if (this.typeface != null) {
                holder.channelNumberView.setTypeface(this.typeface);
                holder.channelNameView.setTypeface(this.typeface);
            }
            holder.channelNumberView.setText(channel.getChannelNumber());
            holder.channelNameView.setText(channel.getChannelName());
            return rowView;
        }

        private ChannelRowHolder createHolder(View rowView) {
            ChannelRowHolder holder = new ChannelRowHolder();
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
            holder.channelNumberView = (TextView) rowView.findViewById(R.id.channelNumber);
            holder.channelNameView = (TextView) rowView.findViewById(R.id.channelName);
            return holder;
        }
    }

    /**
     * Confirmation dialog for quitting setup; onKey swallows key presses and outside touches do
     * not cancel it, so only the two buttons close it.
     */
    public static final class AppExitDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
        private AlertDialog mDialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            TextView textView = new TextView(getActivity());
            textView.setText(R.string.info_easy_setting_abort);
            // Padding is given in pixels.
            textView.setPadding(20, 20, 20, 20);
            this.mDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.label_comfirm_app_close).setView(textView).setNegativeButton(R.string.label_general_no, this).setPositiveButton(R.string.label_general_yes, this).setOnKeyListener(this).create();
            this.mDialog.setCanceledOnTouchOutside(false);
            return this.mDialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // -2 is the negative (no) button and only closes the dialog; -1 is the positive
                // (yes) button.
                case -2:
                    dismiss();
                    return;
                case -1:
                    Activity activity = getActivity();
                    // Yes does nothing unless the dialog is hosted by this activity.
                    if (activity != null && (activity instanceof EasySettingChannelScanResultActivity)) {
                        EasySettingChannelScanResultActivity act = (EasySettingChannelScanResultActivity) activity;
                        SharedPreferences preferences = getActivity().getSharedPreferences(AppPrefs.packageName, 0);
                        // The pairing keys are cleared only while "FirstKey" is false or absent;
                        // commit writes them synchronously before the activity is finished.
                        if (!preferences.getBoolean("FirstKey", false)) {
                            // Forget the paired device when setup is aborted before it was ever completed
                            SharedPreferences prefs = act.getSharedPreferences(AppPreferences.prefsName, 0);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("DeviceUrlKey", null);
                            editor.putString("DeviceUdnKey", null);
                            editor.putString("DeviceSerialNumberKey", null);
                            editor.putString("DeviceModelNameKey", null);
                            editor.putString("preference_key_pairing_key", null);
                            editor.commit();
                            ATHelpActivity.clearPageUrl();
                        }
                        // The device is then disconnected and tuner services unbound, after which
                        // the dialog is dismissed and the activity finished, in that order.
                        act.resetAppState();
                        dismiss();
                        act.finish();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                // Recolors the platform dialog's title divider and title text, looked up by their
                // platform ids.
                Resources resources = this.mDialog.getContext().getResources();
                // getIdentifier returns 0 when the platform has no such id and findViewById then
                // gives null, so each view is null-checked; any other failure is ignored and the
                // dialog keeps its default colors.
                int resId = resources.getIdentifier("titleDivider", "id", "android");
                View titleDivider = getDialog().findViewById(resId);
                if (titleDivider != null) {
                    titleDivider.setBackgroundColor(resources.getColor(R.color.at_control_color));
                }
                int resId2 = resources.getIdentifier("alertTitle", "id", "android");
                TextView alertTitle = (TextView) getDialog().findViewById(resId2);
                if (alertTitle != null) {
                    alertTitle.setTextColor(resources.getColor(R.color.at_control_color));
                }
            } catch (Exception e) {
            }
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Consuming every key, back included, means no key can dismiss the dialog.
            return true;
        }
    }

    /**
     * The connection manager gets this context before the disconnect and unregister messages are
     * sent; the tuner services are unbound last.
     */
    private void resetAppState() {
        DeviceConnectionManager.getInstance().setContext(this);
        DeviceConnectionManager.getInstance().sendDisconnectDevice(null);
        DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver(null);
        TunerServiceManager.getInstance().unbindAll();
    }
}
