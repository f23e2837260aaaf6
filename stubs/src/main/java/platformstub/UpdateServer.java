/*
 * Stand-in for the operator's update server (not the app's code): HTTP on loopback.
 * GET /update.xml answers the update description the app reads (version, app_major_ver,
 * app_minor_ver, url_update, text_popup) for the version it was given at start, and
 * GET /vvm-update.apk serves the package file url_update points at: the file given at start, or
 * else a small placeholder (a few bytes, not an installable package).
 */
package platformstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

final class UpdateServer {

    private UpdateServer() {
    }

    static HttpServer start(int port, int versionCode, String versionName, byte[] apk) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String[] parts = versionName.split("\\.");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>"
                + "<version>" + versionCode + "</version>"
                + "<app_major_ver>" + parts[0] + "</app_major_ver>"
                + "<app_minor_ver>" + (parts.length > 1 ? parts[1] : "0") + "</app_minor_ver>"
                + "<url_update>http://127.0.0.1:" + server.getAddress().getPort() + "/vvm-update.apk</url_update>"
                + "<text_popup>Version " + versionName + " (" + versionCode + ") is available.</text_popup>"
                + "</update>\n";
        server.createContext("/update.xml", ex -> Http.reply(ex, 200, "text/xml; charset=utf-8",
                xml.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/vvm-update.apk", ex -> Http.reply(ex, 200, "application/vnd.android.package-archive", apk));
        server.start();
        return server;
    }
}
