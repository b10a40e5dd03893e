/*
 * Formats millisecond times and converts dates and day counts in a fixed GMT+09:00 zone, with day
 * 0 at the epoch-day midnight in that zone. Dates before 2000 map to the sentinel 20000001.
 * parseDateToMillis, dayIndexToMillis and getMonthStartDay return that sentinel unchanged when
 * given it, so one sentinel flows through day indexes and millisecond values alike.
 */
package jp.quavirel.xit.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class JstDateUtils {

    public static final String formatTime(String format, long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        SimpleDateFormat dateFmt = createJstFormat(format);
        return dateFmt.format(calendar.getTime());
    }

    public static final SimpleDateFormat createJstFormat(String format) {
        SimpleDateFormat dateFmt = new SimpleDateFormat(format, Locale.JAPANESE);
        // A fixed offset, so there is no daylight-saving shift; the Japanese locale affects names
        // such as weekdays in the pattern.
        dateFmt.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
        return dateFmt;
    }

    /**
     * 開始時刻から終了時刻までを「HH:mm - HH:mm」の形式で出力
     * 
     * @param startTime
     * @param endTime
     * @return
     */
    public static final String formatTimeRange(long startTime, long endTime) {
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat dateFmt = createJstFormat("HH:mm");
        String rangeStart = "";
        // Zero means no time: that side is left empty, so a range with only a start ends in " - ".
        if (startTime != 0) {
            // Rounds to the nearest minute before formatting, e.g. 90,000 ms is 1.5 minutes,
            // rounds to 2 and becomes 120,000 ms.
            calendar.setTimeInMillis(Math.round(startTime / 60000.0) * 60000);
            rangeStart = dateFmt.format(calendar.getTime());
        }
        String rangeEnd = "";
        if (endTime != 0) {
            calendar.setTimeInMillis(Math.round(endTime / 60000.0) * 60000);
            rangeEnd = dateFmt.format(calendar.getTime());
        }

        String dateMid = "-";

        String dateRange = rangeStart + " " + dateMid + " " + rangeEnd;
        return dateRange;
    }

    /**
     * 日付をミリ秒に変換する
     * 変換した日付が2000年以前の場合、20000001という特別な数字を返す。
     * 
     * @param date
     * @return
     */
    public static final long parseDateToMillis(String date) {
        if ("20000001".equals(date)) {
            return 20000001;
        }
        int year, month, day;
        try {
            // Expects yyyyMMdd and reads only the first eight characters; a null, short or
            // non-numeric string throws and yields -1.
            year = Integer.parseInt(date.substring(0, 4));
            month = Integer.parseInt(date.substring(4, 6)) - 1;
            day = Integer.parseInt(date.substring(6, 8));
        } catch (Exception e) {
            return -1;
        }

        Calendar calendar = getClearedJstCalendar();
        // Calendar is lenient by default, so an out-of-range month or day rolls over instead of
        // failing.
        calendar.set(year, month, day);
        
        Calendar minCal = getClearedJstCalendar();
        minCal.set(2000, 0, 1);

        // Dates before the start of 2000 in this zone return the sentinel, not their milliseconds.
        if (calendar.before(minCal)) {
            return 20000001;
        }
        return calendar.getTimeInMillis();
    }

    public static final Calendar getJstCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
        return calendar;
    }

    public static final Calendar getClearedJstCalendar() {
        Calendar calendar = Calendar.getInstance();
        // After clear, the calendar resolves to epoch-day midnight in GMT+09:00, i.e. -32,400,000
        // ms, which daysSinceBase and dayIndexToMillis use as day zero.
        calendar.clear();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
        return calendar;
    }

    /**
     * 曜日を取得する（日曜日が0）
     * 
     * @param time
     * @return
     */
    public static final int getDayOfWeek(long time) {
        Calendar cal = getJstCalendar();
        cal.setTimeInMillis(time);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0 to 6.
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * 1970年1月1日からの経過日数を算出する。
     * 
     * @param timestamp 時刻のミリ秒表現
     * @return 経過日数を int で
     */
    public static int daysSinceBase(long timestamp) {
        Calendar calendar = getClearedJstCalendar();
        long baseTime = calendar.getTimeInMillis();
        // Timestamp 0 is 09:00 in this zone and gives day 0; 54,000,000 ms is the next midnight in
        // this zone and gives day 1.
        return (int) ((timestamp - baseTime) / 1000 / 3600 / 24);
    }

    /**
     * 1970年1月1日からの経過日数を時刻のミリ秒表現に変換する。
     * 
     * @param dateIndex 1970年1月1日からの経過日数
     * @return 時刻のミリ秒表現
     */
    public static long dayIndexToMillis(int dateIndex) {
        if (dateIndex == 20000001) {
            return 20000001;
        }
        Calendar calendar = getClearedJstCalendar();
        long baseTime = calendar.getTimeInMillis();
        // The long cast makes the product 64-bit; day 1 gives -32,400,000 + 86,400,000 =
        // 54,000,000.
        return baseTime + 24 * 3600 * 1000 * (long) dateIndex;
    }

    /**
     * ある時刻が属する月の1日が、1970年1月1日から数えて何日たっているかを返す。
     * 
     * @param timestamp 時刻のミリ秒表現
     * @return 経過日数
     */
    public static final int getMonthStartDay(long timestamp) {
        if (timestamp == 20000001) {
            return 20000001;
        }

        Calendar cal = getJstCalendar();
        cal.setTimeInMillis(timestamp);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        
        Calendar minCal = getClearedJstCalendar();
        minCal.set(2000, 0, 1);

        if (cal.before(minCal)) {
            return 20000001;
        }

        cal = getClearedJstCalendar();
        cal.set(year, month, 1);
        return daysSinceBase(cal.getTimeInMillis());
    }

    /**
     * 2つの時刻ミリ秒が同じ月にあるかを調べる。
     * 
     * @param ts1 1つ目の時刻ミリ秒。
     * @param ts2 2つ目の時刻ミリ秒。
     * @return 同じ月なら真。
     */
    public static final boolean isSameMonth(long ts1, long ts2) {
        Calendar cal = getJstCalendar();
        cal.setTimeInMillis(ts1);
        int month1 = cal.get(Calendar.MONTH);
        int year1 = cal.get(Calendar.YEAR);

        Calendar cal2 = getJstCalendar();
        cal2.setTimeInMillis(ts2);
        int month2 = cal2.get(Calendar.MONTH);
        int year2 = cal2.get(Calendar.YEAR);
        
        Calendar minCal = getClearedJstCalendar();
        minCal.set(2000, 0, 1);
        // Two pre-2000 times count as the same month, matching the shared sentinel; if only one is
        // pre-2000, the normal year and month comparison runs.
        if (cal.before(minCal) && cal2.before(minCal)) {
            return true;
        }

        return ((year1 == year2) && (month1 == month2));
    }
    
}
