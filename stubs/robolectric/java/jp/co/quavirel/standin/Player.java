// Stand-in for the stream player inside the tuner libraries (stationtv_at_px_stream and the
// copied-content player): play position of the selected content, moving while it plays, and the
// output settings it was given.
package jp.co.quavirel.standin;

import java.util.HashMap;
import java.util.Map;

class Player {
    private final Map<String, Object> output = new HashMap<String, Object>();
    private String content;
    private long positionMs;
    private long playingSince = -1;

    synchronized void select(String content, long positionMs) {
        this.content = content;
        this.positionMs = positionMs;
        playingSince = System.currentTimeMillis();
    }

    synchronized int pause() {
        if (content == null) {
            return -1;
        }
        positionMs = position();
        playingSince = -1;
        return 0;
    }

    synchronized int resume() {
        if (content == null) {
            return -1;
        }
        if (playingSince < 0) {
            playingSince = System.currentTimeMillis();
        }
        return 0;
    }

    synchronized int stop() {
        content = null;
        positionMs = 0;
        playingSince = -1;
        return 0;
    }

    /** Keeps an output setting (video or caption position, captions shown, audio channel, font). */
    synchronized void set(String name, Object value) {
        output.put(name, value);
    }

    /** Play position in milliseconds. */
    synchronized long position() {
        return positionMs + (playingSince < 0 ? 0 : System.currentTimeMillis() - playingSince);
    }
}
