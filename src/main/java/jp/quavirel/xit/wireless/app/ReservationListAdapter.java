/*
 * Binds a list of Reservation rows into list item views, inflating the layout given at
 * construction and caching each row's child views in a ViewHolder kept as the view's tag, so
 * recycled rows skip the lookups. getView sets the info button's listener, then runs the bind
 * methods in turn. Each bind step returns early when the inflated layout lacks its view, so one
 * adapter serves layouts that carry only some of them. When a ListView has been attached with
 * setListView, rows checked in that list get a highlight background.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.GenreUtils;
import jp.quavirel.xit.common.JstDateUtils;

public class ReservationListAdapter extends ArrayAdapter<Reservation> {

	/**
	 * Child views are found once per inflated row. A field stays null when the layout has no view
	 * with that id, and that null is what the bind methods test for.
	 */
	private static final class ViewHolder {
		TextView titleView = null;
		TextView dateView = null;
		TextView timeView = null;
		TextView durationView = null;

		ImageView duplicationImage = null;
		ImageView alertImage = null;
		ImageView repeatImage = null;
		View divider = null;
		ImageButton infoButton = null;
		ImageView recordingImage = null;
		ImageView payImage = null;
	};

	private Context context;
	private List<Reservation> items;
	private int layoutResource;
	/**
	 * Stays null until setListView is called, and while it is null no row is highlighted.
	 */
	private ListView listView = null;
	private boolean buttonsEnabled = false;

	public ReservationListAdapter(Context context, int textViewResourceId, List<Reservation> objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		this.items = objects;
		this.layoutResource = textViewResourceId;
	}

	/**
	 * Overriding this changes the layout inflated for new rows without changing getView.
	 */
	protected int getLayoutResource() {
		return layoutResource;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A non-null convertView was inflated by this adapter earlier, so its tag already holds
		// the ViewHolder made for it.
		View view = convertView;
		ViewHolder viewHolder;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			view = inflater.inflate(getLayoutResource(), parent, false);
			viewHolder = createViewHolder(view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The listener is set again on every call because a recycled row may now show another
		// position. The click is forwarded as an item click at this position, so the list's own
		// item click listener handles it; this needs the parent to be a ListView.
		if (viewHolder.infoButton != null) {
			viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ListView listView = (ListView) parent;
					listView.performItemClick(view, position, view.getId());
				}
			});
			if (buttonsEnabled) {
				viewHolder.infoButton.setEnabled(false);
			} else {
				viewHolder.infoButton.setEnabled(true);
			}
		}

		Reservation reservation = getItem(position);
		if (reservation != null && viewHolder != null) {
			bindTitle(reservation, viewHolder);
			bindDate(reservation, viewHolder);
			bindTime(reservation, viewHolder);
			bindDuration(reservation, viewHolder);

			bindAlert(reservation, viewHolder);
			bindRepeat(reservation, viewHolder);

			bindInfoButton(reservation, viewHolder);

			bindDuplication(reservation, viewHolder);

			bindRecording(reservation, viewHolder);

			bindPayState(reservation, viewHolder);
		}

		// The background is set both ways because a recycled row may still carry the highlight
		// from a position it showed before.
		if (listView != null) {
			boolean selected = listView.isItemChecked(position);
			view.setBackgroundResource(selected ? R.color.highlightblueoverlay : R.color.transparent);
			view.setSelected(selected);
		}
		return view;
	}

	protected ViewHolder createViewHolder(View view) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.titleView = (TextView) view.findViewById(R.id.text_view_title);
		viewHolder.dateView = (TextView) view.findViewById(R.id.text_view_date);
		viewHolder.timeView = (TextView) view.findViewById(R.id.text_view_time);
		viewHolder.durationView = (TextView) view.findViewById(R.id.text_view_duration);
		viewHolder.alertImage = (ImageView) view.findViewById(R.id.alert_state_image);
		viewHolder.repeatImage = (ImageView) view.findViewById(R.id.repeat_image);
		viewHolder.divider = view.findViewById(R.id.divider);
		viewHolder.infoButton = (ImageButton) view.findViewById(R.id.info_button);
		viewHolder.duplicationImage = (ImageView) view.findViewById(R.id.duplication_image);
		viewHolder.recordingImage = (ImageView) view.findViewById(R.id.recording_image);
		viewHolder.payImage = (ImageView) view.findViewById(R.id.pay_state_image);
		return viewHolder;
	}

	protected void bindTitle(Reservation reservation, ViewHolder viewHolder) {
		if (viewHolder.titleView == null) {
			return;
		}

		viewHolder.titleView.setText(reservation.getTitle());
	}

	protected void bindDate(Reservation reservation, ViewHolder viewHolder) {
		if (viewHolder.dateView == null) {
			return;
		}

		// Start time is held in seconds. The cast to long comes before the multiply, so a value
		// such as 1,700,000,000 seconds becomes 1,700,000,000,000 ms instead of overflowing int.
		String dateText = JstDateUtils.formatTime("yyyy/MM/dd (E)", (long) reservation.getStartTime() * 1000);
		viewHolder.dateView.setText(dateText);
	}

	protected void bindTime(Reservation reservation, ViewHolder viewHolder) {
		if (viewHolder.timeView == null) {
			return;
		}

		// End is start plus duration, both in seconds. For example, start 3600 and duration 1800
		// give an end of 5400, and both values are then scaled to milliseconds for the range text.
		long start = (long) reservation.getStartTime();
		long end = start + (long) reservation.getDuration();
		String timeText = JstDateUtils.formatTimeRange(start * 1000, end * 1000);
		viewHolder.timeView.setText(timeText);
	}
	
	protected void bindDuration(Reservation reservation, ViewHolder viewHolder) {
		if (viewHolder.durationView == null) {
			return;
		}

		int duration = reservation.getDuration();
		String durationText = GenreUtils.formatDuration(context, duration);
		viewHolder.durationView.setText(durationText);
	}

	protected void bindAlert(Reservation reservation, ViewHolder viewHolder) {
		if (viewHolder.alertImage == null) {
			return;
		}

		// The alert icon shows only when the reservation does not report a valid event kind.
		if (!reservation.hasValidEventKind()) {
			viewHolder.alertImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.alertImage.setVisibility(View.GONE);
		}
	}

	protected void bindRepeat(Reservation reservation, ViewHolder viewHolder) {
		if (viewHolder.repeatImage == null) {
			return;
		}

		if (reservation.hasMultipleRemaining()) {
			viewHolder.repeatImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.repeatImage.setVisibility(View.GONE);
		}
	}

	protected void bindPayState(Reservation reservation, ViewHolder viewHolder) {
		if (viewHolder.payImage == null) {
			return;
		}

		// Shown for any nonzero error count, which ReservationQuery reads from the caProgramInfo
		// column.
		viewHolder.payImage.setVisibility(reservation.getErrorCount() != 0 ? View.VISIBLE : View.GONE);
	}

	protected void bindInfoButton(Reservation reservation, ViewHolder viewHolder) {
		if (viewHolder.infoButton == null) {
			return;
		}

		// Only reservation type 2 shows the info button and its divider. INVISIBLE, rather than
		// GONE, keeps their space so the row contents do not shift between types.
		if (reservation.getReservationType() == 2) {
			viewHolder.infoButton.setVisibility(View.VISIBLE);
			viewHolder.divider.setVisibility(View.VISIBLE);
		} else {
			viewHolder.infoButton.setVisibility(View.INVISIBLE);
			viewHolder.divider.setVisibility(View.INVISIBLE);
		}
	}

	protected void bindDuplication(Reservation reservation, ViewHolder viewHolder) {
		if (viewHolder.duplicationImage == null) {
			return;
		}

		if ((!FeatureFlags.canShowProgram()) || (reservation.getRecQuality() == 0)) {
			// have no duplication
			viewHolder.duplicationImage.setVisibility(View.GONE);
		} else {
			viewHolder.duplicationImage.setVisibility(View.VISIBLE);
		}
	}

	protected void bindRecording(Reservation reservation, ViewHolder viewHolder) {
		if (viewHolder.recordingImage == null) {
			return;
		}

		String reservationId = reservation.getReservationId();
		// The icon shows only while ScheduleManager is recording and this reservation's id equals
		// its active title string. Otherwise INVISIBLE hides the icon but keeps its space.
		if (ScheduleManager.isRecordingState() && (reservationId != ReservationUtil.noValue) && (reservationId.compareTo(ScheduleManager.getActiveTitle()) == 0)) {
			viewHolder.recordingImage.setImageResource(R.drawable.status_rec);
			viewHolder.recordingImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.recordingImage.setVisibility(View.INVISIBLE);
		}
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setButtonsEnabled(boolean buttonsEnabled) {
		this.buttonsEnabled = buttonsEnabled;
	}

}
