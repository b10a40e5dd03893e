/*
 * Binds ChannelData items to list rows inflated from the layout id given at construction. Each row
 * shows a now-watching icon when the entry's favorite flag is set, the user data as its title and
 * the channel name as its subtitle. The list passed in is the same one given to ArrayAdapter and
 * is read back through isFavorite, so changes to it, such as getChannelId clearing every flag,
 * show on the next bind.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;

public class ProgramAdapter extends ArrayAdapter<ChannelData>
{
	private Context context;

	private List<ChannelData> items;

	private int layoutResId;

	public ProgramAdapter(final Context context, final int layoutResourceId, final List<ChannelData> items)
	{
		super(context, layoutResourceId, items);
		this.context = context;
		this.items = items;
		this.layoutResId = layoutResourceId;
	}

	// Context getter method
	@Override
	public Context getContext()
	{
		return this.context;
	}

	// Cell ressource getter method
	public int isSelected()
	{
		// getView inflates this layout id for new rows.
		return this.layoutResId;
	}

	// Data List getter method
	public List<ChannelData> isFavorite()
	{
		return this.items;
	}

	// clears the favorite flag of every entry in the list
	public void getChannelId()
	{
		for (final ChannelData cd : this.items)
		{
			cd.setFavorite(false);
		}
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		ViewHolder holder;
		View v = convertView;
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		// Only a freshly inflated row gets a new holder; recycled rows reuse the holder stored in
		// their tag.
		if (v == null)
		{
			v = inflater.inflate(this.isSelected(), parent, false);
			holder = this.createViewHolder(v);
			v.setTag(holder);
		}
		holder = (ViewHolder)v.getTag();

		final ChannelData userData = this.isFavorite().get(position);
		final boolean isChecked=userData.isFavorite();
		// The icon is cleared explicitly because a recycled row may still show the previous
		// entry's icon.
		if (isChecked)
		{
			holder.icon.setImageResource(R.drawable.ic_nowwatching);
		} else
		{
			holder.icon.setImageDrawable(null);
		}

		holder.title.setText(userData.getUserData());
		holder.subtitle.setText(userData.getChannelName());

		return v;
	}

	private ViewHolder createViewHolder(final View v)
	{
		final ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView)v.findViewById(R.id.icon);
		holder.title = (TextView)v.findViewById(R.id.title_text);

		holder.subtitle = (TextView)v.findViewById(R.id.subtitle_text);
		return holder;
	}

	private static class ViewHolder
	{
		ImageView icon;

		TextView title;

		TextView subtitle;
	}
}
