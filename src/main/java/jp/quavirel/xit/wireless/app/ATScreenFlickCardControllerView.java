/*
 * Turns touch gestures into control of a flick-card channel picker: a horizontal fling shows the
 * card, a vertical fling or a tap near the up or down arrow pages it, and a tap elsewhere hides
 * it. Touches on this view and on the card view both feed one GestureDetector, whose callbacks
 * share scrollDirection to tell horizontal drags from vertical ones. While the card is visible, a
 * 10.3 second timer is restarted on card touches and paging, and hides the card on the thread that
 * started it. initControls must run before gestures are detected, and setFlickcardView before any
 * card can be shown.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ScreenControllerKeyView;
import jp.quavirel.xit.common.ScreenUtils;

/**
 * 画面タッチ用画面操作 
 */
public class ATScreenFlickCardControllerView extends ScreenControllerKeyView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    /**
     * Stays null until setFlickcardView is called; every method that uses it checks for null, so
     * card actions do nothing until then.
     */
    private ATChannelFlickCardView flickCardView;
    /**
     * Created in initControls; before that, touch events are not turned into gestures.
     */
    private GestureDetector gestureDetector;

    /**
     * Replaced on each startTimer call and set to null on cancel, so only the newest timer can
     * hide the card.
     */
    private Timer timer = null;

    /**
     * Hit areas for the arrow images, in this view's coordinates, filled by layoutCards and tested
     * in onSingleTapConfirmed.
     */
    private Rect downCardRect = new Rect();
    private Rect upCardRect = new Rect();

    /**
     * 0 means no axis chosen yet, 1 horizontal and 2 vertical; onDown resets it, the first
     * onScroll of a gesture sets it, and onFling acts only along that axis.
     */
    private int scrollDirection = 0;

    /**
     * Raw screen coordinates, because these come from the card view's events; raw positions stay
     * comparable no matter which view reports them.
     */
    private float touchDownRawX = 0.0f;
    private float touchDownRawY = 0.0f;

    private float touchDownX2 = 0;
    private float touchDownY2 = 0;

    /**
     * When false, onFling ignores every fling, so the card can't be shown or paged by flicking.
     */
    protected boolean enabled2 = true;

    /**
     * Time of the last channel switch in milliseconds, or 0 when none counts; taps within one
     * second of it are not passed to onTap.
     */
    private long lastInteractionTime = 0L;

    public interface VolumeListener {
        void onVolumeAdjust();
    }

    private VolumeListener volumeListener = null;

    public void setOnVolumeChanged(VolumeListener listener) { this.volumeListener = listener; }

    public ATScreenFlickCardControllerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        
        // gestureDetector stays null until initControls has run.
        if (null != gestureDetector) {
            gestureDetector.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX2 = event.getX();
                touchDownY2 = event.getY();
                break;
            case MotionEvent.ACTION_UP ://タッチ終了時
                float posY = event.getY();
                float posX = event.getX();

                if (Math.abs(posY - touchDownY2) < 20) {
                    Math.abs(posX - touchDownX2);
                }
                break;
        }
        // Returning true claims the whole gesture, so this view keeps getting the move and up
        // events the detector needs.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Arrow positions and hit areas depend on the view size, so they are recomputed on every
        // size change.
        layoutCards(w, h);
    }

    public void initControls() {
        ImageView upImageView = (ImageView) this.findViewById(R.id.flick_card_up_imageView);
        if (null != upImageView) {
            upImageView.setOnClickListener (new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    scrollUp();
                }
            });
        }

        ImageView downImageView = (ImageView) this.findViewById(R.id.flick_card_down_imageView);
        if (null != downImageView) {
            downImageView.setOnClickListener (new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    scrollDown();
                }
            });
        }

        lastInteractionTime = 0L;

        // Registers this view as both the gesture and the double-tap listener.
        gestureDetector = new GestureDetector(context, this);
    }

    public void setCardSize(int cardviewWidth, int cardviewHeight) {
        if (null != flickCardView) {
                // Stops the countdown during the resize and restarts it only while the card is on
                // screen, which gives a visible card a fresh 10.3 seconds.
                cancelTimer();
                flickCardView.setSize(cardviewWidth, cardviewHeight);
                if (flickCardView.getVisibility() == View.VISIBLE) {
                    startTimer();
                }
        }
    }
 
    public void setFlickcardView(ATChannelFlickCardView cardView) {
        flickCardView = cardView;
        if (null != flickCardView) {

            flickCardView.setFlickCardTouchListener (new ScreenTouchListener() {
                @Override
                public void onScreenTouch (MotionEvent ev, boolean bSwitchingChannel) {
                    // Each touch on the card restarts the auto-hide countdown.
                    cancelTimer();
                    
                    if (null != gestureDetector) {
                        gestureDetector.onTouchEvent(ev);
                    }

                    startTimer();

                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchDownRawX = ev.getRawX();
                            touchDownRawY = ev.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float posRawY = ev.getRawY();
                            float posRawX = ev.getRawX();

                            // A touch that lifts within 20 raw pixels of where it went down, on
                            // both axes, counts as a tap; it hides the card unless the card view
                            // reports that it is switching channel.
                            if (Math.abs(posRawY - touchDownRawY) < 20) {
                                if (Math.abs(posRawX - touchDownRawX) < 20) {
                                    if (!bSwitchingChannel) {
                                        hideCard();
                                    }
                                }
                            }
                            break;
                    }
                }
            });

            flickCardView.setOnNotifyListener(new ATChannelFlickCardView.OnNotifyListener() {
                @Override
                public void onChannelSelected(String channel_id, int ch_type) {
                    switchChannel(channel_id, ch_type);
                }
            });
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (volumeListener != null)
            volumeListener.onVolumeAdjust();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        scrollDirection = 0;
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        if (!enabled2) {
            return false;
        }

        // The fling's stronger velocity axis must match the axis locked in by onScroll, and the
        // finger must have travelled over 50 raw pixels along it; a short or diagonal flick does
        // nothing.
        if (Math.abs(velocityX) >= Math.abs(velocityY)) {
            if (scrollDirection == 1) {
                if (Math.abs(event2.getRawX() - event1.getRawX()) > 50) {
                    scrollDirection = 0;
                    // A rightward fling (velocityX of 0 or more) passes 0 to slideTo and a
                    // leftward one passes 180.
                    showCard(velocityX >= 0 ? 0 : 180);
                }
            }
        } else {
            if (scrollDirection == 2) {
                if (Math.abs(event2.getRawY() - event1.getRawY()) > 50) {
                    scrollDirection = 0;

                    // An upward fling has negative velocityY and shows the next page; a downward
                    // one shows the previous page.
                    if (velocityY < 0) {
                        scrollDown();
                    } else {
                        scrollUp();
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        // Only the first scroll event after onDown picks the axis; a tie in distance counts as
        // vertical.
        if (scrollDirection == 0) {
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                scrollDirection = 1;
            } else {
                scrollDirection = 2;
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        float posY = event.getY();
        float posX = event.getX();

        // While the card shows, the tap position picks the action: the up arrow area pages back,
        // the down arrow area pages forward, and anything else hides the card.
        if (null != flickCardView && flickCardView.getVisibility() == View.VISIBLE) {

            if (null != upCardRect && upCardRect.contains((int) posX, (int) posY)) {//上
                scrollUp();
            } else if (null != downCardRect && downCardRect.contains((int) posX, (int) posY)) {//下
                scrollDown();
            } else {//カードエリア外
                hideCard();
            }

        } else {
            // チャンネル選択直後1秒以内のタップは無視する
            if (lastInteractionTime == 0 || (lastInteractionTime + 1000) < System.currentTimeMillis()) {

                // A tap at 1500 ms after a switch at 0 ms passes the check; one at 800 ms is
                // dropped.
                onTap();
            }
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp (MotionEvent event) {
        return false;
    }

    private void switchChannel (String channel_id, int ch_type) {

        // Stamped before any early return, so a tap right after choosing the current channel is
        // still ignored for a second.
        lastInteractionTime = System.currentTimeMillis();

        hideCard();
        if ( null == channel_id ) return;
        // Choosing the channel already playing is a no-op, except when both
        // FeatureFlags.isMode6To12 and ScheduleManager.isRecordingState are true, in which case it
        // is selected again.
        if (!(FeatureFlags.isMode6To12() && ScheduleManager.isRecordingState())
                && channel_id.equals(ChannelBroadcastListManager.getInstance().getCurrentChannel().getChannelId())) {
            return;
        }

        // Matches by id within the list for ch_type only; if nothing matches, no channel is
        // selected but the adapter is still refreshed.
        for (ChannelData ch : ChannelBroadcastListManager.getInstance().getChannelList(ch_type)) {
            if (ch.getChannelId().compareTo(channel_id) == 0) {
                selectChannel(ch);
                break;
            }
        }
        ChannelListAdapter.refresh();
    }

    /**
     * Paging happens only while the card is visible, and it restarts the countdown; while the card
     * is hidden, the countdown stays cancelled.
     */
    private void scrollUp () {
        cancelTimer();
        if (null != flickCardView) {
            if (flickCardView.getVisibility() == View.VISIBLE) {
                flickCardView.showPreviousPage();
                startTimer();
            }
        }
    }

    private void scrollDown () {
        cancelTimer();
        if (null != flickCardView) {
            if (flickCardView.getVisibility() == View.VISIBLE) {
                flickCardView.showNextPage();
                startTimer();
            }
        }
    }
    
    public void hideCard () {
        cancelTimer();
        
        if (null != flickCardView) {
            if (flickCardView.getVisibility() == View.VISIBLE) {


                AlphaAnimation animAlpha = new AlphaAnimation(1.0f, 0.0f);
                animAlpha.setAnimationListener (new AlphaAnimation.AnimationListener () {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        int trans = context.getResources().getColor(R.color.transparent);
                        setBackgroundColor(trans);
                        
                        View upImageView = findViewById(R.id.flick_card_up_imageView);
                        if (null != upImageView) {
                            upImageView.setVisibility(View.INVISIBLE);
                        }

                        View downImageView = findViewById(R.id.flick_card_down_imageView);
                        if (null != downImageView) {
                            downImageView.setVisibility(View.INVISIBLE);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationStart(Animation animation) {}
                });

                    // The scroll position is saved before the fade starts, and the view is marked
                    // invisible at once; the fade still plays on top, and the background and
                    // arrows are cleared only when it ends.
                    flickCardView.saveScrollState();
                animAlpha.setDuration(300);
                flickCardView.clearAnimation();
                this.clearAnimation();
                flickCardView.startAnimation(animAlpha);
                // One 300 ms fade runs on both this view and the card, so the darkened background
                // fades out with the card.
                this.startAnimation(animAlpha);
                    
                flickCardView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showCard (int direction) {
        // Clearing the stamp means a tap after the card is shown is never held back by an earlier
        // channel switch.
        lastInteractionTime = 0L;
        cancelTimer();
        
        if (null != flickCardView) {
            // A card that is GONE, not just INVISIBLE, is never shown here.
            if (flickCardView.getVisibility() == View.INVISIBLE) {

                // With an empty channel list nothing is shown and the countdown stays cancelled.
                if (0 == flickCardView.getChannellistCount()) return;

                resetAutoHide();
                int fill = context.getResources().getColor(R.color.flickcard_view_bk_color);
                setBackgroundColor(fill);
                flickCardView.slideTo(direction);

                // The arrows are shown only when there is more than one page; a single page leaves
                // them hidden.
                if (flickCardView.hasMultiplePages()) {
                    View upImageView = findViewById(R.id.flick_card_up_imageView);
                    if (null != upImageView) {
                        upImageView.setVisibility(View.VISIBLE);
                    }

                    View downImageView = findViewById(R.id.flick_card_down_imageView);
                    if (null != downImageView) {
                        downImageView.setVisibility(View.VISIBLE);
                    }
                }

                startTimer();
            }
        }
    }
    
    private void resetAutoHide() {
        if (isKeyViewVisible()) {
            onTap();
        }        
    }

    /**
     * Centres the 36 dp arrows horizontally and builds hit areas three arrow-widths square around
     * each. For example, with w of 1080 and an imageW of 108 px, x is 486 and the up area runs
     * from 378 to 702 across.
     */
    public void layoutCards(int w, int h) {
        final int CARD_MARGIN_DP = 36;
        final int imageW = ScreenUtils.dpToPx(context, CARD_MARGIN_DP);
        
        boolean isLargeScreen = ScreenUtils.isLargeScreen(context);
        boolean isLandscape = ScreenUtils.isLandscape(context);
        final int x = (w - imageW) / 2;
        
        // 画面上・下部マージン（縦向きは0）
        int y_margin = 0;
        // Only landscape gets a margin: 9.5% of the height on large screens and 2% on others, so
        // an h of 1000 gives 95 or 20.
        if (isLargeScreen) {
            if (isLandscape) {
                y_margin = (h * 95) / 1000;
            }
        } else {
            if (isLandscape) {
                y_margin = (h / 50);
            }
        }

        View upView = this.findViewById(R.id.flick_card_up_imageView);
        if (upView != null) {
            upView.setX(x);
            upView.setY(y_margin);
            // The up arrow sits at y_margin and its hit area reaches one arrow-width above it and
            // one below it, even past the top edge.
            upCardRect.set(x - imageW, y_margin - imageW, x + imageW * 2, y_margin + imageW * 2);
        }
        View downView = this.findViewById(R.id.flick_card_down_imageView);
        if (downView != null) {
            downView.setX(x);
            downView.setY(h - y_margin - imageW);
            // The down arrow's bottom edge sits at h - y_margin, and its hit area reaches one
            // arrow-width past that and one above the image.
            downCardRect.set(x - imageW, h - y_margin - imageW * 2, x + imageW * 2, h - y_margin + imageW);
        }
    }
    
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer() {
        if (timer != null) {
            cancelTimer();
        }
        timer = new Timer(true);
        // The Handler binds to the Looper of the calling thread, so hideCard runs there rather
        // than on the daemon Timer thread; callers must be on a thread with a Looper.
        final Handler postHandler = new Handler();
        final Timer scheduledTimer = timer;
        // 一定時間操作がなければカードを隠す
        timer.schedule (new TimerTask() {
            @Override
            public void run() {
                // The card is hidden only if this task's timer is still the current one.
                postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A task from a timer that was cancelled or replaced may still have posted
                        // this runnable; comparing against the current timer makes that stale post
                        // do nothing.
                        if (timer == scheduledTimer) {
                            hideCard();
                        }
                    }
                });
            }
        }, 10300);
    }
    
    
}
