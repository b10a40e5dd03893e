/*
 * Binds a list of ChannelData to rows that each hold a CheckedTextView. Each row shows the channel
 * number and name, and only the row whose index equals selectedPosition is checked. getView
 * inflates a row only when no recycled view is given and stores the text view in a ViewHolder tag,
 * so recycled rows skip the lookup. Callers move the check with setSelectedPosition, and the
 * change shows when rows are next bound.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.ChannelData;

public class ItemListAdapter extends ArrayAdapter<ChannelData> {
    private int layoutResource = 0;
    private Context context = null;
    /**
     * Index of the checked row; it starts at 0, so the first row is checked until it is set.
     */
    private int selectedPosition = 0;
    private List<ChannelData> items;

    public ItemListAdapter(
            Context context,
            int layoutResource,
            List<ChannelData> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResource, parent, false);
            viewHolder = createViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // Reads from the list passed to the constructor. A null entry, or one with no channel ID,
        // leaves the row's previous text in place, which on a recycled view is another item's
        // label.
        ChannelData data = items.get(position);
        if (data != null && data.getChannelId() != null) {
            String channelNo = data.getChannelNumber();
            String channelName = data.getChannelName();
            viewHolder.titleView.setText(channelNo + " " + channelName);
        }

        // Set on every bind, not only when the row is created, so a recycled row drops the check
        // of the item it showed before. With selectedPosition 2, row 2 is checked and rows 0, 1
        // and 3 are not.
        viewHolder.titleView.setChecked(selectedPosition == position);

        return view;
    }

    /**
     * Only stores the index and does not request a redraw; visible rows change when getView binds
     * them again.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.titleView = (CheckedTextView)view.findViewById(R.id.text_view_title);
        return viewHolder;
    }

    static private class ViewHolder {
        CheckedTextView titleView;
    }
}
