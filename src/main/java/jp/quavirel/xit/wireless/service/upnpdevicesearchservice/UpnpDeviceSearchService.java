/*
 * Runs SSDP discovery of UPnP root devices for clients that talk to it through a Messenger.
 * Requests arrive on the main thread through handler. A start request closes any running search,
 * clears the shared result and runs search on a new thread. That thread sends one M-SEARCH,
 * fetches the description at each new LOCATION and adds it to result, then posts the finish reply
 * back to the main thread. result is locked on itself because both threads touch it. The volatile
 * socket field is how a stop or a newer search ends the current one.
 */
package jp.quavirel.xit.wireless.service.upnpdevicesearchservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.quavirel.xit.common.AppLogger;

/**
 * UPnP device search over SSDP, bound with the action DeviceModeConfig.getUpnpMessengerAction().
 * 1001 (arg1 = IPv4 address of the interface, first octet in the low byte; arg2 = search time in
 * seconds) searches from that interface and answers 1101; 1000 answers 1100 with the found devices
 * under "GET_DEVICE_LIST"; 1002 stops a running search.
 */
public class UpnpDeviceSearchService extends Service {
    private static final String TAG = "UpnpDeviceSearchService";

    /** Setting: where the M-SEARCH goes. Defaults to the SSDP group; runs and tests point it at this machine. */
    public static final String SEARCH_ADDRESS_PROPERTY = "upnp.search.address";
    public static final String SEARCH_PORT_PROPERTY = "upnp.search.port";

    /**
     * Cleared at each start, so a list request made during a search gets only the devices found so
     * far.
     */
    private final UpnpDeviceListResult result = new UpnpDeviceListResult();
    /**
     * Socket of the running search, or null; search keeps looping only while this still refers to
     * its own socket.
     */
    private volatile MulticastSocket socket;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1001:
                startSearch(msg.arg1, msg.arg2, msg.replyTo);
                break;
            case 1000:
                // The list is copied under the lock, so this reply's list doesn't grow while the
                // search thread keeps adding entries.
                Message reply = Message.obtain(null, 1100, 0, 0);
                Bundle data = new Bundle();
                synchronized (result) {
                    data.putParcelable("GET_DEVICE_LIST", copyOf(result));
                }
                reply.setData(data);
                send(msg.replyTo, reply);
                break;
            case 1002:
                stopSearch();
                break;
            }
        }
    };
    private final Messenger messenger = new Messenger(handler);

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        stopSearch();
        super.onDestroy();
    }

    private void startSearch(final int hostAddress, final int seconds, final Messenger replyTo) {
        // Stopping first sets socket to null, so the earlier thread's check under the lock fails
        // and it can't add entries to the new result.
        stopSearch();
        synchronized (result) {
            result.clear();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reports 0 on success and -1 when search throws, for example on a port setting
                // that isn't a number. A search ended by stopSearch still reports 0.
                int code = 0;
                try {
                    search(hostAddress, seconds);
                } catch (Exception e) {
                    AppLogger.logError(TAG, "search failed: " + e);
                    code = -1;
                }
                final Message reply = Message.obtain(null, 1101, code, 0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(replyTo, reply);
                    }
                });
            }
        }).start();
    }

    private void stopSearch() {
        // The field is cleared before closing, so the search thread treats the resulting
        // SocketException as a stop and not as an error.
        MulticastSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    /**
     * Sends one M-SEARCH and collects the answers for the given time. A search sent to a single
     * host (not a group) is a unicast search, which that host answers at once, so it ends with the
     * first answer.
     */
    private void search(int hostAddress, int seconds) throws Exception {
        InetAddress target = InetAddress.getByName(System.getProperty(SEARCH_ADDRESS_PROPERTY, "239.255.255.250"));
        int port = Integer.parseInt(System.getProperty(SEARCH_PORT_PROPERTY, "1900"));
        // Octets are taken from the low byte upward, so 0x04030201 gives 1.2.3.4. A value of 0
        // gives null, which InetSocketAddress binds to the wildcard address on a system-chosen
        // port.
        InetAddress local = hostAddress == 0 ? null : InetAddress.getByAddress(new byte[] {
                (byte) hostAddress, (byte) (hostAddress >> 8), (byte) (hostAddress >> 16), (byte) (hostAddress >> 24) });
        MulticastSocket s = new MulticastSocket(new InetSocketAddress(local, 0));
        socket = s;
        try {
            String host = target.getHostAddress() + ":" + port;
            // MX is sent only for multicast and is clamped to 1..5, so a search time of 0 sends MX
            // 1 and a search time of 10 sends MX 5.
            String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + host + "\r\nMAN: \"ssdp:discover\"\r\n"
                    + (target.isMulticastAddress() ? "MX: " + Math.min(Math.max(seconds, 1), 5) + "\r\n" : "")
                    + "ST: upnp:rootdevice\r\n\r\n";
            if (target.isMulticastAddress() && local != null) {
                s.setInterface(local);
            }
            byte[] bytes = request.getBytes("US-ASCII");
            s.send(new DatagramPacket(bytes, bytes.length, target, port));

            // A device may answer more than once, so a LOCATION already seen is skipped and each
            // description is fetched only once.
            Set<String> locations = new HashSet<String>();
            long end = System.currentTimeMillis() + seconds * 1000L;
            byte[] buffer = new byte[2048];
            while (socket == s) {
                long left = end - System.currentTimeMillis();
                // This check runs before setSoTimeout because a timeout of 0 would mean waiting
                // forever; a search time of 0 or less ends here without reading.
                if (left <= 0) {
                    break;
                }
                s.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(packet);
                } catch (SocketTimeoutException e) {
                    // No answer before the deadline ends the search normally.
                    break;
                }
                String location = header(new String(packet.getData(), 0, packet.getLength(), "UTF-8"), "LOCATION");
                if (location != null && locations.add(location)) {
                    UpnpDeviceListResult.UpnpDeviceEntry entry = null;
                    try {
                        // A description that can't be fetched or parsed is logged and skipped, and
                        // the search goes on.
                        entry = readDescription(location);
                    } catch (Exception e) {
                        AppLogger.logError(TAG, "description failed: " + location + " " + e);
                    }
                    synchronized (result) {
                        // Checked again under the lock, so a search stopped or replaced while
                        // fetching adds nothing. The index is the entry's position, 0 for the
                        // first.
                        if (entry != null && socket == s) {
                            entry.index = Integer.toString(result.getDeviceCount());
                            result.addEntry(entry);
                        }
                    }
                }
                // A unicast search ends after its first answer, even if that answer had no usable
                // LOCATION.
                if (!target.isMulticastAddress()) {
                    break;
                }
            }
        } catch (java.net.SocketException e) {
            // A socket closed by stopSearch or by a newer search is a normal end; any other socket
            // error is passed up as a failure.
            if (socket == s) {
                throw e;
            }
        } finally {
            s.close();
        }
    }

    private static String header(String response, String name) {
        // The status line has no colon and is skipped. Names match in any case, and the value
        // keeps its own colons, so "Location: a:b" gives "a:b".
        for (String line : response.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** Reads the device description at location: friendlyName, manufacturer, manufacturerURL, modelName, serialNumber, UDN, URLBase. */
    private static UpnpDeviceListResult.UpnpDeviceEntry readDescription(String location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        // Five-second limits on connecting and on reading bound how long one silent device holds
        // up the loop.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        Document document;
        InputStream in = connection.getInputStream();
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            in.close();
            connection.disconnect();
        }
        UpnpDeviceListResult.UpnpDeviceEntry entry = new UpnpDeviceListResult.UpnpDeviceEntry();
        // Each field is the trimmed text of the first element with that tag in document order, or
        // null when the tag is absent.
        entry.address = text(document, "friendlyName");
        entry.manufacturer = text(document, "manufacturer");
        entry.manufacturerUrl = text(document, "manufacturerURL");
        entry.modelName = text(document, "modelName");
        entry.serialNumber = text(document, "serialNumber");
        entry.udn = text(document, "UDN");
        entry.urlBase = text(document, "URLBase");
        if (entry.urlBase == null) {
            URL url = new URL(location);
            entry.urlBase = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/").toString();
        }
        entry.deviceUrl = location;
        return entry;
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static UpnpDeviceListResult copyOf(UpnpDeviceListResult list) {
        UpnpDeviceListResult copy = new UpnpDeviceListResult();
        for (UpnpDeviceListResult.UpnpDeviceEntry entry : list.getEntries()) {
            copy.addEntry(entry);
        }
        return copy;
    }

    private static void send(Messenger to, Message message) {
        // A request without replyTo gets no answer, and a failed send is only logged.
        if (to == null) {
            return;
        }
        try {
            to.send(message);
        } catch (RemoteException e) {
            AppLogger.logError(TAG, "reply failed: " + e);
        }
    }
}
