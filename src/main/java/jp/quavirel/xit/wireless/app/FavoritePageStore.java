/*
 * Keeps up to 50 favorite pages, each a title and a URL, in a static list that is persisted to
 * preferences under numbered key pairs. load must run before any member other than save, because
 * the list is created only there. add, remove and swap change only the in-memory list, so save
 * must be called to keep their changes.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class FavoritePageStore {

	private static final int MAX_NUM_OF_FAVORITE = 50;

	public enum AddResult {
		SUCCESS,
		OVER_MAX_NUM,
		ALREADY_APPENDED
	};

	private static class FavoritePage {
		String	title = "";
		String	url	= "";
	};


	private static List<FavoritePage> favorites;

	public static void save( Context context ) {

		if (favorites == null) return;

		final String prefsName = AppPreferences.prefsName;
		SharedPreferences.Editor edit = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

		// Writes entries to keys 0 through n-1 and sets the remaining slots up to 49 to null,
		// which removes those keys, so deleted entries do not reappear on load.
		for (int i=0; i<favorites.size(); i++) {

			FavoritePage fPage = favorites.get(i);
			String keyTitle	= "preference_key_favorite_page_title" + i;
			String keyUrl	= "preference_key_favorite_page_url" + i;

			edit.putString(keyTitle, fPage.title);
			edit.putString(keyUrl, fPage.url);
		}

		for (int i=favorites.size(); i<MAX_NUM_OF_FAVORITE; i++) {
			String keyTitle	= "preference_key_favorite_page_title" + i;
			String keyUrl	= "preference_key_favorite_page_url" + i;
			edit.putString(keyTitle, null);
			edit.putString(keyUrl, null);
		}

		edit.commit();
	}

	public static void load( Context context ) {

		favorites = new ArrayList<FavoritePage>();

		for (int i=0; i<MAX_NUM_OF_FAVORITE; i++) {
			FavoritePage fPage	= new FavoritePage();
			String keyTitle		= "preference_key_favorite_page_title" + i;
			String keyUrl		= "preference_key_favorite_page_url" + i;
			fPage.title	= AppPreferences.getString(context, keyTitle, null);
			fPage.url	= AppPreferences.getString(context, keyUrl, null);
			// Slots without a URL are skipped, so gaps close up and indexes shift down on reload;
			// a loaded title may still be null.
			if (fPage.url != null) {
				favorites.add(fPage);
			}
		}
	}

	public static AddResult add( Context context, String title, String url ) {

		// The limit is checked before duplicates, so a full list reports OVER_MAX_NUM even for a
		// URL already present; URLs must match exactly, including case.
		if ( !hasRoom()) return AddResult.OVER_MAX_NUM;

		//同じURLが既に登録されていないかチェック
		for (int i=0; i<favorites.size(); i++) {
			FavoritePage fPage	= favorites.get(i);
			if ( fPage.url == null ) continue;
			if (fPage.url.compareTo( url ) == 0) {
				return AddResult.ALREADY_APPENDED;
			}
		}

		FavoritePage fPage	= new FavoritePage();
		fPage.title	= title;
		fPage.url	= url;

		favorites.add(fPage);

		return AddResult.SUCCESS;
	}

	public static void remove( Context context, int iRemove ) {

		favorites.remove(iRemove);
	}

	public static boolean hasRoom() {

		return favorites.size() < MAX_NUM_OF_FAVORITE;
	}

	public static int size() {
		return favorites.size();
	}

	public static void swap( int idx0, int idx1 ) {

		FavoritePage		temp = favorites.get(idx0);
		favorites.set( idx0, favorites.get(idx1) );
		favorites.set( idx1, temp );
	}

	public static String getTitle( int idx ) {

		FavoritePage fPage = favorites.get(idx);
		return fPage.title;
	}

	public static String getUrl( int idx ) {

		FavoritePage fPage = favorites.get(idx);
		return fPage.url;
	}
}
