/*
 * Reads recording reservation rows from the content provider at ReservationUris.uri and copies
 * their columns into DownloadState objects. The list and lookup methods build a selection and
 * query the provider. They then hand the cursor to readReservation for one row or to
 * fillReservations for all rows. countPending, hasConflict and findScheduled scan rows to count
 * them, test for a channel match or find a matching slot; the last two decode the channelTableID
 * value with getChannelType and getEventNumber. Each querying method closes its cursor in a
 * finally block, and no state is kept between calls.
 */
package jp.quavirel.log;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import jp.co.quavirel.db.ProviderUris.ReservationUris;

/**
 * Holds only static helpers; in every method that takes parentRefCode, -1 means no isChild
 * condition at all.
 */
public class ReservationQuery
{
	/**
	 * Replaces the contents of stateList with rows of reservationType 1 or 2, in ascending
	 * scheduledStartDateTime order. When parentRefCode is not -1, only rows whose isChild equals
	 * it are included. If the provider returns a null cursor, stateList is left as it was.
	 */
	public static void loadReservations(Context context, List<DownloadState> stateList, int parentRefCode)
	{
		// These are the column names the readers look up; a column left out here is skipped by
		// them, because getColumnIndex returns -1.
		final String[] SessionListProjection = new String[]
		{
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
			"caProgramInfo",
		};
		
		Cursor c = null;
		String SessionListSelection = null;
		String [] SessionListSelectionArgs = null;
		String orderBy = "scheduledStartDateTime ASC";
		
		// For example, parentRefCode 0 gives "isChild = 0 AND (reservationType = 1 OR
		// reservationType = 2)", while -1 keeps only the type test.
		if(parentRefCode == -1)
		{
			SessionListSelection = "reservationType = ? OR reservationType = ?";
			SessionListSelectionArgs = new String[] { String.valueOf(1), String.valueOf(2) };
		}
		else
		{
			SessionListSelection = "isChild = ? AND (reservationType = ? OR reservationType = ?)";
			SessionListSelectionArgs = new String[] { String.valueOf(parentRefCode), String.valueOf(1), String.valueOf(2) };
		}
		
		try
		{
			c = context.getContentResolver().query(ReservationUris.uri, SessionListProjection, SessionListSelection, SessionListSelectionArgs, orderBy);
			if(c != null)
			{
				fillReservations(stateList, c);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}
	
	/**
	 * Looks up one row by reservationID, and also by isChild when parentRefCode is not -1. If
	 * several rows match, only the first is read. Returns null when the provider gives no cursor
	 * or when the row cannot be read.
	 */
	public static DownloadState findReservation(Context context, String keyId, int parentRefCode)
	{
		final String[] SessionListProjection = new String[]
		{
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
			"caProgramInfo",
		};
		String[] SessionListSelectionArgs = null;
		String SessionListSelection = null;
		if(parentRefCode == -1)
		{
			SessionListSelectionArgs = new String[] { String.valueOf(keyId) };
			SessionListSelection = "reservationID = ?";
		}
		else
		{
			SessionListSelectionArgs = new String[] { String.valueOf(parentRefCode), String.valueOf(keyId) };
			SessionListSelection = "isChild = ? AND (reservationID = ?)";
		}
		
		Cursor c = null;
		DownloadState reservation = null;
		try
		{
			c = context.getContentResolver().query(ReservationUris.uri, SessionListProjection, SessionListSelection, SessionListSelectionArgs, null);
			if(c != null)
			{
				// The result of moveToFirst is not checked; on an empty cursor the reads in
				// readReservation throw, and that method then returns null.
				c.moveToFirst();
				reservation = readReservation(c);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return reservation;
	}
	
	/**
	 * Builds a DownloadState from the cursor's current row, so the caller must position the cursor
	 * first. Each present column goes to the setter listed below, for example title to
	 * setFilePath, channelTableID to setErrorMessage and isChild to setPaused. The integer columns
	 * protection, timeMigration and isChild become true for any nonzero value. Any exception
	 * discards the partly filled object and returns null.
	 */
	private static DownloadState readReservation(Cursor c)
	{
		DownloadState reservation = null;
		try
		{
			reservation = new DownloadState();
			int column = 0;
			column = c.getColumnIndex("reservationID");
			if(column != -1)
			{
				reservation.setName(c.getString(column));
			}

			column = c.getColumnIndex("title");
			if(column != -1)
			{
				reservation.setFilePath(c.getString(column));
			}
			
			column = c.getColumnIndex("scheduledStartDateTime");
			if(column != -1)
			{
				reservation.setRetryCount(c.getInt(column));
			}
			
			column = c.getColumnIndex("scheduledDuration");
			if(column != -1)
			{
				reservation.setBitrate(c.getInt(column));
			}
			
			column = c.getColumnIndex("failRecordState");
			if(column != -1)
			{
				reservation.setTimeout(c.getInt(column));
			}
			
			column = c.getColumnIndex("eventID");
			if(column != -1)
			{
				reservation.setProgress(c.getInt(column));
			}
			
			column = c.getColumnIndex("totalDesiredRecordCount");
			if(column != -1)
			{
				reservation.setMaxRetries(c.getInt(column));
			}
			
			column = c.getColumnIndex("failRecordCount");
			if(column != -1)
			{
				reservation.setHeight(c.getInt(column));
			}
			
			column = c.getColumnIndex("scheduleState");
			if(column != -1)
			{
				reservation.setStatus(c.getInt(column));
			}
			
			column = c.getColumnIndex("reservationType");
			if(column != -1)
			{
				reservation.setChannel(c.getInt(column));
			}
			
			column = c.getColumnIndex("label");
			if(column != -1)
			{
				reservation.setUrl(c.getString(column));
			}
			
			column = c.getColumnIndex("protection");
			if(column != -1)
			{
				reservation.setLocked(c.getInt(column) != 0);
			}
			
			column = c.getColumnIndex("timeMigration");
			if(column != -1)
			{
				reservation.setAutoRestart(c.getInt(column) != 0);
			}
			
			column = c.getColumnIndex("repeatDayOfTheWeek");
			if(column != -1)
			{
				reservation.setCount(c.getInt(column));
			}
			
			column = c.getColumnIndex("channelTableID");
			if(column != -1)
			{
				reservation.setErrorMessage(c.getString(column));
			}
			
			column = c.getColumnIndex("isChild");
			if(column != -1)
			{
				reservation.setPaused(c.getInt(column) != 0);
			}
			
			column = c.getColumnIndex("duplicateWeekDay");
			if(column != -1)
			{
				reservation.setOffset(c.getInt(column));
			}

			column = c.getColumnIndex("currentRecordCount");
			if(column != -1)
			{
				reservation.setUsed(c.getInt(column));
			}

			column = c.getColumnIndex("caProgramInfo");
			if(column != -1)
			{
				reservation.setLimit(c.getInt(column));
			}
		}
		catch (Exception e)
		{
			reservation = null;
		}
		return reservation;
	}
	
	/**
	 * Applies the same column-to-setter mapping as readReservation, but resolves each column index
	 * once before the loop. The list is cleared first, so an empty cursor leaves it empty. If an
	 * exception occurs mid-scan, rows added before it stay in the list and the rest are dropped
	 * without notice.
	 */
	private static void fillReservations(List<DownloadState> reservations, Cursor c)
	{
		reservations.clear();
		try
		{
			DownloadState reservation;
			c.moveToFirst();
			
			int nameColumn = c.getColumnIndex("reservationID");
			int filePathColumn = c.getColumnIndex("title");
			int retryColumn = c.getColumnIndex("scheduledStartDateTime");
			int bitrateColumn = c.getColumnIndex("scheduledDuration");
			int timeoutColumn = c.getColumnIndex("failRecordState");
			int progressColumn = c.getColumnIndex("eventID");
			int maxRetriesColumn = c.getColumnIndex("totalDesiredRecordCount");
			int heightColumn = c.getColumnIndex("failRecordCount");
			int statusColumn = c.getColumnIndex("scheduleState");
			int channelColumn = c.getColumnIndex("reservationType");
			int labelColumn = c.getColumnIndex("label");
			int lockedColumn = c.getColumnIndex("protection");
			int autorestartColumn = c.getColumnIndex("timeMigration");
			int countColumn = c.getColumnIndex("repeatDayOfTheWeek");
			int errorColumn = c.getColumnIndex("channelTableID");
			int parentRefColumn = c.getColumnIndex("isChild");

			int offsetColumn = c.getColumnIndex("duplicateWeekDay");
			int usedColumn = c.getColumnIndex("currentRecordCount");
			int limitColumn = c.getColumnIndex("caProgramInfo");
			
			// Every pass adds exactly one DownloadState and advances the cursor, so the list ends
			// with one entry per row read.
			while (!c.isAfterLast())
			{	
				reservation = new DownloadState();
				
				if(nameColumn != -1)
				{
					reservation.setName(c.getString(nameColumn));
				}
				if(filePathColumn != -1)
				{
					reservation.setFilePath(c.getString(filePathColumn));
				}
				if(retryColumn != -1)
				{
					reservation.setRetryCount(c.getInt(retryColumn));
				}
				if(bitrateColumn != -1)
				{
					reservation.setBitrate(c.getInt(bitrateColumn));
				}
				if(timeoutColumn != -1)
				{
					reservation.setTimeout(c.getInt(timeoutColumn));
				}
				if(progressColumn != -1)
				{
					reservation.setProgress(c.getInt(progressColumn));
				}
				if(maxRetriesColumn != -1)
				{
					reservation.setMaxRetries(c.getInt(maxRetriesColumn));
				}
				if(heightColumn != -1)
				{
					reservation.setHeight(c.getInt(heightColumn));
				}
				if(statusColumn != -1)
				{
					reservation.setStatus(c.getInt(statusColumn));
				}
				if(channelColumn != -1)
				{
					reservation.setChannel(c.getInt(channelColumn));
				}
				if(labelColumn != -1)
				{
					reservation.setUrl(c.getString(labelColumn));
				}
				if(lockedColumn != -1)
				{
					reservation.setLocked(c.getInt(lockedColumn) != 0);
				}
				if(autorestartColumn != -1)
				{
					reservation.setAutoRestart(c.getInt(autorestartColumn) != 0);
				}
				if(countColumn != -1)
				{
					reservation.setCount(c.getInt(countColumn));
				}
				if(errorColumn != -1)
				{
					reservation.setErrorMessage(c.getString(errorColumn));
				}
				if(parentRefColumn != -1)
				{
					reservation.setPaused(c.getInt(parentRefColumn) != 0);
				}
				if(offsetColumn != -1)
				{
					reservation.setOffset(c.getInt(offsetColumn));
				}
				if(usedColumn != -1)
				{
					reservation.setUsed(c.getInt(usedColumn));
				}
				if(limitColumn != -1)
				{
					reservation.setLimit(c.getInt(limitColumn));
				}
				reservations.add(reservation);
				c.moveToNext();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Counts rows across the whole table, or only those whose isChild equals parentRefCode. With
	 * includeExpiredItems false, it counts rows whose totalDesiredRecordCount is 0 or still above
	 * currentRecordCount; with true, it counts the remaining rows. For example, total 3 and
	 * current 1 leaves 2, so that row counts only when the flag is false. Total 3 and current 3
	 * leaves 0, so that row counts only when the flag is true.
	 */
	public static int countPending(Context context, int parentRefCode, boolean includeExpiredItems)
	{
		int pending = 0;
		Cursor c = null;
		String SessionListSelection = null;
		String [] SessionListSelectionArgs = null;

		if(parentRefCode != -1)
		{
			SessionListSelectionArgs = new String[] { String.valueOf(parentRefCode) };
			SessionListSelection = "isChild = ?";
		}
		
		try
		{
			// A null projection returns every column, so both count columns can be found by name.
			c = context.getContentResolver().query(ReservationUris.uri, null, SessionListSelection, SessionListSelectionArgs, null);
			if(c != null)
			{
				c.moveToFirst();
				int totalDesiredRecordCountColumn = c.getColumnIndex("totalDesiredRecordCount");
				int currentRecordCountColumn = c.getColumnIndex("currentRecordCount");
				
				while (!c.isAfterLast())
				{
					// The -1 start values act as markers. A row with no totalDesiredRecordCount
					// column keeps -1 and is left out of both counts by the test below.
					int totalDesiredRecordCount = -1;
					int currentRecordCount = -1;
					
					/*
					 * Identify the total desired record count.
					 */
					if(totalDesiredRecordCountColumn != -1)
					{
						totalDesiredRecordCount = c.getInt(totalDesiredRecordCountColumn);
					}

					/*
					 * Identify the current record count.
					 */
					if(currentRecordCountColumn != -1)
					{
						currentRecordCount = c.getInt(currentRecordCountColumn);
					}

					if(totalDesiredRecordCount != -1 && currentRecordCountColumn != -1)
					{
						/*
						 * Pending singular schedule.
						 */
						if(totalDesiredRecordCount == 0)
						{
							if(includeExpiredItems == false)
							{
								++pending;
							}
						}
						/*
						 * Pending count defined schedule.
						 */
						else if((totalDesiredRecordCount - currentRecordCount) > 0)
						{
							if(includeExpiredItems == false)
							{
								++pending;
							}
						}
						/*
						 * Expired count defined schedule.
						 */
						else
						{
							if(includeExpiredItems == true)
							{
								++pending;
							}
						}
					}
					c.moveToNext();
				}
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return pending;
	}
	
	/**
	 * Scans rows with isChild 0, reservationType 2 and eventID equal to station, ordered by
	 * eventID. It returns true at the first row that meets three conditions: it is not expired, it
	 * is not the row named keyId, and its channelTableID decodes to tp through getChannelType and
	 * to sid through getEventNumber. Rows that readReservation cannot read are passed over.
	 * Returns false when no row matches or the cursor is null.
	 */
	public static boolean hasConflict(Context context, String keyId, int station, int tp, int sid)
	{
		boolean conflict = false;
		final String[] SessionListProjection = new String[]
		{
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
			"currentRecordCount",
		};

		String SessionListSelection = "isChild = ? AND reservationType = ? AND eventID = ?";
		String [] SessionListSelectionArgs = new String[] { String.valueOf(0), String.valueOf(2), String.valueOf(station) };
		String orderBy = "eventID ASC";

		Cursor c = null;
		try
		{
			c = context.getContentResolver().query(ReservationUris.uri, SessionListProjection, SessionListSelection, SessionListSelectionArgs, orderBy);
			if(c != null)
			{
				c.moveToFirst();
				while(c.isAfterLast() == false)
				{
					DownloadState reservation = readReservation(c);
					if(reservation != null)
					{
						// Expired rows never count as conflicts; the cursor must be advanced
						// before continue, or the loop would read the same row forever.
						if(reservation.isExpired())
						{
							c.moveToNext();
							continue;
						}
						
						if(keyId != null)
						{
							/*
							 * Ignore itself.
							 */
							if(keyId.compareTo(reservation.getName()) == 0)
							{
								c.moveToNext();
								continue;
							}
						}
						
						/*
						 * Stop at the first conflicting reservation.
						 */
						String errorMessage = reservation.getErrorMessage();
						// conflict is overwritten for each row, so only the break below keeps a
						// true result.
						conflict = (tp == getChannelType(errorMessage) && sid == getEventNumber(errorMessage));
						if(conflict == true)
						{
							break;
						}
					}
					c.moveToNext();
				}
			}
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return conflict;
	}

	/**
	 * Returns the first row with isChild 0, type 1 or 2, scheduledStartDateTime equal to startDate
	 * and scheduledDuration equal to startTime. Expired rows and the row whose reservationID
	 * equals id are skipped. Returns null when no row qualifies.
	 */
	public static DownloadState findScheduled(Context context, String id, int startDate, int startTime)
	{
		DownloadState reservation = null;
		final String[] SessionListProjection = new String[]
		{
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
			"currentRecordCount",
		};

		String SessionListSelection = 
			"isChild = ? AND (reservationType = ? OR reservationType = ?) AND scheduledStartDateTime = ? AND scheduledDuration = ?";
		String [] SessionListSelectionArgs = new String[] {
			String.valueOf(0),
			String.valueOf(1),
			String.valueOf(2),
			String.valueOf(startDate),
			String.valueOf(startTime) };
		String orderBy = "scheduledStartDateTime ASC";
		
		Cursor c = null;
		try
		{
			c = context.getContentResolver().query(ReservationUris.uri, SessionListProjection, SessionListSelection, SessionListSelectionArgs, orderBy);
			if(c != null)
			{
				c.moveToFirst();
				while(c.isAfterLast() == false)
				{
					reservation = readReservation(c);
					if(reservation != null)
					{
						if(reservation.isExpired())
						{
							// The value is cleared before skipping, so that a rejected last row is
							// not handed back by the final return.
							reservation = null;
							c.moveToNext();
							continue;
						}
						
						if(id != null)
						{
							/*
							 * Ignore itself.
							 */
							if(id.compareTo(reservation.getName()) == 0)
							{
								reservation = null;
								c.moveToNext();
								continue;
							}
						}
						// Returning inside the try still runs the finally block, so the cursor is
						// closed on this path too.
						return reservation;
					}
					c.moveToNext();
				}
			}
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return reservation;
	}
	
	/**
	 * Reads the broadcast type from the prefix of a channel table ID:
	 * 1 for BS, 2 for CS, 0 for anything else, -1 if the ID is too short.
	 * 
	 * @param id channel table ID
	 */
	public static int getChannelType(String id)
	{
		int result = -1;
		// A null value or one shorter than two characters gives -1, which keeps it apart from the
		// 0 returned for an unrecognised prefix.
		if(id !=  null && id.length() >= 2)
		{
			String station = id.substring(0, 2);
			if(station.compareTo("BS") == 0)
			{
				result = 1;
			}
			else if(station.compareTo("CS") == 0)
			{
				result = 2;
			}
			else if(station.compareTo("TR") == 0)
			{
				result = 0;
			}
			else
			{
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Parses the four hexadecimal digits that end five characters before
	 * the end of a channel table ID; 0 if they cannot be read.
	 * 
	 * @param errorMessage channel table ID
	 */
	public static int getEventNumber(String errorMessage)
	{
		int result = 0;
		if(errorMessage != null && errorMessage.length() >= 9)
		{
			try
			{
				// For a 12-character value, position is 3 and tbid is 7, so the characters at
				// indexes 3 to 6 are parsed in base 16, turning "00FF" into 255. A non-hex
				// character throws and also gives 0, so 0 cannot be told apart from a parsed
				// "0000".
				int position = errorMessage.length() - 9;
				int tbid = errorMessage.length() - 5;
				String temp = errorMessage.substring(position, tbid);
				result = Integer.parseInt(temp, 16);
			}
			catch(Exception e)
			{
				result = 0;
			}
		}
		return result;
	}
}
