/*
 * Keeps the receiver's channels in three lists by broadcast type 0, 1 and 2 (terrestrial, BS and
 * CS in the file's own comments). It also tracks which channel is selected and attaches the
 * program airing now to each channel. reloadChannels rebuilds the lists from the first list of
 * ChannelListManager, setCurrentChannel picks the selection through a chain of fallbacks, and
 * refreshPrograms queries the content provider's event table and stamps each channel with its
 * current program text and times. One ChannelChangeListener hears of each new selection and of
 * each refresh that found programs. setContext must come before anything that reads preferences or
 * queries, and reloadChannels before selection, since every fallback looks in the lists;
 * lastChannelId and the pending program are static and survive reset.
 */
package jp.quavirel.xit.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.quavirel.xit.wireless.app.DeviceModeConfig;

public class ChannelBroadcastListManager {

    /**
     * Static layout parameters that fill the parent in both width and height; one object serves
     * every instance.
     */
    private static final LinearLayout.LayoutParams mMatchParentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private static ChannelBroadcastListManager instance = null;
    private Context context;
    /**
     * The type 0 list, with the type 1 and type 2 lists below it, each in source order.
     * reloadChannels clears and refills the same list objects, so a list obtained earlier from
     * getChannelList shows the new contents.
     */
    private List<ChannelData> terrestrialChannels;
    private List<ChannelData> bsChannels;
    private List<ChannelData> csChannels;
    /**
     * The selected channel. After reloadChannels it may be an object no longer held by any list,
     * which is why findChannelById checks it after the lists.
     */
    private ChannelData currentChannel = null;
    /**
     * Last channel of each type that was selected before the selection moved away from it; written
     * by updateCurrentChannel.
     */
    private ChannelData lastTerrestrialChannel = null;
    private ChannelData lastBsChannel = null;
    private ChannelData lastCsChannel = null;

    /**
     * Hands out one shared instance, created on the first call.
     */
    public static ChannelBroadcastListManager getInstance() {
        if (instance == null) {
            instance = new ChannelBroadcastListManager();
        }
        return instance;
    }

    /**
     * The public constructor also allows separate instances, each with its own empty lists and no
     * context.
     */
    public ChannelBroadcastListManager() {
        terrestrialChannels = new LinkedList<>();
        bsChannels = new LinkedList<>();
        csChannels = new LinkedList<>();
    }

    /**
     * Needed before reloadChannels, saveCurrentChannel and every query method, which use this
     * context for preferences, the channel list source and the content resolver.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void reloadChannels() {
        // Captured before the lists are cleared so that the matching entry in the rebuilt lists
        // can be flagged.
        ChannelData currentChannel = getCurrentChannel();

        terrestrialChannels.clear();
        bsChannels.clear();
        csChannels.clear();

        // init rebuilds the channel lists from the context; only the first list is read here.
        ChannelListManager.getInstance().init(context);
        ChannelListManager.getInstance().logLists();

        ChannelList list = ChannelListManager.getInstance().getFirstList();
        if (list != null) {
            List<ChannelData> channels = list.getChannels();
            // Ensures at most one rebuilt entry is flagged, even if several match the current
            // channel.
            boolean favorite = false;

            for (int i = 0; i < channels.size(); i++) {
                ChannelData channelData = channels.get(i);
                int id = channelData.getBroadcastType();

                // A match needs both the same broadcast type and the same channel id, so equal ids
                // under different types do not count. The currentChannel field itself is not
                // swapped for the matched object.
                if (!favorite && currentChannel != null
                        && channelData != null && channelData.getBroadcastType() == currentChannel.getBroadcastType()
                        && channelData.getChannelId().equals(currentChannel.getChannelId())) {
                    channelData.setFavorite(true);
                    favorite = true;
                }

                // Channels whose type is outside 0 to 2 are left out of all three lists.
                switch (id) {
                    case 0:

                        terrestrialChannels.add(channelData);

                        break;
                    case 1:

                        bsChannels.add(channelData);

                        break;
                    case 2:

                        csChannels.add(channelData);

                        break;
                    default:
                        break;
                }
            }
        }

        // In tuner mode with no remembered channel, a program queued by setPendingProgram becomes
        // lastChannelId. It is first looked up by service id in the list for pendingCategory, then
        // through ChannelData.getChannelsByServiceId, taking its first result. The pending id is
        // cleared either way, so each queued program is tried once; a value of 0 means nothing is
        // pending.
        if (DeviceModeConfig.isTunerMode() && lastChannelId == null) {
            if (pendingEventId != 0) {
                ChannelData pendingChannel = findChannelByServiceId(pendingCategory, pendingEventId);
                if (pendingChannel != null) {
                    lastChannelId = pendingChannel.getChannelId();
                } else {
                    List<ChannelData> fallbackChannels = ChannelData.getChannelsByServiceId(context, pendingCategory, pendingEventId);
                    if (fallbackChannels != null && fallbackChannels.size() != 0) {
                        lastChannelId = fallbackChannels.get(0).getChannelId();
                    }
                }
                pendingEventId = 0;
            }
        }
    }

    /**
     * Any index other than 1 or 2 returns the type 0 list, so this never returns null.
     */
    public List<ChannelData> getChannelList(int index) {
        switch (index) {
            case 0:
                return terrestrialChannels;
            case 1:
                return bsChannels;
            case 2:
                return csChannels;
            default:
                return terrestrialChannels;
        }
    }

    /**
     * 番組情報を更新する.
     */
    public List<ProgramInfo2> refreshPrograms() {
        /* 表示リストをクリア */
        for (ChannelData data : terrestrialChannels) {
            // Every channel is blanked first, with empty text and positions 0 and 0, so a channel
            // with nothing on air now keeps no stale program.
            data.setUserData("");
            data.setDisplayPositions(0, 0);
        }
        for (ChannelData data : bsChannels) {
            data.setUserData("");
            data.setDisplayPositions(0, 0);
        }
        for (ChannelData data : csChannels) {
            data.setUserData("");
            data.setDisplayPositions(0, 0);
        }

        // queryAllPrograms never returns null, but an empty result skips both the stamping and the
        // listener notification.
        List<ProgramInfo2> ret = queryAllPrograms();
        if (ret != null && !ret.isEmpty()) {
            // リマインダーのために番組情報を詰め直す
            for (int i = 0; i < ret.size(); i++) {
                ProgramInfo2 prog = ret.get(i);

                ChannelData data;

                // Values kept for a flagged entry whose linked program is not found: empty text
                // and positions -1 and -1.
                boolean isReminder = false;
                String title = "";
                int startTime = -1;
                int endTime = -1;

                // An entry with a nonzero eventShare column takes its text and times from a
                // different, unflagged row rather than from itself.
                if (prog.isReminder()) {
                    isReminder = true;

                    for (ProgramInfo2 info : ret) {
                        if (info.isReminder()) {
                            continue;
                        }
                        // The linked row is the one whose eventID (held in priority) equals this
                        // row's eventShareEventID (held in channel) and whose serviceID (held in
                        // duration) equals its eventShareServiceID (held in rating). If several
                        // rows match, the last one wins.
                        if (prog.getChannel() == info.getPriority() && prog.getRating() == info.getDuration()) {
                            title = info.getSubtitle();
                            startTime = info.getStartTime();
                            endTime = info.getEndTime();
                        }
                    }
                }

                /* 表示リストに番組情報を登録 */
                data = findChannelById(prog.getTitle());
                // The title field holds the channelTableID column, so it is looked up as a channel
                // id; rows for channels not in the lists or the current selection are ignored.
                if (data != null) {
                    if (isReminder) {
                        data.setUserData(title);
                        data.setDisplayPositions(startTime, endTime);
                    } else {
                        data.setUserData(prog.getSubtitle());
                        data.setDisplayPositions(prog.getStartTime(), prog.getEndTime());
                    }
                }

            }
            /* 現在のチャンネルをリスナーに通知 */
            notifyChannelChanged(getCurrentChannel());
            // The listener was told of the current channel only when programs were found; the same
            // list is returned in both cases.
            return ret;
        }
        return ret;
    }

    public ChannelData getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Returns the channel after the current one in its type's list, wrapping from the last entry
     * to the first. Returns null when that list has fewer than two entries. Needs a current
     * channel, because getCurrentTypeChannels reads its type.
     */
    public ChannelData getNextChannel() {
        List<ChannelData> datas = getCurrentTypeChannels();
        if (datas == null || datas.size() <= 1) {
            return null;
        }

        // -100 marks "not found". If the current channel equals more than one entry, the last
        // position is kept.
        int index = -100;
        for (int i = 0; i < datas.size(); i++) {
            ChannelData data = datas.get(i);
            if (data.equals(getCurrentChannel())) {
                index = i;
            }
        }

        // When the current channel is not found, index becomes the last entry numbered at or below
        // it, or -1 if there is none. With numbers 1, 3, 5 and current 4, index ends at 1 and the
        // next channel is 5. With current 6 it ends at 2 and wraps to 1; with current 0 it stays
        // -1 and gives 1.
        if (index < 0) {
            index = -1;
            int channelNr = 0;
            ChannelData data = getCurrentChannel();
            for (ChannelData dispChannel : datas) {
                channelNr = dispChannel.getChannelNr();
                if (data.getChannelNr() < channelNr) {
                    break;
                }
                index += 1;
            }
        }

        if (index < datas.size() - 1) {
            return datas.get(index + 1);
        } else {
            return datas.get(0);
        }
    }

    /**
     * Mirror of getNextChannel, wrapping from the first entry to the last. Returns null when the
     * current type's list has fewer than two entries.
     */
    public ChannelData getPreviousChannel() {
        List<ChannelData> datas = getCurrentTypeChannels();
        if (datas == null || datas.size() <= 1) {
            return null;
        }

        // Same last-match rule as in getNextChannel.
        int index = -100;
        for (int i = 0; i < datas.size(); i++) {
            ChannelData data = datas.get(i);
            if (data.equals(getCurrentChannel())) {
                index = i;
            }
        }

        // index lands on the first channel numbered at or above the current one (the list size
        // if there is none), and the step back returns the one before it. With numbers 1, 3, 5
        // and current 4, index is 2 and the previous channel is 3; with current 3 it is 1.
        if (index < 0) {
            index = 0;
            int channelNr = 0;
            ChannelData data = getCurrentChannel();
            for (ChannelData dispChannel : datas) {
                channelNr = dispChannel.getChannelNr();
                if (data.getChannelNr() <= channelNr) {
                    break;
                }
                index += 1;
            }
        }

        // Index 0 means nothing lies before, so the last entry is returned. With numbers 1, 3, 5
        // and current 0, the search stops at once with index 0 and the result is 5.
        if (index > 0) {
            return datas.get(index - 1);
        } else {
            return datas.get(datas.size() - 1);
        }
    }

    /**
     * Picks the channel to select, trying in order the argument, the current channel, the channel
     * with lastChannelId, then the first entry of list 0, 1 or 2. If every source is empty,
     * nothing changes. The chosen channel gets the favorite flag, which this class moves with the
     * selection.
     */
    public void setCurrentChannel(ChannelData finalData) {
        // The outgoing channel loses its flag only when a channel is passed in. With null, the
        // current channel is kept and flagged again.
        if (finalData != null) {
            ChannelData pre = getCurrentChannel();
            if (pre != null) {
                pre.setFavorite(false);
            }
        }

        if (finalData == null && getCurrentChannel() != null) {
            finalData = getCurrentChannel();
            AppLogger.logDebug("StationTV", "ChannelBroadcastListManager#setCurrentChannelData : get current channel data ");
        }

        if (finalData == null) {
            final String lastChannelId = getLastChannelId();
            // findChannelById returns null when the remembered id is in neither the lists nor the
            // selection, in which case the list fallback below runs.
            if (lastChannelId != null) {
                AppLogger.logDebug("StationTV", "ChannelBroadcastListManager#setCurrentChannelData : load last channel data  ");
                finalData = findChannelById(lastChannelId);
            }
        }

        if (finalData == null) {
            AppLogger.logDebug("StationTV", "ChannelBroadcastListManager#setCurrentChannelData : no last channel data");
            if (!getChannelList(0).isEmpty()) {
                finalData = getChannelList(0).get(0);
            } else if (!getChannelList(1).isEmpty()) {
                finalData = getChannelList(1).get(0);
            } else if (!getChannelList(2).isEmpty()) {
                finalData = getChannelList(2).get(0);
            }
        }

        if (finalData == null) {
            return;
        }

        finalData.setFavorite(true);

        // updateCurrentChannel records the outgoing channel under its type and notifies the
        // listener.
        this.updateCurrentChannel(finalData);
    }

    /**
     * Same order as the last fallback in setCurrentChannel: first entry of list 0, else list 1,
     * else list 2, else null.
     */
    public ChannelData getFirstChannel() {
        if (!getChannelList(0).isEmpty()) {
            return getChannelList(0).get(0);
        } else if (!getChannelList(1).isEmpty()) {
            return getChannelList(1).get(0);
        } else if (!getChannelList(2).isEmpty()) {
            return getChannelList(2).get(0);
        } else {
            return null;
        }
    }

    /**
     * Files the outgoing channel under its type before replacing it; a type outside 0 to 2 is not
     * recorded. The listener hears only of a non-null new channel.
     */
    private void updateCurrentChannel(ChannelData channelData) {
        if (currentChannel != null) {
            switch (currentChannel.getBroadcastType()) {
                case 0:
                    lastTerrestrialChannel = currentChannel;
                    break;
                case 1:
                    lastBsChannel = currentChannel;
                    break;
                case 2:
                    lastCsChannel = currentChannel;
                    break;
                default:
                    break;
            }
        }
        this.currentChannel = channelData;
        if (currentChannel != null) {
            notifyChannelChanged(currentChannel);
        }
    }

    /**
     * Stores the current channel id under a key in the app's private preferences. commit writes
     * synchronously before returning. With no current channel nothing is written, though the
     * preferences are still opened, so a context is required.
     */
    public void saveCurrentChannel() {
        SharedPreferences pref = context.getSharedPreferences(AppPrefs.packageName, Activity.MODE_PRIVATE);
        ChannelData currentChannelData = getCurrentChannel();
        if (currentChannelData == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("CurrentCHannelIdKey", currentChannelData.getChannelId());
        editor.commit();
    }

    /**
     * Returns null for a type outside 0 to 2. Needs a non-null current channel.
     */
    private List<ChannelData> getCurrentTypeChannels() {
        switch (getCurrentChannel().getBroadcastType()) {
            case 0:
                return terrestrialChannels;
            case 1:
                return bsChannels;
            case 2:
                return csChannels;
            default:
                return null;
        }
    }

    /**
     * Static, so it survives reset(). It is set by setLastChannelId or by reloadChannels from a
     * pending program, and setCurrentChannel reads it as its third fallback.
     */
    private static String lastChannelId = null;
    public static String getLastChannelId() {
        return lastChannelId;
    }

    public static void setLastChannelId(String channelId) {
        lastChannelId = channelId;
    }
    /**
     * Program queued for the next reloadChannels in tuner mode. An eventId of 0 means none is
     * queued. category picks list 0, 1 or 2, and the eventId value is matched against channel
     * service ids.
     */
    private static int pendingEventId = 0;
    private static int pendingCategory = 0;
    public static void setPendingProgram(int category, int eventId) {
        pendingCategory = category;
        pendingEventId = eventId;
    }

    /**
     * Searches lists 0, 1 and 2 in that order and returns the first channel with this id. It then
     * falls back to the current channel, so a selection outside the rebuilt lists is still found.
     * id must not be null, since its equals is called.
     */
    public ChannelData findChannelById(String id) {
        for (int i = 0; i < terrestrialChannels.size(); i++) {
            if (id.equals(terrestrialChannels.get(i).getChannelId())) {
                return terrestrialChannels.get(i);
            }
        }
        for (int i = 0; i < bsChannels.size(); i++) {
            if (id.equals(bsChannels.get(i).getChannelId())) {
                return bsChannels.get(i);
            }
        }
        for (int i = 0; i < csChannels.size(); i++) {
            if (id.equals(csChannels.get(i).getChannelId())) {
                return csChannels.get(i);
            }
        }
        if (currentChannel != null && id.equals(currentChannel.getChannelId())) {
            return currentChannel;

        }

        return null;
    }

    /**
     * Only types 0 to 2 are searched; any other type returns null. Returns the first channel in
     * that list whose service id matches.
     */
    public ChannelData findChannelByServiceId(int type, int serviceId) {
        List<ChannelData> channelDataList = null;
        switch (type) {
            case 0:
                channelDataList = terrestrialChannels;
                break;
            case 1:
                channelDataList = bsChannels;
                break;
            case 2:
                channelDataList = csChannels;
                break;
        }

        if (channelDataList == null) {
            return null;
        }

        Iterator<ChannelData> iterator = channelDataList.iterator();

        while (iterator.hasNext()) {
            ChannelData channelData = iterator.next();
            if (channelData.getServiceId() == serviceId) {
                return channelData;
            }
        }
        return null;
    }

    /**
     * The index-based cursor reads in the three query methods depend on this order, from index 0
     * for channelTableID to index 11 for serviceID.
     */
    private static String[] projectionColumns = new String[]
            {
                    "channelTableID", "title", "scheduledStartTime", "scheduledEndTime",
                    "eventShare", "eventShareEventID", "description", "genre1",
                    "eventID", "caProgramInfo", "eventShareServiceID", "serviceID"
            };

    /**
     * Fetches every program on air now from the event table under the content provider base URI
     * stored in preferences. Never returns null: a query exception or a null cursor yields an
     * empty list.
     */
    public List<ProgramInfo2> queryAllPrograms() {
        List<ProgramInfo2> selectedList = new LinkedList<>();

        // Whole seconds since the epoch, the unit of the schedule columns, cast to int to match
        // the getInt reads.
        final int currentTime = (int) (System.currentTimeMillis() / 1000);

        SharedPreferences pref = context.getSharedPreferences(AppPrefs.packageName, Activity.MODE_PRIVATE);
        final Uri eventContentUri = Uri.parse(pref.getString("ContentProviderUriKey", null) + "event");
        // A program counts as current when it started at or before now and ends after now, so one
        // ending exactly now is excluded.
        final String currentProgramSelection = "scheduledStartTime <= ? AND scheduledEndTime > ?";
        final String[] args = new String[]
                {
                        "" + currentTime, "" + currentTime
                };

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(eventContentUri, projectionColumns, currentProgramSelection, args, null);
        } catch (Exception ex) {
            AppLogger.logInfo("StationTV", "ChannelBroadcastListManager#setAllProgramData error : " + ex.getMessage());
            return selectedList;
        }
        if (null == cursor) {
            AppLogger.logDebug("StationTV", "ChannelBroadcastListManager#setAllProgramData : cursor is null");
        } else {
            AppLogger.logDebug("StationTV", "ChannelBroadcastListManager#setAllProgramData size : " + cursor.getCount());
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body does
            // not run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ProgramInfo2 program = new ProgramInfo2();
                // Columns are copied by index, not by name. title gets channelTableID, subtitle
                // gets title, channel gets eventShareEventID and seriesId gets genre1. priority
                // gets eventID, count gets caProgramInfo, rating gets eventShareServiceID and
                // duration gets serviceID.
                program.setTitle(cursor.getString(0));
                program.setSubtitle(cursor.getString(1));
                program.setStartTime(cursor.getInt(2));
                program.setEndTime(cursor.getInt(3));
                program.setReminder(cursor.getInt(4) != 0);
                program.setChannel(cursor.getInt(5));
                program.setDescription(cursor.getString(6));
                program.setSeriesId(cursor.getInt(7));
                program.setPriority(cursor.getInt(8));
                program.setCount(cursor.getInt(9));
                program.setRating(cursor.getInt(10));
                program.setDuration(cursor.getInt(11));

                selectedList.add(program);

                AppLogger.logDebug("StationTV", ">> channelId : " + program.getTitle());
                AppLogger.logDebug("StationTV", ">> title : " + program.getSubtitle());

                logProgramTimes(currentTime, cursor.getInt(2), cursor.getInt(3));

                cursor.moveToNext();
            }

            //close the cursor after use
            cursor.close();
        }

        return selectedList;
    }

    /**
     * Finds programs by event id and service id, with no time limit. Columns 8, 10 and 11 are not
     * copied, so priority, rating and duration stay as a new ProgramInfo2 holds them. Failure and
     * empty-result handling is the same as in queryAllPrograms.
     */
    public List<ProgramInfo2> queryProgramsByEventAndService(int eventId, int serviceId) {
        List<ProgramInfo2> selectedList = new LinkedList<>();

        SharedPreferences pref = context.getSharedPreferences(AppPrefs.packageName, Activity.MODE_PRIVATE);
        String contentUri = pref.getString("ContentProviderUriKey", null);
        Uri eventContentUri = Uri.parse((contentUri + "event"));

        final String selection = "eventID = ? AND serviceID = ?";
        final String[] args = {"" + eventId, "" + serviceId};

        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(eventContentUri, projectionColumns, selection, args, null);
        } catch (Exception ex) {
            AppLogger.logInfo("StationTV", "ChannelBroadcastListManager#loadProgramData error : " + ex.getMessage());
            return selectedList;
        }
        if (null == cursor) {
            AppLogger.logDebug("StationTV", "ChannelBroadcastListManager#loadProgramData : cursor is null");
        } else {
            AppLogger.logDebug("StationTV", "ChannelBroadcastListManager#loadProgramData size : " + cursor.getCount());

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ProgramInfo2 program = new ProgramInfo2();
                program.setTitle(cursor.getString(0));
                program.setSubtitle(cursor.getString(1));
                program.setStartTime(cursor.getInt(2));
                program.setEndTime(cursor.getInt(3));
                program.setReminder(cursor.getInt(4) != 0);
                program.setChannel(cursor.getInt(5));
                program.setDescription(cursor.getString(6));
                program.setSeriesId(cursor.getInt(7));
                program.setCount(cursor.getInt(9));

                selectedList.add(program);
                AppLogger.logDebug("StationTV", ">> channelId : " + program.getTitle());
                AppLogger.logDebug("StationTV", ">> title : " + program.getSubtitle());
                cursor.moveToNext();
            }
            cursor.close();
        }

        return selectedList;
    }


    /**
     * Finds programs of one service with a given eventShare value. Columns 0 to 9 are copied, and
     * rating and duration are left as a new ProgramInfo2 holds them.
     */
    public List<ProgramInfo2> queryProgramsByServiceAndShare(int serviceId, int eventShare) {
        List<ProgramInfo2> selectedList = new LinkedList<>();

        SharedPreferences pref = context.getSharedPreferences(AppPrefs.packageName, Activity.MODE_PRIVATE);
        String contentUri = pref.getString("ContentProviderUriKey", null);
        Uri eventContentUri = Uri.parse((contentUri + "event"));

        final String selection = "serviceID = ? AND eventShare = ?";
        final String[] args = {"" + serviceId, "" + eventShare};

        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(eventContentUri, projectionColumns, selection, args, null);
        } catch (Exception ex) {
            AppLogger.logInfo("StationTV", "ChannelBroadcastListManager#loadProgramData error : " + ex.getMessage());
            return selectedList;
        }
        if (null == cursor) {
            AppLogger.logDebug("StationTV", "ChannelBroadcastListManager#loadProgramData : cursor is null");
        } else {
            AppLogger.logDebug("StationTV", "ChannelBroadcastListManager#loadProgramData size : " + cursor.getCount());

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ProgramInfo2 program = new ProgramInfo2();
                program.setTitle(cursor.getString(0));
                program.setSubtitle(cursor.getString(1));
                program.setStartTime(cursor.getInt(2));
                program.setEndTime(cursor.getInt(3));
                program.setReminder(cursor.getInt(4) != 0);
                program.setChannel(cursor.getInt(5));
                program.setDescription(cursor.getString(6));
                program.setSeriesId(cursor.getInt(7));
                program.setPriority(cursor.getInt(8));
                program.setCount(cursor.getInt(9));

                selectedList.add(program);
                AppLogger.logDebug("StationTV", ">> channelId : " + program.getTitle());
                AppLogger.logDebug("StationTV", ">> title : " + program.getSubtitle());
                cursor.moveToNext();
            }
            cursor.close();
        }

        return selectedList;
    }

    /**
     * Logs three epoch-second times in local time as year/month/day hour:minute. Multiplying by
     * 1000L widens to long first, because an int product would overflow for present-day times.
     * Month adds 1 since Calendar months start at 0, and minutes are not zero-padded, so 9:05
     * prints as 9:5.
     */
    private void logProgramTimes(int currentTime, int startTimei, int endTimei) {
        Calendar _calStart = Calendar.getInstance();
        Calendar _calEnd = Calendar.getInstance();
        Calendar _calCurrentTime = Calendar.getInstance();
        _calStart.setTimeInMillis(startTimei * 1000L);
        _calEnd.setTimeInMillis(endTimei * 1000L);
        _calCurrentTime.setTimeInMillis(currentTime * 1000L);

        String startTime = _calStart.get(Calendar.YEAR) + "/" + (_calStart.get(Calendar.MONTH) + 1) + "/" + _calStart.get(Calendar.DATE) + " "
                + _calStart.get(Calendar.HOUR_OF_DAY) + ":" + _calStart.get(Calendar.MINUTE);
        String endTime = _calEnd.get(Calendar.YEAR) + "/" + (_calEnd.get(Calendar.MONTH) + 1) + "/" + _calEnd.get(Calendar.DATE) + " "
                + _calEnd.get(Calendar.HOUR_OF_DAY) + ":" + _calEnd.get(Calendar.MINUTE);
        String currentTimeResult = _calCurrentTime.get(Calendar.YEAR) + "/" + (_calCurrentTime.get(Calendar.MONTH) + 1) + "/"
                + _calCurrentTime.get(Calendar.DATE) + " " + _calCurrentTime.get(Calendar.HOUR_OF_DAY) + ":" + _calCurrentTime.get(Calendar.MINUTE);

        AppLogger.logDebug("StationTV", ">> currentTime : " + currentTimeResult);
        AppLogger.logDebug("StationTV", ">> startTime : " + startTime);
        AppLogger.logDebug("StationTV", ">> endTime : " + endTime);
    }

    /**
     * Receives the current channel after a selection change, or after a program refresh that found
     * programs.
     */
    public interface ChannelChangeListener {
        void onChannelChanged(ChannelData channelData);
    }

    /**
     * One listener slot: setting another replaces the first, and null stops notifications.
     */
    private ChannelChangeListener channelChangeListener = null;

    public void setChannelChangeListener(ChannelChangeListener listener) {
        this.channelChangeListener = listener;
    }

    private void notifyChannelChanged(ChannelData channelData) {
        if (channelChangeListener != null) {
            channelChangeListener.onChannelChanged(channelData);
        }
    }

    /**
     * Drops the shared instance, so the next getInstance builds one with empty lists and no
     * context or listener. The static lastChannelId and pending program are not cleared.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * 全てのチャンネルリストから指定したchannelIdのChannelDataを検索
     */
    public ChannelData findChannelInAllLists(String channelId) {
        // 地上波チャンネルリストから検索
        for (ChannelData ch : terrestrialChannels) {
            // Unlike findChannelById, there is no fallback to the current channel. The stored id's
            // equals is called, so a null channelId finds nothing rather than throwing.
            if (ch.getChannelId().equals(channelId)) {
                return ch;
            }
        }

        // BSリストから検索
        for (ChannelData ch : bsChannels) {
            if (ch.getChannelId().equals(channelId)) {
                return ch;
            }
        }

        // CSリストから検索
        for (ChannelData ch : csChannels) {
            if (ch.getChannelId().equals(channelId)) {
                return ch;
            }
        }

        return null;
    }

    /**
     * Builds a standalone channel from its id through loadByChannelId, returning null when loading
     * reports failure. The result is not added to any list, so findChannelById finds it only once
     * it becomes the current channel.
     */
    public ChannelData createChannel(Context context, String channelId) {
        ChannelData ch = new ChannelData();
        if (ch.loadByChannelId(context, channelId)) {
            return ch;
        }
        return null;
    }
}
