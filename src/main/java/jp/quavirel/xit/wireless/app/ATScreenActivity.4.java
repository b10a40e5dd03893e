package jp.quavirel.xit.wireless.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import jp.co.quavirel.AirTunerService.Message.ProgramInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ProgramInfo2;
import jp.quavirel.xit.common.ScreenActivity;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;

public class ATScreenActivity extends ScreenActivity implements View.OnSystemUiVisibilityChangeListener, PopupMenu.OnMenuItemClickListener, MessageHandler {

    // 映像表示位置の上端（縦画面ではアクションバー分を含む）
    private static int instanceCounter = 0;

    private boolean isFullScreenMessageShown = false;

    /** 初回のウィンドウフォーカス時の配置を済ませたか */
    private boolean isRecording = false;

    private boolean autoHideEnabled = true;

    private boolean isMuted = false;

    private boolean isStreamingStarted = false;

    private boolean controlsVisible = false;

    private PendingFlag deviceStatusTracker = new PendingFlag();

    /** 映像の縦横比 */
    enum AspectRatio {
        ASPECT_RATIO_16_9, ASPECT_RATIO_4_3
    }

    /** 映像の縦横比 */
    private AspectRatio aspectRatio = AspectRatio.ASPECT_RATIO_16_9;

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // 別アクティビティに遷移する時には保留状態をリセットする
        if (deviceStatusTracker != null) {
            // Every launch through this method clears the pending state, including
            // openRecordingList.
            deviceStatusTracker.cancel();
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * ASUSのTransformer Pad TF300Tであるかを判定する。
     * 
     * @return このデバイスが当該端末である場合はtrueを返し、それ以外の場合にはfalseを返す。
     */
    private boolean isAsusTf300t() {
        final String deviceManufacturer = Build.BRAND;
        final String modelName = Build.MODEL;

        // Exact, case-sensitive match on both brand and model. Any other device keeps the computed
        // width.
        if (deviceManufacturer.equals("asus") && modelName.equals("ASUS Pad TF300T")) {
            // ASUSのTransformer Pad TF300Tの場合
            AppLogger.logError("StationTV", "IsASUS_TF300T true");
            return true;
        }
        return false;
    }

    /** 現在の番組情報 */
    ProgramInfo currentProgramInfo = null;

    /* 再配置の際のキャッシュとする値 */

    int lastVideoX = 0;

    int lastVideoY = 0;

    int lastVideoWidth = 0;

    int lastVideoHeight = 0;
    PhoneStateListener phoneStateListener =null;

    /** 映像の下端位置 */
    private int videoBottom = 0;

    /** 映像表示領域の下端位置 */
    private int areaBottom = 0;

    /** 縦画面時の映像の上端オフセット */
    private int portraitOffsetY = 0;

    protected boolean isSeekPending = false;

    protected long lastSeekTime = 0L;

    protected long pendingSeekPosition = -1L;

    /**
     * 映像を中央に配置します
     *
     * @param force
     *            強制的に再配置を行う場合にtrue
     */
    private void updateVideoLayout(boolean force) {
        FrameLayout layout = (FrameLayout) screenLayout.findViewById(R.id.screen_root_framelayout);

        ATAutoMessageView avmesView = (ATAutoMessageView) layout.findViewById(R.id.automessage_view);

        AppLogger.logError("StationTV", surfaceView.getWidth() + " x " + surfaceView.getHeight());

        int viewWidth = ScreenUtils.getScreenWidth(this);
        int viewHeight = ScreenUtils.getScreenHeight(this);

        AppLogger.logError("StationTV", "videoView " + viewWidth + " x " + viewHeight);

        int width = viewWidth;
        int height = viewHeight;

        if (!autoHideEnabled) {
            if (PlaybackMode.isRecordingMode() && CurrentContent.isAlternateSource() == true) {
                // 代替ソースの場合

                switch (CurrentContent.getDisplayRating()) {
                    case 1:
                        width = 720;
                        height = 480;
                        break;
                    case 2:
                    case 3:
                        width = 320;
                        height = 240;
                        break;
                    default:
                        width = 1280;
                        height = 720;
                        break;
                }

                // Same clamp as the remote quality sizes: a size at or above the view size in
                // either dimension uses the full view.
                if (width >= viewWidth || height >= viewHeight) {
                    width = viewWidth;
                    height = viewHeight;
                }

            } else if (DeviceModeConfig.getChannelIndex() != 0) {

                String qualityValue = AppPreferences.getString2(this,
                        "preference_key_watch_remote_quality", null);
                int selectedIndex = 0;
                if (qualityValue != null) {
                    // A stored value that is not an integer makes parseInt throw
                    // NumberFormatException. Values other than 1 to 3 fall back to 1280x720.
                    selectedIndex = Integer.parseInt(qualityValue);
                }

                switch (selectedIndex) {
                    case 0:
                    default:
                        width = 1280;
                        height = 720;
                        break;
                    case 1:
                        width = 720;
                        height = 480;
                        break;
                    case 2:
                    case 3:
                        width = 320;
                        height = 240;
                        break;
                }

                // If the chosen size reaches the view size in either dimension, the full view size
                // is used instead.
                if (width >= viewWidth || height >= viewHeight) {
                    width = viewWidth;
                    height = viewHeight;
                }

            }

        }

        // 映像表示領域の高さ
        int areaHeight;
        if (aspectRatio == AspectRatio.ASPECT_RATIO_16_9) {
            // Integer division. For a 2400x1080 view, 150 > 120, so width becomes 1080 * 16 / 9 =
            // 1920 and is centered at left 240. For 1920x1080, 120 vs 120 takes the else branch.
            if ((viewWidth / 16) > (viewHeight / 9)) {
                width = height * 16 / 9;
                int areaWidth = viewHeight * 16 / 9;
                areaHeight = viewHeight;
            } else {
                height = width * 9 / 16;
                areaHeight = viewWidth * 9 / 16;
            }
        } else if (aspectRatio == AspectRatio.ASPECT_RATIO_4_3) {
            if (ScreenUtils.isLandscape(this)) {
                // This compares against height, which may already be capped by the quality size,
                // not against viewHeight.
                if ((viewWidth / 4) > (height / 3))

                {
                    width = height * 4 / 3;
                    int areaWidth = viewHeight * 4 / 3;
                    areaHeight = viewHeight;
                } else {
                    height = width * 3 / 4;
                    areaHeight = viewWidth * 3 / 4;
                }
            } else {
                // Portrait 4:3 is fitted inside a 16:9 box. For width 1080, height becomes 607 and
                // width becomes 809, so left is (1080 - 809) / 2 = 135.
                height = width * 9 / 16;
                width = height * 4 / 3;
                areaHeight = viewWidth * 9 / 16;
                int areaWidth = viewHeight * 4 / 3;

                if (isAsusTf300t()) {
                    // Transformer Padでは幅を640に固定する
                    width = 640;
                }
            }
        } else {
            areaHeight = viewHeight;
        }

        // 左右中央を求める
        int left = (viewWidth - width) / 2;

        int top;
        if (ScreenUtils.isLandscape(this)) {
            top = (viewHeight - height) / 2;
        } else {
            // In portrait the video is centered in the 16:9 area height and then shifted by
            // portraitOffsetY.
            top = (areaHeight - height) / 2 + portraitOffsetY;
        }

        // サーフェースの配置位置（isFlagXの場合は映像位置からずらす）
        int surfaceX;
        int surfaceY;
        if (isFlagX) {
            if ((viewWidth / 16) > (viewHeight / 9)) {
                surfaceX = height * 16 / 9;
                surfaceY = height;
            } else {
                surfaceY = width * 9 / 16;
                surfaceX = viewWidth;
            }
        } else {
            surfaceX = left;
            surfaceY = top;
        }

        // Channel index 0 sizes and places the views immediately.
        if (DeviceModeConfig.getChannelIndex() == 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            params.width = width;
            params.height = height;
            params.layoutAnimationParameters = new LayoutAnimationController.AnimationParameters();
            surfaceView.setLayoutParams(params);
            if (avmesView != null) {
                avmesView.setLayoutParams(params);
            }

            surfaceView.setX(surfaceX);
            surfaceView.setY(surfaceY);
            if (avmesView != null) {
                avmesView.setX(left);
                avmesView.setY(top);
            }

            // プレビュー用のビューも同じ位置に配置します
            previewView1.setX(surfaceX);
            previewView1.setY(surfaceY);

            previewView2.setX(surfaceX);
            previewView2.setY(surfaceY);

        } else if (force || lastVideoX != left || lastVideoY != top || lastVideoWidth != width || lastVideoHeight != height) {
            // サーフェースのサイズと配置のキャッシュ
            lastVideoX = left;
            lastVideoY = top;
            lastVideoWidth = width;
            lastVideoHeight = height;

            // 一旦、見えない場所に動かし、その後、アニメーションで映像を出現させる
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            // The surface is shrunk to 1x1 first and restored to full size only in onAnimationEnd,
            // so the video appears only after the delay.
            params.width = 1;
            params.height = 1;
            surfaceView.setLayoutParams(params);

            surfaceView.setX(surfaceX);
            surfaceView.setY(surfaceY);
            if (avmesView != null) {
                avmesView.setX(left);
                avmesView.setY(top);
            }

            // プレビュー用のビューも同じ位置に配置します
            previewView1.setX(left);
            previewView1.setY(top);

            previewView1.setVisibility(View.INVISIBLE);

            previewView2.setX(left);
            previewView2.setY(top);

            previewView2.setVisibility(View.INVISIBLE);

            // invalidateの呼び出しにより、映像の再描画が行われる
            surfaceView.invalidate();

            previewView1.invalidate();

            previewView2.invalidate();

            // Animationのインスタンスを生成する
            // パラメータとしてfromXDelta，toXDelta，fromYDelta，toYDeltaを設定する
            TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 0, 0);
            // AccelerateDecelerateInterpolator：「加速,減速」のなめらかな動き
            AccelerateDecelerateInterpolator interpolater = new AccelerateDecelerateInterpolator();
            translateAnim.setInterpolator(interpolater);

            // fillBefore,fillAfterともにtrueの場合は，実行中・実行後共にアニメーションも適用され
            // falseの場合は，実行中・実行後共にアニメーションは適用されない
            translateAnim.setFillBefore(true);
            translateAnim.setFillAfter(true);
            translateAnim.setFillEnabled(true);

            // アニメーションを設定
            translateAnim.setDuration(300);

            final int animWidth = width;
            final int animHeight = height;

            // アニメーション終了時に本来のサイズを設定する
            translateAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // アニメーションが終了した際に呼び出されます
                    ATAutoMessageView avmesView = (ATAutoMessageView) screenLayout
                            .findViewById(R.id.automessage_view);

                    // サーフェースのサイズを戻す
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

                    params.width = animWidth;

                    params.height = animHeight;

                    surfaceView.setLayoutParams(params);

                    // AutoMessageView用のViewも同じサイズにします
                    if (avmesView != null) {
                        avmesView.setLayoutParams(params);
                    }

                    FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) previewView1.getLayoutParams();

                    params2.width = animWidth;

                    params2.height = animHeight;

                    previewView1.setLayoutParams(params2);

                    FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) previewView2.getLayoutParams();

                    params3.width = animWidth;

                    params3.height = animHeight;

                    previewView2.setLayoutParams(params3);

                    previewView1.setVisibility(View.VISIBLE);

                    previewView2.setVisibility(View.VISIBLE);

                    // プレビュー用のビューを設定
                    PlaybackController.setPreviewSurface1(messenger, getApplicationContext(), previewView1);

                    PlaybackController.setPreviewSurface2(messenger, getApplicationContext(), previewView2);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            // 現在の状態のアニメーションのキャンセル
            surfaceView.clearAnimation();

            // アニメーションの開始
            surfaceView.startAnimation(translateAnim);
        }

        TextView playbackQualityEffectiveText = (TextView) findViewById(R.id.playback_quality_text);
        if (playbackQualityEffectiveText != null) {
            // Offset is 40 raw pixels below the video top. The error text below uses dp instead.
            playbackQualityEffectiveText.setY(top + 40);
        }

        // ボリュームコントローラーに映像サイズを通知します
        ATVolumeControllerView controlView = (ATVolumeControllerView) screenLayout
                .findViewById(R.id.screen_volume_controller);
        if (controlView != null) {
            controlView.setVerticalOffset(width, height);
        }

        // 上の座標のオフセット
        instanceCounter = top;

        // アクションバー分のオフセットを算出
        if (!ScreenUtils.isLandscape(this)) {
            View actionBarView = screenLayout.findViewById(R.id.action_bar_view);
            if (actionBarView != null) {
                instanceCounter = instanceCounter + actionBarView.getHeight();
            }
        }

        // エラーメッセージ
        ATErrorTextView errorText = (ATErrorTextView) findViewById(R.id.error_message_text);
        if (errorText != null) {
            // Uses the content width and the area height rather than the video size, with a 40 dp
            // margin.
            errorText.updatePosition(ScreenUtils.getContentWidth(this), areaHeight, ScreenUtils.dpToPx(this, 40));
        }

        int bottom = top + height;

        AppLogger.logError("StationTV", "videoView " + left + ", " + top + ", " + (left + width) + ", " + bottom);

        // 映像の下の領域の中央にメッセージが表示されるようにする
        TextView fullScreenMessage = (TextView) layout.findViewById(R.id.full_screen_message);
        if (fullScreenMessage != null) {
            if (ScreenUtils.isLandscape(this)) {
                // Text size is in pixels, scaled from 24 px at a width of 1280. For example, a
                // width of 1920 gives 36 px.
                fullScreenMessage.setTextSize(0, (viewWidth * 24) / 1280);
            } else {
                fullScreenMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }

            AppLogger.logError("StationTV", "viewHeight = " + fullScreenMessage.getHeight());
            videoBottom = bottom;
            areaBottom = !ScreenUtils.isLandscape(this) ? areaHeight : viewHeight;
            // Centers the message in the gap below the video. For example, with areaBottom 1080,
            // videoBottom 900 and a message height of 60, y is 960.
            int messageViewCenter = videoBottom + (areaBottom - videoBottom - fullScreenMessage.getHeight()) / 2;

            AppLogger.logError("StationTV", "fullscreen message y = " + messageViewCenter + ", video bottom = "
                    + videoBottom + ", areaBottom = " + areaBottom);
            // Shown only when auto-hide is off, the channel index is not 0, and the centered
            // position does not rise above the video bottom.
            if (autoHideEnabled == false && DeviceModeConfig.getChannelIndex() != 0
                    && messageViewCenter >= videoBottom) {
                fullScreenMessage.setVisibility(View.VISIBLE);
                fullScreenMessage.setY(messageViewCenter);
            } else {
                fullScreenMessage.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 縦横の変化による画面再配置時の通知
        updateVideoLayout(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flag means the first focus layout is done. Runs once only. Later rotations are
        // handled by onConfigurationChanged with force.
        if (!isRecording) {
            // 配置だけ行う
            updateVideoLayout(true);
            isRecording = true;
        }
    }

    // メニュー表示
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 横画面ではボリュームコントローラーの表示状態をリセットする
        if (isFlagX == false && ScreenUtils.isLandscape(this)) {
            ATVolumeControllerView controlView = (ATVolumeControllerView) this.screenLayout
                    .findViewById(R.id.screen_volume_controller);
            if (controlView != null) {
                controlView.resetVisibility();
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * タイトル検索を行います
     */
    public void searchTitleOnWeb() {
        String webPageUrl = null;
        String webContent = null;

        // キーワード検索処理用テキストを作成

        if (PlaybackMode.isRecordingMode()) {
            webContent = CurrentContent.getUri() + CurrentContent.getImageUrl();
        } else {
            webContent = null;
            if (currentProgramInfo != null) {
                webContent = currentProgramInfo.GetDescription() + currentProgramInfo.GetLongDescription();
            }
        }

        if (webContent != null) {
            // The first URL found in the content text wins over a title search.
            ArrayList<String> urlList = extractUrls(webContent);
            if (urlList != null && urlList.size() > 0) {
                webPageUrl = urlList.get(0);
            }
        }

        if (webPageUrl == null) {

            String title = null;
            if (PlaybackMode.isRecordingMode()) {
                title = CurrentContent.getDescription();
            } else {
                title = ChannelBroadcastListManager.getInstance().getCurrentChannel().getUserData();
            }

            // A null or empty title shows a notice and opens nothing.
            if (title == null) {
                showShortResText(this, R.string.label_title_search_nontitle);
                return;
            }

            if (title.isEmpty()) {
                showShortResText(this, R.string.label_title_search_nontitle);
                return;
            }

            StringBuilder embeddedUrl = new StringBuilder();
            embeddedUrl.append("http://www.google.co.jp/search");

            embeddedUrl.append("?q=");
            embeddedUrl.append(getString(R.string.web_interlock_pre_keyword));

            StringBuilder sb = new StringBuilder();
            sb.append(title);

            // The prefix keyword is added unencoded and the title is appended after encoding.
            embeddedUrl.append(TextNormalizer.encodeKeyword(sb.toString()));
            webPageUrl = embeddedUrl.toString();
        }

        // Without the layout or the split bar, the URL is built but never opened.
        if (screenLayout != null) {
            ATSplitBar splitbar = (ATSplitBar) screenLayout.findViewById(R.id.slidbar);
            if (splitbar != null) {
                splitbar.openWebPage(webPageUrl);
            }
        }

    }

    /**
     * 録画一覧画面を開きます
     */
    public void openRecordingList() {
        // 横画面の場合はフルスクリーンを解除する
        if (ScreenUtils.isLandscape(this)) {
            // Full screen is cleared only in landscape, before the list screen opens.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        clearProtectionFrames();

        // Content is marked not ready before leaving this screen.
        CurrentContent.setReady(false);
        Intent intent = new Intent(ATScreenActivity.this, ATRecContentListActivity.class);

        if (PlaybackMode.isRecordingMode()) {
            // チャンネルのObjectIdを渡す
            intent.putExtra("ObjectId", CurrentContent.getChannelId());
        }
        startActivityForResult(intent, 0);
    }

    private void scheduleHideControls() {
        // 状態値の初期設定
        timeoutTimer = new Timer(true);

        // The Handler binds to the calling thread's looper, so the timeout body runs on that
        // thread.
        handler = new Handler();

        // タイマーの設定
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // タイムアウト
                if (handler == null)
                    return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // タイムアウトした時の処理を記載します
                        if (timeoutTimer != null) {
                            cancelRequest();
                            requestTimeSync();

                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }
                        handler = null;
                    }
                });
            }
        }, 10000L); // 10000ミリ秒後に実行

    }


    protected long lastPosition = 0L;

    long lastPositionUpdateTime = 0L;

    /**
     * 再生状態を更新します
     * <p>
     * 録画再生中か放送視聴中かを判定し<br>
     * それぞれに応じた再生を開始します
     * </p>
     */
    private void refreshPlayback() {

        long requestNum = 0;

        if (PlaybackMode.isRecordingMode()) {

            // In recording mode nothing happens unless a seek is pending.
            if (!isSeekPending) {
                return;
            }

            // 再生中のコンテンツの視聴年齢設定を取得する
            int parentRate = CurrentContent.getGenre();

            AppLogger.logError("StationTV", "parentalAge = " + parentRate);

            // When a PIN is needed, the controller and split bar are reset and playback is not
            // started.
            boolean isPinNeeded = requestPinCheck(parentRate, CurrentContent.getDescription(), true);
            if (isPinNeeded) {
                // 暗証番号の入力を求める
                ATScreenPlayControllerKeyView screenPlayControllerView = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
                if (screenPlayControllerView != null) {
                    // シークバーの状態を初期化
                    screenPlayControllerView.setSeekBarState(0, 0);

                    screenPlayControllerView.setCreationTime(0);

                    lastSeekTime = 0;

                    // コントローラー表示を初期画面に戻す
                    screenPlayControllerView.showCard(1);

                    // コントローラーの状態を更新
                    screenPlayControllerView.refreshViews();

                }

                // スライドバー
                ATSplitBar split = (ATSplitBar) this.screenLayout.findViewById(R.id.slidbar);
                if (split != null) {
                    if (CurrentContent.isAlternateSource()) {
                        // Mode 2 is used for alternate sources and mode 1 for other recordings.
                        split.onModeSelected(2);
                    } else {
                        split.onModeSelected(1);
                    }
                }
                return;
            }

            String createdAt = CurrentContent.getTitle();
            int rank = CurrentContent.getRank();

            if (PlaybackMode.isMode52() || isMuted) {

                // 再生中の再生時間を取得
                long position = 0;
                if (CurrentContent.isPlayable() == true) {
                    lastSeekTime = CurrentContent.getRating() * 1000L;

                    // 現在の再生時間
                    position = getCurrentPosition() / 1000;
                } else {
                    lastSeekTime = 0;

                    // 最後に再生した時点を意味する
                    position = CurrentContent.getPlaybackPosition();
                }

                long requestTime = CurrentContent.getStartTime();

                // Once PlaybackController reports the content as played, the start time is
                // ignored.
                if (PlaybackController.isPlayed()) {
                    requestTime = 0;
                }

                if (position != 0) {
                    // Resume from the start time only when the current position is more than 15 s
                    // past it. For example, with requestTime 900000 the limit is 900000 / 90 +
                    // 15000 = 25000, so position 30 (30000) resumes at the start time and position
                    // 20 requests 0.
                    if (position * 1000 > (requestTime / 90 + 15000)) {
                        // 再生位置が開始位置から15秒以上離れている場合は開始位置を指定します
                        requestNum = requestTime;
                    }
                    // else部の場合は、0秒で設定します。（デフォルトの値）
                } else {
                    // position が0の場合はそのまま設定します
                    requestNum = requestTime;
                }
                // Both branches above leave requestNum in the same units as getStartTime(), and
                // this division converts it for playContent. For example, a start time of 900000
                // gives 10000 here. If the start time is 0, or the earlier check fails, the
                // request is 0.
                requestNum /= 90;

                if (CurrentContent.isPlayable() == true) {
                    // コンテンツの状態を要求する
                    TunerCommands.requestContentStatus(messenger);
                }
            }

            // Cleared after every recording refresh, so the muted path above applies only to the
            // next call.
            isMuted = false;

            // Without a value from getTitle() no playback is requested.
            if (createdAt != null) {
                // 録画リストモードの場合、録画IDを渡す
                TunerCommands.playContent(messenger, 1, createdAt, rank, (int) requestNum, false);
            }

        } else {

            // 直近でのチャンネル情報をもとにチャンネル再生を開始します
            if (DeviceModeConfig.isMode6To12() == false && DeviceModeConfig.isTunerMode()
                    && ScheduleManager.isRecordingState()) {
                String channelId = ScheduleManager.getActiveLabel();

                ChannelBroadcastListManager mgr = ChannelBroadcastListManager.getInstance();
                String beforeChannelId = null;
                ChannelData chData = mgr.getCurrentChannel();
                if (chData != null)
                    beforeChannelId = chData.getChannelId();

                if (channelId != null) {
                    ATScreenPlayControllerKeyView screenPlayControllerView = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
                    if (screenPlayControllerView != null) {
                        screenPlayControllerView.updateProgramTimes(null);
                    }

                    selectChannelById(channelId, false);
                }

                // The change notice appears only when both IDs are known and differ.
                if (beforeChannelId != null && channelId != null && beforeChannelId.compareTo(channelId) != 0) {
                    // 予約の実行によりチャンネルが変更された場合に通知をだします
                    showLongResText(this, R.string.label_rec_channel_change);
                }

            } else if (ChannelBroadcastListManager.getInstance().getCurrentChannel() != null) {
                selectChannelById(ChannelBroadcastListManager.getInstance().getCurrentChannel()
                        .getChannelId(), false);
            }
        }
    }

    /**
     * チャンネルIDを直接指定します
     * 
     * @param channelId
     *            チャンネルID
     * @see ScreenActivity#selectChannelById(String, boolean)
     */
    @Override
    public void selectChannelById(String channelId, boolean isRepeatingProgramChange) {
        AppLogger.logError("StationTV", "ATScreenActivity#selectChannel channelId : " + channelId);

        super.selectChannelById(channelId, isRepeatingProgramChange);
    }

    private void scheduleNextProgramUpdate() {

        // まず番組リストから次の番組の終了時刻を先読みする
        int nextProgramTime = Integer.MAX_VALUE;
        List<ProgramInfo2> list = getProgramList();

        for (ProgramInfo2 program : list) {
            if (program.getEndTime() < nextProgramTime) {
                nextProgramTime = program.getEndTime();
            }
        }

        // そのUNIX時間からCalendarへの変換
        long nextUnixTime = nextProgramTime;
        Calendar calendar = Calendar.getInstance();
        // The end time is in seconds and is widened to long before multiplying, so the maximum int
        // does not overflow.
        calendar.setTimeInMillis(nextUnixTime * 1000);
        // デバッグ用ロギング
        AppLogger.logError("StationTV", "次の番組更新時刻: " + String.format("%2d/%2d %2d:%2d", calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

        // 前回のタイマーを一旦停止する
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        // 完了時のメッセージを送信するタイマーをセット
        updateTimer = new Timer();
        // Timer.schedule(Date) runs the task at once if the time has already passed. An earliest
        // program that has ended therefore triggers an immediate update.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // タイマー処理後に後処理
                updateTimer.cancel();
                updateTimer = null;

                // メインスレッドにイベントを送信
                Message msg = messageHandler.obtainMessage();
                msg.what = 0;
                msg.sendToTarget();
            }
        }, calendar.getTime());
    }

    public class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Runs on the Handler given to the constructor on every observed change.
            storeHeadsetVolume();
        }
    }

}
