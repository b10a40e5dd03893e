/*
 * Static helpers that run one insert, delete, update, existence check or query against a named
 * table of the TunerDbHelper database. Every method is static synchronized, so within a process
 * these calls run one at a time. Each call opens its own helper, does its work and closes the
 * helper before it returns. The write paths run inside a non-exclusive transaction that commits
 * only if nothing throws. Exceptions are printed and not rethrown, so a caller sees a failure only
 * as rolled-back changes or a default return value.
 */
package jp.quavirel.broadcast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.quavirel.db.TunerDbHelper;
import jp.quavirel.stationtv.util.LogHelper;

public class TunerDbAccess {
	public static synchronized void insertRows(Context context, String table,
			List<ContentValues> valuesList, boolean isPreDelete,
			String selection, List<String> selectionArgs) {
		LogHelper.logDebug("AirTunerDBAccess", "Enter Insert " + table + ", isPreDelete = " + isPreDelete);
		TunerDbHelper dbh = new TunerDbHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Starts an immediate transaction, so other connections can keep reading while this one
		// writes.
		db.beginTransactionNonExclusive();
		try {
			// isPreDelete指定時は挿入前に条件に合う行を削除
			if (isPreDelete) {
				// With isPreDelete and a null selection, every row is deleted. With a selection,
				// selectionArgs must be non-null, or the exception rolls back the delete and no
				// rows are inserted.
				if (selection == null)
					db.delete(table, null, null);
				else
					db.delete(table, selection, selectionArgs.toArray(new String[0]));
			}
			// SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, so
			// a bad row is skipped while the other rows and the pre-delete still commit.
			for (ContentValues values : valuesList)
				db.insert(table, null, values);
			// Reached only if nothing above threw; without it endTransaction rolls everything
			// back.
			db.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			dbh.close();
		}
		LogHelper.logDebug("AirTunerDBAccess", "Exit Insert");
	}
	public static synchronized void deleteAll(Context context, String table) {
		LogHelper.logDebug("AirTunerDBAccess", "Enter Delete " + table);
		TunerDbHelper dbh = new TunerDbHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.beginTransactionNonExclusive();
		try {
			db.delete(table, null, null);
			db.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			dbh.close();
		}
		LogHelper.logDebug("AirTunerDBAccess", "Exit Delete " + table);
	}
	public static synchronized void deleteRows(Context context, String table,
			String selection, List<String> selectionArgs) {
		LogHelper.logDebug("AirTunerDBAccess", "Enter Delete " + table + ", selection = " + selection);
		TunerDbHelper dbh = new TunerDbHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.beginTransactionNonExclusive();
		try {
			// A null selectionArgs throws here; the exception is caught and nothing is deleted.
			db.delete(table, selection, selectionArgs.toArray(new String[0]));
			db.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			dbh.close();
		}
		LogHelper.logDebug("AirTunerDBAccess", "Exit Delete");
	}
	public static synchronized int updateRows(Context context, String table, 
			ContentValues values, String selection, List<String> selectionArgs) {
		LogHelper.logDebug("AirTunerDBAccess", "Enter Update " + table + ", selection = " + selection);
		TunerDbHelper dbh = new TunerDbHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		int updatedRow = 0;
		db.beginTransactionNonExclusive();
		try {
			// Holds the number of changed rows; it stays 0 when the update throws, so a return of
			// 0 means either that no row matched or that the update failed.
			updatedRow = db.update(table, values, selection, selectionArgs.toArray(new String[0]));
			db.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			dbh.close();
		}
		LogHelper.logDebug("AirTunerDBAccess", "Exit Update. updated row:" + updatedRow);
		return updatedRow;
	}
	public static synchronized boolean rowExists(Context context, String table,
			String selection, List<String> selectionArgs) {
		LogHelper.logDebug("AirTunerDBAccess", "Enter askRowExist " + table + ", selection = " + selection);
		TunerDbHelper dbh = new TunerDbHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		boolean isRowExist = false;
		db.beginTransactionNonExclusive();
		try {
			Cursor cursor = db.query(table, null, selection,
					selectionArgs.toArray(new String[0]), null, null, null, null);
			// Any matching row makes the result true; a null cursor or an empty one leaves it
			// false.
			if (cursor != null && cursor.getCount() > 0)
				isRowExist = true;
			if (cursor != null)
				cursor.close();
			db.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			dbh.close();
		}
		LogHelper.logDebug("AirTunerDBAccess", "Exit askRowExist");
		return isRowExist;
	}
	/**
	 * Runs without a transaction or try block, so a query error reaches the caller. projection
	 * must be non-null and must name real columns, because each row's map is keyed by those names.
	 */
	public static synchronized ArrayList<HashMap<String, Object>> queryRows(Context context, String table,
			String[] projection, String selection, String[] selectionArgs) {
		ArrayList<HashMap<String, Object>> returnData = new ArrayList<HashMap<String, Object>>();
		TunerDbHelper dbh = new TunerDbHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor = db
				.query(table, projection, selection, selectionArgs, null, null, null, null);
		if (cursor != null) {
			// On an empty result isAfterLast is true at once, so an empty list is returned.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				for (int i = 0; i < projection.length; i++) {
					int columnIndex = cursor.getColumnIndex(projection[i]);
					// Only INTEGER and TEXT values are kept; a NULL, REAL or BLOB value leaves its
					// key out of the row's map, so callers must allow for missing keys. Integers
					// are read with getInt, so values outside the 32-bit range do not keep their
					// value.
					switch (cursor.getType(columnIndex)) {
					case Cursor.FIELD_TYPE_INTEGER:
						map.put(projection[i], cursor.getInt(columnIndex));
						break;
					case Cursor.FIELD_TYPE_STRING:
						map.put(projection[i], cursor.getString(columnIndex));
						break;
					default:
						break;
					}
				}
				returnData.add(map);
			}
			cursor.close();
		}
		dbh.close();
		return returnData;
	}
}
