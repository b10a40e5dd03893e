/*
 * Reads reservations from the content provider at ProviderUris.ReservationUris.uri and turns rows
 * into Reservation objects. Single rows go through readReservation and whole cursors through
 * fillReservations. The public methods differ mainly in projection, selection and sort order. A
 * serverId of -1 drops the isChild filter, and any other value is matched against isChild. Each
 * method closes its cursor in a finally block, and the two conflict checks scan candidate rows
 * while skipping finished ones and the reservation named by the caller.
 */
package jp.quavirel.xit.wireless.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.LinkedList;
import java.util.List;

import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.xit.common.ChannelData;

public class ReservationQuery {

	/**
	 * Counts rows whose recording is still pending, or, when finished is true, rows that are done.
	 * A row without a readable totalDesiredRecordCount is counted in neither set.
	 */
	public static int countPendingRecords(Context context, int serverId, boolean finished) {
		String whereClause = null;
		String[] whereParameters = null;
		if (serverId == -1) {
			whereClause = null;
			whereParameters = null;
		} else {
			whereClause = "isChild = ?";
			whereParameters = new String[] {
					String.valueOf(serverId)
			};
		}
		int counter = 0;
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// With a null projection the provider returns all its columns, and only the two count
			// columns are read from them.
			cursor = resolver.query(ProviderUris.ReservationUris.uri, null, whereClause, whereParameters, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int totalColumn = cursor.getColumnIndex("totalDesiredRecordCount");
				int currentColumn = cursor.getColumnIndex("currentRecordCount");
				while (!cursor.isAfterLast()) {
					int totalField = -1;
					if (totalColumn != -1) {
						totalField = cursor.getInt(totalColumn);
					}
					int currentField = -1;
					if (currentColumn != -1) {
						currentField = cursor.getInt(currentColumn);
					}
					if (totalField != -1 && currentColumn != -1) {
						// A desired count of 0 is treated as open-ended and counted as pending.
						// Otherwise a row is pending while the desired count exceeds the current
						// one: 3 desired and 1 recorded leaves 2 and counts as pending, while 3
						// and 3 counts as finished.
						if (totalField == 0) {
							if (!finished) {
								++counter;
							}
						} else if ((totalField - currentField) > 0) {
							if (!finished) {
								++counter;
							}
						} else {
							if (finished) {
								++counter;
							}
						}
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return counter;
	}
	
	/**
	 * Returns null when the provider yields no cursor, but an empty list when the cursor has no
	 * rows, so callers must handle both results.
	 */
	public static List<Reservation> queryReservations(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<Reservation> reservations = null;
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(ProviderUris.ReservationUris.uri, projection, selection, selectionArgs, sortOrder);
			if (cursor != null) {
				reservations = new LinkedList<Reservation>();
				fillReservations(reservations, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return reservations;
	}

	/**
	 * Reads every column the row readers know, sorted by start time ascending. Unlike
	 * loadReservations, it applies no reservationType filter.
	 */
	public static List<Reservation> getReservations(Context context, int serverId) {
		String[] projection = new String[] {
			"reservationID",
			"title",
			"scheduledStartDateTime",
			"scheduledDuration",
			"failRecordState",
			"eventID",
			"totalDesiredRecordCount",
			"failRecordCount",
			"scheduleState",
			"reservationType",
			"label",
			"protection",
			"timeMigration",
			"repeatDayOfTheWeek",
			"channelTableID",
			"isChild",
			"duplicateWeekDay",
			"currentRecordCount",
			"caProgramInfo"
		};

		String whereClause = null;
		String[] whereParameters = null;
		if (serverId == -1) {
			whereClause = null;
			whereParameters = null;
		} else {
			whereClause = "isChild = ? ";
			whereParameters = new String[] {
					String.valueOf(serverId)
			};
		}

		return queryReservations(context, projection, whereClause, whereParameters, "scheduledStartDateTime ASC");
	}

	/**
	 * Fills the caller's list in place. fillReservations clears it first, so its old contents are
	 * lost, but if the provider returns no cursor the list is left as it was. Only reservation
	 * types 1 and 2 are loaded.
	 */
	public static void loadReservations(Context context, List<Reservation> reservations, int serverId) {
		String[] projection = new String[] {
			"reservationID",
			"title",
			"scheduledStartDateTime",
			"scheduledDuration",
			"failRecordState",
			"eventID",
			"totalDesiredRecordCount",
			"failRecordCount",
			"scheduleState",
			"reservationType",
			"label",
			"protection",
			"timeMigration",
			"repeatDayOfTheWeek",
			"channelTableID",
			"isChild",
			"duplicateWeekDay",
			"currentRecordCount",
			"caProgramInfo"
		};

		String whereClause = null;
		String[] whereParameters = null;
		if (serverId == -1) {
			whereClause = "reservationType = ? OR reservationType = ?";
			whereParameters = new String[] {
				String.valueOf(1),
				String.valueOf(2)
			};
		} else {
			whereClause = "isChild = ? AND (reservationType = ? OR reservationType = ?)";
			whereParameters = new String[] {
				String.valueOf(serverId),
				String.valueOf(1),
				String.valueOf(2)
			};
		}

		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(ProviderUris.ReservationUris.uri, projection, whereClause, whereParameters, "scheduledStartDateTime ASC");
			if (cursor != null) {
				fillReservations(reservations, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static Reservation getReservation(Context context, String reservationId, int serverId) {
		String[] projection = new String[] {
			"reservationID",
			"title",
			"scheduledStartDateTime",
			"scheduledDuration",
			"failRecordState",
			"eventID",
			"totalDesiredRecordCount",
			"failRecordCount",
			"scheduleState",
			"reservationType",
			"label",
			"protection",
			"timeMigration",
			"repeatDayOfTheWeek",
			"channelTableID",
			"isChild",
			"duplicateWeekDay",
			"currentRecordCount",
			"caProgramInfo"
		};

		String whereClause = null;
		String[] whereParameters;
		if (serverId == -1) {
			whereClause = "reservationID = ?";
			whereParameters = new String[] {
					String.valueOf(reservationId)
			};
		} else {
			whereClause = "isChild = ? AND (reservationID = ?)";
			whereParameters = new String[] {
				String.valueOf(serverId),
				String.valueOf(reservationId)
			};
		}

		Reservation reservation = null;
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(ProviderUris.ReservationUris.uri, projection, whereClause, whereParameters, null);
			if (cursor != null) {
				// There is no row count check here. On an empty result the column reads throw
				// inside readReservation, and its catch makes the result null.
				cursor.moveToFirst();
				reservation = readReservation(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return reservation;
	}

	/**
	 * Unlike getReservation, this checks the row count first and returns null without reading when
	 * nothing matches. The caller's projection decides which fields get set.
	 */
	public static Reservation queryFirstReservation(Context context, String[] projection, String whereClause, String[] whereParameters) {
		Reservation reservation = null;
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(ProviderUris.ReservationUris.uri, projection, whereClause, whereParameters, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					reservation = readReservation(cursor);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return reservation;
	}

	/**
	 * Reads only the cursor's current row and resolves column indexes on each call. A column
	 * missing from the projection leaves that field at the Reservation default. Column and setter
	 * names differ in several places: failRecordState goes to setEventKind, failRecordCount to
	 * setPriority, isChild to setRunning, duplicateWeekDay to setRecQuality and caProgramInfo to
	 * setErrorCount. fillReservations must keep the same mapping. Any exception yields null rather
	 * than a partly filled object.
	 */
	private static Reservation readReservation(Cursor cursor) {
		Reservation reservation = null;
		try {
			reservation = new Reservation();
			int reservationIdColumn = cursor.getColumnIndex("reservationID");
			if (reservationIdColumn != -1) {
				reservation.setReservationId(cursor.getString(reservationIdColumn));
			}
			int titleColumn = cursor.getColumnIndex("title");
			if (titleColumn != -1) {
				reservation.setTitle(cursor.getString(titleColumn));
			}
			int startColumn = cursor.getColumnIndex("scheduledStartDateTime");
			if (startColumn != -1) {
				reservation.setStartTime(cursor.getInt(startColumn));
			}
			int durationColumn = cursor.getColumnIndex("scheduledDuration");
			if (durationColumn != -1) {
				reservation.setDuration(cursor.getInt(durationColumn));
			}
			int eventKindColumn = cursor.getColumnIndex("failRecordState");
			if (eventKindColumn != -1) {
				reservation.setEventKind(cursor.getInt(eventKindColumn));
			}
			int eventIdColumn = cursor.getColumnIndex("eventID");
			if (eventIdColumn != -1) {
				reservation.setEventId(cursor.getInt(eventIdColumn));
			}
			int countColumn = cursor.getColumnIndex("totalDesiredRecordCount");
			if (countColumn != -1) {
				reservation.setRecordCount(cursor.getInt(countColumn));
			}
			int priorityColumn = cursor.getColumnIndex("failRecordCount");
			if (priorityColumn != -1) {
				reservation.setPriority(cursor.getInt(priorityColumn));
			}
			int statusColumn = cursor.getColumnIndex("scheduleState");
			if (statusColumn != -1) {
				reservation.setStatus(cursor.getInt(statusColumn));
			}
			int reservationTypeColumn = cursor.getColumnIndex("reservationType");
			if (reservationTypeColumn != -1) {
				reservation.setReservationType(cursor.getInt(reservationTypeColumn));
			}
			int labelColumn = cursor.getColumnIndex("label");
			if (labelColumn != -1) {
				reservation.setLabel(cursor.getString(labelColumn));
			}
			int protectionColumn = cursor.getColumnIndex("protection");
			if (protectionColumn != -1) {
				// Integer flags become booleans, with any nonzero value read as true.
				reservation.setProtection(cursor.getInt(protectionColumn) != 0);
			}
			int timeMigrationColumn = cursor.getColumnIndex("timeMigration");
			if (timeMigrationColumn != -1) {
				reservation.setTimeMigration(cursor.getInt(timeMigrationColumn) != 0);
			}
			int weekDayColumn = cursor.getColumnIndex("repeatDayOfTheWeek");
			if (weekDayColumn != -1) {
				reservation.setRepeatDayOfWeek(cursor.getInt(weekDayColumn));
			}
			int channelColumn = cursor.getColumnIndex("channelTableID");
			if (channelColumn != -1) {
				reservation.setChannelId(cursor.getString(channelColumn));
			}
			int isChildColumn = cursor.getColumnIndex("isChild");
			if (isChildColumn != -1) {
				reservation.setRunning(cursor.getInt(isChildColumn) != 0);
			}
			int duplicateWeekDayColumn = cursor.getColumnIndex("duplicateWeekDay");
			if (duplicateWeekDayColumn != -1) {
				reservation.setRecQuality(cursor.getInt(duplicateWeekDayColumn));
			}

			int currentRecordedCountColumn = cursor.getColumnIndex("currentRecordCount");
			if (currentRecordedCountColumn != -1) {
				reservation.setRecordedCount(cursor.getInt(currentRecordedCountColumn));
			}

			int caProgramInfoColumn = cursor.getColumnIndex("caProgramInfo");
			if (caProgramInfoColumn != -1) {
				reservation.setErrorCount(cursor.getInt(caProgramInfoColumn));
			}

		} catch (Exception exception) {
			reservation = null;
		}
		return reservation;
	}

	/**
	 * Uses the same column mapping as readReservation, but resolves column indexes once for the
	 * whole cursor. The list is cleared before reading. If an exception is thrown partway, the
	 * loop stops silently and the rows already added stay in the list.
	 */
	private static void fillReservations(List<Reservation> reservations, Cursor cursor) {
		reservations.clear();
		try {
			cursor.moveToFirst();
			int reservationIdColumn = cursor.getColumnIndex("reservationID");
			int titleColumn = cursor.getColumnIndex("title");
			int startColumn = cursor.getColumnIndex("scheduledStartDateTime");
			int durationColumn = cursor.getColumnIndex("scheduledDuration");
			int eventKindColumn = cursor.getColumnIndex("failRecordState");
			int eventIdColumn = cursor.getColumnIndex("eventID");
			int countColumn = cursor.getColumnIndex("totalDesiredRecordCount");
			int priorityColumn = cursor.getColumnIndex("failRecordCount");
			int statusColumn = cursor.getColumnIndex("scheduleState");
			int reservationTypeColumn = cursor.getColumnIndex("reservationType");
			int labelColumn = cursor.getColumnIndex("label");
			int protectionColumn = cursor.getColumnIndex("protection");
			int timeMigrationColumn = cursor.getColumnIndex("timeMigration");
			int weekDayColumn = cursor.getColumnIndex("repeatDayOfTheWeek");
			int channelColumn = cursor.getColumnIndex("channelTableID");
			int isChildColumn = cursor.getColumnIndex("isChild");
			int duplicateWeekDayColumn = cursor.getColumnIndex("duplicateWeekDay");

			int currentRecordedCountColumn = cursor.getColumnIndex("currentRecordCount");
			int caProgramInfoColumn = cursor.getColumnIndex("caProgramInfo");

			// Each row gets a new Reservation, which is appended in cursor order and so follows
			// the query's sort order.
			while (!cursor.isAfterLast()) {
				Reservation reservation = new Reservation();

				if (reservationIdColumn != -1) {
					reservation.setReservationId(cursor.getString(reservationIdColumn));
				}
				if (titleColumn != -1) {
					reservation.setTitle(cursor.getString(titleColumn));
				}
				if (startColumn != -1) {
					reservation.setStartTime(cursor.getInt(startColumn));
				}
				if (durationColumn != -1) {
					reservation.setDuration(cursor.getInt(durationColumn));
				}
				if (eventKindColumn != -1) {
					reservation.setEventKind(cursor.getInt(eventKindColumn));
				}
				if (eventIdColumn != -1) {
					reservation.setEventId(cursor.getInt(eventIdColumn));
				}
				if (countColumn != -1) {
					reservation.setRecordCount(cursor.getInt(countColumn));
				}
				if (priorityColumn != -1) {
					reservation.setPriority(cursor.getInt(priorityColumn));
				}
				if (statusColumn != -1) {
					reservation.setStatus(cursor.getInt(statusColumn));
				}
				if (reservationTypeColumn != -1) {
					reservation.setReservationType(cursor.getInt(reservationTypeColumn));
				}
				if (labelColumn != -1) {
					reservation.setLabel(cursor.getString(labelColumn));
				}
				if (protectionColumn != -1) {
					reservation.setProtection(cursor.getInt(protectionColumn) != 0);
				}
				if (timeMigrationColumn != -1) {
					reservation.setTimeMigration(cursor.getInt(timeMigrationColumn) != 0);
				}
				if (weekDayColumn != -1) {
					reservation.setRepeatDayOfWeek(cursor.getInt(weekDayColumn));
				}
				if (channelColumn != -1) {
					reservation.setChannelId(cursor.getString(channelColumn));
				}
				if (isChildColumn != -1) {
					reservation.setRunning(cursor.getInt(isChildColumn) != 0);
				}
				if (duplicateWeekDayColumn != -1) {
					reservation.setRecQuality(cursor.getInt(duplicateWeekDayColumn));
				}
				if (currentRecordedCountColumn != -1) {
					reservation.setRecordedCount(cursor.getInt(currentRecordedCountColumn));
				}
				if (caProgramInfoColumn != -1) {
					reservation.setErrorCount(cursor.getInt(caProgramInfoColumn));
				}

				reservations.add(reservation);
				cursor.moveToNext();
			}
		} catch (Exception exception) {

		}
	}

	/**
	 * Like loadReservations, but also requires a nonzero duplicateWeekDay, the column read into
	 * recQuality that the adapter's duplication icon checks. caProgramInfo is not in the
	 * projection, so the error count is not set on these objects.
	 */
	public static void loadRecordableReservations(Context context, List<Reservation> reservations, int serverId) {
		String[] projection = new String[] {
			"reservationID",
			"title",
			"scheduledStartDateTime",
			"scheduledDuration",
			"failRecordState",
			"eventID",
			"totalDesiredRecordCount",
			"failRecordCount",
			"scheduleState",
			"reservationType",
			"label",
			"protection",
			"timeMigration",
			"repeatDayOfTheWeek",
			"channelTableID",
			"isChild",
			"duplicateWeekDay",
			"currentRecordCount"
		};

		String whereClause = null;
		String[] whereParameters = null;
		if (serverId == -1) {
			whereClause = "duplicateWeekDay != ? AND (reservationType = ? OR reservationType = ?)";
			whereParameters = new String[] {
				String.valueOf(0),
				String.valueOf(1),
				String.valueOf(2)
			};
		} else {
			whereClause = "duplicateWeekDay != ? AND isChild = ? AND (reservationType = ? OR reservationType = ?)";
			whereParameters = new String[] {
				String.valueOf(0),
				String.valueOf(serverId),
				String.valueOf(1),
				String.valueOf(2)
			};
		}

		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(ProviderUris.ReservationUris.uri, projection, whereClause, whereParameters, "scheduledStartDateTime ASC");
			if (cursor != null) {
				fillReservations(reservations, cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns true when an unfinished reservation of type 2, with isChild 0 and the same eventId,
	 * is on the same channel. Two channel ids count as the same when their broadcast type codes
	 * and their parseHexAtEnd9 values are both equal. The reservation named by reservationId is
	 * skipped so an edit does not conflict with itself, and a null reservationId skips nothing.
	 */
	public static boolean hasConflict(Context context, String reservationId, int eventId, String channelId) {
		String[] projection = new String[] {
			"reservationID",
			"title",
			"scheduledStartDateTime",
			"scheduledDuration",
			"failRecordState",
			"eventID",
			"totalDesiredRecordCount",
			"failRecordCount",
			"scheduleState",
			"reservationType",
			"protection",
			"timeMigration",
			"repeatDayOfTheWeek",
			"channelTableID",
			"isChild",
			"duplicateWeekDay",
			"currentRecordCount"
		};

		String whereClause = "isChild = ? AND reservationType = ? AND eventID = ?";
		String[] whereParameters = new String[] {
			String.valueOf(0),
			String.valueOf(2),
			String.valueOf(eventId)
		};

		// Both values are derived once from the given channel id and then compared against the
		// values derived from each row's channel id.
		int broadcast = ChannelData.getBroadcastTypeCode(channelId);
		int service = ChannelData.parseHexAtEnd9(channelId);

		boolean conflicted = false;
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(ProviderUris.ReservationUris.uri, projection, whereClause, whereParameters, "eventID ASC");
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Reservation reservation = readReservation(cursor);
					// A row that readReservation could not read is passed over. Each continue
					// moves the cursor first, because skipping moveToNext would read the same row
					// again.
					if (reservation != null) {
						if (reservation.isFinished()) {
							cursor.moveToNext();
							continue;
						}
						if (reservationId != null) {
							if (reservationId.compareTo(reservation.getReservationId()) == 0) {
								cursor.moveToNext();
								continue;
							}
						}

						String reservationChannelId = reservation.getChannelId();
						int reservationBroadcast = ChannelData.getBroadcastTypeCode(reservationChannelId);
						if (broadcast == reservationBroadcast) {
							int reservationService = ChannelData.parseHexAtEnd9(reservationChannelId);
							if (service == reservationService) {
								conflicted = true;
								break;
							}
						}
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return conflicted;
	}

	/**
	 * Returns the first unfinished reservation with isChild 0, type 1 or 2, and exactly the given
	 * start time and duration, other than the one named by reservationId. Times that overlap but
	 * are not equal do not match, and null is returned when no row qualifies.
	 */
	public static Reservation findConflictingReservation(Context context, String reservationId, int startTime, int duration) {
		String[] projection = new String[] {
			"reservationID",
			"title",
			"scheduledStartDateTime",
			"scheduledDuration",
			"failRecordState",
			"eventID",
			"totalDesiredRecordCount",
			"failRecordCount",
			"scheduleState",
			"reservationType",
			"protection",
			"timeMigration",
			"repeatDayOfTheWeek",
			"channelTableID",
			"isChild",
			"duplicateWeekDay",
			"currentRecordCount"
		};

		String whereClause = "isChild = ? AND (reservationType = ? OR reservationType = ?) AND scheduledStartDateTime = ? AND scheduledDuration = ?";
		String[] whereParameters = new String[] {
			String.valueOf(0),
			String.valueOf(1),
			String.valueOf(2),
			String.valueOf(startTime),
			String.valueOf(duration)
		};

		Reservation matched = null;
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(ProviderUris.ReservationUris.uri, projection, whereClause, whereParameters, "scheduledStartDateTime ASC");
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					matched = readReservation(cursor);
					if (matched != null) {
						// matched is reset before each skip, so running off the end of the cursor
						// returns null rather than the last skipped row.
						if (matched.isFinished()) {
							matched = null;
							cursor.moveToNext();
							continue;
						}
						if (reservationId != null) {
							if (reservationId.compareTo(matched.getReservationId()) == 0) {
								matched = null;
								cursor.moveToNext();
								continue;
							}
						}

						// matched
						break;
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return matched;
	}

}
