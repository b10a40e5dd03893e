// Stand-in for the maker's program information server (viewing points), which can't be had.
// The points it reports are the live plays the event-hub stand-in (SendLogToEventHub) counted.
package jp.co.quavirel.AirTunerService.pis_client.user;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.SparseIntArray;

import jp.co.quavirel.AirTunerService.SendLogToEventHub;
import jp.co.quavirel.AirTunerService.pis_client.rest.rank.ViewingPointData;

public class ViewingPointApiClientUser {
	public ViewingPointApiClientUser(Context context) {
	}

	/**
	 * @param broadcastType "tr", "bs" or "cs"
	 * @return one entry per requested service (never null)
	 */
	public List<ViewingPointData> getViewingPoint(boolean useCache, String broadcastType, List<Integer> serviceIds) {
		SparseIntArray counts = SendLogToEventHub.getLivePlayCounts(broadcastType);
		List<ViewingPointData> list = new ArrayList<ViewingPointData>();
		for (Integer serviceId : serviceIds) {
			list.add(new ViewingPointData(serviceId, counts.get(serviceId, 0)));
		}
		return list;
	}
}
