/*
 * Keeps a process-wide current mode number, the mode that came before it, and one boolean flag in
 * a singleton created on first use, all reached through static methods. The predicates read the
 * current mode and classify it by switching over fixed codes; a code not listed in a switch falls
 * to that method's default result. Only setMode changes the mode, and it moves the old value into
 * previousMode when the value differs.
 */
package jp.quavirel.xit.wireless.app;

public class PlaybackMode {
    
    private static PlaybackMode instance;
    
    /**
     * Both start at 3, so getPreviousMode returns 3 until the mode first changes to another value.
     */
    private int mode = 3;
    private int previousMode = 3;
    private boolean flag = false;

    private static PlaybackMode getInstance() {
        if (instance == null) {
            instance = new PlaybackMode();
        }
        return instance;
    }
    
    public static int getMode() {
        return getInstance().readMode();
    }
    
    public static void setMode(int mode) {
        getInstance().updateMode(mode);
    }
    
    public static int getPreviousMode() {
        return getInstance().readPreviousMode();
    }

    private int readMode() {
        return this.mode;
    }
    
    private int readPreviousMode() {
        return this.previousMode;
    }
    
    /**
     * previousMode moves only on a real change: from 3, setMode(50) gives previous 3, a second
     * setMode(50) keeps previous 3, then setMode(51) gives previous 50.
     */
    private void updateMode(int value) {
        if (this.mode != value) {
            previousMode = this.mode;
        }
        this.mode = value;
    }
    
    /**
     * True for codes 50, 51, 52, 54, 60, 61, 66 and 67; any other code, including the starting 3,
     * gives false.
     */
    public static boolean isRecordingMode() {
        boolean recordingMode = false;
        switch (PlaybackMode.getMode()) {
        case 50:
        case 51:
        case 52:
        case 54:
        case 60:
        case 61:
        case 66:
        case 67:
            recordingMode = true;
            break;
        }
        return recordingMode;
    }
    
    public static boolean isMode50() {
        return getInstance().readMode() == 50;
    }
    
    public static boolean isMode51() {
        return getInstance().readMode() == 51;
    }
    
    public static boolean isMode54() {
        return getInstance().readMode() == 54;
    }
    
    public static boolean isMode52() {
        return getInstance().readMode() == 52;
    }
    
    
    public static boolean isLiveMode() {
        boolean playbackMode = false;
        switch (PlaybackMode.getMode()) {
        case 50:
        case 51:
        case 60:
        case 61:
            playbackMode = true;
            break;
        }
        return playbackMode;
    }

    /**
     * Starts true and turns false only for 52, 60, 61, 66 and 67, so every unlisted code, such as
     * 3, counts as not remote.
     */
    public static boolean isNotRemoteMode() {
        boolean notRemote = true;
        switch (PlaybackMode.getMode()) {
        case 52:
        case 60:
        case 61:
        case 66:
        case 67:
            notRemote = false;
            break;
        }
        return notRemote;
    }

    public static boolean isPlaybackMode() {
        boolean playbackMode = false;
        switch (PlaybackMode.getMode()) {
        case 50:
        case 51:
        case 54:
            playbackMode = true;
            break;
        }
        return playbackMode;
    }

    /**
     * Tests the same three codes as isPlaybackMode, so both return the same result for every mode.
     */
    public static boolean isPlaybackModeAlt() {
        boolean playbackMode = false;
        switch (PlaybackMode.getMode()) {
        case 50:
        case 51:
        case 54:
            playbackMode = true;
            break;
        }
        return playbackMode;
    }

    /**
     * The flag starts false and changes only through setFlag.
     */
    public static boolean isFlagSet() {
        return getInstance().flag;
    }
    
    public static void setFlag(boolean value) {
        getInstance().flag = value;
    }

}
