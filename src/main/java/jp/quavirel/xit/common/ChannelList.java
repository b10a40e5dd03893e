/*
 * Keeps a named, ordered list of channels; ChannelListManager stores these by name and rebuilds
 * them from saved ids.
 */
package jp.quavirel.xit.common;

import java.util.LinkedList;
import java.util.List;

/**
 * チャンネルリスト
 *
 */

public class ChannelList {

	private List<ChannelData> channels = null;
	private String name = null;

	/** コンストラクタ */
	public ChannelList() {
		this.channels = new LinkedList<ChannelData>();
		this.name = this.defaultListName();
	}
	/** コンストラクタ */
	public ChannelList(String name) {
		this.channels = new LinkedList<ChannelData>();
		this.name = name;
	}

	/** チャンネルがリストに含まれるか */
	public boolean containsChannel(ChannelData iData) {
		if (this.channels == null) return false;

		boolean ret = false;
		for (int i = 0; i < this.channels.size(); i++) {
			ChannelData data = this.channels.get(i);
			// Matches on broadcast type plus channel id, not on object identity, so a freshly
			// loaded copy of a stored channel counts as contained.
			if (	data.getBroadcastType() == iData.getBroadcastType() &&
					data.getChannelId().equals(iData.getChannelId()) ) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/** チャンネル追加 */
	public void addChannels(List<ChannelData> iAdds) {
		this.channels.addAll(iAdds);
	}

	/** チャンネルリスト取得 */
	public List<ChannelData> getChannels() {
		// Returns the live list, so a caller's changes alter this list directly.
		return this.channels;
	}
	/** チャンネルリスト長取得 */
	public int getChannelCount() {
		return this.channels.size();
	}

	/** リスト名取得 */
	public String getName() {
		return this.name;
	}

	/** リスト名デフォルト値取得 */
	private String defaultListName() {
		return "list01";
	}
}
