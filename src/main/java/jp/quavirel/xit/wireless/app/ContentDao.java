/*
 * Reads recorded-content rows from the content provider at ProviderUris.RecContentUris.uri and
 * turns them into RecordedContent or RecordedContent2 objects. The count methods only use the row
 * count. queryItems maps every row through readItems. The find methods each request their own
 * column set for one objectId and read just the first row through readContent and readInto. Each
 * method opens its cursor inside try and closes it in finally, so the cursor is released even when
 * reading throws, and a null cursor from the resolver leads to 0 or null rather than an exception.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.database.Cursor;

import java.util.LinkedList;
import java.util.List;

import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.stationtv.util.LogHelper;

public class ContentDao {

	/**
	 * Returns 0 when the resolver gives no cursor, and otherwise the number of rows in the whole
	 * table; every column is fetched because the projection is null.
	 */
	public static int countAll(final Context context) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ProviderUris.RecContentUris.uri, null, null, null, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Counts rows whose storageNumber equals storage. The int is bound as text, so storage 2
	 * becomes the argument "2". A null cursor gives 0.
	 */
	public static int countByStorage(final Context context, final int storage) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ProviderUris.RecContentUris.uri, null,
					"storageNumber = ?",
					new String[] { "" + storage }, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Passes every query part straight to the provider, so a null columns, selection or sortOrder
	 * means all columns, all rows or the provider's default order.
	 */
	public static List<RecordedContent2> queryItems(
			final Context context,
			final String[] columns,
			final String selection,
			final String[] selectionArgs,
			final String sortOrder
			) {
		LinkedList<RecordedContent2> list = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ProviderUris.RecContentUris.uri, // Uri aUri
					columns, // String[] aProjection
					selection, // String aSelection
					selectionArgs, // String[] aSelectionArgs
					sortOrder // String aSortOrder
					);
			// Returns null when the provider returns no cursor or a row read fails, and a
			// possibly empty list otherwise.
			if (cursor != null) {
				list = new LinkedList<RecordedContent2>();
				try {
					readItems(list, cursor);
				} catch (RuntimeException ex) {
					list = null;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Looks up one row by objectId with the widest projection in this class, which includes
	 * contentUri, resumeOffset, startOffset and rating. Returns null when there is no cursor or
	 * when readContent reports failure.
	 */
	public static RecordedContent findContentById(final Context context,
			final String objectId) {
		RecordedContent content = null;
		String[] projection = new String[] {
				"_id", // 0
				"objectId", // 1
				"contentUri", // 2
				"title", // 3
				"resumeOffset", // 4
				"duration", // 5
				"channelName", // 6
				"label", // 7
				"protection", // 8
				"serviceId", // 9
				"viewingState", // 10
				"channelTableID", // 11
				"creationTime", // 12
				"startOffset", // 13
				"recordingState", // 14
				"description", // 15
				"longDescription", // 16
				"rating", // 17
		};
		String selection = "objectId = ?";
		// String.valueOf on a null objectId yields the text "null", so a null id is matched as
		// that literal text instead of being rejected.
		String[] selectionArgs = new String[] { String.valueOf(objectId) };
		String sortOrder = "objectId DESC";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ProviderUris.RecContentUris.uri, projection, selection,
					selectionArgs, sortOrder);
			if (cursor != null) {
				// readContent reads only the first row of the result.
				content = readContent(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return content;
	}

	/**
	 * Same lookup as findContentById, but the projection is aimed at program details: genre1,
	 * channelNr and caProgramInfo in place of the playback offsets. Which fields get set depends
	 * on what fromCursor does with the columns that are present.
	 */
	public static RecordedContent findRecordedById(final Context context,
			final String objectId) {
		RecordedContent content = null;
		String[] projection = new String[] {
				"_id", // 0
				"objectId", // 1
				"title", // 2
				"creationTime", // 3
				"genre1", // 4
				"serviceId", // 5
				"channelName", // 6
				"channelNr", // 7
				"channelTableID", // 8
				"description", // 9
				"longDescription", // 10
				"duration", // 11
				"caProgramInfo", // 12
		};
		String selection = "objectId = ?";
		String[] selectionArgs = new String[] { String.valueOf(objectId) };
		String sortOrder = "objectId DESC";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ProviderUris.RecContentUris.uri, projection, selection,
					selectionArgs, sortOrder);
			if (cursor != null) {
				content = readContent(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return content;
	}

	/**
	 * Reads the copy-related columns for one objectId, such as desiredRecordQuality, recordedState
	 * and copyCount, along with program details. Returns null on a missing cursor or a failed
	 * read.
	 */
	public static RecordedContent findCopyInfoById(final Context context,
			final String objectId) {
		RecordedContent content = null;
		String[] projection = new String[] {
				"_id", // 0
				"objectId", // 1
				"title", // 2
				"creationTime", // 3
				"genre1", // 4
				"serviceId", // 5
				"protection", // 6
				"desiredRecordQuality", // 7
				"label", // 8
				"recordedState", // 9
				"channelName", // 10
				"channelNr", // 11
				"channelTableID", // 12
				"description", // 13
				"longDescription", // 14
				"viewingState", //15
				"recordingState", // 16
				"duration", // 17
				"caProgramInfo", // 18
				"copyCount", // 19
		};
		String selection = "objectId = ?";
		String[] selectionArgs = new String[] { String.valueOf(objectId) };
		String sortOrder = "objectId DESC";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ProviderUris.RecContentUris.uri, projection, selection,
					selectionArgs, sortOrder);
			if (cursor != null) {
				content = readContent(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return content;
	}

	/**
	 * Fetches only objectId and five state columns (label, protection, resumeOffset, viewingState,
	 * recordingState), so the returned object carries little beyond playback state.
	 */
	public static RecordedContent findPlaybackStateById(final Context context,
			final String objectId) {
		RecordedContent content = null;
		String[] projection = new String[] {
				"objectId", // 0
				"label", // 1
				"protection", // 2
				"resumeOffset", // 3
				"viewingState", // 4
				"recordingState", // 5
		};
		String selection = "objectId = ?";
		String[] selectionArgs = new String[] { String.valueOf(objectId) };
		String sortOrder = "objectId DESC";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ProviderUris.RecContentUris.uri, projection, selection,
					selectionArgs, sortOrder);
			if (cursor != null) {
				content = readContent(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return content;
	}

	/**
	 * Fills list with one RecordedContent2 per row, in cursor order, after clearing whatever it
	 * held. Column indexes are looked up once before the loop. A column absent from the cursor has
	 * index -1, its setter is skipped, and the object keeps its default for that field. Any
	 * exception, such as one from a getter, is rethrown wrapped in a RuntimeException, and rows
	 * added before the failure stay in the list.
	 */
	public static void readItems(List<RecordedContent2> list, Cursor cursor) {
		list.clear();
		try {
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// does not run and the list stays empty.
			cursor.moveToFirst();
			int colIdxID = cursor.getColumnIndex("_id");
			int colIdxObjectId = cursor
					.getColumnIndex("objectId");
			int colIdxTitle = cursor.getColumnIndex("title");
			int colIdxCreationTime = cursor
					.getColumnIndex("creationTime");
			int colIdxGenre = cursor
					.getColumnIndex("genre1");
			int colIdxDuration = cursor
					.getColumnIndex("duration");
			int colIdxLabel = cursor.getColumnIndex("label");
			int colIdxRecordedState = cursor
					.getColumnIndex("recordedState");
			int colIdxRecording = cursor
					.getColumnIndex("recordingState");
			int colIdxViewingState = cursor
					.getColumnIndex("viewingState");
			int colIdxProtection = cursor
					.getColumnIndex("protection");
			int colIdxDesiredQuality = cursor
					.getColumnIndex("desiredRecordQuality");
			int colIdxTableId = cursor
					.getColumnIndex("channelTableID");
			int colIdxSize = cursor
					.getColumnIndex("recordedTotalSize");
			int colIdxRating = cursor.getColumnIndex("rating");
			int colIdxCAProgInfo = cursor.getColumnIndex("caProgramInfo");
			int colIdxCopyCount = cursor.getColumnIndex("copyCount");
			int colIdxFlags = cursor.getColumnIndex("storageNumber");

			while (cursor.isAfterLast() == false) {
				RecordedContent2 info = new RecordedContent2();
				if (colIdxID != -1) {
					info.setId(cursor.getInt(colIdxID));
				}
				if (colIdxObjectId != -1) {
					info.setObjectId(cursor.getString(colIdxObjectId));
				}
				if (colIdxTitle != -1) {
					info.setTitle(cursor.getString(colIdxTitle));
				}
				if (colIdxCreationTime != -1) {
					info.setCreationTime(cursor.getInt(colIdxCreationTime));
				}
				if (colIdxGenre != -1) {
					info.setGenre(cursor.getInt(colIdxGenre));
				}
				if (colIdxDuration != -1) {
					info.setDuration(cursor.getInt(colIdxDuration));
				}
				if (colIdxLabel != -1) {
					info.setLabel(cursor.getString(colIdxLabel));
				}
				if (colIdxRecordedState != -1) {
					info.setRecordedState(cursor.getInt(colIdxRecordedState));
				}
				// recordingState and protection are stored as booleans, and any non-zero value
				// becomes true.
				if (colIdxRecording != -1) {
					info.setRecording(cursor.getInt(colIdxRecording) != 0);
				}
				if (colIdxViewingState != -1) {
					info.setViewingState(cursor.getInt(colIdxViewingState));
				}
				if (colIdxProtection != -1) {
					info.setProtection(cursor.getInt(colIdxProtection) != 0);
				}
				if (colIdxDesiredQuality != -1) {
					info.setDesiredQuality(cursor.getString(colIdxDesiredQuality));
				}
				if (colIdxTableId != -1) {
					info.setChannelTableId(cursor.getString(colIdxTableId));
				}
				if (colIdxSize != -1) {
					info.setRecordedTotalSize(cursor.getLong(colIdxSize));
				}
				if (colIdxRating != -1) {
					info.setRating(cursor.getInt(colIdxRating));
				}
				if (colIdxCAProgInfo != -1) {
					info.setCaProgramInfo(cursor.getInt(colIdxCAProgInfo));
				}
				if (colIdxCopyCount != -1) {
					info.setCopyCount(cursor.getInt(colIdxCopyCount));
				}
				// The flags field is filled from the storageNumber column.
				if (colIdxFlags != -1) {
					info.setFlags(cursor.getInt(colIdxFlags));
				}
				list.add(info);
				cursor.moveToNext();
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns the filled RecordedContent, or null when readInto reports false. Passing a
	 * RecordedContent where readInto expects a RecordedContent2 means RecordedContent is a subtype
	 * of it.
	 */
	public static RecordedContent readContent(Cursor cursor) {
		RecordedContent content = new RecordedContent();
		boolean result = readInto(cursor, content);
		return (result ? content : null);
	}


	/**
	 * Moves to the first row and lets info.fromCursor copy it, so only that row is read. Any
	 * exception from either call is swallowed and leaves the result false, so a caller cannot tell
	 * a thrown failure apart from fromCursor returning false.
	 */
	public static boolean readInto(Cursor cursor, RecordedContent2 info) {
		boolean result = false;
		try {
			cursor.moveToFirst();
			result = info.fromCursor(cursor);
		} catch (Exception ex) {
			// ignore
		}
		return result;
	}



	/**
	 * Asks only for the dtcpUrlList and dtcpBitrateList columns of the matching row. Returns
	 * getDtcpEntries() of the read content, or null when no cursor came back or readContent
	 * failed. The log lines mark entry, exit and each null case under the same tag.
	 */
	public static List<RecordedContent.DtcpUrlEntry> queryDtcpUris(Context context,
			String objectId) {
		RecordedContent content = null;
		LogHelper.logWarn("#70320", "Enter queryMoveUri " + objectId);
		String[] projection = new String[] {
				"dtcpUrlList",
				"dtcpBitrateList",
		};
		String selection = "objectId = ?";
		String[] selectionArgs = new String[] { String.valueOf(objectId) };
		String sortOrder = "objectId DESC";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ProviderUris.RecContentUris.uri, projection, selection,
					selectionArgs, sortOrder);
			if (cursor != null) {
				content = readContent(cursor);
			} else {
				LogHelper.logWarn("#70320", "cursor == null");
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (content == null) {
			LogHelper.logWarn("#70320", "data == null");
		}
		LogHelper.logWarn("#70320", "Exit queryMoveUri");
		return ((content != null) ? content.getDtcpEntries() : null);
	}

}
