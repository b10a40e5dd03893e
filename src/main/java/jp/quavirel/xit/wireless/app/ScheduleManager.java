/*
 * Caches the first active and the first pending reservation in a singleton created on first use,
 * and derives a state from them: 1 when an active one exists, 2 when only a pending one does, 0
 * otherwise. refresh must run for the getters to reflect the reservation store; until then both
 * reservations are null and the state is 0. Some getters check the state and some check only
 * whether activeSchedule is null; they agree after refresh. sumField and getTotalRemaining query
 * the store afresh on every call, and busy and paused are plain flags that callers set.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class ScheduleManager {
    
    private static ScheduleManager instance;
    
    /**
     * previousState records the last different state, but nothing here reads it.
     */
    private int state = 0;
    private int previousState = 0;
    /**
     * Package-private, so same-package code can replace these without updating state.
     */
    Reservation activeSchedule = null;
    Reservation pendingSchedule = null;
    private boolean busy = false;
    private boolean paused = false;
    
    private static ScheduleManager getInstance() {
        if (instance == null) {
            instance = new ScheduleManager();
        }
        return instance;
    }
    
    public static void refresh(Context context) {
        getInstance().load(context);
    }
    
    private int getState() {
        return state;
    }
    
    private void setState(int state) {
        if (this.state != state) {
            previousState = this.state;
        }
        this.state = state;
    }

    private void load (Context context) {
        // Active means the first row where isChild is 0 and scheduleState is 2 or 3; the selection
        // arguments bind to the placeholders in order.
        activeSchedule = ReservationQuery.queryFirstReservation(context,
                        new String[] {"reservationID", "title",
                        "scheduledStartDateTime", "scheduledDuration", 
                        "failRecordState", "eventID", 
                        "totalDesiredRecordCount", "failRecordCount", 
                        "scheduleState", "reservationType", 
                        "label", "protection",
                        "timeMigration", "repeatDayOfTheWeek", 
                        "channelTableID",
                        "isChild", "duplicateWeekDay"},
                        "isChild = ? AND (scheduleState = ? OR scheduleState = ?)",
                        new String[] { String.valueOf(0), String.valueOf(2), String.valueOf(3) });
        // Pending means the first row where isChild is 0 and scheduleState is 1; this query runs
        // even when an active reservation was found.
        pendingSchedule = ReservationQuery.queryFirstReservation(context,
                        new String[] {"reservationID", "title",
                        "scheduledStartDateTime", "scheduledDuration", 
                        "failRecordState", "eventID", 
                        "totalDesiredRecordCount", "failRecordCount", 
                        "scheduleState", "reservationType", 
                        "label", "protection",
                        "timeMigration", "repeatDayOfTheWeek", 
                        "channelTableID",
                        "isChild", "duplicateWeekDay"},
                        "isChild = ? AND (scheduleState = ?)",
                        new String[] { String.valueOf(0), String.valueOf(1) });
        
        // 1: an active schedule exists, 2: only a pending one, 0: none
        if (activeSchedule != null) {
            setState(1);
        } else if (pendingSchedule != null) {
            setState(2);
        } else {
            setState(0);
        }
    }

    /**
     * Returns the active reservation's getStartTime value, or 0 unless the state is 1 and
     * activeSchedule is set.
     */
    public static int getActiveId() {
        int id = 0;
        if ((getInstance().getState() == 1) && (getInstance().activeSchedule != null)) {
            id = getInstance().activeSchedule.getStartTime();
        }
        return id;
    }
    
    public static boolean isBusy() {
        return getInstance().busy;
    }
    
    public static boolean isRecordingState() {
        return  (getInstance().getState() == 1);
    }

    /**
     * Checks only activeSchedule, not the state; the result comes from getReservationId.
     */
    public static String getActiveTitle() {
        String title = null;
        if (getInstance().activeSchedule == null) {
            title = null;
        } else {
            title = getInstance().activeSchedule.getReservationId();
        }
        return  title;
    }

    /**
     * Returns null whenever the state is not 1.
     */
    public static Reservation getActiveSchedule() {
        Reservation sched = null;
        if (getInstance().getState() == 1) {
            sched = getInstance().activeSchedule;
        }
        return  sched;
    }

    /**
     * Returns null whenever an active reservation exists, even if a pending one was also loaded.
     */
    public static Reservation getPendingSchedule() {
        Reservation sched = null;
        if (getInstance().getState() == 2) {
            sched = getInstance().pendingSchedule;
        }
        return  sched;
    }

    public static String getActiveLabel() {
        String label = null;
        if (getInstance().activeSchedule == null) {
            label = null;
        } else {
            // The label comes from getChannelId.
            label = getInstance().activeSchedule.getChannelId();
        }
        return  label;
    }

    public static int getActiveDuration() {
        int label = 0;
        if (getInstance().activeSchedule == null) {
            label = 0;
        } else {
            // The value comes from getEventId, and 0 is returned when there is no active
            // reservation.
            label = getInstance().activeSchedule.getEventId();
        }
        return  label;
    }

    /**
     * Returns -1 when there is no active reservation, otherwise getReservationType.
     */
    public static int getActiveCount() {
        if (getInstance().activeSchedule == null) {
            return -1;
        }
        return getInstance().activeSchedule.getReservationType();
    }

    /**
     * Loads the reservations with argument 1 on every call and adds each one's
     * estimateSize(field); an empty list gives 0.
     */
    public static long sumField(Context context, int field) {
        long sum = 0;
        List<Reservation> reservationList = new LinkedList<Reservation>();
        ReservationQuery.loadReservations(context, reservationList, 1);
        for (int cursor = 0; cursor < reservationList.size(); ++cursor) {
            Reservation r = reservationList.get(cursor);
            sum += r.estimateSize(field);
        }
        
        return sum;
    }
    
    public static long getTotalRemaining(Context context) {
        long sum = 0;
        
        // Returns 0 before any query while DeviceModeConfig reports recording mode.
        if (DeviceModeConfig.isRecordingMode()) {
        	return 0;
        }
        
        List<Reservation> reservationList = new LinkedList<Reservation>();
        ReservationQuery.loadReservations(context, reservationList, 1);
        for (int cursor = 0; cursor < reservationList.size(); ++cursor) {
            Reservation r = reservationList.get(cursor);
            // Only unfinished reservations count; for example durations 30 and 60, where the
            // second has finished, give 30.
            if (!r.isFinished()) {
                sum += r.getDuration();
            }
        }
        
        return sum;
    }

    public static void setBusy(boolean value) {
        getInstance().busy = value;
    }

    public static boolean isPaused() {
        return getInstance().paused;
    }

    public static void setPaused(boolean value) {
        getInstance().paused = value;
    }

    public static boolean isPendingState() {
        return  (getInstance().getState() == 2);
    }

}
