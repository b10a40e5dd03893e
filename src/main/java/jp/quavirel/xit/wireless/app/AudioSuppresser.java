/*
 * Holds audio focus on the music stream through one shared instance. startSuppress gets the
 * AudioManager and requests permanent focus. A non-null audioManager marks the active state, so
 * repeated starts do nothing until stopSuppress abandons focus and clears the field. While the
 * instance is active, a permanent focus loss is answered by abandoning focus and requesting it
 * again.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.media.AudioManager;

import jp.quavirel.stationtv.util.LogHelper;

public class AudioSuppresser implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager audioManager = null;
    /**
     * Created lazily by getInstance without synchronization, so every caller shares this one
     * instance and its audioManager state.
     */
    private static AudioSuppresser instance = null;

    private AudioSuppresser() {

    }

    public static AudioSuppresser getInstance() {
        if (instance == null) {
            instance = new AudioSuppresser();
        }
        return instance;
    }

    public void startSuppress(Context context) {
        LogHelper.logWarn("StationTV", "AudioSuppresser: StartSuppress");
        // A non-null manager means focus was already requested, so a second start does not request
        // it again.
        if (audioManager != null) {
            return;
        }

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return;
    }

    public void stopSuppress() {
        LogHelper.logWarn("StationTV", "AudioSuppresser: StopSuppress");
        if (audioManager == null) {
            return;
        }
        audioManager.abandonAudioFocus(this);
        audioManager = null;
        return;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogHelper.logWarn("StationTV", "AudioSuppresser: onAudioFocusChange " + focusChange);
        // Only a permanent loss triggers the re-request; transient losses and gains are only
        // logged.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            audioManager.abandonAudioFocus(this);
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            LogHelper.logWarn("StationTV", "AudioSuppresser: requestAudioFocus " + result);
        }
    }
}
