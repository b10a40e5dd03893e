/*
 * Drives a native playback engine: init loads the JNI libraries chosen by the Android SDK level
 * and keeps the handle returned by initNt, and each control method passes that handle to its
 * native counterpart. A zero handle means not initialised or already destroyed. In that state
 * every handle-based method returns -1, or null for the two caption-info getters, without calling
 * native code, so init must succeed before any other call and destroy ends use. Two listener lists
 * hold stream-status and sound-play callbacks, and the private doNotify methods hand events to
 * every listener registered in them.
 */
package jp.co.quavirel.AirTunerService;

import android.graphics.Rect;
import android.view.Surface;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.quavirel.AirTunerService.Message.CaptionNotifyInfo;
import jp.quavirel.stationtv.util.IdentifyTerminalUtility;
import jp.quavirel.stationtv.util.LogHelper;

/**
 * MoveContents用コントロール関数群。ネイティブ層へ制御を転送する。
 *
 */
public class ControlInterfaceMoveContents {
    /* Constructor */
    public ControlInterfaceMoveContents() {
        // Both lists are created here, so callbacks can be registered before init and after
        // destroy.
        notifyStreamStatusCallBackList = new ArrayList<StreamStatusCallback>();
        notifySoundPlayCallBackList = new ArrayList<SoundPlayCallback>();

        // Zero is the no-instance sentinel that every forwarding method checks before touching
        // native code.
        NtInstance_ = 0;
    }


    /**
     * 初期化処理を行う
     * @return 成否 成功:0 失敗：-1
     */
    public int init(){

        int result = -1;
        LogHelper.logWarn("ControlInterfaceMoveContents", "init");
        // The proxy library is chosen by the first matching SDK threshold; for example SDK 22
        // fails the 24 and 23 checks, passes the 21 check and loads the _500 variant, while
        // anything below 17 gets the _400 variant.
        int v = android.os.Build.VERSION.SDK_INT;
        int terminalIndex = IdentifyTerminalUtility.getTerminalType();
        LogHelper.logWarn("ControlInterface", "sdkVersion:"+v);
        if(v >= 24){
            System.loadLibrary("stationtv_at_px_pxproxy_700");
            LogHelper.logWarn("ControlInterface", "use px_pxproxy_700");
        }else if(v >= 23){
            System.loadLibrary("stationtv_at_px_pxproxy_600");
            LogHelper.logWarn("ControlInterface", "use px_pxproxy_600");
        } else if(v >= 21){
            System.loadLibrary("stationtv_at_px_pxproxy_500");
            LogHelper.logWarn("ControlInterface", "use px_pxproxy_500");
        } else if (v >= 19) {

            // On SDK 19, terminal type 2 from IdentifyTerminalUtility selects a separate _440_nv
            // build; every other SDK 19 or 20 device loads the plain _440 build.
            if (v == 19 && terminalIndex == 2) {
                System.loadLibrary("stationtv_at_px_pxproxy_440_nv");
                LogHelper.logWarn("ControlInterface",
                        "terminalIndex = " + terminalIndex + ", this is Nvidia Shield Tablet!");
            } else
                System.loadLibrary("stationtv_at_px_pxproxy_440");
        }else if(v >= 18){
            System.loadLibrary("stationtv_at_px_pxproxy_430");
        }else if(v >= 17){
            System.loadLibrary("stationtv_at_px_pxproxy_420");
        }else{
            System.loadLibrary("stationtv_at_px_pxproxy_400");
        }
        // These libraries load on every SDK level after the version-specific proxy. They must all
        // be loaded before initNt is invoked, otherwise the runtime cannot link the native method.
        System.loadLibrary("ReceiverBridgeWebSocket");
        System.loadLibrary("stationtv_at_px_utility");
        System.loadLibrary("stationtv_at_px_stream");
        System.loadLibrary("stationtv_at_px_control");

        // A second init keeps the existing handle instead of creating another native instance;
        // repeated System.loadLibrary calls for an already loaded library are ignored.
        if(NtInstance_ == 0){
            NtInstance_ =initNt();
        }
        // Success requires a nonzero handle, so if initNt returns 0 the result stays -1 and the
        // object remains unusable.
        if(NtInstance_ != 0){
            return 0;
        }

        return result;
    }

    /**
     * 制御を終了しリソースを解放する。
     */
    public void destroy(){
        LogHelper.logWarn("ControlInterfaceMoveContents", "enter destroyNt");
        // destroyNt runs even when the handle is already 0, and its return value is discarded;
        // resetting the field afterwards makes every later control call return -1 until init runs
        // again.
        destroyNt(NtInstance_);
        LogHelper.logWarn("ControlInterfaceMoveContents", "exit destroyNt");
        NtInstance_ = 0;
    }



    /**
     * 画面ポジションの設定を行う
     * @param videoSurface Viewが保持するSurface（ビデオ出力向け）
     * @param outRect 出力先の位置(画面サイズより算出)
     * @param contentRect コンテンツの位置
     * @param cropRect カット領域(コンテンツの位置より算出)
     * @param Dtype 表示モード
     * @return 呼び出し結果 success:0 failed:-1
     */
    public int setVideoOutputPosition(Surface videoSurface,
            Rect outRect,Rect contentRect, Rect cropRect,int Dtype){
        // The field is copied into a local first, so the zero check and the native call both use
        // the same handle value.
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

        // Only the handle is checked here; the surface and the three rectangles are passed to
        // native code unchecked.
        return setVideoOutputPositionNt(NtInstance, videoSurface, outRect, contentRect, cropRect, Dtype);
    }
    /**
     * 字幕出力ポジションの設定を行う
     * @param subtitleSurface 字幕出力向けSurface
     * @param rect 出力目標座標
     * @param subTitleLayout 出力形式
     * @return 設定結果
     */
    public int setSubtitleOutputPosition(Surface subtitleSurface, Rect rect, CaptionLayoutT subTitleLayout){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }
        return setSubtitleOutputPositionNt( NtInstance,subtitleSurface, rect, subTitleLayout);
    }
    /**
     * 文字スーパー出力ポジションの設定を行う
     * @param textSuperSurface 文字スーパー出力向けSurface
     * @param rect 出力目標座標
     * @param uh 出力形式
     * @return 設定結果
     */
    public int setTextSuperOutputPosition(Surface textSuperSurface, Rect rect, CaptionLayoutT uh){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

        return setTextSuperOutputPositionNt(NtInstance, textSuperSurface, rect, uh);
    }
    /**
     * 再生コンテンツ情報の設定を行う
     * @param contentUrl URL(VOD用)
     * @param contentHash ,*（EPG用）コンテンツハッシュ,-1（録画用）
     * @param tunerHash コンテンツハッシュ(EPG用)
     * @param account アカウント名
     * @param password パスワード
     * @param position 再生開始座標
     * @return 設定結果
     */
    public int selectContent(String contentUrl,String contentHash,String tunerHash,String account,String password,long position){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

        // The URL, hashes, account, password and start position are all forwarded to native code
        // without any checks here.
        return selectContentNt(NtInstance, contentUrl, contentHash, tunerHash, account, password, position);

    }
    /**
     * プレビュー再生を開始する
     * @return 成否 成功:0 失敗：-1
     */
    public int startPreview(){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

       // As with the other control calls, the native return value is passed through as is.
       return startPreviewNt(NtInstance);
    }
    /**
     * プレビュー再生を終了する
     * @return 成否 成功:0 失敗：-1
     */
    public int stopPreview(){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

        return stopPreviewNt(NtInstance);
    }

    /**
     * ポーズ状態を設定する
     * @return 成否 成功:0 失敗：-1
     */
    public int pause(){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

        // pause, replay, startPreview and stopPreview differ only in which native call receives
        // the handle.
        return pauseNt(NtInstance);
    }

    /**
     * 停止と再生ポジションの初期化する
     * @return 成否 成功:0 失敗：-1
     */
    public int replay(){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

        return replayNt(NtInstance);
    }

    /**
     * 再生ポジションを取得
     * @return 再生ポジション[MsprcTime]
     */
    public long getCurrentPosition(){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

        // Returns -1 when there is no instance, the same sentinel the int methods use, even though
        // a position is otherwise expected.
        return getCurrentPositionNt(NtInstance);
    }

    /**
     * 字幕表示のON OFF を制御する
     * @param caption 表示設定
     * @return 設定結果
     */
    public int setSubtitleSetting(int caption){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

        // The caption value is forwarded unchanged; its meaning is decided by the native side.
        return setSubtitleSettingNt(NtInstance,caption);
    }
    /**
     * 文字スーパー表示のON OFFを制御する
     * @param txt 表示設定
     * @return 設定結果
     */
    public int setTextSuperSetting(int txt){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

        return setTextSuperSettingNt(NtInstance,txt);
    }

    /**
     * 二重音声の再生モードを設定する
     * @param mode 再生モード
     * @return 設定結果
     */
    public int setDualMonoMode(DualMonoPlayMode_t mode){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

        // The enum object itself is passed to native code, not an ordinal or code.
        return setDualMonoModeNt(NtInstance,mode);
    }

    public int setPlayEsIndexOnMultiAudioEs(int index) {
        if(NtInstance_ == 0){
            return -1;
        }

        // Indexes outside 1 to 8 are only logged; the call still goes ahead with the index
        // unchanged, so 0 reaches native code as 0.
        if ((index < 1) || (index > 8)) {
            // invalid value.
            LogHelper.logDebug("ControlInterface", "Invalid Audio Es Index");
        }
        return setPlayEsIndexOnMultiAudioEsNt(NtInstance_, index);
    }

    /**
     * Duplicates are allowed, so a callback added twice is notified twice. List.remove drops only
     * the first occurrence.
     */
    public void setNotifyStreamStatusCallback(StreamStatusCallback callback){
        notifyStreamStatusCallBackList.add(callback);
    }
    public void removeNotifyStreamStatusCallBack(StreamStatusCallback callback){
        notifyStreamStatusCallBackList.remove(callback);
    }
    public void cleanNotifyStreamStatusCallBack(){
        notifyStreamStatusCallBackList.clear();
    }
    private void doNotifyStreamStatusCallBack(NotifyStreamStatus notifyStreamStatus){
        // Listeners are called in registration order on the calling thread, and this list is not
        // locked here.
        for(StreamStatusCallback callback:notifyStreamStatusCallBackList){
            callback.onNotifyStreamStatus(notifyStreamStatus);
        }
    }
    public void setNotifySoundPlayCallback(SoundPlayCallback callback){
        notifySoundPlayCallBackList.add(callback);
    }
    public void removeNotifySoundPlayCallBack(SoundPlayCallback callback){
        notifySoundPlayCallBackList.remove(callback);
    }
    public void cleanNotifySoundPlayCallBack(){
        notifySoundPlayCallBackList.clear();
    }
    /**
     * byte*→stringに変換
     */
    private void doNotifySoundPlay(int soundId,int duration,boolean fadeout,byte[] url){
        LogHelper.logWarn("cap_log","doNotifySoundPlay");
        // The sound-play list stays locked while the URL is decoded and every listener runs, so a
        // slow listener holds the monitor.
        synchronized(notifySoundPlayCallBackList){
        String urlstr = "";
        try {
            // A null url is replaced by an empty array, so decoding yields an empty string instead
            // of throwing; otherwise the bytes are decoded as UTF-8.
            urlstr = new String(url == null ? "".getBytes("US-ASCII") : url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If a charset is reported unsupported, the whole notification is dropped and no
            // listener is called.
            return;
        }
        for(SoundPlayCallback callback:notifySoundPlayCallBackList){
            callback.onSoundPlay(soundId, duration, fadeout, urlstr);
        }
        }
    }
    public int setFont(FontType type, String fontPath) {
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return -1;
        }

       // The font path is forwarded unchanged, and a null path is not rejected here.
       return setFontNt(NtInstance, type, fontPath);
    }

    public CaptionNotifyInfo getSubtitleInfo(){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            // Returns null rather than an empty info object when uninitialised, so callers must
            // check before use.
            return null;
        }

       return getSubtitleInfoNt(NtInstance);
    }
    public CaptionNotifyInfo getTextSuperInfo(){
        long NtInstance =NtInstance_;
        if(NtInstance == 0){
            return null;
        }

       return getTextSuperInfoNt(NtInstance);
    }

    public boolean switchVeneno(){
        // This is a static native call that needs no handle, so it runs even before init or after
        // destroy.
        return SwitchVenenoNt();
    }

    /**
     * Opaque handle from initNt that is shared by every control method; 0 means no native
     * instance.
     */
    private long NtInstance_;

    /* 再生モード
     * */
    public enum DualMonoPlayMode_t{
        PLAY_LL,
        PLAY_RR,
        PLAY_LR,
    }

    private List<StreamStatusCallback> notifyStreamStatusCallBackList;
    private List<SoundPlayCallback> notifySoundPlayCallBackList;

    public interface StreamStatusCallback{
        public void onNotifyStreamStatus(NotifyStreamStatus notifyStreamStatus);
    }
    public interface SoundPlayCallback{
        public void onSoundPlay(int soundId,int duration,boolean fadeout,String url);
    }


    private static native boolean SwitchVenenoNt();


    /**
     * Every native method except initNt and SwitchVenenoNt takes this handle as its first
     * argument.
     */
    private native long initNt();
    private native int setVideoOutputPositionNt(long instance,Surface videoSurface,
            Rect outRect,Rect contentRect, Rect cropRect,int Dtype);
    private native int setSubtitleOutputPositionNt(long instance,Surface subtitleSurface, Rect rect, CaptionLayoutT subTitleLayout);
    private native int setTextSuperOutputPositionNt(long instance,Surface textSuperSurface, Rect rect, CaptionLayoutT uh);

    private native int selectContentNt(long instance,String contentUrl,String contentHash,String tunerHashContentHash,String account,String password,long position);
    private native int startPreviewNt(long instance);
    private native int stopPreviewNt(long instance);
    private native int pauseNt(long instance);
    private native int replayNt(long instance);
    private native long getCurrentPositionNt(long instance);
    private native int destroyNt(long instance);

    private native int setSubtitleSettingNt(long instance,int caption);
    private native int setTextSuperSettingNt(long instance,int txt);
    private native int setDualMonoModeNt(long instance,DualMonoPlayMode_t mode);
    private native int setPlayEsIndexOnMultiAudioEsNt(long instance,int index);
    private native int setFontNt(long instance, FontType type, String fontVilePath);
    private native CaptionNotifyInfo getSubtitleInfoNt(long instance);
    private native CaptionNotifyInfo getTextSuperInfoNt(long instance);
}
