/*
 * Draws a scrollable, pinch-zoomable program grid on a SurfaceView: one column per channel, time
 * running downward from a 05:00 Japan-time base, a channel header strip on top and an hour column
 * on the left. Channel lists come from ChannelBroadcastListManager and program rows from a content
 * provider query covering 24 hours; both land in per-broadcast-type lists that are edited and
 * copied under each list's own monitor. updateProgramListAsync runs those queries on one worker
 * thread, folding requests that arrive mid-pass into a single pending mode, and ends by drawing
 * through drawToSurface. Touch events move scrollX, scrollY and scale, while a scroll thread
 * started on the first touch redraws through drawContents whenever the whole-pixel position
 * changes and plays back flings from a Scroller. Taps on a header send that channel's id to
 * TunerCommands, taps on a program open a detail activity, and long presses act on the program's
 * reservation.
 */
package jp.quavirel.xit.wireless.app;

import static jp.quavirel.xit.common.AppLogger.logError;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.TunerCommands;

/**
 * Acts as its own gesture listener and surface callback: GestureDetector delivers single-tap and
 * long-press callbacks here, and the SurfaceHolder callbacks size the offscreen program bitmap and
 * stop the scroll thread.
 */
public class ProgramListView extends SurfaceView implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, SurfaceHolder.Callback {

    /**
     * Screen density factor; every dp-style size below multiplies a base value by it and truncates
     * to int, so at density 1.5 a 3-unit value becomes 4 pixels, not 4.5.
     */
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * Pixel width of one channel column; hit tests, header layout and program placement all divide
     * or multiply x by it, e.g. 400 px at density 2.
     */
    private final int channelWidth = (int) (200 * density);
    /**
     * Vertical pixels per minute at zoom 1; one hour row is 60 times this times scale, e.g. 6 px
     * per minute at density 2 gives a 360 px hour.
     */
    private final int pixelsPerMinute = (int) (3 * density);
    /**
     * Width of the hour column on the left; channel x positions and the program bitmap both start
     * after it.
     */
    private final int timeColumnWidth = (int) (40 * density);
    /**
     * Height of the channel header; findChannelAt accepts only y within it, and program-area y
     * values subtract it.
     */
    private final int headerHeight = (int) (40 * density);
    /**
     * Deepest unscaled scroll distance, set in the constructor to 190 hours of rows; vertical
     * scroll is clamped to minus this times scale.
     */
    private final int maxScrollY;
    /**
     * Width every channel logo is scaled to; its height follows the logo's aspect ratio.
     */
    private final int logoWidth = (int) (36 * density);
    /**
     * Width of the strip at the left of each program block that carries the genre colour and the
     * start-minute label; the block body is drawn to its right.
     */
    private final int genreBarWidth = (int) (25 * density);
    private final float smallTextSize = 13 * density;
    private final float titleTextSize = 16 * density;
    private final float descTextSize = 13 * density;
    private final float timeTextSize = 14 * density;
    private final float hourTextSize = 20 * density;
    private final float channelTextSize = 16 * density;
    /**
     * Unscaled pixel gap above the first title line, used as the starting offset when
     * queryPrograms lays out title line positions.
     */
    private final int titleTopPadding = 6;
    private final int dividerWidth = 2;
    private final int tapSlop = (int) (10 / density);
    /**
     * The Paint objects are static, so all instances share them; each initView call reconfigures
     * colours, sizes and the typeface on the shared objects.
     */
    private static final Paint paintClear = new Paint();
    private static final Paint paintProgramNormal = new Paint();
    private static final Paint paintCurrentProgram = new Paint();
    private static final Paint paintReserved = new Paint();
    private static final Paint paintRecording = new Paint();
    private static final Paint paintOnAir = new Paint();
    private static final Paint paintStroke = new Paint();
    private static final Paint paintTitleText = new Paint();
    private static final Paint paintDescText = new Paint();
    private static final Paint paintTitleTextDim = new Paint();
    private static final Paint paintDescTextDim = new Paint();
    private static final Paint paintGenreFill = new Paint();
    private static final Paint paintStrokeBlack = new Paint();
    private static final Paint paintTimeText = new Paint();
    private static final Paint paintTimeTextDim = new Paint();
    private static final Paint paintClearTime = new Paint();
    private static final Paint paintHourFill = new Paint();
    private static final Paint paintHourStroke = new Paint();
    private static final Paint paintHourText = new Paint();
    private static final Paint paintClearChannel = new Paint();
    private static final Paint paintChannelFill = new Paint();
    private static final Paint paintChannelStroke = new Paint();
    private static final Paint paintChannelText = new Paint();
    private static final Paint paintChannelSelected = new Paint();
    private static final Paint paintCorner = new Paint();
    private static final Paint paintReservedIcon = new Paint();
    private static final Paint paintLogo = new Paint();
    private static final Paint paintChannelBg = new Paint();
    private static final Paint paintChannelLabel = new Paint();
    private static final Paint paintGrid = new Paint();
    /**
     * Selects which channel lists are shown; with ALL the columns run TD first, then BS, then CS,
     * and each later group's indexes are offset by the counts before it.
     */
    public enum ChannelGroup {
        TD,
        BS,
        CS,
        ALL,
    }
    private Context context = null;
    private GestureDetector gestureDetector;
    /**
     * Built with the no-argument Handler constructor while the view is created, so its messages
     * run on that thread's looper; worker threads use it to show or hide the progress bar.
     */
    private MessageHandler messageHandler = new MessageHandler();
    /**
     * Finger displacement since ACTION_DOWN, added to the scroll position saved at that moment.
     */
    float scrollDeltaX;
    float scrollDeltaY;
    private int initialOffset;
    PointF flingPoint = new PointF();
    /**
     * Holds at most the three latest move samples; ACTION_UP turns first-to-last displacement into
     * fling velocity.
     */
    List<TouchPoint> touchHistory = new ArrayList<TouchPoint>();
    /**
     * Redraw thread, started on the first ACTION_DOWN while this is null and cleared by
     * surfaceDestroyed so the next touch starts a fresh one.
     */
    Thread scrollThread = null;
    /**
     * Loop flag for the scroll thread; surfaceDestroyed sets it and the thread returns at its next
     * check.
     */
    boolean drawingStopped = false;
    /**
     * Last scroll position the scroll thread drew; it redraws only when the integer part of
     * scrollX or scrollY differs from these.
     */
    private float drawScrollX = 0;
    private float drawScrollY = 0;
    /**
     * Current content offset in pixels: zero shows the first channel and the base time, and
     * scrolling right or down makes these negative. Drag, fling, pinch and moveToProgram clamp
     * them at zero from above.
     */
    float scrollX;
    float scrollY;
    /**
     * Vertical zoom only; pinch keeps it between 1 and 8, and every time-to-y conversion
     * multiplies pixelsPerMinute by it.
     */
    float scale = 1.0f;
    /**
     * Scale at the last pinch release that triggered a synchronous redraw; compared at 1%
     * resolution to skip redraws that would look the same.
     */
    float lastScale = 1.0f;
    /**
     * Finger span at the previous pinch move sample; each move adds the span change divided by 100
     * to scale.
     */
    float pinchDistance = 0.0f;
    /**
     * Pinch anchoring values captured at ACTION_POINTER_DOWN: scalingFocusY is scrollY divided by
     * the scale then, scalingCenterY the midpoint of the two fingers, and scaledCenterY that
     * midpoint divided by the scale. ACTION_MOVE combines them so the content under the initial
     * midpoint stays there.
     */
    float scalingFocusY;
    float scalingCenterY;
    float scaledCenterY;
    /**
     * Both in milliseconds: viewStartTime is the top time whose day was last requested, and
     * bitmapStartTime is set by refreshList to the aligned start of the day being loaded;
     * drawContents compares the visible range against it to detect a day change.
     */
    private long viewStartTime,  bitmapStartTime;
    PointF touchDownPoint;
    float downScrollX;
    float downScrollY;
    /**
     * Time of the latest ACTION_DOWN; onLongPress ignores presses that arrive less than 100 ms
     * after it.
     */
    private long lastDownTime;
    enum TouchState {
        TS_DOWN,
        TS_SCROLL,
        TS_PINCH,
        TS_IDLE
    }
    /**
     * Touch state machine: DOWN on first finger, SCROLL once a move follows, PINCH after a second
     * finger, IDLE after a scroll release, a pinch release or a long press. The scroll thread
     * applies Scroller positions only in IDLE.
     */
    TouchState touchState = TouchState.TS_IDLE;
    public ChannelGroup channelGroup;
    /**
     * Fling animator; ACTION_DOWN replaces it with a new instance, which drops any fling still
     * running, and the scroll thread reads it only in the idle state.
     */
    Scroller scroller;
    class TouchPoint {
        public float x;
        public float y;
        public long time;
    }
    /**
     * Channel column entry: index is the position within its own broadcast type's list, starting
     * at 0, and logo holds encoded image bytes decoded again at every header draw.
     */
    class ChannelInfo2 {
        public int serviceId;
        public int index;
        public int broadcastType;
        public String name;
        public String channelId;
        public byte[] logo = null;
    }
    /**
     * One program block. Times are epoch seconds; channelIndex is the column within its broadcast
     * type or -1 when no channel matched.
     */
    class ProgramInfo2 {
        public String title;
        /**
         * Wrapped title chunks keyed by their baseline y relative to the block top; the TreeMap
         * keeps iteration in increasing y so drawing can stop at the first line that overflows.
         */
        public Map<Integer, String> titleLines = new TreeMap<Integer, String>();
        public String channelTableId;
        public long startTime;
        public long endTime;
        public int channelIndex;
        public int eventId;
        public int genre;
        /**
         * Start minute as two digits, drawn at the top of the genre strip, with minuteTextY as its
         * baseline offset.
         */
        public String startMinuteText;
        public float minuteTextY;
        public String description;
        public Map<Integer, String> descriptionLines = new TreeMap<Integer, String>();
        /**
         * Reservation flags, reset and recomputed by each updateReservations pass; isEnded is
         * recomputed from the clock by queryPrograms and checkEventTimes.
         */
        public boolean isReserved = false;
        public boolean isLoopRecording = false;
        public boolean isRecording = false;
        public boolean isEventShare;
        public int eventShareEventId;
        public int eventShareServiceId;
        public int serviceId;
        public boolean isEnded = false;
        public String reservationId;
        /**
         * CA flag from the provider; value 1 adds the ca_program_info string as the first
         * description line.
         */
        private int caFlag = 0;
    }
    /**
     * Each list is both the data and the monitor guarding it. queryPrograms clears it at the start
     * of a query and adds the finished rows at the end, each under the lock, so readers see an
     * empty list in between.
     */
    private List<ProgramInfo2> tdPrograms = new ArrayList<ProgramInfo2>();
    private List<ProgramInfo2> bsPrograms = new ArrayList<ProgramInfo2>();
    private List<ProgramInfo2> csPrograms = new ArrayList<ProgramInfo2>();
    /**
     * Filled by loadChannels and copied under their own monitor by readers; each item's index
     * equals its position in the list.
     */
    private List<ChannelInfo2> tdChannels = new ArrayList<ChannelInfo2>();
    private List<ChannelInfo2> bsChannels = new ArrayList<ChannelInfo2>();
    private List<ChannelInfo2> csChannels = new ArrayList<ChannelInfo2>();
    /**
     * Monitor that background drawing in drawProgramsBitmap waits on while bitmapWaitRequested is
     * set, and that notifyDrawThread notifies; the MessageHandler also polls it before drawing.
     */
    private Thread createBitmapThread = null;
    /**
     * Set on a day change and in finalize; background drawing in drawProgramsBitmap checks it
     * before each program and returns false when set.
     */
    private boolean cancelBitmapCreation = false;
    /**
     * Raised on each first or second finger down and cleared by notifyDrawThread; while it is set,
     * background bitmap drawing blocks before its next program.
     */
    private boolean bitmapWaitRequested = false;
    /**
     * Set during a pinch and around the worker thread's final drawToSurface call; drawContents
     * reads it.
     */
    private boolean isScaling;
    /**
     * Offscreen RGB_565 bitmap the size of the program area, allocated in the surface callbacks;
     * drawContents renders programs into it and copies it below the header and right of the hour
     * column.
     */
    private Bitmap programBitmap = null;
    /**
     * Bitmaps keyed by integer; every entry is recycled and the map cleared on a day change and in
     * surfaceDestroyed.
     */
    private Map<Integer, Bitmap> bitmapCache = new TreeMap<Integer, Bitmap>();
    /**
     * 05:00 Japan time at or before construction, in milliseconds; content y of zero maps to it
     * and the hour column starts its labels at 5.
     */
    private long baseTime = 0;
    private long lastRefreshTime = 0;
    /**
     * True from an update request until drawToSurface runs; while set, findProgramAt returns null
     * and progress-bar show requests take effect.
     */
    private boolean isUpdating = true;
    /**
     * Genre strip colours in ARGB, keyed by the upper four bits of a program's genre value, 0x0 to
     * 0xF; drawProgramsBitmap uses one only when that key is also visible in GenreSettings.
     */
    private Map<Integer, Integer> genreColors = new HashMap<Integer, Integer>() {{
        put(0x00, 0xff647635);
        put(0x01, 0xff436689);
        put(0x02, 0xff6c3f60);
        put(0x03, 0xff645589);
        put(0x04, 0xff537678);
        put(0x05, 0xff965578);
        put(0x06, 0xff6b905c);
        put(0x07, 0xffa76657);
        put(0x08, 0xff6c5e41);
        put(0x09, 0xff5c6e60);
        put(0x0A, 0xff6c5e41);
        put(0x0B, 0xff5c6e60);
        put(0x0C, 0xff646668);
        put(0x0D, 0xff646668);
        put(0x0E, 0xff646668);
        put(0x0F, 0xff5c6e60);
    }};
    /**
     * Time of the last accepted details request; showProgramDetails drops any request within one
     * second of it.
     */
    private long lastDetailsTime = 0;
    private Thread updateThread = null;
    /**
     * Read and written under updateLock: mode ALL raises it so a running query stops at its next
     * row, and a full refresh lowers it before starting its query.
     */
    private Boolean cancelUpdate = false;
    private Object updateLock = new Object();
    /**
     * Mode requested while the worker was busy, guarded by updateLock; NONE means nothing is
     * waiting.
     */
    private UpdateMode pendingUpdateMode = UpdateMode.NONE;
    /**
     * ALL clears and requeries the shown program lists, OnlyReservation only recomputes
     * reservation flags, OnlyTimeCheck only recomputes isEnded; NONE marks an empty pending slot.
     */
    public enum UpdateMode {
        NONE,
        ALL,
        OnlyReservation,
        OnlyTimeCheck,
    }

    /**
     * Passed to the reservation check on long press; set through setDeviceInfo and null until
     * then.
     */
    private DeviceInfo deviceInfo = null;

    /**
     * Constructor used for layout inflation. It starts with the ALL group, so all three broadcast
     * types are shown until setChannelGroup changes it.
     */
    public ProgramListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        // Example: at density 2, 6 px per minute times 60 times 190 hours gives 68400 px of
        // unscaled scroll depth.
        maxScrollY = pixelsPerMinute * 60 * 190;
        channelGroup = ChannelGroup.ALL;
    }

    /**
     * Sets the surface to RGB_565 and registers this view for surface callbacks, computes both
     * start times, configures the shared Paints with the loaded typeface and builds the gesture
     * detector. onTouchEvent forwards every event to that detector before its own handling, so the
     * tap and long-press callbacks depend on this having run.
     */
    public void initView(Context context)
    {
        logError("StationTV", "init: ヒープメモリの上限 = " + Runtime.getRuntime().maxMemory()
                / (1024 * 1024) + "[MB]");
        logError("StationTV", "init: density = "
                + getContext().getResources().getDisplayMetrics().density);
        logError("StationTV", "init: scaledDensity = "
                + getContext().getResources().getDisplayMetrics().scaledDensity);

        // RGB_565 matches the format programBitmap is created in.
        getHolder().setFormat(PixelFormat.RGB_565);
        getHolder().addCallback(this);

        scroller = new Scroller(context);

        this.context = context;
        initialOffset = 0;
        // Current time cut down to the whole hour: 10:47:12 becomes 10:00:00 because the remainder
        // modulo one hour of milliseconds is subtracted. refreshList later replaces it with the
        // aligned day start.
        bitmapStartTime = System.currentTimeMillis();

        // bitmapStartTimeは時単位に切り捨てる
        bitmapStartTime -= bitmapStartTime % (1000 * 60 * 60);

        // Fixed for the life of the view; alignToBaseTime moves it back to the latest 05:00 Japan
        // time, so all y-to-time conversions count from there.
        baseTime = alignToBaseTime(System.currentTimeMillis());
        scrollX = 0;
        scrollY = 0;

        // Loaded once per initView and set on every text Paint except the hour labels.
        final Typeface gothamRounded = FontLoader.getTypeface(context, getResources().getAssets());

        paintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintProgramNormal.setColor(0xff333333);
        paintProgramNormal.setStyle(Paint.Style.FILL);
        paintCurrentProgram.setColor(0xff003264);
        paintCurrentProgram.setStyle(Paint.Style.FILL);
        paintReserved.setColor(0xff411e1e);
        paintReserved.setStyle(Paint.Style.FILL);
        paintRecording.setColor(0xff800000);
        paintRecording.setStyle(Paint.Style.FILL);
        paintOnAir.setColor(0xff1e1e1e);
        paintOnAir.setStyle(Paint.Style.FILL);
        paintStroke.setColor(0xff000000);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintTitleText.setColor(0xffffffff);
        paintTitleText.setAntiAlias(true);
        paintTitleText.setTextSize(titleTextSize);
        paintTitleText.setTypeface(gothamRounded);

        paintDescText.setColor(0xff999999);
        paintDescText.setAntiAlias(true);
        paintDescText.setTextSize(descTextSize);
        paintDescText.setTypeface(gothamRounded);

        paintTitleTextDim.setColor(0xff555555);
        paintTitleTextDim.setAntiAlias(true);
        paintTitleTextDim.setTextSize(titleTextSize);
        paintTitleTextDim.setTypeface(gothamRounded);

        paintDescTextDim.setColor(0xff555555);
        paintDescTextDim.setAntiAlias(true);
        paintDescTextDim.setTextSize(descTextSize);
        paintDescTextDim.setTypeface(gothamRounded);
        paintGenreFill.setColor(0xff0000ff);
        paintGenreFill.setStyle(Paint.Style.FILL);
        paintStrokeBlack.setColor(0xff000000);
        paintStrokeBlack.setStyle(Paint.Style.STROKE);
        paintTimeText.setColor(0xffffffff);
        paintTimeText.setAntiAlias(true);
        paintTimeText.setTextSize(timeTextSize);
        paintTimeText.setTextAlign(Paint.Align.CENTER);
        paintTimeText.setTypeface(gothamRounded);
        paintTimeTextDim.setColor(0xff555555);
        paintTimeTextDim.setAntiAlias(true);
        paintTimeTextDim.setTextSize(timeTextSize);
        paintTimeTextDim.setTextAlign(Paint.Align.CENTER);
        paintTimeTextDim.setTypeface(gothamRounded);
        paintClearTime.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintHourFill.setColor(0xff777777);
        paintHourFill.setStyle(Paint.Style.FILL);
        paintHourStroke.setColor(0xffaaaaaa);
        paintHourStroke.setStyle(Paint.Style.STROKE);
        paintHourText.setColor(0xffffffff);
        paintHourText.setAntiAlias(true);
        paintHourText.setTextSize(hourTextSize);
        paintHourText.setTextAlign(Paint.Align.CENTER);
        paintClearChannel.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintChannelFill.setColor(0xff555555);
        paintChannelFill.setStyle(Paint.Style.FILL);
        paintChannelStroke.setColor(0xffaaaaaa);
        paintChannelStroke.setStyle(Paint.Style.STROKE);
        paintChannelText.setColor(0xffffffff);
        paintChannelText.setAntiAlias(true);
        paintChannelText.setTextSize(smallTextSize);
        paintChannelText.setTypeface(gothamRounded);

        paintChannelBg.setColor(0xff777777);
        paintChannelBg.setStyle(Paint.Style.FILL);
        paintChannelLabel.setColor(0xffffffff);
        paintChannelLabel.setAntiAlias(true);
        paintChannelLabel.setTextSize(channelTextSize);
        paintChannelLabel.setTextAlign(Paint.Align.CENTER);
        paintChannelLabel.setTypeface(gothamRounded);

        paintChannelSelected.setColor(0xff33b5e5);
        paintChannelSelected.setStyle(Paint.Style.FILL);
        paintCorner.setColor(0xff333333);
        paintCorner.setStyle(Paint.Style.FILL);
        paintGrid.setColor(0xff000000);
        paintGrid.setStyle(Paint.Style.STROKE);
        // Registered as both gesture and double-tap listener because this class implements both
        // interfaces; only single-tap-confirmed and long-press do work.
        gestureDetector = new GestureDetector(this.context, this);
    }

    /**
     * Runs when the garbage collector finalizes the view: hides the progress bar, calls
     * TunerCommands.isAvailable with null, clears isUpdating and sets cancelBitmapCreation so any
     * background drawing returns at its next program.
     */
    @Override
    public void finalize() {
        View progressBar = ((Activity)getContext()).findViewById(R.id.programlist_progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        TunerCommands.isAvailable(null);

        isUpdating = false;
        cancelBitmapCreation = true;
    }

    /**
     * Formats in the device's default time zone as year/month/day hour:minute; Calendar months
     * start at 0, hence the +1. Used only in a log message.
     */
    private String formatTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return String.format("%4d/%02d/%02d %02d:%02d", cal.get(Calendar.YEAR), cal
                .get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal
                .get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * 引数time以前で最も近い05:00(日本時間)を返す。
     */
    public long alignToBaseTime(long time) {
        {
            // Logs the input time; this block does not affect the result.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            AppLogger.logError("StationTV", String.format("GetBaseTime: 対象時刻: %4d/%02d/%02d %02d:%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal
                    .get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal
                    .get(Calendar.MINUTE)));
        }

        // Five hours, nine hours and one day in milliseconds (5, 9 and 24 times 3,600,000).
        final long DAY_START_OFFSET = 18000000;
        final long JST_OFFSET = 32400000;
        final long longDays = 86400000;

        // 日本時間の05:00が日の境界になるように時刻をずらし、日単位に切り捨てる
        time = time - DAY_START_OFFSET + JST_OFFSET;
        // Example: 03:00 Japan time shifts to 22:00 of the previous day, truncates to that day's
        // midnight, and shifting back gives 05:00 of the previous day; 07:30 shifts to 02:30,
        // truncates to midnight and returns 05:00 of the same day.
        time = time - (time % longDays);

        // ずらした分を戻す
        time = time + DAY_START_OFFSET - JST_OFFSET;

        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            AppLogger.logError("StationTV", String.format("GetBaseTime: 基準時刻: %4d/%02d/%02d %02d:%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal
                    .get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal
                    .get(Calendar.MINUTE)));
        }

        return time;
    }

    /**
     * チャネルリストを更新する。
     */
    public void updateChannelList() {
        // Reloads TD, BS and CS in that order. Each load swaps its list in under the list's lock
        // and then sends one logo request per channel.
        AppLogger.logError("StationTV", "Enter ProgramListView#UpdateChannelList");
        // TD
        loadChannels(0, tdChannels);
        // BS
        loadChannels(1, bsChannels);
        // CS
        loadChannels(2, csChannels);

        AppLogger.logError("StationTV", "Exit ProgramListView#UpdateChannelList:");
    }

    /**
     * broadcastType is 0 for TD, 1 for BS and 2 for CS; the same numbering is stored in each
     * ChannelInfo2 and used by setLogo and drawContents.
     */
    private void loadChannels(int broadcastType, List<ChannelInfo2> result) {
        List<ChannelInfo2> tempResult = new ArrayList<ChannelInfo2>();
        List<ChannelData> tempList;
        int num = 0;

        switch (broadcastType) {
            case 0:
                tempList = ChannelBroadcastListManager.getInstance().getChannelList(0);
                break;
            case 1:
                tempList = ChannelBroadcastListManager.getInstance().getChannelList(1);
                break;
            case 2:
                tempList = ChannelBroadcastListManager.getInstance().getChannelList(2);
                break;
            default:
                tempList = null;
        }
        // Builds entries in provider order, so index counts 0, 1, 2 and matches each entry's list
        // position.
        for (ChannelData channel : tempList) {
            ChannelInfo2 item = new ChannelInfo2();
            item.channelId = channel.getChannelId();
            item.name = channel.getChannelName();
            // Names longer than nine characters keep their first eight plus an ellipsis, so a
            // 12-character name draws as 9 characters; names of exactly nine stay whole.
            if (item.name.length() > 9) {
                item.name = item.name.substring(0, 8);
                item.name = item.name + "…";
            }
            item.index = num++;
            item.broadcastType = broadcastType;
            item.serviceId = channel.getServiceId();
            tempResult.add(item);
        }
        // Swapping under the list's monitor means readers copying it never see a half-filled list.
        synchronized (result) {
            result.clear();
            result.addAll(tempResult);
        }
        // Requests go out after the swap, one per channel, keyed by broadcast type and service id,
        // the same pair setLogo matches on.
        for (ChannelInfo2 item : tempResult) {
            TunerCommands.requestLogo(null, item.broadcastType, item.serviceId);
        }
    }

    /**
     * Stores logo bytes on every channel of the given type whose service id matches; several
     * matches all get the same array, and an unknown type or id changes nothing.
     */
    public void setLogo(int broadcastType, int logoServiceId, byte[] logo) {
        AppLogger.logError("StationTV", "SetLogo broadcastType = " + broadcastType + ", serviceId = " + logoServiceId);
        // The copy holds the same ChannelInfo2 objects, so assigning logo below changes the
        // entries drawn by drawContents without holding the list lock during the loop.
        List<ChannelInfo2> channels = new ArrayList<ChannelInfo2>();
        switch (broadcastType) {
            case 0:
                synchronized (tdChannels) {
                    channels.addAll(tdChannels);
                }
                break;
            case 1:
                synchronized (bsChannels) {
                    channels.addAll(bsChannels);

                }
                break;
            case 2:
                synchronized (csChannels) {
                    channels.addAll(csChannels);

                }
                break;
        }
        for (ChannelInfo2 channel : channels) {
            if (channel.broadcastType == broadcastType && channel.serviceId == logoServiceId) {
                channel.logo = logo;
            }
        }
    }

    /**
     * Runs at most one worker thread. A call made while the worker is alive only records its mode
     * in pendingUpdateMode, and a later call overwrites an earlier one that is not ALL. The worker handles the
     * recorded mode after its current pass. Mode ALL also raises cancelUpdate, so a full query in
     * progress stops at its next row.
     */
    public void updateProgramListAsync(final UpdateMode mode, boolean withProgressbar) {
        logError("StationTV", "Enter UpdateProgramListAsync");
        // Marks data stale at once: findProgramAt ignores taps until drawToSurface clears this.
        isUpdating = true;

        Activity activity = (Activity)getContext();
        final View progressBar = activity.findViewById(R.id.programlist_progressBar);

        // The show request goes through the handler, which shows the bar only if isUpdating is
        // still true when it runs, so a request overtaken by a finished draw has no effect.
        if (withProgressbar && progressBar.getVisibility() != View.VISIBLE) {
            android.os.Message m = android.os.Message.obtain();
            m.what = 1;
            m.arg1 = 0; // on
            messageHandler.sendMessage(m);
        }

        // The alive check and the pending write happen under updateLock, the same lock the
        // worker's loop holds when it takes the pending mode.
        synchronized (updateLock) {
            // Raised even when no worker is alive; a full refresh lowers it before querying, so it
            // only stops a query already running.
            if (mode == UpdateMode.ALL)
                cancelUpdate = true;

            // Example: a pending OnlyTimeCheck plus a new OnlyReservation leaves OnlyReservation;
            // a pending ALL plus a new OnlyReservation stays ALL.
            if (updateThread != null && updateThread.isAlive()) {
                if (mode == UpdateMode.ALL || pendingUpdateMode != UpdateMode.ALL)
                    pendingUpdateMode = mode;
                logError("StationTV", "UpdateProgramListAsync: 再更新フラグON " + pendingUpdateMode);
                return;
            }
        }

        logError("StationTV", "UpdateProgramListAsync: before thread start");
        // The worker runs one pass with the requested mode, then drains pendingUpdateMode until it
        // finds NONE, clearing updateThread under updateLock before it exits.
        updateThread = new Thread(new Runnable() {

            @Override
            public void run() {
                refreshList(mode);
                // Handles requests that arrived during the previous pass. Only the most recent
                // pending mode survives, except that a pending ALL is kept.
                while (true)
                {
                    UpdateMode updateMode2;
                    synchronized (updateLock) {
                        if (pendingUpdateMode == UpdateMode.NONE) {
                            updateThread = null;
                            return;
                        }
                        updateMode2 = pendingUpdateMode;
                        pendingUpdateMode = UpdateMode.NONE;
                    }
                    refreshList(updateMode2);
                }
            }

            // Performs one pass for the given mode and draws the result unless another request is
            // pending or the pass failed.
            private void refreshList(UpdateMode updateMode) {
                boolean updateSuccess = false;
                // The day start for the requested view time; it becomes bitmapStartTime before any
                // query so drawContents measures the visible range against the new day.
                final long top1 = alignToBaseTime(viewStartTime);
                bitmapStartTime = top1;

                // For ALL the three calls run in TD, BS, CS order and only the last result is
                // kept; updateReservations and checkEventTimes return true in every case shown, so
                // these passes count as successful.
                if (updateMode == UpdateMode.OnlyReservation) {
                    long start = System.currentTimeMillis();
                    switch (channelGroup) {
                        case TD:
                            updateSuccess = updateReservations(tdPrograms);
                            break;
                        case BS:
                            updateSuccess = updateReservations(bsPrograms);
                            break;
                        case CS:
                            updateSuccess = updateReservations(csPrograms);
                            break;
                        case ALL:
                            updateReservations(tdPrograms);
                            updateReservations(bsPrograms);
                            updateSuccess = updateReservations(csPrograms);
                            break;
                        default:
                            break;
                    }
                    AppLogger.logError("StationTV", "UpdateReservationList " + (System.currentTimeMillis() - start)
                            + "[ms]");
                } else if (updateMode == UpdateMode.OnlyTimeCheck) {
                    long start = System.currentTimeMillis();
                    switch (channelGroup) {
                        case TD:
                            updateSuccess = checkEventTimes(tdPrograms);
                            break;
                        case BS:
                            updateSuccess = checkEventTimes(bsPrograms);
                            break;
                        case CS:
                            updateSuccess = checkEventTimes(csPrograms);
                            break;
                        case ALL:
                            checkEventTimes(tdPrograms);
                            checkEventTimes(bsPrograms);
                            updateSuccess = checkEventTimes(csPrograms);
                            break;
                        default:
                            break;
                    }
                    AppLogger.logError("StationTV", "UpdateReservationList " + (System.currentTimeMillis() - start)
                            + "[ms]");
                } else {
                    long start = System.currentTimeMillis();
                    // Lowered before the query so an earlier ALL request that raised it does not
                    // stop this query at once; the query takes seconds, hence the division.
                    cancelUpdate = false;
                    updateSuccess = fetchPrograms(top1 / 1000);
                    AppLogger.logError("StationTV", "UpdateProgramList " + (System.currentTimeMillis() - start)
                            + "[ms]");
                }
                // A newer request means this result is about to be replaced, so drawing is skipped
                // and the loop in run handles the pending mode.
                if (pendingUpdateMode != UpdateMode.NONE)
                    return; // 再更新フラグが立っていたら中断

                // A failed or cancelled query leaves the previous drawing on the surface and
                // isUpdating still set.
                if (updateSuccess)
                {
                    isScaling = true;
                    drawToSurface(false);
                    isScaling = false;
                }
            }
        });
        updateThread.start();
        logError("StationTV", "Exit UpdateProgramListAsync");
    }

    /**
     * top is in epoch seconds. For ALL the queries run TD, BS, CS and the first failure returns
     * false at once, leaving the later lists as they were; the other groups return the single
     * query's result.
     */
    public boolean fetchPrograms(long top) {
        switch (channelGroup) {
            case TD:
                return queryPrograms(top, 0, tdPrograms);
            case BS:
                return queryPrograms(top, 1, bsPrograms);
            case CS:
                return queryPrograms(top, 2, csPrograms);
            case ALL:
                if (!queryPrograms(top, 0, tdPrograms))
                {
                    return false;
                }
                if (!queryPrograms(top, 1, bsPrograms))
                {
                    return false;
                }
                if (!queryPrograms(top, 2, csPrograms))
                {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * 番組リストを更新する。
     */
    private boolean queryPrograms(long top, int broadcastType, List<ProgramInfo2> programs) {
        logError("StationTV", "Enter ProgramListView#UpdateProgramList");
        // Cleared before querying, so readers see an empty list until the rows are added at the
        // end; a cancel or provider exception leaves it empty.
        synchronized (programs) {
            programs.clear();
        }

        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(top * 1000);
            logError("StationTV", String.format("UpdateProgramList: %4d/%02d/%02d %02d:%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal
                    .get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal
                    .get(Calendar.MINUTE)));
        }

        // Epoch seconds, the unit startTime and endTime hold (elsewhere they are multiplied by
        // 1000 to compare with milliseconds).
        long currentTime = System.currentTimeMillis() / 1000;

        SharedPreferences preferences = context.getSharedPreferences(AppPrefs.packageName,
                Context.MODE_PRIVATE);
        // The provider URI is a prefix stored in SharedPreferences with "event" appended.
        Uri uri = Uri.parse(preferences.getString("ContentProviderUriKey", null) + "event");
        // 指定時刻以後のデータ(yyyy/mm/dd 00:00:00～24:00:00)
        String selection = "scheduledEndTime > ? AND scheduledStartTime < ? AND channelTableID LIKE ?";
        // Overlap test: a program qualifies if it ends after top and starts before top plus 24
        // hours, so one running from 30 minutes before top to 30 minutes after is included.
        String selectionArgs[] = {
                String.valueOf(top), String.valueOf(top + 24 * 60 * 60), null
        };
        // The third argument matches channel table ids containing TR for TD, BS for BS and CS for
        // CS.
        switch(broadcastType)
        {
            case 0:
                selectionArgs[2] = "%TR%";
                break;
            case 1:
                selectionArgs[2] = "%BS%";
                break;
            case 2:
                selectionArgs[2] = "%CS%";
                break;
        }

        Cursor cursor;
        String columns[] = new String[] {
                "channelTableID", "title", "scheduledStartTime", "scheduledEndTime", "description",
                "genre1", "eventID", "eventShare", "eventShareEventID", "caProgramInfo",
                "serviceID", "eventShareServiceID"
        };

        // Any exception from the provider counts as failure and leaves the list empty; a null
        // cursor below instead returns true with nothing added.
        try {
            cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, null);
        }
        catch (Exception e)
        {
            // コンテントプロバイダーから取れなかったときは異常終了
            AppLogger.logInfo("StationTV", "ProgramListView#UpdateProgramList error : " + e.getMessage());
            return false;
        }

        if( cursor == null) {
            AppLogger.logDebug("StationTV", "ProgramListView#UpdateProgramList : cursor is null");
        }
        else {
            AppLogger.logDebug("StationTV", "ProgramListView#UpdateProgramList size : " + cursor.getCount());
        }

        if (cursor != null)
        {
            cursor.moveToFirst();

            // Rows collect here and reach the shared list only after the loop, so a cancelled
            // query adds nothing.
            List<ProgramInfo2> tempPrograms = new ArrayList<ProgramInfo2>();
            while (!cursor.isAfterLast()) {
                ProgramInfo2 program = new ProgramInfo2();
                // Checked once per row under updateLock, so an ALL request from another thread
                // stops this query at the next row; the cursor is closed before returning false.
                synchronized (updateLock) {
                    if (cancelUpdate) {
                        logError("StationTV", "ProgramListView#UpdateProgramList cancel");
                        cursor.close();
                        return false;
                    }
                }
                // channelTableId からチャンネル index を取得する
                program.channelTableId = cursor.getString(0);
                // -1 marks no matching channel; copying the channel list under its lock means the
                // search below runs on a stable list even if loadChannels swaps it.
                program.channelIndex = -1;
                List<ChannelInfo2> channels = new ArrayList<ChannelInfo2>();
                switch (broadcastType) {
                    case 0:
                        synchronized (tdChannels) {
                            channels.addAll(tdChannels);
                        }
                        break;
                    case 1:
                        synchronized (bsChannels) {
                            channels.addAll(bsChannels);
                        }
                        break;
                    case 2:
                        synchronized (csChannels) {
                            channels.addAll(csChannels);
                        }
                        break;
                }

                for (ChannelInfo2 channel : channels) {
                    if (program.channelTableId.compareTo(channel.channelId) == 0) {
                        program.channelIndex = channel.index;
                        break;
                    }
                }
                // A shared event with no channel column of its own is dropped; other unmatched
                // rows are kept with index -1, which findProgramAt never returns.
                program.isEventShare = (cursor.getInt(7) != 0);
                if (program.channelIndex < 0 && program.isEventShare) {
                    cursor.moveToNext();
                    continue;
                }
                // Provider times are read as int epoch seconds.
                program.startTime = cursor.getInt(2);
                program.endTime = cursor.getInt(3);
                final String title = cursor.getString(1);
                program.title = title;

                final String description = cursor.getString(4);
                program.description = description;

                program.genre = cursor.getInt(5);
                program.eventId = cursor.getInt(6);
                program.eventShareEventId = cursor.getInt(8);

                // A program counts as ended once its end second has passed, including exactly at
                // the end time.
                if (program.endTime <= currentTime) {
                    program.isEnded = true;
                } else {
                    program.isEnded = false;
                }
                program.caFlag = cursor.getInt(9);
                program.serviceId = cursor.getInt(10);
                program.eventShareServiceId = cursor.getInt(11);

                // Title lines: chunks of ten characters, each keyed by the running offset plus the
                // full title's text height. Example at density 2 with a 30 px text height: offsets
                // 6, 40, 74 give keys 36, 70, 104, since the int offset grows by the truncated
                // 34.0 (title size 32 plus 2).
                Rect bounds = new Rect();
                paintTitleText.getTextBounds(title, 0, title.length(), bounds);
                int offset = titleTopPadding;
                // Example: a 23-character title yields chunks of 10, 10 and 3 characters; an empty
                // title yields no lines.
                for (int i = 0; i < title.length(); i += 10) {
                    int end = i + 10;
                    if (end >= title.length())
                        end = title.length();
                    final String substring = title.substring(i, end);
                    program.titleLines.put(offset + bounds.height(), substring);
                    offset += titleTextSize + 2;
                }

                // Description lines continue from the title's final offset, so they stack under
                // the title; a CA program first gets the ca_program_info string as its own line.
                bounds = new Rect();
                if (program.caFlag == 1) {
                    String caProgramInfo = (String) context.getText(R.string.ca_program_info);
                    paintDescText.getTextBounds(caProgramInfo, 0, caProgramInfo.length(), bounds);
                    program.descriptionLines.put(offset + bounds.height(), caProgramInfo);
                    offset += descTextSize + 2;
                }
                paintDescText.getTextBounds(description, 0, description.length(), bounds);
                // Description wraps at twelve characters per line, using the description's own
                // text height for the keys.
                for (int i = 0; i < description.length(); i += 12) {
                    int end = i + 12;
                    if (end >= description.length())
                        end = description.length();
                    final String substring = description.substring(i, end);
                    program.descriptionLines.put(offset + bounds.height(), substring);
                    offset += descTextSize + 2;
                }

                bounds = new Rect();
                Calendar cal = Calendar.getInstance();
                // The start is rounded to the nearest whole minute before taking its minute, so a
                // start at :59:40 shows 00.
                cal.setTimeInMillis(Math.round(program.startTime * 1000L / 60000.0) * 60000L);
                final String minuteText = String.format("%02d", cal.get(Calendar.MINUTE));
                paintTimeText.getTextBounds(minuteText, 0, minuteText.length(), bounds);
                program.startMinuteText = minuteText;
                // Baseline of the minute label, five pixels below the text height from the block
                // top.
                program.minuteTextY = bounds.height() + 5;

                tempPrograms.add(program);
                cursor.moveToNext();
            }
            cursor.close();

            // Shared events copy the title, description, their laid-out lines, genre and CA flag
            // from the non-shared row with the same service id and event id; if several match, the
            // last one wins. The lines maps are shared by reference, not copied.
            for (ProgramInfo2 program : tempPrograms) {
                if (program.isEventShare) {
                    for (ProgramInfo2 org : tempPrograms) {
                        if (org.serviceId == program.eventShareServiceId
                                && org.eventId == program.eventShareEventId && !org.isEventShare) {
                            program.title = org.title;
                            program.titleLines = org.titleLines;
                            program.description = org.description;
                            program.descriptionLines = org.descriptionLines;
                            program.genre = org.genre;
                            program.caFlag = org.caFlag;
                        }
                    }
                }
            }

            // Rows are added under the lock in one step, then reservation flags are computed on
            // the same list.
            synchronized (programs) {
                programs.addAll(tempPrograms);
            }
            updateReservations(programs);
        }
        logError("StationTV", "Exit ProgramListView#UpdateProgramList");
        return true;
    }

    /**
     * Refreshes only isEnded against the current second and returns true; used by OnlyTimeCheck
     * passes.
     */
    private boolean checkEventTimes(List<ProgramInfo2> programs) {
        logError("StationTV", "Enter CheckEventTime");
        long currentTime = System.currentTimeMillis() / 1000;

        synchronized (programs) {
            for (ProgramInfo2 program : programs)
            {
                if (program.endTime <= currentTime) {
                    program.isEnded = true;
                } else {
                    program.isEnded = false;
                }
            }
        }
        logError("StationTV", "Exit CheckEventTime");
        return true;
    }

    /**
     * Fetches the reservation list outside the list lock, resets every program's reservation
     * fields, then marks matches by event id and channel table id. Always returns true.
     */
    private boolean updateReservations(List<ProgramInfo2> programs) {
        List<Reservation> reservations = ReservationQuery.getReservations(context, 1);
        logError("StationTV", "UpdateReservationList: 予約件数 " + reservations.size());
        synchronized (programs) {
            for (ProgramInfo2 program : programs) {
                program.isReserved = false;
                program.isRecording = false;
                program.reservationId = "";
                program.isLoopRecording = false;
            }

            String recordReservationId = "";
            String recordChannelId = "";
            // Now rounded to the nearest whole minute, in seconds: 12:34:40 becomes 12:35:00.
            // Program times get the same rounding before comparison.
            long alignCurrentTime = Math.round(System.currentTimeMillis() / 1000 / 60.0) * 60;
            for (Reservation reservation : reservations) {
                logError("StationTV", "UpdateReservationList: 予約チェック eventID = "
                        + reservation.getEventId() + ", state = " + reservation.getStatus()
                        + ", channelId = " + reservation.getChannelId());
                for (ProgramInfo2 program : programs) {
                    if (reservation.getEventId() == program.eventId
                            && reservation.getChannelId().equals(program.channelTableId)) {
                        // IDLE and PREPARING mark a reservation, and a record count other than 1
                        // marks it as repeating. RUNNING and INDEFINITE_END mark recording, with
                        // the exception below.
                        switch (reservation.getStatus()) {
                            case IDLE:
                            case PREPARING:
                                program.isReserved = true;
                                program.reservationId = reservation.getReservationId();
                                if (reservation.getRecordCount() != 1) {
                                    program.isLoopRecording = true;
                                } else {
                                    program.isLoopRecording = false;
                                }
                                break;
                            case RUNNING:
                            case INDEFINITE_END:
                                logError("StationTV", "ProgramListView#UpdateReservationList 録画中 "
                                        + program.startTime + ", 現在時刻 " + alignCurrentTime);
                                long alignStartTime = Math.round(program.startTime / 60.0) * 60;
                                // A running reservation matched to a program that starts later
                                // than now, while DeviceModeConfig.getChannelIndex() is not 2, is
                                // remembered instead, and the program airing now on that channel
                                // is flagged in the pass after the loop. Only the last such
                                // reservation is kept.
                                if (alignStartTime > alignCurrentTime
                                        && DeviceModeConfig.getChannelIndex() != 2) {
                                    recordReservationId = reservation.getReservationId();
                                    recordChannelId = reservation.getChannelId();
                                    logError("StationTV", "ProgramListView#UpdateReservationList 次の番組まで録画中 "
                                            + recordReservationId);
                                    break;
                                }
                                program.isReserved = true;
                                program.isRecording = true;
                                program.reservationId = reservation.getReservationId();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Second pass: on the remembered channel, a program whose rounded start is at or
            // before now and whose rounded end is after now takes the recording flags and
            // reservation id.
            if (recordReservationId.length() > 0 && recordChannelId.length() > 0) {
                for (ProgramInfo2 program : programs) {
                    long alignStartTime = Math.round(program.startTime / 60.0) * 60;
                    long alignEndTime = Math.round(program.endTime / 60.0) * 60;
                    if (program.channelTableId.equals(recordChannelId)
                            && alignStartTime <= alignCurrentTime && alignEndTime > alignCurrentTime) {
                        logError("StationTV", "ProgramListView#UpdateReservationList 録画中の番組 "
                                + recordChannelId);
                        program.isReserved = true;
                        program.isRecording = true;
                        program.reservationId = recordReservationId;
                    }
                }
            }
            return true;
        }
    }

    /**
     * 番組リストを画面に表示する。
     */
    public void drawToSurface(boolean immediately) {
        AppLogger.logError("ProgramListView", "ProgramListView: Enter update");
        // Cleared before drawing, so taps resolve to programs again and a pending progress-bar
        // show request no longer takes effect.
        isUpdating = false;

        View progressBar = ((Activity)getContext()).findViewById(R.id.programlist_progressBar);

        // Hiding goes through the handler because this method also runs on the update worker
        // thread, and Android views are changed on their own thread.
        if (progressBar.getVisibility() == View.VISIBLE) {
            android.os.Message m = android.os.Message.obtain();
            m.what = 1;
            m.arg1 = 1; // off
            messageHandler.sendMessage(m);
        }

        long start = System.currentTimeMillis();

        // A null canvas means the surface is not ready; the method returns without drawing, but
        // isUpdating is already cleared.
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null)
            return;
        canvas.save();
        // Drawing uses the current scroll and scale; immediately is passed through to
        // drawContents.
        drawContents(canvas, (int) scrollX, (int) scrollY, scale, immediately);
        canvas.restore();
        getHolder().unlockCanvasAndPost(canvas);

        AppLogger.logError("ProgramListView", "ProgramListView: update draw = " + (System.currentTimeMillis() - start)
                + "[ms]");
    }

    /**
     * Returns the channel whose header cell contains the point, or null outside the header row or
     * past the last column. Example at density 2: x 500 with scrollX -400 gives (500 + 400 - 80) /
     * 400 = 2.05, column 2; with ALL, 1 TD and 3 BS channels, that is BS index 1.
     */
    private ChannelInfo2 findChannelAt(float x, float y) {
        int index = (int) Math.floor((x - scrollX - timeColumnWidth) / channelWidth);

        if (y < 0 || y > headerHeight)
            return null;

        int TDcount = tdChannels.size();
        int BScount = bsChannels.size();
        int CScount = csChannels.size();

        switch (channelGroup) {
            case TD:
                return findChannelByIndex(index, tdChannels);
            case BS:
                return findChannelByIndex(index, bsChannels);
            case CS:
                return findChannelByIndex(index, csChannels);
            case ALL:
                // In ALL, the combined column index is mapped back to a per-type index by
                // subtracting the counts of the groups before it.
                if (index < TDcount)
                    return findChannelByIndex(index, tdChannels);
                else if (index < TDcount + BScount)
                    return findChannelByIndex(index - TDcount, bsChannels);
                else if (index < TDcount + BScount + CScount)
                    return findChannelByIndex(index - TDcount - BScount, csChannels);
        }
        return null;
    }

    /**
     * Linear search by stored index under the list's monitor; null when no entry has it, including
     * negative indexes.
     */
    private ChannelInfo2 findChannelByIndex(int index, List<ChannelInfo2> channels) {
        synchronized (channels) {
            for (ChannelInfo2 channel : channels) {
                if (channel.index == index)
                    return channel;
            }
        }
        return null;
    }

    /**
     * Returns the program under a point in view coordinates, or null while an update is pending,
     * left of the first column, or where no program covers that time.
     */
    private ProgramInfo2 findProgramAt(float x, float y) {
        if (isUpdating)
            return null;
        int index = (int) Math.floor((x - scrollX - timeColumnWidth) / channelWidth);
        if (index < 0)
            return null;
        // Turns screen y into epoch milliseconds. Example: 6 px per minute, scale 1, header 80,
        // scrollY -3600 and y 140 give 3660 px, 610 minutes, so baseTime plus 10 hours 10 minutes.
        final long time = (long) ((y - scrollY - headerHeight) * 60000 / (pixelsPerMinute * scale))
                + baseTime;
        int TDcount = tdChannels.size();
        int BScount = bsChannels.size();
        int CScount = csChannels.size();

        switch (channelGroup) {
            case TD:
                return findProgramInList(index, time, tdPrograms);
            case BS:
                return findProgramInList(index, time, bsPrograms);
            case CS:
                return findProgramInList(index, time, csPrograms);
            case ALL:
                if (index < TDcount)
                    return findProgramInList(index, time, tdPrograms);
                else if (index < TDcount + BScount)
                    return findProgramInList(index - TDcount, time, bsPrograms);
                else if (index < TDcount + BScount + CScount)
                    return findProgramInList(index - TDcount - BScount, time, csPrograms);
                break;
        }
        return null;
    }

    /**
     * First program in this column strictly covering the time; start and end are seconds, so both
     * are scaled to milliseconds, and a time exactly on a boundary matches neither neighbour.
     */
    private ProgramInfo2 findProgramInList(int index, final long time, List<ProgramInfo2> programs) {
        synchronized (programs) {
            for (ProgramInfo2 programInfo : programs) {
                if (programInfo.channelIndex == index && programInfo.startTime * 1000 < time
                        && programInfo.endTime * 1000 > time)
                    return programInfo;
            }
        }
        return null;
    }

    /**
     * Runs on the looper the handler was built on. what 0 waits for the bitmap thread and draws;
     * what 1 shows the progress bar when arg1 is 0 and hides it otherwise.
     */
    public class MessageHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            logError("StationTV", "MessageHandler: " + msg.what);
            switch (msg.what) {
                case 0:
                    // Polls every millisecond until the thread ends, blocking the handler's thread
                    // meanwhile.
                    while (createBitmapThread != null && createBitmapThread.isAlive()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    drawToSurface(false);
                    break;
                case 1:
                    View progressBar = ((Activity)getContext()).findViewById(R.id.programlist_progressBar);
                    // A show request is dropped if drawToSurface cleared isUpdating after it was
                    // posted.
                    if (msg.arg1 == 0) {
                        if (isUpdating) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    }

    /*
     * 表示上端の時刻を取得する
     */
    public long getTopTime() {
        // Inverse of the y-to-time mapping at the top of the program area. Example: scrollY -3600
        // at 6 px per minute and scale 1 is 600 minutes, so baseTime plus 10 hours.
        return (long) (-scrollY * 60000.0 / (pixelsPerMinute * scale) + baseTime);
    }

    /*
     * チャンネルリストのグループを設定する
     *
     * @param g 表示するグループ
     */
    public void setChannelGroup(ChannelGroup g) {
        // Only stores the group; nothing reloads or redraws here, so a reload or redraw has to be
        // triggered separately.
        channelGroup = g;
    }

    /**
     * 番組表コンテンツの幅を取得する
     *
     * @return コンテンツの幅(px)
     */
    private synchronized int getContentWidth() {
        // Total columns of the shown group times the column width, plus the hour column; example:
        // 60 channels at 400 px plus 80 gives 24080 px.
        int TDcount = tdChannels.size();
        int BScount = bsChannels.size();
        int CScount = csChannels.size();
        switch (channelGroup) {
            case TD:
                return channelWidth * TDcount + timeColumnWidth;
            case BS:
                return channelWidth * BScount + timeColumnWidth;
            case CS:
                return channelWidth * CScount + timeColumnWidth;
            case ALL:
                return channelWidth * (TDcount + BScount + CScount) + timeColumnWidth;
        }
        return 0;
    }

    /**
     * 指定された開始時刻、チャンネルへ移動する
     *
     * @param startTime   表示の上の時刻(ミリ秒)
     * @param startChannelId 指定されたチャンネルID
     */
    public void moveToProgram(Long startTime, String startChannelId) {
        logError("StationTV", "Enter MoveProgramList: startTime = " + startTime
                + ", startChannelId = " + startChannelId);

        // The channel's type comes from TR, BS or CS in its id, tested in that order; with ALL, BS
        // columns are offset by the TD count and CS columns by TD plus BS.
        if (startChannelId != null) {
            int indexOffset = 0;
            List<ChannelInfo2> channels = new ArrayList<ChannelInfo2>();
            if (startChannelId.contains("TR")) {
                synchronized (tdChannels) {
                    channels.addAll(tdChannels);
                }
            } else if (startChannelId.contains("BS")) {
                synchronized (bsChannels) {
                    channels.addAll(bsChannels);
                    if (channelGroup == ChannelGroup.ALL) {
                        indexOffset = tdChannels.size();
                    }
                }
            } else if (startChannelId.contains("CS")) {
                synchronized (csChannels) {
                    channels.addAll(csChannels);
                    if (channelGroup == ChannelGroup.ALL) {
                        indexOffset = bsChannels.size() + tdChannels.size();
                    }
                }
            }

            for (ChannelInfo2 chinfo : channels) {
                if (chinfo.channelId.equals(startChannelId)) {
                    int contentWidth = getContentWidth();
                    int idx = chinfo.index +
                            indexOffset;
                    int indexX = channelWidth * idx * -1;
                    // The target column goes to the left edge, clamped so the last column cannot
                    // move left of the right edge, and pinned to zero when all columns fit.
                    // Example: width 1080, content 24080, column 59 gives -23600, clamped to
                    // -23000.
                    if (indexX >= 0 || getWidth() >= contentWidth) {
                        scrollX = 0;
                    } else if (indexX < getWidth() - contentWidth) {
                        // 行き過ぎを補正
                        scrollX = getWidth() - contentWidth;
                    } else {
                        scrollX = indexX;
                    }
                    logError("StationTV", "MoveProgramList: index = " + idx + " mX = " + scrollX);
                    break;
                }
            }
        }

        // スクロール量の計算
        if (startTime != null) {
            // Stored so refreshList loads the day containing this time.
            viewStartTime = startTime;
            // The offset counts whole minutes, since the long division drops seconds: base plus 10
            // h 30 min 20 s at 6 px per minute and scale 1 gives -3780, then clamped between zero
            // and the scaled maximum.
            final float offsetY = (startTime - this.baseTime) / 60000 * pixelsPerMinute * scale * -1;
            if (offsetY > 0) {
                scrollY = 0;
            } else if (offsetY <= -maxScrollY * scale) {
                scrollY = -maxScrollY * scale;
            } else {
                scrollY = offsetY;
            }
            logError("StationTV", "MoveProgramList: mViewStartTime = " + formatTime(viewStartTime)
                    + ", offsetY = " + offsetY);
        }

        // 開始時刻が変わった可能性があるため、番組表リストを更新する
        updateProgramListAsync(UpdateMode.ALL, true);

        logError("StationTV", "Exit MoveProgramList");
    }

    /**
     * Same mapping as findProgramAt without the header offset, so y is measured from the top of
     * the program area; drawContents passes 0 and the area height.
     */
    private long yToTime(float y) {
        return (long) ((y - scrollY) * 60000 / (pixelsPerMinute * scale)) + baseTime;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Clears the wait flag first, so background drawing that checks it later does not wait, then
     * wakes any thread waiting on createBitmapThread; notifyAll needs that monitor held. With no
     * such thread only the flag changes.
     */
    private void notifyDrawThread() {
        // ビットマップ生成の待機を解除
        bitmapWaitRequested = false;
        if (createBitmapThread == null) {
            logError("StationTV", "RestartCreateProgramListThread: mCrateProgramListThread == null");
            return;
        }
        synchronized (createBitmapThread) {
            try {
                createBitmapThread.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The gesture detector sees every event first for tap and long-press detection; the state
        // machine below runs only when it does not report the event as consumed.
        if (gestureDetector.onTouchEvent(ev))
            return true;
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            // A new Scroller replaces the old one, which stops any fling the scroll thread was
            // following, and raising bitmapWaitRequested pauses background drawing during the
            // touch.
            case MotionEvent.ACTION_DOWN:
                touchState = TouchState.TS_DOWN;
                touchDownPoint = new PointF(ev.getX(), ev.getY());
                downScrollX = scrollX;
                downScrollY = scrollY;
                scrollDeltaX = scrollDeltaY = 0;
                scroller = new Scroller(getContext());
                touchHistory.clear();
                logError("StationTV", "ACTION_DOWN before wait");
                bitmapWaitRequested = true;
                // スクロールスレッド開始
                if (scrollThread == null) {
                    drawingStopped = false;
                    drawScrollX = 0;
                    drawScrollY = 0;
                    // The redraw thread polls: it advances flings while idle, draws whenever the
                    // whole-pixel scroll position changed, and otherwise sleeps one millisecond.
                    scrollThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (!drawingStopped) {
                                // The monitor here is the Runnable instance, which only this
                                // thread uses.
                                synchronized (this) {
                                    if (touchState == TouchState.TS_IDLE
                                            && scroller != null
                                            && scroller.computeScrollOffset()) {
                                        // 最後の座標から急に他の場所へ
                                        // 行く場合は補正
                                        int x = scroller.getCurrX();
                                        // A Scroller position more than 1000 px from the current
                                        // scroll pins the fling's end to the current position and
                                        // retries; example: scrollX -200 and currX -1500 differ by
                                        // 1300, so the final x becomes -200.
                                        if (scrollX - x > 1000 || x - scrollX > 1000) {
                                            logError("StationTV", "前回の座標から大きく飛んでる x = " + x
                                                    + ", mX = " + scrollX);
                                            scroller.setFinalX((int) scrollX);
                                            continue;
                                        }
                                        int y = scroller.getCurrY();
                                        if (scrollY - y > 1000 || y - scrollY > 1000) {
                                            logError("StationTV", "前回の座標から大きく飛んでる y = " + y
                                                    + ", mY = " + scrollY);
                                            scroller.setFinalY((int) scrollY);
                                            continue;
                                        }
                                        scrollX = x;
                                        scrollY = y;
                                    }

                                    // Comparing integer parts avoids redrawing for sub-pixel
                                    // changes; the drawn position is recorded before drawing.
                                    if ((int) scrollX != (int) drawScrollX
                                            || (int) scrollY != (int) drawScrollY) {
                                        AppLogger.logError("ProgramListView",
                                                "ProgramListView: draw_x_ = " + drawScrollX + ", mX = "
                                                        + scrollX + ", draw_y_ = " + drawScrollY
                                                        + ", mY = " + scrollY);
                                        drawScrollX = scrollX;
                                        drawScrollY = scrollY;
                                    } else {
                                        try {
                                            Thread.sleep(1);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                }
                                if (drawingStopped)
                                    return;
                                Canvas canvas = getHolder().lockCanvas();
                                // A null canvas ends the thread's loop by returning.
                                if (canvas == null)
                                    return;

                                final long start = System.currentTimeMillis();
                                canvas.save();
                                drawContents(canvas, (int) scrollX, (int) scrollY, scale, false);
                                canvas.restore();

                                AppLogger.logError("ProgramListView", "ProgramListView: draw = "
                                        + (System.currentTimeMillis() - start) + "[ms]");
                                getHolder().unlockCanvasAndPost(canvas);

                                // Once a fling has finished and the state is idle, paused
                                // background drawing is released.
                                if (scroller.isFinished() && touchState == TouchState.TS_IDLE) {
                                    notifyDrawThread();
                                    AppLogger.logError("ProgramListView", "SCROLL: after notify");
                                }
                            }
                        }
                    });
                    scrollThread.start();
                }
                lastDownTime = System.currentTimeMillis();
                AppLogger.logError("ProgramListView", "ACTION_DOWN: mX = " + scrollX + ", mY = "
                        + scrollY);
                break;
            // A second finger starts a pinch once; further pointers while pinching are ignored.
            case MotionEvent.ACTION_POINTER_DOWN:
                logError("onTouchEvent", "ACTION_POINTER_DOWN");
                bitmapWaitRequested = true;
                if (touchState == TouchState.TS_PINCH)
                    break;
                touchState = TouchState.TS_PINCH;
                // The anchor values record where the pinch midpoint sits in unscaled content, for
                // ACTION_MOVE to keep it fixed.
                pinchDistance = pinchSpan(ev);
                scalingFocusY = scrollY / scale;
                isScaling = true;
                scalingCenterY = (ev.getY(0) + ev.getY(1)) / 2;
                scaledCenterY = scalingCenterY / scale;
                break;
            // Any finger lift ends the pinch and returns to idle.
            case MotionEvent.ACTION_POINTER_UP:
                logError("onTouchEvent", "ACTION_POINTER_UP");
                notifyDrawThread();
                AppLogger.logError("ProgramListView", "ACTION_POINTER_UP: after notify");
                touchState = TouchState.TS_IDLE;
                isScaling = false;
                // 拡大前と拡大後に拡大率が変化しない場合は実行しない。
                if ((int) (lastScale * 100.0f) == (int) (scale * 100.0f)) {
                    AppLogger.logError("ProgramListView", "ACTION_POINTER_UP: 前回と拡大率が同じなので何もしない");
                } else {
                    // A redraw runs only when the scale changed at 1% resolution: 1.004 and 1.0
                    // both give 100, so nothing is drawn.
                    lastScale = scale;
                    redrawSync();
                }
                break;

            case MotionEvent.ACTION_MOVE: {
                if (touchState == TouchState.TS_PINCH) {
                    // Each pixel of change in finger span adds 0.01 to scale, so spreading the
                    // fingers by 100 px adds 1; the result is clamped to 1..8.
                    scale += ((pinchSpan(ev) - pinchDistance) / 100);
                    if (scale < 1)
                        scale = 1;
                    else if (scale > 8)
                        scale = 8;
                    pinchDistance = pinchSpan(ev);
                    // Keeps the content point under the starting midpoint in place. Example: scale
                    // 1, scrollY -600, midpoint 400 gives focus -600 and scaled centre 400; at
                    // scale 2 scrollY becomes 400 - 1000 * 2 = -1600, and (400 + 1600) / 2 = 1000
                    // = (400 + 600) / 1.
                    scrollY = scalingCenterY + (scalingFocusY - scaledCenterY) * scale;
                    // Only the top is clamped while pinching.
                    if (scrollY > 0)
                        scrollY = 0;
                    logError(this.getClass().getName(), "mScale = " + scale + ", mY = " + scrollY + ", mBeforeScalingY = "
                            + scalingFocusY);
                    break;
                } else if (touchState != TouchState.TS_SCROLL
                        && touchState != TouchState.TS_DOWN)
                    break;
                // Moves count as scrolling only after a DOWN or during a SCROLL; idle moves after
                // a pinch or long press are ignored.
                touchState = TouchState.TS_SCROLL;
                scrollDeltaX = (ev.getX() - touchDownPoint.x);
                float dx = downScrollX + scrollDeltaX;
                int contentWidth = getContentWidth();
                // When every column fits on screen, horizontal scroll stays at zero.
                if (getWidth() >= contentWidth)
                    // 列数が足りない場合は横スクロール不要
                    dx = 0;
                if (dx >= 0) {
                    logError("", "TS_SCROLL mX = 0");
                    scrollX = 0;
                } else if (dx < getWidth() - contentWidth) {
                    // 行き過ぎを補正
                    scrollX = getWidth() - contentWidth;
                } else {
                    scrollX = dx;
                }

                scrollDeltaY = (ev.getY() - touchDownPoint.y);
                float offsetY = downScrollY + scrollDeltaY;

                // Vertical offset is clamped between zero and minus maxScrollY times the current
                // scale.
                if (offsetY >= 0) {
                    logError("StationTV", "ACTION_MOVE: offsetY = " + offsetY + ", mBeforeMoveY = "
                            + downScrollY + ", mMoveY = " + scrollDeltaY + ", ev.getY() = "
                            + ev.getY() + ", mDownPosition.y = " + touchDownPoint.y);
                    scrollY = 0;
                } else if (offsetY <= -maxScrollY * scale) {
                    scrollY = -maxScrollY * scale;
                } else {
                    scrollY = offsetY;
                }

                // fling速度計算用に座標を記録
                if (touchHistory.size() >= 3)
                    touchHistory.remove(0);
                // The oldest sample is dropped first, so the list keeps the latest three points.
                TouchPoint point = new TouchPoint();
                point.x = ev.getX();
                point.y = ev.getY();
                point.time = System.currentTimeMillis();
                touchHistory.add(point);
                break;
            }
            case MotionEvent.ACTION_UP:
                AppLogger.logError("ProgramListView", "ACTION_UP: mX = " + scrollX + ", mY = "
                        + scrollY);
                // A release from SCROLL may start a fling; a release from DOWN is a tap and only
                // releases background drawing.
                if (touchState == TouchState.TS_SCROLL || touchState == TouchState.TS_DOWN) {
                    if (touchState == TouchState.TS_SCROLL) {
                        touchState = TouchState.TS_IDLE;

                        // Fewer than three samples gives no velocity, so no fling.
                        if (touchHistory.size() < 3) {
                            touchHistory.clear();
                            break;
                        }
                        // 直近3点からvelocityを計算
                        final int moveX = (int) (touchHistory.get(2).x - touchHistory.get(0).x);
                        // Velocity spans the first and third samples: 60 px over 20 ms gives 60 *
                        // 1000 / 20 = 3000 px per second. Zero elapsed time skips the fling rather
                        // than dividing by zero.
                        final int moveY = (int) (touchHistory.get(2).y - touchHistory.get(0).y);
                        final int timeDelta = (int) (touchHistory.get(2).time - touchHistory.get(0).time);
                        touchHistory.clear();

                        if (timeDelta == 0)
                            break;
                        final int velocityX = moveX * 1000 / (timeDelta);
                        final int velocityY = moveY * 1000 / (timeDelta);

                        if (velocityX == 0 && velocityY == 0)
                            break;
                        flingPoint.x = scrollX;
                        flingPoint.y = scrollY;
                        int contentWidth = getContentWidth();
                        // Fling bounds repeat the drag clamps: x between the right-edge limit and
                        // 0, or fixed at 0 when the columns fit, and y between minus maxScrollY
                        // times scale and 0. The scroll thread then applies the positions because
                        // the state is idle.
                        if (getWidth() >= contentWidth) {
                            // 列数が足りない場合は横スクロール不要
                            scroller.fling((int) scrollX, (int) scrollY, velocityX, velocityY, 0, 0,
                                          (int) (-maxScrollY * scale), 0);
                        } else {
                            logError("StationTV", "ACTION_UP: before fling mX = " + scrollX + ", mY = "
                                    + scrollY + ", moveX = " + moveX + ", moveY = " + moveY + ", time = "
                                    + timeDelta + ", velocityX = " + velocityX + ", velocityY = "
                                    + velocityY);
                            scroller.fling((int) scrollX, (int) scrollY, velocityX, velocityY,
                                          getWidth() - contentWidth, 0, (int) (-maxScrollY * scale), 0);
                        }
                        invalidate();
                    } else {
                        notifyDrawThread();
                        AppLogger.logError("ProgramListView", "ACTION_UP: after notify3");
                    }
                    break;
                }
                // Releases from pinch or idle also release paused background drawing.
                notifyDrawThread();
                AppLogger.logError("ProgramListView", "ACTION_UP: after notify1");
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Distance between the first two pointers; it is called only at a second finger down or during
     * a pinch, when two pointers exist.
     */
    private float pinchSpan(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Paints every program of the shown group that intersects the canvas. offsetX and offsetY are
     * the positive scrolled distances, top is the time at content y zero, and background enables
     * pausing and cancelling between programs. Returns false only when a background pass is
     * cancelled.
     */
    private boolean drawProgramsBitmap(Canvas canvas, final float offsetX, long top, float scale,
            boolean background, float offsetY) {
        logError("ProgramListView", "Enter CreateProgramListBitmap: offsetX = " + offsetX + ", startTime = " + top
                + ", scale = " + scale + ", 非同期 = " + background);
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(top);
            logError("StationTV", String.format("CreateProgramListBitmap: %4d/%02d/%02d %02d:%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal
                    .get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal
                    .get(Calendar.MINUTE)));
        }

        final int bitmapWidth = canvas.getWidth();
        final int bitmapHeight = canvas.getHeight();
        canvas.drawColor(0xff333333);
        final float end = bitmapHeight;

        // Programs are copied from each list under its own monitor; with ALL the TD and BS channel
        // counts are captured to shift BS and CS columns.
        List<ProgramInfo2> allPrograms = new ArrayList<ProgramInfo2>();
        int TDcount = 0;
        int BScount = 0;
        switch (channelGroup) {
            case TD:
                synchronized (tdPrograms) {
                    allPrograms.addAll(tdPrograms);
                }
                break;
            case BS:
                synchronized (bsPrograms) {
                    allPrograms.addAll(bsPrograms);
                }
                break;
            case CS:
                synchronized (csPrograms) {
                    allPrograms.addAll(csPrograms);
                }
                break;
            case ALL:
                synchronized (tdPrograms) {
                    allPrograms.addAll(tdPrograms);
                    TDcount = tdChannels.size();
                }
                synchronized (bsPrograms) {
                    allPrograms.addAll(bsPrograms);
                    BScount = bsChannels.size();
                }
                synchronized (csPrograms) {
                    allPrograms.addAll(csPrograms);
                }
                break;
        }

        final long timeNow = System.currentTimeMillis() / 1000;
        ChannelData currentChannel = ChannelBroadcastListManager.getInstance().getCurrentChannel();
        // Genre visibility is loaded on every call; key 0x0F is forced hidden, so that genre falls
        // back to the status colours.
        Map<Integer, Boolean> genreVisibility = GenreSettings.loadVisibility(context);
        genreVisibility.put(0x0f, false);

        for (ProgramInfo2 program : allPrograms) {
            // In background mode the pass waits on createBitmapThread's monitor while
            // bitmapWaitRequested is set, then returns false if cancelled.
            if (background) {
                synchronized (createBitmapThread) {
                    if (bitmapWaitRequested) {
                        try {
                            logError("ProgramListView", "CreateProgramListBitmap: before wait");
                            createBitmapThread.wait();
                            logError("ProgramListView", "CreateProgramListBitmap: after wait");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (cancelBitmapCreation) {
                    logError("ProgramListView", "CreateProgramListBitmap: cancel");
                    return false;
                }
            }

            // left is simply the column width.
            float left = channelWidth;
            long start = program.startTime;
            Boolean cutOff = false;
            // A program already running at the loaded day's start is drawn from that start, and
            // cutOff suppresses its start-minute label.
            if (program.startTime * 1000 < bitmapStartTime
                    && program.endTime * 1000 > bitmapStartTime) {
                start = bitmapStartTime / 1000;
                cutOff = true;
            }

            // Height in pixels from the duration rounded to whole minutes: 29 min 40 s becomes 30
            // min, 180 px at 6 px per minute and scale 1.
            final float eventHeight = Math.round((program.endTime - start) / 60.0) * 60
                    * pixelsPerMinute * scale / 60;
            // In ALL, BS and CS columns shift right by the counts of the groups before them.
            int index = program.channelIndex;
            if (channelGroup == ChannelGroup.ALL) {
                if (program.channelTableId.contains("BS")) {
                    index += TDcount;
                } else if (program.channelTableId.contains("CS")) {
                    index += TDcount + BScount;
                }
            }
            // A negative column index has no column to draw in, so the program is skipped.
            if (index < 0)
                continue; // チャンネルが見つからない

            // Example: column 3 with offsetX 400 at 400 px columns gives x1 800. Blocks entirely
            // left or right of the canvas are skipped.
            final float x1 = index * left - offsetX;
            float x2 = x1 + left;
            if (x2 < 0)
                continue;
            if (x1 > bitmapWidth)
                continue;
            // Example: a start 10 hours after top at 6 px per minute and scale 1 is 3600 px; with
            // offsetY 3600 the block begins at y1 0.
            final float y1 = (start * 1000 - top) * pixelsPerMinute * scale / 60000 - offsetY;
            final float y2 = y1 + eventHeight;
            if (y2 < 0)
                continue;
            if (y1 > end)
                continue;

            // The clip covers the block inset one pixel on the left and one pixel beyond top and
            // bottom, bounded by the canvas; REPLACE discards the previous clip so each block
            // clips on its own.
            RectF clipRect = new RectF(x1 + 1, y1 - 1, x2, y2 + 1);
            if (x1 < 0)
                clipRect.left = 0;
            if (y1 - 1 < 0)
                clipRect.top = 0;
            if (x2 + 1 > bitmapWidth)
                clipRect.right = bitmapWidth;
            if (y2 + 1 > end)
                clipRect.bottom = end;
            canvas.clipRect(clipRect, Op.REPLACE);
            // Body colour priority: ended, recording, reserved, airing now on the current channel
            // when DeviceModeConfig.getChannelIndex() is not 2, then normal.
            if (program.isEnded) {
                canvas.drawRect(x1 + genreBarWidth, y1, x2, y2, paintOnAir);
            } else if (program.isRecording) {
                canvas.drawRect(x1 + genreBarWidth, y1, x2, y2, paintRecording);
            } else if (program.isReserved) {
                canvas.drawRect(x1 + genreBarWidth, y1, x2, y2, paintReserved);
            } else if (program.channelTableId.equals(currentChannel.getChannelId())
                    && start <= timeNow
                    && program.endTime > timeNow
                    && DeviceModeConfig.getChannelIndex() != 2) {
                canvas.drawRect(x1 + genreBarWidth, y1, x2, y2, paintCurrentProgram);
            } else {
                canvas.drawRect(x1 + genreBarWidth, y1, x2, y2, paintProgramNormal);
            }

            int i = 0;
            boolean ellipsizeTitle = false;
            // Lines draw in increasing y. The first line whose bottom plus four pixels passes the
            // block height, unless it is the last, is drawn two characters shorter with an
            // ellipsis and ends the title, and the description is then skipped. Example: a 60 px
            // block with keys 36, 70, 104 and 32 px text stops at the first line since 36 + 36 >
            // 60.
            for (Entry<Integer, String> line : program.titleLines.entrySet()) {
                i++;
                if (line.getKey() + titleTextSize + 4 > eventHeight
                        && i < program.titleLines.size()) {
                    String str = line.getValue();
                    // At least one character is kept before the ellipsis.
                    int copyLen = str.length() - 2;
                    if (copyLen < 1)
                        copyLen = 1;
                    str = str.substring(0, copyLen) + "…";
                    if (program.isEnded) {
                        canvas.drawText(str, x1 + genreBarWidth + 6, y1 + line.getKey(),
                                paintTitleTextDim);
                    } else {
                        canvas.drawText(str, x1 + genreBarWidth + 6, y1 + line.getKey(),
                                paintTitleText);
                    }
                    ellipsizeTitle = true;
                    break;
                }
                if (program.isEnded) {
                    canvas.drawText(line.getValue(), x1 + genreBarWidth + 6, y1 + line.getKey(),
                            paintTitleTextDim);
                } else {
                    canvas.drawText(line.getValue(), x1 + genreBarWidth + 6, y1 + line.getKey(),
                            paintTitleText);
                }
            }

            i = 0;
            // Description lines follow the same overflow rule, with the description text size.
            for (Entry<Integer, String> line : program.descriptionLines.entrySet()) {
                if (ellipsizeTitle)
                    break;
                i++;
                if (line.getKey() + descTextSize + 4 > eventHeight
                        && i < program.descriptionLines.size()) {
                    String str = line.getValue();
                    int copyLen = str.length() - 2;
                    if (copyLen < 1)
                        copyLen = 1;
                    str = str.substring(0, copyLen) + "…";
                    if (program.isEnded) {
                        canvas.drawText(str, x1 + genreBarWidth + 6, y1 + line.getKey(),
                                paintDescTextDim);
                    } else {
                        canvas.drawText(str, x1 + genreBarWidth + 6, y1 + line.getKey(),
                                paintDescText);
                    }
                    break;
                }
                if (program.isEnded) {
                    canvas.drawText(line.getValue(), x1 + genreBarWidth + 6, y1 + line.getKey(),
                            paintDescTextDim);
                } else {
                    canvas.drawText(line.getValue(), x1 + genreBarWidth + 6, y1 + line.getKey(),
                            paintDescText);
                }
            }

            // The reserved icon, repeating or one-time, is decoded from resources at each draw and
            // placed at the block's top-right.
            if (program.isReserved && !program.isRecording && !program.isEnded) {
                Bitmap bitmapReservedIcon = null;
                if (program.isLoopRecording) {
                    bitmapReservedIcon = BitmapFactory.decodeResource(getResources(),
                            R.drawable.status_loop_reserved);
                } else {
                    bitmapReservedIcon = BitmapFactory.decodeResource(getResources(),
                            R.drawable.status_reserved);
                }
                canvas.drawBitmap(bitmapReservedIcon, x2 - bitmapReservedIcon.getWidth() - 1, y1 + 1,
                        paintReservedIcon);
            }

            // Genre colour key is the upper four bits: a genre of 0x52 gives key 5.
            int genre1 = (program.genre & 0xf0) >> 4;
            if (program.isEnded) {
                canvas.drawRect(x1, y1, x1 + genreBarWidth, y2, paintOnAir);
            } else if (genreColors.containsKey(genre1) && genreVisibility.get(genre1) == true) {
                paintGenreFill.setColor(genreColors.get(genre1));
                canvas.drawRect(x1, y1, x1 + genreBarWidth, y2, paintGenreFill);
            } else if (program.isRecording) {
                canvas.drawRect(x1, y1, x1 + genreBarWidth, y2, paintRecording);
            } else if (program.isReserved) {
                canvas.drawRect(x1, y1, x1 + genreBarWidth, y2, paintReserved);
            } else if (program.channelTableId.equals(currentChannel.getChannelId())
                    && start <= timeNow
                    && program.endTime > timeNow
                    && DeviceModeConfig.getChannelIndex() != 2) {
                canvas.drawRect(x1, y1, x1 + genreBarWidth, y2, paintCurrentProgram);
            } else {
                canvas.drawRect(x1, y1, x1 + genreBarWidth, y2, paintProgramNormal);
            }

            paintTimeText.setTextAlign(Paint.Align.CENTER);
            // The minute label is centred in the genre strip, dimmed for ended programs, and
            // omitted for blocks cut at the day start.
            if (!cutOff) {
                if (program.isEnded) {
                    canvas.drawText(program.startMinuteText, genreBarWidth / 2 + x1, y1
                            + program.minuteTextY, paintTimeTextDim);
                } else {
                    canvas.drawText(program.startMinuteText, genreBarWidth / 2 + x1, y1
                            + program.minuteTextY, paintTimeText);
                }
            }

            // Top and bottom grid lines separate adjacent blocks in a column.
            canvas.drawLine(x1, y1, x2, y1, paintGrid);
            canvas.drawLine(x1, y2, x2, y2, paintGrid);
        }

        logError("ProgramListView", "Exit CreateProgramListBitmap");
        return true;
    }

    /**
     * Synchronous full redraw, used after a pinch changes the scale.
     */
    private void redrawSync() {
        logError("StationTV", "番組表は常に同期的に生成する");
        drawToSurface(true);
    }

    /**
     * Composes one frame: the program area from programBitmap or, after a day change, only the
     * background, then the channel header, the hour column and the corner cell. Clips use REPLACE,
     * so each section sets its own region.
     */
    private void drawContents(Canvas canvas, int physicalScrollX, int physicalScrollY, float scale,
                              boolean immediately) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 背景
        canvas.drawColor(0xff333333);
        canvas.clipRect(timeColumnWidth, headerHeight, width, height, Op.REPLACE);

        // top and bottom are the times at the top and bottom of the program area, and dayIndex
        // counts whole days from baseTime to top.
        final long top = yToTime(0), bottom = yToTime(height - headerHeight);
        final int dayIndex = (int) ((top - baseTime) / (1000 * 60 * 60 * 24));
        // Programs are drawn only while the visible range overlaps the loaded day. Example: with
        // the day starting at baseTime, top at baseTime plus 25 hours is past the 24-hour window,
        // so day 1 is requested; top at plus 23 hours with bottom at plus 25 still draws from
        // current data.
        if (top > bitmapStartTime + 1000 * 60 * 60 * 24 || bottom < bitmapStartTime) {
            // viewStartTime in the same day as top means this day has already been requested and
            // an update is running.
            if (viewStartTime >= baseTime
                    && (viewStartTime - baseTime) / (1000 * 60 * 60 * 24) == dayIndex) {
                AppLogger.logError("StationTV", "番組表更新中...");
            } else {
                AppLogger.logError("StationTV", "日が変わった！ topTime = " + top
                        + ", bottomTime = " + bottom + ", mBitmapStartTime = "
                        + bitmapStartTime);
                // New day: background drawing is cancelled, cached bitmaps recycled, program taps
                // disabled and the progress bar requested; viewStartTime becomes top so later
                // frames in the same day take the branch above, and TunerCommands.setDisplayMode
                // receives the day index.
                cancelBitmapCreation = true;
                if (createBitmapThread != null)
                    createBitmapThread.interrupt();

                // すべてリサイクル
                synchronized (bitmapCache) {
                    for (Entry<Integer, Bitmap> bitmap : bitmapCache.entrySet()) {
                        bitmap.getValue().recycle();
                    }
                    bitmapCache.clear();
                }
                isUpdating = true;

                View progressBar = ((Activity)getContext()).findViewById(R.id.programlist_progressBar);

                if (progressBar.getVisibility() != View.VISIBLE) {
                    Message m = Message.obtain();
                    m.what = 1;
                    m.arg1 = 0; // on
                    messageHandler.sendMessage(m);
                }
                viewStartTime = top;
                TunerCommands.setDisplayMode(null, dayIndex);
            }
        } else {
            if (bitmapCache.size() != 0 && !isScaling) {
                if (createBitmapThread != null) {
                    createBitmapThread.isAlive();
                }
            }
            // Programs are rendered at the current scroll with baseTime as content time zero, then
            // the bitmap's top-left area is copied into the program area at the same size.
            drawProgramsBitmap(new Canvas(programBitmap), -physicalScrollX, baseTime, scale, false,
                    -physicalScrollY);
            int srcWidth = canvas.getWidth() - timeColumnWidth;
            int srcHeight = canvas.getHeight() - headerHeight;
            canvas.drawBitmap(programBitmap, new Rect(0, 0, srcWidth, srcHeight),
                    new Rect(timeColumnWidth, headerHeight, canvas.getWidth(), canvas.getHeight()), null);
        }

        // The header uses channel snapshots; TDcount and BScount stay 0 unless the group is ALL,
        // so single-group columns are not offset.
        List<ChannelInfo2> allChannels = new ArrayList<ChannelInfo2>();
        int TDcount = 0;
        int BScount = 0;
        switch (channelGroup) {
            case TD:
                synchronized (tdChannels) {
                    allChannels.addAll(tdChannels);
                }
                break;
            case BS:
                synchronized (bsChannels) {
                    allChannels.addAll(bsChannels);
                }
                break;
            case CS:
                synchronized (csChannels) {
                    allChannels.addAll(csChannels);
                }
                break;
            case ALL:
                synchronized (tdChannels) {
                    allChannels.addAll(tdChannels);
                    TDcount = tdChannels.size();
                }
                synchronized (bsChannels) {
                    allChannels.addAll(bsChannels);
                    BScount = bsChannels.size();
                }
                synchronized (csChannels) {
                    allChannels.addAll(csChannels);
                }
                break;
        }

        ChannelData currentChannel = ChannelBroadcastListManager.getInstance().getCurrentChannel();
        for (ChannelInfo2 channelInfo : allChannels) {
            int index = channelInfo.index;
            if (channelInfo.broadcastType == 1) {
                index += TDcount;
            } else if (channelInfo.broadcastType == 2) {
                index += TDcount + BScount;
            }
            // Column x on screen; columns left of the view are skipped and the loop stops at the
            // first column past the right edge, which relies on list order following column index.
            int x = physicalScrollX + timeColumnWidth + index * channelWidth;

            if (x + channelWidth < 0)
                continue;
            if (x > width)
                break;

            canvas.clipRect(x, 0, channelWidth + x + 1, height, Op.REPLACE);

            // Each header cell: a square type label box headerHeight wide, then the logo and name
            // over the rest of the column.
            canvas.drawRect(x, 0, x + headerHeight, headerHeight, paintChannelBg);
            String broadcastTypeString = "";
            if (channelInfo.broadcastType == 0) {
                broadcastTypeString = "地上";
            } else if (channelInfo.broadcastType == 1) {
                broadcastTypeString = "BS";
            } else if (channelInfo.broadcastType == 2) {
                broadcastTypeString = "CS";
            }
            Rect bounds = new Rect();
            paintChannelLabel.getTextBounds(broadcastTypeString, 0, broadcastTypeString.length(),
                    bounds);
            canvas.drawText(broadcastTypeString, x + headerHeight / 2, (bounds.height() + headerHeight) / 2, paintChannelLabel);
            canvas.drawRect(x + headerHeight, 0, x + channelWidth, headerHeight, paintChannelFill);

            // ロゴ処理
            int width2 = logoWidth;
            Bitmap logo = null;
            float logoHeight = 0;
            if (channelInfo.logo != null) {
                logo = BitmapFactory.decodeByteArray(channelInfo.logo, 0, channelInfo.logo.length);
                // Logo height keeps the aspect ratio with integer arithmetic: a 64 x 36 logo at 72
                // px width becomes 36 * 72 / 64 = 40 px, centred vertically.
                logoHeight = logo.getHeight() * width2 / logo.getWidth();
                canvas.drawBitmap(logo,
                                  null, new RectF(x + headerHeight + 2, (headerHeight - logoHeight)
                                                                        / 2,
                                                  x + headerHeight + 2 + width2,
                                                  (headerHeight - logoHeight) / 2 + logoHeight),
                                  paintLogo);
            }
            String channelName = channelInfo.name;
            bounds = new Rect();
            paintChannelText.getTextBounds(channelName, 0, channelName.length(), bounds);
            // The name starts after the logo width whether or not a logo exists.
            canvas.drawText(channelName, x + headerHeight + width2 + 4, (bounds.height() + headerHeight) / 2, paintChannelText);

            // A four-pixel bar under the header marks the current channel, except when
            // DeviceModeConfig.getChannelIndex() is 2.
            if (channelInfo.channelId.equals(currentChannel.getChannelId()) && DeviceModeConfig.getChannelIndex() != 2) {
                canvas.drawRect(x, headerHeight - 4, x + channelWidth, headerHeight,
                        paintChannelSelected);
            }

            canvas.drawLine(x + 1, headerHeight, x + channelWidth, headerHeight, paintGrid);
            canvas.drawLine(x + 1, 0, x + channelWidth, 0, paintChannelStroke);
            canvas.drawLine(x, 0, x, height, paintGrid);
            canvas.drawLine(x + channelWidth, 0, x + channelWidth, height, paintGrid);
        }

        // Hour rows start at label 5 because content time zero is 05:00; rows above the screen
        // only advance the label, wrapping 23 to 0. Example: rowHeight 360 and scrollY -3600 with
        // header 80 skip nine rows, then draw the row from -280 to 80 labelled 14.
        float y = physicalScrollY + headerHeight;
        final float rowHeight = pixelsPerMinute * scale * 60;
        for (int hour = 5; y < height;) {
            y += rowHeight;
            if (y < 0) {
                hour++;
                if (hour >= 24)
                    hour = 0;
                continue;
            }
            canvas.clipRect(0, y - rowHeight, timeColumnWidth, y, Op.REPLACE);
            canvas.drawRect(0, y - rowHeight, timeColumnWidth, y, paintHourFill);
            canvas.drawLine(0, y - rowHeight + 1, timeColumnWidth, y - rowHeight + 1,
                    paintHourStroke);
            int timeTextX = timeColumnWidth / 2;
            // The label is centred horizontally, with its baseline at the row's vertical middle.
            canvas.drawText(String.valueOf(hour), timeTextX, y - rowHeight / 2, paintHourText);
            canvas.drawLine(0, y - rowHeight, timeColumnWidth, y - rowHeight, paintGrid);

            hour++;
            if (hour >= 24)
                hour = 0;
        }

        // 左上
        canvas.clipRect(0, 0, timeColumnWidth, headerHeight, Op.REPLACE);
        // Corner above the hour column, drawn last so it covers both strips.
        canvas.drawRect(0, 0, timeColumnWidth, headerHeight, paintCorner);
    }

    /**
     * Called by the system and directly from surfaceChanged; it clamps scrollX to the content
     * width first, then draws a full frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        long start = System.currentTimeMillis();
        canvas.save();

        int contentWidth = getContentWidth();
        // スクロール位置を補正
        if (scrollX >= 0) {
            scrollX = 0;
        } else if (scrollX < getWidth() - contentWidth) {
            // 行き過ぎを補正
            scrollX = canvas.getWidth() - contentWidth;
        }

        logError("StationTV", "onDraw: " + canvas.getWidth() + "x"
                + canvas.getHeight() + ", mX = " + scrollX + ", mY = " + scrollY);
        drawContents(canvas, (int) scrollX, (int) scrollY, scale, false);
        canvas.restore();
        AppLogger.logError("ProgramListView", "ProgramListView: draw = " + (System.currentTimeMillis() - start) + "[ms]");
    }

    /**
     * Recreates programBitmap at the program area's size for the new surface and draws a first
     * frame. Example: a 1080 x 1920 canvas at density 2 gives 1000 x 1840.
     */
    @SuppressLint("WrongCall")
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLogger.logError("StationTV", "surfaceChanged: " + format + ", " + width + ", " + height);
        Canvas canvas = holder.lockCanvas();
        if (canvas == null)
            return;
        programBitmap = Bitmap.createBitmap(canvas.getWidth() - timeColumnWidth, canvas.getHeight() - headerHeight, Bitmap.Config.RGB_565);
        onDraw(canvas);
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Allocates programBitmap only when none exists yet; surfaceChanged allocates again for the
     * final size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLogger.logError("StationTV", "surfaceCreated");
        Canvas canvas = holder.lockCanvas();
        if (canvas == null)
            return;
        if (programBitmap == null) {
            programBitmap = Bitmap.createBitmap(canvas.getWidth() - timeColumnWidth, canvas.getHeight() - headerHeight, Bitmap.Config.RGB_565);
        }
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Stops the scroll thread at its next check and clears the field so the next touch starts a
     * new one, then recycles cached bitmaps and the program bitmap.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLogger.logError("StationTV", "surfaceDestroyed");
        drawingStopped = true;
        scrollThread = null;
        for (Entry<Integer, Bitmap> bitmap : bitmapCache.entrySet()) {
            bitmap.getValue().recycle();
        }
        bitmapCache.clear();
        if (programBitmap != null) {
            programBitmap.recycle();
            programBitmap = null;
        }
    }

    /**
     * 番組詳細を表示する。
     */
    private void showProgramDetails(ProgramInfo2 program) {
        // Requests within one second of the last accepted one are dropped, filtering repeated
        // taps.
        if (System.currentTimeMillis() - lastDetailsTime < 1000) {
            logError("StationTV", "極端に短いshowProgramDetails無視");
            return;
        }
        lastDetailsTime = System.currentTimeMillis();

        // Fields travel through the common ProgramInfo2 setters: the channel table id via
        // setTitle, times as int seconds, event id via setPriority, genre via setSeriesId, title
        // via setSubtitle and CA flag via setCount; the detail activity has to read them back the
        // same way.
        jp.quavirel.xit.common.ProgramInfo2 programInfo = new jp.quavirel.xit.common.ProgramInfo2();
        programInfo.setTitle( program.channelTableId);
        programInfo.setStartTime( (int)program.startTime);
        programInfo.setEndTime((int)program.endTime);
        programInfo.setPriority(program.eventId);
        programInfo.setDescription(program.description);
        programInfo.setSeriesId(program.genre);
        programInfo.setSubtitle(program.title);
        programInfo.setCount(program.caFlag);

        Intent intent = new Intent(context.getApplicationContext(), ATProgramDetailActivity.class);
        intent.putExtra("PROGRAM_DATA", programInfo);
        // Unreserved programs pass ReservationUtil.noValue as the reservation id.
        if (program.isReserved) {
            intent.putExtra("RESERVATION_ID", program.reservationId);
        } else {
            intent.putExtra("RESERVATION_ID", ReservationUtil.noValue);
        }
        intent.putExtra("TRANSITION_SOURCE", ReservationUtil.TransitionSource.PROGRAM_LIST_VIEW.name());
        ((Activity)context).startActivityForResult(intent, 0);
    }

    /**
     * Acts on the program under the press: a reserved program whose reservation is found and not
     * idle gets TunerCommands.setRegion(null, 0), any other reserved one is deleted by id, and an
     * unreserved one gets a new reservation if the check passes.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        AppLogger.logError("StationTV", "ロングタップ");

        // Ignored during a pinch, and within 100 ms of the last finger down.
        if (touchState == TouchState.TS_PINCH)
        {
            AppLogger.logError("StationTV", "ピンチ操作中ロングタップ無視");
            return;
        }
        if ((System.currentTimeMillis() - lastDownTime < 100)) {
            AppLogger.logError("StationTV", "極端に短いロングタップ無視");
            return;
        }
        // Idle state makes onTouchEvent ignore later moves of this press.
        touchState = TouchState.TS_IDLE;

        // 予約追加変更の処理
        ProgramInfo2 reserved = findProgramAt(e.getX(), e.getY());
        // Pending updates and empty spots return null, which ends the handling.
        if (reserved == null)
            return;
        // 予約状態確認
        if (reserved.isReserved) {
            // 予約詳細情報取得
            Reservation reservation = ReservationQuery.getReservation(context, reserved.reservationId, 0);
            if (reservation!= null && !reservation.isIdle()) {
                TunerCommands.setRegion(null, 0);
            } else {
                // 予約取消
                TunerCommands.deleteReservation(null, reserved.reservationId);
            }
        } else {
            // 予約追加
            Reservation reservation = new Reservation();
            // Builds a one-time reservation from the program: start and duration in seconds,
            // weekday flag from the start in Japan time, record count 1 and no id yet.
            reservation.setReservationType(2);
            reservation.setEventId(reserved.eventId);
            reservation.setTitle(reserved.title);
            reservation.setStartTime((int)reserved.startTime);
            reservation.setDuration((int)(reserved.endTime - reserved.startTime));
            reservation.setProtection(false);
            reservation.setTimeMigration(true);
            Calendar c = JstDateUtils.getJstCalendar();
            c.setTimeInMillis(reserved.startTime * 1000);
            reservation.setRepeatDayOfWeek(dayOfWeekFlag(c));
            reservation.setRecordCount(1);
            reservation.setChannelId(reserved.channelTableId);
            reservation.setReservationId((String) null);
            // Validation runs through checkReservation on a new ATReservationEditActivity instance
            // with the current deviceInfo; the add command is sent only when it returns true.
            if (new ATReservationEditActivity().checkReservation(context, deviceInfo, reservation, true)) {
                TunerCommands.addReservation(null, reservation.toEventInfo());
            }
        }
    }

    /**
     * One bit per weekday, Sunday 1 through Saturday 64, so the flag is 1 shifted left by
     * DAY_OF_WEEK minus 1; Wednesday gives 8. An unexpected value gives 0.
     */
    public static int dayOfWeekFlag(Calendar c) {
        int weekTime = c.get(Calendar.DAY_OF_WEEK);
        int week = 0;
        switch (weekTime) {
            case Calendar.MONDAY:
                week = 2;
                break;
            case Calendar.TUESDAY:
                week = 4;
                break;
            case Calendar.WEDNESDAY:
                week = 8;
                break;
            case Calendar.THURSDAY:
                week = 16;
                break;
            case Calendar.FRIDAY:
                week = 32;
                break;
            case Calendar.SATURDAY:
                week = 64;
                break;
            case Calendar.SUNDAY:
                week = 1;
                break;
        }
        return week;
    }

    /**
     * The detector callbacks below return false and do nothing, so onTouchEvent continues with its
     * own state machine; single taps arrive through onSingleTapConfirmed, which the detector posts
     * once a double tap is ruled out.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Releases paused background drawing, then a tap in the header row passes the channel id to
     * TunerCommands.setLanguage unless DeviceModeConfig.getChannelIndex() is 2; a tap elsewhere
     * opens details for the program there, if any. Every tap is reported as handled.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        logError("StationTV", "onSingleTapConfirmed");
        notifyDrawThread();
        ChannelInfo2 channelInfo = findChannelAt(ev.getX(), ev.getY());
        if (channelInfo != null) {
            logError("StationTV", "放送局タップ: " + channelInfo.name);
            if (DeviceModeConfig.getChannelIndex() != 2) {
                TunerCommands.setLanguage(null, channelInfo.channelId);
            }
            return true;
        }
        ProgramInfo2 programInfo = findProgramAt(ev.getX(), ev.getY());

        if (programInfo == null) {
            logError("StationTV", "ProgramViewInfo == null");
            return true;
        }
        showProgramDetails(programInfo);
        return true;
    }

    /**
     * Stores the device info used to validate reservations made by long press.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
