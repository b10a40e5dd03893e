/*
 * Shows a list of strings as single-choice rows. Each row's CheckedTextView gets its string, and
 * only the row whose index equals selectedPosition is checked and shows the radio-on drawable. Row
 * views are reused through a ViewHolder kept in the view tag, so inflation and findViewById happen
 * once for each created row. setSelectedPosition only stores the index, and rows reflect it the
 * next time getView binds them.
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

public class StringListAdapter extends ArrayAdapter<String> {
    private int layoutResource = 0;
    private Context context = null;
    /**
     * Defaults to 0, so the first row shows as selected until it is changed.
     */
    private int selectedPosition = 0;
    private List<String> items;

    public StringListAdapter(
            Context context,
            int layoutResource,
            List<String> items) {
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

        // A null string leaves the text already on the view, which on a recycled row belongs to
        // another item.
        String data = items.get(position);
        if (data != null) {
            viewHolder.titleView.setText(data);
        }

        // The checked state and the drawable are both set on every bind, so a recycled row loses
        // the previous item's selection. With selectedPosition 1, only row 1 gets radio_button_on.
        viewHolder.titleView.setChecked(selectedPosition == position);
        if (selectedPosition == position) {
            viewHolder.titleView.setCheckMarkDrawable(R.drawable.radio_button_on);
        } else {
            viewHolder.titleView.setCheckMarkDrawable(R.drawable.radio_button_off);
        }

        return view;
    }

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
