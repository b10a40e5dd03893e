// Stand-in for the tuner's UPnP side (the tuner hardware can't be had): answers SSDP M-SEARCH on this
// machine and serves the tuner's device description over HTTP. The identity (model, friendlyName, serial,
// udn) is read from the stand-in tuner's data file (stubs/tuner/tuner-state.properties or -Dtuner.state).
package jp.quavirel.xit.wireless.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class UpnpTunerResponder implements Closeable {
    private final Properties identity = new Properties();
    private final HttpServer http;
    private final DatagramSocket ssdp;
    /** Number of M-SEARCH requests answered. */
    public volatile int answered;

    /**
     * Starts on 127.0.0.1 (SSDP on ssdpPort, 0 = any free port) and points the app's search setting
     * (UpnpDeviceSearchService's upnp.search.address / upnp.search.port) at it.
     */
    public static UpnpTunerResponder start(int ssdpPort) throws Exception {
        UpnpTunerResponder responder = new UpnpTunerResponder(InetAddress.getByName("127.0.0.1"), ssdpPort);
        System.setProperty("upnp.search.address", "127.0.0.1");
        System.setProperty("upnp.search.port", Integer.toString(responder.getSsdpPort()));
        return responder;
    }

    public UpnpTunerResponder(InetAddress address, int ssdpPort) throws Exception {
        identity.setProperty("model", "IST-BAUL201");
        identity.setProperty("friendlyName", "IST-BAUL201");
        identity.setProperty("serial", "0000000000");
        identity.setProperty("udn", "uuid:00000000-0000-0000-0000-000000000001");
        java.io.File file = new java.io.File(System.getProperty("tuner.state", "stubs/tuner/tuner-state.properties"));
        if (file.isFile()) {
            Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            try {
                identity.load(reader);
            } finally {
                reader.close();
            }
        }
        http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        http.createContext("/description.xml", exchange -> {
            byte[] body = description().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(address, ssdpPort));
        Thread thread = new Thread(this::serve, "ssdp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public String getLocation() {
        InetSocketAddress a = http.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/description.xml";
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<URLBase>" + getLocation().replace("/description.xml", "/") + "</URLBase>\n"
                + "<device>\n<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>\n"
                + "<friendlyName>" + identity.getProperty("friendlyName") + "</friendlyName>\n"
                + "<manufacturer>stand-in</manufacturer>\n<manufacturerURL>http://127.0.0.1/</manufacturerURL>\n"
                + "<modelName>" + identity.getProperty("model") + "</modelName>\n"
                + "<serialNumber>" + identity.getProperty("serial") + "</serialNumber>\n"
                + "<UDN>" + identity.getProperty("udn") + "</UDN>\n</device>\n</root>\n";
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                String st = null;
                for (String line : request.split("\r\n")) {
                    if (line.toUpperCase().startsWith("ST:")) {
                        st = line.substring(3).trim();
                    }
                }
                // Only ssdp:all, upnp:rootdevice and the udn get a reply, and MAN is not checked;
                // under the UPnP device architecture a device also answers its own device type,
                // sends one reply per target for ssdp:all, and waits a random delay up to MX.
                if (!request.startsWith("M-SEARCH") || st == null
                        || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(identity.getProperty("udn")))) {
                    continue;
                }
                String response = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getLocation()
                        + "\r\nSERVER: Linux/1.0 UPnP/1.0 stand-in/1.0\r\nST: " + st + "\r\nUSN: "
                        + identity.getProperty("udn") + "::upnp:rootdevice\r\n\r\n";
                byte[] bytes = response.getBytes(StandardCharsets.US_ASCII);
                answered++; // counted first: the app may act on the answer before this thread runs again
                ssdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a bad packet: keep serving until closed
            }
        }
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }
}
