// Stand-in for the cloud agent libraries pxjfagent / pxjfandroid (CloudTunerInterface natives):
// a sign-in service on this machine. It logs the tuner's stored XMPP account in (TunerBox
// xmpp.* values; other credentials are refused) and opens the tunnels as local ports on
// 127.0.0.1.
package jp.co.quavirel.standin;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.quavirel.AirTunerService.CloudLoginInfo;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.TunnelInfo;
import jp.quavirel.stationtv.airtuner.CloudTunerInterface;

@Implements(CloudTunerInterface.class)
public class ShadowCloudTunerInterface {
    private boolean initialized;
    private boolean loggedIn;

    /** Needs the CA certificate file the app installed. */
    @Implementation
    protected int pxjfInit(String settingPath) {
        initialized = new File(settingPath).canRead();
        return initialized ? 0 : -1;
    }

    /** Login: -2 for a wrong account, -1 before init. */
    @Implementation
    protected ReturnValue pxjfStart(String userId, String password, String hsn, String ctrlSerial, String caHost,
            String caPort, String[] whiteAddrs, String[] fpAddrs, int level, int waitLogin) {
        TunerBox box = TunerBox.get();
        ReturnValue ret = new ReturnValue();
        if (!initialized) {
            ret.setError(-1);
            return ret;
        }
        if (!box.prop("xmpp.user").equals(userId) || !box.prop("xmpp.password").equals(password)) {
            ret.setError(-2);
            return ret;
        }
        loggedIn = true;
        CloudLoginInfo info = new CloudLoginInfo();
        info.setLocalAddress(whiteAddrs[0]);
        info.setRemoteAddress(caHost);
        TunerBox.set(ret, "object_", info);
        box.record("cloudLogin " + userId + " " + hsn);
        return ret;
    }

    /** The tuner is online whenever the agent is logged in. */
    @Implementation
    protected int pxjfWaitPresence(int interval) {
        return loggedIn ? 0 : -2;
    }

    @Implementation
    protected ReturnValue pxjfOpenTunnels(TunnelInfo[] tunnels, int waitTime) {
        ReturnValue ret = new ReturnValue();
        if (!loggedIn) {
            ret.setError(-1);
            return ret;
        }
        for (TunnelInfo tunnel : tunnels) {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                tunnel.setHostPort(socket.getLocalPort());
            } catch (Exception e) {
                ret.setError(-1);
                return ret;
            }
        }
        ret.setObjectArray(tunnels);
        TunerBox.get().record("openTunnels " + tunnels.length);
        return ret;
    }

    @Implementation
    protected int pxjfStop() {
        loggedIn = false;
        return 0;
    }

    @Implementation
    protected int pxjfTerm() {
        loggedIn = false;
        initialized = false;
        return 0;
    }
}
