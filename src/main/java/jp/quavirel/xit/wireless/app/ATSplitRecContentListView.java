/*
 * Shows recordings from ContentRepository in one list with an optional "more" footer and an
 * empty-state message. refresh rebuilds the adapter from the repository's current items;
 * refreshViews then updates the footer and empty text and notifies the adapter. The footer appears
 * only when exactly 500 items are loaded and the database holds more, and clicking it asks
 * ATScreenActivity to open the full recording list. Tapping a row marks the content ready and
 * sends the item's object id to TunerCommands.setChannelName.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.TunerCommands;

public class ATSplitRecContentListView extends FrameLayout implements AdapterView.OnItemClickListener {

	private ContentListAdapter adapter = null;
	private List<RecordedContent2> recordings = null;
	private Context context = null;
	private View moreFooterView = null;

	public ATSplitRecContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void refresh() {
		setupList();
	}

	private void setupList() {

		this.recordings = ContentRepository.getInstance().getItems();
		this.adapter = new ContentListAdapter(context, R.layout.adapter_rec_list_item, this.recordings);
		ListView listTmp = (ListView)findViewById(R.id.listview01);
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer view is inflated once and reused; updateFooter adds it only when the list
		// has no footer yet.
		if(moreFooterView == null) {
			moreFooterView = inflater.inflate(R.layout.view_screen_more_layout, null);
		}
		listTmp.setAdapter(adapter);
		listTmp.setOnItemClickListener(this);

		updateEmptyText();

		// The click listener is set again on each refresh; in a host other than ATScreenActivity a
		// click does nothing.
		moreFooterView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(context instanceof ATScreenActivity) {
					((ATScreenActivity)context).openRecordingList();
				}
			}
		});
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		ListView listTmp = (ListView) findViewById(R.id.listview01);
		listTmp.setOnItemClickListener(listener);
	}

	private void updateFooter() {
		ListView listTmp = (ListView)findViewById(R.id.listview01);
		// Example: 500 loaded with countAll 731 adds the footer; 499 loaded, or a countAll of 500,
		// removes it.
		if(recordings != null && recordings.size() == 500 && ContentDao.countAll(context) > 500) {
			if(listTmp.getFooterViewsCount() == 0) {
				listTmp.addFooterView(moreFooterView);
			}
		} else {
			if(listTmp.getFooterViewsCount() > 0) {
				listTmp.removeFooterView(moreFooterView);
			}
		}
	}

	/**
	 * The empty view is hidden whenever items exist; otherwise the repository position picks the
	 * message.
	 */
	private void updateEmptyText() {
		TextView emptyView = (TextView)findViewById(R.id.empty);

		if(recordings != null && recordings.size() > 0) {
			emptyView.setVisibility(View.INVISIBLE);
		} else {
			// At position 1 the no-recordings text shows only once loading has finished, so
			// nothing shows while loading.
			if(ContentRepository.getInstance().getPosition() == 1) {
				if(ContentRepository.getInstance().isLoaded()) {
					emptyView.setText(R.string.label_no_recorded_contents);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.INVISIBLE);
				}
			} else if(ContentRepository.getInstance().getPosition() == 2) {
				emptyView.setText(R.string.message_no_storage_err);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	public void refreshViews() {
		updateFooter();
		updateEmptyText();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		RecordedContent2 item = null;
		try {
			// The row is resolved against the repository's current items; a position outside them
			// leaves item null and the tap is ignored.
			item = ContentRepository.getInstance().getItems().get(position);
		} catch(Exception e) {}
		if(item != null) {
			CurrentContent.setReady(true);
			TunerCommands.setChannelName(null, item.getObjectId());
		}
	}
}
