/*
 * Defines the SQLite schema for tuner data (channels, recorded and copied content, reservations,
 * programme events, mail and messages, recording results and per-day records) and brings older
 * databases up to it. SQLiteOpenHelper calls onCreate when the database file does not exist, so
 * every table is built at the current version in one pass. It calls onUpgrade when the stored
 * version is lower than DB_VERSION, and the step methods then run in ascending order. Callers go
 * through the constructor and then getWritableDatabase or getReadableDatabase, and only that call
 * opens the file.
 */
package jp.co.quavirel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.quavirel.stationtv.util.LogHelper;

public class TunerDbHelper extends SQLiteOpenHelper {
	/**
	 * File name in the app's private database directory; every helper built with this name opens
	 * the same file.
	 */
	private static final String DB_NAME = "test.db";
	/**
	 * Raising this makes existing installs go through onUpgrade, while new installs get only
	 * onCreate, so onCreate must already hold every table and column that the upgrade steps add.
	 */
	private static final int DB_VERSION = 5;

	/**
	 * Runs once for a new database, inside the transaction SQLiteOpenHelper opens around it; no
	 * table here references another, so the order of the statements does not matter.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogHelper.logDebug("AirTunerDBHelper", "onCreate");

		// 地域／チャンネルID対応リスト
		db.execSQL("create table areachannel(" + "_id integer primary key autoincrement, "
				+ "stateName text, "
				+ "cityAreaName text, "
				+ "channelList text);");

		// チャンネルリスト
		db.execSQL("create table channellist(" + "_id integer primary key autoincrement, " + "name text, "
				+ "channelList text);");

		// チャンネルテーブル
		db.execSQL("create table channel(" + "_id integer primary key autoincrement, " + "channelId string, "
				+ "frequency integer, " + "channelNumber text, " + "broadcastType integer, "
				+ "channelName text, " + "channelNr integer, " + "icon text, " + "iconResolution text, "
				+ "networkID integer, " + "transportStreamID integer, " + "serviceID integer, "
				+ "serviceType integer, " + "available integer, " + "upnpRelationUri text, "
				+ "region text, " + "area text, " + "prefecture text, "
				+ "stationName text, " + "remoteProhibit integer);");

		// 録画コンテンツテーブル
		db.execSQL("create table reccontent(_id integer primary key autoincrement, " + "objectId text, "
				+ "title text, " + "contentUri text, " + "serviceId integer, " + "channelName text, "
				+ "channelNr integer, " + "channelTableID text, "
				+ "genre1 integer, " + "genre2 integer, "
				+ "genre3 integer, " + "scheduledStartTime integer, " + "scheduledEndTime integer, "
				+ "duration integer, " + "description text, " + "longDescription text, "
				+ "rating integer, " + "videoComponentType integer, "
				+ "audioComponentType integer, " + "captionInfo integer, " + "caProgramInfo integer, "
				+ "caProgramInfoAvailable integer, " + "copyCount integer, "
				+ "desiredRecordQuality text, "
				+ "protection integer, " + "label text, " + "recordingState integer, "
				+ "recordedState integer, " + "viewingState integer, " + "resumeOffset integer, "
				+ "startOffset integer, "
				+ "relationTag text, " + "relationSiteUri text, " + "thumbnail text, "
				+ "stationName text, "
				+ "fileType integer, " + "fileSize integer, " + "creationTime integer, "
				+ "recordedTotalSize integer, " + "dtcpUrlList text, "
				+ "dtcpBitrateList text, " + "storageNumber integer);");


		// 予約リスト
		db.execSQL("create table reservation(" + "_id integer primary key autoincrement, "
				+ "reservationID text, "
				+ "channelTableID text, " + "eventID integer, " + "title text, "
				+ "reservationType integer, " + "protection integer, "
				+ "desiredRecordQuality text, " + "scheduledStartDateTime integer, "
				+ "scheduledDuration integer, " + "repeatDayOfTheWeek integer, "
				+ "totalDesiredRecordCount integer, " + "timeMigration integer, "
				+ "scheduleState integer, " + "currentRecordCount integer, "
				+ "failRecordCount integer, "
				+ "failRecordState integer, " + "label text, " + "upnpRelationUri text, "
				+ "duplicateWeekDay integer, "
				+ "isChild integer, " + "caProgramInfo integer);");

		// 番組表
		db.execSQL("create table event(" + "_id integer primary key autoincrement, " + "title text, "
				+ "channelTableID text, " + "serviceID integer, " + "eventID integer, "
				+ "genre1 integer, " + "genre2 integer, "
				+ "genre3 integer, " + "scheduledStartTime integer, " + "scheduledEndTime integer, "
				+ "description text, "
				+ "longDescription text, " + "rating integer, " + "videoComponentType integer, "
				+ "audioComponentType integer, " + "captionInfo integer, "
				+ "caProgramInfo integer, " + "caProgramInfoAvailable integer, "
				+ "copyCount integer, " + "eventShare integer, " + "eventShareServiceID integer, "
				+ "eventShareEventID integer);");

		// mail and message share title, date, description, reading, upnpRelationUri and objectId;
		// mail adds caBroadcasterGroupID and messageID, and message adds receiveMessageType.
		db.execSQL("create table mail(" + "_id integer primary key autoincrement, "
				+ "title text, "
				+ "date integer, " + "description text, " + "caBroadcasterGroupID integer, "
				+ "messageID integer, " + "reading integer, " + "upnpRelationUri text, "
				+ "objectId text);");
		db.execSQL("create table message(" + "_id integer primary key autoincrement, "
				+ "title text, "
				+ "date integer, " + "description text, " + "reading integer, "
				+ "receiveMessageType integer, "
				+ "upnpRelationUri text, " + "objectId text);");

		// 予約実行結果テーブル
		db.execSQL("create table recresult(" + "_id integer primary key autoincrement, "
				+ "ReservationTitle text, " + "failRecordState integer, " + "channelName text, "
				+ "channelNumber integer, " + "scheduledStartDateTime integer, "
				+ "scheduledDuration integer);");

		// Unlike the other tables this has no _id: rec_day text is the primary key, so inserting a
		// second row with the same rec_day fails on the unique constraint. upgradeTo4 runs the
		// same statement, so fresh and upgraded databases get this table in the same form.
		db.execSQL("create table recday(" + "rec_day text primary key, " + "update_id text);");

		// コピーコンテンツテーブル
		db.execSQL("create table copycontent(" + "_id integer primary key autoincrement, " + "objectId text, "
				+ "dlnaObjectId text, " + "serverId text, " + "title text, "
				+ "contentUri text, "
				+ "serviceId integer, " + "broadcastType integer, " + "channelName text, "
				+ "channelNr integer, "
				+ "channelTableID text, " + "genre1 integer, " + "genre2 integer, "
				+ "genre3 integer, "
				+ "scheduledStartTime integer, " + "scheduledEndTime integer, "
				+ "duration integer, "
				+ "description text, " + "longDescription text, " + "rating integer, "
				+ "videoComponentType integer, "
				+ "audioComponentType integer, " + "captionInfo integer, "
				+ "caProgramInfo integer, "
				+ "caProgramInfoAvailable integer, " + "copyCount integer, "
				+ "desiredRecordQuality text, " + "copyQuality integer, " + "protection integer, "
				+ "label text, "
				+ "recordingState integer, " + "recordedState integer, "
				+ "viewingState integer, "
				+ "resumeOffset integer, " + "startOffset integer, " + "relationTag text, "
				+ "relationSiteUri text, "
				+ "thumbnail text, " + "stationName text, " + "fileType integer, "
				+ "fileSize integer, "
				+ "creationTime integer, " + "recordedTotalSize integer, " + "dtcpUrlList text, "
				+ "dtcpBitrateList text, "
				+ "inSdCard integer);");
	}

	/**
	 * Each step runs when the old version is at or below the version before its target and the new
	 * version is at or above its target, so a span of versions is crossed one step at a time, in
	 * order. Example: 3 to 5 skips upgradeTo2 and upgradeTo3, then runs upgradeTo4 and upgradeTo5.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogHelper.logDebug("AirTunerDBHelper", "onUpgrade " + oldVersion + " -> " + newVersion);

		// A version 1 database takes this step, and with newVersion 5 it also takes the three
		// after it, because each later condition holds for oldVersion 1 as well.
		if (oldVersion <= 1 && newVersion >= 2)
			upgradeTo2(db);

		if (oldVersion <= 2 && newVersion >= 3)
			upgradeTo3(db);

		if (oldVersion <= 3 && newVersion >= 4)
			upgradeTo4(db);
		if (oldVersion <= 4 && newVersion >= 5)
			upgradeTo5(db);
	}

	/**
	 * Adds to reccontent, reservation and event the columns that onCreate already declares; the
	 * statements run one after another, so an exception from one stops the rest from running.
	 */
	private void upgradeTo2(SQLiteDatabase db) {
		db.execSQL("alter table reccontent add column objectId integer after _id;");
		db.execSQL("alter table reccontent add column serviceId integer after contentUri;");
		db.execSQL("alter table reccontent add column viewingState integer after recordedState;");
		db.execSQL("alter table reccontent add column creationTime integer after fileSize;");
		db.execSQL("alter table reccontent add column recordedTotalSize integer after creationTime;");
		db.execSQL("alter table reservation add column reservationID text after _id;");
		db.execSQL("alter table reservation add column eventID integer after channelTableID;");
		db.execSQL("alter table reservation add column duplicateWeekDay after upnpRelationUri;");
		db.execSQL("alter table reservation add column isChild after duplicateWeekDay;");
		db.execSQL("alter table reservation add column caProgramInfo after isChild;");
		db.execSQL("alter table event add column serviceID integer after channelTableID;");
	}

	/**
	 * Adds remoteProhibit, the last column in onCreate's definition of channel.
	 */
	private void upgradeTo3(SQLiteDatabase db) {
		db.execSQL("alter table channel add column remoteProhibit integer after stationName;");
	}

	/**
	 * Only databases at version 3 or lower reach this; onCreate already makes recday for new ones.
	 */
	private void upgradeTo4(SQLiteDatabase db) {
		db.execSQL("create table recday(" + "rec_day text primary key, " + "update_id text);");
	}

	/**
	 * Adds storageNumber to reccontent for databases at version 4 or lower.
	 */
	private void upgradeTo5(SQLiteDatabase db) {
		db.execSQL("alter table reccontent add column storageNumber text after dtcpBitrateList;");
	}

	/**
	 * Opens nothing yet: the null argument selects the default cursor factory, and the file is
	 * created or upgraded on the first getWritableDatabase or getReadableDatabase call.
	 */
	public TunerDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
}
