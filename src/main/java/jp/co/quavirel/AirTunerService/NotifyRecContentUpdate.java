/*
 * Holds one recorded-content change notice: a state value and the array of affected RecContentInfo
 * entries, both stored as given.
 */
package jp.co.quavirel.AirTunerService;

public class NotifyRecContentUpdate {

	enum StateT {
		FINISHED, /* 録画完了 */
		ADDED,    /* 追加 */
		REMOVED,  /* 削除 */
	}

	private StateT state_;
	private RecContentInfo changedRecContentList_[];

	public void setState(StateT state) {
		this.state_ = state;
	}

	public StateT getState() {
		return state_;
	}

	public void setChangedRecContentList(RecContentInfo changeRecContentList[]) {
		// The array reference is kept, not copied.
		this.changedRecContentList_ = changeRecContentList;
	}

	public RecContentInfo[] getChangedRecContentList() {
		return changedRecContentList_;
	}
}
