/*
 * Shows channel cards in a frame, one page per broadcast type (0, 1 or 2) inside a ViewFlipper,
 * and each page scrolls sideways with one card per channel. addChannelPage fills that type's card
 * list, records each channel's (index, type) in channelPositions and builds a grid adapter.
 * reloadPrograms then runs loadPrograms on a background thread: it queries a content provider and
 * routes each row to its card through that map, and when it ends it posts notifyAdapters back
 * through uiHandler. setSize and relayout compute card geometry and text sizes from the view size,
 * and keep each page's scroll position as a card index across size changes. setFocus, focusChannel
 * and slideTo choose and bring in the highlighted card, and clicks and touches are passed on to
 * two listeners.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.GenreUtils;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.ProgramInfo2;
import jp.quavirel.xit.common.ScreenUtils;

public class ATChannelFlickCardView extends FrameLayout implements AdapterView.OnItemClickListener, ScreenTouchListener
{
    /**
     * Saved scroll of one page. scrollStates gets one entry each time addChannelPage adds a page,
     * so entry i belongs to flipper child i. cardIndex is what survives a geometry change, and
     * scrollX is worked out again from it.
     */
    private class ScrollState {
        public int cardIndex = 0;
        public int scrollX = 0;
    }

    /**
     * Called when a card is tapped, with the channelId and broadcastType of the tapped
     * ProgramCardItem.
     */
    public interface OnNotifyListener
    {
        public void onChannelSelected(String channelTableId, int broadcastType);
    }

    /**
     * Size last passed to relayout. It is compared against the new size to decide whether to
     * reapply scroll positions, and setLandscape uses it again.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    /**
     * Item layout resources chosen by setCardSize. The first is used while the device is in
     * landscape and the second otherwise, in both addChannelPage and rebuildAdapters.
     */
    private int landscapeCardLayout = 0;
    private int portraitCardLayout = 0;
    /**
     * Card width in px without spacing, card height, and the gap that getCardWidth adds between
     * cards. calculateLayout sets all three, and they stay 0 until the first relayout.
     */
    private int cardInnerWidth = 0;
    private int cardHeight = 0;
    private int cardSpacing = 0;

    /**
     * Device orientation at the last inflate or relayout. A change seen by relayout makes it
     * rebuild every adapter.
     */
    private boolean lastDisplayState = false;

    /**
     * Padding on the left and right of the card row, equal to half the width left beside one card,
     * so that the first and last cards can scroll to the middle.
     */
    private int edgePadding = 0;
    private int marginLeft = 0;
    private int marginRight = 0;
    private int rowGap = 0;
    private int columnGap = 0;
    /**
     * Text sizes in px passed to every adapter through setTextSizes. They keep these starting
     * values until calculateLayout runs fitTextSize.
     */
    private int primaryTextSize = 12;
    private int secondaryTextSize = 12;
    private int tertiaryTextSize = 12;
    private int quaternaryTextSize = 12;
    private int quinaryTextSize = 12;
    /**
     * Text sizes for the next-program strip, passed only to ProgramListAdapter3.
     */
    private int wideTextSize = 10;
    private int wideTextSizeSecondary = 10;
    private int extraGapStart = 0;
    private int extraGapEnd = 0;
    /**
     * Height in px of the broadcast-type label above each page and the text size fitted to it.
     * calculateLayout caps the height by the spare vertical space.
     */
    private int broadcastTextSize = 14;
    private int infoHeight = 14;

    /**
     * Card lists per broadcast type. A card's position in its list is its channel's position on
     * the page, which is what channelPositions stores and what addProgram uses to find the card.
     */
    private List<ProgramCardItem> tdPrograms = new LinkedList<ProgramCardItem>();
    private List<ProgramCardItem> bsPrograms = new LinkedList<ProgramCardItem>();
    private List<ProgramCardItem> csPrograms = new LinkedList<ProgramCardItem>();

    /**
     * Adapter per type. Each stays null until a page of that type is added, and addChannelPage and
     * rebuildAdapters replace it with a new instance rather than updating it.
     */
    private ProgramCardAdapter tdAdapter = null;
    private ProgramCardAdapter bsAdapter = null;
    private ProgramCardAdapter csAdapter = null;

    /**
     * Background load thread and its stop flag. stopLoading sets the flag and waits for the
     * thread, and the loops in loadPrograms, addProgram and resolveLinkedPrograms check the flag
     * to stop early.
     */
    private Thread loadThread = null;
    private boolean loadCancelled = false;

    /**
     * Created with the default constructor, so it is tied to the looper of the thread that builds
     * this view. Loading posts notifyAdapters back through it.
     */
    private Handler uiHandler = new Handler();

    private Context context;
    /**
     * Maps channelId to Point(x = index in the type's list, y = broadcast type). A channel id that
     * appears twice keeps its last position, and clearCards empties the map.
     */
    private HashMap<String, Point> channelPositions = new HashMap<String, Point>();

    /**
     * Type and card index to highlight, where -1 means no card. They are applied to adapters when
     * those are built and used by slideTo.
     */
    private int focusedType = 0;
    private int focusedIndex = -1;

    private ScreenTouchListener touchListener = null;
    private OnNotifyListener notifyListener = null;

    /**
     * Card mode chosen through setLandscape, which is separate from the device orientation read
     * from ScreenUtils. wideLayout is true only for a large screen in landscape mode, and it also
     * widens the program query.
     */
    private boolean landscape = false;
    private boolean wideLayout = false;
    private List<ScrollState> scrollStates = new ArrayList<ScrollState>();

    /**
     * Only stores the context. Nothing is inflated until inflateCardView is called.
     */
    public ATChannelFlickCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public void setOnNotifyListener(OnNotifyListener listener) {
        this.notifyListener = listener;
    }

    public void setFlickCardTouchListener(ScreenTouchListener listener)
    {
        this.touchListener = listener;
    }

    /**
     * Acts only when the mode actually changes. relayout is forced so every adapter is built again
     * with the item layouts that setCardSize just chose.
     */
    public void setLandscape(boolean landscape) {
        if(this.landscape != landscape) {
            setCardSize(landscape);
            relayout(lastWidth, lastHeight, true);
        }
    }

    /**
     * Chooses the item layouts for the mode. A large screen in landscape mode gets the t_lnd/t_por
     * pair and wideLayout, a large screen in portrait mode uses the lnd layout for both
     * orientations, and other screens get lnd/por.
     */
    private void setCardSize(boolean con)
    {
        this.landscape = con;

        boolean isLarge = ScreenUtils.isLargeScreen(context);
        if(isLarge) {
            if(this.landscape) {
                this.landscapeCardLayout = R.layout.view_card_item_t_lnd;
                this.portraitCardLayout = R.layout.view_card_item_t_por;
            } else {
                this.landscapeCardLayout = R.layout.view_card_item_lnd;
                this.portraitCardLayout = R.layout.view_card_item_lnd;
            }
        } else {
            this.landscapeCardLayout = R.layout.view_card_item_lnd;
            this.portraitCardLayout = R.layout.view_card_item_por;
        }

        if(isLarge && this.landscape) {
            this.wideLayout = true;
        } else {
            this.wideLayout = false;
        }
    }

    /**
     * Records the current orientation so the next relayout does not count it as a change. It
     * reapplies the current mode's layouts and replaces any existing children with a fresh, empty
     * flipper frame.
     */
    public void inflateCardView()
    {
        this.lastDisplayState = ScreenUtils.isLandscape(context);
        this.setCardSize(landscape);

        this.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_channel_flick_card_view, null);

        this.addView(view);
    }

    /**
     * Stops the load thread first, so it cannot write into cards while they are being cleared.
     * Scroll states are cleared together with the pages so that their indices keep matching the
     * flipper children.
     */
    public void clearCards()
    {
        stopLoading();
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flick_card_flipper);
        if (flipper != null)
        {
            flipper.removeAllViewsInLayout();
        }

        this.tdPrograms.clear();
        this.bsPrograms.clear();
        this.csPrograms.clear();

        if(this.tdAdapter != null) tdAdapter.clear();
        if(this.bsAdapter != null) bsAdapter.clear();
        if(this.csAdapter != null) csAdapter.clear();

        this.focusedType = 0;
        this.focusedIndex = -1;
        this.channelPositions.clear();

        this.scrollStates.clear();
    }

    /**
     * Builds one card per channel, in list order, before any program data exists. The time range
     * comes from the channel's display index values, the title from its user data, and on large
     * screens the name is prefixed with the channel number. Every card's position goes into
     * channelPositions.
     */
    private void fillPrograms(List<ChannelData> channels, List<ProgramCardItem> programs)
    {
        final boolean isLarge = ScreenUtils.isLargeScreen(context);

        programs.clear();
        for(int i = 0; i < channels.size(); i++) {
            ChannelData channel = channels.get(i);
            ProgramCardItem p = new ProgramCardItem();
            p.timeText = formatTimeRange(channel.getDisplayIndex(), channel.getDisplaySubIndex());
            p.title = channel.getUserData();
            if(isLarge) {
                p.channelName = channel.getChannelNumber() + " " + channel.getChannelName();
            } else {
                p.channelName = channel.getChannelName();
            }
            p.channelId = channel.getChannelId();
            p.broadcastType = channel.getBroadcastType();
            p.remoteProhibit = channel.getRemoteProhibit();
            if(p.remoteProhibit != 0) {
                p.remoteProhibit = channel.getRemoteProhibit();
            }
            programs.add(p);

            // x is the index on the page and y is the type, which together let addProgram find
            // this card from a cursor row's channel id.
            Point key = new Point();
            key.x = i;
            key.y = p.broadcastType;
            channelPositions.put(p.channelId, key);
        }
    }

    /**
     * Either value being 0 gives an empty string, so cards without a known time show no range. The
     * values are scaled by 1000 in long arithmetic: 1,000,000,000 * 1000 would overflow an int but
     * fits a long.
     */
    private String formatTimeRange(int displayIndex, int displaySubIndex)
    {
        if(displayIndex == 0 || displaySubIndex == 0) {
            return "";
        }
        return JstDateUtils.formatTimeRange(displayIndex * 1000L, displaySubIndex * 1000L);
    }

    /**
     * Turns a genre code into its display name through GenreUtils.
     */
    private String getBroadcastTypeLabel(int genre)
    {
        return GenreUtils.getGenreName(context, genre);
    }

    /**
     * Blocks the caller until the current load thread has ended. An interrupt while waiting is
     * ignored, and the reference is dropped either way.
     */
    private void stopLoading()
    {
        loadCancelled = true;
        if(loadThread != null) {
            try {
                loadThread.join();
            } catch (InterruptedException e) { }
            loadThread = null;
        }
    }

    /**
     * Call order: stop any running load, reset every card, then start a new thread. notifyAdapters
     * is posted even when loadPrograms returns early, for example when the query fails.
     */
    public void reloadPrograms()
    {
        stopLoading();
        resetPrograms();
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadPrograms();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyAdapters();
                    }
                });
            }
        });
        // Cleared after stopLoading's join has finished and before start, so the new thread sees
        // false, while the old thread stopped with the flag still set.
        loadCancelled = false;
        loadThread.start();
    }

    private void resetPrograms()
    {
        for(ProgramCardItem p : tdPrograms) {
            p.reset();
        }
        for(ProgramCardItem p : bsPrograms) {
            p.reset();
        }
        for(ProgramCardItem p : csPrograms) {
            p.reset();
        }
    }

    /**
     * Runs on the load thread. It reads the provider base URI from shared preferences, adds
     * "event" to it and queries. In wide layout it asks for programs that end within the next 24
     * hours, including descriptions. Otherwise it asks only for programs on air now. Rows go to
     * addProgram in cursor order, since no sort order is passed. Once the cursor is closed, shared
     * events are resolved for each type.
     */
    private void loadPrograms()
    {
        AppLogger.logError("StationTV", "Enter loadProgram");

        SharedPreferences sharedPrefs = context.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE);
        String contentProviderUri = sharedPrefs.getString("ContentProviderUriKey", null);

        String uriStr = contentProviderUri + "event";
        Uri uri = Uri.parse(uriStr);

        Cursor cursor = null;

        try {
            // Current time in epoch seconds, which is the unit the time columns are compared in.
            int now = (int)(System.currentTimeMillis() / 1000);
            String selection = null;
            String[] selectionArgs = null;
            String[] projection = null;
            // 60 * 60 * 24 = 86400 seconds, so this matches programs with now < end <= now +
            // 86400, which are the current and following programs.
            if(this.wideLayout) {
                selectionArgs = new String[]{
                        Integer.toString(now),
                        Integer.toString(now + 60 * 60 * 24),
                };
                projection = new String[] {
                        "channelTableID",
                        "title",
                        "scheduledStartTime",
                        "scheduledEndTime",
                        "genre1",
                        "eventShare",
                        "eventShareEventID",
                        "eventID",
                        "eventShareServiceID",
                        "serviceID",
                        "description"
                };
                selection = "scheduledEndTime > ? AND scheduledEndTime <= ?";
            } else {
                selectionArgs = new String[] {
                        "" + now,
                        "" + now
                };
                projection = new String[] {
                        "channelTableID",
                        "title",
                        "scheduledStartTime",
                        "scheduledEndTime",
                        "genre1",
                        "eventShare",
                        "eventShareEventID",
                        "eventID",
                        "eventShareServiceID",
                        "serviceID",
                };
                // Matches only programs where start <= now < end. Because of this, a following
                // program, which starts at the current end and so after now, is never returned in
                // this mode.
                selection = "scheduledStartTime <= ? AND scheduledEndTime > ?";
            }

            // If the query throws or returns a null cursor, the method returns and every card
            // keeps its reset state.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if(cursor == null) {
                return;
            }
        } catch(Exception e) {
            return;
        }

        AppLogger.logError("StationTV", "loadProgram: count = " + cursor.getCount());

        if(loadCancelled) {
            cursor.close();
            return;
        }

        // moveToFirst on an empty cursor leaves it after the last row, so the loop body never
        // runs.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            if(loadCancelled) break;

            addProgram(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        // Each list is searched only within itself, so a shared event is resolved only from cards
        // of the same broadcast type.
        resolveLinkedPrograms(getProgramList(0));
        resolveLinkedPrograms(getProgramList(1));
        resolveLinkedPrograms(getProgramList(2));

        AppLogger.logError("StationTV", "Exit loadProgram");
    }

    // イベント共有の番組には共有元の番組情報を設定する
    private void resolveLinkedPrograms(List<ProgramCardItem> programs)
    {
        // For each card whose current event is shared, copies title, description and genre from an
        // unshared card in the same list whose serviceId and eventId equal the shared ids. If no
        // card matches, it asks ChannelBroadcastListManager. The next program is handled the same
        // way, except that only its title is copied and the lookup needs both shared ids to be
        // nonzero.
        if(loadCancelled) return;
        if(programs == null) return;

        boolean found;
        for(ProgramCardItem p : programs) {
            if(p.eventShared) {
                found = false;
                for(ProgramCardItem i : programs) {
                    // Only unshared cards are used as sources, so a shared card never copies from
                    // another shared card.
                    if(i.eventShared) continue;
                    if(p.sharedServiceId == i.serviceId && p.sharedEventId == i.eventId) {
                        p.title = i.title;
                        p.description = i.description;
                        p.genre = i.genre;
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    List<ProgramInfo2> ipgs = ChannelBroadcastListManager.getInstance().queryProgramsByEventAndService(p.sharedEventId, p.sharedServiceId);
                    // The loop does not break, so with several non-reminder results the last one
                    // decides the title, description and genre.
                    for(ProgramInfo2 ipg : ipgs) {
                        if(ipg.isReminder()) continue;
                        p.title = ipg.getSubtitle();
                        p.description = ipg.getDescription();
                        p.genre = getBroadcastTypeLabel(ipg.getSeriesId());
                    }
                }
            }

            if(p.nextEventShared) {
                found = false;
                for(ProgramCardItem i : programs) {
                    if(i.nextEventShared) continue;
                    if(p.nextSharedServiceId == i.nextServiceId && p.nextSharedEventId == i.nextEventId) {
                        p.nextTitle = i.nextTitle;
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    // Zero ids skip the lookup, and the next title then keeps the value addProgram
                    // set.
                    if(p.nextSharedEventId != 0 && p.nextSharedServiceId != 0) {
                        List<ProgramInfo2> ipgs = ChannelBroadcastListManager.getInstance().queryProgramsByEventAndService(p.nextSharedEventId, p.nextSharedServiceId);
                        for(ProgramInfo2 ipg : ipgs) {
                            if(ipg.isReminder()) continue;
                            p.nextTitle = ipg.getSubtitle();
                        }
                    }
                }
            }
        }
    }

    /**
     * Column 0 is looked up in channelPositions. A row whose channel is unknown, whose type has no
     * list, or whose index is past the list's end returns null and changes nothing. loadState 0
     * fills the current program and moves to 1. At 1, a row becomes the next program only if it
     * starts exactly at the current end, and then moves to 2. At 2, rows are ignored. Columns
     * follow the projection order, with 10 being description.
     */
    private Point addProgram(Cursor cursor)
    {
        Point key = null;

        String kstr = cursor.getString(0); //番組表のID
        key = channelPositions.get(kstr);
        if(key == null) {
            return null;
        }

        if(loadCancelled) return null;

        List<ProgramCardItem> programs = getProgramList(key.y);
        if(programs == null) return null;
        if(programs.size() <= key.x) return null;
        ProgramCardItem card = programs.get(key.x);

        try {
            // Example: the current program ends at 72000, so a row starting at 72000 becomes the
            // next program, while a row starting at 75600 is skipped and the card stays at state
            // 1.
            if(card.loadState == 1) {
                // 直後の番組
                int start = cursor.getInt(2);
                int end = cursor.getInt(3);
                String subtitle = cursor.getString(1);
                AppLogger.logError("Flic", "addProgram: preEnd = " + card.endTime + ", " + "nextStart = " + start);
                if (card.endTime == start) {
                    if (cursor.getInt(5) != 0) {
                        card.nextEventShared = true;
                    } else {
                        card.nextEventShared = false;
                    }
                    card.nextEventId = cursor.getInt(7);
                    card.nextSharedEventId = cursor.getInt(6);
                    card.nextSharedServiceId = cursor.getInt(8);
                    card.nextServiceId = cursor.getInt(9);
                    card.nextTitle = subtitle;
                    card.nextTimeText = formatTimeRange(start, end);
                    card.loadState = 2;
                }
            } else if(card.loadState == 0) {
                // 既存番組の場合
                if(cursor.getInt(5) != 0) {
                    card.eventShared = true;
                } else {
                    card.eventShared = false;
                }
                card.eventId = cursor.getInt(7);
                card.sharedEventId = cursor.getInt(6);
                card.sharedServiceId = cursor.getInt(8);
                card.serviceId = cursor.getInt(9);

                card.title = cursor.getString(1);   //番組名
                card.timeText = formatTimeRange(cursor.getInt(2), cursor.getInt(3));

                // The genre is set only when a title is present. Otherwise it keeps whatever value
                // it already had.
                if (card.title != null && card.title.length() > 0) {
                    card.genre = getBroadcastTypeLabel(cursor.getInt(4)); //GENRE1
                }

                card.startTime = cursor.getInt(2);
                card.endTime = cursor.getInt(3); //終了時刻を保存。

                // The description is read only in wide layout, because column 10 exists only in
                // the wide projection.
                if (this.wideLayout) {
                    card.description = cursor.getString(10);
                }
                card.loadState = 1;
            }
        } catch(Exception e) { }

        return key;
    }

    /**
     * Returns the list for types 0 to 2 and null for any other type. Callers treat null as a row
     * or type to skip.
     */
    private List<ProgramCardItem> getProgramList(int type)
    {
        if(type == 0) return tdPrograms;
        else if(type == 1) return bsPrograms;
        else if(type == 2) return csPrograms;
        else return null;
    }

    /**
     * Adds one page for a broadcast type and does nothing when the list is empty. Loading is
     * stopped because this refills the list the load thread writes into. The page is tagged with
     * its type as an Integer, which relayout, rebuildAdapters and showPageForType read back, and
     * gets a matching ScrollState. Geometry comes from the last relayout, so before setSize the
     * width computes to 0 and the row is not sized.
     */
    public void addChannelPage(List<ChannelData> channels, int type)
    {
        if(channels.size() == 0) {
            return;
        }

        stopLoading();

        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flick_card_flipper);
        if(flipper == null) {
            return;
        }

        // Device orientation, as opposed to this.landscape, which is the card mode.
        boolean landscape = ScreenUtils.isLandscape(context);
        boolean isLarge = ScreenUtils.isLargeScreen(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_channel_flick_card_list, null);
        view.setTag(Integer.valueOf(type));

        switch(type) {
            case 0:
                fillPrograms(channels, tdPrograms);
                break;
            case 1:
                fillPrograms(channels, bsPrograms);
                break;
            case 2:
                fillPrograms(channels, csPrograms);
                break;
        }

        int w = channels.size();
        // Example: 10 channels, cardInnerWidth 460, cardSpacing 8 and edgePadding 730 give 10 *
        // 468 + 1460 = 6140 px for the row.
        int spec = w * getCardWidth() + edgePadding * 2;
        if(spec > 0) {
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.grid_parent_view);
            ViewGroup.LayoutParams lp = ll.getLayoutParams();
            lp.width = spec;
            lp.height = cardHeight;
            ll.setLayoutParams(lp);
            ll.setPadding(edgePadding, 0, edgePadding, 0);
        }

        String broadcastType = null;

        // The broadcast-type label text and size are set only when DeviceModeConfig.isNotMode13()
        // returns true. Otherwise the label stays as the layout defines it.
        if(DeviceModeConfig.isNotMode13()) {
            TextView tv = (TextView)view.findViewById(R.id.broadcast_text);
            if(tv != null) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, broadcastTextSize);

                switch(type) {
                    case 0:
                        broadcastType = context.getString(R.string.label_general_broadcast_type_td);
                        break;
                    case 1:
                        broadcastType = context.getString(R.string.label_general_broadcast_type_bs);
                        break;
                    case 2:
                        broadcastType = context.getString(R.string.label_general_broadcast_type_cs);
                        break;
                }

                if(broadcastType != null) {
                    tv.setText(broadcastType);
                }
            }
        }

        flipper.addView(view);

        // Added in the same order as the flipper page, which keeps scrollStates index i matched to
        // child i.
        ScrollState scroll = new ScrollState();
        scrollStates.add(scroll);

        ATChannelFlickCardHorizontalScrollView scroller = (ATChannelFlickCardHorizontalScrollView)view.findViewById(R.id.flick_card_scrollview);
        if(scroller != null) {
            scroller.setFlickCardTouchListener(this);
        }

        // Giving the grid one column per channel at the card width puts every card in a single
        // row, which the horizontal scroll view then pans across.
        ATChannelFlickCardGridView grid = (ATChannelFlickCardGridView)view.findViewById(R.id.flick_card_grid);
        grid.setFlickCardTouchListener(this);
        grid.setOnItemClickListener(this);
        grid.setColumnWidth(cardInnerWidth);
        grid.setNumColumns(channels.size());

        int layout = 0;

        if(landscape) {
            layout = this.landscapeCardLayout;
        } else {
            layout = this.portraitCardLayout;
        }

        switch(type) {
            case 0:
                // ProgramListAdapter3 is used only when the screen is large, the mode is landscape
                // and the device is also in landscape. It receives the card size, a 1dp value and
                // the next-strip text sizes.
                if(isLarge && this.landscape && landscape) {
                    this.tdAdapter = new ProgramListAdapter3(context, layout, this.tdPrograms);
                    ((ProgramListAdapter3) this.tdAdapter).setProgramHeights(this.cardInnerWidth, this.cardHeight, ScreenUtils.dpToPx(context, 1));
                    ((ProgramListAdapter3) this.tdAdapter).setNextTextSizes(this.wideTextSize, this.wideTextSizeSecondary);
                } else {
                    this.tdAdapter = new ProgramCardAdapter(context, layout, this.tdPrograms);
                }

                this.tdAdapter.setTextSizes(this.primaryTextSize, this.secondaryTextSize, this.tertiaryTextSize, this.quaternaryTextSize, this.quinaryTextSize);
                this.tdAdapter.setSpacings(this.marginLeft, this.marginRight, this.columnGap, this.rowGap, this.extraGapStart, this.extraGapEnd);
                grid.setAdapter(this.tdAdapter);
                // Applies the stored focus only when this page's type is the focused type, and
                // clears selection on any other type.
                if(this.focusedType == 0) this.tdAdapter.setSelectedPosition(this.focusedIndex);
                else this.tdAdapter.setSelectedPosition(-1);
                break;
            case 1:
                if(isLarge && this.landscape && landscape) {
                    this.bsAdapter = new ProgramListAdapter3(context, layout, this.bsPrograms);
                    ((ProgramListAdapter3) this.bsAdapter).setProgramHeights(this.cardInnerWidth, this.cardHeight, ScreenUtils.dpToPx(context, 1));
                    ((ProgramListAdapter3) this.bsAdapter).setNextTextSizes(this.wideTextSize, this.wideTextSizeSecondary);
                } else {
                    this.bsAdapter = new ProgramCardAdapter(context, layout, this.bsPrograms);
                }
                this.bsAdapter.setTextSizes(this.primaryTextSize, this.secondaryTextSize, this.tertiaryTextSize, this.quaternaryTextSize, this.quinaryTextSize);
                this.bsAdapter.setSpacings(this.marginLeft, this.marginRight, this.columnGap, this.rowGap, this.extraGapStart, this.extraGapEnd);
                grid.setAdapter(this.bsAdapter);
                if(this.focusedType == 1) this.bsAdapter.setSelectedPosition(this.focusedIndex);
                else this.bsAdapter.setSelectedPosition(-1);
                break;
            case 2:
                if(isLarge && this.landscape && landscape) {
                    this.csAdapter = new ProgramListAdapter3(context, layout, this.csPrograms);
                    ((ProgramListAdapter3) this.csAdapter).setProgramHeights(this.cardInnerWidth, this.cardHeight, ScreenUtils.dpToPx(context, 1));
                    ((ProgramListAdapter3) this.csAdapter).setNextTextSizes(this.wideTextSize, this.wideTextSizeSecondary);
                } else {
                    this.csAdapter = new ProgramCardAdapter(context, layout, this.csPrograms);
                }
                this.csAdapter.setTextSizes(this.primaryTextSize, this.secondaryTextSize, this.tertiaryTextSize, this.quaternaryTextSize, this.quinaryTextSize);
                this.csAdapter.setSpacings(this.marginLeft, this.marginRight, this.columnGap, this.rowGap, this.extraGapStart, this.extraGapEnd);
                grid.setAdapter(this.csAdapter);
                if(this.focusedType == 2) this.csAdapter.setSelectedPosition(this.focusedIndex);
                else this.csAdapter.setSelectedPosition(-1);
                break;
        }

        // Asks the page to lay out again, since the row size and adapter set above change its
        // size.
        LinearLayout root = (LinearLayout)view.findViewById(R.id.flick_view_root);
        if(root != null) {
            root.requestLayout();
        }
    }

    /**
     * Returns x as a top offset and y as h minus that offset. The top offset starts at 36dp, and
     * in landscape it adds 9.5% of h on large screens or 2% on others. Example: a large landscape
     * screen with h = 1000 and 1dp = 1px gives x = 131 and y = 869.
     */
    private Point computeContentBounds(int h, boolean isLarge, boolean landscape)
    {
        Point resVal = new Point();
        int top = ScreenUtils.dpToPx(context, 36);
        int bottom = 0;

        if(isLarge) {
            if(landscape) {
                bottom = h * 95 / 1000;  //95
                top += bottom;
            }
        } else {
            if(landscape) {
                bottom = h / 50;
                top += bottom;
            }
        }

        resVal.x = top;
        resVal.y = h - top;

        return resVal;
    }

    /**
     * Tries sizes from 72 px downward in steps of 2 until the font's line height, ascent plus
     * descent plus leading rounded up, fits in h. The result is always even and at least 2, and an
     * h of 0 or less gives 2. The given Paint is left at the last size tried.
     */
    protected int fitTextSize(int h, Paint p) {
        int ts = 72;

        while(ts > 2) {
            p.setTextSize(ts);
            Paint.FontMetrics fm = p.getFontMetrics();
            int height = (int) Math.ceil(Math.abs(fm.ascent) + Math.abs(fm.descent) + Math.abs(fm.leading));
            if(h >= height) break;
            ts -= 2;
        }

        if(ts <= 2) ts = 2;

        return ts;
    }

    /**
     * Builds a new adapter for every page, because a change of mode or orientation can change the
     * item layout resource. It also resets column width and column count from the current geometry
     * and list sizes, then reapplies the stored focus.
     */
    private void rebuildAdapters()
    {
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flick_card_flipper);
        if(flipper == null) {
            return;
        }

        for(int i = flipper.getChildCount() - 1; i >= 0; i--) {
            View view = flipper.getChildAt(i);
            Integer integer = (Integer) view.getTag();
            int type = integer.intValue();
            GridView grid = (GridView) view.findViewById(R.id.flick_card_grid);

            boolean landscape = ScreenUtils.isLandscape(context);
            boolean isLarge = ScreenUtils.isLargeScreen(context);

            int layout = 0;

            if(landscape) {
                layout = this.landscapeCardLayout;
            } else {
                layout = this.portraitCardLayout;
            }

            switch(type) {
                case 0:
                    if(isLarge && this.landscape && landscape) {
                        this.tdAdapter = new ProgramListAdapter3(context, layout, this.tdPrograms);
                        ((ProgramListAdapter3) this.tdAdapter).setProgramHeights(this.cardInnerWidth, this.cardHeight, ScreenUtils.dpToPx(context, 1));
                        ((ProgramListAdapter3) this.tdAdapter).setNextTextSizes(this.wideTextSize, this.wideTextSizeSecondary);
                    } else {
                        this.tdAdapter = new ProgramCardAdapter(context, layout, this.tdPrograms);
                    }

                    this.tdAdapter.setTextSizes(this.primaryTextSize, this.secondaryTextSize, this.tertiaryTextSize, this.quaternaryTextSize, this.quinaryTextSize);
                    this.tdAdapter.setSpacings(this.marginLeft, this.marginRight, this.columnGap, this.rowGap, this.extraGapStart, this.extraGapEnd);
                    grid.setColumnWidth(cardInnerWidth);
                    grid.setNumColumns(this.tdPrograms.size());
                    grid.setAdapter(this.tdAdapter);
                    if(this.focusedType == 0) this.tdAdapter.setSelectedPosition(this.focusedIndex);
                    else this.tdAdapter.setSelectedPosition(-1);
                    break;
                case 1:
                    if(isLarge && this.landscape && landscape) {
                        this.bsAdapter = new ProgramListAdapter3(context, layout, this.bsPrograms);
                        ((ProgramListAdapter3) this.bsAdapter).setProgramHeights(this.cardInnerWidth, this.cardHeight, ScreenUtils.dpToPx(context, 1));
                        ((ProgramListAdapter3) this.bsAdapter).setNextTextSizes(this.wideTextSize, this.wideTextSizeSecondary);
                    } else {
                        this.bsAdapter = new ProgramCardAdapter(context, layout, this.bsPrograms);
                    }
                    this.bsAdapter.setTextSizes(this.primaryTextSize, this.secondaryTextSize, this.tertiaryTextSize, this.quaternaryTextSize, this.quinaryTextSize);
                    this.bsAdapter.setSpacings(this.marginLeft, this.marginRight, this.columnGap, this.rowGap, this.extraGapStart, this.extraGapEnd);
                    grid.setColumnWidth(cardInnerWidth);
                    grid.setNumColumns(this.bsPrograms.size());
                    grid.setAdapter(this.bsAdapter);
                    if(this.focusedType == 1) this.bsAdapter.setSelectedPosition(this.focusedIndex);
                    else this.bsAdapter.setSelectedPosition(-1);
                    break;
                case 2:
                    if(isLarge && this.landscape && landscape) {
                        this.csAdapter = new ProgramListAdapter3(context, layout, this.csPrograms);
                        ((ProgramListAdapter3) this.csAdapter).setProgramHeights(this.cardInnerWidth, this.cardHeight, ScreenUtils.dpToPx(context, 1));
                        ((ProgramListAdapter3) this.csAdapter).setNextTextSizes(this.wideTextSize, this.wideTextSizeSecondary);
                    } else {
                        this.csAdapter = new ProgramCardAdapter(context, layout, this.csPrograms);
                    }
                    this.csAdapter.setTextSizes(this.primaryTextSize, this.secondaryTextSize, this.tertiaryTextSize, this.quaternaryTextSize, this.quinaryTextSize);
                    this.csAdapter.setSpacings(this.marginLeft, this.marginRight, this.columnGap, this.rowGap, this.extraGapStart, this.extraGapEnd);
                    grid.setColumnWidth(cardInnerWidth);
                    grid.setNumColumns(this.csPrograms.size());
                    grid.setAdapter(this.csAdapter);
                    if(this.focusedType == 2) this.csAdapter.setSelectedPosition(this.focusedIndex);
                    else this.csAdapter.setSelectedPosition(-1);
                    break;
            }
        }
    }

    /**
     * Reads the count from the type's adapter, and types outside 0 to 2 give 0. It relies on the
     * adapter for the page's type existing, which addChannelPage ensures for pages of types 0 to
     * 2.
     */
    private int getItemCount(int type)
    {
        int resVal = 0;

        switch(type) {
            case 0:
                resVal = this.tdAdapter.getCount();
                break;
            case 1:
                resVal = this.bsAdapter.getCount();
                break;
            case 2:
                resVal = this.csAdapter.getCount();
                break;
        }
        return resVal;
    }

    /**
     * True only with two or more pages, so the page flips do nothing on a single page.
     */
    public boolean hasMultiplePages()
    {
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flick_card_flipper);
        if(flipper == null) {
            return false;
        }

        boolean resVal = false;
        if(flipper.getChildCount() > 1) resVal = true;
        return resVal;
    }

    /**
     * Computes all geometry from the height h, and uses w only for edgePadding. A large screen
     * with the device and mode both in landscape gets a tall card: a square of 46% of h plus a 14%
     * next strip and 1dp. Other cases get square cards. Text sizes are then fitted to hh, the card
     * height left after margins and gaps. Last, the label height is capped by spare vertical
     * space.
     */
    private void calculateLayout(int w, int h, boolean isLarge, boolean landscape)
    {
        int nextHeight = 0;
        int bottom = 0;

        if(isLarge) {
            if(landscape) {
                if(this.landscape) {
                    this.cardInnerWidth = h * 46 / 100;
                    nextHeight = h * 14 / 100;
                    // Example: h = 1000 and 1dp = 1px give cardInnerWidth 460, nextHeight 140 and
                    // cardHeight 601. The spacing is then 8, each margin 30 and the bottom gap 25.
                    this.cardHeight = this.cardInnerWidth + nextHeight + ScreenUtils.dpToPx(context, 1);

                    this.cardSpacing = h * 85 / 10000;

                    this.marginRight = this.marginLeft = h * 3 / 100;

                    bottom = h * 25 / 1000;
                } else {
                    this.cardHeight = h * 38 / 100;
                    this.cardInnerWidth = this.cardHeight;
                    this.cardSpacing = h * 7 / 1000;

                    this.marginRight = this.marginLeft = h * 3 / 100;
                    bottom = h * 35 / 1000;
                }
            } else if(this.landscape) {
                this.cardHeight = h * 7 / 10;
                this.cardInnerWidth = this.cardHeight;
                this.cardSpacing = h * 15 / 1000;

                this.marginRight = this.marginLeft = h * 4 / 100;
                bottom = h * 1 / 100;
            } else {
                this.cardHeight = h / 2;
                this.cardInnerWidth = this.cardHeight;
                this.cardSpacing = h * 7 / 1000;

                this.marginRight = this.marginLeft = h * 3 / 100;
                bottom = h * 35 / 1000;
            }
        } else {
            this.cardHeight = h / 2;
            this.cardInnerWidth = this.cardHeight;
            if(landscape) {
                this.cardSpacing = h * 7 / 1000;
                this.marginRight = this.marginLeft = h * 3 / 100;
                bottom = h * 35 / 1000;    //0.035
            } else {
                this.cardSpacing = h / 100;
                this.marginLeft = h * 3 / 100;
                bottom = h * 25 / 1000;
                this.marginRight = bottom;
            }
        }

        // Integer division can yield 0 on small heights. For example, h = 100 gives 100 * 7 / 1000
        // = 0, so the spacing is raised to 1 px.
        if(this.cardSpacing == 0) this.cardSpacing = 1;

        // Example: w = 1920 with cardInnerWidth 460 gives (1920 - 460) / 2 = 730 px on each side.
        this.edgePadding = (w - cardInnerWidth) / 2;

        Paint paint = new Paint();
        Typeface tf = null;
        // Text is measured with the typeface FontLoader returns, when it returns one, so that
        // fitted sizes match that font.
        tf = FontLoader.getTypeface(context, context.getResources().getAssets());
        if (tf != null) paint.setTypeface(tf);

        if(isLarge) {
            if(this.landscape) {
                if(landscape) {
                    this.rowGap = h * 2 / 100; //0.02
                    this.columnGap = h * 3 / 100;    //0.03
                    this.extraGapStart = h * 1 / 100; //0.01
                    this.extraGapEnd = h * 15 / 1000; //0.015

                    float hh = 0;
                    // With h = 1000: 460 - 60 - 20 - 60 - 1 - 10 - 15 gives hh = 294. The primary
                    // size then targets 7.5%, which is 22 px of line height passed to fitTextSize.
                    hh = cardInnerWidth - marginRight * 2 - this.rowGap - this.columnGap * 2 - ScreenUtils.dpToPx(context, 1) - this.extraGapStart - this.extraGapEnd;

                    this.primaryTextSize = fitTextSize((int)(7.5 * hh / 100.0), paint);
                    this.tertiaryTextSize = fitTextSize((int)(8.75 * hh / 100.0), paint);
                    this.quaternaryTextSize = this.tertiaryTextSize;
                    this.secondaryTextSize = fitTextSize((int)(10.8 * hh / 100.0), paint);
                    this.quinaryTextSize = fitTextSize((int)(hh * 8.5 / 100.0), paint);

                    // The next strip is fitted separately. 140 - 60 - 5 gives 75 px at 1dp = 1px,
                    // and 28% of that, 21 px, is the target for wideTextSize.
                    hh = nextHeight - marginRight * 2 - ScreenUtils.dpToPx(context, 5);

                    this.wideTextSize = fitTextSize((int)(28f * hh / 100f), paint);
                    this.wideTextSizeSecondary = fitTextSize((int)(hh * 34f / 100f), paint);
                } else {
                    int gap = h * 2 / 100; //0.02
                    this.rowGap = gap;
                    this.columnGap = h * 3 / 100;    //0.03
                    extraGapStart = gap;
                    extraGapEnd = gap;

                    float hh = 0;
                    hh = this.cardHeight - marginRight * 2 - this.rowGap - this.columnGap * 2 - ScreenUtils.dpToPx(context, 1) - this.extraGapStart - this.extraGapEnd;

                    this.primaryTextSize = fitTextSize((int)(7.5 * hh / 100.0), paint);
                    this.tertiaryTextSize = fitTextSize((int)(8.75 * hh / 100.0), paint);
                    this.quaternaryTextSize = this.tertiaryTextSize;
                    this.secondaryTextSize = fitTextSize((int)(10.8 * hh / 100.0), paint);
                    this.quinaryTextSize = fitTextSize((int)(hh * 8.5 / 100.0), paint);
                }
            } else {
                this.rowGap = h * 4 / 100; //0.04
                this.columnGap = h * 3 / 100;    //0.03
                this.extraGapStart = this.columnGap;
                this.extraGapEnd = 0;

                float hh = 0;
                hh = this.cardHeight - marginRight * 2 - this.rowGap - this.columnGap * 2 - ScreenUtils.dpToPx(context, 1) - this.extraGapStart - this.extraGapEnd;

                this.primaryTextSize = fitTextSize((int)(13f * hh / 100f), paint);
                this.tertiaryTextSize = this.primaryTextSize;
                this.quaternaryTextSize = this.primaryTextSize;
                this.secondaryTextSize = fitTextSize((int)(hh * 15f / 100f), paint);
            }
        } else {
            if(landscape) {
                this.rowGap = h * 4 / 100; //0.04
                this.columnGap = h * 3 / 100;    //0.03
                this.extraGapStart = this.columnGap;
                this.extraGapEnd = 0;

                float hh = 0;
                hh = this.cardHeight - marginRight * 2 - this.rowGap - this.columnGap * 2 - ScreenUtils.dpToPx(context, 1) - this.extraGapStart - this.extraGapEnd;

                this.primaryTextSize = fitTextSize((int)(13f * hh / 100f), paint);
                this.tertiaryTextSize = this.primaryTextSize;
                this.quaternaryTextSize = this.primaryTextSize;
                this.secondaryTextSize = fitTextSize((int)(hh * 15f / 100f), paint);
            } else {
                this.rowGap = h * 25 / 1000;
                this.columnGap = this.rowGap;
                this.extraGapStart = 0;
                this.extraGapEnd = 0;

                float hh = 0;
                hh = this.cardHeight - marginRight * 2 - this.rowGap - this.columnGap * 2 - ScreenUtils.dpToPx(context, 1) - this.extraGapStart - this.extraGapEnd;

                this.primaryTextSize = fitTextSize((int)(hh * 15.625 / 100.0), paint);
                this.tertiaryTextSize = this.primaryTextSize;
                this.secondaryTextSize = fitTextSize((int)(hh * 17f / 100f), paint);
                this.quaternaryTextSize = this.primaryTextSize;
            }
        }

        // A fresh Paint without the custom typeface, so the broadcast label is fitted with default
        // font metrics.
        paint = new Paint();

        Point p = computeContentBounds(h, isLarge, landscape);
        // The space left for the label. For the large landscape example: 869 - 131 - 601 - 25 =
        // 112, so a 32sp label is kept only if it is at most 112 px.
        int mm = p.y - p.x - this.cardHeight - bottom;
        this.infoHeight = ScreenUtils.spToPx(context, 32);
        if(this.infoHeight >= mm) this.infoHeight = mm;
        this.broadcastTextSize = fitTextSize(this.infoHeight, paint);
    }

    /**
     * Not forced, so adapters are rebuilt only if the device orientation changed since the last
     * relayout.
     */
    public void setSize(int w, int h)
    {
        relayout(w, h, false);
    }

    /**
     * The order matters. Scroll positions are saved as card indices while the old geometry still
     * holds, then geometry is recomputed, each page row is resized, and adapters are rebuilt if
     * forced or the orientation changed. The view's own height and vertical position are set next.
     * Last, saved card indices are turned into new scroll offsets when the size changed or the
     * relayout was forced.
     */
    private void relayout(int w, int h, boolean force)
    {
        final int lw = lastWidth;
        final int lh = lastHeight;

        this.lastWidth = w;
        this.lastHeight = h;

        boolean isLarge = ScreenUtils.isLargeScreen(context);
        boolean landscape = ScreenUtils.isLandscape(context);

        // Has to run before calculateLayout, because getCardIndex divides by the current card
        // width and padding.
        saveScrollPositions();

        boolean change = false;
        if(this.lastDisplayState != landscape) {
            this.lastDisplayState = landscape;
            change = true;
        }

        calculateLayout(w, h, isLarge, landscape);

        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flick_card_flipper);
        if(flipper != null) {
            for(int i = flipper.getChildCount() - 1; i >= 0; i--) {
                View view = flipper.getChildAt(i);
                if(view == null) continue;

                Integer tag = (Integer) view.getTag();
                int type = tag.intValue();

                // Pages whose adapter has no items keep their earlier row size.
                int c = getItemCount(type);
                if(c != 0) {
                    int spec = c * getCardWidth() + edgePadding * 2;

                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.grid_parent_view);
                    ViewGroup.LayoutParams lp = ll.getLayoutParams();
                    lp.width = spec;
                    lp.height = cardHeight;
                    ll.setLayoutParams(lp);
                    ll.setPadding(edgePadding, 0, edgePadding, 0);
                }

                TextView tv = (TextView)view.findViewById(R.id.broadcast_text);
                if(tv != null) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.broadcastTextSize);
                }

                LinearLayout root = (LinearLayout)view.findViewById(R.id.flick_view_root);
                if(root != null) {
                    root.requestLayout();
                }
            }
        }

        if(force || change) {
            rebuildAdapters();
        }

        // Requires layout params to be already attached to this view. The height is card height
        // plus label height plus 20 px.
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        lp.width = w;
        lp.height = this.cardHeight + this.infoHeight + 20;
        setLayoutParams(lp);

        // Centres the card row vertically within h, then moves up by infoHeight so the label sits
        // above it. Example: h = 1000, card 601, label 32 gives 399 / 2 - 32 = 167.
        if(this.cardHeight != 0) {
            int spec = 0;
            h -= this.cardHeight;
            spec = h / 2;
            setY(spec - this.infoHeight);
        }

        // Scroll offsets are reapplied only when the size changed or the relayout was forced.
        if(force || lw != this.lastWidth || lh != this.lastHeight) {
            updateScrollPositions();
            restoreScrollPositions();
        }
    }

    /**
     * Searches from the last page backward and switches to the first page found with the given
     * type, without animation. Returns its index, or -1 when no page has that type, which
     * saveScrollPosition then ignores.
     */
    private int showPageForType(int type)
    {
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flick_card_flipper);
        if(flipper == null) {
            return -1;
        }

        for(int i = flipper.getChildCount() - 1; i >= 0; i--) {
            View view = flipper.getChildAt(i);
            Integer tag = (Integer) view.getTag();
            int t = tag.intValue();
            if(t == type) {
                flipper.setOutAnimation(null);
                flipper.setInAnimation(null);
                flipper.setDisplayedChild(i);
                return i;
            }
        }

        return -1;
    }

    /**
     * The current page slides up by the view's height while fading out, and the next page rises
     * from below while fading in, both over 300 ms. ViewFlipper wraps around after the last page.
     */
    public void showNextPage()
    {
        if(hasMultiplePages() == false) {
            return;
        }

        int h = this.getHeight();

        AnimationSet outAs = new AnimationSet(true);
        TranslateAnimation outTa = new TranslateAnimation(0, 0, 0, -h);
        outTa.setInterpolator(new AccelerateDecelerateInterpolator());
        AlphaAnimation outAa = new AlphaAnimation(1.0f, 0.0f);
        outAs.addAnimation(outTa);
        outAs.addAnimation(outAa);
        long dur = 300;
        outAs.setDuration(dur);

        AnimationSet inAs = new AnimationSet(true);
        TranslateAnimation inTa = new TranslateAnimation(0, 0, h, 0);
        inTa.setInterpolator(new AccelerateDecelerateInterpolator());
        AlphaAnimation inAa = new AlphaAnimation(0.0f, 1.0f);
        inAs.addAnimation(inTa);
        inAs.addAnimation(inAa);
        inAs.setDuration(dur);

        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flick_card_flipper);
        if(flipper != null) {
            flipper.setOutAnimation(outAs);
            flipper.setInAnimation(inAs);
            flipper.showNext();
        }
    }

    /**
     * Mirror of showNextPage: the current page slides down and the previous page comes in from
     * above.
     */
    public void showPreviousPage()
    {
        if(hasMultiplePages() == false) {
            return;
        }

        int h = this.getHeight();

        AnimationSet outAs = new AnimationSet(true);
        TranslateAnimation outTa = new TranslateAnimation(0, 0, 0, h);
        outTa.setInterpolator(new AccelerateDecelerateInterpolator());
        AlphaAnimation outAa = new AlphaAnimation(1.0f, 0.0f);
        outAs.addAnimation(outTa);
        outAs.addAnimation(outAa);
        long dur = 300;
        outAs.setDuration(dur);

        AnimationSet inAs = new AnimationSet(true);
        TranslateAnimation inTa = new TranslateAnimation(0, 0, -h, 0);
        inTa.setInterpolator(new AccelerateDecelerateInterpolator());
        AlphaAnimation inAa = new AlphaAnimation(0.0f, 1.0f);
        inAs.addAnimation(inTa);
        inAs.addAnimation(inAa);
        inAs.setDuration(dur);

        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flick_card_flipper);
        if(flipper != null) {
            flipper.setOutAnimation(outAs);
            flipper.setInAnimation(inAs);
            flipper.showPrevious();
        }
    }

    /**
     * Number of pages added, or 0 before inflateCardView.
     */
    public int getChannellistCount()
    {
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flick_card_flipper);
        if(flipper != null) {
            return flipper.getChildCount();
        }

        return 0;
    }

    /**
     * Only stores the focus. Adapters pick it up when addChannelPage or rebuildAdapters builds
     * them, and slideTo uses it.
     */
    public void setFocus(int type, int pos)
    {
        this.focusedType = type;
        this.focusedIndex = pos;
    }

    /**
     * Finds the channel's position by id in the manager's list for its type and focuses it there.
     * The index refers to that list, so it matches a card index when the page was filled from the
     * same list. Every adapter is then updated, and types other than the channel's get -1.
     */
    public void focusChannel(ChannelData channel)
    {
        if(channel == null) {
            return;
        }

        int type = channel.getBroadcastType();
        String tid = channel.getChannelId();
        int tdPos = -1;
        int bsPos = -1;
        int csPos = -1;

        // Focus defaults to no card, which remains when the id is null or empty or is not in the
        // list.
        setFocus(type, -1);
        if(tid != null && !tid.isEmpty()) {
            List<ChannelData> channels = ChannelBroadcastListManager.getInstance().getChannelList(type);
            int pos = 0;
            for(ChannelData chdt : channels) {
                if(chdt != null && tid.equals(chdt.getChannelId())) {
                    setFocus(type, pos);
                    break;
                }
                pos++;
            }
        }

        if(type == 0) {
            tdPos = this.focusedIndex;
        } else if(type == 1) {
            bsPos = this.focusedIndex;
        } else if(type == 2) {
            csPos = this.focusedIndex;
        }

        if(tdAdapter != null) this.tdAdapter.setSelectedPosition(tdPos);
        if(bsAdapter != null) this.bsAdapter.setSelectedPosition(bsPos);
        if(csAdapter != null) this.csAdapter.setSelectedPosition(csPos);
    }

    /**
     * Must run on the UI thread. reloadPrograms posts it there through uiHandler when a load ends.
     */
    public void notifyAdapters()
    {
        if(tdAdapter != null) this.tdAdapter.notifyDataSetChanged();
        if(bsAdapter != null) this.bsAdapter.notifyDataSetChanged();
        if(csAdapter != null) this.csAdapter.notifyDataSetChanged();
    }

    /**
     * Scroll offset of card p without edgePadding. Example: p = 3 with a card width of 468 gives
     * 1404.
     */
    private int getCardOffset(int p)
    {
        return getCardWidth() * p;
    }

    private int getCardWidth()
    {
        return this.cardInnerWidth + this.cardSpacing;
    }

    private View getDisplayedFlickCardView()
    {
        ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flick_card_flipper);
        if(flipper != null) {
            return flipper.getCurrentView();
        }
        return null;
    }

    /**
     * Indices outside scrollStates, such as -1 from showPageForType, are ignored. Otherwise it
     * stores the offset and the card index derived from it.
     */
    private void saveScrollPosition(int viewIndex, int scrollX)
    {
        int s = this.scrollStates.size();
        if(viewIndex >= 0 && viewIndex < s) {
            ScrollState scroll = this.scrollStates.get(viewIndex);
            scroll.scrollX = scrollX;
            scroll.cardIndex = getCardIndex(scrollX);
            this.scrollStates.set(viewIndex, scroll);
        }
    }

    private ScrollState getScrollState(int viewIndex)
    {
        int s = this.scrollStates.size();
        if(viewIndex >= 0 && viewIndex < s) {
            return this.scrollStates.get(viewIndex);
        }
        return null;
    }

    /**
     * Scrolls a page's view at once, unlike restoreScrollPositions, which hands the value to the
     * scroll view.
     */
    private void restoreScrollX(int viewIndex, int scrollX)
    {
        ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flick_card_flipper);
        if(flipper != null && viewIndex < flipper.getChildCount()) {
            View child = flipper.getChildAt(viewIndex);
            if(child != null) {
                HorizontalScrollView scroller = (HorizontalScrollView)child.findViewById(R.id.flick_card_scrollview);
                if(scroller != null) scroller.setScrollX(scrollX);
            }
        }
    }

    /**
     * Records every page's current scrollX and its card index through saveScrollPosition.
     */
    private void saveScrollPositions()
    {
        HorizontalScrollView scroller;

        ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flick_card_flipper);
        if(flipper == null) {
            return;
        }

        for(int i = flipper.getChildCount() - 1; i >= 0; i--) {
            View view = flipper.getChildAt(i);
            if(view == null) continue;

            scroller = (HorizontalScrollView)view.findViewById(R.id.flick_card_scrollview);
            if(scroller != null) {
                saveScrollPosition(i, scroller.getScrollX());
            }
        }
    }

    /**
     * Recomputes every page's scrollX from its saved card index using the current geometry. A card
     * index of -1 becomes 0.
     */
    private void updateScrollPositions()
    {
        ScrollState scroll = null;
        int s = scrollStates.size();

        for(int i = 0; i < s; i++) {
            scroll = scrollStates.get(i);
            scroll.scrollX = getCardScrollX(scroll.cardIndex);
            scrollStates.set(i, scroll);
        }
    }

    /**
     * Passes each page's stored offset to setRestoreScrollPos on the scroll view instead of
     * calling setScrollX.
     */
    private void restoreScrollPositions()
    {
        ScrollState scroll = null;
        HorizontalScrollView scroller = null;

        ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flick_card_flipper);
        if(flipper == null) {
            return;
        }

        for(int i = flipper.getChildCount() - 1; i >= 0; i--) {
            View view = flipper.getChildAt(i);
            if(view == null) continue;

            scroll = getScrollState(i);
            scroller = (ATChannelFlickCardHorizontalScrollView)view.findViewById(R.id.flick_card_scrollview);
            if(scroll != null && scroller != null) {
                ((ATChannelFlickCardHorizontalScrollView)scroller).setRestoreScrollPos(scroll.scrollX);
            }
        }
    }

    /**
     * Example: index 2 with a card width of 468 and padding 730 gives 936 + 730 = 1666. Negative
     * indices give 0.
     */
    private int getCardScrollX(int cardIndex)
    {
        if(cardIndex < 0) {
            return 0;
        }
        return getCardWidth() * cardIndex + edgePadding;
    }

    /**
     * The inverse of getCardScrollX: 1666 maps back to (1666 - 730) / 468 = 2. Java integer
     * division truncates toward zero, so scrollX 500 gives -230 / 468 = 0, while scrollX 0 gives
     * -730 / 468 = -1, which is kept as -1.
     */
    private int getCardIndex(int scrollX)
    {
        int index = -1;
        int width = getCardWidth();

        if(width == 0) return index;

        index = (scrollX - edgePadding) / width;
        if(index < 0) index = -1;
        return index;
    }

    /**
     * Lets callers record every page's scroll position, for example before the view changes size.
     */
    public void saveScrollState()
    {
        saveScrollPositions();
    }

    /**
     * Switches to the focused type's page without animation and scrolls to the focused card, or to
     * card 0 when none is focused, at getCardOffset, which leaves out edgePadding. Other pages get
     * their stored offsets applied directly. The page frame then slides in horizontally over 200
     * ms, from the right when angle is 180 and from the left otherwise, and the view is made
     * visible.
     */
    public void slideTo(int angle)
    {
        int type = this.focusedType;
        int position = this.focusedIndex;
        int h = 0;
        int offset = 0;

        int p = showPageForType(type);
        if(position < 0) position = 0;
        offset = getCardOffset(position);

        saveScrollPosition(p, offset);

        ScrollState scroll = null;

        for(int i = 0; i < this.scrollStates.size(); i++) {
            if(i != p) {
                scroll = this.scrollStates.get(i);
                restoreScrollX(i, scroll.scrollX);
            }
        }

        h = getWidth();
        if(angle != 180) h = -h;

        View view = getDisplayedFlickCardView();
        HorizontalScrollView scroller = null;
        View target = null;
        if(view != null) {
            scroller = (ATChannelFlickCardHorizontalScrollView)view.findViewById(R.id.flick_card_scrollview);
            target = view.findViewById(R.id.flick_card_frame_view);
        }

        this.clearAnimation();

        if(scroller != null) {
            // A width of 0 means the scroll view has not been laid out yet, so the offset is also
            // handed to setRestoreScrollPos.
            if(scroller.getWidth() == 0) {
                ((ATChannelFlickCardHorizontalScrollView)scroller).setRestoreScrollPos(offset);
            }

            scroller.setScrollX(offset);
            // A static flag shared by every ATChannelFlickCardHorizontalScrollView. It is set
            // before the slide starts and cleared at the end of this method, not when the
            // animation finishes.
            ATChannelFlickCardHorizontalScrollView.scrollLocked = true;

            if(target != null) {
                TranslateAnimation ta = new TranslateAnimation(h, 0, 0, 0);
                ta.setInterpolator(new AccelerateDecelerateInterpolator());
                ta.setDuration(200);
                target.clearAnimation();
                target.startAnimation(ta);
            }
        }

        this.setVisibility(View.VISIBLE);
        ATChannelFlickCardHorizontalScrollView.scrollLocked = false;
    }

    /**
     * The grid's adapter is read as a ProgramCardAdapter, which covers ProgramListAdapter3 because
     * both are stored in the same fields. The tapped card's channelId and type go to the notify
     * listener, and nothing happens if no listener is set.
     */
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        ProgramCardAdapter adapter = (ProgramCardAdapter)parent.getAdapter();
        if(adapter != null) {
            if(notifyListener != null) {
                ProgramCardItem item = adapter.getItem(pos);
                if(item != null) {
                    notifyListener.onChannelSelected(item.channelId, item.broadcastType);
                }
            }
        }
    }

    /**
     * Page scroll views and grids report their touches here, and they are passed on unchanged when
     * a touch listener is set.
     */
    @Override
    public void onScreenTouch(MotionEvent event, boolean isLongTouch)
    {
        if(touchListener != null) {
            touchListener.onScreenTouch(event, isLongTouch);
        }
    }
}
