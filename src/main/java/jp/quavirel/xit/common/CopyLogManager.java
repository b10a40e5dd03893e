/*
 * Keeps a rolling log of up to 20 copy-progress messages in app preferences. Each entry is stored
 * as numbered keys for date, title and message, alongside a count key. addCopyLog drops the oldest
 * entry when the log is full, resolves the message kind to a string resource, and writes the new
 * entry at the next index. loadCopyLogs reads indices 0 to count-1 back into CopyLogEntry objects,
 * which format the seconds timestamp for display. The count key is the only record of how many
 * slots are valid, so addCopyLog writes an entry before it raises the count.
 */
package jp.quavirel.xit.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.app.AppPreferences;

/**
 * コピーログ管理クラス
 */
public class CopyLogManager {

    /**
     * コピーログを追加する。
     * 
     * @param context
     * @param message
     */
    public static void addCopyLog(Context context, CopyLogEntry.CopyLogMessage message) {

        // 古いログを捨てる
        int count = AppPreferences.getInt(context, "preference_key_copy_log_count", 0);
        // Full log: load all 20, drop index 0 and rewrite the rest one slot lower, so old entries
        // 1..19 land in slots 0..18 and count becomes 19. The new entry then fills slot 19, and
        // the saved count returns to 20.
        if (count >= 20) {
            List<CopyLogEntry> entries = loadCopyLogs(context);
            entries.remove(0);
            for (int i = 0; i < entries.size(); i++) {
                // The timestamp is narrowed to int because saveCopyLogEntry stores seconds with
                // putInt.
                saveCopyLogEntry(context, i, (int) entries.get(i).timestamp, entries.get(i).title, entries.get(i).message);
            }
            count = 19;
        }

        // Stored in seconds, not milliseconds; formatDate multiplies by 1000 when reading.
        long timestamp = System.currentTimeMillis() / 1000;

        // Every CopyLogMessage constant is in the map, so this check rejects only a null message.
        if (!CopyLogEntry.getMessageResIds().containsKey(message)) {
            AppLogger.logError("CopyLogManager", "該当するメッセージなし");
            return;
        }
        // containsKey has passed, so get returns a non-null Integer to unbox.
        int messageResId = CopyLogEntry.getMessageResIds().get(message);

        // 新しいログを追加
        saveCopyLogEntry(context, count, (int) timestamp, "", context.getString(messageResId));
        // count is first the slot just written and, after the increment, the number of valid
        // entries; the title slot always gets an empty string.
        count++;

        // 保存
        AppPreferences.putInt(context, "preference_key_copy_log_count", count);
    }

    /**
     * コピーログの個別エントリを保存するためのヘルパーメソッド。
     * 
     * @param context
     * @param index 保存先のインデックス（0から始まる）
     * @param timestamp Unix時間をsec単位にしたもの。
     * @param title メッセージのタイトル。未使用
     * @param message メッセージの本文。
     */
    private static void saveCopyLogEntry(Context context, int index, int timestamp, String title, String message) {
        // Keys are the base name with the index appended, e.g. index 3 writes
        // preference_key_copy_log_date3, ...title3 and ...message3.
        AppPreferences.putInt(context, "preference_key_copy_log_date" + index, timestamp);
        AppPreferences.putString(context, "preference_key_copy_log_title" + index, title);
        AppPreferences.putString(context, "preference_key_copy_log_message" + index, message);
    }

    /**
     * コピーログを取得する。
     * 
     * @param context
     * @return
     */
    public static List<CopyLogEntry> loadCopyLogs(Context context) {

        // Slots at or beyond the stored count are ignored even if old values remain; missing keys
        // give timestamp 0 and a null title or message.
        List<CopyLogEntry> entries = new ArrayList<CopyLogEntry>();
        int count = AppPreferences.getInt(context, "preference_key_copy_log_count", 0);
        for (int i = 0; i < count; i++) {
            CopyLogEntry entry = new CopyLogEntry();
            entry.timestamp = AppPreferences.getInt(context, "preference_key_copy_log_date" + i, 0);
            entry.title = AppPreferences.getString(context, "preference_key_copy_log_title" + i, null);
            entry.message = AppPreferences.getString(context, "preference_key_copy_log_message" + i, null);
            entries.add(entry);
        }

        return entries;
    }

    /**
     * コピーログエントリ
     */
    public static class CopyLogEntry {

        /**
         * 表示するメッセージの種類
         */
        public static enum CopyLogMessage {
            /** 新コピーログ */
            Start,
            /** 正常終了 */
            SuccessComplete,
            /** 異常終了 */
            ErrorComplete,
            /** 自動リトライ */
            AutoRetry,
            /** 手動リトライ */
            ManualRetry,
            /** 鍵ダウンロード失敗 */
            KeyDownloadFailed,
            /** チューナー通信エラー */
            TunerConnectionFailed,
            /** ハードディスク通信エラー */
            HddConnectionFailed,
            /** 録画対象なし */
            NoRecordContent,
            /** ストレージ容量エラー */
            NoStorageSpace,
            /** SDカード無し */
            NoSdCard,
            /** アプリ終了 */
            ApplicationFinish,
            /** アプリ重複 */
            ApplicationClash,
            /** ユーザーによるコピー停止 */
            UserCancel,
            /** エラーによるコピー停止 */
            ErrorCancel,
            /** 他機能使用中 */
            ErrorotherUsing
        }

        /**
         * 種別とリソースIDの対応。
         */
        private static final Map<CopyLogMessage, Integer> messageResIds = new HashMap<CopyLogMessage, Integer>() {
            {
                // Double-brace initialisation: an anonymous HashMap subclass fills 16 entries
                // once, when the class loads, one per enum constant.
                put(CopyLogMessage.Start, R.string.message_copylog_start);
                put(CopyLogMessage.SuccessComplete, R.string.message_copylog_success_complete);
                put(CopyLogMessage.ErrorComplete, R.string.message_copylog_error_complete);
                put(CopyLogMessage.AutoRetry, R.string.message_copylog_auto_retry);
                put(CopyLogMessage.ManualRetry, R.string.message_copylog_manual_retry);
                put(CopyLogMessage.KeyDownloadFailed, R.string.message_copylog_key_download_failed);
                put(CopyLogMessage.TunerConnectionFailed, R.string.message_copylog_tuner_connection_failed);
                put(CopyLogMessage.HddConnectionFailed, R.string.message_copylog_hdd_connection_failed);
                put(CopyLogMessage.NoRecordContent, R.string.message_copylog_no_record_content);
                put(CopyLogMessage.NoStorageSpace, R.string.message_copylog_no_storage_space);
                put(CopyLogMessage.NoSdCard, R.string.message_copylog_no_sd_card);
                put(CopyLogMessage.ApplicationFinish, R.string.message_copylog_application_finish);
                put(CopyLogMessage.ApplicationClash, R.string.message_copylog_application_clash);
                put(CopyLogMessage.UserCancel, R.string.message_copylog_user_cancel);
                put(CopyLogMessage.ErrorCancel, R.string.message_copylog_error_cancel);
                put(CopyLogMessage.ErrorotherUsing, R.string.message_copylog_othre_using);
            }
        };

        /**
         * メッセージの種類とリソースIDの対応表を取得する。
         */
        public final static Map<CopyLogMessage, Integer> getMessageResIds() {
            // Returns the map instance itself; addCopyLog uses it for both the containsKey check
            // and the lookup.
            return messageResIds;
        }

        /**
         * Unix時間（sec）。ログ作成時に付加したもの。
         */
        private long timestamp;

        /**
         * タイトル（未使用）
         */
        private String title;

        /**
         * メッセージ本文
         */
        private String message;

        /** 表示済みかを表すフラグ */
        private boolean dismissed = false;

        /**
         * 日付を表示形式に整形し、文字列を取得する。
         * 
         * @return
         */
        public String formatDate() {
            Calendar calendar = Calendar.getInstance();
            // The field holds seconds, so it is scaled to milliseconds; this Calendar and this
            // SimpleDateFormat use the device's default time zone, unlike JstDateUtils.
            calendar.setTimeInMillis(timestamp * 1000);

            // The pattern gives a four-digit year and two-digit month, day, 24-hour hour and
            // minute, each followed by its kanji unit, with a space before the time.
            SimpleDateFormat df = new SimpleDateFormat("yyyy" + "年" + "MM" + "月" + "dd" + "日" + " " + "HH" + "時"
                    + "mm" + "分");
            return df.format(calendar.getTime());
        }

        /**
         * メッセージ本文を取得するゲッター。
         */
        public String getMessage() {
            return message;
        }

        /**
         * 表示済みかどうかを表すフラグを設定する。
         * 
         * @param flag 表示済みなら真
         */
        public void setDismissed(boolean flag) {
            // Only sets the flag; nothing in this class reads it.
            this.dismissed = flag;
        }
    }
}
