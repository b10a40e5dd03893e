/*
 * Seek bar with start and end time labels and a play-state icon, run in the mode picked by
 * setupSeekBar: mode 1 treats times as playback offsets in milliseconds shown as durations, any
 * other mode treats them as clock times shown as HH:mm with a recording position. The SeekBar
 * counts whole seconds, so setters divide milliseconds by 1000. setupSeekBar must run before any
 * method that touches the bar, since it creates it. setTimeRange, setCurrentDateTime and
 * setStartRecordDateTime share the start, end, current and record-start fields and clamp positions
 * into the range.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.app.PlaybackMode;

public class ScreenControllerSeekBarView extends FrameLayout {
    /**
     * Replaced on each setupSeekBar; null before the first call, when setters that use it would
     * throw.
     */
    protected SeekBar seekBar = null;
    protected Context context;
    /** 開始時間 */
    private long startTimeMs = 0;
    /** 終了時間 */
    private long endTimeMs = 0;
    /** 現在時刻 */
    private long progressMs = 0;
    /** コントローラーモード */
    private int mode = 0;
    /** 録画開始時刻 */
    private long recordStartMs = 0;

    public ScreenControllerSeekBarView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
    }

    /**
     * シークバー作成
     *
     * @param view
     */
    public void setupSeekBar(ScreenControllerKeyView view, int mode) {
        // Set before the labels are reset so formatTime already uses the new mode; outside mode 1
        // the zero times show as --:--.
        this.mode = mode;

        // SeekBar削除
        if (seekBar != null) {
            removeView(seekBar);
            seekBar = null;
        }

        startTimeMs = 0;
        endTimeMs = 0;
        progressMs = 0;

        setStartTimeText(0);
        setEndTimeText(0);

        int seekBarId;
        View playIcon = findViewById(R.id.play_icon_image);
        if (mode == 1) {
            seekBarId = R.layout.view_play_seekbar;
            // INVISIBLE keeps the icon's space in the layout for playback; GONE removes it for the
            // other mode.
            playIcon.setVisibility(View.INVISIBLE);
        }
        else {
            seekBarId = R.layout.view_screen_rec_seekbar;
            playIcon.setVisibility(View.GONE);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against this view for its layout params but attached separately, so removeView
        // can take it out later.
        seekBar = (SeekBar)inflater.inflate(seekBarId, this, false);
        addView(seekBar);
    }

    /**
     * シークバーイベントリスナ登録
     *
     * @param listener
     */
    public void setPlaySeekBarChnageListener(SeekBar.OnSeekBarChangeListener listener) {
        // Looks the bar up by id instead of using the field, so nothing happens if the inflated
        // layout lacks that id.
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(listener);
        }
    }

    /**
     * 再生バー最大値設定
     *
     * @param max
     */
    public void setSeekBarMax(long max) {
        endTimeMs = max;
        setEndTimeText(max);
        // Converted to seconds: 5,400,000 ms gives a maximum of 5400.
        seekBar.setMax((int)(max / 1000));
    }

    /**
     * 再生バー最大値取得
     *
     * @return
     */
    public long getSeekBarMax() {
        return endTimeMs;
    }

    /**
     * 再生バー位置設定
     *
     * @param progress
     */
    public void setSeekBarProgress(long progress) {
        progressMs = progress;
        setStartTimeText(progress);
        seekBar.setProgress((int)(progress / 1000));
    }

    /**
     * 再生バー位置取得
     *
     * @return
     */
    public long getSeekBarProgress() {
        return progressMs;
    }

    /**
     * 現在時間をセット
     *
     * @param time
     */
    public void setRealTime(long time) {
        // Takes seconds, unlike the other setters, and updates only the label, not the bar.
        setStartTimeText(time * 1000);
    }

    /**
     * プレイアイコン更新
     */
    public void updatePlayIcon() {
        int resId = -1;
        boolean disable = false;
        // Each listed value sets an icon or, for 54 and 66, hides it; any other value returns
        // early and leaves the icon as it was.
        switch (PlaybackMode.getMode()) {
            case 50:
                resId = R.drawable.ic_player_play;
                break;
            case 54:
                disable = true;
                break;
            case 61:
                resId = R.drawable.ic_player_10secback_at;
                break;
            case 67:
                resId = R.drawable.ic_player_backtotop_at;
                break;
            case 60:
                resId = R.drawable.ic_player_15secskip_at;
                break;
            case 51:
                resId = R.drawable.ic_player_pause;
                break;
            case 66:
                disable = true;
                break;
            default:
                return;
        }

        ImageView icon = (ImageView)findViewById(R.id.play_icon_image);
        if (disable) {
            icon.setVisibility(View.INVISIBLE);
        }
        else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(resId);
        }
    }

    /**
     * 指定されたミリ秒時刻を時間文字列に変換します。
     *
     * @param time
     * @return
     */
    protected String formatTime(long time) {
        if (mode == 1) {
            // Example: 3,725,000 ms is 3725 s, or 1 h, 2 min, 5 s, shown as 1:02:05, or as 02:05
            // when the end time is under an hour, which drops the hour part.
            long seconds = time / 1000;
            long hourOfDay = seconds / (60 * 60);
            long minuteOfHour = (seconds / 60) % 60;
            long secondOfMinute = seconds % 60;

            // 上限時間が1時間未満の場合は01:25の形式で表示
            if (endTimeMs / 1000 / (60 * 60) == 0) {
                return String.format("%02d:%02d", minuteOfHour, secondOfMinute);
            }
            else {
                return String.format("%d:%02d:%02d", hourOfDay, minuteOfHour, secondOfMinute);
            }
        }
        else {
            // A zero time stands for no value and shows --:--.
            return (time != 0) ? JstDateUtils.formatTime("HH:mm", time) : "--:--";
        }
    }

    /**
     * 進捗バーを最大値に設定します。
     */
    public void resetProgressToEnd() {
        setSeekBarProgress(endTimeMs);
    }

    /**
     * 終了時刻から引数の秒数前の時刻を取得します。
     *
     * @param beforeSeconds
     * @return 指定の秒数前の時刻
     */
    public long getTimeBeforeEnd(int beforeSeconds) {
        // Example: end 3,600,000 ms and 15 seconds give 3,585,000 ms.
        return endTimeMs - (beforeSeconds * 1000);
    }

    /**
     * 引数の時刻が終了時刻から何秒前にあるかを算出します。
     *
     * @param time
     * @return 引数の時刻が終了時刻から何秒前にあるか
     */
    public long getSecondsBeforeEnd(long time) {
        // Integer division drops the remainder: 1,500 ms before the end gives 1.
        return (endTimeMs - time) / 1000;
    }

    private void setStartTimeText(long time) {
        TextView text = (TextView)findViewById(R.id.realtime_text);
        text.setText(formatTime(time));
    }

    private void setEndTimeText(long time) {
        TextView text = (TextView)findViewById(R.id.alltime_text);
        text.setText(formatTime(time));
    }

    /**
     * 開始終了日時を設定します。
     *
     * @param startTime 開始日
     * @param endTime 終了日
     */
    public void setTimeRange(long startTime, long endTime) {
        startTimeMs = startTime;
        endTimeMs = endTime;

        setStartTimeText(startTimeMs);
        setEndTimeText(endTimeMs);
        // The bar spans the range in seconds, so positions set below are offsets from startTimeMs.
        seekBar.setMax((int)((endTimeMs - startTimeMs) / 1000));

        // Reapplies the stored record start and current time so both are clamped against the new
        // range.
        setStartRecordDateTime(recordStartMs);

        setCurrentDateTime(progressMs);
    }

    /**
     * 現在日時を設定します。
     *
     * @param currentTime 現在日時
     */
    public void setCurrentDateTime(long currentTime) {
        progressMs = currentTime;

        int secondary = 0;
        // Clamped: a time before the start gives 0, one after the end gives the full length; e.g.
        // start 0, end 3,600,000 and current 1,800,000 give 1800.
        if (progressMs >= startTimeMs) {
            secondary = (int)((progressMs - startTimeMs) / 1000);
        }
        if (progressMs > endTimeMs) {
            secondary = (int)((endTimeMs - startTimeMs) / 1000);
        }

        seekBar.setSecondaryProgress(secondary);
    }

    /**
     * 録画開始日時を設定します。
     *
     * @param startTime 録画開始日時
     */
    public void setStartRecordDateTime(long startTime) {
        recordStartMs = startTime;

        // With no current time set the bar position is left alone; setTimeRange reapplies the
        // stored record start later.
        if (progressMs == 0) {
            return;
        }

        int progress = 0;
        // Same clamping as setCurrentDateTime, into 0 up to the range length in seconds.
        if (recordStartMs >= startTimeMs) {
            progress = (int)((recordStartMs - startTimeMs) / 1000);
        }
        if (recordStartMs > endTimeMs) {
            progress = (int)((endTimeMs - startTimeMs) / 1000);
        }

        seekBar.setProgress(progress);
    }

    /**
     * シークバーの有効無効の切り替え
     */
    public void setSeekBarEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }

    /**
     * 表示します。
     */
    public void show() {
        Context context = this.context;
        // Fades in only in landscape and only from a hidden state; otherwise it appears at once.
        if (getVisibility() != View.VISIBLE && ScreenUtils.isLandscape(context)) {
            animateAlpha(0.0f, 1.0f, 300, false, View.VISIBLE);
        }

        // 可視状態へ
        setVisibility(View.VISIBLE);
    }

    /**
     * 非表示にします。
     */
    public void hide() {
        Context context = this.context;
        if (getVisibility() == View.VISIBLE && ScreenUtils.isLandscape(context)) {
            animateAlpha(1.0f, 0.0f, 300, true, View.INVISIBLE);
        }
        else if (getVisibility() == View.VISIBLE) {
            // In portrait the alpha stays 1.0, so this only delays the switch to INVISIBLE by 300
            // ms.
            animateAlpha(1.0f, 1.0f, 300, true, View.INVISIBLE);
        }
        else {
            // 非可視状態へ
            setVisibility(View.INVISIBLE);
        }
    }

    private void animateAlpha(float form, float to, long duration, boolean animateEnd,
            final int visibility) {
        AlphaAnimation alpha = new AlphaAnimation(form, to);
        alpha.setDuration(duration);

        // Visibility is applied when the animation ends and only if animateEnd is set; show passes
        // false because it sets VISIBLE right away.
        if (animateEnd) {
            alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(visibility);
                }
            });
        }

        startAnimation(alpha);
    }
}
