package jp.quavirel.xit.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** A test's stand-in for a tuner table: answers queries only (the subclass's query), writes nothing. */
public abstract class ReadOnlyProvider extends ContentProvider {
	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri u) { return null; }
	@Override public Uri insert(Uri u, ContentValues v) { return null; }
	@Override public int delete(Uri u, String s, String[] a) { return 0; }
	@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
