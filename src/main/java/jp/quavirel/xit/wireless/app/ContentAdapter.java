/*
 * Adapts the copy confirmation list, whose rows are object-id keys held by the base adapter. The
 * caller's id-to-index map and record list are kept as given and are used to turn a row position
 * into its record. The three setters only forward to base-class switches under other names.
 * sortPrograms reorders the keys with a comparator that looks up both records the same way.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Rows of the copy confirmation list: object ids as keys, each looked up in the record list
 * through the id-to-index map.
 */
public class ContentAdapter extends ProgramListAdapter<String> {

	public enum SortOrder {
		SORT_BY_DATETIME_DESC, SORT_BY_DATETIME_ASC, SORT_BY_TITLE_ASC
	}

	private LinkedHashMap<String, Integer> indexByKey;
	private List<RecordedContent2> items;

	public ContentAdapter(Context context, int layoutId, List<String> keys,
			LinkedHashMap<String, Integer> map, List<RecordedContent2> items) {
		super(context, layoutId, keys);
		this.indexByKey = map;
		this.items = items;
	}

	/**
	 * Null for a key missing from the map.
	 */
	@Override
	public RecordedContent2 getItemAt(int position) {
		Integer index = indexByKey.get(getItem(position));
		// An index outside the record list also gives null instead of throwing.
		if (index == null || index.intValue() < 0 || index.intValue() >= items.size()) {
			return null;
		}
		return items.get(index.intValue());
	}

	public void setShowHeader(boolean show) {
		setDateWithWeekday(show);
	}

	public void setSelectionMode(int visibility) {
		setViewingState(visibility);
	}

	public void setViewType(int copyCountVisibility) {
		setCopyCountVisible(copyCountVisibility);
	}

	public void sortPrograms(final SortOrder order) {
		sort(new Comparator<String>() {
			@Override
			public int compare(String left, String right) {
				RecordedContent2 l = items.get(indexByKey.get(left));
				RecordedContent2 r = items.get(indexByKey.get(right));
				switch (order) {
				case SORT_BY_DATETIME_ASC:
					return Integer.compare(l.getCreationTime(), r.getCreationTime());
				case SORT_BY_TITLE_ASC:
					// Titles are NFKC-normalized first, so full-width and half-width forms compare
					// equal, and a null title sorts as the empty string.
					return TextNormalizer.normalize(l.getTitle()).compareTo(TextNormalizer.normalize(r.getTitle()));
				default:
					// SORT_BY_DATETIME_DESC lands here; the arguments are swapped, so for times
					// 100 and 200 the 200 row comes first.
					return Integer.compare(r.getCreationTime(), l.getCreationTime());
				}
			}
		});
	}
}
