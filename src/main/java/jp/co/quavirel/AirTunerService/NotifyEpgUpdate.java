/*
 * Plain holder for one EPG-update notice: broadcast type, changed service IDs and an after-scan
 * flag, stored and returned with no checks.
 */
package jp.co.quavirel.AirTunerService;

public class NotifyEpgUpdate {
	private BroadcastTypeT broadcastType_;
	private int changedServiceIdList_[];
	private boolean afterScan_;

	public void setBroadcastType(BroadcastTypeT broadcastType) {
		this.broadcastType_ = broadcastType;
	}

	public BroadcastTypeT getBroadcastType() {
		return broadcastType_;
	}

	public void setChangedServiceIdList(int[] changedServiceIdList) {
		// Stores the caller's array itself, not a copy.
		this.changedServiceIdList_ = changedServiceIdList;
	}

	public int[] getChangedServiceIdList() {
		return changedServiceIdList_;
	}

	public void setAfterScan(boolean afterScan) {
		this.afterScan_ = afterScan;
	}

	public boolean getAfterScan() {
		return afterScan_;
	}
}
