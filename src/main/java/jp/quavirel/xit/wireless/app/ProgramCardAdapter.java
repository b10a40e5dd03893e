/*
 * Renders ProgramCardItem entries as cards in an adapter view. Each row's views are found once in
 * createViewHolder, which also fixes their padding, margins, pixel text sizes and font, and the
 * holder is kept in the view's tag for reuse. getView then fills the texts and picks the card
 * background and text colors. It bases them on the selected position and on whether the item's
 * channel matches the one ScheduleManager reports as recording. Values from setTextSizes and
 * setSpacings are read only when a holder is created, so they reach views inflated after the call
 * but not recycled ones.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;

public class ProgramCardAdapter extends ArrayAdapter<ProgramCardItem> {
	/**
	 * Position drawn as selected; the starting value -1 matches no row.
	 */
	protected int selectedPosition = -1;
	protected Context context;
	/**
	 * The same list handed to ArrayAdapter; getView reads rows from it directly.
	 */
	protected List<ProgramCardItem> items;
	protected Drawable normalBackground;
	protected Drawable selectedBackground;
	protected Drawable recordingBackground;
	protected int layoutId;
	/**
	 * These sizes and the spacings below are pixels, because they go to setTextSize with
	 * COMPLEX_UNIT_PX and to setPadding and setMargins.
	 */
	protected int titleTextSize = 12;
	protected int programTitleTextSize = 16;
	protected int channelNameTextSize = 12;
	protected int genreTextSize = 12;
	protected int descriptionTextSize = 12;
	protected int selectedTextColor;
	protected int normalTextColor;

	protected int horizontalPadding = 4;
	protected int verticalPadding = 4;
	protected int dividerMargin = 0;
	protected int titleTopMargin = 0;
	protected int genreTopMargin = 0;
	protected int genreBottomMargin = 0;

	public ProgramCardAdapter(Context context, int itemLayoutId,
			List<ProgramCardItem> item) {
		super(context, itemLayoutId, item);
		this.context = context;
		this.items = item;
		this.layoutId = itemLayoutId;
		normalBackground = context.getResources().getDrawable(
				R.drawable.flick_card_shape);
		selectedBackground = context.getResources().getDrawable(
				R.drawable.flick_card_select_shape);
		recordingBackground = context.getResources().getDrawable(
				R.drawable.flick_card_recording_shape);
		selectedTextColor = Color.WHITE;
		// Opaque gray used for the texts of unselected rows.
		normalTextColor = 0xFF969696;
	}

	/**
	 * schedule sets the size of both the schedule text and the remote-prohibit text, stored in
	 * titleTextSize; title sets the program title size.
	 */
	public void setTextSizes(int schedule, int title, int channel, int genre,
			int description) {
		titleTextSize = schedule;
		programTitleTextSize = title;
		channelNameTextSize = channel;
		genreTextSize = genre;
		descriptionTextSize = description;
	}

	/**
	 * Stored only, and applied to holders created after this call.
	 */
	public void setSpacings(int hp, int vp, int dividerMargin,
			int titleTopMargin, int genreTopMargin, int genreBottomMargin) {
		this.horizontalPadding = hp;
		this.verticalPadding = vp;
		this.dividerMargin = dividerMargin;
		this.titleTopMargin = titleTopMargin;
		this.genreTopMargin = genreTopMargin;
		this.genreBottomMargin = genreBottomMargin;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProgramCardItem item = getItems().get(position);
		ViewHolder holder;

		// A view is inflated only when there is none to recycle; otherwise the holder in its tag
		// is reused, so holder setup runs once per view.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(getLayoutId(), parent, false);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 予約録画中の放送局
		boolean isRecordingChannel = false;
		// The channel counts as recording only while ScheduleManager reports the recording state.
		// It also needs the item's channelId to equal the active label, with neither null.
		if (ScheduleManager.isRecordingState()) {
			String recordingChId = item.channelId;
			String currentChId = ScheduleManager.getActiveLabel();
			if (recordingChId != null
					&& currentChId != null
					&& recordingChId.compareTo(currentChId) == 0) {
				isRecordingChannel = true;
			}
		}

		// The recording background takes precedence over both the selected and the normal one, so
		// on a recording channel selection changes only the text colors of the channel name and
		// the schedule text.
		if(selectedPosition == position) {
			if (holder.cardRoot != null) {
				Drawable drawable;
				if (isRecordingChannel) {
					drawable = recordingBackground;
				} else {
					drawable = selectedBackground;
				}
				holder.cardRoot.setBackgroundDrawable(drawable);
			}
			if (holder.channelNameText != null) {
				holder.channelNameText.setTextColor(selectedTextColor);
			}
			if (holder.scheduleText != null) {
				holder.scheduleText.setTextColor(selectedTextColor);
			}
		} else {
			if (holder.cardRoot != null) {
				Drawable drawable;
				if (isRecordingChannel) {
					drawable = recordingBackground;
				} else {
					drawable = normalBackground;
				}
				holder.cardRoot.setBackgroundDrawable(drawable);
			}
			if (holder.channelNameText != null) {
				holder.channelNameText.setTextColor(normalTextColor);
			}
			if (holder.scheduleText != null) {
				holder.scheduleText.setTextColor(normalTextColor);
			}
		}
		boolean remoteProhibit = (item.remoteProhibit != 0);
		// The prohibit marker shows only when DeviceModeConfig.getChannelIndex() is 1 and the
		// item's remoteProhibit is non-zero.
		if (DeviceModeConfig.getChannelIndex() != 1) {
			remoteProhibit = false;
		}
		if (holder.scheduleText != null) {
			holder.scheduleText.setText(item.timeText);
		}
		if (holder.remoteProhibitText != null) {
			holder.remoteProhibitText.setVisibility(remoteProhibit ? View.VISIBLE : View.GONE);
		}

		if (holder.programTitleText != null) {
			String title = "";
			// A leading newline pushes the title down one line while the marker is shown.
			if (remoteProhibit) {
				title += "\n";
			}
			title += item.title;
			holder.programTitleText.setText(title);
		}
		if (holder.channelNameText != null) {
			holder.channelNameText.setText(item.channelName);
		}
		if (holder.genreText != null) {
			holder.genreText.setText(item.genre);
		}
		if (holder.descriptionText != null) {
			holder.descriptionText.setText(item.description);
		}
		return convertView;
	}

	@Override
	public Context getContext() {
		return context;
	}

	protected int getLayoutId() {
		return layoutId;
	}

	protected List<ProgramCardItem> getItems() {
		return items;
	}

	protected ProgramCardAdapter.ViewHolder createViewHolder(View itemView) {
		ViewHolder holder = new ViewHolder();
		// Left and right padding take horizontalPadding, top takes verticalPadding, and bottom is
		// always 0.
		itemView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);

		View diverView = itemView.findViewById(R.id.card_diver_view);
		if (diverView != null) {
			ViewGroup.LayoutParams paramsp = diverView.getLayoutParams();
			// The new params are copied from the existing ones, so width and height are kept and
			// only the top and bottom margins change.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					paramsp);
			params.setMargins(0, dividerMargin, 0, dividerMargin);
			diverView.setLayoutParams(params);
		}
		// タイトル
		View titleView = itemView.findViewById(R.id.program_title_text);
		if (titleView != null) {
			ViewGroup.LayoutParams paramsp = titleView.getLayoutParams();
			// The title gets FrameLayout params carrying the top margin and horizontal centering
			// in place of its previous layout params.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					paramsp);
			params.setMargins(0, titleTopMargin, 0, 0);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			titleView.setLayoutParams(params);
		}

		holder.scheduleText = (TextView) itemView
				.findViewById(R.id.schedule_text);
		if (holder.scheduleText != null) {
			holder.scheduleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					titleTextSize);
		}
		holder.remoteProhibitText = (TextView) itemView
				.findViewById(R.id.remoteprohibit_channel);
		if (holder.remoteProhibitText != null) {
			holder.remoteProhibitText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					titleTextSize);
		}
		holder.programTitleText = (TextView) itemView
				.findViewById(R.id.program_title_text);
		if (holder.programTitleText != null) {
			holder.programTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					programTitleTextSize);
		}
		holder.channelNameText = (TextView) itemView
				.findViewById(R.id.channel_name_text);
		if (holder.channelNameText != null) {
			holder.channelNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					channelNameTextSize);
		}
		holder.genreText = (TextView) itemView.findViewById(R.id.genre_text);
		if (holder.genreText != null) {
			// Genre margins and bottom-center gravity are applied only when a genre margin is
			// non-zero; otherwise the layout's own params stay.
			if ((genreTopMargin != 0) || (genreBottomMargin != 0)) {
				ViewGroup.LayoutParams paramsp = holder.genreText
						.getLayoutParams();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						paramsp);
				params.setMargins(0, genreTopMargin, 0, genreBottomMargin);
				params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				holder.genreText.setLayoutParams(params);
			}
			holder.genreText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					genreTextSize);
		}
		holder.descriptionText = (TextView) itemView
				.findViewById(R.id.description_text);
		if (holder.descriptionText != null) {
			holder.descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					descriptionTextSize);
		}

		// フォント変更
		Typeface typeface = FontLoader.getTypeface(context, context.getResources().getAssets());
		// Without a typeface from FontLoader the views keep the layout's font; the remote-prohibit
		// text is not given the typeface in either case.
		if (typeface != null) {
			if (holder.scheduleText != null) {
				holder.scheduleText.setTypeface(typeface);
			}
			if (holder.channelNameText != null) {
				holder.channelNameText.setTypeface(typeface);
			}

			if (holder.programTitleText != null) {
				holder.programTitleText.setTypeface(typeface);
			}
			if (holder.genreText != null) {
				holder.genreText.setTypeface(typeface);
			}
			if (holder.descriptionText != null) {
				holder.descriptionText.setTypeface(typeface);
			}
		}

		// cardRoot is null when the layout has no card_root_view, and getView checks for that
		// before setting a background.
		holder.cardRoot = (LinearLayout) itemView
				.findViewById(R.id.card_root_view);
		return holder;
	}

	public void setSelectedPosition(int selectedPosition) {
		// Redraws through notifyDataSetChanged only when the position actually changes.
		if (this.selectedPosition != selectedPosition) {
			this.selectedPosition = selectedPosition;
			notifyDataSetChanged();
		}
	}

	/**
	 * Caches one row's views so getView avoids repeated findViewById; a field stays null when the
	 * layout lacks its id.
	 */
	private static class ViewHolder {
		TextView scheduleText;
		TextView remoteProhibitText;
		TextView channelNameText;
		TextView programTitleText;
		TextView genreText;
		TextView descriptionText;
		LinearLayout cardRoot;
	}
}
