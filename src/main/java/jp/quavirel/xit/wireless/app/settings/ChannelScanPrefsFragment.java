/*
 * Shows the saved channel selection as checkable lists and lets the user start a channel scan.
 * When DeviceModeConfig.isNotMode13() is true there is one list per broadcast type 0, 1 and 2;
 * otherwise only type 0 is listed. getChannelList reads rows from a content provider whose base
 * URI is kept in shared preferences, and marks each row selected when ChannelListManager already
 * holds it. prepareChannelList binds those rows to the list views and collects them in mData. A
 * row tap rewrites the saved list from mData, and a returning scan prunes the saved list through
 * saveChannelList before the lists are rebuilt. Either change sets channellistChanged_, which
 * onPause turns into a tuner service message and a broadcast list reload.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ChannelList;
import jp.quavirel.xit.common.ChannelListManager;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.StringUtils;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.ATChannelListTabHost;
import jp.quavirel.xit.wireless.app.CurrentContent;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.EasySettingChannelScanActivity;
import jp.quavirel.xit.wireless.app.FontLoader;
import jp.quavirel.xit.wireless.app.SlideStateManager;

/**
 * Receives tuner service replies through handleMessage after onResume binds the service with this
 * fragment as the handler.
 */
public final class ChannelScanPrefsFragment extends ATPreferenceFragment implements MessageHandler {
    private TabHost mTabHost = null;
    private ListView mTdChannelListView = null;
    private ListView mBsChannelListView = null;
    private ListView mCsChannelListView = null;
    private Button   mScanButton = null;
    /**
     * Every row from every list shown, in type order 0, 1, 2, built from the same ChannelData
     * objects the adapters hold. This lets a toggle in any tab show up when the saved list is
     * rebuilt. Null until prepareChannelList runs.
     */
    private List<ChannelData> mData = null;

    /**
     * Looked up in onCreate and removed from the screen at once, so this field is the only
     * reference kept to it.
     */
    private PreferenceScreen mAntenaLevelPreference = null;
    private ScheduledFuture<?> mReceiveTunerLevelFuture = null;
    private View fragment_base_view_ = null;
    /**
     * Set once a scan activity returns; onResume shows the exit button frame only while it is
     * true.
     */
    private Boolean mScanFlag = false;

    /**
     * Set whenever the saved selection changes. onPause consumes and clears it, so one
     * notification goes out per pause however many changes were made.
     */
    private boolean channellistChanged_ = false;
    /**
     * Keeps repeated taps from starting a second scan activity; onResume clears it when this
     * screen comes back.
     */
    private boolean channeScan_scaning_ = false;
    /**
     * Set by getChannelList only when a provider query throws; saveChannelList checks it to decide
     * whether to save.
     */
    private boolean mChannelQueryFailed = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsPreferences.sBackFinishEnabled = true;

        addPreferencesFromResource(R.xml.settings_preferences_channelscan);

        mAntenaLevelPreference = (PreferenceScreen) findPreference(getString(R.string.preference_key_channelscan_antenalevel_ps));
        // The antenna level entry is inflated with the rest of the XML and then taken off the
        // screen.
        getPreferenceScreen().removePreference(mAntenaLevelPreference);

        // The manager must be initialised before prepareChannelList asks it which channels are
        // saved.
        ChannelListManager.getInstance().init(getActivity());


        // ステート初期化
        channellistChanged_ = false;
        // Flags start false on every create, including a recreation, because onSaveInstanceState
        // stores none of them.
        channeScan_scaning_ = false;
        mScanFlag = false;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        fragment_base_view_ = inflater.inflate(R.layout.settings_channescan, container, false);

        mScanButton = (Button) fragment_base_view_.findViewById(R.id.startChannelScanButton);
        if (mScanButton != null) {
            // Without remote control support the scan button is hidden. With it, the button is
            // only enabled when DeviceModeConfig.getChannelIndex() is 0. The click listener is
            // attached in both cases.
            if (!DeviceModeConfig.supportsRemoteControl()) {
                mScanButton.setVisibility(View.GONE);
            } else {
                if (DeviceModeConfig.getChannelIndex() != 0) {
                    mScanButton.setEnabled(false);
                }
            }
            final ChannelScanPrefsFragment prefsFragment = this;
            mScanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Taps are ignored while any AlertDialogFragment dialog is showing, so the
                    // busy message below cannot stack up.
                    if (AlertDialogFragment.isShowingDialog()) {
                        return;
                    }
                    // 使用中のときはエラーメッセージを表示して以降を行わない
                    if (CurrentContent.isReady()) {
                        final Activity _a = getActivity();
                        final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(_a);
                        builder.setPositiveButton(R.string.label_general_ok, null);
                        builder.setMessage(_a.getString(R.string.label_airtuner_busy));
                        AlertDialogFragment.show(_a, builder);

                        return;
                    }
                    // Later taps are dropped until onResume clears the flag.
                    if (channeScan_scaning_ == true)
                        return;

                    channeScan_scaning_ = true;
                    final Activity activity = prefsFragment.getActivity();
                    final Intent intent = new Intent(activity, EasySettingChannelScanActivity.class);
                    intent.putExtra("ActivityId", 1);

                    // Single-pane hosts get the scan menu label as the title and multi-pane hosts
                    // get the settings title. A host that is not a PreferenceActivity gets no
                    // title extra.
                    if (activity instanceof PreferenceActivity) {
                        if (!((PreferenceActivity)activity).onIsMultiPane())
                            intent.putExtra("Title", getString(R.string.label_setting_menu_scan));
                        else
                            intent.putExtra("Title", getString(R.string.label_setting_title));
                    }

                    SlideStateManager.hideSlidePanel();
                    // The activity is started through the fragment so that this fragment's
                    // onActivityResult receives the return.
                    prefsFragment.startActivityForResult(intent, 0);
                }
            });
        }

        final ChannelScanPrefsFragment prefsFragment = this;
        final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The new state is the inverse of what the check box shows now. It is written to
                // the row's ChannelData, to the box and to its drawable.
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box_channel);

                final boolean selected = !checkBox.isChecked();
                final ChannelData data = ((ChannelListAdapter) parent.getAdapter()).getItem(position);
                data.setSelected(selected);

                checkBox.setChecked(selected);
                checkBox.setButtonDrawable(selected ? R.drawable.icon_scan_check : R.drawable.icon_scan_check_no);

                // The whole saved list is rebuilt, not just this row: every selected entry in
                // mData across all tabs is saved. For example, if type 0 rows A and B and type 1
                // row C are selected, unchecking B saves [A, C].
                if (prefsFragment.mData == null)
                    return;

                List<ChannelData> selectedChannelList = new ArrayList<ChannelData>();
                for (int pos = 0; pos < prefsFragment.mData.size(); pos++) {
                    final ChannelData channelData = prefsFragment.mData.get(pos);
                    if (channelData == null || !channelData.isSelected())
                        continue;
                    selectedChannelList.add(channelData);
                }
                ChannelList channelList = new ChannelList();
                channelList.addChannels(selectedChannelList);
                ChannelListManager.getInstance().init(prefsFragment.getActivity());
                ChannelListManager.getInstance().saveList(channelList);

                // Marks the change for onPause and reports it to the host activity as a result.
                channellistChanged_ = true;
                setChannelChangedResultCode(prefsFragment.getActivity());
            }
        };

        // A TabHost found in an inflated layout needs setup() before its tabs can be used.
        mTabHost = (ATChannelListTabHost) fragment_base_view_.findViewById(android.R.id.tabhost);
        if (mTabHost != null)
            mTabHost.setup();

        mTdChannelListView = (ListView) fragment_base_view_.findViewById(R.id.channel_1_list);
        if (mTdChannelListView != null)
            mTdChannelListView.setOnItemClickListener(clickListener);

        mBsChannelListView = (ListView) fragment_base_view_.findViewById(R.id.channel_2_list);
        if (mBsChannelListView != null)
            mBsChannelListView.setOnItemClickListener(clickListener);

        mCsChannelListView = (ListView) fragment_base_view_.findViewById(R.id.channel_3_list);
        if (mCsChannelListView != null)
            mCsChannelListView.setOnItemClickListener(clickListener);

        // In mode 13 only type 0 is listed, so the other two lists are hidden. prepareChannelList
        // also leaves them without adapters in that mode.
        if (!DeviceModeConfig.isNotMode13()) {
            if (mBsChannelListView != null)
                mBsChannelListView.setVisibility(View.GONE);
            if (mCsChannelListView != null)
                mCsChannelListView.setVisibility(View.GONE);
        }

        // This button sits in the frame that onResume reveals only after a scan; tapping it leaves
        // through finishAndChannelChanged.
        final Button exitChannelScanButton = (Button) fragment_base_view_.findViewById(R.id.exitChannelScanButton);
        if (exitChannelScanButton != null) {
            exitChannelScanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    finishAndChannelChanged(getActivity());
                }
            });
        }
        // The lists are refilled from the provider and the saved selection every time the view is
        // created.
        prepareChannelList();

        return fragment_base_view_;
    }

    @Override
    public final void onResume() {
        // Cleared first, so after the scan activity returns a new tap can start another scan.
        channeScan_scaning_ = false;
        super.onResume();
        // The service is attached before binding, and the bind registers this fragment for
        // replies. Message 11007 is then sent; a reply with arg1 0 makes handleMessage call
        // onDisConnectAirTuner.
        TunerServiceManager.getInstance().attach(getActivity());
        final boolean bindService = TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION);
        AppLog.verbose("bind = " + bindService);
        TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null, 11007, 0, 0, (Object) null, (String) null, (Parcelable) null);

        final FrameLayout layout = (FrameLayout)fragment_base_view_.findViewById(R.id.exitChannelScanBaseFrameLayout);
        if (layout != null)
            layout.setVisibility(!mScanFlag?View.GONE:View.VISIBLE);

        // slidepanel を表示
        SlideStateManager.showSlidePanel();
        // Any exception from showing the first tab title is swallowed so that the resume still
        // completes.
        try {
            if (mTabHost instanceof ATChannelListTabHost) {
                final ATChannelListTabHost host = (ATChannelListTabHost) mTabHost;
                host.showFirstTabTitle();
            }
        }catch(Exception ex){

        }
    }
    @Override
    public final void onPause() {
        // Message 2014 is sent and the broadcast channel list is reloaded before the screen goes
        // away.
        if (channellistChanged_ == true) {
            TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null, 2014, 0, 0, (Object) null, (String) null, (Parcelable) null);
            channellistChanged_ = false;
            ChannelBroadcastListManager.getInstance().reloadChannels();
        }
        super.onPause();
    }
    @Override
    public final void handleMessage(final Message msg) {
        // Replies that arrive after the fragment is destroyed are dropped.
        if (isDestroyed()) {
            return;
        }
        AppLog.verbose("Message Received.");
        switch (msg.what) {
            // Code 0 unbinds the last binding and 3004 is accepted with no action. 11007 acts only
            // when arg1 is 0, and any other code is ignored.
            case 0:
                TunerServiceManager.getInstance().unbindLast();
                break;
            case 3004:
                break;
            case 11007:
                if(msg.arg1 == 0){
                    onDisConnectAirTuner();
                }
                break;
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // This runs for any request and result code, including a cancelled scan. Saving must come
        // before preparing: saveChannelList prunes the saved list against the provider rows after
        // the scan, and prepareChannelList then marks rows from that pruned list.
        mScanFlag = true;
        saveChannelList();
        prepareChannelList();
        channellistChanged_ = true;
        setChannelChangedResultCode(getActivity());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only the superclass state is kept; the scan and change flags are not saved here.
        super.onSaveInstanceState(outState);
    }

    /* ---------- private ---------- */
    private static final class ChannelListAdapter extends ArrayAdapter<ChannelData> {
        /**
         * Optional font for the number and title views; null keeps the row layout's own font.
         */
        private Typeface typeface = null;
        /**
         * ArrayAdapter fills text_view_number with the item's string form, and getView then
         * replaces that text with the channel number.
         */
        public ChannelListAdapter(final ChannelScanPrefsFragment context, final List<ChannelData> data) {
            super(context.getActivity(), R.layout.settings_channescan_row, R.id.text_view_number, data);
        }
        public void setTypeface(final Typeface typeface) {
            this.typeface = typeface;
        }
        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            final ChannelData channelData = getItem(position);
            if (channelData != null) {
                // Rows are only customised when the inflated root is a LinearLayout; otherwise the
                // plain ArrayAdapter text stays.
                if (view instanceof LinearLayout) {
                    final TextView numberTextView = (TextView) view.findViewById(R.id.text_view_number);
                    if (numberTextView != null) {
                        if( typeface != null)
                            numberTextView.setTypeface(typeface);
                        numberTextView.setText(channelData.getChannelNumber());
                    }

                    final TextView titleTextView = (TextView) view.findViewById(R.id.text_view_title);
                    if (titleTextView != null) {
                        if( typeface != null)
                            titleTextView.setTypeface(typeface);
                        titleTextView.setText(channelData.getChannelName());
                    }

                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box_channel);
                    if (checkBox != null) {
                        // The check state comes from ChannelData.isSelected, so a recycled row
                        // shows the stored selection and never a stale one.
                        final boolean selected = channelData.isSelected();
                        checkBox.setChecked(selected);
                        checkBox.setButtonDrawable(selected ? R.drawable.icon_scan_check : R.drawable.icon_scan_check_no);
                    }
                }
            }
            return view;
        }
    }

    private final void prepareChannelList() {
        // The same FontLoader typeface is given to every adapter.
        final Typeface typeface = FontLoader.getTypeface(getActivity(), getActivity().getResources().getAssets());
        // Adapters are replaced rather than updated, and mData is rebuilt from the very lists they
        // hold.
        if (DeviceModeConfig.isNotMode13()) {
            // 13非対応の場合
            final List<ChannelData> tdData = getChannelList(0, true/*現在のチャンネルリストが取得対象の場合*/);
            final ChannelListAdapter tdAdapter = new ChannelListAdapter(this, tdData);
            tdAdapter.setTypeface(typeface);
            mTdChannelListView.setAdapter(tdAdapter);

            final List<ChannelData> bsData = getChannelList(1, true/*現在のチャンネルリストが取得対象の場合*/);
            final ChannelListAdapter bsAdapter = new ChannelListAdapter(this, bsData);
            bsAdapter.setTypeface(typeface);
            mBsChannelListView.setAdapter(bsAdapter);

            final List<ChannelData> csData = getChannelList(2, true/*現在のチャンネルリストが取得対象の場合*/);
            final ChannelListAdapter csAdapter = new ChannelListAdapter(this, csData);
            csAdapter.setTypeface(typeface);
            mCsChannelListView.setAdapter(csAdapter);

            mData = new ArrayList<ChannelData>();
            mData.addAll(tdData);
            mData.addAll(bsData);
            mData.addAll(csData);
        } else {
            final List<ChannelData> data = getChannelList(0, true/*現在のチャンネルリストが取得対象の場合*/);
            final ChannelListAdapter adapter = new ChannelListAdapter(this, data);
            adapter.setTypeface(typeface);
            mTdChannelListView.setAdapter(adapter);

            mData = new ArrayList<ChannelData>();
            mData.addAll(data);
        }
    }

    /**
     * Returns the channels of one broadcast type, sorted by ChannelData.sortChannels. The list is
     * never null. It is empty when the stored URI is blank, the query throws or the cursor is
     * null, and only the thrown query sets mChannelQueryFailed.
     */
    private final List<ChannelData> getChannelList(int broadcastType, boolean channelListReqFlag) {
        // 取得を行うサービス種別
        final int[] serviceTypes = new int[] { 1, 2, 165, 166 };

        // The query keeps rows whose serviceType is one of the four listed values and whose
        // available column is 1, ordered by channelNr.
        final List<ChannelData> data = new LinkedList<ChannelData>();

        // DB検索のWhere句
        final String where = "broadcastType = ? AND ( serviceType = ? OR serviceType = ? OR serviceType = ? OR serviceType = ? ) AND available = ?";

        // DB検索時の引数
        final String[] args = new String[] { String.valueOf(broadcastType), String.valueOf(serviceTypes[0]), String.valueOf(serviceTypes[1]), String.valueOf(serviceTypes[2]), String.valueOf(serviceTypes[3]), "1"/*true*/ };

        // チャンネルＵＲＩの取得
        final String channelUri = getActivity().getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).getString("ContentProviderUriKey", null);
        // Without a stored provider URI no query is made.
        if (StringUtils.isBlank(channelUri)) {
            return data;
        }

        // The table name is appended to the stored base as-is, with no separator added.
        final Uri uri = Uri.parse(channelUri + "channel");
        AppLog.info(">> content provider - uri : " + uri);
        Cursor cursor = null;
        try {
            final String[] projection = new String[] { "channelId"
                    , "channelNumber"
                    , "broadcastType"
                    , "channelName"
                    , "channelNr"
                    , "serviceType"
                    , "serviceID"
                    , "transportStreamID"
                    , "remoteProhibit" };

            cursor = getActivity().getContentResolver().query(uri, projection, where, args, "channelNr ASC");
        } catch (Exception e) {
            mChannelQueryFailed = true;
            AppLog.error("error : " + e.getMessage());
            return data;
        }
        if (cursor == null) {
            // カーソルが取れない
            AppLog.info(">> content provider - cursor is null");
            return data;
        }
        try {
            AppLog.info(">> content provider - count : " + cursor.getCount());
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                final ChannelData channelData = new ChannelData();
                // Rows that fillFromCursor rejects are skipped. With channelListReqFlag true, the
                // selection is set from the saved list either way. With false, it is only set when
                // the channel is saved, and ChannelData's own default stays otherwise.
                if (channelData.fillFromCursor(cursor)) {
                    if(channelListReqFlag == true)
                        channelData.setSelected(ChannelListManager.getInstance().containsChannel(channelData));
                    else{
                        final boolean temp = ChannelListManager.getInstance().containsChannel(channelData);
                        if(temp)
                            channelData.setSelected(temp);
                    }
                    data.add(channelData);
                }
            }
        } finally {
            // The cursor is closed even if filling a row throws.
            cursor.close();
        }
        // The final order comes from this sort, so the provider's channelNr order is only the
        // starting point.
        ChannelData.sortChannels(data);
        return data;
    }

    /**
     * Reads each broadcast type from the provider again and keeps only the channels that are
     * already saved, then saves that list unless a query threw. Saved channels that are missing or unavailable after a
     * scan are dropped. Indexes run backwards so that remove(index) does not shift rows not yet
     * visited.
     */
    private void saveChannelList() {
        // Reset first so that only failures from this pass block the save.
        mChannelQueryFailed = false;
        List<ChannelData> data1 = null;
        List<ChannelData> data2 = null;
        List<ChannelData> data3 = null;

        if (DeviceModeConfig.isNotMode13()) {
             // 13非対応の場合
            data1 = getChannelList(0, false/*現在のチャンネルリストが取得対象でない場合*/);
            for (int index = data1.size() - 1; index > -1; index--) {
                ChannelData channelData = data1.get(index);
                if (!channelData.isSelected())
                    data1.remove(index);
            }

            data2 = getChannelList(1, false/*現在のチャンネルリストが取得対象でない場合*/);
            for (int index = data2.size() - 1; index > -1; index--) {
                ChannelData channelData = data2.get(index);
                if (!channelData.isSelected())
                    data2.remove(index);
            }

            data3 = getChannelList(2, false/*現在のチャンネルリストが取得対象でない場合*/);
            for (int index = data3.size() - 1; index > -1; index--) {
                ChannelData channelData = data3.get(index);
                if (!channelData.isSelected())
                    data3.remove(index);
            }
        }else{
            data1 = getChannelList(0, false/*現在のチャンネルリストが取得対象でない場合*/);
            ChannelData.sortChannels(data1);
            for (int index = data1.size() - 1; index > -1; index--) {
                ChannelData channelData = data1.get(index);
                if (!channelData.isSelected())
                    data1.remove(index);
            }
        }
        // A blank URI or a null cursor does not set the flag. That type then gives an empty list,
        // and its saved channels are dropped.
        if (mChannelQueryFailed)
            return;
        // Types are saved in order 0, 1, 2. In mode 13, data2 and data3 stay null and are skipped.
        ChannelList mChannelList = new ChannelList();
        if(data1 != null)
            mChannelList.addChannels(data1);
        if(data2 != null)
            mChannelList.addChannels(data2);
        if(data3 != null)
            mChannelList.addChannels(data3);
        // The manager is initialised again before saving, as the row-click listener also does.
        ChannelListManager.getInstance().init(getActivity());
        ChannelListManager.getInstance().saveList(mChannelList);

        return;
    }
}
