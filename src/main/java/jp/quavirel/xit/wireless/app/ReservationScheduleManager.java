/*
 * Loads the upcoming events for one channel, then marks which of them have a reservation, using
 * two chained AsyncQueryHandler queries. loadChannelSchedule starts the event query. When it
 * completes, fillEvents stores up to maxEventCount ChannelSettings and replaces fields of shared
 * events with data from the linked program. The reservation query then starts, and
 * applyReservations writes each matching reservation id into that event's icon name. The listener
 * is told only when the reservation step finishes, and pendingQueryToken tracks which step is in
 * flight.
 */
package jp.quavirel.xit.wireless.app;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ProgramInfo2;

public class ReservationScheduleManager {

    private static ReservationScheduleManager instance;

    /**
     * The event list is filled by fillEvents and returned by getScheduledEvents as the same list
     * object. Its ChannelSettings fields hold event data under the setter names used in
     * fillEvents.
     */
    private List<ChannelSettings> scheduledEvents = new LinkedList<>();

    // non-static
    private ScheduleQueryHandler queryHandler = null;

    /**
     * Called once per load, after the reservation step. The cursor is closed right after the call
     * returns, or is null when there were no events.
     */
    public interface QueryListener {
        public boolean onQueryComplete2(int token, Object cookie, Cursor cursor);
    }
    private QueryListener listener = null;
    /**
     * The two tokens tell completions apart in onQueryComplete and let cancelOperation target one
     * step.
     */
    private int channelQueryToken = 10;
    private int reservationQueryToken = 11;
    /**
     * Upper bound on the number of events kept from the event query.
     */
    private int maxEventCount = 10;
    /**
     * Zero when idle. Otherwise it holds the token of the query currently running.
     */
    private int pendingQueryToken = 0;
    /**
     * Remembered so that applyReservations can discard reservations for other channels.
     */
    private String channelTableId = null;

    private ReservationScheduleManager() { }

    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static ReservationScheduleManager getInstance() {
        if (instance == null) {
            instance = new ReservationScheduleManager();
        }
        return instance;
    }

    public List<ChannelSettings> getScheduledEvents() {
        return scheduledEvents;
    }

    public void setListener(QueryListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once. The results arrive through the listener after both queries finish.
     */
    public void loadChannelSchedule(Context context, String channelTableId) {
        startChannelQuery(context, channelTableId);
    }

    private void startChannelQuery(Context context, String channelTableId) {

        // クエリの実行
        if (queryHandler != null) {
            // Cancelling both tokens and dropping the old handler means a completion from an
            // earlier load cannot overwrite this one.
            queryHandler.cancelOperation(channelQueryToken);
            queryHandler.cancelOperation(reservationQueryToken);
            queryHandler = null;
        }

        if (queryHandler == null) {
            queryHandler = new ScheduleQueryHandler(context.getContentResolver());
        }

        String[] projection = {
                "_id",
                "title",
                "eventID",
                "scheduledStartTime",
                "scheduledEndTime",
                "eventShare",
                "eventShareEventID",
                "caProgramInfo",
                "eventShareServiceID",
                "serviceID"
        };

        // The second argument is the current time in epoch seconds, cast to int. Events that have
        // already ended are excluded, while an event that is on now still matches.
        String[] selectionArgs = {
                channelTableId,
                (((int)(System.currentTimeMillis() / (long)1000)) + "")
        };

        // Must be set before the query starts, because the reservation filter reads it when the
        // chain continues.
        this.channelTableId = channelTableId;

        pendingQueryToken = channelQueryToken;
        queryHandler.startQuery(pendingQueryToken,
                null, // cookie
                ProviderUris.EventUris.uri,
                projection, // projection
                "channelTableID = ?" + " AND "
                        + "scheduledEndTime >= ?",
                selectionArgs,
                "scheduledStartTime ASC");
    }

    /**
     * Non-static inner class, so completions update this manager's fields directly.
     */
    private final class ScheduleQueryHandler extends AsyncQueryHandler {
        public ScheduleQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            // Each completion first updates scheduledEvents, then notifies, closes the cursor and
            // moves the chain on. The cursor must therefore not be used after the close below.
            if (token == channelQueryToken) {
                fillEvents(cursor);
            } else if (token == reservationQueryToken) {
                applyReservations(cursor);
            }

            // Only the reservation step notifies. After the channel step the listener hears
            // nothing, and it is told only once the reservations are applied.
            if (listener != null
                    && token == reservationQueryToken) {
                listener.onQueryComplete2(token, cookie, cursor);
            }

            if (cursor != null) {
                cursor.close();
            }

            // The reservation query is started only after the event list exists, because its
            // selection is built from those event ids.
            if (token == channelQueryToken) {
                startReservationQuery();
            } else if (token == reservationQueryToken) {
                pendingQueryToken = 0;
            }
        }
    }


    /**
     * Rebuilds scheduledEvents from the event cursor. If reading throws partway, the events read
     * so far are kept. Shared events are then overlaid with data from the linked program.
     */
    private void fillEvents(Cursor cursor) {

        scheduledEvents.clear();

        try {
            cursor.moveToFirst();
            final int idIndex = cursor.getColumnIndex("_id");
            final int titleIndex = cursor.getColumnIndex("title");
            final int startTimeIndex = cursor.getColumnIndex("scheduledStartTime");
            final int endTimeIndex = cursor.getColumnIndex("scheduledEndTime");
            final int eventIdIndex = cursor.getColumnIndex("eventID");
            final int eventShareIndex = cursor.getColumnIndex("eventShare");
            final int eventShareEventIdIndex = cursor.getColumnIndex("eventShareEventID");
            final int caProgramInfoIndex = cursor.getColumnIndex("caProgramInfo");

            final int eventShareServiceIdIndex = cursor.getColumnIndex("eventShareServiceID");
            final int serviceIdIndex = cursor.getColumnIndex("serviceID");
            int index = 0;

            while (cursor.isAfterLast() == false) {

                ChannelSettings c = new ChannelSettings();
                // The columns are stored in order: _id, title, start, end, eventID, eventShare,
                // eventShareEventID and caProgramInfo. Every one of them is read without an index
                // check, unlike the two optional columns below.
                c.setChannelNumber(cursor.getInt(idIndex));
                c.setName(cursor.getString(titleIndex));
                c.setSortKey(cursor.getInt(startTimeIndex));
                c.setGroupId(cursor.getInt(endTimeIndex));
                c.setTableId(cursor.getInt(eventIdIndex));
                c.setFlagG(cursor.getInt(eventShareIndex));
                c.setFlagH(cursor.getInt(eventShareEventIdIndex));
                c.setFlagI(cursor.getInt(caProgramInfoIndex));
                if (eventShareServiceIdIndex != -1) {
                    c.setFlagJ(cursor.getInt(eventShareServiceIdIndex));
                }
                if (serviceIdIndex != -1) {
                    c.setFlagK(cursor.getInt(serviceIdIndex));
                }

                scheduledEvents.add(c);

                // Counting after the add: once the 10th event is added, ++index is 10 and 10 <= 10
                // stops the loop.
                if (maxEventCount <= (++index)) {
                    break;
                }

                cursor.moveToNext();
            }
        } catch (Exception e) {}

        // load SharedPrograms
        Map<String, List<ProgramInfo2>> linkProgs = new LinkedHashMap<String, List<ProgramInfo2>>();
        // Only events with a nonzero eventShare and a nonzero eventShareServiceID are overlaid.
        for (ChannelSettings ch : scheduledEvents) {
            if (ch.getFlagG() == 0) {
                continue;
            }
            if (ch.getFlagJ() == 0) {
                continue;
            }

            // Program lists are cached per service id string, so each service is queried once per
            // fill. A null result is not cached, so the next event with that service queries
            // again.
            List<ProgramInfo2> programs = linkProgs.get("" + ch.getFlagJ());
            if (programs == null) {
                programs = ChannelBroadcastListManager.getInstance().queryProgramsByServiceAndShare(ch.getFlagJ(), 0);
                if (programs != null) {
                    linkProgs.put("" + ch.getFlagJ(), programs);
                }
            }
            // A missing program list skips only this event, which keeps the values read from the
            // cursor.
            if (programs == null) {
                continue;
            }

            // Every program that is not a reminder and whose priority equals the event's
            // eventShareEventID overwrites the name, start, end and caProgramInfo fields. When
            // several programs match, the last one wins.
            for (ProgramInfo2 p : programs) {
                if (p.isReminder() == false && p.getPriority() == ch.getFlagH()) {
                    ch.setName(p.getSubtitle());
                    ch.setSortKey(p.getStartTime());
                    ch.setGroupId(p.getEndTime());
                    ch.setFlagI(p.getCount());
                }
            }
        }
    }

    /**
     * Keeps only rows with reservationType 2 and a scheduleState other than DONE, on the channel
     * stored by startChannelQuery. Each remaining row's reservation id is passed to
     * setReservationId.
     */
    private void applyReservations(Cursor cursor) {
        try {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                // reservation loop

                if (cursor.getInt(cursor.getColumnIndex("reservationType")) != 2) {
                    cursor.moveToNext();
                    continue;
                }

                if (cursor.getInt(cursor.getColumnIndex("scheduleState")) == ReservationUtil.RecordingState.DONE.getValue()) {
                    cursor.moveToNext();
                    continue;
                }

                // A null channelTableID on a row throws here, which ends the loop, because the
                // exception is caught outside it.
                if (cursor.getString(cursor.getColumnIndex("channelTableID")).equals(channelTableId) == false) {
                    cursor.moveToNext();
                    continue;
                }

                // available records

                // eventID
                int elmId = cursor.getColumnIndex("eventID");
                if (elmId != -1) {
                    int eventID = cursor.getInt(elmId);
                    int elmReservationId = cursor
                            .getColumnIndex("reservationID");
                    if (elmReservationId != -1) {
                        String reservationId = cursor.getString(elmReservationId);

                        // The start time is needed because setReservationId matches on both the
                        // event id and the start time.
                        int startTime = cursor.getInt(cursor.getColumnIndex("scheduledStartDateTime"));

                        setReservationId(eventID, reservationId, startTime);
                    }
                }

                cursor.moveToNext();
            }
        } catch (Exception e) { }
    }

    /**
     * Resets every event's reservation id and queries the reservations again, while keeping the
     * event list.
     */
    public void clearReservationStates(Context context) {

        // While the event query is still running, nothing is done: its completion will start a
        // fresh reservation query on its own.
        if (pendingQueryToken == channelQueryToken) {
            return;
        }

        if (queryHandler != null) {
            queryHandler.cancelOperation(reservationQueryToken);
        }

        // Reservation ids are reset before the new query, so events without a reservation end up
        // with noValue.
        for (int i = 0; i < scheduledEvents.size(); ++i) {
            scheduledEvents.get(i).setIconName(ReservationUtil.noValue);
        }

        startReservationQuery();
    }


    /**
     * Builds an OR selection with one placeholder per scheduled event and starts the reservation
     * query. With no events, it reports completion at once with a null cursor.
     */
    private void startReservationQuery() {

        if (scheduledEvents.size() == 0) {
            pendingQueryToken = 0;
            if (listener != null) {
                listener.onQueryComplete2(reservationQueryToken, null, null);
            }
            return;
        }

        // query reservations
        List<String> eventIds = new ArrayList<String>();
        for (int i = 0; i < scheduledEvents.size(); ++i) {
            eventIds.add(Integer.toString(scheduledEvents.get(i).getTableId()));
        }

        String projection[] = {
                "reservationID",
                "eventID",
                "reservationType",
                "scheduledStartDateTime",
                "scheduleState",
                "channelTableID",
        };

        // With three events this builds "eventID = ? OR eventID = ? OR eventID = ?". The event ids
        // are bound in the same order.
        String selection = "";
        for (int i = 0; i < eventIds.size(); ++i) {
            if (i == eventIds.size() - 1) {
                selection = selection + "eventID = ?";
            } else {
                selection = selection + "eventID = ? OR ";
            }
        }

        // Without a handler, no query is started and the listener is not called.
        if (queryHandler == null) {
            return;
        }

        pendingQueryToken = reservationQueryToken;
        queryHandler.startQuery(pendingQueryToken,
                null,
                ProviderUris.ReservationUris.uri,
                projection,
                selection,
                eventIds.toArray(new String[0]),
                "eventID ASC");
    }

    /**
     * Sets the reservation id on the first event with this event id and start time. The start time
     * used is sortKey, so for a shared event it is the start time copied from the linked program.
     */
    private void setReservationId(int eventId, String reservationId, int startTime) {
        for (int j = 0; j < scheduledEvents.size(); ++j) {
            ChannelSettings chs = scheduledEvents.get(j);
            if (chs.getTableId() == eventId && startTime == chs.getSortKey()) {
                chs.setIconName(reservationId);
                break;
            }
        }
    }

    /**
     * Matches on event id alone and returns that event's reservation id. It returns noValue when
     * no event has the id.
     */
    public String getReservationIdByEventId(int eventID) {

        String reservationId = ReservationUtil.noValue;
        for (int j = 0; j < scheduledEvents.size(); ++j) {
            ChannelSettings chs = scheduledEvents.get(j);
            if (chs.getTableId() == eventID) {
                reservationId = chs.getIconName();
                break;
            }
        }

        return reservationId;
    }
}
