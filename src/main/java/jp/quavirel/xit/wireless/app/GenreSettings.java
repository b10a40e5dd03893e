/*
 * Holds a fixed color for each of genres 0 through 15 and stores each genre's visibility in
 * preferences as "1" or "0" under a numbered key. Saving any entry sets a static changed flag,
 * which callers read with hasChanged and clear with resetChanged.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/****************************************************************/
//
//						GenreSettings
//
/****************************************************************/
public class GenreSettings
{
	private static final Map<Integer, Integer> genreColors = new HashMap<Integer, Integer>()
	{
		{
			put( 0	,	-10193355 );
			put( 1	,	-12360055 );
			put( 2	,	-9683104 );
			put( 3	,	-10201719 );
			put( 4	,	-11307400 );
			put( 5	,	-6924936);
			put( 6	,	-9727908 );
			put( 7	,	-5806505 );
			put( 8	,	-9675199 );
			put( 9	,	-10719648 );
			put( 10	,	-9675199 );
			put( 11	,	-10719648 );
			put( 12	,	-10197400 );
			put( 13	,	-10197400 );
			put( 14	,	-10197400 );
			put( 15	,	-10719648 );
		}
	};

	static boolean colorsChanged = false;

	public static Map<Integer, Boolean> loadVisibility( Context context ) {

		Map<Integer, Boolean> ret = new HashMap<Integer, Boolean>();

		final int size = genreColors.size();

		for (int i=0; i<size; i++) {
			String key = "preference_key_genre_visible" + i;
			String value = AppPreferences.getString( context, key, "1");
			// A missing key yields the "1" default, so unsaved genres are visible; any other
			// number means hidden, and a non-numeric stored value makes parseInt throw.
			int v = (value != null)? Integer.parseInt(value): 1;
			ret.put( i, (v == 1)? true: false );
		}

		return ret;
	}

	public static void saveVisibility( Context context, Map<Integer, Boolean> geOnOff  ) {

		final int size = genreColors.size();

		for (int i=0; i<size; i++) {

			Boolean v = geOnOff.get(i);
			// Genres missing from the map keep their stored value, so the flag is set only if at
			// least one genre is actually written.
			if (v == null) continue;

			String key = "preference_key_genre_visible" + i;

			String value = v? "1": "0";

			AppPreferences.putString( context, key, value);
			colorsChanged = true;
		}
	}

	public static Map<Integer, Integer> getGenreColors() {
		return genreColors;
	}

	// ジャンル表示設定に変更があったかどうかを見る
	public static void resetChanged() {
		colorsChanged = false;
	}
	public static boolean hasChanged() {
		return colorsChanged;
	}
	

}
