/*
 * Builds each row of a program card list: the current program of a channel appears in one panel,
 * and the next program appears in a second panel below a divider. createHolder runs once for each
 * inflated row. It sizes the panels, sets pixel text sizes, margins and an optional typeface, and
 * caches the views in a ViewHolder stored as the row's tag. getView reuses that holder for
 * recycled rows and, on every call, rebinds texts, colors and the background that marks the
 * selected row and the channel being recorded. Heights and next-program text sizes come from
 * setProgramHeights and setNextTextSizes and are read only when a row is first created.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;

public class ProgramListAdapter3 extends ProgramCardAdapter {
	/**
	 * Pixel sizes for the next-program schedule and title. createHolder is their only reader, so a
	 * change applies only to rows inflated afterwards.
	 */
	private int scheduleTextSize = 10;
	private int nextTitleTextSize = 10;
	/**
	 * Pixel heights of the current-program panel, the whole card and the divider; the next-program
	 * panel gets whatever height remains.
	 */
	private int curProgramHeight = 100;
	private int cellHeight = 200;
	private int dividerHeight = 1;

	/**
	 * Caches the row's views so getView avoids repeated lookups. A field stays null when the
	 * layout lacks that id, and every use checks for null.
	 */
	private static class ViewHolder {
		TextView scheduleText;
		TextView remoteProhibitChannel;
		TextView channelNameText;
		TextView programTitleText;
		TextView genreText;
		TextView descriptionText;
		LinearLayout curProgramView;
		LinearLayout nextProgramView;
		TextView nextProgram;
		TextView nextScheduleText;
		TextView nextTitleText;
	}

	public ProgramListAdapter3(Context context, int resource,
			List<ProgramCardItem> programCardItems) {
		super(context, resource, programCardItems);
	}

	/**
	 * Views missing from the layout are skipped instead of causing a failure, so the same setup
	 * serves layouts that omit some views.
	 */
	protected ViewHolder createHolder(View row) {
		ViewHolder holder = new ViewHolder();

		View v = row.findViewById(R.id.cur_program_view);
		if (null != v) {
			ViewGroup.LayoutParams params = v.getLayoutParams();

			params.height = curProgramHeight;
			v.setLayoutParams(params);
			v.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
		}

		v = row.findViewById(R.id.next_program_view);
		if (null != v) {
			ViewGroup.LayoutParams params = v.getLayoutParams();

			// This is the height left after the current panel and the divider; with the defaults
			// it is 200 - 100 - 1 = 99 px. Callers must keep cellHeight at least curProgramHeight
			// + dividerHeight to get a non-negative height.
			params.height = cellHeight - curProgramHeight - dividerHeight;
			v.setLayoutParams(params);
			v.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
		}

		v = row.findViewById(R.id.card_diver_view);
		if (null != v) {
			ViewGroup.LayoutParams params = v.getLayoutParams();

			// New LinearLayout params are copied from the existing ones so that top and bottom
			// margins can be set on the divider.
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(params);
			llParams.setMargins(0, dividerMargin, 0, dividerMargin);
			v.setLayoutParams(llParams);
		}

		v = row.findViewById(R.id.program_title_text);
		if (null != v) {
			// A zero margin keeps the layout's own params. Otherwise, FrameLayout params carrying
			// the top margin and horizontal centering replace them.
			if (titleTopMargin != 0) {
				ViewGroup.LayoutParams params = v.getLayoutParams();

				FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(params);
				frameParams.setMargins(0, titleTopMargin, 0, 0);
				frameParams.gravity = Gravity.CENTER_HORIZONTAL;
				v.setLayoutParams(frameParams);
			}
		}

		holder.scheduleText = (TextView) row.findViewById(R.id.schedule_text);
		if (null != holder.scheduleText) {
			// All sizes are set in raw pixels. The schedule line and the remote-prohibit label
			// share titleTextSize.
			holder.scheduleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
		}

		holder.remoteProhibitChannel = (TextView) row.findViewById(R.id.remoteprohibit_channel);
		if (null != holder.remoteProhibitChannel) {
			holder.remoteProhibitChannel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
		}

		holder.programTitleText = (TextView) row.findViewById(R.id.program_title_text);
		if (null != holder.programTitleText) {
			holder.programTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, programTitleTextSize);
		}

		holder.channelNameText = (TextView) row.findViewById(R.id.channel_name_text);
		if (null != holder.channelNameText) {
			holder.channelNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, channelNameTextSize);
		}

		holder.genreText = (TextView) row.findViewById(R.id.genre_text);
		if (null != holder.genreText) {
			// The margins are replaced only when at least one of them is nonzero; the text size is
			// applied in both cases.
			if (genreTopMargin != 0 || genreBottomMargin != 0) {
				ViewGroup.LayoutParams params = holder.genreText.getLayoutParams();

				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(params);
				linearParams.setMargins(0, genreTopMargin, 0, genreBottomMargin);
				linearParams.gravity = Gravity.CENTER_HORIZONTAL;
				holder.genreText.setLayoutParams(linearParams);
			}
			holder.genreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, genreTextSize);
		}

		holder.descriptionText = (TextView) row.findViewById(R.id.description_text);
		if (null != holder.descriptionText) {
			holder.descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionTextSize);
		}

		holder.nextTitleText = (TextView) row.findViewById(R.id.next_title_text);
		if (null != holder.nextTitleText) {
			holder.nextTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nextTitleTextSize);
		}

		holder.nextScheduleText = (TextView) row.findViewById(R.id.next_schedule_text);
		if (null != holder.nextScheduleText) {
			// The next-program schedule and its label both use scheduleTextSize from
			// setNextTextSizes.
			holder.nextScheduleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scheduleTextSize);
		}

		holder.nextProgram = (TextView) row.findViewById(R.id.next_program);
		if (null != holder.nextProgram) {
			holder.nextProgram.setTextSize(TypedValue.COMPLEX_UNIT_PX, scheduleTextSize);
		}

		Resources resource = context.getResources();
		AssetManager assets = resource.getAssets();
		// If FontLoader gives no typeface, the layout's font stays. The remote-prohibit label is
		// not given this typeface.
		Typeface typeface = FontLoader.getTypeface(context, assets);
		if (null != typeface) {
			if (null != holder.scheduleText) {
				holder.scheduleText.setTypeface(typeface);
			}
			if (null != holder.channelNameText) {
				holder.channelNameText.setTypeface(typeface);
			}
			if (null != holder.programTitleText) {
				holder.programTitleText.setTypeface(typeface);
			}
			if (null != holder.genreText) {
				holder.genreText.setTypeface(typeface);
			}
			if (null != holder.descriptionText) {
				holder.descriptionText.setTypeface(typeface);
			}

			if (null != holder.nextTitleText) {
				holder.nextTitleText.setTypeface(typeface);
			}

			if (null != holder.nextScheduleText) {
				holder.nextScheduleText.setTypeface(typeface);
			}

			if (null != holder.nextProgram) {
				holder.nextProgram.setTypeface(typeface);
			}
		}

		holder.curProgramView = (LinearLayout) row.findViewById(R.id.cur_program_view);
		holder.nextProgramView = (LinearLayout) row.findViewById(R.id.next_program_view);

		return holder;
	}

	/**
	 * position must be valid for getItems(). A null convertView causes a new row to be inflated
	 * and given a holder; otherwise the holder cached in the tag is reused. For that reason every
	 * visual property below is set on every path, overwriting whatever the recycled row showed
	 * before.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		ProgramCardItem data = getItems().get(position);

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(getLayoutId(), parent, false);

			holder = createHolder(row);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		boolean isRecording = false;
		// A row counts as recording only while ScheduleManager reports recording and the row's
		// channelId exactly equals the active label. If either value is null, the row is not
		// recording.
		if (ScheduleManager.isRecordingState()) {
			String selChannel = data.channelId;
			String activeChannel = ScheduleManager.getActiveLabel();
			if (selChannel != null && activeChannel != null
					&& (selChannel.compareTo(activeChannel) == 0)) {
				isRecording = true;
			}
		}
		// The recording background takes precedence over both the selected and the normal
		// background, while the text colors follow selection only.
		if (selectedPosition == position) {
			if (null != holder.curProgramView) {
				Drawable drawable = (isRecording ? recordingBackground : selectedBackground);
				holder.curProgramView.setBackgroundDrawable(drawable);
			}
			if (null != holder.channelNameText) {
				holder.channelNameText.setTextColor(selectedTextColor);
			}
			if (null != holder.scheduleText) {
				holder.scheduleText.setTextColor(selectedTextColor);
			}
		} else {
			if (null != holder.curProgramView) {
				Drawable drawable = (isRecording ? recordingBackground : normalBackground);
				holder.curProgramView.setBackgroundDrawable(drawable);
			}
			if (null != holder.channelNameText) {
				holder.channelNameText.setTextColor(normalTextColor);
			}
			if (null != holder.scheduleText) {
				holder.scheduleText.setTextColor(normalTextColor);
			}
		}

		if (null != holder.scheduleText) {
			holder.scheduleText.setText(data.timeText);
		}

		String programTitle = data.title;

		// The prohibit label shows only when the item's remoteProhibit is nonzero and FeatureFlags
		// reports channel index 1. For example, remoteProhibit 2 with index 0 keeps the label
		// hidden.
		boolean showProhibit = (data.remoteProhibit != 0);
		if (FeatureFlags.getChannelIndex() != 1) {
			showProhibit = false;
		}

		if (null != holder.remoteProhibitChannel) {
			holder.remoteProhibitChannel.setVisibility((showProhibit) ? View.VISIBLE : View.GONE);
		}
		if (null != holder.programTitleText) {
			// When the label is visible, a leading line break moves the title onto a second line.
			// Concatenating with an empty string turns a null title into the text null.
			if (showProhibit) {
				programTitle = "" + "\n" + programTitle;
			} else {
				programTitle = "" + programTitle;
			}
			holder.programTitleText.setText(programTitle);
		}
		if (null != holder.channelNameText) {
			holder.channelNameText.setText(data.channelName);
		}
		if (null != holder.genreText) {
			holder.genreText.setText(data.genre);
		}
		if (null != holder.descriptionText) {
			holder.descriptionText.setText(data.description);
		}

		if (null != holder.nextTitleText) {
			holder.nextTitleText.setText(data.nextTitle);
		}
		if (null != holder.nextScheduleText) {
			holder.nextScheduleText.setText(data.nextTimeText);
		}

		return row;
	}

	/**
	 * Takes effect only for rows created after this call, because createHolder reads these values
	 * once per row.
	 */
	public void setNextTextSizes(int scheduleTextSize2, int nextTitleTextSize2) {
		scheduleTextSize = scheduleTextSize2;
		nextTitleTextSize = nextTitleTextSize2;
	}

	/**
	 * Like the text sizes, these heights affect only rows inflated later, and cellHeight should
	 * cover the other two so the next-program panel height stays non-negative.
	 */
	public void setProgramHeights(int curProgramHeight2, int cellHeight2, int dividerHeight2) {
		curProgramHeight = curProgramHeight2;
		cellHeight = cellHeight2;
		dividerHeight = dividerHeight2;
	}
}
