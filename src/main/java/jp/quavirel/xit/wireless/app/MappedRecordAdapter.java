/*
 * Turns each list row's string key into a RecordedContent2 for the ProgramListAdapter base class
 * to draw, using a map from key to index into a parallel list. The constructor stores both
 * structures. getItemAt then goes from position to key to index to record.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.os.Messenger;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * キーからインデックスの対応表を使って録画項目を引くアダプタ
 */
public class MappedRecordAdapter extends ProgramListAdapter<String> {
	private LinkedHashMap<String, Integer> indexByKey = null;
	private List<RecordedContent2> items;
	
	public MappedRecordAdapter(Context context, int layoutId, 
	        List<String> keys, 
	        LinkedHashMap<String, Integer> map, 
	        List<RecordedContent2> items, 
	        Messenger recevier, boolean hd) {
		super(context, layoutId, keys, recevier, hd);
		indexByKey = map;
		this.items = items;
	}
	
	@Override
	protected RecordedContent2 getItemAt(int position) {
		try {
			String key = getItem(position);
			RecordedContent2 rec = findRecord(key);
			return rec;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null for a key that is not in the map, and also for any exception, such as an index
	 * outside the items list. Callers therefore only ever see a record or null.
	 */
	private RecordedContent2 findRecord(String key) {
		try {
			Integer inxInt = indexByKey.get(key);
			if (inxInt == null) {
				return null;
			}
			int index = inxInt.intValue();
			RecordedContent2 rec = items.get(index);
			return rec;
		} catch (Exception e) {
			return null;
		}
	}
}
