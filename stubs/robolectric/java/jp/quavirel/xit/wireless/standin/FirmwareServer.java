// Stand-in for the maker's firmware and help server (can't be had): serves on this machine, at the
// address the app's URL settings (R.string.fw*_url*, help_url*) point at (http://127.0.0.1:18080),
// the firmware information, the firmware image and the help pages.
//   /firmware/<dir>/and           260-byte header: bytes 4.. the image path ("/<version>"), bytes 68-70 the version
//   /firmware/<dir>/<version>/data the image
//   /firmware/<model>/info.json   {"URL": image address, "VERSION": version} (tuners updated straight from the net)
//   /help/<page>.html             the help page
package jp.quavirel.xit.wireless.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirmwareServer implements Closeable {
    public static final int PORT = 18080;

    private final HttpServer http;
    private final int major, minor, revision;
    /** Paths served, in order. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<String>());

    /** Serves firmware version major.minor.revision on 127.0.0.1:PORT. */
    public FirmwareServer(int major, int minor, int revision) throws IOException {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String version() {
        return major + "." + minor + "." + revision;
    }

    /**
     * The image for this version, in the layout the app checks: bytes 52-54 the version, bytes 32-51 the
     * SHA-1 of bytes 52-331; the rest deterministic filler, so a download can be compared.
     */
    public byte[] image() {
        byte[] image = new byte[64 * 1024];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31 + major * 7 + minor * 3 + revision);
        }
        image[52] = (byte) major;
        image[53] = (byte) minor;
        image[54] = (byte) revision;
        try {
            java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
            sha1.update(image, 52, 280);
            System.arraycopy(sha1.digest(), 0, image, 32, 20);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return image;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        served.add(path);
        String[] p = path.split("/");
        byte[] body = null;
        String type = "application/octet-stream";
        if (p.length == 4 && p[1].equals("firmware") && p[3].equals("and")) {
            body = new byte[260];
            byte[] name = ("/" + version()).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, body, 4, name.length);
            body[68] = (byte) major;
            body[69] = (byte) minor;
            body[70] = (byte) revision;
        } else if (p.length == 5 && p[1].equals("firmware") && p[3].equals(version()) && p[4].equals("data")) {
            body = image();
        } else if (p.length == 4 && p[1].equals("firmware") && p[3].equals("info.json")) {
            body = ("{\"URL\":\"http://127.0.0.1:" + PORT + "/firmware/" + p[2] + "/" + version() + "/data\",\"VERSION\":\""
                    + version() + "\"}").getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (p.length == 3 && p[1].equals("help")) {
            body = ("<html><head><meta charset=\"utf-8\"><title>ヘルプ</title></head><body><h1>ヘルプ</h1><p>" + p[2]
                    + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
