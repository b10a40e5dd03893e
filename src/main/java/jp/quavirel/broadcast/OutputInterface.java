/*
 * Applies output settings sent by clients to the tuner control, and to the m_move player of local
 * contents when one was given. The settings are video position, audio track, dual-mono mode, audio
 * delay, captions and superimposed text. Every handler returns null, so the caller gets no direct
 * reply message. Stream status events from both players go through onStreamStatus and are sent as
 * message codes to every registered client. The latest VideoOutputInfo and CaptionInfo are held in
 * fields until clearVideoOutput or clearCaption sets them to null.
 */
package jp.quavirel.broadcast;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.ControlInterfaceMoveContents;
import jp.co.quavirel.AirTunerService.FontType;
import jp.co.quavirel.AirTunerService.Message.AirTunerServiceMessageList;
import jp.co.quavirel.AirTunerService.Message.CaptionInfo;
import jp.co.quavirel.AirTunerService.Message.VideoOutputInfo;
import jp.co.quavirel.AirTunerService.NotifyStreamStatus;
import jp.quavirel.stationtv.util.LogHelper;

public class OutputInterface implements ControlInterface.StreamStatusCallback, ControlInterfaceMoveContents.StreamStatusCallback {
    /**
     * m_move may be null. Every use of it is guarded, while control is used unconditionally.
     */
    public OutputInterface(ControlInterface control, Context context, ServiceContext serviceContext, ControlInterfaceMoveContents move) {
        this.control = control;
        this.context = context;
        this.serviceContext = serviceContext;
        
        // register for stream status notifications
        this.control.setNotifyStreamStatusCallback(this);
        
        this.m_move = move;
        // Both players report to this object, so clients get one event stream whichever player is
        // active.
        if(m_move != null){
            this.m_move.setNotifyStreamStatusCallback(this);
        }
    }
    
    /**
     * Only drops the stored info; neither player's output position changes.
     */
    public void clearVideoOutput() {
        this.videoOutputInfo = null;
    }
    
    public void clearCaption() {
        this.captionInfo = null;
    }

    public Message handleNoOp(Message msg) {
        int speedCode = msg.arg1;

        return null;
    }

    /**
     * The class loader lets the VideoOutputInfo parcelable be rebuilt. The same five values go to
     * both players, in the same order.
     */
    public Message handleVideoOutputPosition(final Message msg) {

        Bundle bundle = msg.getData();
        bundle.setClassLoader(context.getClassLoader());

        videoOutputInfo = bundle.getParcelable("VideoOutputInfo");

        control.setVideoOutputPosition(videoOutputInfo.GetOutputSurface(), videoOutputInfo.GetInputCrop(),
                videoOutputInfo.GetRect(), videoOutputInfo.GetOutputCrop(), videoOutputInfo.GetRotation());
        
        if(m_move != null){
            m_move.setVideoOutputPosition(videoOutputInfo.GetOutputSurface(), videoOutputInfo.GetInputCrop(),
                          videoOutputInfo.GetRect(), videoOutputInfo.GetOutputCrop(), videoOutputInfo.GetRotation());
        }
        
        return null;
    }
    
    /**
     * arg1 is passed unchanged as the audio ES index to both players.
     */
    public Message handleAudioEsIndex(final Message msg) {

        int audioEs = msg.arg1;
        
        control.setPlayEsIndexOnMultiAudioEs(audioEs);
        
        if(m_move != null){
            m_move.setPlayEsIndexOnMultiAudioEs(audioEs);
        }
        
        return null;
    }
    
    /**
     * Any value that maps to neither MAIN nor SUB, including unknown values, selects PLAY_LR.
     */
    public Message handleDualMonoMode(final Message msg) {

        int dualMonoMode = msg.arg1;
        if(AirTunerServiceMessageList.Output.AudioMultiplexType.fromValue(dualMonoMode) == AirTunerServiceMessageList.Output.AudioMultiplexType.MAIN){
            // main audio
            control.setDualMonoMode(ControlInterface.DualMonoPlayMode_t.PLAY_LL);
            
            if(m_move != null){
                m_move.setDualMonoMode(ControlInterfaceMoveContents.DualMonoPlayMode_t.PLAY_LL);
            }
        }
        else if(AirTunerServiceMessageList.Output.AudioMultiplexType.fromValue(dualMonoMode) == AirTunerServiceMessageList.Output.AudioMultiplexType.SUB){
            // sub audio
            control.setDualMonoMode(ControlInterface.DualMonoPlayMode_t.PLAY_RR);
            
            if(m_move != null){
                m_move.setDualMonoMode(ControlInterfaceMoveContents.DualMonoPlayMode_t.PLAY_RR);
            }
        }
        else{
            // main and sub audio
            control.setDualMonoMode(ControlInterface.DualMonoPlayMode_t.PLAY_LR);
            
            if(m_move != null){
                m_move.setDualMonoMode(ControlInterfaceMoveContents.DualMonoPlayMode_t.PLAY_LR);
            }
        }

        return null;
    }
    
    /**
     * Only the tuner receives the delay; m_move is not told.
     */
    public Message handleAudioDelay(final Message msg) {

        control.setAudioDelay(msg.arg1);
        
        return null;
    }
    
    /**
     * A font type other than 0 or 1 leaves the font unchanged, but the subtitle position is still
     * set. The tuner uses its full-seg subtitle call, while m_move uses its own subtitle call.
     */
    public Message handleCaptionFont(final Message msg) {

        Bundle bundle = msg.getData();
        bundle.setClassLoader(context.getClassLoader());

        captionInfo = bundle.getParcelable("CaptionInfo");

        // 0: maru gothic, 1: kaku gothic
        if(captionInfo.GetFontType() == 0){
            control.setFont(FontType.MARU_GOTHIC, captionInfo.GetFontPath());
            
            if(m_move != null){
                m_move.setFont(FontType.MARU_GOTHIC, captionInfo.GetFontPath());
            }
        }
        else if(captionInfo.GetFontType() == 1){
            control.setFont(FontType.KAKU_GOTHIC, captionInfo.GetFontPath());
            
            if(m_move != null){
                m_move.setFont(FontType.KAKU_GOTHIC, captionInfo.GetFontPath());
            }
        }
        control.setFullsegSubtitleOutputPosition(captionInfo.GetOutputSurface(),
                captionInfo.GetRect(), captionInfo.GetCaptionLayout().toCaptionLayoutT());
        if(m_move != null){
            m_move.setSubtitleOutputPosition(captionInfo.GetOutputSurface(),
                    captionInfo.GetRect(), captionInfo.GetCaptionLayout().toCaptionLayoutT());
        }
        return null;
    }

    /**
     * arg1 is passed unchanged to both players.
     */
    public Message handleSubtitleSetting(final Message msg) {

        int subtitleSetting = msg.arg1;
        control.setSubtitleSetting(subtitleSetting);
        if(m_move != null){
            m_move.setSubtitleSetting(subtitleSetting);
        }

        return null;
    }

    public Message handleTextSuperSetting(final Message msg) {

        int textSubSetting = msg.arg1;
        control.setTextSuperSetting(textSubSetting);
        if(m_move != null){
            m_move.setTextSuperSetting(textSubSetting);
        }
        
        return null;
    }
    
    /**
     * Follows the same flow as handleCaptionFont but sets the superimposed-text position. It also
     * overwrites the stored captionInfo.
     */
    public Message handleTextSuperPosition(final Message msg) {

        Bundle bundle = msg.getData();
        bundle.setClassLoader(context.getClassLoader());
        
        captionInfo = bundle.getParcelable("CaptionInfo");

        // 0: maru gothic, 1: kaku gothic
        if(captionInfo.GetFontType() == 0){
            control.setFont(FontType.MARU_GOTHIC, captionInfo.GetFontPath());
            if(m_move != null){
                m_move.setFont(FontType.MARU_GOTHIC, captionInfo.GetFontPath());
            }
        }
        else if(captionInfo.GetFontType() == 1){
            control.setFont(FontType.KAKU_GOTHIC, captionInfo.GetFontPath());
            if(m_move != null){
                m_move.setFont(FontType.KAKU_GOTHIC, captionInfo.GetFontPath());
            }
        }
        control.setFullsegTextSuperOutputPosition(captionInfo.GetOutputSurface(),
                captionInfo.GetRect(), captionInfo.GetCaptionLayout().toCaptionLayoutT());
        if(m_move != null){
            m_move.setTextSuperOutputPosition(captionInfo.GetOutputSurface(),
                    captionInfo.GetRect(), captionInfo.GetCaptionLayout().toCaptionLayoutT());
        }
        
        return null;
    }
    
    /**
     * m_move reports its stream status under this name; handled as the tuner's.
     */
    @Override
    public void onNotifyStreamStatus(NotifyStreamStatus notifyStreamStatus) {
        onStreamStatus(notifyStreamStatus);
    }

    /**
     * Maps an event type to a client message: first frame 7010, aspect ratio 7011, quality 7012,
     * first audio 7013, end of stream 10007. Types not listed produce no message.
     */
    @Override
    public void onStreamStatus(NotifyStreamStatus notifyStreamStatus) {

        LogHelper.logWarn(TAG, "notifyStreamStatusCallback " + notifyStreamStatus.getInfoType());

        Message msgRes = null;

        switch (notifyStreamStatus.getInfoType()) {
            case FIRST_FRAME_DISPLAYED:
                msgRes = Message.obtain(null, 7010);
                break;

            case VIDEO_ASPECTRATIO_CHANGED:
                msgRes = Message.obtain(null, 7011);
                // Any main code other than 4x3 is reported as 16x9.
                if (notifyStreamStatus.getMainCode() == NotifyStreamStatus.MainCode_T.VIDEO_ASPECTRATIO_4x3) {
                    msgRes.arg1 = AirTunerServiceMessageList.Output.AspectRatioType.ASPECT_RATIO_4x3.toValue();
                } else {
                    msgRes.arg1 = AirTunerServiceMessageList.Output.AspectRatioType.ASPECT_RATIO_16x9.toValue();
                }
                break;

            case PLAYBACK_QUALITY_CHANGED:
                msgRes = Message.obtain(null, 7012);
                NotifyStreamStatus.MainCode_T code = notifyStreamStatus.getMainCode();
                // Any main code other than GOOD, BAD1, BAD2 or BAD3 is reported as BAD4.
                if (code == NotifyStreamStatus.MainCode_T.PLAYBACK_QUALITY_GOOD) {
                    msgRes.arg1 = AirTunerServiceMessageList.Output.PlaybackQualityType.GOOD.toValue();
                } else if (code == NotifyStreamStatus.MainCode_T.PLAYBACK_QUALITY_BAD1) {
                    msgRes.arg1 = AirTunerServiceMessageList.Output.PlaybackQualityType.BAD1.toValue();
                } else if (code == NotifyStreamStatus.MainCode_T.PLAYBACK_QUALITY_BAD2) {
                    msgRes.arg1 = AirTunerServiceMessageList.Output.PlaybackQualityType.BAD2.toValue();
                } else if (code == NotifyStreamStatus.MainCode_T.PLAYBACK_QUALITY_BAD3) {
                    msgRes.arg1 = AirTunerServiceMessageList.Output.PlaybackQualityType.BAD3.toValue();
                } else {
                    msgRes.arg1 = AirTunerServiceMessageList.Output.PlaybackQualityType.BAD4.toValue();
                }
                break;

            case END_OF_STREAM:
                msgRes = Message.obtain(null, 10007);
                break;

            case FIRST_AUDIO_RENDERED:
                msgRes = Message.obtain(null, 7013);
                break;
                
            default:
                break;
        }
        
        if (msgRes == null) {
            return;
        }

        // notify all clients
        for (Messenger msgr : serviceContext.getClientMessengers()) {
            try {
                // A copy is sent per client, so msgRes itself is never handed to a Messenger.
                msgr.send(Message.obtain(msgRes));
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /* Private */
    private ControlInterface control;
    private ControlInterfaceMoveContents m_move;
    private ServiceContext serviceContext = null;
    private Context context;

    private static final String TAG = "OutputInterface";
    
    /**
     * Last value read by handleVideoOutputPosition; clearVideoOutput sets it to null.
     */
    private VideoOutputInfo videoOutputInfo;

    /**
     * Last value read by handleCaptionFont or handleTextSuperPosition; clearCaption sets it to
     * null.
     */
    private CaptionInfo captionInfo;    
}
