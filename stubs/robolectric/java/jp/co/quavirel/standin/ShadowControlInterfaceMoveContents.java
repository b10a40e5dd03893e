// Stand-in for the native player of copied ("moved") contents (ControlInterfaceMoveContents
// natives, libraries stationtv_at_px_*): plays a content file on the phone, selected by its path
// or file: URL, once its preview is started, with pause, play (replay, 13009 after a pause: goes on
// from where it was, as the tuner's recordings do) and the play position; the first frame is
// reported to the stream status callbacks, as the tuner's player does. The viewing screen's output
// settings (video and caption positions, captions shown, audio channel, font) are kept by the
// player. Calls are recorded in TunerBox's changes as "local ...".
// Left unshadowed, as no job reaches them: SwitchVenenoNt (switchVeneno() has no caller),
// getSubtitleInfoNt and getTextSuperInfoNt (the app reads caption info from ControlInterface only).
package jp.co.quavirel.standin;

import java.io.File;

import android.graphics.Rect;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.quavirel.AirTunerService.CaptionLayoutT;
import jp.co.quavirel.AirTunerService.ControlInterfaceMoveContents;
import jp.co.quavirel.AirTunerService.FontType;
import jp.co.quavirel.AirTunerService.NotifyStreamStatus;

@Implements(ControlInterfaceMoveContents.class)
public class ShadowControlInterfaceMoveContents {
    private static long nextHandle = 1;
    private final Player player = new Player();

    @RealObject
    private ControlInterfaceMoveContents real;

    @Implementation
    protected long initNt() {
        synchronized (ShadowControlInterfaceMoveContents.class) {
            return nextHandle++;
        }
    }

    @Implementation
    protected int selectContentNt(long instance, String contentUrl, String contentHash, String tunerHash,
            String account, String password, long position) {
        String path = (contentUrl != null && contentUrl.startsWith("file:")) ? contentUrl.substring(5) : contentUrl;
        if (path == null || !new File(path).isFile()) {
            return -1;
        }
        player.select(path, position);
        player.pause();
        TunerBox.get().record("local selectContent " + path + " " + position);
        return 0;
    }

    /** Plays the selected content; its first frame is shown. */
    @Implementation
    protected int startPreviewNt(long instance) {
        if (player.resume() != 0) {
            return -1;
        }
        TunerBox box = TunerBox.get();
        box.record("local startPreview");
        NotifyStreamStatus shown = new NotifyStreamStatus();
        shown.setInfoType(NotifyStreamStatus.InfoType_T.FIRST_FRAME_DISPLAYED);
        box.eventThread.execute(() -> ReflectionHelpers.callInstanceMethod(real, "doNotifyStreamStatusCallBack",
                ClassParameter.from(NotifyStreamStatus.class, shown)));
        return 0;
    }

    @Implementation
    protected int stopPreviewNt(long instance) {
        return player.stop();
    }

    @Implementation
    protected int pauseNt(long instance) {
        TunerBox.get().record("local pause");
        return player.pause();
    }

    @Implementation
    protected int replayNt(long instance) {
        TunerBox.get().record("local replay");
        return player.resume();
    }

    @Implementation
    protected long getCurrentPositionNt(long instance) {
        return player.position();
    }

    @Implementation
    protected int destroyNt(long instance) {
        return player.stop();
    }

    // ---- output settings the viewing screen sends to both players

    /** Keeps the setting; the change recorded names it with what it says (not where or which file). */
    private int output(String name, Object value, Object said) {
        player.set(name, value);
        TunerBox.get().record("local " + name + (said == null ? "" : " " + said));
        return 0;
    }

    @Implementation
    protected int setVideoOutputPositionNt(long instance, Surface videoSurface, Rect outRect, Rect contentRect,
            Rect cropRect, int Dtype) {
        return output("videoOutput", outRect, null);
    }

    @Implementation
    protected int setSubtitleOutputPositionNt(long instance, Surface subtitleSurface, Rect rect, CaptionLayoutT layout) {
        return output("subtitleOutput", rect + " " + layout, layout);
    }

    @Implementation
    protected int setTextSuperOutputPositionNt(long instance, Surface textSuperSurface, Rect rect, CaptionLayoutT layout) {
        return output("textSuperOutput", rect + " " + layout, layout);
    }

    @Implementation
    protected int setSubtitleSettingNt(long instance, int caption) {
        return output("subtitle", caption, caption);
    }

    @Implementation
    protected int setTextSuperSettingNt(long instance, int txt) {
        return output("textSuper", txt, txt);
    }

    @Implementation
    protected int setDualMonoModeNt(long instance, ControlInterfaceMoveContents.DualMonoPlayMode_t mode) {
        return output("dualMono", mode, mode);
    }

    /** Plays the n-th audio stream of a multi-audio programme (1..8). */
    @Implementation
    protected int setPlayEsIndexOnMultiAudioEsNt(long instance, int index) {
        return output("multiAudio", index, index);
    }

    @Implementation
    protected int setFontNt(long instance, FontType type, String fontPath) {
        return output("font", type + " " + fontPath, type);
    }
}
