/*
 * Reads recorded content from the copy-content provider into RecordedContent2 and RecordedContent
 * objects. The list loaders filter rows by storage (inSdCard 0 or 1), and also by server in the
 * search, then fill the caller's list through parseContentList. The single-item getters select by
 * objectId and differ only in the columns they request; each parses just the first row through
 * parseContentInfo. Each query method closes its own cursor in a finally block. queryContent is
 * different: it hands the open cursor to its caller.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import jp.co.quavirel.db.ProviderUris;

public class RecordedContentQuery {

    /**
     * Replaces the contents of the caller's list with that storage's recordings, newest
     * creationTime first. If the provider returns no cursor, the list is left exactly as it was.
     */
    public static void loadContentsByStorage(Context context, List<RecordedContent2> contents, boolean internalStorage) {

        // These names must match the names looked up in parseContentList. Any column that is not
        // requested here is skipped during parsing.
        String projection[] = {
                "_id",
                "objectId",
                "title",
                "creationTime",
                "broadcastType",
                "serviceId",
                "genre1",
                "duration",
                "label",
                "recordedState",
                "recordingState",
                "viewingState",
                "protection",
                "channelTableID",
                "recordedTotalSize",
                "caProgramInfo"
        };

        String[] selectionArgs = new String[1];
        // inSdCard is compared with "0" for internal storage and with "1" for the SD card.
        if (internalStorage) {
            selectionArgs[0] = "0";
        } else {
            selectionArgs[0] = "1";
        }

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                    ProviderUris.CopyContentUris.uri,
                    projection,
                    "inSdCard = ?",
                    selectionArgs,
                    "creationTime DESC");

            // query may return null. In that case the parse, which would clear the list, is
            // skipped.
            if (cursor != null) {
                parseContentList(contents, cursor);
            }
        } finally {
            // The cursor is closed even if the query or the parse throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fills contents with the recordings on one storage whose serverId contains the server text.
     * Only objectId, dlnaObjectId and serverId are requested, so every other field of the objects
     * is left unset.
     */
    public static void searchContentsByServer(Context context, List<RecordedContent2> contents, String server, boolean internalStorage) {

        String projection[] = {
                "objectId",
                "dlnaObjectId",
                "serverId"
        };

        String[] selectionArgs = new String[2];
        // The surrounding % wildcards make LIKE a substring match. For example, server "abc"
        // matches the serverIds "abc", "x-abc-1" and so on.
        selectionArgs[0] = "%" + server + "%";
        if (internalStorage) {
            selectionArgs[1] = "0";
        } else {
            selectionArgs[1] = "1";
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderUris.CopyContentUris.uri,
                    projection,
                    "serverId LIKE ?" + " AND " +
                            "inSdCard = ?",
                    selectionArgs,
                    "creationTime DESC");

            if (cursor != null) {
                parseContentList(contents, cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first row whose objectId matches, with playback and description fields. It
     * returns null when the cursor is null, the row is missing, or parsing fails.
     */
    public static RecordedContent getContentInfo(Context context, String objectId) {
        String projection[] = {
                "_id",
                "objectId",
                "contentUri",
                "title",
                "resumeOffset",
                "duration",
                "channelName",
                "label",
                "protection",
                "broadcastType",
                "serviceId",
                "viewingState",
                "channelTableID",
                "creationTime",
                "startOffset",
                "recordingState",
                "description",
                "longDescription",
                "rating",
                "copyQuality"
        };

        // The id is sent as a bound argument instead of being pasted into the selection.
        String[] selectionArgs = {String.valueOf(objectId)};
        RecordedContent content = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderUris.CopyContentUris.uri,
                    projection,
                    "objectId = ?",
                    selectionArgs,
                    "objectId DESC");

            if (cursor != null) {
                content = parseContentInfo(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return content;
    }

    /**
     * Same lookup as getContentInfo with a channel-oriented projection: it adds channelNr, genre1
     * and caProgramInfo and drops resume and playback fields.
     */
    public static RecordedContent getChannelContentInfo(Context context, String objectId) {
        String projection[] = {
                "_id",
                "objectId",
                "title",
                "creationTime",
                "genre1",
                "serviceId",
                "broadcastType",
                "channelName",
                "channelNr",
                "channelTableID",
                "description",
                "longDescription",
                "duration",
                "caProgramInfo"
        };

        String[] selectionArgs = {String.valueOf(objectId)};
        RecordedContent content = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderUris.CopyContentUris.uri,
                    projection,
                    "objectId = ?",
                    selectionArgs,
                    "objectId DESC");

            if (cursor != null) {
                content = parseContentInfo(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return content;
    }

    /**
     * Same lookup with the widest projection, covering state, label, protection, channel and
     * description columns together.
     */
    public static RecordedContent getDetailedContentInfo(Context context, String objectId) {
        String projection[] = {
                "_id",
                "objectId",
                "title",
                "creationTime",
                "genre1",
                "serviceId",
                "broadcastType",
                "protection",
                "label",
                "recordedState",
                "channelName",
                "channelNr",
                "channelTableID",
                "description",
                "longDescription",
                "viewingState",
                "recordingState",
                "duration",
                "caProgramInfo",
                "copyQuality"
        };

        String[] selectionArgs = {String.valueOf(objectId)};
        RecordedContent content = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderUris.CopyContentUris.uri,
                    projection,
                    "objectId = ?",
                    selectionArgs,
                    "objectId DESC");

            if (cursor != null) {
                content = parseContentInfo(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return content;
    }

    /**
     * Same lookup limited to the six columns needed for playback decisions, such as resumeOffset
     * and viewingState.
     */
    public static RecordedContent getPlaybackContentInfo(Context context, String objectId) {
        String projection[] = {
                "objectId",
                "label", 
                "protection",
                "resumeOffset",
                "viewingState",
                "recordingState"
        };

        String[] selectionArgs = {String.valueOf(objectId)};
        RecordedContent content = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderUris.CopyContentUris.uri,
                    projection,
                    "objectId = ?",
                    selectionArgs,
                    "objectId DESC");

            if (cursor != null) {
                content = parseContentInfo(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return content;
    }

    /**
     * Clears the list and then adds one RecordedContent2 per cursor row, starting from the first
     * row. The cursor stays open, and closing it is the caller's job.
     */
    public static void parseContentList(List<RecordedContent2> contents, Cursor cursor) {

        // Clearing comes first, so an empty cursor or a failure on the first row leaves the list
        // empty.
        contents.clear();

        try {
            cursor.moveToFirst();

            // getColumnIndex returns -1 for a column that is not in the projection. Each setter
            // below is guarded by that check, so one parser serves both list projections.
            int _idIndex = cursor.getColumnIndex("_id");
            int objectIdIndex = cursor.getColumnIndex("objectId");
            int titleIndex = cursor.getColumnIndex("title");
            int creationTimeIndex = cursor.getColumnIndex("creationTime");
            int genre1Index = cursor.getColumnIndex("genre1");
            int durationIndex = cursor.getColumnIndex("duration");
            int labelIndex = cursor.getColumnIndex("label");
            int recordedStateIndex = cursor.getColumnIndex("recordedState");
            int recordingStateIndex = cursor.getColumnIndex("recordingState");
            int viewingStateIndex = cursor.getColumnIndex("viewingState");
            int protectionIndex = cursor.getColumnIndex("protection");
            int channelTableIdIndex = cursor.getColumnIndex("channelTableID");
            int recordedTotalSizeIndex = cursor.getColumnIndex("recordedTotalSize");
            int ratingIndex = cursor.getColumnIndex("rating");
            int caProgramInfoIndex = cursor.getColumnIndex("caProgramInfo");
            // The dlnaObjectId column is stored through setDesiredRecordQuality, and serverId is
            // stored through setSourceName.
            int desiredRecordQualityIndex = cursor.getColumnIndex("dlnaObjectId");
            int sourceNameIndex = cursor.getColumnIndex("serverId");
            int broadcastTypeIndex = cursor.getColumnIndex("broadcastType");
            int serviceIdIndex = cursor.getColumnIndex("serviceId");

            // For an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body
            // never runs.
            while (cursor.isAfterLast() == false) {

                RecordedContent2 content = new RecordedContent2();

                if (_idIndex != -1) {
                    content.setId(cursor.getInt(_idIndex));
                }
                if (objectIdIndex != -1) {
                    content.setObjectId(cursor.getString(objectIdIndex));
                }
                if (titleIndex != -1) {
                    content.setTitle(cursor.getString(titleIndex));
                }
                if (creationTimeIndex != -1) {
                    content.setCreationTime(cursor.getInt(creationTimeIndex));
                }
                if (genre1Index != -1) {
                    content.setGenre(cursor.getInt(genre1Index));
                }
                if (durationIndex != -1) {
                    content.setDuration(cursor.getInt(durationIndex));
                }
                if (labelIndex != -1) {
                    content.setLabel(cursor.getString(labelIndex));
                }
                if (recordedStateIndex != -1) {
                    content.setRecordedState(cursor.getInt(recordedStateIndex));
                }
                if (recordingStateIndex != -1) {
                    // recordingState and protection are stored as booleans: any nonzero value
                    // counts as true.
                    content.setRecording((cursor.getInt(recordingStateIndex) != 0));
                }
                if (viewingStateIndex != -1) {
                    content.setViewingState(cursor.getInt(viewingStateIndex));
                }
                if (protectionIndex != -1) {
                    content.setProtection(cursor.getInt(protectionIndex) != 0);
                }
                if (channelTableIdIndex != -1) {
                    content.setChannelTableId(cursor.getString(channelTableIdIndex));
                }
                if (recordedTotalSizeIndex != -1) {
                    content.setRecordedTotalSize(cursor.getLong(recordedTotalSizeIndex));
                }
                // rating is in neither projection used in this class, so for those callers this
                // branch is skipped.
                if (ratingIndex != -1) {
                    content.setRating(cursor.getInt(ratingIndex));
                }
                if (caProgramInfoIndex != -1) {
                    content.setCaProgramInfo(cursor.getInt(caProgramInfoIndex));
                }
                if (desiredRecordQualityIndex != -1) {
                    content.setDesiredRecordQuality(cursor.getString(desiredRecordQualityIndex));
                }
                if (sourceNameIndex  != -1) {
                    content.setSourceName(cursor.getString(sourceNameIndex));
                }
                if (broadcastTypeIndex != -1) {
                    content.setBroadcastType(cursor.getInt(broadcastTypeIndex));
                }
                if (serviceIdIndex != -1) {
                    content.setServiceId(cursor.getInt(serviceIdIndex));
                }
                contents.add(content);

                // Advancing happens after the add, so an exception in a setter drops only the
                // current row and the rows after it. Rows already added stay in the list.
                cursor.moveToNext();
            }
        } catch (Exception e) { }
    }

    /**
     * Returns null when parseContentInfoInto reports failure, so callers never get a half-filled
     * object.
     */
    public static RecordedContent parseContentInfo(Cursor cursor) {
        RecordedContent info = new RecordedContent();

        // info is a RecordedContent but is passed where a RecordedContent2 is expected, so
        // RecordedContent must be a subtype of RecordedContent2.
        if (parseContentInfoInto(cursor, info) == false) {
            return null;
        }

        return info;
    }

    /**
     * Moves to the first row and lets fromCursor fill info. The result is false when fromCursor
     * returns false or anything throws, including on an empty cursor.
     */
    public static boolean parseContentInfoInto(Cursor cursor, RecordedContent2 info) {

        boolean ok = false;

        try {
            cursor.moveToFirst();
            ok = info.fromCursor(cursor);
        } catch (Exception e) { }

        return ok;
    }

    /**
     * Runs an arbitrary query against the copy-content provider and returns the open cursor. The
     * caller must close it. If the query throws, the result is null.
     */
    public static Cursor queryContent(Context context,
            String projection[],
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderUris.CopyContentUris.uri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        } catch (Exception e) { }

        return cursor;
    }

}
