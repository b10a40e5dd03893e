/*
 * Binds a list of RecordedContent2 to ProgramListAdapter, answering its getItemAt hook with the
 * inherited getItem at the same position.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;

import java.util.List;

public class ContentListAdapter extends ProgramListAdapter<RecordedContent2> {


	public ContentListAdapter(final Context context, final int textViewResourceId, final List<RecordedContent2> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	protected RecordedContent2 getItemAt(int position) {
		return getItem(position);
	}


}
