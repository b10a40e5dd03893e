/*
 * Binds recorded programs to list rows. Each row's string key is looked up in a position map and a
 * per-day group map, both taken from the RecordedContentManager singleton at construction. getView
 * inflates or recycles a row, rebinds its button listener and requests a thumbnail when the row's
 * record changes. It then runs the bind methods for state, text, icons, month header and month
 * footer, and shows checked-state highlighting once a ListView is set. Thumbnails arrive
 * separately through setThumbnail, which relies on per-row ViewHolder state. Month grouping
 * compares the creation times of neighbouring rows, converted from seconds to milliseconds, and
 * updateMonthHeader keeps a shared header view in step with the scroll position.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.GenreUtils;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.TunerCommands;

public class RecordedProgramAdapter extends ArrayAdapter<String> {
	private Context context;
	private int itemLayoutId;
	private List<String> itemKeys;
	/**
	 * Records grouped under the Integer day key held in a ContentPosition. A position's index
	 * addresses one entry in that day's LinkedList.
	 */
	private LinkedHashMap<Integer, LinkedList<RecordedContent2>> itemsByGroup;
	/**
	 * Maps each row key to its day and index within itemsByGroup. A key missing here produces a
	 * row with no record data bound.
	 */
	private LinkedHashMap<String, RecordedContentManager.ContentPosition> itemLocations = null;
	/**
	 * True selects short date formats and INVISIBLE empty state icons. False selects full-year
	 * dates and GONE icons.
	 */
	private boolean shortDate = true;
	private ListView listView = null;
    /**
     * Shared month header outside the rows. While it is null, isDayStart returns false and
     * updateMonthHeader does nothing.
     */
    private View monthHeaderView = null;
	private boolean buttonsDisabled = false;
	
	public RecordedProgramAdapter(Context context, int layoutId, List<String> keys) {
		super(context, layoutId, keys);
		this.context = context;
		this.itemLayoutId = layoutId;
		this.itemKeys = keys;
		// Both maps are fetched once here, and getItemAt reads them on every call.
		itemsByGroup = RecordedContentManager.getInstance().getRecordsByDay();
		itemLocations = RecordedContentManager.getInstance().getPositions();
	}
	
	private String getNumberFormat() {
		return context.getString(R.string.label_program_number_format);
	}
	
	private String getMonthFormat() {
		// Prefixed with a full-width space, the same as the before-2000 label in formatMonthLabel.
		return "　" + context.getString(R.string.label_program_month_format);
	}
	/**
	 * Takes seconds. A time earlier than the cleared JST calendar set to year 2000, month 0
	 * (January), day 1 gets a fixed label instead of a formatted month. For example, sec 0 takes
	 * that branch.
	 */
	private String formatMonthLabel(long sec) {
		Calendar cal = JstDateUtils.getClearedJstCalendar();
		cal.set(2000, 0, 1);
		long min2000 = cal.getTimeInMillis();
		long ts = sec * 1000;
		if (min2000 > ts) {
			return "　" + context.getString(R.string.label_program_month_before_2000);
		}
		return JstDateUtils.formatTime(getMonthFormat(), sec * 1000);
	}
	
	private int getItemLayoutId() {
		return itemLayoutId;
	}
	
	public List<String> getItemKeys() {
		return itemKeys;
	}
	
	
	/**
	 * Read while binding, so the change affects rows only as they are next bound.
	 */
	public void setShortDate(boolean shortDate) {
		this.shortDate = shortDate;
	}
	
	public void setMonthHeaderView(View monthView) {
	    this.monthHeaderView = monthView;
	}
	
	/**
	 * Resolves position to key, key to ContentPosition, then day list and index. Returns null for
	 * an unknown key, a missing day list, an index past the list's end, or any exception, so every
	 * caller must check for null.
	 */
	private RecordedContent2 getItemAt(int position) {
		try {
			String key = getItem(position);
			RecordedContentManager.ContentPosition pos = itemLocations.get(key);
			if (pos == null) {
				return null;
			}
			int innerPosition = pos.getIndex();
			LinkedList<RecordedContent2> items = itemsByGroup.get(pos.getDay());
			if (items == null || items.size() <= innerPosition) {
				return null;
			}
			RecordedContent2 rec = items.get(innerPosition);
			return rec;
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;
		// A new row gets a ViewHolder stored as its tag, and a recycled row reuses it. Every bind
		// step below must therefore overwrite whatever a previous record left.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(getItemLayoutId(), parent, false);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
			convertView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Detailボタン
		if (holder.infoButton != null) {
			// The listener is replaced on every bind because a recycled row may now show a
			// different position. It forwards the click to the ListView with the button's id, so
			// the item click handler can tell the button from the row.
			holder.infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((ListView) parent).performItemClick(view, position, view.getId());
				}
			});
			if (buttonsDisabled) {
				holder.infoButton.setEnabled(false);
			} else {
				holder.infoButton.setEnabled(true);
			}
		}
		// 録画Bindデータのセットアップ
		RecordedContent2 rec = getItemAt(position);
		if (rec != null && holder != null) {
			if (holder.thumbnailView != null) {
				// A new object id, from a fresh or recycled row, clears the image and sends a
				// request whose thumbnail setThumbnail applies later. Rebinding the same record
				// marks it loaded and sends nothing.
				if (!rec.getObjectId().equals(holder.thumbnailKey)) {
					holder.thumbnailKey = rec.getObjectId();
					holder.thumbnailLoaded = false;
				} else {
					holder.thumbnailLoaded = true;
				}
				if (!holder.thumbnailLoaded) {
					holder.thumbnailView.setImageBitmap(null);
					TunerCommands.sendContentObjectId(null, rec.getObjectId());
					String tableId = rec.getChannelTableId();
					// The channel is looked up by table id across all lists. When found, its
					// broadcast type and service id are kept in the holder; otherwise the holder's
					// old values remain.
					ChannelData chd = ChannelBroadcastListManager.getInstance().findChannelInAllLists(tableId);
					if (chd != null) {
						holder.channelNumber = chd.getBroadcastType();
						holder.channelCode = chd.getServiceId();
					}					
				}
			} else {
				holder.thumbnailKey = rec.getObjectId();
			}
			// 視聴済み等の状態
			bindViewingState(rec, holder);
			// タイトル
			bindTitle(rec, holder);
			// 日付
			bindDate(rec, holder);
			// 時刻
			bindTime(rec, holder);
			// 番組時間
			bindDuration(rec, holder);
			// 録画済み等の状態表示
			bindRecordedState(rec, holder);
			// 保護の有無
			bindProtection(rec, holder);
			// 有料番組であることの表示
			bindPayState(rec, holder);
			// 月のヘッダ
			bindMonthHeader(position, rec, holder);
			// その月の残り件数の表示と制御
			bindMoreView(parent, position, rec, holder);
		}
		// The highlight follows the ListView's checked state and is skipped until setListView is
		// called. Both branches set a background, so a recycled row loses any old highlight.
		ListView listView = this.listView;
		if (listView != null) {
			boolean selected = listView.isItemChecked(position);
			if (selected) {
				convertView.setBackgroundResource(R.color.highlightblueoverlay);
			} else {
				convertView.setBackgroundResource(R.color.transparent);
			}
			convertView.setSelected(selected);
		}
		return convertView;
	}
	/**
	 * Any id missing from the layout leaves its field null, and the matching bind method then
	 * returns early. Layouts that lack some views still bind.
	 */
	protected ViewHolder createViewHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.thumbnailView = (ImageView)view.findViewById(R.id.thumb_image);
		holder.viewingStateView = (ImageView)view.findViewById(R.id.viewing_state_image);
		holder.titleView = (TextView)view.findViewById(R.id.text_view_title);
		holder.dateView = (TextView)view.findViewById(R.id.text_view_date);
		holder.timeView = (TextView)view.findViewById(R.id.text_view_time);
		holder.durationView = (TextView)view.findViewById(R.id.text_view_duration);
		holder.recordedStateView = (ImageView)view.findViewById(R.id.recorded_state_image);
		holder.protectionView = (ImageView)view.findViewById(R.id.protection_image);
		holder.payStateView = (ImageView)view.findViewById(R.id.pay_state_image);
		holder.infoButton = view.findViewById(R.id.info_button);
		
		holder.monthView = view.findViewById(R.id.month_view);
		holder.monthText = (TextView)view.findViewById(R.id.month_text);
		holder.sizeText = (TextView)view.findViewById(R.id.size_text);
		holder.moreView = view.findViewById(R.id.more_view);
		
		return holder;
	}
	
	/**
	 * With onCloned set and the holder already loaded, the image is only logged and ignored. With
	 * onCloned, the decoded image is drawn into a 68x40 area, 46 px in from each side, of a
	 * transparent 160x90 bitmap shown unscaled. Otherwise the decoded image is fitted to the view.
	 * Both paths mark the holder loaded.
	 */
	public void setThumbnail(byte[] image, ViewHolder holder, boolean onCloned) {
		if (holder.thumbnailView == null) {
			return;
		}
		if (image == null) {
			return;
		}
		if (onCloned && holder.thumbnailLoaded) {
			// すでに取得済みのサムネイルの場合
			// already loaded!!
			AppLogger.logError("StationTV", "サムネイル取得済み " + holder.thumbnailKey);
			return;
		}
		if (onCloned) {
			holder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER);
			Bitmap back = BitmapFactory.decodeByteArray(image, 0, image.length);
			Bitmap bmp = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			Paint paint = new Paint();
			Rect rect = new Rect(46, 20, 114, 60); 
			canvas.drawBitmap(back, null, rect, paint);

			holder.thumbnailView.setImageBitmap(bmp);
		} else {
			holder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
			holder.thumbnailView.setImageBitmap(bmp);
		}
		holder.thumbnailLoaded = true;
	}
	
	/**
	 * Bind a viewing state
	 * @param rec RecordedContent2
	 * @param holder ViewHolder
	 */
	protected void bindViewingState(RecordedContent2 rec, ViewHolder holder) {
		if (holder.viewingStateView == null) {
			return;
		}
		// Recording takes precedence over the new mark. A record that is neither gets its icon
		// cleared.
		if (rec.isRecordingFlag()) {
			// 録画中
			holder.viewingStateView.setImageResource(R.drawable.status_rec);
		} else if (isNew(rec)) {
			// 未再生かつコンテンツID未取得の場合
			holder.viewingStateView.setImageResource(R.drawable.status_new);
		} else {
			holder.viewingStateView.setImageDrawable(null);
		}
	}
	/**
	 * Bind play state
	 * @param rec RecordedContent2
	 * @param holder ViewHolder
	 */
	protected void bindRecordedState(RecordedContent2 rec, ViewHolder holder) {
		if (holder.recordedStateView == null) {
			return;
		}
		boolean playOk = true;
		// The play icon needs short-date mode, recording playback mode and this record being the
		// one playing. Otherwise a record whose isRecording() is false gets the alert icon, and
		// one where it is true gets no icon.
		if (shortDate && PlaybackMode.isRecordingMode() && isPlaying(rec)) {
			holder.recordedStateView.setImageResource(R.drawable.status_play);
		} else if (!rec.isRecording()) {
			holder.recordedStateView.setImageResource(R.drawable.status_arart);
		} else {
			holder.recordedStateView.setImageDrawable(null);
			playOk = false;
		}
		
		// With no icon, the view is GONE in the full-date layout but INVISIBLE in the short-date
		// layout, where it keeps its space.
		if (shortDate == false) {
			if (playOk) {
				holder.recordedStateView.setVisibility(View.VISIBLE);
			} else {
				holder.recordedStateView.setVisibility(View.GONE);
			}
		} else {
			if (playOk) {
				holder.recordedStateView.setVisibility(View.VISIBLE);
			} else {
				holder.recordedStateView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Bind creation time.
	 * @param rec RecordedContent2
	 * @param holder ViewHolder
	 */
	protected void bindDate(RecordedContent2 rec, ViewHolder holder) {
		if (holder.dateView == null) {
			return;
		}
		long creation = rec.getCreationTime();
		// Creation time is stored in seconds, but the formatter takes milliseconds.
		long ts = creation * 1000L;
		// ミリ秒化
		String date = null;
		if (shortDate) {
			date = JstDateUtils.formatTime("MM/dd (E)", ts);
		} else {
			date = JstDateUtils.formatTime("yyyy/MM/dd (E)", ts);
		}
		holder.dateView.setText(date);
	}
	
	/**
	 * Bind creation time.
	 * @param rec RecordedContent2
	 * @param holder ViewHolder
	 */
	protected void bindTime(RecordedContent2 rec, ViewHolder holder) {
		if (holder.timeView == null) {
			return;
		}
		long creationSec = rec.getCreationTime();
		// Example: creation 3600 s with a duration of 1800 s gives an end of 5400 s, formatted as
		// a range from 3,600,000 to 5,400,000 ms. A zero duration makes start equal end, and the
		// range is then formatted with an end of 0.
		long endSec = rec.getDuration() + creationSec;
		long creationMS = creationSec * 1000;
		long endMS = endSec * 1000;
		String time = JstDateUtils.formatTimeRange(creationMS, endMS);
		if (creationSec == endSec) {
			time = JstDateUtils.formatTimeRange(creationMS, 0L);
		}
		holder.timeView.setText(time);
	}

	/**
	 * Bind program duration.
	 * @param rec RecordedContent2
	 * @param holder ViewHolder
	 */
	protected void bindDuration(RecordedContent2 rec, ViewHolder holder) {
		if (holder.durationView == null) {
			return;
		}
		int duration = rec.getDuration();
		String time;
		// A zero duration shows empty text rather than a formatted zero.
		if (duration != 0) {
			time = GenreUtils.formatDuration(context, duration);
		} else {
			time = "";
		}
		holder.durationView.setText(time);
	}
	
	/**
	 * Bind a program title.
	 * @param rec RecordedContent2
	 * @param holder ViewHolder
	 */
	protected void bindTitle(RecordedContent2 rec, ViewHolder holder) {
		if (holder.titleView == null) {
			return;
		}
		holder.titleView.setText(rec.getTitle());
	}

	/**
	 * Bind protection information.
	 * @param rec RecordedContent2
	 * @param holder ViewHolder
	 */
	protected void bindProtection(RecordedContent2 rec, ViewHolder holder) {
		if (holder.protectionView == null) {
			return;
		}
		if (rec.isProtected()) {
			holder.protectionView.setVisibility(View.VISIBLE);
		} else {
			holder.protectionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Pay Stateを設定
	 * @param rec RecordedContent2
	 * @param holder ViewHolder
	 */
	protected void bindPayState(RecordedContent2 rec, ViewHolder holder) {
		if (holder.payStateView == null) {
			return;
		}
		// Any nonzero CA program info counts as a pay program.
		if (rec.getCaProgramInfo() != 0) {
			holder.payStateView.setVisibility(View.VISIBLE);
		} else {
			holder.payStateView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Set the list view to adapter.
	 */
	public void setListView(ListView view) {
		this.listView = view;
	}
	
	public void setButtonsDisabled(boolean disabled) {
		buttonsDisabled = disabled;
	}
	
	
	protected boolean isPlaying(RecordedContent2 rec) {
		// False when no channel id is current; otherwise the current id is compared with this
		// record's object id.
		return CurrentContent.getChannelId() != null
				&& CurrentContent.getChannelId().compareTo(rec.getObjectId()) == 0;
	}
	protected boolean isNew(RecordedContent2 rec) {
		// New means unplayed with an object id not yet in ContentRepository, so a played record is
		// never new.
		if (rec.isUnplayed()) {
			return !ContentRepository.getInstance().containsId(rec.getObjectId());	
		} else {
			return false;
		}
	}
	
	// 前の項目と月が異なるかどうかを返す
	public boolean isDayStart(int position) {
		// Compares months, not days, between this row and the previous one. Returns false without
		// a shared header or when either record is missing; position 0 always starts a group.
		if (monthHeaderView == null) {
            return false;
        }
        if (position == 0) {
            return true;
        }
        RecordedContent2 item = getItemAt(position);
        RecordedContent2 before = getItemAt(position - 1);
        if (item == null || before == null) {
            return false;
        }
        // The 1000L forces long arithmetic. An int number of seconds times an int 1000 would
        // overflow beyond about 2.1 million seconds.
        long next = item.getCreationTime() * 1000L;
        long last = before.getCreationTime() * 1000L;
        return !JstDateUtils.isSameMonth(next, last);
	}

    /**
     * Shows the footer on the last row of a month group when countForDay for that row's time is
     * above 5. Its click is wired to the ListView like the info button. The last list position
     * always counts as a group end. Example: a group counting 6 shows the footer, and one counting
     * 5 hides it. If the next record cannot be resolved, the footer is left as it was.
     */
    private void bindMoreView(final ViewGroup parent, final int position, RecordedContent2 item, ViewHolder holder) {
        if (holder.moreView == null) {
            return;
        }
        final long thisTime = item.getCreationTime();
        if (position == getItemKeys().size() - 1) {
            // Last position.
            int itemCount = RecordedContentManager.getInstance().countForDay(thisTime * 1000L);
        	if (itemCount <= 5) {
                holder.moreView.setVisibility(View.GONE);
            } else {
                holder.moreView.setVisibility(View.VISIBLE);
                holder.moreView.setOnClickListener(new View.OnClickListener() {
                	@Override
					public void onClick(View view) {
                		((ListView) parent).performItemClick(view, position, view.getId());
                	}
                });
    			if (buttonsDisabled) {
    				holder.moreView.setEnabled(false);
    			} else {
    				holder.moreView.setEnabled(true);
    			}
            }
            return;
        }
        RecordedContent2 nextItem = getItemAt(position + 1);
        if (nextItem == null) {
            return;
        }
        long nextTime = nextItem.getCreationTime();
        // A next row in the same month means this row is inside the group, so no footer is shown.
        if (JstDateUtils.isSameMonth(thisTime * 1000L, nextTime * 1000L)) {
            holder.moreView.setVisibility(View.GONE);
        } else {
            int itemCount = RecordedContentManager.getInstance().countForDay(thisTime * 1000L);
            if (itemCount <= 5) {
                holder.moreView.setVisibility(View.GONE);
            } else {
                holder.moreView.setVisibility(View.VISIBLE);
                holder.moreView.setOnClickListener(new View.OnClickListener() {
                	@Override
					public void onClick(View view) {
                		((ListView) parent).performItemClick(view, position, view.getId());
                	}
                });
    			if (buttonsDisabled) {
    				holder.moreView.setEnabled(false);
    			} else {
    				holder.moreView.setEnabled(true);
    			}
            }
        }
    }
    
    /**
     * The header shows inside a row only where its month differs from the previous row's, with the
     * month label and the count from countForDay. Row 0 never shows it, and an unresolved previous
     * record leaves its visibility unchanged.
     */
    private void bindMonthHeader(int position, RecordedContent2 item, ViewHolder holder) {
        if (holder.monthView == null) {
            return;
        }
        if (position == 0) {
            holder.monthView.setVisibility(View.GONE);
            return;
        }
        RecordedContent2 prevItem = getItemAt(position - 1);
        if (prevItem == null) {
        	return;
        }
        long thisTime = item.getCreationTime();
        long lastTime = prevItem.getCreationTime();
        if (JstDateUtils.isSameMonth(thisTime * 1000L, lastTime * 1000L)) {
            holder.monthView.setVisibility(View.GONE);
        } else {
            holder.monthText.setText(formatMonthLabel(thisTime));
            int itemCount = RecordedContentManager.getInstance().countForDay(thisTime * 1000L);
            holder.sizeText.setText(String.format(getNumberFormat(), itemCount));
            holder.monthView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 月ヘッダを共有ビューに表示する
     * @param currentPosition 現在の位置
     */
    public void updateMonthHeader(int currentPosition) {
        // Rewrites the shared header for the row at currentPosition. Row 0 and any row starting a
        // new month always rewrite it. Inside a month it is rewritten only on the group's last
        // row, or while the count text is still empty. An unresolved record returns without
        // changes.
        if (monthHeaderView == null) {
            return;
        }
        TextView monthText = (TextView)monthHeaderView.findViewById(R.id.month_text);
        TextView sizeText = (TextView)monthHeaderView.findViewById(R.id.size_text);
        
        RecordedContent2 current = getItemAt(currentPosition);
        if (current == null) {
        	return;
        }
        long thisTime = current.getCreationTime();
        monthHeaderView.setVisibility(View.VISIBLE);
        if (currentPosition == 0) {
            // 最初のアイテムの場合
            monthText.setText(formatMonthLabel(thisTime));
            String sizeLabel = String.format(getNumberFormat(), 
                    RecordedContentManager.getInstance().countForDay(thisTime * 1000L));
            sizeText.setText(sizeLabel);
            return;
        }
        
        RecordedContent2 prevItem = getItemAt(currentPosition - 1);
        if (prevItem == null) {
        	return;
        }
        
        long lastTime = prevItem.getCreationTime();
        if (JstDateUtils.isSameMonth(thisTime * 1000L, lastTime * 1000L)) {
            // 前の項目と同じ月の場合
        	RecordedContent2 nextItem = getItemAt(currentPosition + 1);
        	if (nextItem == null) {
        		return;
        	}
        	long nextTime = nextItem.getCreationTime();
            if (!JstDateUtils.isSameMonth(thisTime * 1000, nextTime * 1000L)) {
                // 次の月と異なる場合のみ
                monthText.setText(formatMonthLabel(thisTime));
                String sizeLabel = String.format(getNumberFormat(), 
                        RecordedContentManager.getInstance().countForDay(thisTime * 1000L));
                sizeText.setText(sizeLabel);
            } else {
                if (sizeText.getText().length() == 0) {
                    // 初期化されていない時のみ
                    monthText.setText(formatMonthLabel(thisTime));
                    String sizeLabel = String.format(getNumberFormat(), 
                            RecordedContentManager.getInstance().countForDay(thisTime * 1000L));
                    sizeText.setText(sizeLabel);
                }

            }
        } else {
            monthText.setText(formatMonthLabel(thisTime));
            String sizeLabel = String.format(getNumberFormat(), 
                    RecordedContentManager.getInstance().countForDay(thisTime * 1000L));
            sizeText.setText(sizeLabel);
        }
    }

	
	/**
	 * ViewHolder data class for optimization of getView
	 * @see RecordedProgramAdapter#getView(int, View, ViewGroup)
	 */
	public static final class ViewHolder {
		TextView titleView = null;
		TextView dateView = null;
		TextView timeView = null;
		TextView durationView = null;
		ImageView thumbnailView = null;		
		ImageView viewingStateView = null;
		ImageView recordedStateView = null;
		View infoButton = null;
		ImageView protectionView = null;
		ImageView payStateView = null;
		/**
		 * Object id of the record last bound to this row. getView compares against it to spot a
		 * recycled row showing a different record.
		 */
		String thumbnailKey = null;
		/**
		 * Set by setThumbnail, and by getView when the same record is bound again. Once true, a
		 * later onCloned image is ignored.
		 */
		boolean thumbnailLoaded = false;
		/**
		 * Filled from the matched ChannelData: channelNumber takes getBroadcastType(), and
		 * channelCode takes getServiceId().
		 */
		int channelNumber = 0;
		int channelCode = 0;
        // Month header.
        View monthView = null;
        TextView monthText = null;
        TextView sizeText = null;
        // Month footer.
        View moreView = null;
	}
}
