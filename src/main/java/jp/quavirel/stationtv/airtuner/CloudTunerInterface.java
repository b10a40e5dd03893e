/*
 * Wraps a native cloud tuner agent behind a lazily created singleton. The caller sets up the agent
 * with init, logs in with account and device identifiers, then can wait for presence and open
 * tunnels, and finally stops and terminates it. The three wait settings are plain fields read when
 * login, waitPresence and the tunnel methods run, so a setter only affects calls made after it.
 * The tunnel methods differ only in how many TunnelInfo entries they build and the port, entry and
 * crypto values put in each.
 */
package jp.quavirel.stationtv.airtuner;

import android.os.Build;

import jp.co.quavirel.AirTunerService.CloudLoginInfo;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.TunnelInfo;
import jp.quavirel.stationtv.util.LogHelper;

public class CloudTunerInterface {

	/**
	 * Set on the first getInstance call, which is also the only call that loads the two native
	 * libraries.
	 */
	private static CloudTunerInterface instance = null;
	/**
	 * Seconds, per the log text; passed to pxjfStart as its login wait.
	 */
	private int loginWaitTime = 60;
	/**
	 * Seconds; passed to pxjfWaitPresence.
	 */
	private int presenceInterval = 30;
	/**
	 * Seconds, starting at 0; passed to every pxjfOpenTunnels call.
	 */
	private int tunnelWaitTime = 0;

	private CloudTunerInterface(){

	}
	public static CloudTunerInterface getInstance(){
		if(instance == null) {
			instance = new CloudTunerInterface();
            System.loadLibrary( "pxjfagent" );
            System.loadLibrary( "pxjfandroid" );
        }

		return instance;
	}

	public int init(String setting_path){
		// A null settings path returns -1 without calling native code.
		if(setting_path == null) return -1;
		return pxjfInit(setting_path);
	}

	public void setLoginWaitTime(int waitTime){
		loginWaitTime = waitTime;
	}
	public void setPresenceInterval(int _presenceInterval){
		presenceInterval = _presenceInterval;
	}
	public void setTunnelWaitTime(int waitTime){
		tunnelWaitTime = waitTime;
	}

	public int login(String user_id, String password, String hsn, String ctrl_serial,
			String caHost, String caPort, byte[] localAddress)
	{
		String strLocalAddr = new String();

		for(int i = 0; i < localAddress.length; i++){
			if( i > 0 ) strLocalAddr += ".";
			int addr  = localAddress[i];
			if( addr < 0 ) addr += 256; // 符号なしの値に変換
			strLocalAddr += ""+addr;
		}

		String whiteAddrs[] = new String[1];

		// On these versions the whitelist gains a second, fixed entry after the local address.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			// Android7.0以降
			whiteAddrs = new String[2];
			whiteAddrs[1] = new String();
			whiteAddrs[1] = "noread_sys_class_net";
		}

		whiteAddrs[0] = new String();
		whiteAddrs[0] = strLocalAddr;

		CloudLoginInfo cloudLoginInfo = null;

		LogHelper.logWarn("CloudInterface", "waittime for login:" + loginWaitTime + "[s]"
				+", presence:" + presenceInterval + "[s]"
				+", open tunnel:" + tunnelWaitTime + "[s]");
		LogHelper.logWarn("CloudInterface", "before pxjfStart " + "user = " + user_id +  ", passwd = " + "****" +  ", id = " + hsn +
				", tuner_id = " + ctrl_serial + ", server = " + caHost + ", port = " + caPort +  ", whiteaddrs = " + whiteAddrs[0]);

		// fpaddrs is passed as null and level as 0.
		ReturnValue ret = pxjfStart(user_id, password, hsn, ctrl_serial, caHost, caPort, whiteAddrs, null, 0, loginWaitTime);

		// Returns -1 when native returns nothing, the native error code when it is nonzero, -4
		// when the agent reports a different local address from the one sent, and 0 otherwise; an
		// error of 0 with no login info also returns 0 through the else branch.
		if(ret == null) {
			LogHelper.logWarn("CloudInterface", "ret == null");
			return -1;
		}

		LogHelper.logWarn("CloudInterface", "after pxjfStart " + "ret = " + ret.getError() );

		Object obj = ret.getObject();
		// The returned object must be a CloudLoginInfo or null, or the cast throws.
		cloudLoginInfo = (CloudLoginInfo)obj;

		if(ret.getError() == 0 && cloudLoginInfo != null) {
			LogHelper.logWarn("CloudInterface", "local addrress:" + cloudLoginInfo.getLocalAddress());
			LogHelper.logWarn("CloudInterface", "remote address:" + cloudLoginInfo.getRemoteAddress());
			String strLocalAddress = cloudLoginInfo.getLocalAddress();
			if(strLocalAddress.compareTo(strLocalAddr) != 0) {
				LogHelper.logWarn("CloudInterface", "local address 不一致");
				return -4;
			}
		}
		else return ret.getError();

		return 0;
	}
	public int waitPresence()
	{
		return pxjfWaitPresence(presenceInterval);
	}

	public ReturnValue openDualTunnels(int portNumber)
	{
		// Both entries are identical: the same port as local and host port, entry 0 and crypto 3.
		TunnelInfo[] tunnelInfo = new TunnelInfo[2];

		tunnelInfo[0] = new TunnelInfo();
		tunnelInfo[0].setPort(portNumber);
		tunnelInfo[0].setHostPort(portNumber);
		tunnelInfo[0].setTunnelEntry(0);
		tunnelInfo[0].setTunnelCrypto(3);

		tunnelInfo[1] = new TunnelInfo();
		tunnelInfo[1].setPort(portNumber);
		tunnelInfo[1].setHostPort(portNumber);
		tunnelInfo[1].setTunnelEntry(0);
		tunnelInfo[1].setTunnelCrypto(3);

		return pxjfOpenTunnels(tunnelInfo, tunnelWaitTime);
	}

	public ReturnValue openSingleTunnel(int portNumber)
	{
		TunnelInfo[] tunnelInfo = new TunnelInfo[1];

		tunnelInfo[0] = new TunnelInfo();
		tunnelInfo[0].setPort(portNumber);
		tunnelInfo[0].setHostPort(portNumber);
		tunnelInfo[0].setTunnelEntry(0);
		// The single tunnel uses crypto 2 where the dual variant uses 3.
		tunnelInfo[0].setTunnelCrypto(2);

		return pxjfOpenTunnels(tunnelInfo, tunnelWaitTime);
	}

	public ReturnValue openTunnels(int dataPortNumber, int commandPortNumber, int conficatePortNumber)
	{
		TunnelInfo[] tunnelInfo;

		// A command port of 0 means no command tunnel, so two entries are built instead of three.
		if(commandPortNumber != 0) {
			tunnelInfo = new TunnelInfo[3];
		}
		else {
			tunnelInfo = new TunnelInfo[2];
		}

		for(int i = 0; i < tunnelInfo.length; i++){
			tunnelInfo[i] = new TunnelInfo();
		}

		int index = 0;

		// Entries go command (if any), data, then the third port with entry 1; ports (5000, 5001,
		// 6000) give 5001, 5000, 6000, and (5000, 0, 6000) give 5000, 6000.
		if(commandPortNumber != 0) {
			tunnelInfo[index].setPort(commandPortNumber);
			tunnelInfo[index].setHostPort(commandPortNumber);
			tunnelInfo[index].setTunnelEntry(0);
			tunnelInfo[index].setTunnelCrypto(2);
			index++;
		}

		tunnelInfo[index].setPort(dataPortNumber);
		tunnelInfo[index].setHostPort(dataPortNumber);
		tunnelInfo[index].setTunnelEntry(0);
		tunnelInfo[index].setTunnelCrypto(3);
		index++;

		tunnelInfo[index].setPort(conficatePortNumber);
		tunnelInfo[index].setHostPort(conficatePortNumber);
		tunnelInfo[index].setTunnelEntry(1);
		tunnelInfo[index].setTunnelCrypto(3);

		return pxjfOpenTunnels(tunnelInfo, tunnelWaitTime);
	}

	/**
	 * Returns the native agent's status code unchanged, as terminate does.
	 */
	public int stop(){
		return pxjfStop();
	}

	public int terminate(){
		return pxjfTerm();
	}

	/* native methods */
	private native int pxjfInit(String setting_path);
	/**
	 * Its ReturnValue carries the error code and the login info object that login reads.
	 */
	private native ReturnValue pxjfStart( String user_id, String password, String hsn, String ctrl_serial, String caHost,
			String caPort, String[] whiteaddrs, String[] fpaddrs, int level, int wait_login );
	private native int pxjfWaitPresence(int interval);
	private native ReturnValue pxjfOpenTunnels(TunnelInfo[] tunnelInfo, int wait_time);
	private native int pxjfStop();
	private native int pxjfTerm();

}
