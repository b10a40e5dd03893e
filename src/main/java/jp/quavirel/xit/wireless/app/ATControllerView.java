/*
 * A volume controller view that adds playback buttons and positions itself near the bottom of the
 * content area. initView rebuilds the layout that getLayoutId picks from layoutMode, and keeps a
 * muted slider position across the rebuild. The mute image toggles mute and reports it to a
 * VolumeChangeListener. The update methods read PlaybackMode and ScheduleManager to set icons and
 * enabled states. getButtonId and getButtonDrawable turn numeric button type codes into view ids
 * and drawables.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.ScreenUtils;

/**
 * ControllerView表示クラス
 */
public class ATControllerView extends ATVolumeControllerView {

    /**
     * Optional; while null, mute changes are not reported.
     */
    private VolumeChangeListener volumeListener;
    /**
     * 0 selects view_screen_controller; any other value selects view_play_controller.
     */
    private int layoutMode = 0;

    /**
     * コンストラクタ
     */
    public ATControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 表示レイアウト設定
     */
    public void setLayoutMode(int layoutMode) {
        // Stores the mode and rebuilds the view at once through initView.
        this.layoutMode = layoutMode;
        initView();
    }

    /**
     * ControllerViewを初期化する。
     */
    @Override
    public void initView() {
        // ボリュームスライダーの再生成時、位置が初期化されてしまうので一時的に保存する
        boolean wasMute = false;
        int savedProgress = -1;
        // A non-null container means an earlier initView ran. That layout is detached, and its
        // mute state and slider progress are read before the rebuild.
        if (container != null) {
            // 既にインフレートされている場合解放する。
            removeView(container);
            container = null;
            if (volumeSeekBar != null) {
                wasMute = isMuted();
                savedProgress = volumeSeekBar.getProgress();
            }
        }

        super.initView();

        // Mute image clicks go to this class's onClick.
        muteImage.setOnClickListener(this);

        super.updateVolume();

        // Progress is restored only when the view was muted; when unmuted, updateVolume alone sets
        // the slider. For example, muted at progress 7, the rebuild sets 7 again and re-mutes.
        if (savedProgress >= 0 && wasMute) {
            volumeSeekBar.setProgress(savedProgress);
            muteVolume();
        }
    }

    @Override
    public void refresh() {
        super.updateVolume();
    }

    /**
     * 表示位置の上マージンを設定する
     */
    @Override
    protected void applyTopMargin(int under, int height) {
        // The cast needs FrameLayout params, which refreshLayout checks first, and under is not
        // used. marginTop = height - own height - 10dp, minus the default thumbnail size in
        // landscape. For example, in portrait with height 1000, view height 200 and 10dp = 30px,
        // the margin is 770. Before the first layout getHeight is 0, so the top lands 10dp above
        // the bottom.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        int selfheight = getHeight();

        int marginTop;
        if (ScreenUtils.isLandscape(context)) {
            marginTop = height - selfheight - ScreenUtils.getDefaultThumbnailSize(context) - ScreenUtils.dpToPx(context, 10);
        } else {
            marginTop = height - selfheight - ScreenUtils.dpToPx(context, 10);
        }
        params.setMargins(0, marginTop, 0, 0);
        setLayoutParams(params);
    }

    @Override
    public void notifyMuted() {
        if (volumeListener != null) {
            volumeListener.onMuted();
        }
    }

    @Override
    public void notifyUnmuted() {
        if (volumeListener != null) {
            volumeListener.onUnmuted();
        }
    }

    /**
     * 内部のクリック処理
     */
    @Override
    public void onClick(View v) {
        // The mute flag is flipped first, then the listener is told, then the volume is muted or
        // restored to match.
        if (v.getId() == R.id.volumeosd_mute_image) {
            setMute(!isMuted());
            if (isMuted()) {
                notifyMuted();
            } else {
                notifyUnmuted();
            }
            if (!isMuted()) {
                unmuteVolume();
            } else {
                muteVolume();
            }
        }
    }

    /**
     * 再生中コントロールボタン：先頭から再生ボタンの処理を登録する。
     *
     * @param cl
     */
    public void setOnPlayFromTopClickListener(View.OnClickListener cl) {
        // Each setter maps a type code through getButtonId, and setClickListener skips views the
        // current layout lacks.
        setClickListener(getButtonId(44), cl);
    }

    /**
     * 再生中コントロールボタン：再生ボタンの処理
     *
     * @param cl
     */
    public void setOnPlayClickListener(View.OnClickListener cl) {
        setClickListener(getButtonId(40), cl);
    }

    /**
     * 再生中コントロールボタン：スキップバックボタンの処理
     *
     * @param cl
     */
    public void setOnSkipBackClickListener(View.OnClickListener cl) {
        setClickListener(getButtonId(33), cl);
    }

    /**
     * 再生中コントロールボタン：スキップフォワードボタンの処理
     *
     * @param cl
     */
    public void setOnSkipForwardClickListener(View.OnClickListener cl) {
        setClickListener(getButtonId(32), cl);
    }

    /**
     * 再生中コントロールボタン：録画ボタンの処理
     *
     * @param cl
     */
    public void setOnRecordClickListener(View.OnClickListener cl) {
        setClickListener(getButtonId(20), cl);
    }

    /**
     * 再生中コントロールボタン：録画ボタン非表示
     */
    public void hideRecordButton() {
        View view = findViewById(getButtonId(20));
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void setClickListener(int id, View.OnClickListener cl) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(cl);
        }
    }

    /**
     * 音量が変更になった時のリスナーを登録
     *
     * @param volumeListener
     */
    public void setOnVolumeChanged(VolumeChangeListener volumeListener) {
        this.volumeListener = volumeListener;
    }

    /**
     * リスナーの定義
     */
    public interface VolumeChangeListener {

        public void onMuted();

        public void onUnmuted();
    }

    /**
     * 表示する画面ごとのLayoutIdを取得する。
     *
     * @return ControllerViewのレイアウトID
     */
    @Override
    protected int getLayoutId() {
        int layoutId;
        if (layoutMode == 0) {
            layoutId = R.layout.view_screen_controller;
        } else {
            layoutId = R.layout.view_play_controller;
        }
        return layoutId;
    }

    /** Size of the content area, kept for refreshLayout. */
    private int screenWidth, screenHeight;

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /** Places the controller above the bottom of the content area given by setScreenSize. */
    public void refreshLayout() {
        if (screenHeight > 0 && getLayoutParams() instanceof FrameLayout.LayoutParams) {
            applyTopMargin(0, screenHeight);
        }
    }

    /** Releases the ringer receiver that initView registered. */
    public void release() {
        unregisterReceiver();
    }

    @Override
    public void setVerticalOffset(int progress, int max) {
        // スライダーの位置は調整しない
    }

    private void setButtonImage(int id, int imageId, boolean enable) {
        ImageButton btn = (ImageButton)findViewById(id);
        if (btn != null) {
            btn.setImageResource(imageId);
            btn.setEnabled(enable);
        }
    }

    private void setButtonEnabled(int id, boolean enable) {
        ImageButton btn = (ImageButton)findViewById(id);
        if (btn != null) {
            btn.setEnabled(enable);
        }
    }

    /**
     * ボタンの状態更新
     *
     * @param aEvent
     */
    public void updateButtonStates(int aEvent) {
        // Codes 40 and 42 share play_button, so these cases only change its icon and state. 50
        // shows pause, enabled. 51 shows play, enabled. 52 disables it without changing the icon.
        // 54 shows play, disabled. For 60, 61, 66 and 67, PlaybackMode.getPreviousMode picks the
        // icon (50 gives pause, 51 gives play) and the button is disabled. Other previous modes
        // and other events change nothing.
        switch (aEvent) {
            case 50:
                setButtonImage(getButtonId(40), getButtonDrawable(42), true);
                break;
            case 51:
                setButtonImage(getButtonId(42), getButtonDrawable(40), true);
                break;
            case 52:
                setButtonEnabled(getButtonId(40), false);
                break;
            case 54:
                setButtonImage(getButtonId(42), getButtonDrawable(40),
                        false);
                break;
            case 60:
            case 61:
            case 66:
            case 67:
                switch (PlaybackMode.getPreviousMode()) {
                    case 50:
                        setButtonImage(getButtonId(42),
                                getButtonDrawable(42), false);
                        break;
                    case 51:
                        setButtonImage(getButtonId(40),
                                getButtonDrawable(40), false);
                        break;
                }
                break;
        }
    }

    /**
     * SkipForwardボタンの状態更新
     */
    public void updateSkipForwardState() {
        // Skip forward is enabled only in live mode, matching updateSkipBackState.
        if (PlaybackMode.isLiveMode()) {
            setButtonEnabled(getButtonId(32), true);
        } else {
            setButtonEnabled(getButtonId(32), false);
        }
    }

    /**
     * 表示パターンに応じた各ボタンのアイコンIDを取得する
     *
     * @param type ボタンの種類
     * @return
     */
    protected int getButtonDrawable(int type) {
        // Returns -1 for any type not listed.
        int id = -1;
        switch (type) {
            case 44:
                id = R.drawable.selector_play_from_top;
                break;
            case 40:
                id = R.drawable.selector_play;
                break;
            case 42:
                id = R.drawable.selector_pause;
                break;
            case 33:
                id = R.drawable.selector_skip_back;
                break;
            case 32:
                id = R.drawable.selector_skip_forward;
                break;
            case 20:
                id = R.drawable.selector_start_record;
                break;
            case 21:
                id = R.drawable.selector_stop_record;
                break;
        }
        return id;
    }

    /**
     * 表示パターンに応じたボタンIDを取得する
     *
     * @param type ボタンの種類
     * @return
     */
    protected int getButtonId(int type) {
        int id = -1;

        // 40 and 42 both map to play_button, and 20 and 21 both map to record_button, so each pair
        // is two icons of one button. Other types give -1.
        switch (type) {
            case 44:
                id = R.id.play_from_top_button;
                break;
            case 40:
            case 42:
                id = R.id.play_button;
                break;
            case 33:
                id = R.id.skip_back_button;
                break;
            case 32:
                id = R.id.skip_forward_button;
                break;
            case 20:
            case 21:
                id = R.id.record_button;
                break;
        }

        return id;
    }

    public void updateSkipBackState() {
        if (PlaybackMode.isLiveMode()) {
            setButtonEnabled(getButtonId(33), true);
        } else {
            setButtonEnabled(getButtonId(33), false);
        }
    }

    public void updatePlayFromTopState() {
        // Play-from-top is enabled only while isPlaybackModeAlt is true.
        if (PlaybackMode.isPlaybackModeAlt()) {
            setButtonEnabled(getButtonId(44), true);
        } else {
            setButtonEnabled(getButtonId(44), false);
        }
    }

    public void updateRecordState() {

        // While recording, the stop icon shows enabled. Otherwise the start icon shows, enabled
        // unless paused.
        if (ScheduleManager.isRecordingState()) {
            setButtonImage(getButtonId(20), getButtonDrawable(21), true);
        } else {
            setButtonImage(getButtonId(20), getButtonDrawable(20), !ScheduleManager.isPaused());
        }

        ImageButton btn = (ImageButton)findViewById(getButtonId(20));
        if (btn != null) {
            // Clickability follows isBusy separately from the enabled state set above, so a busy
            // button can look enabled yet ignore taps.
            btn.setClickable(!ScheduleManager.isBusy());
        }
    }
}
