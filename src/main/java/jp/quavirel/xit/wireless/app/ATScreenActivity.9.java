package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.ProgramInfo;
import jp.co.quavirel.AirTunerService.Message.ReservationInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.HardDiskSpaceDialog;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ScreenActivity;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;

/**
 * Full-screen viewing activity. It hosts the channel, branch, error, recording-delete and
 * direct-recording dialogs, and receives tuner messages through MessageHandler.
 */
public class ATScreenActivity extends ScreenActivity implements View.OnSystemUiVisibilityChangeListener, PopupMenu.OnMenuItemClickListener, MessageHandler {

    private boolean autoHideEnabled = true;

    DeviceInfo deviceInfo = null;

    private HardDiskSpaceDialog hardDiskSpaceDialog = new HardDiskSpaceDialog();
    private boolean hasPendingUpdate = false;
    private boolean hasStorageWarning = false;
    private boolean isRecordingStarted = false;
    private boolean errorShowing = false;
    ProgramInfo currentProgramInfo = null;
    PhoneStateListener phoneStateListener = null;
    protected long timestamp = 0L;

    /**
     * Prompt for a three-digit channel number that is looked up within the broadcast type of the
     * current channel.
     */
    public static final class ThreeNumberChDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private EditText mEditText = null;
        private AlertDialog mDialog;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final InputFilter[] filterArray = new InputFilter[1];
            // Together with the length check in onResume, this makes the entry exactly three
            // digits. The filter stops a fourth digit and the check rejects fewer.
            filterArray[0] = new InputFilter.LengthFilter(3);

            mEditText = new EditText(getActivity());
            // The number input type keeps the text to digits, which the later Integer.parseInt
            // relies on. Leading zeros are allowed, so "012" selects number 12.
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEditText.setFilters(filterArray);

            final FrameLayout fl = new FrameLayout(getActivity());
            fl.setPadding(50, 50, 50, 50);
            fl.addView(mEditText);

            mDialog = (new AlertDialog.Builder(getActivity()))
                    .setTitle(R.string.dc006_title)
                    .setView(fl)
                    .setNegativeButton(R.string.dc006_cancel, this)
                    .setPositiveButton(R.string.dc006_ok, this)
                    .create();

            mDialog.setCanceledOnTouchOutside(false);

            final Window dialogWindow = mDialog.getWindow();
            // Keep the keyboard open as soon as the dialog appears, so the user can type without
            // tapping the field first.
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            return mDialog;
        }

        @Override
        public void onResume() {
            super.onResume();

            // The default positive handler always dismisses the dialog. Replacing it here lets a
            // short entry keep the dialog open. This must run after the dialog is shown, because
            // getButton returns null before that.
            final Button positiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            if (positiveButton == null) {
                return;
            }

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (mEditText == null) {
                        return;
                    }

                    final String txt = mEditText.getText().toString();

                    if (txt.length() < 3) {
                        // 3桁でない場合はダイアログを閉じない
                        showShortResText(getActivity(), R.string.error_three_digital_number);
                        return;
                    }

                    // Dismiss before switching channels, because getActivity() is still valid
                    // here. When no current channel exists, the entry is silently dropped.
                    dismiss();

                    final ChannelData ch = ChannelBroadcastListManager.getInstance().getCurrentChannel();
                    if (ch != null) {
                        int currentGroup = ch.getBroadcastType();
                        final Activity act = getActivity();
                        if (act != null && act instanceof ATScreenActivity) {
                            final ATScreenActivity atsact = (ATScreenActivity) act;
                            atsact.selectChannelByNumber(currentGroup, Integer.parseInt(txt));
                        }
                    }
                }
            });
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (which == AlertDialog.BUTTON_NEGATIVE) {
                dismiss();
            }
        }
    }

    /**
     * List of branch channels to pick from. SetList must be called before the dialog is shown,
     * otherwise onCreateDialog returns null.
     */
    public static final class BranchDialog extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

        private ListView mChannelListView;
        private List<ChannelData> mChannelList = null;

        public void SetList(final List<ChannelData> channelList) {
            mChannelList = channelList;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            if (mChannelList == null) {
                return null;
            }

            mChannelListView = new ListView(getActivity());
            final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
            for (final ChannelData ch : mChannelList) {
                // Each row reads "number name". Row positions match mChannelList indices, which
                // onItemClick relies on.
                listAdapter.add(ch.getChannelNumber() + " " + ch.getChannelName());
            }

            mChannelListView.setAdapter(listAdapter);
            mChannelListView.setOnItemClickListener(this);

            final FrameLayout frameLayout = new FrameLayout(getActivity());
            frameLayout.addView(mChannelListView);

            final AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
                    .setTitle(R.string.dc007_title)
                    .setNegativeButton(R.string.dc007_cancel, this)
                    .setView(frameLayout)
                    .create();

            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            this.dismiss();
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            this.dismiss();
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                atsact.selectChannel(mChannelList.get(position));
            }
        }
    }

    /**
     * Tabbed channel list, opened as the activity's dialogFragment. The activity's reference is
     * cleared again in onDismiss.
     */
    public static final class ATChannelListDialog extends DialogFragment {
        View layout_;
        ATSlidChannelBroadcastListView slidChannelListViewLayout_;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            final View layout =
                    layoutInflater.inflate(R.layout.dialog_channel_broadcast_list_at, null);
            layout_ = layout;

            slidChannelListViewLayout_ = (ATSlidChannelBroadcastListView) layout.findViewById(R.id.slidchannelbroadcastlistview);
            slidChannelListViewLayout_.refresh();

            final ATChannelListTabHost mTabHost = (ATChannelListTabHost) layout.findViewById(android.R.id.tabhost);
            mTabHost.setup();
            // The tab host and the pager are linked in both directions, so a swipe moves the tab
            // and a tab change moves the page.
            mTabHost.setViewPager(slidChannelListViewLayout_.getViewPager());
            slidChannelListViewLayout_.setTabHost(mTabHost);
            slidChannelListViewLayout_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final ChannelData ch = (ChannelData) parent.getItemAtPosition(position);
                    final String selected_channel_id = ch.getChannelId();
                    if (selected_channel_id != null) {
                        // Tapping the channel already playing is ignored and the dialog stays
                        // open, unless the device is in the 6-to-12 mode while recording. In that
                        // case the same channel is re-selected.
                        if ((DeviceModeConfig.isMode6To12() && ScheduleManager.isRecordingState())
                                || !selected_channel_id.equals(ChannelBroadcastListManager.getInstance().getCurrentChannel().getChannelId())) {
                            ATChannelListDialog.this.dismiss();
                            final Activity act = getActivity();
                            if (act != null && act instanceof ATScreenActivity) {
                                final ATScreenActivity atsact = (ATScreenActivity) act;
                                atsact.selectChannel2(ch, true);
                            }
                        }
                    }
                }
            });

            final ChannelData ch = ChannelBroadcastListManager.getInstance().getCurrentChannel();
            if (ch != null) {
                final int currentGroup = ch.getBroadcastType();
                mTabHost.setCurrentBroadcast(currentGroup);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.TransparentDialogStyle).setView(layout);

            return builder.create();
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            super.onDismiss(dialog);
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                // Clear the activity's handle so it stops pushing list updates into a dismissed
                // dialog.
                atsact.dialogFragment = null;
            }
        }

        public void updateChannelBroadcastList() {
            if (slidChannelListViewLayout_ != null) {
                slidChannelListViewLayout_.notifyAdapters();
            }
        }
    }

    /**
     * Single-button message dialog. It must be created with arguments holding an int "messageId"
     * string resource.
     */
    public static final class ErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {

        private int mMessageId = -1;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            mMessageId = getArguments().getInt("messageId");

            final AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
                    .setMessage(mMessageId)
                    .setPositiveButton(R.string.label_general_ok, this)
                    .create();

            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.dismiss();
            }
        }
    }

    /**
     * Runs on the given handler and stores the headset volume whenever the observed content
     * changes.
     */
    public class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            storeHeadsetVolume();
        }
    }

    /**
     * Confirms deletion of the reservation behind the recording in progress.
     */
    public static final class ATRecDeleteDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private boolean command_send_ = false;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Reset on every creation, so the flag only reflects this showing of the dialog.
            command_send_ = false;

            final AlertDialog alertDialog =
                    (new AlertDialog.Builder(getActivity())).setPositiveButton(R.string.label_general_ok, this)
                            .setNegativeButton(R.string.label_general_cancel, null)
                            .setMessage(R.string.message_rec_delete)
                            .create();
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // 録画中コンテンツの予約削除
            command_send_ = true;
            final String title = ScheduleManager.getActiveTitle();
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                if (title != null) {
                    TunerCommands.deleteReservation(atsact.messenger, title);
                }
            }
            dismiss();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                if (!command_send_) {
                    atsact.setFirstControllerMode(false);
                }
            }
        }
    }

    /**
     * Offers a recording of the current program (row 0) or the next program (row 1).
     */
    public static final class ATDirectRecDialog extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
        private final class DirectRecListAdapter extends ArrayAdapter<String> {
            public DirectRecListAdapter(final Activity activity, final List<String> list) {
                super(activity, android.R.layout.simple_list_item_1, android.R.id.text1, list);
            }

            @Override
            public final View getView(final int position, final View convertView, final ViewGroup parent) {
                final View itemView = super.getView(position, convertView, parent);
                boolean enabled = true;

                // Row 1 is greyed out when the current program reports next event id 0, meaning
                // there is no next event to reserve. Other rows are always shown enabled.
                if (position == 1) {
                    final Activity act = getActivity();
                    if (act != null && act instanceof ATScreenActivity) {
                        if (((ATScreenActivity) act).currentProgramInfo.GetNextEventId() == 0) {
                            enabled = false;
                        }
                    }
                }

                if (!enabled) {
                    itemView.setEnabled(false);
                    final TextView textView = (TextView) itemView.findViewById(android.R.id.text1);
                    if (textView != null) {
                        textView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    }
                } else {
                    itemView.setEnabled(true);
                    final TextView textView = (TextView) itemView.findViewById(android.R.id.text1);
                    if (textView != null) {
                        textView.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                    }
                }

                return itemView;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }
        }

        private boolean command_send_ = false;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            command_send_ = false;

            final ListView listView = new ListView(getActivity());

            final List<String> displayList = new ArrayList<String>();
            final String[] list = getResources().getStringArray(R.array.array_direct_rec_dialog);
            for (int i = 0; i < list.length; i++) {
                displayList.add(list[i]);
            }
            listView.setAdapter(new DirectRecListAdapter(getActivity(), displayList));

            listView.setOnItemClickListener(this);

            final AlertDialog dialog = (new AlertDialog.Builder(getActivity())).setTitle(R.string.label_menu_direct_rec_title)
                    .setView(listView)
                    .setNegativeButton(R.string.label_general_cancel, this)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                atsact.setFirstControllerMode(false);
            }
            dismiss();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                if (!command_send_) {
                    atsact.setFirstControllerMode(false);
                }
            }
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                // Without program info or a current channel with a non-empty id, no reservation
                // can be built. These returns skip dismiss() and leave the dialog open.
                if (atsact.currentProgramInfo == null) {
                    return;
                }
                final ChannelData channelData = ChannelBroadcastListManager.getInstance().getCurrentChannel();
                if (channelData == null) {
                    return;
                }

                if (channelData != null && channelData.getChannelId().isEmpty()) {
                    return;
                }
                ReservationInfo reserve = null;
                // Only rows 0 and 1 send a reservation and set the flag. Any other row just
                // dismisses, and onDestroy then releases busy mode.
                switch (position) {
                    case 0:
                        reserve = Reservation.createEventReservation(atsact.currentProgramInfo.GetEventId(), true,
                                channelData.getChannelId());
                        TunerCommands.addReservation(atsact.messenger, reserve);
                        command_send_ = true;
                        break;
                    case 1:
                        reserve = Reservation.createEventReservation(atsact.currentProgramInfo.GetNextEventId(), true,
                                channelData.getChannelId());
                        TunerCommands.addReservation(atsact.messenger, reserve);
                        command_send_ = true;
                        break;
                }
            }
            dismiss();
        }
    }

    enum AspectRatio {
        ASPECT_RATIO_16_9, ASPECT_RATIO_4_3
    }

    /**
     * Sets the schedule busy flag and then redraws the controller, so its keys reflect the new
     * state immediately.
     */
    private void setFirstControllerMode(final boolean state) {
        ScheduleManager.setBusy(state);
        final ATScreenPlayControllerKeyView controller = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
        if (controller != null) {
            controller.refreshController();
        }
    }

    /**
     * Same as setFirstControllerMode, but for the paused flag.
     */
    private void setSecondControllerMode(final boolean state) {
        ScheduleManager.setPaused(state);
        final ATScreenPlayControllerKeyView controller = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
        if (controller != null) {
            controller.refreshController();
        }
    }

    private void toggleScreenZoom() {
        // Zoom does nothing when the channel index is 0. Otherwise the new state is applied to the
        // layout first and then persisted. commit() writes synchronously, so the value survives an
        // immediate exit.
        if (DeviceModeConfig.getChannelIndex() != 0) {
            autoHideEnabled = !autoHideEnabled;
            updateVideoLayout(true);

            final SharedPreferences sharedPreferences = getSharedPreferences(AppPreferences.prefsName, 0);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("preference_key_keyword_screen_zoom", autoHideEnabled);
                editor.commit();
            }
        }
    }

    /**
     * Checks run in this order: reservation limit, stored-content limit, then storage state. Each
     * failure shows its own toast and returns false. A missing deviceInfo returns false without
     * any toast.
     */
    private boolean canStartRecording() {
        if (deviceInfo == null) {
            return false;
        }
        final int curReservCount = ReservationQuery.countPendingRecords(this, 0, false);
        if (curReservCount >= ReservationUtil.getReservationLimit()) {
            AppUtils.showShortToast(this, R.string.message_reservation_count_over_err);
            return false;
        } else {
            final long curContentCount = ContentDao.countAll(this);
            if (curContentCount >= ReservationUtil.getCurrentCount()) {
                AppUtils.showShortToast(this, R.string.message_count_over_err);
                return false;
            }
        }

        // ストレージがない場合
        if (deviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_CONNECTED) {
            AppUtils.showShortToast(this, R.string.message_no_storage_err);
            return false;
            // ストレージが初期化されていない場合
        } else if (deviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_INITIALIZED) {
            AppUtils.showShortToast(this, R.string.message_hdd_unformat_err);
            return false;
        }

        return true;
    }

    /**
     * Collects link-like substrings, including ones typed in full-width characters. Each result is
     * half-width, carries a scheme, and has no trailing whitespace.
     */
    private ArrayList<String> extractUrls(final String input) {
        final ArrayList<String> result = new ArrayList<String>();

        final Pattern p = Pattern
                .compile(
                        "(http:|https:|www\\.|ani\\.|\uFF48\uFF54\uFF54\uFF50\uFF1A|\uFF48\uFF54\uFF54\uFF50\uFF53\uFF1A|\uFF57\uFF57\uFF57\\\uFF0E|\uFF41\uFF4E\uFF49\\\uFF0E)(.+?\\s|.+/?|.+\uFF0F?)",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        final Matcher m = p.matcher(input);

        while (m.find()) {
            String url = m.group();
            final Pattern p2 = Pattern.compile("[^ -~\uFF61-\uFF9F].+?", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            if (p2.matcher(url).find()) {
                url = toHalfWidth(url);
            }

            // This runs after the half-width conversion, so full-width prefixes are normalised
            // first and then get the scheme too.
            final Pattern p4 = Pattern.compile("(\\Awww.|\\Aani.)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            if (p4.matcher(url).find()) {
                url = "http://" + url;
            }

            // Removes the whitespace that the lazy alternative of the first pattern keeps at the
            // end of the match.
            final Pattern p3 = Pattern.compile("\\s\\z", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            final Matcher m3 = p3.matcher(url);
            if (m3.find()) {
                url = m3.replaceAll("");
            }

            result.add(url);
        }

        return result;
    }

    /*
     * 与えられた文字列の全角英数文字、記号を半角に置き換える
     * @param str 置き換え元の文字列
     * @retval String 置き換え後の文字列
     */
    private String toHalfWidth(final String str) {
        final StringBuilder sb = new StringBuilder(str);
        for (int i = 0; i < str.length(); i++) {
            final char c = str.charAt(i);
            if ((('ａ' <= c) && (c <= 'ｚ')) || (('Ａ' <= c) && (c <= 'Ｚ')) || (('０' <= c) && (c <= '９')) || isSpecialChar(c)) {
                // The offset is 'Ａ' - 'A' = 0xFF21 - 0x41 = 0xFEE0. For example, 'Ｂ' (0xFF22)
                // becomes 'B' (0x42), and '０' (0xFF10) becomes '0' (0x30). Characters not matched
                // are copied unchanged.
                sb.setCharAt(i, (char) (c - ('Ａ' - 'A')));
            }
        }
        return sb.toString();
    }

    /*
     * 与えられた全角文字が記号か否かを返す
     * @param mSrc 調べる文字
     * @retval boolean true = 記号である
     */
    private boolean isSpecialChar(final char mSrc) {
        // Linear scan over fullWidthSymbols. It returns false when the array holds no match.
        for (final char mPtn : fullWidthSymbols) {
            if (mPtn == mSrc) {
                return true;
            }
        }
        return false;
    }

    private void refreshRecordingIcon(boolean isRecording) {
        // The icon is hidden while the channel insert is shown. It is also hidden when the current
        // channel differs from the recording channel or when either id is null.
        final boolean isItemShow = this.isChannelInsertVisible();
        if (isItemShow) {
            isRecording = false;
        }
        if (isRecording) {
            String currentChId = null; // チャンネルID
            final String recChId = ScheduleManager.getActiveLabel(); // 録画中のチャンネルID
            final ChannelData ch = ChannelBroadcastListManager.getInstance().getCurrentChannel();
            if (ch != null) {
                currentChId = ch.getChannelId();
            }

            boolean isCheck = false;
            if (currentChId != null && recChId != null && currentChId.compareTo(recChId) == 0) { // 現在のチャンネルと録画中チャンネルが一致してる場合
                isCheck = true;
            }
            if (!isCheck) {
                isRecording = false; // チャンネルが異なっていればアイコンを表示しない
            }
        }
        final ImageView icon = (ImageView) getActionBar().getCustomView().findViewById(R.id.action_bar_ic_rec_image);
        if (icon != null) {
            icon.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        }
    }

    private void showMessage(final String message) {
        TunerCommands.playRecordContent(null, message);
    }

    private boolean isStorageUsable() {
        if (deviceInfo == null) {
            return false;
        }

        // Both USEABLE and NOT_INITIALIZED count as usable. NOT_CONNECTED and any other state does
        // not.
        if (deviceInfo.GetStorageState() == DeviceInfo.StrageState.USEABLE) {
            return true;
        } else if (deviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_INITIALIZED) {
            return true;
        }

        return false;
    }

    private void requestStopRecording() {
        final TunerServiceManager tm = TunerServiceManager.getInstance();
        // The activity's messenger is passed here, unlike in sendRecordMessage, which passes none.
        tm.sendMessageWithParcel(messenger, 9017, 0, 0, (Object) null, (String) null, (Parcelable) null);
    }

    private void sendRecordMessage(final int val) {
        final TunerServiceManager tm = TunerServiceManager.getInstance();
        tm.sendMessageWithParcel((Messenger) null, 9018, val, 0, (Object) null, (String) null, (Parcelable) null);
    }

    private void showDuplicateReservationError() {
        final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
        builder.setMessage(R.string.label_error_duplicate_reservation);
        builder.setPositiveButton(R.string.label_general_ok, null);
        builder.setCanceledOnTouchOutside(false);
        AlertDialogFragment.show(this, builder);
    }

    public void setCopyTab(final int val) {
        final ATSplitBar mSlidBar = (ATSplitBar) screenLayout.findViewById(R.id.slidbar);
        if (mSlidBar != null) {
            mSlidBar.setCurrentCopyTab(val);
        }
    }

    private boolean isSignalWeak(final int level) {
        // The threshold is inclusive: a level of -100 is weak, and -99 is not.
        return level <= -100;
    }

    private void noOpUpdate(final boolean state) {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item is reported as handled, so nothing falls through to the superclass.
        return true;
    }
}
