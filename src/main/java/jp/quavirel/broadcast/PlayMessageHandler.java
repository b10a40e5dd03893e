/*
 * Turns playback request Messages into calls on the tuner control interface and returns a newly
 * obtained reply Message for each. Each handler reads its inputs from the request, makes one or
 * more control calls, and sets a reply code that identifies the answer, with the result in arg1
 * or, for the position, in the reply's data bundle. The two no-op handlers return null instead.
 * Handlers share only the control objects given to the constructor.
 */
package jp.quavirel.broadcast;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.ControlInterfaceMoveContents;
import jp.quavirel.stationtv.util.LogHelper;

public class PlayMessageHandler {

	private ControlInterface controlInterface = null;
	private ControlInterfaceMoveContents moveContents = null;
	private Context context = null;
	private ServiceContext status = null;
	
	public PlayMessageHandler(ControlInterface ci, ControlInterfaceMoveContents mc, Context ctx, ServiceContext context ) {
		controlInterface = ci ;
		this.context = ctx;
		status = context;
		moveContents = mc;
	}
	
	/**
	 * Returns null, so no reply Message is built for this request.
	 */
	public Message handleNoOp1(Message msg) {
		return null;
	}
	
	public Message handleNoOp2 (Message msg) {
		return null;
	}
	
	
	public Message handlePause(Message msg) {
		int ret = controlInterface.pause() ;

		Message respMsg = Message.obtain(null,  10002);
		respMsg.arg1 = ret;
		return respMsg;
	}
	
	
	public Message handleReplay(Message msg) {
		int ret = controlInterface.replay();
		
		Message respMsg = Message.obtain(null,  10003);
		respMsg.arg1 = ret;
		return respMsg;
	}
	
	/**
	 * The position is a long, which does not fit in the int arg1, so it goes in the reply's data
	 * bundle under "position" with reply code 10004.
	 */
	public Message handleGetPosition(Message msg) {
		long pos = controlInterface.getCurrentPosition();
		
		Message respMsg = Message.obtain(null,  10004);
		respMsg.getData().putLong("position", pos);
		return respMsg;
		
	}
	
	/**
	 * Reads the playback offset from arg2 and the "url" and "serviceId" entries from the data
	 * bundle; a missing serviceId reads as 0 and a missing url as null, and both are passed on to
	 * selectContent unchanged.
	 */
	public Message handleStartStreaming(Message msg) {
		Bundle paramBundle = msg.getData();
		int echo = msg.arg1;
		int offset = msg.arg2;
		String storageType = msg.getData().getString("StorageType") ;
		String contentUrl = msg.getData().getString("url");
		int serviceId = msg.getData().getInt("serviceId");
		
		// The move-contents preview is stopped first when that interface was supplied, then the
		// main preview, so no preview is still running when new content is selected.
		if ( moveContents != null) {
			moveContents.stopPreview();
		}
		LogHelper.logWarn("PlayInterface", "StartStreaming: before stopPreview");
		int stopPreviewRet = controlInterface.stopPreview() ;
		LogHelper.logWarn("PlayInterface",  "StartStreaming: after stopPreview ret = " +  stopPreviewRet);

	
		LogHelper.logWarn("PlayInterface",  "StartStreaming: before selectContent contentUrl = " + contentUrl + ", offset = " +offset + ", serviceId = " + serviceId );
		int retCode  = controlInterface.selectContent(contentUrl , offset, serviceId); 
		LogHelper.logWarn("PlayInterface", "StartStreaming: after selectContent ret = " +  retCode);
		
		// Only the selectContent result is reported; the stopPreview result is logged but not
		// returned.
		Message respMsg = Message.obtain(null,  10005);
		respMsg.arg1 = retCode;
		return respMsg;
		
		
	}
	
	public Message handleStopStreaming(Message msg) {
	
		LogHelper.logWarn("PlayInterface", "StopStreaming: before stopPreview");
		int stopPreviewRet = controlInterface.stopPreview() ;
		LogHelper.logWarn("PlayInterface",  "StopStreaming: after stopPreview ret = " +  stopPreviewRet);
		
		Message respMsg = Message.obtain(null,  10006);
		respMsg.arg1 = stopPreviewRet;
		return respMsg;
	}
	
	/**
	 * The tuner time comes back as an int and is sent in arg1 under reply code 10009.
	 */
	public Message handleGetAirTunerTime(Message msg) {
		int retCode = controlInterface.getAirTunerTime() ;
		Message respMsg = Message.obtain(null,  10009);
		respMsg.arg1 = retCode;
		return respMsg;
		
	}
	
}
