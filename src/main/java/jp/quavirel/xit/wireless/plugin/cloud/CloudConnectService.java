/*
 * Runs a bound service that takes cloud tuner commands as Messenger messages and answers each one
 * with a reply whose what equals the request code and whose arg1 carries the result. Codes 1000 to
 * 1005 do, in turn: install a CA certificate and initialise the tuner; check the network and log
 * in with an XMPP account; wait for presence; open port tunnels; stop; and terminate. Each of
 * these calls the shared CloudTunerInterface singleton, which keeps tuner state between messages.
 * Code 1006 kills the service's process and sends no reply. Messages are handled one at a time on
 * the main thread, where onCreate built the handler.
 */
package jp.quavirel.xit.wireless.plugin.cloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.TunnelInfo;
import jp.co.quavirel.AirTunerService.XmppAccount;
import jp.quavirel.stationtv.airtuner.CloudTunerInterface;
import jp.quavirel.stationtv.util.CaCertInstaller;
import jp.quavirel.stationtv.util.LogHelper;

public class CloudConnectService extends Service {
	/**
	 * Created in onCreate, which the platform runs before onBind, so onBind can hand out its
	 * binder.
	 */
	private Messenger messenger = null;
	private IncomingHandler handler = null;

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		handler = new IncomingHandler();
		messenger = new Messenger(handler);
	}

	private Message initTuner(Message recvMsg) {
		LogHelper.logWarn("CloudConnectService", "Enter initCloudTuner");
		Message replyMessage = Message.obtain(null, 1000);
        recvMsg.getData().setClassLoader(this.getClassLoader());

		// get file path
        Context context = this.getApplicationContext();

        // The certificate is installed from the app assets before its file path is read and passed
        // to init.
        CaCertInstaller.getInstance().installCertificate(context, context.getResources().getAssets());
        String pemPath = CaCertInstaller.getInstance().getCertificateFilePath(context);

		LogHelper.logWarn("CloudConnectService", "pemPath = " + pemPath);

		// arg1 carries init's return value unchanged.
		replyMessage.arg1 = CloudTunerInterface.getInstance().init(pemPath);

		LogHelper.logWarn("CloudConnectService", "Exit initCloudTuner pemPath = " + pemPath + ", result = " + replyMessage.arg1);
		return replyMessage;
	}

	private Message startTuner(Message recvMsg) {
		LogHelper.logWarn("CloudConnectService", "Enter startCloudTuner");
		Message replyMessage = Message.obtain(null, 1001);
		replyMessage.arg1 = 0;

		// -1010 reports that no network is connected, and no login is attempted.
		if (isNetworkAvailable() == false) {
			replyMessage.arg1 = -1010;
			return replyMessage;
		}

        Bundle bundle = recvMsg.getData();
        // The bundle must use this service's class loader so the XmppAccount parcelable below can
        // be rebuilt.
        bundle.setClassLoader(this.getClassLoader());

		// Each wait setting is optional; when its key is missing, that setter is not called.
		if (bundle.containsKey("WaitTimeForLogin")) {
			CloudTunerInterface.getInstance().setLoginWaitTime(bundle.getInt("WaitTimeForLogin"));
		}
		if (bundle.containsKey("WaitTimeForPresence")) {
			CloudTunerInterface.getInstance().setPresenceInterval(bundle.getInt("WaitTimeForPresence"));
		}

		if (bundle.containsKey("WaitTimeForTunnel")) {
			CloudTunerInterface.getInstance().setTunnelWaitTime(bundle.getInt("WaitTimeForTunnel"));
		}

		// May be null when the client sends no address; it is passed to login as it is.
		byte[] responseBytes = bundle.getByteArray("IpAddress");
		LogHelper.logWarn("CloudConnectService", "get inXmppAccount");
		XmppAccount inXmppAccount = bundle.getParcelable("XmppAccount");

		if (inXmppAccount == null) {
			replyMessage.arg1 = -1;
			return replyMessage;
		}

		String user_name = inXmppAccount.getUserName();
		String user_password = inXmppAccount.getPassword();
		String[] str = null;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			LogHelper.logWarn("CloudConnectService", "バージョン " + packageInfo.versionName);
			str = packageInfo.versionName.split("\\.");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Builds a login id from the caller kind in arg1 and the app version. With version
		// "2.3.1", arg1 1 gives "va_2_3_1.", arg1 2 gives "ra_2_3_1." and any other value gives
		// "_2_3_1.". If the package info cannot be read, the id stays empty.
		String id = "";
		if (str != null) {
			id = "";
			if (recvMsg.arg1 == 1) {
				id = "va";
			} else if (recvMsg.arg1 == 2) {
				id = "ra";
			} else {
				id = "";
			}

			for (String non : str) {
				id += "_" + non;
			}
			id += ".";
		}
		LogHelper.logWarn("CloudConnectService", "id " + id);

		String domain = inXmppAccount.getXmppServerName();
		String xmppport = inXmppAccount.getPort();
		String ResoureceId = inXmppAccount.getResourceId();
        int ret = CloudTunerInterface.getInstance().login(user_name, user_password, id,
                ResoureceId, domain, xmppport, responseBytes);

		// map the login result to the reply error code
		switch(ret) {
			case 0:
				break;
			// For example, login returning -4 sends -1008, and any code not listed, such as -3,
			// sends -1002.
			case -2:
				replyMessage.arg1 = -1003;
				break;
            case -4:
				replyMessage.arg1 = -1008;
				break;
			case -101:
				replyMessage.arg1 = -1009;
				break;
            default:
                replyMessage.arg1 = -1002;
                break;
		}

		LogHelper.logWarn("CloudConnectService", "Exit startCloudTuner, ret:" + ret);
		return replyMessage;
	}

	private Message waitPresence(Message recvMsg) {
		LogHelper.logWarn("CloudConnectService", "Enter waitPresence");
		Message replyMessage = Message.obtain(null, 1002);

		int ret = CloudTunerInterface.getInstance().waitPresence();
		replyMessage.arg1 = ret;

		LogHelper.logWarn("CloudConnectService", "Exit waitPresence, ret:" + ret);
		return replyMessage;
	}

	private Message openTunnels(Message recvMsg) {
		Message replyMessage;

		LogHelper.logWarn("CloudConnectService", "Enter openTunnels");
		// arg1 selects the tunnel mode, and it is echoed in arg2 so the client can match the reply
		// to its request.
		int loginType = recvMsg.arg1;

		replyMessage = Message.obtain(null, 1003);
		replyMessage.arg1 = 0;
		replyMessage.arg2 = loginType;

		Bundle bundle = recvMsg.getData();
		bundle.setClassLoader(this.getClassLoader());

		int[] param = bundle.getIntArray("PortList");
		if (param == null) {
			replyMessage.arg1 = -1;
			return replyMessage;
		}

		ReturnValue ret = null;

		// Mode 1 needs exactly three ports and modes 2 and 3 need exactly one. A wrong count, a
		// missing PortList or an unknown mode replies -1 without calling the tuner.
		if (loginType == 1) {
			if (param.length != 3) {
				replyMessage.arg1 = -1;
				return replyMessage;
			}
            ret = CloudTunerInterface.getInstance().openTunnels(param[0], param[1], param[2]);
		} else if (loginType == 2) {
			if (param.length != 1) {
				replyMessage.arg1 = -1;
				return replyMessage;
			}
            ret = CloudTunerInterface.getInstance().openDualTunnels(param[0]);
		}  else if (loginType == 3) {
			if (param.length != 1) {
				replyMessage.arg1 = -1;
				return replyMessage;
			}
            ret = CloudTunerInterface.getInstance().openSingleTunnel(param[0]);
		} else {
			replyMessage.arg1 = -1;	//unknown loginType
			return replyMessage;
		}

		// A null result from the tuner is reported as -1.
		if (ret == null) {
			replyMessage.arg1 = -1;
			return replyMessage;
		}
		int error = ret.getError();
		LogHelper.logWarn("CloudConnectService", "OpenTunnels result = " + error);

		// map the tunnel result to the reply error code
		if (error != 0) {
			// A nonzero error only sets arg1; the tunnel list is still read and attached below. So
			// with error -3 and tunnels present, the reply holds -1007 together with
			// TunnelInfoList.
			switch (error) {
					case -1:
						replyMessage.arg1 = -1005;
						break;
					case -2:
						replyMessage.arg1 = -1006;
						break;
					case -3:
						replyMessage.arg1 = -1007;
						break;
					case -4:
						replyMessage.arg1 = -1004;
						break;
                case -101:
						replyMessage.arg1 = -1009;
						break;
					default:
						replyMessage.arg1 = -1005;
						break;
			}
		}

		TunnelInfo[] tunnels = (TunnelInfo[]) ret.getObjectArray();

		// A missing tunnel array replaces any earlier code with -1005.
		if (tunnels == null) {
			LogHelper.logDebug("CloudConnectService", "cannot get tunnels");
			replyMessage.arg1 = -1005;
			return replyMessage;
		}
		for (TunnelInfo tunnel : tunnels) {
			LogHelper.logWarn("CloudConnectService", "TunnelInfo host = " + tunnel.getHostPort() +
					", remote = " + tunnel.getPort());
		}

		// Clients read the opened tunnels from the reply bundle under the key TunnelInfoList.
		replyMessage.getData().putParcelableArray("TunnelInfoList", tunnels);

		LogHelper.logWarn("CloudConnectService", "Exit openTunnels");
		return replyMessage;
	}

	private Message stopTuner(Message recvMsg) {
		LogHelper.logWarn("CloudConnectService", "Enter stopCloudTuner");
		Message replyMessage = Message.obtain(null, 1004);
		// arg1 carries stop's return value unchanged, and terminate in finishTuner is handled the
		// same way.
		int ret = CloudTunerInterface.getInstance().stop();
		replyMessage.arg1 = ret;
		LogHelper.logWarn("CloudConnectService", "Exit stopCloudTuner");
		return replyMessage;
	}

	private Message finishTuner(Message recvMsg) {
		LogHelper.logWarn("CloudConnectService", "Enter finishCloudTuner");
		Message replyMessage = Message.obtain(null, 1005);
		int ret = CloudTunerInterface.getInstance().terminate();
		replyMessage.arg1 = ret;
		LogHelper.logWarn("CloudConnectService", "Exit finishCloudTuner");
		return replyMessage;
	}

	private Message killPlugin(Message recvMsg) {
		LogHelper.logWarn("CloudConnectService", "killCloudPlugin");
		// Ends this process at once; the null return means the handler sends no reply.
		android.os.Process.killProcess(android.os.Process.myPid());
		return null;
	}

	/**
	 * True only when an active network exists and reports itself connected; a missing
	 * ConnectivityManager counts as no network.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo currentNetworkInfo = (connectivityManager == null)? null : connectivityManager.getActiveNetworkInfo();
		if(currentNetworkInfo == null){
			LogHelper.logWarn("CloudConnectService", "networkinfo null");
			return false;
		}else if(currentNetworkInfo.isConnected()){
			LogHelper.logWarn("CloudConnectService", "networkinfo enable:" + currentNetworkInfo.getTypeName());
			return true;
		}else{
			LogHelper.logWarn("CloudConnectService", "networkinfo disable:" + currentNetworkInfo.getTypeName());
			return false;
		}
	}

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Message replyMessage = null;

			// Unknown codes produce no reply.
			switch (msg.what) {
			case 1000:
				replyMessage = initTuner(msg);
				break;
			case 1001:
				replyMessage = startTuner(msg);
				break;
			case 1002:
				replyMessage = waitPresence(msg);
				break;
			case 1003:
				replyMessage = openTunnels(msg);
				break;
			case 1004:
				replyMessage = stopTuner(msg);
				break;
			case 1005:
				replyMessage = finishTuner(msg);
				break;
			case 1006:
				replyMessage = killPlugin(msg);
				break;
			default:
				break;
			}
			// A reply is sent only when there is one and the sender supplied replyTo; if the send
			// fails, the error is logged and the message is dropped.
			if ((replyMessage != null) && (msg.replyTo != null)) {
	  			try {
	  				msg.replyTo.send(replyMessage);
	  			} catch (RemoteException e) {
	  				e.printStackTrace();
	  			}
			}
	  	}
	}
}
