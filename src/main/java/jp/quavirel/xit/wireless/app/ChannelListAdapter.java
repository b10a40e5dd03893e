/*
 * Renders channel rows on top of ProgramAdapter and reuses row views through a holder stored as
 * each row's tag. Each row gets an icon driven by item.isFavorite(), a recording mark when
 * ScheduleManager reports recording on that row's channel, title and subtitle text, and a
 * remote-prohibit label gated by DeviceModeConfig. Every constructed adapter joins a weak static
 * set, so refresh() can redraw all live instances at once.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ProgramAdapter;

public class ChannelListAdapter extends ProgramAdapter {
	// The live adapters, redrawn together by refresh().
	private static final java.util.Set<ChannelListAdapter> adapters = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<ChannelListAdapter, Boolean>());

	public ChannelListAdapter(Context context, int resource,
			List<ChannelData> objects) {
		super(context, resource, objects);
		adapters.add(this);
	}

	/**
	 * Calls notifyDataSetChanged on each live adapter, so every visible row is rebound through
	 * getView.
	 */
	public static void refresh() {
		for (ChannelListAdapter adapter : adapters) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Optional font for title and subtitle; while it is null, rows keep whatever font they already
	 * have.
	 */
	private Typeface typeface = null;

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ChannelViewHolder holder = null;
		if (convertView == null) {
			// The value of isSelected() is used as the row layout resource; the holder is built
			// once here and reused whenever this view is recycled.
			convertView = inflater.inflate(isSelected(), parent, false);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ChannelViewHolder) convertView.getTag();
		}

		ChannelData item = isFavorite().get(position);
		if (item.isFavorite()) {
			holder.icon.setImageResource(R.drawable.ic_nowwatching);
		} else {
			holder.icon.setImageDrawable(null);
		}

        boolean recording = false;
        // A row is marked only while recording is active and its channel id string equals the
        // active label; a null on either side leaves the mark hidden.
        if (ScheduleManager.isRecordingState()) {
            String chNo = item.getChannelId();
            String activeId = ScheduleManager.getActiveLabel();
            if (chNo != null && activeId != null && chNo.compareTo(activeId) == 0) {
                recording = true;
            }
        }
        if (recording) {
        	holder.recordingImage.setVisibility(View.VISIBLE);
        } else {
        	// INVISIBLE rather than GONE keeps the mark's space, so row text does not shift when
        	// recording starts or stops.
        	holder.recordingImage.setVisibility(View.INVISIBLE);
        }	
		if (typeface != null) {
			holder.titleText.setTypeface(typeface);
			holder.subtitleText.setTypeface(typeface);
		}
		
		holder.titleText.setText(item.getUserData());
		
		// For channel number 4 and name News, the subtitle reads "4 News".
		holder.subtitleText.setText(item.getChannelNumber() + " " + item.getChannelName());
		
	    boolean prohibitFlag = (item.getRemoteProhibit() != 0);
	    // The label can show only when the item's remote-prohibit value is nonzero and
	    // DeviceModeConfig.getChannelIndex() returns 1; any other index forces it off.
	    if(DeviceModeConfig.getChannelIndex() != 1)
	    	prohibitFlag = false;

	    // Layouts without the remoteprohibit_channel view leave the field null, so this step is
	    // skipped; GONE removes the label's space when it is hidden.
	    if(holder.prohibitText != null)
	    	holder.prohibitText.setVisibility(prohibitFlag ? View.VISIBLE : View.GONE);
		return convertView;
	}


	private ChannelViewHolder createViewHolder(View convertView) {
		ChannelViewHolder holder = new ChannelViewHolder();

		holder.icon = (ImageView) convertView.findViewById(R.id.icon);
		holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
		holder.subtitleText = (TextView) convertView
				.findViewById(R.id.subtitle_text);
		holder.recordingImage = (ImageView) convertView.findViewById(R.id.recording_image);
		holder.prohibitText = (TextView)convertView.findViewById(R.id.remoteprohibit_channel);
		
		return holder;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById; createViewHolder fills it
	 * and it is stored as the row view's tag.
	 */
	private static class ChannelViewHolder {

		ImageView icon;
		TextView titleText;
		TextView subtitleText;
		ImageView recordingImage;
		TextView prohibitText;
	}
	
	
}
