/*
 * Binds reservation entries held as ChannelSettings to list rows built from a caller-supplied
 * layout, and caches child views in a holder stored as each row's tag. getView fetches the item
 * and, when both item and holder exist, runs four binders in turn: state icon, title, start and
 * end times, and pay icon. Each binder returns early if its view is missing from the layout, so a
 * layout can leave pieces out. The state icon reads ScheduleManager's recording state and may also
 * look at the next row's item.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.JstDateUtils;

/**
 * 予約一覧を表示します。
 */
public class ReservationListAdapter2 extends ArrayAdapter<ChannelSettings> {

	private int layoutResId;

	private Context context;
	private List<ChannelSettings> items;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 *            アプリケーションコンテキスト。
	 * @param resource
	 *            レイアウトファイルのリソース定数。
	 * @param objects
	 *            表示項目リスト
	 */
	public ReservationListAdapter2(Context context, int resource,
			List<ChannelSettings> objects) {
		super(context, resource, objects);

		this.context = context;
		this.items = objects;

		// Kept for getLayoutResId, which a subclass can override to inflate a different row
		// layout.
		this.layoutResId = resource;
	}

	private static final class ReservationViewHolder {

		TextView title = null;
		TextView startText = null;
		TextView endText = null;
		ImageView stateImage = null;
		ImageView payStateImage = null;
	}

	protected int getLayoutResId() {
		return layoutResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReservationViewHolder holder = null;

		if (convertView == null) {
			// レイアウト情報を取得。
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// コンテントビュー取得。
			convertView = inflater.inflate(getLayoutResId(), parent, false);

			// holder生成。
			holder = createHolder(convertView);

			// holder関連付け。
			convertView.setTag(holder);
		} else {
			// holder取り出し。
			holder = (ReservationViewHolder) convertView.getTag();
		}


		// 項目取り出し。
		ChannelSettings item = getItem(position);

		// A null item, or a recycled view with no tag, leaves the row as it was inflated or last
		// bound.
		if (item != null && holder != null) {

			// ステータスアイコン。
			bindStateImage(item, holder, position);

			// タイトルテキスト。
			bindTitle(item, holder);

			// 予約時間テキスト。
			bindTimeSchedule(item, holder);

			//有料アイコン
			bindPayState(item, holder);

		}

		return convertView;
	}

	/**
	 * holder生成。
	 *
	 * @param root
	 *            ビューツリーのルート。
	 * @return holder。
	 */
	protected ReservationViewHolder createHolder(View root) {
		ReservationViewHolder holder = new ReservationViewHolder();

		// ステータスアイコン。
		holder.stateImage = (ImageView) root.findViewById(R.id.state_image);
		// タイトル。
		holder.title = (TextView) root.findViewById(R.id.title_text);
		// 予約時刻。
		holder.startText = (TextView) root
				.findViewById(R.id.time_schedule_start_text);
		holder.endText = (TextView) root
				.findViewById(R.id.time_schedule_end_text);

		holder.endText = (TextView) root
				.findViewById(R.id.time_schedule_end_text);
		//有料アイコン
		holder.payStateImage= (ImageView)root.findViewById(R.id.pay_state_image);

		return holder;
	}

	/**
	 * タイトルテキスト。
	 *
	 * @param item
	 * @param holder
	 */
	protected void bindTitle(ChannelSettings item, ReservationViewHolder holder) {
		if (holder.title == null) {
			return;
		}

		holder.title.setText(item.getName());
	}

	/**
	 * ステータスアイコン。
	 *
	 * @param item
	 * @param holder
     * @param index
	 */
	protected void bindStateImage(ChannelSettings item, ReservationViewHolder holder, int index) {
		if (holder.stateImage == null) {
			return;
		}

		//項目分のアイコンリソース。
		String iconName = item.getIconName();

		//予約録画中状態チェック
		boolean _isNowRecording = ScheduleManager.isRecordingState();
		// While recording, the row is marked in three cases. First, there are two active entries
		// and this item's nonzero table id equals getActiveDuration(). Second, there are zero
		// active entries, the table id matches, and activeId lies in [sortKey, groupId) or this is
		// row 0. Third, there are zero active entries, the next row's table id matches, and
		// activeId lies within this row's range. Any other active count gives false.
		if (_isNowRecording) {
			int activeCount = ScheduleManager.getActiveCount();
			if (activeCount == 2 && item.getTableId() != 0 &&
					ScheduleManager.getActiveDuration() == item.getTableId()) {
				_isNowRecording = true;
			} else if (activeCount == 0) {
				if (item.getTableId() != 0 &&
						ScheduleManager.getActiveDuration() == item.getTableId()) {
					//先頭項目、または開始～終了の範囲内なら録画中
					int activeId = ScheduleManager.getActiveId();
					// The end is exclusive: with sortKey 1000 and groupId 2000, activeId 1500
					// marks the row and 2000 does not. Row 0 is marked regardless of the range.
					if ((activeId >= item.getSortKey() && activeId < item.getGroupId()) || (index == 0)) {
						_isNowRecording = true;
					} else {
						_isNowRecording = false;
					}
				} else {
					//次の項目のIDが一致する場合のみ、開始～終了の範囲内なら録画中
					ChannelSettings nextItem = null;
					ChannelSettings basisItem = item;
					int count = this.getCount();
					// The last row has no next item, so in this branch it can only be false.
					if (count > index+1) {
						nextItem = this.getItem(index+1);
					}

					if (nextItem != null && nextItem.getTableId() != 0 &&
							ScheduleManager.getActiveDuration() == nextItem.getTableId()) {
						int activeId = ScheduleManager.getActiveId();
						if (activeId >= basisItem.getSortKey() && activeId < basisItem.getGroupId()) {
							_isNowRecording = true;
						} else {
							_isNowRecording = false;
						}
					}else {
						_isNowRecording = false;
					}
				}
			} else {
				_isNowRecording = false;
			}
		}
		else {
			_isNowRecording = false;
		}

		// アイコン表示設定。
		if (_isNowRecording) {
			holder.stateImage.setImageResource(R.drawable.status_rec);
			holder.stateImage.setVisibility(View.VISIBLE);
		} else if (iconName != ReservationUtil.noValue) {
			holder.stateImage.setImageResource(R.drawable.status_reserved);
			holder.stateImage.setVisibility(View.VISIBLE);
		} else {
			holder.stateImage.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * 予約時刻。
	 *
	 * @param item
	 * @param holder
	 */
	protected void bindTimeSchedule(ChannelSettings item,
			ReservationViewHolder holder) {
		if (holder.startText == null) {
			return;
		}

		// sortKey and groupId are treated as seconds and widened to milliseconds through a long
		// multiplier, so large second counts do not overflow int.
		long startMs = item.getSortKey() * 1000L;
		long endMs = item.getGroupId() * 1000L;

		// 00:00形式。
		String startStr = "";
		String endStr = "";

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat format = JstDateUtils.createJstFormat("HH:mm");

		// 開始時刻。
		if (startMs != 0) {
			// Rounds to the nearest minute before formatting as HH:mm. For example, 150 seconds is
			// 2.5 minutes, which rounds to 3, so the next minute is shown. A zero value leaves the
			// text empty.
			cal.setTimeInMillis(Math.round(startMs / 60000.0) * 60000);
			startStr = format.format(cal.getTime());
		}
		// 終了時刻。
		if (endMs != 0) {
			cal.setTimeInMillis(Math.round(endMs / 60000.0) * 60000);
			endStr = format.format(cal.getTime());
		}

		holder.startText.setText(startStr);
		holder.endText.setText(endStr);
	}

	/**
	 * The pay icon shows when getFlagI() is nonzero; otherwise it is GONE and takes no space.
	 */
	protected void bindPayState(ChannelSettings item,
			ReservationViewHolder holder){
		if(holder.payStateImage == null)
			return;

		//有料アイコン
		if(item.getFlagI() != 0)
			holder.payStateImage.setVisibility(View.VISIBLE);
		else
			holder.payStateImage.setVisibility(View.GONE);

	}
}
