/*
 * Turns touches on this layout into a tap or a swipe in one of four directions, shows and hides a
 * key display that is tied to an action bar, and changes channels. init stores the action bar and
 * the base view, registers the view as its own touch listener and starts with the keys hidden.
 * onTouch stores the down position and sorts the gesture on release: a tap goes to onTap, and a
 * right or left swipe tunes the next or previous channel through ChannelBroadcastListManager and
 * TunerCommands. A shown key display hides itself after 5 seconds through a Timer that posts back
 * through a Handler. In landscape, taps, timer expiry and back presses instead pass codes to the
 * ChangeScreenListener.
 */
package jp.quavirel.xit.common;

import android.app.ActionBar;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ユーザのキー入力を受け付けるクラス
 */
public class ScreenControllerKeyView extends RelativeLayout implements View.OnTouchListener {
    /** キー表示を自動的に消すタイマー */
    private Timer hideTimer = null;
    /**
     * Created in scheduleHideTimer on the calling thread, so the timer's hide work is posted to
     * that thread's looper rather than run on the timer thread.
     */
    private Handler handler = null;

    /**
     * Starts true, but init ends with hideKeyView, so the value is false once init returns.
     */
    private boolean keyViewVisible = true;
    private boolean enabled = true;
    /**
     * Kept from ACTION_DOWN until ACTION_UP and compared in this view's coordinates.
     */
    private float touchDownX, touchDownY;
    private ChangeScreenListener changeScreenListener = null;
    public ActionBar actionBar = null;
    public VolumeOsdView keyController = null;
    public SlideBarView splitBar;
    private View baseView = null;
    public Context context;

    public final static LinearLayout.LayoutParams WRAP_CONTENT_PARAMS = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    public ScreenControllerKeyView (Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * The width and height set the minimum size and are also passed to the onMeasured hook, which
     * is empty here. The action bar must be stored before hideKeyView runs, or the bar would not
     * be hidden.
     */
    public void init(final int width, final int height, ActionBar ab, View bv) {
        setMinimumHeight(height);
        setMinimumWidth(width);

        this.actionBar = ab;
        this.baseView = bv;

        onMeasured(width, height);
        setOnTouchListener(this);

        hideKeyView();
    }

    protected View getBaseView() {
        return baseView;
    }

    public void setSplitBar(SlideBarView bar) {
        this.splitBar = bar;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // タッチした座標を記憶
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                AppLogger.logDebug("StationTV", "ScreenControllerKeyView#onTouch : MotionEvent ActionDown");

                touchDownX = event.getX();
                touchDownY = event.getY();
                break;

            case MotionEvent.ACTION_UP :
                AppLogger.logDebug("StationTV", "ScreenControllerKeyView#onTouch : MotionEvent ActionUp");

                float touchUpY = event.getY();
                float touchUpX = event.getX();

                // タップの判定
                //   タッチしたxy座標が前後±20の範囲内であれば"tap"
                if (Math.abs(touchUpY - touchDownY) < 20.0f && Math.abs(touchUpX - touchDownX) < 20.0f) {
                    // Both axes must move less than 20 to count as a tap, e.g. down (100,100) and
                    // up (110,95) gives dx 10 and dy 5.
                    AppLogger.logDebug("StationTV", ">> tap");
                    onTap();
                }
                // フリックの判定 : スワイプの場合も同じ処理
                //   swipe down :
                else if (Math.abs(touchUpX - touchDownX) < Math.abs(touchUpY - touchDownY)) {
                    if ((touchUpY - touchDownY) > 30.0f) {
                        AppLogger.logDebug("StationTV", ">> down");
                        onSwipeDown();
                    } else if ((touchDownY - touchUpY) > 30.0f) {
                        //   swipe up :
                        AppLogger.logDebug("StationTV", ">> up");
                        onSwipeUp();
                    }
                } else {
                    if ((touchUpX - touchDownX) > 30.0f) {
                        AppLogger.logDebug("StationTV", ">> right");
                        onSwipeRight();
                    } else if ((touchDownX - touchUpX) > 30.0f) {
                        AppLogger.logDebug("StationTV", ">> left");
                        onSwipeLeft();
                    }
                }
                break;
        }
        // Returns true for every action, so these events are consumed here. ACTION_MOVE and other
        // actions only pass through this return.
        return true;
    }

    public boolean isKeyViewVisible() {
        return keyViewVisible;
    }

    public void setKeyViewVisible(boolean visible) {
        // The flag is updated even when no action bar was given.
        keyViewVisible = visible;
        // The action bar handed to init (channel, program and the screen menu) shows and hides
        // with the keys.
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * 次に切り替えるチャンネルを取得して選局する
     */
    public void selectNextChannel() {
        // チャンネルを取得する
        ChannelData channelData = ChannelBroadcastListManager.getInstance().getNextChannel();
        // A null channel means there is nothing to move to, so nothing is tuned and the split bar
        // is left as it is.
        if (null == channelData) {
            return;
        }

        selectChannel(channelData);
        // setSplitBar must have been called before a channel is found, because splitBar is used
        // here without a null check.
        splitBar.onHide();
    }

    /**
     * 前に切り替えるチャンネルを取得して選局する
     */
    public void selectPreviousChannel() {
        // チャンネルを取得する
        ChannelData channelData = ChannelBroadcastListManager.getInstance().getPreviousChannel();
        if (null == channelData) {
            return;
        }

        selectChannel(channelData);
        splitBar.onHide();
    }

    public void onSwipeRight() {
        selectNextChannel();
    }

    public void onMeasured(int width, int height) {
    }

    public void onOffsetChanged(int width, int height) {
    }

    public void onSwipeLeft() {
        selectPreviousChannel();
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    @Override
    public void finalize() {
    }

    public void onTap() {
        /** 画面の縦向き時 */
        if (!ScreenUtils.isLandscape(context)) {
            AppLogger.logDebug("StationTV", "ScreenControllerKeyView#tapScreen : " + isKeyViewVisible());
            // In portrait the tap toggles the keys and then always reports 5. In landscape it
            // reports 1 when the keys are visible and 2 when they are hidden, and leaves
            // visibility alone. In both cases the listener must be set first.
            if (isKeyViewVisible()) {
                hideKeyView();
            } else {
                showKeyView();
            }
            changeScreenListener.onChangeScreen(5);
        }
        /** 画面の横向き時 */
        else {
            if (isKeyViewVisible()) {
                changeScreenListener.onChangeScreen(1);
            } else {
                changeScreenListener.onChangeScreen(2);
            }
        }
    }

    public void hideKeyView() {
        // Cancelling first keeps a pending timer from acting after an explicit hide.
        cancelHideTimer();

        setKeyViewVisible(false);
    }

    public void showKeyView() {
        setKeyViewVisible(true);
        // Each show restarts the countdown, so repeated shows push the hide further back.
        scheduleHideTimer();
    }

    public void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();

            hideTimer = null;
            // The handler is dropped together with the timer. Any runnable already posted compares
            // hideTimer with the timer it captured and stops.
            handler = null;
        }
    }

    public void scheduleHideTimer() {
        if (hideTimer != null) {
            cancelHideTimer();
        }

        // A daemon timer runs its task on a background thread, which is why the work is posted
        // through the handler.
        hideTimer = new Timer(true);
        handler = new Handler();
        final Timer timer = hideTimer;
        final Handler postHandler = handler;
        // A one-shot task that fires 5000 ms after scheduling.
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // タイマー実行
                postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips a post from a timer that was cancelled (hideTimer is null) or
                        // replaced by a newer schedule.
                        if (hideTimer != timer) {
                            return;
                        }
                        /** 画面の縦向き時 */
                        if (!ScreenUtils.isLandscape(context)) {
                            hideKeyView();
                        }
                        /** 画面の横向き時 */
                        else {
                            changeScreenListener.onChangeScreen(1);
                        }
                    }
                });
            }
        }, 5000);
    }

    /**
     * Does the same as timer expiry, but at once: in portrait it hides the keys, in landscape it
     * reports 1.
     */
    public void handleBack() {
        if (hideTimer != null) {
            cancelHideTimer();
        }

        /** 画面の縦向き時 */
        if (!ScreenUtils.isLandscape(context)) {
            hideKeyView();
        }
        /** 画面の横向き時 */
        else {
            changeScreenListener.onChangeScreen(1);
        }
    }

    public void setChangeScreenListener(ChangeScreenListener listener) {
        changeScreenListener = listener;
    }

    public ChangeScreenListener getChangeScreenListener() {
        return changeScreenListener;
    }

    /**
     * チャンネルを切替
     *
     * @param channelData 切り替え先のチャンネル
     */
    protected void selectChannel(final ChannelData channelData) {
        // Logged at error level even though the channel was selected normally.
        AppLogger.logError("StationTV", "ScreenControllerKeyView#selectChannel channelData : " + channelData);

        TunerCommands.tuneChannel(null, channelData, true);
    }
}
