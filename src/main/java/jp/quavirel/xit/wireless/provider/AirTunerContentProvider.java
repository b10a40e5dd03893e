/*
 * Exposes SQLite tables to other apps through a content provider, choosing the table from the last
 * segment of each request URI. Query, update, delete and bulkInsert all start the same way: they
 * find the calling process's package name by matching the binder calling pid against the running
 * processes. They then ask a lazily built KeyRegistry whether that package passes, and return 0 or
 * null if it does not. All four share the TunerDbHelper created in onCreate, so onCreate must run
 * before any of them. Insert and getType return null without touching the database.
 */
package jp.quavirel.xit.wireless.provider;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.quavirel.db.KeyRegistry;
import jp.co.quavirel.db.ProviderUris;
import jp.co.quavirel.db.SignatureUtil;
import jp.co.quavirel.db.TunerDbHelper;
import jp.quavirel.stationtv.util.LogHelper;

public class AirTunerContentProvider extends ContentProvider {
	private SQLiteOpenHelper dbHelper;
	private Integer initCount = 0;
	private HashMap<String, ArrayList<ContentValues>> pendingValues = null;

	/**
	 * Codes 1, 2 and 3 are assigned to the transaction, commit and rollback paths below, and each
	 * * matches exactly one path segment.
	 */
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// #transactionが呼ばれたときのマッチング文字列
		uriMatcher.addURI(ProviderUris.getAuthority(), "*/*/transaction", 1);
		// #commitが呼ばれたときのマッチング文字列
		uriMatcher.addURI(ProviderUris.getAuthority(), "*/*/commit", 2);
		// #rollbackが呼ばれたときのマッチング文字列
		uriMatcher.addURI(ProviderUris.getAuthority(), "*/*/rollback", 3);
	}

	// 利用元アプリがパートナーアプリかどうかの判定に使う
	private static volatile KeyRegistry verifier;

	/**
	 * The registry holds one entry: this provider's own package name with the key SignatureUtil
	 * derives for it. The static field is assigned only after setKey has stored that entry.
	 */
	private static void initVerifier(Context context) {
		KeyRegistry registry = new KeyRegistry();
		String packageName = context.getPackageName();
		String key = SignatureUtil.getKey(context, packageName);
		registry.setKey(packageName, key);
		verifier = registry;
	}

	/**
	 * Builds the registry on first use, then leaves the decision to activate. The package name
	 * passed in may be null when getCallingPackage finds no matching process.
	 */
	private static boolean verifyCaller(Context context, String packageName) {
		if (verifier == null) {
			initVerifier(context);
		}
		return verifier.activate(context, packageName);
	}

	// URIの最終セグメントをテーブル名の識別子として引用符で囲んで返す
	private static String tableOf(Uri uri) {
		String name = uri.getLastPathSegment();
		if (name == null) {
			return null;
		}
		// Embedded quotes are doubled so the name stays one SQL identifier; for example, the
		// segment my"tbl becomes "my""tbl".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	// 呼び出し元プロセスのパッケージ名を返す。見つからなければnull
	private String getCallingPackage(Context c) {
		String p = null;
		ActivityManager am = (ActivityManager) c
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am
				.getRunningAppProcesses();
		// Binder.getCallingPid gives the pid of the process making the current IPC call, which is
		// then searched for in the running process list.
		int pid = Binder.getCallingPid();
		if (procs != null) {
			for (ActivityManager.RunningAppProcessInfo proc : procs) {
				if (proc.pid == pid) {
					// A process can host several packages, and only the last entry of pkgList is
					// taken.
					p = proc.pkgList[proc.pkgList.length - 1].toString();
					break;
				}
			}
		}
		// Stays null when the process list is null or no running process has the calling pid.
		return p;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String pkg = getCallingPackage(getContext());
		if (!AirTunerContentProvider.verifyCaller(getContext(), pkg)) {
			LogHelper.logDebug("AirTunerContentProvider", "利用元アプリはパートナーアプリではない。");
			return 0;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete(tableOf(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/* (非 Javadoc)
	 * @see android.content.ContentProvider#bulkInsert(android.net.Uri, android.content.ContentValues[])
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		LogHelper.logDebug("AirTunerContentProvider", "before bulkInsert: " + uri);
		String pkg = getCallingPackage(getContext());
		if (!AirTunerContentProvider.verifyCaller(getContext(), pkg)) {
			LogHelper.logDebug("AirTunerContentProvider", "利用元アプリはパートナーアプリではない。");
			return 0;
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		String table = tableOf(uri);
		int result = 0;
		try {
			for (ContentValues value : values) {
				// SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing,
				// so the bad row is skipped and not counted while the loop goes on. For example,
				// five values with one failure give 4.
				if (db.insert(table, null, value) != -1) {
					result++;
				}
			}
			// Reached only if no exception escaped the loop; otherwise endTransaction rolls back
			// every row inserted so far.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The count returned is the number of rows whose db.insert succeeded. All inserts
		// commit together in one transaction.
		LogHelper.logDebug("AirTunerContentProvider", "after bulkInsert: " + result);
		return result;
	}

	@Override
	public boolean onCreate() {
		// The helper is shared by every operation, and the database file is opened only when
		// getWritableDatabase is first called.
		dbHelper = new TunerDbHelper(getContext());
		pendingValues = new HashMap<String, ArrayList<ContentValues>>();
		return (false);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		String pkg = getCallingPackage(getContext());
		if (!AirTunerContentProvider.verifyCaller(getContext(), pkg)) {
			LogHelper.logDebug("AirTunerContentProvider", "利用元アプリはパートナーアプリではない。");
			return null;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The returned cursor stays open and must be closed by the caller.
		return db.query(tableOf(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String pkg = getCallingPackage(getContext());
		if (!AirTunerContentProvider.verifyCaller(getContext(), pkg)) {
			LogHelper.logDebug("AirTunerContentProvider", "利用元アプリはパートナーアプリではない。");
			return 0;
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String tableName = tableOf(uri);
		return db.update(tableName, values, selection, selectionArgs);
	}
}
