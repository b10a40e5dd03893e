/*
 * Drives a cloud tuner connection by exchanging Messages with a separately bound plugin service
 * and relaying results to clients. The constructor binds the service and blocks until its
 * Messenger arrives or a timeout passes; handleStart then records device ports and the caller's
 * reply Messenger and sends the start request. Replies run a chain in ReplyHandler: start reply,
 * tunnel open, tunnel request, then setServerUUID on the ControlInterface, with progress broadcast
 * to all clients and the final code sent to the starting client as what 1031. A server result of
 * 0x80000003 restarts the chain with the next eventing port, counted in searchLoop.
 */
package jp.quavirel.broadcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.NetworkInterfaceModeT;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.TunnelInfo;
import jp.co.quavirel.AirTunerService.XmppAccount;
import jp.quavirel.stationtv.util.LogHelper;

public final class CloudPluginInterface
{
	private ControlInterface controlInterface;

	private Context context = null;
	private ServiceContext serviceContext = null;	
	private Messenger serviceMessenger = null;	
	private Messenger replyMessenger = null;
	/**
	 * Number of restarts since handleStart; 0 marks the first attempt, and only then are progress
	 * notices broadcast and initCloudTuner sent.
	 */
	private int searchLoop = 0;
	private XmppAccount account = null;
	/**
	 * Start mode taken from handleStart's arg1; only 1 and 2 are accepted, and it is reused on
	 * each restart.
	 */
	private int tunerMode = 1;
	private int upnpPort = 0;
	private int streamPort = 0;
	/**
	 * Eventing port sent in each tunnel request; a restart advances it by one and wraps from above
	 * maxEventingPort to minEventingPort.
	 */
	private int eventingPort = 0;
	private int minEventingPort = 0;
	private int maxEventingPort = 0;
	/**
	 * Messenger of the client that sent the last start request; replyToClient drops replies while
	 * it is null.
	 */
	private Messenger clientReplyTo = null;
	/**
	 * -1 means no wait time was supplied, and startCloudTuner then leaves the key out of its
	 * request.
	 */
	private int waitTimeForPresence = -1;
	/**
	 * While true the constructor binds the plugin service whatever appOutsideService says, and
	 * finalize unbinds it under the same test.
	 */
	boolean forceBind = true;
	boolean appOutsideService = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service)	{
			LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "bind plugin service complete");
			// Setting serviceMessenger ends the polling loop in bindCloudService and lets the
			// request methods send; each of them bails out while it is null.
			serviceMessenger = new Messenger(service);
			// The no-argument Handler attaches to the looper of the thread running this callback,
			// so plugin replies are handled on that thread.
			replyMessenger = new Messenger(new ReplyHandler());

			LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "onServiceConnected");
		}
		public void onServiceDisconnected(ComponentName name) {
			LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "onServiceDisconnected");
		}
	};

	public CloudPluginInterface(ControlInterface controlInterface, Context context, ServiceContext serviceContext)
	{
		this.context = context;		
		this.controlInterface = controlInterface;
		this.serviceContext = serviceContext;		
		// Read before binding because it picks which intent bindCloudService builds; it needs a
		// DeviceInfo already stored in serviceContext.
		appOutsideService = isAppOutsideService();

        if(forceBind || appOutsideService) {
    		/* クラウド事前準備処理 */
    		{
    			LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "bind plugin service start");
    			bindCloudService();
    			// bindCloudService returns after its timeout even when not connected, so one more
    			// attempt is made; after it the instance may still have no service Messenger.
    			if(serviceMessenger == null) {
    				bindCloudService();		// 1回だけリトライ
    			}
    		}
        }
	}

	private void bindCloudService() {
		Intent intent = null;
		// Outside-service mode binds by action alone; otherwise the intent is also restricted to
		// one app package.
		if(appOutsideService) {
			intent = new Intent("ACTION_STBVIEWER_CLOUD_CONNECT_SERVICE");
		}
		else {
			if("lucastation".equals("lucastation")) {
				intent = new Intent("ACTION_GET_LUCASTATION_CLOUD_PLUGIN_PXAT");
				intent.setPackage("jp.quavirel.lucastation.wireless.app");
			}
			else {
				intent = new Intent("ACTION_GET_XITEWIRELESS_CLOUD_PLUGIN_PXAT");
				intent.setPackage("jp.quavirel.xit.wireless.app");
			}
		}
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		// wait up to 50 x 100ms for the service connection
		{
		// An interrupt is logged and the loop keeps counting; on timeout the method returns with
		// serviceMessenger possibly still null.
		int count = 0;
		while(serviceMessenger == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(++count >= 50) {
				break;
			}
		}	
		}
	}

	private class ReplyHandler extends Handler {

		 @Override
		 public void handleMessage(Message msg) {
			// In every reply, what names the request being answered and arg1 carries the plugin's
			// result code.
			LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "handleMessage " + msg.what + ", result = " + msg.arg1);

			switch(msg.what) {
			case 1001:	// reply to startCloudTuner
			{
				int result = msg.arg1;

				// Status codes 1027, 1028 and 1019 go to every registered client only on the first
				// attempt, so restarts stay silent; failures always go to the starting client as
				// 1031.
				if(searchLoop == 0) {
					notifyAllClients(1027, result, 0);
				}

				if(result != 0) {
					replyToClient(1031, result, 0);
				}
				else {
					if(searchLoop == 0) {
						notifyAllClients(1028, 0, 0);
					}			
					LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "waitPresence enter");
					
	 				// The next step's outcome arrives later as reply 1002; only a failure to send,
	 				// or an unbound service, is reported here.
	 				int ret = openTunnels();
					LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "waitPresence result:" + ret);
					if(ret != 0) {
    					replyToClient(1031, ret, 0);
					}
				}
			}
				break;

			case 1002:	// reply to openTunnels
			{
	 			int result = msg.arg1;
				// Plugin codes are translated for the client: -2 becomes -1004, -101 becomes
				// -1009, and any other nonzero code -1002.
				switch(result) {
				case 0:
    				if(searchLoop == 0) {
    					notifyAllClients(1019, 0, 0);
    				}
					LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "OpenTunnels enter");
					// Asks for tunnels for the three stored ports in the order upnp, stream,
					// eventing; the answer comes back as reply 1003 with operation 1.
					int ret = requestTunnels(upnpPort, streamPort, eventingPort);
					if(ret != 0) {
    					replyToClient(1031, ret, 0);
					}
					break;
					
				case -2:
    				replyToClient(1031, -1004, 0);
    				break;

    			case -101:
    				replyToClient(1031, -1009, 0);
    				break;
				
				default:
    				replyToClient(1031, -1002, 0);
    				break;
				}
			}
				break;

			case 1003:	// reply to requestTunnels / requestTunnel / requestStreamTunnel
			{
				int result = msg.arg1;
				// arg2 echoes the operation code the request put in arg1: 1 from requestTunnels, 2
				// from requestTunnel, 3 from requestStreamTunnel.
				int repOpration = msg.arg2;
				
				LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "OpenTunnels result = " + result + ", mode = " + repOpration);
	 			if(repOpration == 1) {
    				if(result == 0) {
    					Bundle data = msg.getData();
    	 				// The class loader is set so the bundle can rebuild the TunnelInfo
    	 				// objects; each array element is then cast to TunnelInfo.
    	 				data.setClassLoader(context.getClassLoader());
    	 				Parcelable[] list = data.getParcelableArray("TunnelInfoList");
    	 				TunnelInfo[] tunnelList = null;
    	 				if(list != null) {
    	 					tunnelList = new TunnelInfo[list.length];
    	 					for(int i = 0;i < list.length;i++) {
    	 						tunnelList[i] = (TunnelInfo)list[i];
    	 					}
    	 				}
    	 				// Two or three tunnels are accepted, one per requested port; any other
    	 				// count, or no list at all, is reported to the client as -1005.
    	 				if(tunnelList != null && (tunnelList.length == 3 || tunnelList.length == 2)) {
    	 					for(TunnelInfo tunnel : tunnelList) {
    		 					LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "TunnelInfo host = " + tunnel.getHostPort() + ", remote = " + tunnel.getPort());
    	   				}

    					byte []ip = {127,0,0,1};

    					LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "before setServerUUID udn = " + serviceContext.getDeviceInfo().GetUDN());

						int ret = 0;
						
						NetworkInterfaceModeT airTunerType = NetworkInterfaceModeT.NetworkInterface_Retail;
						// Maps the numeric device type from DeviceInfo to a network interface
						// mode; an unlisted type keeps the Retail default.
						switch(serviceContext.getDeviceInfo().GetDeviceType()) {
						case 0:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_Retail;
								break;

						case 3:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_BR310L;
								break;

						case 4:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_BR310W;
								break;

						case 13:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_AIR50;
								break;

						case 10:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_AIR100W;
								break;

						case 15:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_BAUL201;
								break;

						case 14:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_AIR110W;
								break;

						case 11:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_SMB100;
								break;

						case 1:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_YBB;
								break;

						case 5:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_PCATS001;
								break;

						case 7:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_PCATS002;
								break;

						case 8:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_MAC_ATS;
								break;

						case 9:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_POE_MP4000;
								break;

						case 6:
								airTunerType = NetworkInterfaceModeT.NetworkInterface_DT195;
								break;

						default:
								break;
						}

						// With two tunnels the middle port pair is passed as zeros and the second
						// tunnel fills the last pair; with three, each tunnel fills its pair in
						// request order, remote port first.
						if(tunnelList.length == 2) {
	    					ret = controlInterface.setServerUUID(tunnelList[0].getPort(), tunnelList[0].getHostPort(), 0, 0, tunnelList[1].getPort(), tunnelList[1].getHostPort(), 
	    							serviceContext.getDeviceInfo().GetUDN().getBytes(), ip, serviceContext.getDeviceInfo().GetClientMacAddress(), airTunerType);
						}
						else {
	    					ret = controlInterface.setServerUUID(tunnelList[0].getPort(), tunnelList[0].getHostPort(), tunnelList[1].getPort(), tunnelList[1].getHostPort(), tunnelList[2].getPort(), tunnelList[2].getHostPort(), 
	    							serviceContext.getDeviceInfo().GetUDN().getBytes(), ip, serviceContext.getDeviceInfo().GetClientMacAddress(), airTunerType);
						}
						
    					LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "after setServerUUID result = " + String.format("0x%x", ret));

    					// Only a three-tunnel result has an eventing tunnel, whose remote port
    					// plus one is suggested to the client. Example: with max 50010, remote
    					// 50002 gives 50003, while remote 50010 gives 50011 and wraps to
    					// minEventingPort; otherwise 0 is sent.
    					int nextEventingPort = 0;
    					if(tunnelList != null && tunnelList.length == 3) {
    						nextEventingPort = tunnelList[2].getPort() + 1;
    						if(nextEventingPort > maxEventingPort) {
    							nextEventingPort = minEventingPort;
    						}
    					}
    					// Any result other than 0x80000003 ends the chain: a nonzero code first
    					// stops the cloud tuner, releases the tunnels and destroys the control
    					// interface, then the client gets ret with the suggested port in arg2.
    					if(ret != 0x80000003) {
    						/* close */
	    					if(ret != 0) {
	    						LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "connect loop failed, result" + ret);
	    	    				stopCloudTuner();
	    	    				releaseTunnels();
	    	    				controlInterface.destroy();
	    					}
	    					replyToClient(1031, ret, nextEventingPort);
    					}
    					else {
    						// 再接続を試みる
    						eventingPort++;
    						if(eventingPort > maxEventingPort) {
    							eventingPort = minEventingPort;
    						}
    						searchLoop++;
    						ret = startTuner(tunerMode, account);
    						if(ret != 0) {
    							replyToClient(1031, ret, 0);
    						}
    					}
    	 				}
    	 				else {
    	 					LogHelper.logDebug(CloudPluginInterface.class.getSimpleName(), "cannot get tunnels");
    	 					replyToClient(1031, -1005, 0);
    	 				}
    				}
    				else {
    					// Tunnel failures map to client codes: -1 and unknown codes give -1005, -4
    					// gives -1004, -2 gives -1006, -3 gives -1007 and -101 gives -1009.
    					switch(result) {
    					case -1:
    	 					replyToClient(1031, -1005, 0);
    	 					break;

    					case -4:
    	 					replyToClient(1031, -1004, 0);
    	 					break;

    					case -2:
    	 					replyToClient(1031, -1006, 0);
    	 					break;

    					case -3:
    	 					replyToClient(1031, -1007, 0);
    	 					break;

    					case -101:
    	 					replyToClient(1031, -1009, 0);
    	 					break;

    					default:
    	 					replyToClient(1031, -1005, 0);
    	 					break;
    					}
    				}
 				}
 				else if(repOpration == 2) {
    				Bundle data = msg.getData();
    	 			data.setClassLoader(context.getClassLoader());
    	 			Parcelable[] list = data.getParcelableArray("TunnelInfoList");
    	 			TunnelInfo[] tunnelList = null;
    	 			if(list != null) {
    	 				tunnelList = new TunnelInfo[list.length];
    	 				for(int i = 0;i < list.length;i++) {
    	 					tunnelList[i] = (TunnelInfo)list[i];
    	 				}
    	 			}
					// Operation 2 expects two tunnels, setting the data port from the first and
					// the browse port from the second; the cache update runs even if the list is
					// unusable, and no reply goes to the client.
					if(tunnelList != null && tunnelList.length == 2) {
    	 				for(TunnelInfo tunnel : tunnelList) {
    		 				LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "TunnelInfo host = " + tunnel.getHostPort() + ", remote = " + tunnel.getPort());
    	   				}
    					controlInterface.setDataPort(tunnelList[0].getPort());
    					controlInterface.setBrowsePort(tunnelList[1].getPort());
    				}
    		 		LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "StartUpdateCache ret = " + controlInterface.doUpdateCache());   		 			
 				}
 				else if(repOpration == 3) {
    				Bundle data = msg.getData();
    	 			data.setClassLoader(context.getClassLoader());
    	 			Parcelable[] list = data.getParcelableArray("TunnelInfoList");
    	 			TunnelInfo[] tunnelList = null;
    	 			if(list != null) {
    	 				tunnelList = new TunnelInfo[list.length];
    	 				for(int i = 0;i < list.length;i++) {
    	 					tunnelList[i] = (TunnelInfo)list[i];
    	 				}
    	 			}
					// Operation 3 sets the stream port from a single tunnel and always answers the
					// client with 1035 carrying the plugin result, even when the list is unusable.
					if(tunnelList != null && tunnelList.length == 1) {
    	 				for(TunnelInfo tunnel : tunnelList) {
    		 				LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "TunnelInfo host = " + tunnel.getHostPort() + ", remote = " + tunnel.getPort());
    	   				}
    					controlInterface.setStreamPort(tunnelList[0].getPort(), tunnelList[0].getHostPort());
    				}
					replyToClient(1035, result, 0);
 				}
 			}
				break;

			default:
				break;
			}
		 }
	};
	
	/**
	 * Sends 1006 to the plugin and then unbinds; a null serviceMessenger throws inside the try and
	 * is only logged, so unbinding still happens.
	 */
	@Override
	public void finalize() {
   		Message msg = Message.obtain(null, 1006);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
        if(context != null) {
        	if(forceBind || appOutsideService) {
	        	context.unbindService(serviceConnection);
        	}
        }
	}

	/**
	 * Returns a 1031 message with arg1 -1 when DeviceInfo or XmppAccount is missing, the mode is
	 * not 1 or 2, init fails or the start request fails; returns null on success, since the final
	 * result reaches msg.replyTo later as a 1031 reply.
	 */
	public Message handleStart(Message msg) {
		Message resultMsg = Message.obtain(null, 1031);
		resultMsg.arg1 = -1;

		Bundle data = msg.getData();
		data.setClassLoader(context.getClassLoader());	
		
		DeviceInfo deviceInfo = data.getParcelable("DeviceInfo");
		if(deviceInfo == null) {
			return(resultMsg);
		}

		account = data.getParcelable("XmppAccount");
		if(account == null) {
			return(resultMsg);
		}

		if(data.containsKey("WaitTimeForPresence")) {
			waitTimeForPresence = data.getInt("WaitTimeForPresence");
		}

		tunerMode = msg.arg1;
		if(tunerMode != 1 && tunerMode != 2) {
			return resultMsg;
		}

		upnpPort = deviceInfo.GetUpnpPort();
		streamPort = deviceInfo.GetStreamPort();
		eventingPort = deviceInfo.GetEventingPort();
		minEventingPort = deviceInfo.GetMinEventingPort();
		maxEventingPort = deviceInfo.GetMaxEventingPort();

		// Saved so that asynchronous results from ReplyHandler reach this requester; a later start
		// replaces it.
		clientReplyTo = msg.replyTo;
		
		serviceContext.setDeviceInfo(deviceInfo);

		// Resetting the counter marks a fresh first attempt, which turns on progress broadcasts
		// and the initCloudTuner step.
		searchLoop = 0;
		LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "tunnel search loop:" + searchLoop);
		int result = controlInterface.init(ControlInterface.TunerTypeT.AIR_TUNER, ControlInterface.SegmentTypeT.FULL_SEG);
		if(result != 0) {
			LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "init failed");
			return resultMsg;
		}
		 
 		result = startTuner(msg.arg1, account);				
		if (result != 0) {
			return resultMsg;
		}

		return null;
	}
	
	/**
	 * On restarts, tears down the control interface, reinitialises it without reloading its
	 * library and stops the cloud tuner; on the first attempt sends initCloudTuner with an empty
	 * path instead. Either way the start request carries the client IP from the stored DeviceInfo.
	 */
	private int startTuner(int tunerMode, XmppAccount account) {
   		if(searchLoop != 0) {
			controlInterface.destroy();
			int result = controlInterface.initWithoutLoadingLibrary(ControlInterface.TunerTypeT.AIR_TUNER, ControlInterface.SegmentTypeT.FULL_SEG);
			if (result != 0) {				
				return result;
			}
			stopCloudTuner();
   		}

   		if(searchLoop == 0) {
    		serviceContext.getCloudPluginInterface().initCloudTuner("");
   		}

		LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "startCloudTuner enter");

		int result = startCloudTuner(tunerMode, serviceContext.getDeviceInfo().GetClientIpAddress(), account);
		LogHelper.logWarn("ServiceInterface", "startCloudTuner result:" + result);
		return result;
   	}

	/**
	 * Sends request 1000 with the given string under PemPath; a send failure is only logged, so
	 * the result is 0 whenever the service is bound.
	 */
	public int initCloudTuner(String caNumber) {
		
		LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "Enter initCloudTuner " + caNumber);
		
		if(serviceMessenger == null)
			return -1;
        int result = 0;
   		Message msg = Message.obtain(null, 1000);
		msg.replyTo = replyMessenger;
		msg.getData().putString("PemPath", caNumber);
		try {
			serviceMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "Exit initCloudTuner");
		
		return result;
	}

	/**
	 * -1 means unbound or not sent; the real outcome arrives later as reply 1001.
	 */
	public int startCloudTuner(int mode, byte[] ipAddress, XmppAccount account) {

		LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "Enter startCloudTuner");
		
		if(serviceMessenger == null)
			return -1;
        int result = 0;
   		Message msg = Message.obtain(null, 1001);
		msg.replyTo = replyMessenger;
		msg.arg1 = mode;
		msg.getData().putByteArray("IpAddress", ipAddress);
		msg.getData().putParcelable("XmppAccount", account);

		if(waitTimeForPresence != -1) {
			msg.getData().putInt("WaitTimeForPresence", waitTimeForPresence);
		}
		try {
			serviceMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		LogHelper.logWarn(CloudPluginInterface.class.getSimpleName(), "Exit startCloudTuner");
		
		return result;
	}

	/**
	 * Returns -1 only when unbound; a failed send is logged and still returns 0.
	 */
	public int stopCloudTuner() {
		if(serviceMessenger == null)
			return -1;
        int result = 0;
   		Message msg = Message.obtain(null, 1004);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public int releaseTunnels() {
		if(serviceMessenger == null)
			return -1;
        int result = 0;
   		Message msg = Message.obtain(null, 1005);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Unlike stopCloudTuner, a failed send returns -1 here, which the 1001 reply path forwards to
	 * the client.
	 */
	public int openTunnels() {
		if(serviceMessenger == null)
			return -1;
        int result = 0;
   		Message msg = Message.obtain(null, 1002);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}
		
		return result;
	}

	public int requestTunnels(int upnpPort, int streamPort, int eventingPort) {
		if(serviceMessenger == null)
			return -1;
        int result = 0;
   		Message msg = Message.obtain(null, 1003);
   		// Operation 1 marks the full three-port request, which ReplyHandler completes by calling
   		// setServerUUID.
   		msg.arg1 = 1;
		int[] value = {upnpPort, streamPort, eventingPort};
		msg.getData().putIntArray("PortList", value);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}
		
		return result;
	}

	/**
	 * Sends operation 2 for one port; the ReturnValue reports -1 only when unbound, and the ports
	 * are set later when reply 1003 arrives.
	 */
	public ReturnValue requestTunnel(int upnpPort) {
		
		ReturnValue retValue = new ReturnValue();
		
		if(serviceMessenger == null)
		{
			retValue.setError( -1 );
			return retValue;
		}
   		Message msg = Message.obtain(null, 1003);
		msg.arg1 = 2;
		int[] value = {upnpPort};
		msg.getData().putIntArray("PortList", value);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return retValue;
	}

	/**
	 * Operation 3 for the stream port; the outcome arrives only through reply 1003, which also
	 * answers the client with 1035.
	 */
	public ReturnValue requestStreamTunnel(int streamPort) {
		
		ReturnValue retValue = new ReturnValue();
		
		if(serviceMessenger == null)
		{
			retValue.setError(-1);
			return retValue;
		}
   		Message msg = Message.obtain(null, 1003);
		msg.arg1 = 3;
		int[] value = { streamPort };
		msg.getData().putIntArray("PortList", value);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return retValue;
	}
	
	private void notifyAllClients(int what, int result, int flags) {
		Message msg = Message.obtain(null, what);
		msg.arg1 = result;
		msg.arg2 = flags;
		
		for(Messenger ms : serviceContext.getMessengerHub().getClientMessengers()) {
			try {
				// Each client gets its own copy because one Message cannot be sent twice; a client
				// whose send fails is skipped and the rest still receive it.
				ms.send(Message.obtain(msg));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

    private void replyToClient(int what, int result, int flags) {
		Message msg = Message.obtain(null, what);
		msg.arg1 = result;
		msg.arg2 = flags;
		try {
			// Before any handleStart there is no reply target, and the message is dropped.
			if(clientReplyTo != null) {
				clientReplyTo.send(msg);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
    }

    /**
     * Calls straight through on the current DeviceInfo, so it throws if getDeviceInfo returns
     * null.
     */
    public boolean isAppOutsideService() {
    	return serviceContext.getDeviceInfo().GetAppOutsideService();
    }
}
