/*
 * Drives the preview lifecycle on the tuner control interface in response to request Messages.
 * Initialization runs only when the shared ServiceContext reports a nonzero device code.
 * Finalization stops the preview on the main interface and, when present, on the move-contents
 * interface before calling finPreview. Replies carry codes 6001 and 6002 with the result in arg1.
 */
package jp.quavirel.broadcast;

import android.content.Context;
import android.os.Message;

import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.ControlInterfaceMoveContents;
import jp.quavirel.stationtv.util.LogHelper;

public class PreviewMessageHandler {
	private ControlInterface controlInterface = null;
	private ControlInterfaceMoveContents moveContents = null;
	
	private Context context = null;
	private ServiceContext status = null;

	public PreviewMessageHandler(ControlInterface ci , Context serviceContext, ServiceContext context, ControlInterfaceMoveContents con) {
		controlInterface = ci ;
		this.context = serviceContext;
		status = context;
		this.moveContents = con;
	}
	
	/**
	 * Stops the preview before finalizing it, in the same order as handleFinalizePreview, but
	 * builds no reply and does not touch the move-contents interface.
	 */
	public void releasePreview() {
		controlInterface.stopPreview();
		controlInterface.finPreview();
		
	}
	
	
	/**
	 * Returns null, so no reply Message is built for this request.
	 */
	public Message handleNoOp(Message msg) {
		int origArg1 = msg.arg1;
		return null;
	}
	
	public Message handleInitPreview(Message msg) {

		int ret = -1000;

		// a device code of 0 skips initialization and reports -1000
		if(status.getDeviceCode()!=0) {

			ret  = controlInterface.intPreview();
		}

		Message respMsg = Message.obtain(null, 6001);
		respMsg.arg1 = ret;
		return respMsg;
	}
	
	/**
	 * The second log line shows the move-contents result when that interface exists and otherwise
	 * repeats the main stopPreview result; only the finPreview result goes into arg1.
	 */
	public Message handleFinalizePreview(Message msg) {
		int stopPreviewRet = controlInterface.stopPreview() ;
		LogHelper.logWarn("PreviewInterface", "FinalizePreview: stopPreview result = " +  stopPreviewRet);
		if( moveContents != null) {
			stopPreviewRet = moveContents.stopPreview();
		}
		LogHelper.logWarn("PreviewInterface", "FinalizePreview: stopPreview(Move) result = " +  stopPreviewRet);
		int ret = controlInterface.finPreview() ;
		LogHelper.logWarn("PreviewInterface", "FinalizePreview: finPreview result = " +  ret);
		Message respMsg = Message.obtain(null,  6002);

		respMsg.arg1 = ret;
		return respMsg;		
	}
	 
	

}
