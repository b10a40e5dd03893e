// Stand-in for the maker's event hub (viewing/reservation log server), which can't be had.
// It keeps the events sent in this process and counts live plays per service, which the
// viewing-point stand-in (pis_client.user.ViewingPointApiClientUser) reports back.
package jp.co.quavirel.AirTunerService;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.SparseIntArray;

import jp.quavirel.stationtv.util.LogHelper;

public class SendLogToEventHub {
	private static final List<String> events = new ArrayList<String>();
	/** live plays per "broadcastType:serviceId" */
	private static final java.util.Map<String, Integer> livePlays = new java.util.HashMap<String, Integer>();

	private static synchronized void send(String event) {
		events.add(event);
		LogHelper.logInfo("SendLogToEventHub", event);
	}

	/** Events sent so far, oldest first. */
	public static synchronized List<String> getEvents() {
		return new ArrayList<String>(events);
	}

	/** Live plays counted per service of a broadcast type ("tr", "bs", "cs"). */
	public static synchronized SparseIntArray getLivePlayCounts(String broadcastType) {
		SparseIntArray counts = new SparseIntArray();
		for (java.util.Map.Entry<String, Integer> e : livePlays.entrySet()) {
			String[] key = e.getKey().split(":");
			if (key[0].equals(broadcastType)) {
				counts.put(Integer.parseInt(key[1]), e.getValue());
			}
		}
		return counts;
	}

	public static void sendActivate(Context context, AirTunerInfo info, int area) {
		send("activate model=" + info.getModelName() + " serial=" + info.getSerialNumber() + " area=" + area);
	}

	public static void sendLiveStop(Context context, ControlInterface controlInterface, int area) {
		send("liveStop area=" + area);
	}

	public static void sendLivePlay(Context context, ControlInterface controlInterface, WebSocketProgram program, int area) {
		WebSocketService service = program.getServiceInfo();
		if (service != null) {
			String type = new String[] { "tr", "bs", "cs" }[Math.max(0, Math.min(2, service.getBroadcastType()))];
			String key = type + ":" + service.getServiceId();
			synchronized (SendLogToEventHub.class) {
				Integer count = livePlays.get(key);
				livePlays.put(key, count == null ? 1 : count + 1);
			}
		}
		send("livePlay program=" + program.getObjectId() + " area=" + area);
	}

	public static void sendReservationAdded(Context context, ControlInterface controlInterface, WebSocketReservation reservation, int area) {
		send("reservationAdded id=" + reservation.getObjectId() + " area=" + area);
	}

	public static void sendReservationUpdated(Context context, ControlInterface controlInterface, WebSocketReservation reservation, int area) {
		send("reservationUpdated id=" + reservation.getObjectId() + " area=" + area);
	}

	public static void sendReservationDeleted(Context context, ControlInterface controlInterface, WebSocketReservation reservation, int area) {
		send("reservationDeleted id=" + reservation.getObjectId() + " area=" + area);
	}
}
