/*
 * Keeps one shared in-memory list of RecordedContent2 items, along with a loaded flag, a list
 * position, a storage state and a set of seen ids. refresh and removeItem reload through
 * RecordedContentManager and then copy its limited records into the list. Only refresh tells the
 * registered RefreshListener.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import jp.quavirel.xit.common.JstDateUtils;

public class ContentRepository {

	// シングルトンパターンでインスタンスを取得します
	private static ContentRepository instance = null;
	private List<RecordedContent2> items;
	private HashSet<String> ids;
	private boolean loaded;
	private int position;
	private RefreshListener listener;
	private int storageState = 0;

	private ContentRepository() {
		this.items = new LinkedList<RecordedContent2>();
		this.ids = new HashSet<String>();
		this.loaded = false;
		this.position = 0;
		this.listener = null;
	}

	public void setListener(RefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static ContentRepository getInstance() {
		if (instance == null) {
			instance = new ContentRepository();
		}
		return instance;
	}

	public int getStorageState() {
		return storageState;
	}

	public void setStorageState(int storageState) {
		this.storageState = storageState;
	}

	public List<RecordedContent2> getItems() {
		return items;
	}

	/**
	 * Copies into the existing list instead of replacing it, so a list obtained earlier from
	 * getItems sees the new contents.
	 */
	public void setItems(List<RecordedContent2> items) {
		this.items.clear();
		this.items.addAll(items);
	}

	/**
	 * バイト数を時間表現にします。
	 * @param b 変換したいバイト数
	 * @param unit ビットレートの種類
	 */
	public static float bytesToUnit( final Context context, final long b, final int unit) {
		// Divides b by the stream bit rate for unit times the block size cubed, then rounds half
		// up to one decimal; the divisor is computed in float. For example, with a block size of
		// 1024 and a bit rate of 2, 3221225472 bytes gives 3221225472 / 2147483648 = 1.5.
		float scale = DeviceModeConfig.getBlockSize();
		return new BigDecimal( ( (double) b) / (double) (DeviceModeConfig.getStreamBitRate(unit) * scale * scale * scale)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/**
	 * Returns true only for a non-null id not seen before; null and repeated ids give false.
	 */
	public boolean addId(String id) {
		if (id != null) {
			return ids.add(id);
		}
		return false;
	}

	public boolean containsId(String id) {
		return ids.contains(id);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Uses reloadLimited when DeviceModeConfig.isMode6Or8() holds and loadAll otherwise. In both
	 * cases it then replaces the items with the limited records and notifies the listener if one
	 * is set.
	 */
	public void refresh(Context context) {
		if(DeviceModeConfig.isMode6Or8()) {
			RecordedContentManager.getInstance().reloadLimited(context);
		} else {
			RecordedContentManager.getInstance().loadAll(context);
		}
		setItems(RecordedContentManager.getInstance().getLimitedRecords());
		if (listener != null) {
			listener.onRefresh();
		}
	}

	public void removeItem(Context context, String currentObjectId) {
		// The object id is parsed as a date, and the records for that day are reloaded before the
		// list is replaced. The listener is not notified here.
		long startTime = JstDateUtils.parseDateToMillis(currentObjectId);
		RecordedContentManager.getInstance().loadLimitedDay(context, startTime);
		setItems(RecordedContentManager.getInstance().getLimitedRecords());
	}

	public interface RefreshListener {
		void onRefresh();
	}
}
