/*
 * Immutable pair of a service id and its viewing point, both fixed by the constructor, with only
 * getters.
 */
package jp.co.quavirel.AirTunerService.pis_client.rest.rank;

/**
 * Viewing point (audience score) of one service.
 */
public class ViewingPointData {
	private int serviceId;
	private int point;

	public ViewingPointData(int serviceId, int point) {
		this.serviceId = serviceId;
		this.point = point;
	}

	public int getServiceId() { return serviceId; }
	public int getPoint() { return point; }
}
