package jp.quavirel.broadcast;

import android.content.Context;

import jp.co.quavirel.AirTunerService.ControlInterface;

/**
 * Built by DeviceController for each device slot next to the other handlers. No message is routed
 * to it, so it only keeps what it is built with.
 */
public class PreviewHandler {
	private ControlInterface controlInterface = null;
	private Context context = null;
	private ServiceContext serviceContext = null;

	public PreviewHandler(ControlInterface controlInterface, Context context, ServiceContext serviceContext) {
		this.controlInterface = controlInterface;
		this.context = context;
		this.serviceContext = serviceContext;
	}
}
