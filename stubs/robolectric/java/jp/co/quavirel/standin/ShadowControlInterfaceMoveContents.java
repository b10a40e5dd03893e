// Stand-in for the native player of copied ("moved") contents (ControlInterfaceMoveContents
// natives, libraries stationtv_at_px_*): plays a content file on the phone, selected by its path
// or file: URL, with pause, replay (back to the start) and the play position.
package jp.co.quavirel.standin;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.quavirel.AirTunerService.ControlInterfaceMoveContents;

@Implements(ControlInterfaceMoveContents.class)
public class ShadowControlInterfaceMoveContents {
    private static long nextHandle = 1;
    private final Player player = new Player();

    @Implementation
    protected long initNt() {
        synchronized (ShadowControlInterfaceMoveContents.class) {
            return nextHandle++;
        }
    }

    /** This player needs no separate copy engine switch. */
    @Implementation
    protected static boolean SwitchVenenoNt() {
        return false;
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
        return 0;
    }

    @Implementation
    protected int startPreviewNt(long instance) {
        return player.resume();
    }

    @Implementation
    protected int stopPreviewNt(long instance) {
        return player.stop();
    }

    @Implementation
    protected int pauseNt(long instance) {
        return player.pause();
    }

    /** Stops and puts the play position back to the start. */
    @Implementation
    protected int replayNt(long instance) {
        if (!player.hasContent()) {
            return -1;
        }
        player.rewind();
        return 0;
    }

    @Implementation
    protected long getCurrentPositionNt(long instance) {
        return player.position();
    }

    @Implementation
    protected int destroyNt(long instance) {
        return player.stop();
    }
}
