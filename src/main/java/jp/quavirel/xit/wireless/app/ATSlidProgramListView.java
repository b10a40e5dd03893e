/*
 * Provides a LinearLayout with a list adapter for programme rows. Each row shows a title, a start
 * and an end time as 24-hour HH:mm, and two icons that mark the programme as recorded or reserved.
 * ProgramItem holds the data for one row, with its times in seconds since the epoch.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import jp.quavirel.lucastation.wireless.app.R;

public class ATSlidProgramListView extends LinearLayout {
	public ProgramAdapter programAdapter = null;
	public Context context;

	public ATSlidProgramListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	private class ProgramAdapter extends ArrayAdapter<ProgramItem> {
		private LayoutInflater inflater;
		private int resourceId;

		protected ProgramAdapter() {
			super(null, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProgramItem programItem = getItem(position);

			// Recycled rows are reused as they are, so every field below is set again on each
			// call.
			if (convertView == null)
				convertView = inflater.inflate(resourceId, null);

			TextView programTitleTextView = (TextView) convertView.findViewById(R.id.programlist_adapter_title_textview);

			programTitleTextView.setText(programItem.title);

			TextView startTimeTextView = (TextView) convertView.findViewById(R.id.programlist_adapter_starttime_textview);
			// Seconds are multiplied by 1000 as a long and shown in the device's default time
			// zone. Example: a start of 3600 s in a UTC zone shows 01:00.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(programItem.startTime * 1000); // startTime is in seconds
			String startTime02d = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			startTimeTextView.setText(startTime02d);

			TextView endTimeTextView = (TextView) convertView.findViewById(R.id.programlist_adapter_endtime_textview);
			Calendar cal2 = Calendar.getInstance();
			cal2.setTimeInMillis(programItem.endTime * 1000); // endTime is in seconds
			String endTime02d = String.format("%02d:%02d", cal2.get(Calendar.HOUR_OF_DAY), cal2.get(Calendar.MINUTE));
			endTimeTextView.setText(endTime02d);

			// Record
			ImageView imageView = (ImageView) convertView.findViewById(R.id.program_list_adapter_record_imageview);
			// INVISIBLE rather than GONE keeps the icon's space in the row, and both branches
			// reset a recycled row.
			if (programItem.recorded) {
				imageView.setVisibility(VISIBLE);
			} else {
				imageView.setVisibility(INVISIBLE);
			}

			// Reserve
			imageView = (ImageView) convertView.findViewById(R.id.program_list_adapter_reserve_imageview);
			if (programItem.reserved) {
				imageView.setVisibility(VISIBLE);
			} else {
				imageView.setVisibility(INVISIBLE);
			}

			return convertView;
		}

	}

	private class ProgramItem {
		public String title;
		/**
		 * Seconds, not milliseconds; getView converts them.
		 */
		public long startTime;
		public long endTime;
		public boolean recorded;
		public boolean reserved;
	}
}
