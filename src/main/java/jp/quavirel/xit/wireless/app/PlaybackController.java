/*
 * Static helpers that send playback, caption, audio and transcode commands to the tuner service
 * through a Messenger. They read user choices from AppPreferences and the current content's
 * details from CurrentContent. Playback state is kept in four public static fields shared by every
 * caller; startPlayback and stopPlayback set running. Before the stop message, stopPlayback
 * reports the resume offset and viewing state when recording mode and the recording flag are both
 * set. Preference values are stored as strings and parsed with Integer.parseInt, so a non-numeric
 * value throws NumberFormatException.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.graphics.Rect;
import android.os.Messenger;
import android.os.Parcelable;
import android.view.Surface;

import jp.co.quavirel.AirTunerService.Message.CaptionInfo;
import jp.co.quavirel.AirTunerService.Message.CaptionLayout;
import jp.co.quavirel.AirTunerService.Message.RecordContentInfo;
import jp.co.quavirel.AirTunerService.Message.TranscodeSettings;
import jp.co.quavirel.AirTunerService.Message.VideoOutputInfo;
import jp.co.quavirel.AirTunerService.RecContentInfo;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.DirectVideoView;
import jp.quavirel.xit.common.FontFileManager;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;

public class PlaybackController {
    /**
     * Set by startPlayback and cleared by stopPlayback or clearRunning. It reflects what this
     * class sent, not a reply from the service.
     */
    public static boolean running = false;
    /**
     * Stored by setPosition; when the content is not marked played, sendRecordContentInfo
     * multiplies it by 90 to form the resume offset.
     */
    public static long position = 0;
    public static boolean played = false;
    /**
     * Read by stopPlayback together with recording mode; sendRecordContentInfo sends nothing while
     * this is false.
     */
    public static boolean recording = false;

    public static boolean startPlayback(Messenger messenger) {
        running = true;
        return TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 6001, 0, 0, null, null, null);
    }

    public static boolean stopPlayback(Messenger messenger) {
        running = false;
        // The record content info goes out before the stop message, so the service receives it
        // first.
        if (PlaybackMode.isRecordingMode() && isRecording()) {
            sendRecordContentInfo(messenger);
        }

        // Unlike the start message, the stop message carries -1 in both integer arguments.
        return TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 6002, -1, -1, null, null, null);
    }

    public static boolean isRunning() {
        return running;
    }

    public static void clearRunning() {
        running = false;
    }

    public static void setVideoOutputPosition(
            Messenger messenger,
            Context context,
            DirectVideoView directVideoView) {
        String message = "ScreenActivity#setVideoOutputPosition:";
        if (directVideoView == null) {
            message += "exist";
            AppLogger.logError("StationTV", message);
        } else {
            message += "null";
            AppLogger.logError("StationTV", message);
        }

        // A null view still produces a parcel, which then carries a null surface.
        TunerCommands.setVideoOutput(messenger, buildVideoOutputInfo(context, directVideoView));
    }

    public static void setSubtitleOutputPosition(Messenger messenger, Context context, DirectVideoView directVideoView) {
        String message = "ScreenActivity#setSubtitleOutputPosition:";
        if (directVideoView == null) {
            message += "exist";
            AppLogger.logError("StationTV", message);
        } else {
            message += "null";
            AppLogger.logError("StationTV", message);
        }
        TunerCommands.setCaptionInfo(messenger, buildCaptionInfo(context, directVideoView));
    }

    public static void setTextSuperOutputPosition(Messenger messenger, Context context, DirectVideoView directVideoView) {
        String message = "ScreenActivity#setTextSuperOutputPosition:";
        if (directVideoView == null) {
            message += "exist";
            AppLogger.logError("StationTV", message);
        } else {
            message += "null";
            AppLogger.logError("StationTV", message);
        }

        // Builds the same CaptionInfo as setSubtitleOutputPosition but sends it through
        // setCaptionStyle instead of setCaptionInfo.
        TunerCommands.setCaptionStyle(messenger, buildCaptionInfo(context, directVideoView));
    }

    private static Parcelable buildVideoOutputInfo(
            Context context,
            DirectVideoView directVideoView) {

        // The width is the shorter screen side and the height is 9/16 of it, using integer
        // division. A 1080-pixel short side gives 1080 x 607.
        Rect sourceRect = new Rect();
        Rect destinationRect;
        Rect focusRect;

        // 映像出力レイアウトのRect設定
        sourceRect.set(
                0,
                0,
                ScreenUtils.getMinScreenSize(context),
                ScreenUtils.getMinScreenSize(context) * 9 / 16);
        // Destination and focus refer to the same Rect object as the source, so a change to one
        // changes all three.
        destinationRect = sourceRect;

        focusRect = sourceRect;

        Surface surface = null;
        if (directVideoView != null) {
            surface = directVideoView.getSurface();
        }

        return new VideoOutputInfo(
                surface,
                sourceRect,
                destinationRect,
                focusRect,
                0);
    }

    private static Parcelable buildCaptionInfo(
            Context context,
            DirectVideoView directVideoView) {
        Rect sourceRect = new Rect();
        CaptionLayout captionLayout = null;
        CaptionInfo info;

        // Both branches choose the same 16:9 caption layout. Landscape only swaps content width
        // and height in the rect, so content 1920 wide and 1080 high gives a 1080 x 1920 rect in
        // landscape and 1920 x 1080 otherwise.
        if (ScreenUtils.isLandscape(context)) {
            sourceRect.set(
                    0,
                    0,
                    ScreenUtils.getContentHeight(context),
                    ScreenUtils.getContentWidth(context));

            captionLayout = CaptionLayout.Layout720x480_16x9;
        } else {
            sourceRect.set(
                    0,
                    0,
                    ScreenUtils.getContentWidth(context),
                    ScreenUtils.getContentHeight(context));

            captionLayout = CaptionLayout.Layout720x480_16x9;
        }

        Surface surface = null;
        if (directVideoView != null) {
            surface = directVideoView.getSurface();
        }

        info =  new CaptionInfo(
                surface,
                sourceRect,
                captionLayout,
                0,
                true,
                3,
                0);

        // フォントの設定
        info.SetFontType(0);
        // The font path is looked up on every call and logged before it is set; the font type is
        // set to 0 and no size is set.
        String fontPath = FontFileManager.getFontFilePath(context);
        AppLogger.logError("StationTV", "fontPath = " + fontPath);
        info.SetFontPath(fontPath);


        // フォントサイズは設定しない

        return info;
    }

    /**
     * Returns 0 when the preference is missing; a stored value is parsed as an int, so a
     * non-numeric string throws NumberFormatException.
     */
    public static int getSubtitleOutput(Context context) {
        int reslut = 0;
        String value = AppPreferences.getString(context, "preference_key_subtiley", null);
        if (value != null) {
            reslut = Integer.parseInt(value);
        }
        return reslut;
    }

    public static int getTextSuperOutput(Context context) {
        int reslut = 0;
        String value = AppPreferences.getString(context, "preference_key_textsuper", null);
        if (value != null) {
            reslut = Integer.parseInt(value);
        }
        return reslut;
    }

    /**
     * When needsDisable is true, both modes are sent as 0 whatever the preferences say; otherwise
     * the stored values go out, caption mode first and then caption enabled. A stored subtitle
     * value of 2 with needsDisable false sends setCaptionMode(2).
     */
    public static void applySubtitleAndTextSuper(Messenger messenger, Context context, boolean needsDisable) {
        int subtitleOutput = getSubtitleOutput(context);
        int subtitleValue = (needsDisable) ? 0 : subtitleOutput;
        String message = "ScreenActivity#setSubtitleOutput";
        AppLogger.logError("StationTV", message);

        TunerCommands.setCaptionMode(messenger, subtitleValue);

        int textSuperOutput = getTextSuperOutput(context);
        int textSuperValue = (needsDisable) ? 0 : textSuperOutput;
        message = "ScreenActivity#setTextSuperOutput";
        AppLogger.logError("StationTV", message);

        TunerCommands.setCaptionEnabled(messenger, textSuperValue);
    }

    public static void setMultiAudio(Messenger messenger, Context context) {
        String value = AppPreferences.getString(context, "preference_key_multi_audio", null);
        // Defaults to 1 when the preference is unset, while the bilingual setting below defaults
        // to 0.
        int result = 1;
        if (value != null) {
            result = Integer.parseInt(value);
        }
        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 7003,
                result, 0, null, null, null);
    }

    public static void setAudioBilingual(Messenger messenger, Context context) {
        String value = AppPreferences.getString(context, "preference_key_audio_bilingual", null);
        int result = 0;
        if (value != null) {
            result = Integer.parseInt(value);
        }
        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 7004,
                result, 0, null, null, null);
    }

    public static void sendTranscodeSettings(Messenger messenger, Context context) {
        // Parsed preference values are matched against these constants, and a number with no
        // matching case takes the default branch, which is the high settings.
        final int TRANSCODE_QUALITY_HIGH = 0;
        final int TRANSCODE_QUALITY_MIDDLE = 1;
        final int TRANSCODE_QUALITY_LOW = 2;
        final int TRANSCODE_QUALITY_LOWEST = 3;

        TranscodeSettings settings = new TranscodeSettings();
        // Channel index 0 reads the watch-quality key, uses a fixed 1280x720 stream and has three
        // bitrate tiers. LOWEST (3) has no case here, so it takes the default branch and gets the
        // 6000 high tier.
        if (DeviceModeConfig.getChannelIndex() == 0) {
            String value = AppPreferences.getString(context, "preference_key_watch_quality", null);
            int quality = TRANSCODE_QUALITY_HIGH;
            if (value != null) {
                quality = Integer.parseInt(value);
            }
            // 720*1280 リモートと同設定
            settings.setStreamResolution(TranscodeSettings.StreamResolutionT.RESOLUTION_1280x720p);

            switch (quality) {
                case TRANSCODE_QUALITY_HIGH:
                default:
                    settings.setConformanceBitRate(6000);
                    settings.setMaxBitRate(6000);
                    settings.setAveBitRate(5500);
                    settings.setMinBitRate(5000);
                    break;
                case TRANSCODE_QUALITY_MIDDLE:
                    settings.setConformanceBitRate(4000);
                    settings.setMaxBitRate(4000);
                    settings.setAveBitRate(3500);
                    settings.setMinBitRate(3000);
                    break;
                case TRANSCODE_QUALITY_LOW:
                    settings.setConformanceBitRate(2000);
                    settings.setMaxBitRate(2000);
                    settings.setAveBitRate(1800);
                    settings.setMinBitRate(1500);
                    break;
            }
        } else {
            // Other channel indices read the remote key, where each tier also changes the
            // resolution: high is 1280x720 at 4000 max, middle is 720x480 at 1500, and low and
            // lowest are both 320x240, at 800 and 300.
            String value = AppPreferences.getString(context, "preference_key_watch_remote_quality", null);
            int quality = TRANSCODE_QUALITY_HIGH;//デフォルトは1280*720高
            if (value != null) {
                quality = Integer.parseInt(value);
            }
            switch (quality) {
                case TRANSCODE_QUALITY_HIGH:
                default:
                    settings.setStreamResolution(TranscodeSettings.StreamResolutionT.RESOLUTION_1280x720p);
                    settings.setConformanceBitRate(4000);
                    settings.setMaxBitRate(4000);
                    settings.setAveBitRate(3500);
                    settings.setMinBitRate(3000);
                    break;
                case TRANSCODE_QUALITY_MIDDLE:
                    settings.setStreamResolution(TranscodeSettings.StreamResolutionT.RESOLUTION_720x480p);
                    settings.setConformanceBitRate(1500);
                    settings.setMaxBitRate(1500);
                    settings.setAveBitRate(1200);
                    settings.setMinBitRate(1000);
                    break;
                case TRANSCODE_QUALITY_LOW:
                    settings.setStreamResolution(TranscodeSettings.StreamResolutionT.RESOLUTION_320x240p);
                    settings.setConformanceBitRate(800);
                    settings.setMaxBitRate(800);
                    settings.setAveBitRate(400);
                    settings.setMinBitRate(300);
                    break;
                case TRANSCODE_QUALITY_LOWEST:
                    settings.setStreamResolution(TranscodeSettings.StreamResolutionT.RESOLUTION_320x240p);
                    settings.setConformanceBitRate(300);
                    settings.setMaxBitRate(300);
                    settings.setAveBitRate(200);
                    settings.setMinBitRate(100);
                    break;
            }
        }
        TunerServiceManager.getInstance().sendMessageWithParcel
                (messenger, 11003, 0, 0, null,
                "TranscodeSettings", settings);
    }

    /**
     * In recording mode, the CurrentContent title is sent as the record ID and the rank as the
     * size, with the position cast from long to int seconds. Otherwise playbackPositionSec is
     * ignored and the current channel is tuned again by its ID. Each branch sends nothing when its
     * ID source is null.
     */
    public static void sendPlaybackPosition(Messenger messenger, Context context, long playbackPositionSec) {
        if (PlaybackMode.isRecordingMode()) {
            String recordId   = CurrentContent.getTitle();
            int    recordSize = CurrentContent.getRank();

            if ( recordId != null ) {
                TunerCommands.playContent( messenger, 1, recordId, recordSize, ( int )playbackPositionSec, false );
            }
        } else {
            if ( ChannelBroadcastListManager.getInstance().getCurrentChannel() != null ) {
                TunerCommands.tuneChannelById(
                        messenger,
                        ChannelBroadcastListManager.getInstance().getCurrentChannel().getChannelId(),
                        false);
            }
        }
    }

    public static void setPosition(long value) {
        position = value;
    }

    public static long getPosition() {
        return position;
    }

    public static void setPlayed(boolean value) {
        played = value;
    }

    public static boolean isPlayed() {
        return played;
    }

    public static void setRecording(boolean value) {
        recording = value;
    }

    public static boolean isRecording() {
        return recording;
    }

    /**
     * Sends nothing when there is no current channel ID or the recording flag is false, even
     * though the info object is already built.
     */
    public static void sendRecordContentInfo(Messenger messenger) {
        long resumeOffset = 0;
        int viewingState = 0;
        RecordContentInfo info = new RecordContentInfo();

        if (CurrentContent.getChannelId() == null) {
            return;
        }
        if (isRecording() == false) {
            return;
        }

        // The resume offset is the position times 90 unless the content is marked played, in which
        // case it stays 0. A position of 1000 gives 90000.
        if (!PlaybackController.isPlayed()) {
            resumeOffset = PlaybackController.getPosition() * 90;
        }

        viewingState = RecContentInfo.ViewingStateT.VS_PLAYING.toValue();

        if (PlaybackController.isPlayed()) {
            viewingState = RecContentInfo.ViewingStateT.VS_PLAYED.toValue();
        }

        // The viewing state starts as playing and becomes played if the played flag is set or
        // CurrentContent already reports played, so a stored played state is never reported back
        // as playing.
        if (RecContentInfo.ViewingStateT.VS_PLAYED.toValue() == CurrentContent.getViewingState()) {
            viewingState = RecContentInfo.ViewingStateT.VS_PLAYED.toValue();
        }

        info.SetRecordContentId(CurrentContent.getChannelId());
        info.SetLabel(CurrentContent.getLabel());
        info.SetResumeOffset(resumeOffset);
        info.SetViewingState(viewingState);
        info.SetProtection(CurrentContent.getProtection());
        TunerServiceManager.getInstance().sendMessageWithParcel
                (messenger, 9007,
                        0, 0, null, "RecordContentInfo", (Parcelable) info);
    }
}
