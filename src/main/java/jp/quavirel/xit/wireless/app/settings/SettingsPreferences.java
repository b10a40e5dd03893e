/*
 * Runs the app's settings screen as a header-based PreferenceActivity. onBuildHeaders loads one of
 * two header XML lists and filterHeaders prunes it by device mode. setListAdapter then wraps the
 * result in HeaderAdapter, which draws category rows as disabled separators. Fragments opened from
 * headers must pass the isValidFragment whitelist, and a panel that ends through
 * finishPreferencePanel leaves its code in the static resultCode, which onPostResume turns into
 * setResult plus finish. Between onResume and onPause the activity calls acquireWifiLock and sets
 * keep-screen-on, and its PendingFlag is registered with SlideStateManager, cancelled before each
 * launch and applied on user leave.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.LogHelper;
import jp.quavirel.xit.App;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.wireless.app.ATHelpActivity;
import jp.quavirel.xit.wireless.app.ActivityCounter;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.GenreSettings;
import jp.quavirel.xit.wireless.app.PendingFlag;
import jp.quavirel.xit.wireless.app.SlideStateManager;
import jp.quavirel.xit.wireless.app.WifiLockHolder;

public class SettingsPreferences extends PreferenceActivity {

    /**
     * Shared by every instance, SettingsPreferencesTab included. finishPreferencePanel writes it,
     * while onCreate and onPostResume reset it to 0; any nonzero value makes the next onPostResume
     * finish the activity with that code.
     */
    public static int resultCode;

    public static boolean sSettingFlag;

    /**
     * Both values are read from DeviceModeConfig once, when the class is loaded, and do not follow
     * later mode changes.
     */
    public static final String UPNP_MESSENGER_ACTION = DeviceModeConfig.getUpnpMessengerAction();
    public static final String MESSENGER_ACTION = DeviceModeConfig.getMessengerAction();

    /**
     * Last display rotation and configuration orientation recorded by onConfigurationChanged; both
     * stay -1 until the first configuration change.
     */
    public static int sRotation = -1;
    public static int sOrientation = -1;

    /**
     * When true, back in a multi-pane layout finishes the whole activity instead of popping the
     * fragment back stack; see onBackPressed.
     */
    public static boolean sBackFinishEnabled = true;

    /**
     * acquireWifiLock is called on it in onResume and releaseWifiLock in onPause, so the two calls
     * are paired per visible period.
     */
    private WifiLockHolder appMonitor = new WifiLockHolder();

    /**
     * Passed to SlideStateManager as the slide panel listener; begin, apply, cancel and isApplied
     * are driven from the lifecycle and launch methods below.
     */
    private PendingFlag commandQueue = new PendingFlag();

    /**
     * Blocks a second ATHelpActivity launch from repeated menu taps; cleared in onCreate and
     * onResume.
     */
    private boolean helpLaunched = false;

    @Override
    public final void onBuildHeaders(List<Header> target) {
        // Channel index 3 selects the play-copy header XML and any other value the standard one.
        // The filtered list is also kept in headers because onGetInitialHeader picks its start
        // page from it by position.
        if (DeviceModeConfig.getChannelIndex() == 3) {
            loadHeadersFromResource(R.xml.settings_preferences_header_play_copy_mode, target);
        } else {
            loadHeadersFromResource(R.xml.settings_preferences_header, target);
        }
        filterHeaders(target);
        headers = target;
    }

    /**
     * Edits the framework's list in place through Iterator.remove. Modes 6, 8, 11 and 12 share one
     * pass and return, and mode 7 runs its own pass and returns. Every other mode runs the
     * parental, non-mode-1, outside-mode and card-info passes in turn, so their removals add up.
     * Headers are matched either by header id or by their fragment class name.
     */
    private void filterHeaders(List<Header> target) {
        Header header = null;
        Iterator<Header> dataIterator = target.iterator();

        // Modes 6, 8, 11 and 12 lose the Wi-Fi, tuner-init, EPG scan, command, notification and
        // board pages and headers 2131165663, 2131165661 and 2131165665, plus extra groups for
        // 8/12 and for 11.
        if(DeviceModeConfig.getMode() == 6
                || DeviceModeConfig.getMode() == 8
                || DeviceModeConfig.getMode() == 12
                || DeviceModeConfig.getMode() == 11) {

            while(dataIterator.hasNext()) {
                header = dataIterator.next();

                // Headers with no fragment are kept here even when their id matches one tested
                // below, because each id test comes after this check.
                if(header.fragment == null) {
                    continue;
                }

                if(header.id == 2131165663L) {
                    dataIterator.remove();
                    continue;
                }

                if(header.fragment.equals(WifiSettingPrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }

                if(header.fragment.equals(TunerInitializePrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }

                if(header.fragment.equals(EpgScanPrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }

                if(header.id == 2131165661L) {
                    dataIterator.remove();
                    continue;
                }

                if(header.fragment.equals(ICommandPrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }

                if(header.id == 2131165665L) {
                    dataIterator.remove();
                    continue;
                }

                if(header.fragment.equals(StationNotificationFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }

                if(header.fragment.equals(BoardFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }
                if(header.fragment.equals(ReceiverNotificationFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }
                // Modes 8 and 12 additionally drop header 2131165662 and the outside, NexTv and
                // append pages.
                if(DeviceModeConfig.getMode() == 8
                        || DeviceModeConfig.getMode() == 12) {
                    if(header.id == 2131165662L) {
                        dataIterator.remove();
                        continue;
                    }
                    if(header.fragment.equals(OutsidePrefsFragment.class.getName())) {
                        dataIterator.remove();
                        continue;
                    }
                    if (header.fragment.equals(NexTvPrefsFragment.class.getName())) {
                        dataIterator.remove();
                        continue;
                    }
                    if (header.fragment.equals(AppendPrefsFragment.class.getName())) {
                        dataIterator.remove();
                        continue;
                    }
                }
                if(DeviceModeConfig.getMode() == 11) {
                    // Mode 11 alone also drops the receive tuner level page.
                    if (header.fragment.equals(ReceiveTunerLevelPrefsFragment.class.getName())) {
                        dataIterator.remove();
                        continue;
                    }

                }

                // Card info and soft CAS info exclude each other: isMode13 true keeps only soft
                // CAS, false keeps only card info. For example, mode 6 with isMode13 false drops
                // SoftCasInfoPrefsFragment and keeps CardInfoPrefsFragment.
                if(header.fragment.equals(CardInfoPrefsFragment.class.getName())) {
                    if(DeviceModeConfig.isMode13()) {
                        dataIterator.remove();
                        continue;
                    }
                }

                if(header.fragment.equals(SoftCasInfoPrefsFragment.class.getName())) {
                    if(!DeviceModeConfig.isMode13()) {
                        dataIterator.remove();
                        continue;
                    }
                }
            }
            // Returning here keeps every general pass below from touching these modes.
            return;
        }

        // Mode 7 keeps tuner-init, EPG scan, notification and board pages but removes the Wi-Fi,
        // command, outside, NexTv and append pages plus headers 2131165661 and 2131165662.
        if(DeviceModeConfig.getMode() == 7) {
            dataIterator = target.iterator();
            while(dataIterator.hasNext()) {
                header = dataIterator.next();

                if(header.fragment == null) {
                    continue;
                }

                if(header.fragment.equals(WifiSettingPrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }

                if(header.id == 2131165661L) {
                    dataIterator.remove();
                    continue;
                }

                if(header.fragment.equals(ICommandPrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }

                if(header.id == 2131165662L) {
                    dataIterator.remove();
                    continue;
                }
                if(header.fragment.equals(OutsidePrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }
                if (header.fragment.equals(NexTvPrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }
                if (header.fragment.equals(AppendPrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }
                if(header.fragment.equals(CardInfoPrefsFragment.class.getName() )) {
                    if(DeviceModeConfig.isMode13()) {
                        dataIterator.remove();
                        continue;
                    }
                }

                if(header.fragment.equals(SoftCasInfoPrefsFragment.class.getName() )) {
                    if(!DeviceModeConfig.isMode13()) {
                        dataIterator.remove();
                    }
                }
            }
            return;
        }

        // From here the passes add up, and each makes a new iterator because the previous one is
        // exhausted. Without parental support, the parental, password and board pages go.
        if(!DeviceModeConfig.isParentalSupported()) {
            dataIterator = target.iterator();
            while(dataIterator.hasNext()) {
                header = dataIterator.next();

                if(header.fragment == null) {
                    continue;
                }

                if(header.fragment.equals(ParentalPrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }

                if(header.fragment.equals(PasswordPrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }

                if(header.fragment.equals(BoardFragment.class.getName())) {
                    dataIterator.remove();
                }
            }
        }

        // Every mode other than 1 loses the Wi-Fi and command pages and header 2131165661.
        if(DeviceModeConfig.getMode() != 1) {
            dataIterator = target.iterator();
            while(dataIterator.hasNext()) {
                header = dataIterator.next();
                // This id test precedes the null-fragment check, so header 2131165661 is removed
                // here even when it has no fragment.
                if (header.id == 2131165661L) {
                    dataIterator.remove();
                    continue;
                }
                if(header.fragment == null) {
                    continue;
                }

                if (header.fragment.equals(WifiSettingPrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }

                if (header.fragment.equals(ICommandPrefsFragment.class.getName())) {
                    dataIterator.remove();
                }
            }
        }

        // Only modes 4, 5, 10, 11, 13, 14 and 15 skip this pass and keep header 2131165662 with
        // the outside and NexTv pages.
        if(DeviceModeConfig.getMode() != 4
                && DeviceModeConfig.getMode() != 5
                && DeviceModeConfig.getMode() != 10
                && DeviceModeConfig.getMode() != 13
                && DeviceModeConfig.getMode() != 11
                && DeviceModeConfig.getMode() != 14
                && DeviceModeConfig.getMode() != 15
                ) {

            dataIterator = target.iterator();
            while(dataIterator.hasNext()) {
                header = dataIterator.next();
                if(header.fragment == null)	{
                    continue;
                }

                if( header.id == 2131165662L) {
                    dataIterator.remove();
                    continue;
                }
                if(header.fragment.equals(OutsidePrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }
                if (header.fragment.equals(NexTvPrefsFragment.class.getName())) {
                    dataIterator.remove();
                    continue;
                }
            }
        }

        // Applies the same card/soft-CAS rule as the early branches, for every mode that reaches
        // this point.
        dataIterator = target.iterator();
        while (dataIterator.hasNext()) {
            header = dataIterator.next();
            if (header.fragment == null) {
                continue;
            }


            if (header.fragment.equals(CardInfoPrefsFragment.class.getName())) {
                if (DeviceModeConfig.isMode13()) {
                    dataIterator.remove();
                    continue;
                }
            }

            if (header.fragment.equals(SoftCasInfoPrefsFragment.class.getName())) {
                if (!DeviceModeConfig.isMode13()) {
                    dataIterator.remove();
                }
            }
        }
    }

    /**
     * Items of the first adapter are copied into cachedHeaders once. Later calls ignore the given
     * adapter's contents and wrap that same cached list again. Each item is cast to Header, so the
     * incoming adapter must hold Header objects.
     */
    @Override
    public final void setListAdapter(final ListAdapter adapter) {
        if (cachedHeaders == null) {
            cachedHeaders = new ArrayList<Header>();
            for (int i = 0; i < adapter.getCount(); i++) {
                cachedHeaders.add((Header) adapter.getItem(i));
            }
        }
        super.setListAdapter(new HeaderAdapter(this, cachedHeaders));
    }

    /**
     * Renders two row kinds: category rows as plain separator TextViews that cannot be clicked,
     * and normal rows inflated with icon, title and summary.
     */
    private static class HeaderAdapter extends ArrayAdapter<Header> {
        static final int HEADER_TYPE_CATEGORY = 0;
        static final int HEADER_TYPE_NORMAL = 1;
        /**
         * Two view types, 0 and 1, give the list separate recycle pools, so getView never receives
         * a convertView built for the other type.
         */
        private static final int HEADER_TYPE_COUNT = HEADER_TYPE_NORMAL + 1;

        /**
         * Kept as the row view's tag. Category rows set only title; icon and summary stay null and
         * are read only for normal rows.
         */
        private static final class ViewHolder {
            private ImageView icon;
            private TextView title;
            private TextView summary;

            final ImageView getIcon() {
                return icon;
            }

            final void setIcon(ImageView view) {
                this.icon = view;
            }

            final TextView getTitle() {
                return title;
            }

            final void setTitle2(TextView view) {
                this.title = view;
            }

            final TextView getSummary() {
                return summary;
            }

            final void setSummary(TextView view) {
                this.summary = view;
            }
        }

        private final LayoutInflater inflater;

        public HeaderAdapter(Context context, List<Header> objects) {
            // Layout id 0 is fine because getView builds every row itself and never falls back to
            // ArrayAdapter's own view creation.
            super(context, 0, objects);

            inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * CategoryDummyPrefsFragment headers count as categories even though they name a fragment.
         * Others are normal when they have a fragment or an intent, and category otherwise.
         */
        final private int getHeaderType(Header header) {
            if (header.fragment != null&&header.fragment.equals(CategoryDummyPrefsFragment.class.getName())) {
                return HEADER_TYPE_CATEGORY;
            }
            if (header.fragment != null || header.intent != null) {
                return HEADER_TYPE_NORMAL;
            }
            return HEADER_TYPE_CATEGORY;
        }

        @Override
        final public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        final public boolean isEnabled(int position) {
            // Category rows are disabled, so taps on separators do nothing.
            return getItemViewType(position) != HEADER_TYPE_CATEGORY;
        }

        @Override
        final public int getItemViewType(int position) {
            return getHeaderType(getItem(position));
        }

        @Override
        final public int getViewTypeCount() {
            return HEADER_TYPE_COUNT;
        }

        @Override
        final public boolean hasStableIds() {
            return true;
        }

        @Override
        final public View getView(int position, View convertView, ViewGroup parent) {
            final Header header = getItem(position);
            final int headerType = getHeaderType(header);
            final View view;
            final ViewHolder holder;

            // A new row is built to match its type and gets its holder as tag. A recycled row
            // reuses its tag, which fits because the view type is the same.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (headerType) {
                    case HEADER_TYPE_CATEGORY:
                        view = new TextView(getContext(), null,
                                android.R.attr.listSeparatorTextViewStyle);
                        holder.setTitle2((TextView) view);
                        break;

                    case HEADER_TYPE_NORMAL:
                        view = inflater.inflate(
                                R.layout.settings_preference_header_item,
                                parent,
                                false);
                        holder.setIcon((ImageView) view.findViewById(R.id.image_view_icon));
                        holder.setTitle2((TextView) view.findViewById(R.id.text_view_title));
                        holder.setSummary((TextView) view.findViewById(R.id.text_view_summary));
                        break;

                    // getHeaderType only returns 0 or 1, so this throws only for a type added
                    // without a case here.
                    default:
                        throw new IllegalArgumentException("Unknown header type: " + headerType);
                }
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            switch (headerType) {
                case HEADER_TYPE_NORMAL:
                    // Header.getTitle and getSummary resolve a resource id when one is set and
                    // otherwise return the literal text.
                    holder.getIcon().setImageResource(header.iconRes);
                    final CharSequence title =
                            header.getTitle(getContext().getResources());
                    holder.getTitle().setText(title);
                    final CharSequence summary =
                            header.getSummary(getContext().getResources());
                    // An empty or null summary is hidden with GONE so it takes no space. A
                    // recycled row whose summary was hidden is made visible again on the other
                    // branch.
                    if (!TextUtils.isEmpty(summary)) {
                        holder.getSummary().setVisibility(View.VISIBLE);
                        holder.getSummary().setText(summary);
                    } else {
                        holder.getSummary().setVisibility(View.GONE);
                    }
                    break;

                case HEADER_TYPE_CATEGORY:
                    final CharSequence headerTitle =
                            header.getTitle(getContext().getResources());
                    holder.getTitle().setText(headerTitle);
                    break;
            }
            return view;
        }
    }

    /**
     * Snapshot taken by the first setListAdapter call and reused afterwards.
     */
    private List<Header> cachedHeaders;
    /**
     * Filtered headers from the last onBuildHeaders; onGetInitialHeader reads from it.
     */
    private List<Header> headers = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu comes from getHelpMenuId so a subclass can supply a different menu resource.
        int menuId = getHelpMenuId();
        inflater.inflate(menuId, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home acts as back. Every item, handled or not, makes this return true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.general_help_menu:
                if (!helpLaunched) {
                    Intent intent = new Intent(this, ATHelpActivity.class);
                    startActivity(intent);
                }
                // Set even when the help screen was not started this time, so further taps stay
                // blocked until onResume clears it.
                helpLaunched = true;
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setTransparentNavigationBar(this );

        // The two branches come down to: multi-pane, or headers visible. Only a single-pane screen
        // with hidden headers keeps its existing title.
        Boolean offWindows = false;
        if( onIsMultiPane() ) {
            offWindows = true;
        }else if(!onIsMultiPane()&&!onIsHidingHeaders()) {
            offWindows = true;
        }
        if( offWindows ) {
            String strTitle = getString(R.string.label_setting_title);
            setTitle(strTitle);
        }

        // Clears any code left by an earlier instance, so onPostResume does not finish this one at
        // once.
        resultCode = 0;

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        // Resets the change flags held by GenreSettings and EpgScanPrefsFragment at the start of
        // each session.
        GenreSettings.resetChanged();
        EpgScanPrefsFragment.ClearChangedFlag();
        getWindow().setBackgroundDrawableResource(R.drawable.channel_list_gb_at);
        // Registers commandQueue as the slide panel listener and this activity with
        // SlideStateManager; onDestroy undoes both.
        SlideStateManager.setSlidePanelListener(this.commandQueue);
        SlideStateManager.registerActivity(this);

        helpLaunched = false;
    }

    @Override
    public void onDestroy() {
        SlideStateManager.unregisterActivity(this);
        super.onDestroy();
        // Cleared after the activity is unregistered, mirroring the two registrations in onCreate.
        SlideStateManager.setSlidePanelListener(null);
    }

    @Override
    public void onConfigurationChanged(
            Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // sRotation keeps its old value when no display is returned, while sOrientation is updated
        // on every call.
        Display disp = getWindowManager().getDefaultDisplay();
        if(disp != null)
            sRotation = disp.getRotation();
        sOrientation = getResources().getConfiguration().orientation;
        LogHelper.logWarn("", "onConfigurationChanged: sRotation = " +
                sRotation + ", sOrientation = " + sOrientation);
    }

    @Override
    public void finishPreferencePanel(
            Fragment caller,
            int resultCode,
            Intent resultData)
    {
        super.finishPreferencePanel(caller, resultCode, resultData);
        // The parameter shadows the static field, so the class name is needed to store the panel's
        // code where onPostResume looks for it.
        SettingsPreferences.resultCode = resultCode;
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // For a nonzero code the field is cleared first, so the next instance starts at 0, and the
        // activity then closes. For example, a panel finishing with code 2 leads to setResult(2)
        // and finish.
        if(resultCode != 0) {
            int code = resultCode;
            resultCode = 0;

            setResult(code);
            finish();
        }
    }

    @Override
    public void onHeaderClick(
            Header header,
            int position)
    {
        FragmentManager fm = getFragmentManager();
        // バックスタック全消去
        int count = fm.getBackStackEntryCount();
        // popBackStackImmediate runs at once, so all count entries are gone before
        // super.onHeaderClick replaces the pane; count-- > 0 runs the loop exactly count times.
        while(count-- > 0)
            fm.popBackStackImmediate();

        super.onHeaderClick(header, position);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Undoes onResume: releases the lock and drops keep-screen-on.
        if(appMonitor != null) {
            appMonitor.releaseWifiLock();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The slide callback fires only when commandQueue reports isApplied, which onUserLeaveHint
        // sets through apply.
        if (commandQueue!=null && commandQueue.isApplied()) {
            SlideStateManager.notifySlideCallback();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop that is not a finish also fires the slide callback when the app's ActivityCounter
        // reports a started count of 0.
        if (!isFinishing()) {
            App app = (App)getApplication();
            if(app!=null) {
                ActivityCounter tracker = app.getActivityTracker();
                if(tracker!=null) {
                    int count = tracker.getStartedCount();
                    if(count==0) {
                        LogHelper.logWarn("SettingsPreferences", "onStop : appWantFinish");
                        SlideStateManager.notifySlideCallback();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same title rule as onCreate, applied again because onBuildStartFragmentIntent replaces
        // the title with a page name.
        Boolean offSet = false;
        if( onIsMultiPane() ) {
            offSet = true;
        }else if(!onIsMultiPane()&&!onIsHidingHeaders()) {
            offSet = true;
        }
        if( offSet ) {
            String strTitle = getString(R.string.label_setting_title);
            setTitle(strTitle);
        }

        if(appMonitor != null) {
            // The app name string is passed as the tag for acquireWifiLock.
            appMonitor.acquireWifiLock(this, getString(R.string.app_name));
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (commandQueue!=null) {
            // begin is called on the flag and the listener is registered again on each resume,
            // matching the isApplied check in onPause.
            commandQueue.begin();
            SlideStateManager.setSlidePanelListener(this.commandQueue);
        }

        helpLaunched = false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (commandQueue!=null) {
            // apply runs only while SlideStateManager reports slide enabled.
            if (SlideStateManager.isSlideEnabled()) {
                commandQueue.apply();
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Both launch overrides call cancel before starting, so screens opened from here, such as
        // the help activity, go through the cancelled flag.
        if (commandQueue!=null) {
            commandQueue.cancel();
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (commandQueue!=null) {
            commandQueue.cancel();
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public Intent onBuildStartFragmentIntent (
            String fragmentName,
            Bundle getArgs,
            int titleRes,
            int shortTitleRes)
    {
        Intent intent = super.onBuildStartFragmentIntent(fragmentName, getArgs, titleRes, shortTitleRes);
        // The activity title becomes the title of the page being opened, whose resource id arrives
        // as titleRes.
        String strTitle = getString(titleRes);
        setTitle(strTitle);

        return intent;
    }

    @Override
    public void onBackPressed() {
        // With sBackFinishEnabled in multi-pane, back closes the whole screen; otherwise the
        // framework's own back handling runs.
        if (sBackFinishEnabled && isMultiPane()) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public Header onGetInitialHeader () {
        // In ATS mode the tuner info page opens first if it survived filtering; otherwise the
        // fixed positions below apply.
        if( DeviceModeConfig.isAtsModeCurrent() ) {
            for(Header header : headers) {
                if( header.fragment != null && header.fragment.equals(TunerInfoPrefsFragment.class.getName())) {
                    // ATSCモードチューナ情報が先頭
                    return header;
                }
            }
        }

        // Position 2 in mode 1 and 1 elsewhere, counted in the filtered list. For mode 1 the third
        // remaining header opens first, so the list must hold more entries than the chosen index.
        int index = 1;
        if(DeviceModeConfig.getMode() == 1) {
            index = 2;

        } else {
            index = 1;
        }

        return headers.get(index);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (CategoryDummyPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (WifiSettingPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (TunerInitializePrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (OutsidePrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (NexTvPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ChannelScanPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ReceiveTunerLevelPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (EpgScanPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (GenrePrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (SubtitleTextSuperPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (AudioPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (WatchPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ParentalPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ICommandPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (PasswordPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ApplicationInitializePrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (StationNotificationFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (BoardFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ReceiverNotificationFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (CopyLogFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (CardInfoPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (SoftCasInfoPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (AppInfoPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (TunerInfoPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (AppendPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ConnectModePrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (SettingsInfoPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ViewPointPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (ThumbnailCommunicationPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        return false;
    }

    /**
     * Menu resource inflated by onCreateOptionsMenu; subclasses can override it.
     */
    protected int getHelpMenuId() {
        return R.menu.menu_easy_setting_help;
    }
}
