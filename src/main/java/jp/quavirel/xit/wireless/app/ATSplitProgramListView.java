/*
 * Lists scheduled reservations from ReservationScheduleManager and shows an empty view when there
 * are none. load must run first: it binds the adapter and registers a query listener that calls
 * refresh whenever a manager query completes. Tapping a row passes that event's table id, flag and
 * icon name to TunerCommands.setTimerOption.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.TunerCommands;

public class ATSplitProgramListView extends FrameLayout implements
		AdapterView.OnItemClickListener {

	private Context context = null;
	private ReservationListAdapter2 adapter = null;
	private List<ChannelSettings> programs = null;

	public ATSplitProgramListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}

	public void load() {

		// This list object is kept for the adapter and the empty check; later refreshes reuse it.
		programs = ReservationScheduleManager.getInstance().getScheduledEvents();
		adapter = new ReservationListAdapter2(context, R.layout.adapter_program_list_item, programs);
		ListView listTmp = (ListView)findViewById(R.id.listview01);
		listTmp.setAdapter(adapter);
		listTmp.setOnItemClickListener(this);
		updateEmptyView();

		ReservationScheduleManager.getInstance().setListener(new ReservationScheduleManager.QueryListener() {

			@Override
			public boolean onQueryComplete2(int queryType, Object obj, Cursor cursor) {
				refresh();
				return false;
			}
		});
	}

	public void refresh() {
		// No new list is fetched here, so the adapter and empty check keep using the list taken in
		// load.
		updateEmptyView();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void updateEmptyView() {
		TextView emptyView = (TextView)findViewById(R.id.empty);
		if(programs != null && programs.size() > 0) {
			emptyView.setVisibility(View.INVISIBLE);
		} else {
			// When empty, the view is shown with no text.
			emptyView.setText("");
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		ChannelSettings item = null;
		try {
			// The row is resolved against a fresh manager list; an out-of-range position or other
			// failure leaves item null and nothing is sent.
			item = ReservationScheduleManager.getInstance().getScheduledEvents().get(position);
		} catch(Exception e) {}
		if(item != null) {
			TunerCommands.setTimerOption(null, item.getTableId(), item.getFlagK(), item.getIconName());
		}
	}

}
