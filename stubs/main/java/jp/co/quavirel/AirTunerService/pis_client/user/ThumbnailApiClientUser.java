// Stand-in for the maker's program information server (program thumbnails), which can't be had.
// The server has no pictures here: every requested program gets an entry marked as a genre image
// (GenreImageHelper), kept in a per-process cache that deleteThumbnailCache clears.
package jp.co.quavirel.AirTunerService.pis_client.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;

import jp.co.quavirel.AirTunerService.WebSocketThumbnailProgramInfo;
import jp.co.quavirel.AirTunerService.pis_client.helper.GenreImageHelper;
import jp.co.quavirel.AirTunerService.pis_client.rest.thumbnail.ThumbnailData;

public class ThumbnailApiClientUser {
	private static final Map<String, List<ThumbnailData>> cache = new HashMap<String, List<ThumbnailData>>();
	private final Context context;

	public ThumbnailApiClientUser(Context context) {
		this.context = context;
	}

	public void deleteThumbnailCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	/**
	 * @return one thumbnail per requested program, or null when nothing was asked for
	 */
	public List<ThumbnailData> getThumbnail(boolean useSsl, long since, long until, String broadcastType,
			List<Integer> serviceIds, List<WebSocketThumbnailProgramInfo> programs, boolean useDefaultImage, boolean getCache) {
		if (programs == null || programs.isEmpty()) {
			return null;
		}
		String key = broadcastType + ":" + serviceIds + ":" + since + "-" + until + ":" + programs.size();
		synchronized (cache) {
			if (getCache && cache.containsKey(key)) {
				return cache.get(key);
			}
		}
		List<ThumbnailData> list = new ArrayList<ThumbnailData>();
		GenreImageHelper.readGenreImage(context, list, programs);
		synchronized (cache) {
			cache.put(key, list);
		}
		return list;
	}
}
