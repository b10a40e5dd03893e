/*
 * Keeps a local content-provider copy of the recorded-programme list in step with the tuner
 * service reached through ControlInterface, and relays results and events to client Messengers.
 * Service callbacks start worker threads that re-fetch the list (whole, or one day) and rewrite
 * the "reccontent" and "recday" tables, then tell every registered client with message 9008.
 * Client requests come in as Messages: single updates and deletes are handled inline, while list
 * updates and removals run on one cancellable worker each and report every item to the requester's
 * replyTo. Table writes are wrapped in beforeContentDBUpdate/afterContentDBUpdate, and most DB
 * helpers are synchronized on this instance so refresh, day removal and parameter updates do not
 * interleave.
 */
package jp.quavirel.broadcast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.DtcpResInfo;
import jp.co.quavirel.AirTunerService.Message.CopyCountInfo;
import jp.co.quavirel.AirTunerService.Message.RecordContentControlParam;
import jp.co.quavirel.AirTunerService.Message.RecordContentInfo;
import jp.co.quavirel.AirTunerService.RecContentInfo;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.ThumbnailInfo;
import jp.quavirel.stationtv.util.LogHelper;

public class RecordContentManager implements ControlInterface.ContentsUpdateCallback,
        ControlInterface.RecordContentControlCallback, ControlInterface.ThumbnailCallback {

    /**
     * Marker value for ContentsNotifyThread.dayId meaning "not a day": the device-wide constructor
     * sets it, and run() then refreshes with an empty day id instead of a day.
     */
    private final String rootPrefix = "20";
    /**
     * Day id that refreshRecordContentList and deleteContentsOfDay treat as the whole list rather
     * than one calendar day.
     */
    private final String allParentId = "20000001";
    /**
     * yyyyMMdd cut-off for the whole-list id: rows whose creationTime is before the end of this
     * day (GMT+9) form the range that gets replaced or deleted.
     */
    private final String sentinelDay = "19991231";

    private ControlInterface controlInterface = null; ///< 操作インターフェース
    private Context context = null; ///< コンテキスト
    private ServiceContext callbackRegistry = null; ///< コールバック通知先の情報

    /**
     * Set true after each ContentsNotifyThread finishes its DB work, set false by the constructor
     * and release(), overwritten by setRecordingState and reported by getRecordingState2.
     */
    private boolean recordingActive = false;
    /**
     * At most one remove worker and one update worker run at a time; a new request cancels the old
     * worker and waits for it to end before replacing it.
     */
    private RemoveListThread removeThread;
    private UpdateListThread updateThread;
    /**
     * Holds only the most recently started notify thread, so waitForNotifyThread joins that one
     * and no earlier ones.
     */
    private ContentsNotifyThread notifyThread = null;
    private CopyCountThread copyCountThread = null;

    /**
     * Days named by day notifications; removeDisappearedDays deletes every stored day not in this
     * list. It is locked on itself because it is filled on the callback thread and read on a
     * notify thread.
     */
    private ArrayList<String> activeDays = new ArrayList<String>();

    /**
     * コンストラクタ
     * @param ci 操作インターフェース
     */
    public RecordContentManager(ControlInterface ci, Context context, ServiceContext callbackRegistry) {
        this.controlInterface = ci;
        this.context = context;
        this.callbackRegistry = callbackRegistry;

        // Registration comes after the fields are set, because from here on callbacks can arrive
        // and they read controlInterface, context and callbackRegistry.
        this.controlInterface.setNotifyContentsUpdateCallback(this);
        this.controlInterface.setNotifyThumbnailCallback(this);
        this.controlInterface.setNotifyRecordContentControlCallBack(this);
        recordingActive = false;
    }

    /**
     * 解放処理。
     */
    public void release() {
        // Unregisters the same three callbacks the constructor registered, so no new notify
        // threads are started after this point.
        this.controlInterface.removeNotifyContentsUpdateCallBack(this);
        this.controlInterface.removeNotifyThumbnailCallBack(this);
        this.controlInterface.removeNotifyRecordContentControlCallBack(this);
        recordingActive = false;

        // Blocks until the last notify thread finishes, so its DB writes and client messages are
        // complete before release returns.
        waitForNotifyThread();
    }

    /**
     * Reads the "String" extra and returns null, so the caller sends no reply.
     */
    public Message handleLegacyString(Message msg) {
        Bundle data = msg.getData();
        String string = data.getString("String");

        return null;
    }

    /**
     * Reads arg1 and returns null, so the caller sends no reply.
     */
    public Message handleLegacyArg(Message msg) {
        int argument = msg.arg1;

        return null;
    }

    /**
     * 録画制御通知（Notify）
     * @param objectId : 録画番組コンテンツ ID
     * @param controlResult : 制御結果通知（0 : 失敗, 1 : 成功, 2 : 復旧）
     * @param errNo : 種別（0 : 録画制御, 1 : 録画番組コンテンツ制御, 2 : 予約制御）
     * @param updateId : 更新カウンタ ID
     */
    @Override
    public int onRecordContentControl(String objectId, int controlResult, int errNo, long updateId) {
        // Kind 0 (recording control) only forwards successes to clients as 9023 and always returns
        // 0; it never reaches the DB bracket handling below.
        if (errNo == 0) {
            if (controlResult == 1) {
                LogHelper.logDebug("RecordInterface", "NOTIFY_RECORDING_CONTROL");

                // The control result is fixed at 1 here because this branch runs only when
                // controlResult == 1.
                RecordContentControlParam cb = new RecordContentControlParam(objectId, 1, updateId, 0L);
                Message m = Message.obtain(null, 9023);
                m.getData().putParcelable("RecordContentControlParam", cb);

                // Each client gets its own Message.obtain(m) copy, because one Message instance
                // cannot be queued to several targets.
                for (Messenger request: callbackRegistry.getClientMessengers()) {
                    try {
                        request.send(Message.obtain(m));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            return 0;
        }

        // Result 0 opens a DB-update bracket and result 2 closes it, so these two notifications
        // arrive as a pair around the service's own change.
        if (controlResult == 0) {
            controlInterface.beforeContentDBUpdate();
        }
        if (controlResult == 2) {
            controlInterface.afterContentDBUpdate();
        }
        // Only successes continue; failures and recoveries have already been handled by the
        // bracket calls.
        if (controlResult != 1) { // 成功以外
            return 0; // ERR_SUCCESS
        }

        switch (errNo) {
        case 1: // Protect
            boolean a = false;
            // For kind 1 the updateId field carries the requested protection: 1 means protect, any
            // other value means unprotect, e.g. updateId 0 gives isProtect false.
            if (updateId == 1) {
                a = true;
            } else {
                a = false;
            }
            return changeRecordProtection(objectId, a);
        default:
            break;
        }
        return 0; // ERR_SUCCESS
    }

    /**
     * 録画コンテンツのプロテクト状態を変更し、DBに反映する。
     * @return 0: 成功, -1: 対象がみつからない, その他: 更新失敗
     */
    public int changeRecordProtection(String objectId, boolean isProtect) {
        LogHelper.logDebug("RecordInterface", "Enter changeProtectionRecordContentNonMessage");

        // The query is scoped to the current device by passing its UDN to the reccontent URI.
        Uri uri = jp.co.quavirel.db.ProviderUris.RecContentUris.uriForParent(callbackRegistry.getDeviceInfo().GetUDN());
        Cursor cursor = null;
        RecordContentInfo info = null;

        try {
            String[] selectionArgs = {objectId};
            cursor = this.context.getContentResolver().query(uri, null, "objectId = ?", selectionArgs, "creationTime ASC");
        } catch (Exception e) {
        }
        // If the query threw, the exception is swallowed and the cursor stays null, so info stays
        // null and the method returns -1.
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                // Rows are ordered by creationTime ascending and each pass overwrites info, so
                // with duplicate objectIds the newest row wins; title, resumeOffset and
                // viewingState come from the DB and only protection is replaced.
                while (!cursor.isAfterLast()) {
                    info = new RecordContentInfo();
                    info.SetRecordContentId(objectId);
                    info.SetLabel(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("title"))));
                    info.SetResumeOffset(cursor.getInt(cursor.getColumnIndex("resumeOffset")));
                    info.SetViewingState(cursor.getInt(cursor.getColumnIndex("viewingState")));
                    info.SetProtection(isProtect ? 1 : 0);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }

        // -1 is left only when no row matched; otherwise the result is whatever updateDmsContent
        // returns.
        int result = -1;
        if (info != null) {
            RecContentInfo content = new RecContentInfo();
            content.setId(info.GetRecordContentId());
            content.setResumeOffset(info.GetResumeOffset());
            content.setLabel(info.GetLabel());
            content.setProtection(info.GetProtection());
            content.setViewingState(RecContentInfo.ViewingStateT.fromValue(info.GetViewingState()));
            // The service is updated first; the local row is rewritten only after the service
            // reports 0, so a failure leaves the DB unchanged.
            result = controlInterface.updateDmsContent(info.GetRecordContentId(), content);

            if (result == 0) {
                List<RecordContentInfo> list = new ArrayList<RecordContentInfo>();
                list.add(info);
                updateRecordContentParams(callbackRegistry.getDeviceInfo().GetUDN(), list);

            }
        }

        return result;
    }

    /**
     * 録画番組コンテンツを削除するリクエスト。
     */
    public Message deleteRecordContent(String targetid) {
        // Only the service-side content is deleted here; callers decide whether to remove the
        // local reccontent row.
        int result = controlInterface.deleteDmsContent(targetid);

        // Reply 9006 carries the service result in arg1 and echoes the id, so clients can match
        // replies to requests when many are sent in a row.
        Message m = Message.obtain(null, 9006);
        m.arg1 = result;
        m.getData().putString("ObjectId", targetid);
        return m;
    }

    public Message handleDeleteRecordContent(Message msg) {
        Bundle bundle = msg.getData();
        String targetId = bundle.getString("ObjectId");

        Message extra = deleteRecordContent(targetId);
        // The local row is removed only when the service delete returned 0, inside a before/after
        // bracket.
        if (extra.arg1 == 0) {
            controlInterface.beforeContentDBUpdate();
            List args = new ArrayList<String>();
            args.add(targetId);
            TunerDbAccess.deleteRows(context, "reccontent", "objectId = ?", args);
            controlInterface.afterContentDBUpdate();
        }

        return extra;
    }

    /**
     * 複数の録画コンテンツを削除するリクエスト。
     */
    public Message removeRecordContentList(Message msg) {
        LogHelper.logDebug("RecordContentInfo", "Enter RemoveRecordContentList");

        Bundle bundle = msg.getData();
        // Setting the class loader before reading the bundle lets parcelled values be unmarshalled
        // with this app's classes.
        bundle.setClassLoader(context.getClassLoader());
        String[] objectIdList = bundle.getStringArray("ObjectIdList");
        Message reply = Message.obtain(null, 9015);
        // A missing id array is answered at once with an empty 9015 and no worker is started.
        if (objectIdList == null) {
            LogHelper.logDebug("RecordContentInfo", "RemoveRecordContentList: objectIdList == null");
            return reply;
        }

        // Cancel then busy-wait (1 ms sleeps) until the old worker ends, so two removal workers
        // never run together and the field is not replaced under a live thread.
        if (removeThread != null && removeThread.isAlive()) {
            removeThread.cancel();
            while (removeThread.isAlive()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Progress and the final 9015 go to msg.replyTo from the worker, which is why this method
        // returns null.
        removeThread = new RemoveListThread(objectIdList, msg.replyTo);
        removeThread.start();
        LogHelper.logDebug("RecordContentInfo", "Exit RemoveRecordContentList");
        return null;
    }

    public Message cancelRemoveList(Message msg) {
        // Cancelling only sets a flag; the worker stops before its next item and still finishes
        // its DB cleanup and final reply.
        if (removeThread != null && removeThread.isAlive()) {
            removeThread.cancel();
        }
        return null;
    }

    /**
     * 録画コンテンツを更新をするメソッド。
     * プロテクト状態などの設定を試み、結果メッセージを返す。
     */
    public Message updateRecordContent(RecordContentInfo info) {
        LogHelper.logDebug("RecordInterface", "Enter UpdateRecordContent");

        RecContentInfo content = new RecContentInfo();
        content.setId(info.GetRecordContentId());
        content.setResumeOffset(info.GetResumeOffset());
        content.setLabel(info.GetLabel());
        content.setProtection(info.GetProtection());
        content.setViewingState(RecContentInfo.ViewingStateT.fromValue(info.GetViewingState()));

        // The service result only goes into the reply; the local row is written below whatever
        // that result is.
        int result = controlInterface.updateDmsContent(info.GetRecordContentId(), content);
        List<RecordContentInfo> list = new ArrayList<RecordContentInfo>();
        list.add(info);

        // The local table is updated inside its own bracket; updateRecordContentParams opens and
        // closes one more bracket inside it.
        controlInterface.beforeContentDBUpdate();
        updateRecordContentParams(callbackRegistry.getDeviceInfo().GetUDN(), list);
        controlInterface.afterContentDBUpdate();

        // Reply 9007 echoes the input record alongside the service result in arg1.
        Message m = Message.obtain(null, 9007);
        m.arg1 = result;
        m.getData().putParcelable("RecordContentInfo", info);
        LogHelper.logDebug("RecordInterface", "Exit UpdateRecordContent");

        return m;
    }

    public Message handleUpdateRecordContent(Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(context.getClassLoader());
        // The class loader is set first so the RecordContentInfo parcelable can be rebuilt from
        // the bundle.
        RecordContentInfo info = bundle.getParcelable("RecordContentInfo");
        return updateRecordContent(info);
    }

    /**
     * 複数の録画コンテンツを更新するリクエスト。
     */
    public Message updateRecordContentList(Message msg) {
        LogHelper.logDebug("RecordContentInfo", "Enter UpdateRecordContentList");

        Bundle bundle = msg.getData();
        bundle.setClassLoader(context.getClassLoader());
        List<RecordContentInfo> recordContentList = bundle.getParcelableArrayList("RecordContentList");
        Message reply = Message.obtain(null, 9013);
        // A missing list is answered at once with an empty 9013 and no worker is started.
        if (recordContentList == null) {
            LogHelper.logDebug("RecordContentInfo", "UpdateRecordContentList: recordContentList == null");
            return reply;
        }

        // Same cancel-and-wait as for removals, keeping at most one update worker alive.
        if (updateThread != null && updateThread.isAlive()) {
            updateThread.cancel();
            while (updateThread.isAlive()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        updateThread = new UpdateListThread(recordContentList, msg.replyTo);
        updateThread.start();
        LogHelper.logDebug("RecordContentInfo", "Exit UpdateRecordContentList");
        return null;
    }

    public Message cancelUpdateList(Message msg) {
        if (updateThread != null && updateThread.isAlive()) {
            updateThread.cancel();
        }
        return null;
    }

    /**
     * サムネイルを取得するリクエスト。
     */
    public Message handleGetThumbnail(Message msg) {
        Bundle bundle = msg.getData();
        String objectId = bundle.getString("ObjectId");
        // A null thumbnail is the only failure case; the reply then has arg1 -1 and no data.
        ThumbnailInfo thumbnail = controlInterface.getThumbnail(true, objectId);

        Message reply = Message.obtain(null, 9010);

        // On success arg1 stays at the 0 that Message.obtain gives, and the raw bytes go under
        // "ThumbnailData".
        if (thumbnail == null) {
            reply.arg1 = -1;
            reply.getData().putString("ObjectId", objectId);
        } else {
            reply.getData().putString("ObjectId", objectId);
            reply.getData().putByteArray("ThumbnailData", thumbnail.getThumbnailData());
        }

        return reply;
    }

    /**
     * 録画コンテンツリスト情報の更新通知（Notify)
     * @param contensDBLog 更新区分
     */
    @Override
    public void onContentsUpdated(boolean contensDBLog) {
        LogHelper.logDebug("RecordInterface", "notifyInfoCallback");

        // The device UDN becomes the notify thread's parentId, which is passed on as the deviceId
        // of refreshRecordContentList.
        String deviceId = callbackRegistry.getDeviceInfo().GetUDN();
        // The DB refresh runs off the callback thread; notifyThread is overwritten each time.
        notifyThread = new ContentsNotifyThread(deviceId, contensDBLog);
        notifyThread.start();
    }

    @Override
    public void onContentsDayUpdated(String day, long parameter, int dayNumber, int thisDay, boolean swap) {
        LogHelper.logDebug("RecordInterface",
                "notifyDayCallback, objectID:" + day +
                ", updateId:" + parameter +
                ", total:" + dayNumber +
                ", current:" + thisDay +
                ", middleOfMonth:" + swap);

        // A day notification with an empty day and total 0 turns into a day-removal pass in run().
        notifyThread = new ContentsNotifyThread(day, parameter, dayNumber, thisDay, swap);
        notifyThread.start();
    }

    /**
     * One-shot worker that applies a content-change notification to the local tables, then, unless
     * it was a removal pass, sends 9008 with ParentID/Total/Current/MiddleOfMonth to every client.
     */
    private class ContentsNotifyThread extends Thread {
        private String parentId;
        private String dayId;
        private long updateId;
        private int total;
        private int current;
        private boolean middleOfMonth;
        private boolean refreshAll;

        /**
         * Device-wide form: dayId is set to rootPrefix so run() treats it as "no day", total 1 and
         * current 0 are reported, and updateId stays 0.
         */
        public ContentsNotifyThread(String parentId, boolean refreshAll) {
            this.parentId = parentId;
            dayId = rootPrefix;
            total = 1;
            current = 0;
            middleOfMonth = false;
            this.refreshAll = refreshAll;
        }

        /**
         * Day form: parentId is empty, and the counters are forwarded to clients unchanged.
         */
        public ContentsNotifyThread(String day, long updateId, int total,
                int current, boolean swap) {
            parentId = "";
            this.dayId = day;
            this.updateId = updateId;
            this.total = total;
            this.current = current;
            middleOfMonth = swap;
            // Non-empty days are remembered in activeDays at construction time, on the caller's
            // thread, so a later removal pass keeps them.
            if (!day.isEmpty()) {
                synchronized (activeDays) {
                    activeDays.add(day);
                }
            }
        }

        @Override
        public void run() {
            boolean dayGiven = !dayId.equals(rootPrefix);
            // 日付が空で総数0の通知は、消えた日のDBからの削除を意味する
            boolean dayRemoval = dayId.isEmpty() && total == 0;
            if (dayRemoval) {
                removeDisappearedDays();
            } else {
                // Device-wide notifications pass an empty day id, which fails the date check in
                // refreshRecordContentList and so fetches the full list; only this path can use
                // refreshAll.
                if (!dayGiven) {
                    refreshRecordContentList(parentId, "", updateId, refreshAll);
                } else {
                    refreshRecordContentList(parentId, dayId, updateId, false);
                }
            }

            // Marks that at least one notification has been applied; getRecordingState2 reports
            // this flag.
            recordingActive = true;

            // Removal passes send their own per-day 9008 messages from removeDisappearedDays, so
            // no summary message is sent.
            if (dayRemoval) {
                return;
            }

            // For device-wide notifications ParentID is rootPrefix, which lets clients tell them
            // apart from day ids.
            Bundle bundle = new Bundle();
            bundle.putString("ParentID", dayId);
            bundle.putInt("Total", total);
            bundle.putInt("Current", current);
            bundle.putBoolean("MiddleOfMonth", middleOfMonth);

            Message m = Message.obtain(null, 9008);
            m.setData(bundle);
            for (Messenger msgr : callbackRegistry.getClientMessengers()) {
                try {
                    msgr.send(Message.obtain(m));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 日単位の更新情報をクライアントへ通知する。
     */
    private synchronized void notifyDayInfo(String parentDay, int total, int current,
            boolean middleOfMonth) {
        // Builds the same 9008 message as ContentsNotifyThread.run(); removeDisappearedDays calls
        // it with total and current 0 to say a day is gone.
        Bundle bundle = new Bundle();
        bundle.putString("ParentID", parentDay);
        bundle.putInt("Total", total);
        bundle.putInt("Current", current);
        bundle.putBoolean("MiddleOfMonth", middleOfMonth);
        Message m = Message.obtain(null, 9008);
        m.setData(bundle);
        for (Messenger msgr : callbackRegistry.getClientMessengers()) {
            try {
                msgr.send(Message.obtain(m));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins only the latest notify thread; an interrupt is logged and the method returns without
     * waiting further.
     */
    public void waitForNotifyThread() {
        if (notifyThread != null) {
            try {
                notifyThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps one non-lenient SimpleDateFormat for yyyyMMdd checks and epoch conversion; each caller
     * creates its own, so no instance is shared between threads.
     */
    private class DateFormatHelper {
        SimpleDateFormat format;

        public DateFormatHelper(String formatName) {
            initFormat(formatName);
        }

        public DateFormatHelper(String formatName, TimeZone timeZone) {
            initFormat(formatName);
            format.setTimeZone(timeZone);
        }

        private void initFormat(String formatName) {
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            format = new SimpleDateFormat(formatName, Locale.JAPAN);
            format.setLenient(false);
        }

        /**
         * Returns true when the text parses, false on any exception, e.g. an empty string gives
         * false.
         */
        public boolean isValidDate(String sampleDate) {
            boolean ok = false;
            try {
                Date epoch = format.parse(sampleDate);
                ok = true;
            } catch (Exception e) {
            }

            return ok;
        }

        /**
         * Parse failure returns 0, so a day range built from a bad day starts at epoch zero.
         */
        public long toEpochSeconds(String sampleDate) {
            Date date = parseDate(sampleDate);
            if (date == null) {
                return 0;
            }

            // Date.getTime is milliseconds; integer division by 1000 gives the whole seconds that
            // the creationTime columns are compared against.
            return (date.getTime() / 1000);
        }

        public Date parseDate(String sampleDate) {
            Date item = null;
            try {
                item = format.parse(sampleDate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return item;
        }
    }

    /**
     * Synchronized on the manager, so it cannot interleave with refreshRecordContentList writing
     * the same tables.
     */
    private synchronized void removeDisappearedDays() {
        LogHelper.logDebug("RecordInterface", "RemoveDisappearedDayFromDB");

        // The stored days are read before the bracket opens; the loop then deletes each stored day
        // not in activeDays.
        ArrayList<String> list = queryDayList();
        controlInterface.beforeContentDBUpdate();

        for (int i = 0; i < list.size(); ++i) {
            String day = list.get(i);
            boolean active;
            // Only the membership check holds the activeDays lock, so notify constructors on other
            // threads are blocked only briefly.
            synchronized (activeDays) {
                active = activeDays.contains(day);
            }
            // For each vanished day the recday row, that day's content rows and a client notice
            // with Total 0 go out, in that order.
            if (!active) {
                LogHelper.logDebug("RecordInterface", "delete day from database, day:" + day);
                deleteDayRecords(day);
                deleteContentsOfDay(day);
                notifyDayInfo(day, 0, 0, false);
            }
        }

        controlInterface.afterContentDBUpdate();
    }

    /**
     * Retrieve days.
     */
    private synchronized ArrayList<String> queryDayList() {
        // Returns an empty list if the provider gives a null cursor or the query throws; the
        // cursor is closed in every case.
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    jp.co.quavirel.db.ProviderUris.RecdayUris.uri, null, null,
                    null, null);
            if (cursor != null) {
                int dayColumn = cursor.getColumnIndex("rec_day");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(cursor.getString(dayColumn));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Removes every recday row for the day, including duplicates.
     */
    private synchronized void deleteDayRecords(String day) {
        List<String> args = new ArrayList<String>();
        args.add(day);
        TunerDbAccess.deleteRows(context, "recday", "rec_day = ?", args);
    }

    private synchronized void deleteContentsOfDay(String day) {
        String clause;
        List<String> args;
        // Day ranges are computed in GMT+9 so a day id maps to local midnight-to-midnight,
        // whatever the device time zone.
        DateFormatHelper format = new DateFormatHelper("yyyyMMdd", TimeZone.getTimeZone("GMT+9"));

        // The whole-list id deletes every row created before the end of sentinelDay instead of one
        // day's range.
        if (day.equals(allParentId)) {
            Long beginning = format.toEpochSeconds(sentinelDay) + (3600 * 24);
            clause = "creationTime < ?";
            args = new ArrayList<String>();
            args.add(beginning.toString());
        } else {
            // A day covers [start, start + 86400) seconds, since 3600 * 24 = 86400; e.g. a day
            // starting at epoch second S deletes rows with S <= creationTime < S + 86400.
            Long beginning = format.toEpochSeconds(day);
            Long end = beginning + (3600 * 24);
            args = new ArrayList<String>();
            args.add(beginning.toString());
            args.add(end.toString());
            clause = "creationTime >= ? and creationTime < ?";
        }

        TunerDbAccess.deleteRows(context, "reccontent", clause, args);
    }

    /**
     * Deletes a batch of contents on the service one by one, then removes the successful ones from
     * the local table in a single statement.
     */
    private class RemoveListThread extends Thread {
        private String[] objectIds;
        private Messenger replyMessenger;
        /**
         * volatile so the flag set by cancel() on the request thread is seen by the running loop.
         */
        private volatile boolean cancelled = false;

        public RemoveListThread(String[] objectIdList, Messenger replyMessenger) {
            objectIds = objectIdList;
            this.replyMessenger = replyMessenger;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Service update notifications are paused for the whole batch, so the deletions do not
            // trigger refresh passes part-way through.
            controlInterface.pauseNotifyUpdate(1);
            controlInterface.beforeContentDBUpdate();

            Message message = Message.obtain(null, 9015);
            LogHelper.logDebug("RecordContentInfo", "RemoveRecordContentListThread: size = " + objectIds.length);
            List<String> removedObjectIdList = new ArrayList<String>();

            // The cancel flag is checked before each item, so the item in progress always
            // finishes.
            for (String target : objectIds) {
                if (cancelled) {
                    break;
                }
                // Every 9006 reply, success or failure, is forwarded to the requester as progress.
                Message m = deleteRecordContent(target);
                if (m.arg1 == 0) {
                    removedObjectIdList.add(target);
                }
                try {
                    replyMessenger.send(m);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            controlInterface.resumeNotifyUpdate(1);

            LogHelper.logDebug("RecordContentInfo", "RemoveRecordContentListThread: 削除した数 = " +
                    removedObjectIdList.size());

            // Builds one OR clause with a placeholder per id, e.g. two ids give "objectId = ? OR
            // objectId = ?", whose args are the ids in the same order.
            if (removedObjectIdList.size() > 0) {
                String where = "";
                for (int i = 0; i < removedObjectIdList.size(); ++i) {
                    if (where.length() > 0) {
                        where += " OR ";
                    }
                    where += "objectId = ?";
                }
                TunerDbAccess.deleteRows(context, "reccontent", where, removedObjectIdList);
            }

            // The bracket opened at the start is closed here, then the final 9015 tells the
            // requester the batch is done, also after a cancel.
            try {
                controlInterface.afterContentDBUpdate();
                replyMessenger.send(message);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Applies a batch of record updates through updateRecordContent, reports each result, then
     * tells all clients how many succeeded.
     */
    private class UpdateListThread extends Thread {
        private List<RecordContentInfo> records = null;
        private Messenger replyMessenger = null;
        private volatile boolean cancelled = false;

        public UpdateListThread(List<RecordContentInfo> recordContentList, Messenger replyMessenger) {
            records = recordContentList;
            this.replyMessenger = replyMessenger;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Notifications are paused for the batch, as in RemoveListThread, and resumed before
            // the final reply.
            controlInterface.pauseNotifyUpdate(1);
            controlInterface.beforeContentDBUpdate();

            Message message = Message.obtain(null, 9013);
            LogHelper.logDebug("RecordContentInfo", "UpdateRecordContentList: size = " + records.size());
            List<RecordContentInfo> updateRecordContentList = new ArrayList<RecordContentInfo>();

            for (RecordContentInfo record : records) {
                if (cancelled) {
                    break;
                }

                // Each call updates the service and the local row and returns a 9007; arg1 0 marks
                // a success.
                Message m = updateRecordContent(record);
                if (m.arg1 == 0) {
                    updateRecordContentList.add(record);
                }
                try {
                    replyMessenger.send(m);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            // The successful records are written to the local table once more, in one call.
            if (updateRecordContentList.size() > 0) {
                updateRecordContentParams(callbackRegistry.getDeviceInfo().GetUDN(), updateRecordContentList);
            }

            // Every client, not only the requester, gets 9019 with the success count in arg1; a
            // cancelled batch reports only the items it reached.
            Message callback = Message.obtain(null, 9019);
            callback.arg1 = updateRecordContentList.size();
            for (Messenger msgr : callbackRegistry.getClientMessengers()) {
                try {
                    msgr.send(Message.obtain(callback));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Notifications resume before the bracket closes and before the final 9013 goes to the
            // requester.
            controlInterface.resumeNotifyUpdate(1);

            try {
                controlInterface.afterContentDBUpdate();
                replyMessenger.send(message);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 録画コンテンツリストを取得し、DBへ反映する。
     * dayIdが全体ID(20000001)または日付(yyyyMMdd)なら、その日のリストを取得して該当範囲を置き換える。
     * @param deviceId デバイスID
     * @param dayId 日付ID
     * @param updateId 更新カウンタ ID
     * @param refreshAll trueなら既存行を更新し、存在しない行だけを追加する
     */
    private synchronized void refreshRecordContentList(String deviceId,
            String dayId, long updateId, boolean refreshAll) {
        LogHelper.logDebug("RecordInterface", "Enter GetRecordContentList, parentId:" + dayId);

        boolean all = dayId.equals(allParentId); // 20000001を全体リストとして指す

        // The whole-list id is taken as a day request without the date check; any other id must
        // parse as yyyyMMdd to be fetched by day.
        boolean useDayList = all;
        DateFormatHelper format = new DateFormatHelper("yyyyMMdd");
        if (!useDayList) {
            useDayList = format.isValidDate(dayId);
        }

        RecContentInfo[] contentList;

        if (useDayList) { // フォーマットに合っているなら、日を指定してデータを取得
            contentList = controlInterface.getRecContentListWithDay(dayId);
        } else {
            contentList = controlInterface.getRecContentList();
        }

        // A null list is only logged; it is handled as zero items below, so the day range can
        // still be cleared.
        if (contentList == null) {
            LogHelper.logInfo("RecordInterface", "contentList == null");
        }

        controlInterface.beforeContentDBUpdate();

        // contentNum is 0 for a null list, so the copy loop is skipped.
        int contentNum = (contentList == null) ? 0 : contentList.length;
        LogHelper.logInfo("RecordInterface", "contentNum = " + contentNum);

        List<ContentValues> valueList = new ArrayList<ContentValues>();

        // Copies each service record into a ContentValues row keyed by the reccontent column
        // names; long-typed fields are boxed with Long.valueOf.
        for (int i = 0; i < contentNum; i++) {
            ContentValues values = new ContentValues();
            values.put("objectId", contentList[i].getId());
            values.put("title", contentList[i].getTitle());
            values.put("contentUri", contentList[i].getContentUri());
            contentList[i].getBroadcastType();

            values.put("serviceId", contentList[i].getServiceId());
            values.put("channelName", contentList[i].getChannelName());
            values.put("channelNr", contentList[i].getChannelNr());
            values.put("channelTableID", contentList[i].getChannelId());

            values.put("genre1", contentList[i].getGenre1());
            values.put("genre2", contentList[i].getGenre2());
            values.put("genre3", contentList[i].getGenre3());

            values.put("scheduledStartTime", contentList[i].getScheduledStartTime());
            values.put("scheduledEndTime", contentList[i].getScheduledEndTime());
            values.put("duration", contentList[i].getDuration());

            values.put("description", contentList[i].getDescription());
            values.put("longDescription", contentList[i].getLongDescription());
            values.put("rating", contentList[i].getRating());

            values.put("videoComponentType", contentList[i].getVideoComponentType());
            values.put("audioComponentType", contentList[i].getAudioComponentType());
            values.put("captionInfo", contentList[i].getCaptionInfo());

            values.put("caProgramInfo", contentList[i].getCaProgramInfo());
            values.put("caProgramInfoAvailable", contentList[i].getCaProgramInfoAvailable());
            values.put("copyCount", contentList[i].getCopyCount());

            values.put("desiredRecordQuality", contentList[i].getDesiredRecordQuality());
            values.put("protection", contentList[i].getProtection());
            values.put("label", contentList[i].getLabel());

            values.put("recordingState", contentList[i].getRecordingState());
            values.put("recordedState", contentList[i].getRecordedState());
            values.put("resumeOffset", Long.valueOf(contentList[i].getResumeOffset()));

            values.put("startOffset", Long.valueOf(contentList[i].getStartOffset()));
            values.put("relationTag", contentList[i].getRelationTag());
            values.put("relationSiteUri", contentList[i].getRelationSiteUri());

            values.put("thumbnail", contentList[i].getThumbnail());
            values.put("viewingState", contentList[i].getViewingState().toValue());
            values.put("creationTime", contentList[i].getCreationTime());
            values.put("recordedTotalSize", Long.valueOf(contentList[i].getRecordedTotalSize()));
            values.put("storageNumber", contentList[i].getStorageNumber());

            // DTCP resources are stored as two parallel comma-separated strings, e.g. bitrates
            // 1000 and 2000 give "1000,2000", with urls joined the same way.
            DtcpResInfo[] dtcpResourceList = contentList[i].getDtcpResInfos();
            if (dtcpResourceList != null) {
                String urls = "";
                String bitrates = "";
                for (DtcpResInfo dtcpResInfo : dtcpResourceList) {
                    // A comma is added only once the string is non-empty, so there is no leading
                    // separator.
                    if (!urls.isEmpty()) {
                        urls += ",";
                    }
                    if (!bitrates.isEmpty()) {
                        bitrates += ",";
                    }
                    urls += dtcpResInfo.getUrl();
                    bitrates += String.valueOf(dtcpResInfo.getBitrate());
                }
                values.put("dtcpUrlList", urls);
                values.put("dtcpBitrateList", bitrates);
            }

            valueList.add(values);
        }

        // deleteFirst stays true except in the refreshAll path, where only new rows are inserted.
        boolean deleteFirst = true;
        String clause = null;
        List<String> args = null;

        if (useDayList) {
            List<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(dayId);
            boolean exists = TunerDbAccess.rowExists(context, "recday",
                    "rec_day = ?", selectionArgs);
            // recday keeps a row only for days that have content: one is added with the updateId
            // when the first items appear, and removed when a day comes back empty.
            if (contentNum > 0 && !exists) {
                List<ContentValues> dayList = new ArrayList<ContentValues>();
                ContentValues dayValues = new ContentValues();
                dayValues.put("rec_day", dayId);
                dayValues.put("update_id", Long.toString(updateId));
                dayList.add(dayValues);
                TunerDbAccess.insertRows(context, "recday", dayList, false, null, null);
            } else if (contentNum == 0 && exists) {
                List<String> newSelectionArgs = new ArrayList<String>();
                newSelectionArgs.add(dayId);
                TunerDbAccess.deleteRows(context, "recday", "rec_day = ?", newSelectionArgs);
            }
        }

        // Builds the creationTime range that insertRows gets with deleteFirst, so only that day's
        // (or the whole-list) rows are involved.
        if (useDayList) { // 日指定の場合は、その日の範囲を削除してから挿入する
            DateFormatHelper dayFormat = new DateFormatHelper("yyyyMMdd", TimeZone.getTimeZone("GMT+9"));
            if (all) {
                // Whole-list range: everything created before the end of sentinelDay in GMT+9.
                Long beginning = dayFormat.toEpochSeconds(sentinelDay) + (3600 * 24);
                clause = "creationTime < ?";
                args = new ArrayList<String>();
                args.add(beginning.toString());
            } else {
                // Single-day range [start, start + 86400) in GMT+9, the same bounds
                // deleteContentsOfDay uses.
                Long beginning = dayFormat.toEpochSeconds(dayId);
                Long end = beginning + (3600 * 24);
                clause = "creationTime >= ? and creationTime < ?";
                args = new ArrayList<String>();
                args.add(beginning.toString());
                args.add(end.toString());
            }
        } else {
            // Without refreshAll the full list goes to insertRows with deleteFirst true and a null
            // clause.
            if (refreshAll) {
                List<ContentValues> notExistList = new ArrayList<ContentValues>();
                for (ContentValues value : valueList) {
                    List<String> selectionArgs = new ArrayList<String>();
                    selectionArgs.add(value.getAsString("objectId"));
                    int affected = TunerDbAccess.updateRows(context, "reccontent", value,
                            "objectId = ?", selectionArgs);
                    // Rows are matched by objectId; an update that touches 0 rows means the item
                    // is new and must be inserted.
                    if (affected == 0) {
                        notExistList.add(value);
                    }
                }
                // If every item already existed, the bracket is closed here because the method
                // returns before the insert.
                if (notExistList.size() == 0) { // update completed
                    controlInterface.afterContentDBUpdate();
                    return;
                }
                // Only the new items are inserted, with deleteFirst false so the rows just updated
                // stay.
                valueList = notExistList;
                deleteFirst = false;
            }
        }

        TunerDbAccess.insertRows(context, "reccontent", valueList, deleteFirst, clause, args);
        valueList.clear();
        controlInterface.afterContentDBUpdate();
        LogHelper.logDebug("RecordInterface", "Exit GetRecordContentList");
    }

    public synchronized void updateRecordContentParams(String uid,
            List<RecordContentInfo> list) {
        LogHelper.logDebug("RecordInterface", "Enter GetRecordContentListParamSwap");

        controlInterface.beforeContentDBUpdate();

        // Only resumeOffset, viewingState, protection and label are written, each matched by
        // objectId; an id with no row changes nothing.
        for (RecordContentInfo swap_data : list) {
            ContentValues values = new ContentValues();
            values.put("resumeOffset", Long.valueOf(swap_data.GetResumeOffset()));
            values.put("viewingState", swap_data.GetViewingState());
            values.put("protection", swap_data.GetProtection());
            values.put("label", swap_data.GetLabel());
            LogHelper.logDebug("RecordInterface", "swap_data:" +
                    swap_data.GetRecordContentId() + "protection" +
                    swap_data.GetProtection());
            List<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(swap_data.GetRecordContentId());
            TunerDbAccess.updateRows(context, "reccontent", values, "objectId = ?", selectionArgs);
        }

        controlInterface.afterContentDBUpdate();
        LogHelper.logDebug("RecordInterface", "Exit GetRecordContentListParamSwap");
    }

    /**
     * サムネイル更新通知（Notify）
     * @param objectId 録画コンテンツのオブジェクトID
     */
    @Override
    public void onThumbnailUpdated(String objectId) {
        // アプリケーションに通知
        Message m = Message.obtain(null, 9011);
        m.getData().putString("ObjectId", objectId);
        // Thumbnail updates are forwarded to every client as 9011 carrying the id, each client
        // getting its own copy.
        for (Messenger request: callbackRegistry.getClientMessengers()) {
            try {
                request.send(Message.obtain(m));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 録画済みサイズを取得し、DBの総サイズを更新する。
     */
    public Message getRecordedSize(Message msg) {
        Bundle bundle = msg.getData();
        String objectId = bundle.getString("ObjectId");
        // Asks the service for the single record; null means it does not exist and gives arg1 -1.
        RecContentInfo info = controlInterface.getRecContentInfo(objectId, false);
        Message reply = Message.obtain(null, 9012);

        if (info == null) {
            reply.arg1 = -1;
            reply.getData().putString("ObjectId", objectId);
        } else {
            reply.arg1 = 0;
            reply.getData().putString("ObjectId", objectId);
            reply.getData().putLong("RecordedSize", info.getRecordedSize());
            reply.getData().putLong("RecordedTotalSize", info.getRecordedTotalSize());

            LogHelper.logDebug("RecordInterface", "GetRecordedSize ObjectId:" + objectId);
            LogHelper.logDebug("RecordInterface", "GetRecordedSize Title:" + info.getTitle());
            LogHelper.logDebug("RecordInterface",
                    "GetRecordedSize RecordedSize:" + info.getRecordedSize());

            // On success the local row's recordedTotalSize is updated as well; RecordedSize is
            // only sent in the reply.
            List<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(objectId);
            ContentValues write = new ContentValues();
            write.put("recordedTotalSize",
                    Long.valueOf(info.getRecordedTotalSize()));

            TunerDbAccess.updateRows(context, "reccontent", write,
                    "objectId = ?", selectionArgs);
        }

        return reply;
    }

    public Message getRecordingState2(Message msg) {
        Message reply = Message.obtain(null, 9017);
        // Reply 9017 carries the flag as 1 or 0 in arg1.
        reply.arg1 = recordingActive ? 1 : 0;
        return reply;
    }

    public Message setRecordingState(Message msg) {
        // Only arg1 == 1 sets the flag; any other value clears it.
        recordingActive = (msg.arg1 == 1);
        return null;
    }

    public Message startCopyCount(Message msg) {
        // The worker replies to msg.replyTo; starting a new one does not stop one already running.
        copyCountThread = new CopyCountThread(msg.replyTo);
        copyCountThread.start();
        return null;
    }

    /**
     * Fetches only copy counts from the service and sends them to the requester as a CopyCountInfo
     * list in one 9020 message.
     */
    private class CopyCountThread extends Thread {
        private Messenger replyMessenger = null;

        public CopyCountThread(Messenger replyMessenger) {
            this.replyMessenger = replyMessenger;
        }

        @Override
        public void run() {
            List<CopyCountInfo> list = null;
            // list stays null if the call returns null, reports a non-zero error, or has no array;
            // the 9020 then has no "CopyCountList".
            ReturnValue ret = controlInterface.getRecContentListOnlyCopyCount();
            if (ret != null) {
                if (ret.getError() == 0) {
                    RecContentInfo[] contentList = (RecContentInfo[]) ret.getObjectArray();
                    if (contentList != null) {
                        list = new ArrayList<CopyCountInfo>();
                        for (RecContentInfo rc : contentList) {
                            CopyCountInfo info = new CopyCountInfo();
                            info.setObejctId(rc.getId());
                            info.setCopyCount(rc.getCopyCount());
                            list.add(info);
                        }
                    }
                }
            }

            Message m = Message.obtain(null, 9020);
            if (list != null) {
                // The cast is valid because list is always built as an ArrayList.
                m.getData().putParcelableArrayList("CopyCountList", (ArrayList<? extends Parcelable>) list);
            }
            try {
                replyMessenger.send(m);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    public Message checkRecordContent(Message msg) {
        Bundle bundle = msg.getData();
        String targetId = bundle.getString("ObjectId");
        // Checks existence through the service, not the local table: arg1 0 if found, -1 if not,
        // always with the id echoed.
        RecContentInfo info = controlInterface.getRecContentInfo(targetId, false);
        Message reply = Message.obtain(null, 9021);
        reply.getData().putString("ObjectId", targetId);

        if (info == null) {
            reply.arg1 = -1;
        } else {
            reply.arg1 = 0;
        }
        return reply;
    }

    /**
     * Returns null, so no reply is sent.
     */
    public Message handleNoop(Message msg) {
        return null;
    }

}
