/*
 * Fills rows of a recorded-content list for an ArrayAdapter base that subclasses must complete.
 * getView inflates or reuses a row, keeps its child views in a ViewHolder stored as the view's
 * tag, gets a RecordedContent2 from getItemAt, then runs a fixed chain of bind methods that each
 * skip views the layout lacks. Thumbnails come in two steps: getView sends a request carrying the
 * item's object id, and a later setThumbnail call fills the holder and marks it loaded.
 * Adapter-wide settings (weekday format, checked-row list, info lock, viewing-state and copy-count
 * visibility) are read during binding, so they affect rows bound after they change.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Messenger;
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
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.GenreUtils;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;

public abstract class ProgramListAdapter<T> extends ArrayAdapter<T> {
    /**
     * Per-row cache of child views, looked up once in createHolder; any of them may be null when
     * the layout has no such id. objectId and thumbLoaded record which item's thumbnail the row
     * shows, so a recycled row can tell when it needs a new request.
     */
    public final static class ViewHolder {
        TextView titleText = null;
        TextView dateText = null;
        TextView timeText = null;
        TextView durationText = null;
        ImageView thumbImage = null;
        ImageView viewingStateImage = null;
        ImageView recordedStateImage = null;
        View infoButton = null;
        ImageView protectionImage = null;
        ImageView payStateImage = null;
        String objectId = null;
        boolean thumbLoaded = false;
        /**
         * getView stores the broadcast type here and the service id in displayLimit, taken from
         * the item or from the channel lists.
         */
        int displayCount = 0;
        int displayLimit = 0;
        ImageView checkIcon = null;
        ImageButton errorInfoButton = null;
        View infoDivider = null;
        TextView copyRemainText;
    }

    private Context context;
    private int layoutResId = 0;
    private List<T> items;
    private boolean dateWithWeekday = true;
    private ListView listView = null;
    private boolean infoButtonLocked = false;
    /**
     * Visibility constant applied to every row's viewing-state image; a value other than VISIBLE,
     * INVISIBLE or GONE leaves the image's visibility as it was.
     */
    private int viewingState = View.VISIBLE;
    /**
     * Only View.VISIBLE shows the copy-remaining text; any other value hides it with GONE.
     */
    private int copyCountVisible = View.GONE;
    /**
     * Chooses how thumbnails are requested: true sends through TunerServiceManager with the
     * messenger, false calls TunerCommands directly.
     */
    private boolean useService = false;
    private Messenger messenger = null;

    /**
     * This form leaves useService false, so thumbnail requests go through TunerCommands.
     */
    public ProgramListAdapter(Context context, int layoutResId, List<T> items) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        this.messenger = null;
    }

    public ProgramListAdapter(Context context, int layoutResId, List<T> items, Messenger messenger, boolean useService) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        this.useService = useService;
        this.messenger = messenger;
    }

    public void setDateWithWeekday(boolean dateWithWeekday) {
        this.dateWithWeekday = dateWithWeekday;
    }

    /**
     * Overridable so a subclass can inflate a different row layout.
     */
    protected int getLayoutResId() {
        return layoutResId;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;

        View view;
        // A null convertView means a fresh inflate, with the holder built once and kept as the
        // tag; otherwise the tag is cast back, so recycled views must come from this adapter.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(getLayoutResId(), parent, false);
            // メモリ上のインスタンスを生成
            viewHolder = createHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // エラー情報ボタンの設定
        if (viewHolder.errorInfoButton != null) {
            // The listener is attached again on each bind because a recycled row would otherwise
            // keep the position captured for its earlier item. The click is forwarded as an item
            // click on the parent, which must be a ListView, with the button's id as the item id
            // so the list listener can tell which button was pressed.
            viewHolder.errorInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListView list = (ListView) parent;
                    list.performItemClick(view, position,
                            view.getId());
                }
            });
        }

        // With the base getItemAt this is null; then info-button setup and all binding are skipped
        // and only the checked highlight below is applied.
        RecordedContent2 item = getItemAt(position);

        // 詳細情報ボタンの設定
        if (viewHolder.infoButton != null && item != null) {
            viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListView list = (ListView) parent;
                    list.performItemClick(view, position,
                            view.getId());
                }
            });
            // ロック状態と項目の状態で詳細ボタンの有効無効を決定する
            if (infoButtonLocked || (item != null && !item.isCopyable())) {
                viewHolder.infoButton.setEnabled(false);
            }
            else {
                viewHolder.infoButton.setEnabled(true);
            }

            // Every case sets all four views, so a recycled row keeps nothing from its earlier
            // item. Invisible hides the info button but keeps its space; InfoIcon shows the button
            // and divider; CheckIcon shows only the check; ErrorIcon shows check, divider and
            // error button.
            switch(item.getIconType()) {
                case Invisible:
                    viewHolder.infoButton.setVisibility(View.INVISIBLE);
                    if (viewHolder.checkIcon != null) {
                        viewHolder.checkIcon.setVisibility(View.GONE);
                    }
                    if (viewHolder.infoDivider != null) {
                        viewHolder.infoDivider.setVisibility(View.GONE);
                    }
                    if (viewHolder.errorInfoButton != null) {
                        viewHolder.errorInfoButton.setVisibility(View.GONE);
                    }
                    break;
                case InfoIcon:
                    viewHolder.infoButton.setVisibility(View.VISIBLE);
                    if (viewHolder.checkIcon != null) {
                        viewHolder.checkIcon.setVisibility(View.GONE);
                    }
                    if (viewHolder.infoDivider != null) {
                        viewHolder.infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (viewHolder.errorInfoButton != null) {
                        viewHolder.errorInfoButton.setVisibility(View.GONE);
                    }
                    break;
                case CheckIcon:
                    viewHolder.infoButton.setVisibility(View.GONE);
                    if (viewHolder.checkIcon != null) {
                        viewHolder.checkIcon.setVisibility(View.VISIBLE);
                    }
                    if (viewHolder.infoDivider != null) {
                        viewHolder.infoDivider.setVisibility(View.GONE);
                    }
                    if (viewHolder.errorInfoButton != null) {
                        viewHolder.errorInfoButton.setVisibility(View.GONE);
                    }
                    break;
                case ErrorIcon:
                    viewHolder.infoButton.setVisibility(View.GONE);
                    if (viewHolder.checkIcon != null) {
                        viewHolder.checkIcon.setVisibility(View.VISIBLE);
                    }
                    if (viewHolder.infoDivider != null) {
                        viewHolder.infoDivider.setVisibility(View.VISIBLE);
                    }
                    if (viewHolder.errorInfoButton != null) {
                        viewHolder.errorInfoButton.setVisibility(View.VISIBLE);
                    }
                    break;
            }

        }

        if (item != null && viewHolder != null) {

            // A null id, or an id other than the one the row last showed, resets thumbLoaded.
            // Example: a row that showed "A" now bound to "B" clears its image and sends a new
            // request; bound to "A" again, it keeps the loaded image and sends nothing.
            if (item.getObjectId() == null
                    || !item.getObjectId().equals(viewHolder.objectId)) {
                viewHolder.thumbLoaded = false;
            }

            viewHolder.objectId = item.getObjectId();

            if (!viewHolder.thumbLoaded && viewHolder.thumbImage != null) {
                // Clearing first keeps the previous item's picture from showing until setThumbnail
                // delivers the new one.
                viewHolder.thumbImage.setImageBitmap(null);
                if (useService) {
                    // The object id travels under the key "ObjectId" together with the adapter's
                    // messenger.
                    TunerServiceManager.getInstance().sendMessageWithIntAndString(this.messenger,
                            13018, 0, 0,
                            null, null, 0, "ObjectId", item.getObjectId());
                }
                else {
                    TunerCommands.sendContentObjectId(null, item.getObjectId());
                }
            }

            // In device mode 3 the values come straight from the item; otherwise the channel is
            // found by its table id across all lists, and when none matches the holder keeps the
            // values it already had.
            if (DeviceModeConfig.getDeviceMode() == 3) {
                viewHolder.displayCount = item.getBroadcastType();
                viewHolder.displayLimit = item.getServiceId();
            }
            else {
                String channelId = item.getChannelTableId();
                ChannelData info = ChannelBroadcastListManager.getInstance().findChannelInAllLists(channelId);
                if (info != null) {
                    viewHolder.displayCount = info.getBroadcastType();
                    viewHolder.displayLimit = info.getServiceId();
                }
            }

            // Fixed binding order; each binder returns early when its view is absent, and the text
            // binders apply getTextColor only when it is not -1.
            bindViewingState(item, viewHolder);
            bindTitle(item, viewHolder);
            bindDate(item, viewHolder);
            bindTime(item, viewHolder);
            bindDuration(item, viewHolder);
            bindRecordedState(item, viewHolder);
            bindProtection(item, viewHolder);
            bindPayState(item, viewHolder);
            bindCopyRemain(item, viewHolder);
        }

        // The highlight follows the list's checked state and is applied even when the item is
        // null; without setListView the row background is left untouched.
        if (listView != null) {
            boolean checked = listView.isItemChecked(position);
            view.setBackgroundResource(checked ? R.color.highlightblueoverlay : R.color.transparent);
            view.setSelected(checked);
        }

        return view;
    }

    /**
     * Ids missing from the layout give null fields, which every binder checks. Subclasses may
     * override to read further views.
     */
    protected ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.thumbImage = (ImageView) view.findViewById(R.id.thumb_image);
        holder.viewingStateImage = (ImageView) view.findViewById(R.id.viewing_state_image);
        holder.titleText = (TextView) view.findViewById(R.id.text_view_title);
        holder.dateText = (TextView) view.findViewById(R.id.text_view_date);
        holder.timeText = (TextView) view.findViewById(R.id.text_view_time);
        holder.durationText = (TextView) view.findViewById(R.id.text_view_duration);
        holder.recordedStateImage = (ImageView) view.findViewById(R.id.recorded_state_image);
        holder.protectionImage = (ImageView) view.findViewById(R.id.protection_image);
        holder.payStateImage = (ImageView) view.findViewById(R.id.pay_state_image);
        holder.infoButton = view.findViewById(R.id.info_button);
        holder.checkIcon = (ImageView) view.findViewById(R.id.check_icon);
        holder.errorInfoButton = (ImageButton) view.findViewById(R.id.error_info_button);
        holder.infoDivider = view.findViewById(R.id.info_divider);
        holder.copyRemainText = (TextView) view.findViewById(R.id.text_view_copy_remain_count);
        return holder;
    }

    /**
     * Nothing happens when the row has no image view or the buffer is null. With needFrame, an
     * already loaded row keeps its image and only logs; without it, a new image always replaces
     * the old. thumbLoaded becomes true only after a successful decode, so a failed decode leaves
     * the row to be requested again on its next bind.
     */
    public void setThumbnail(byte[] buffer, ViewHolder viewHolder, boolean needFrame) {
        if (viewHolder.thumbImage == null) {
            return;
        }

        if (buffer == null) {
            return;
        }

        if (needFrame && viewHolder.thumbLoaded) {
            AppLogger.logError("StationTV", "サムネイル取得済み " + viewHolder.objectId);
            return;
        }

        if (needFrame) {
            viewHolder.thumbImage.setScaleType(ImageView.ScaleType.CENTER);
            Bitmap thumb = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            if (thumb == null) {
                return;
            }
            // The decoded image is scaled into the 68 by 40 rectangle from (46,20) to (114,60) on
            // a 160 by 90 transparent canvas, centred horizontally (46 + 34 = 80); CENTER scaling
            // then shows the canvas without stretching.
            Bitmap ret = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ret);
            canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(thumb,
                    null,
                    new Rect(46, 20, 114, 60),
                    new Paint());
            viewHolder.thumbImage.setImageBitmap(ret);
        }
        else {
            viewHolder.thumbImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            if (bitmap == null) {
                return;
            }
            viewHolder.thumbImage.setImageBitmap(bitmap);
        }
        viewHolder.thumbLoaded = true;
    }

    protected void bindViewingState(RecordedContent2 item, ViewHolder viewHolder)
    {
        if (viewHolder.viewingStateImage == null) {
            return;
        }
        // 視聴状態に合わせて適切なピクターシートを表示させる
        if (item.isRecording()) {
            viewHolder.viewingStateImage.setImageResource(R.drawable.status_rec);
        } else if (isNewItem(item)) {
            viewHolder.viewingStateImage.setImageResource(R.drawable.status_new);
        } else {
            viewHolder.viewingStateImage.setImageDrawable(null);
        }

        switch (viewingState) {
            case View.VISIBLE:
                viewHolder.viewingStateImage.setVisibility(View.VISIBLE);
                break;
            case View.INVISIBLE:
                viewHolder.viewingStateImage.setVisibility(View.INVISIBLE);
                break;
            case View.GONE:
                viewHolder.viewingStateImage.setVisibility(View.GONE);
                break;
        }
    }

    protected void bindRecordedState(RecordedContent2 item, ViewHolder viewHolder)
    {
        if (viewHolder.recordedStateImage == null) {
            return;
        }

        boolean isVisible = true;

        // The play icon appears only when dateWithWeekday is true, playback mode is on and the
        // item is the current one. Otherwise a finished item gets status_arart and a recording
        // item gets no icon.
        if (dateWithWeekday && PlaybackMode.isPlaybackMode() && isPlayingItem(item)) {
            viewHolder.recordedStateImage.setImageResource(R.drawable.status_play);
        } else {
            if (!item.isRecording()) {
                viewHolder.recordedStateImage.setImageResource(R.drawable.status_arart);
            } else {
                viewHolder.recordedStateImage.setImageDrawable(null);
                isVisible = false;
            }
        }

        // A hidden icon collapses with GONE when dateWithWeekday is false, but keeps its space
        // with INVISIBLE when true.
        if (!dateWithWeekday) {
            if (isVisible) {
                viewHolder.recordedStateImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.recordedStateImage.setVisibility(View.GONE);
            }
        } else {
            if (isVisible) {
                viewHolder.recordedStateImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.recordedStateImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void bindDate(RecordedContent2 item, ViewHolder viewHolder) {
        if (viewHolder.dateText == null) {
            return;
        }
        // Creation time is in seconds and is multiplied by 1000 for the formatter. dateWithWeekday
        // true picks the shorter pattern without the year; both patterns include the weekday.
        long startTime = item.getCreationTime();
        String format = "yyyy/MM/dd (E)";
        if (dateWithWeekday) {
            format = "MM/dd (E)";
        }

        String date = JstDateUtils.formatTime(format, startTime * 1000);
        viewHolder.dateText.setText(date);
        int dateColor = getTextColor(item);
        if (dateColor != -1) {
            viewHolder.dateText.setTextColor(dateColor);
        }
    }

    protected void bindTime(RecordedContent2 item, ViewHolder viewHolder) {
        if (viewHolder.timeText == null) {
            return;
        }
        long startTime = item.getCreationTime();
        // End time is start plus duration, both in seconds.
        long endTime = startTime + item.getDuration();
        String time = JstDateUtils.formatTimeRange(startTime * 1000, endTime * 1000);
        // 開始時刻と終了時刻が同じ場合は終了時刻なしで整形する
        if (startTime == endTime) {
            time = JstDateUtils.formatTimeRange(startTime * 1000, 0);
        }
        viewHolder.timeText.setText(time);
        int timeColor = getTextColor(item);
        if (timeColor != -1) {
            viewHolder.timeText.setTextColor(timeColor);
        }
    }

    protected void bindDuration(RecordedContent2 item, ViewHolder viewHolder) {
        if (viewHolder.durationText == null) {
            return;
        }
        int duration = item.getDuration();
        String dur = "";
        // A zero duration shows empty text instead of a formatted zero.
        if (duration != 0) {
            dur = GenreUtils.formatDuration(context, duration);
        }
        viewHolder.durationText.setText(dur);
        int durationColor = getTextColor(item);
        if (durationColor != -1) {
            viewHolder.durationText.setTextColor(durationColor);
        }
    }

    protected void bindTitle(RecordedContent2 item, ViewHolder viewHolder) {
        if (viewHolder.titleText == null) {
            return;
        }
        viewHolder.titleText.setText(item.getTitle());
        int titleColor = getTextColor(item);
        if (titleColor != -1) {
            viewHolder.titleText.setTextColor(titleColor);
        }
    }

    protected void bindProtection(RecordedContent2 item, ViewHolder viewHolder) {
        if (viewHolder.protectionImage == null) {
            return;
        }
        viewHolder.protectionImage
                .setVisibility(item.isProtected() ? View.VISIBLE : View.GONE);
    }

    protected void bindPayState(RecordedContent2 item, ViewHolder viewHolder) {
        if (viewHolder.payStateImage == null) {
            return;
        }
        // Any nonzero CA program info shows the pay icon.
        viewHolder.payStateImage
                .setVisibility(item.getCaProgramInfo() != 0 ? View.VISIBLE : View.GONE);
    }

    protected void bindCopyRemain(RecordedContent2 item, ViewHolder viewHolder) {
        if (viewHolder.copyRemainText == null) {
            return;
        }
        // The copy count fills the format placeholder in the string resource.
        String remainCount = String.format(context.getString(R.string.lable_copy_ramin_count),
                item.getCopyCount());
        viewHolder.copyRemainText.setText(remainCount);

        int copyCountColor;
        // Counts of 0 or 1 use a fixed colour instead of getTextColor: 0xffCC0000 when still
        // copyable, 0xff800000 when not. Example: count 1 and copyable gives 0xffCC0000; count 3
        // uses getTextColor.
        if (item.getCopyCount() <= 1) {
            if (item.isCopyable()) {
                copyCountColor = 0xffCC0000;
            }
            else {
                copyCountColor = 0xff800000;
            }
        } else {
            copyCountColor = getTextColor(item);
        }

        if (copyCountColor != -1) {
            viewHolder.copyRemainText.setTextColor(copyCountColor);
        }

        if (copyCountVisible == View.VISIBLE) {
            viewHolder.copyRemainText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.copyRemainText.setVisibility(View.GONE);
        }
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setInfoButtonLocked(boolean lock) {
        this.infoButtonLocked = lock;
    }

    protected boolean isPlayingItem(RecordedContent2 item) {
        // True when the current content's channel id equals the item's object id; false whenever
        // no current id is set.
        return CurrentContent.getChannelId() != null
                && CurrentContent.getChannelId().compareTo(item.getObjectId()) == 0;
    }

    protected boolean isNewItem(RecordedContent2 item)
    {
        // An unplayed item counts as new only while its object id is absent from
        // ContentRepository; a played item is never new.
        if (item.isUnplayed()) {
            ContentRepository repository = ContentRepository.getInstance();
            String id = item.getObjectId();
            return !repository.containsId(id);
        } else {
            return false;
        }
    }

    public void setViewingState(int viewingState) {
        this.viewingState = viewingState;
    }

    public void setCopyCountVisible(int copyCountVisible) {
        this.copyCountVisible = copyCountVisible;
    }

    /**
     * Returning -1 tells every binder to keep the layout's text colour; because -1 is 0xFFFFFFFF,
     * a subclass cannot use opaque white through this method.
     */
    protected int getTextColor(RecordedContent2 item) {
        return -1;
    }

    /**
     * Subclasses map a list position to the content shown; null makes getView skip all item
     * binding for that row.
     */
    protected RecordedContent2 getItemAt(int position){
        return null;
    }
}
