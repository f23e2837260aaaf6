/*
 * Stand-in for the operator's update server (not the app's code): HTTP on loopback.
 * GET /update.xml answers the update description the app reads (version, app_major_ver,
 * app_minor_ver, url_update, text_popup) for the version it was given at start, or for the
 * version offered through the control interface (offer) to the requests whose User-Agent holds a
 * given text, and GET /vvm-update.apk serves the package file url_update points at: the file given
 * at start, or else a small placeholder (a few bytes, not an installable package).
 */
package platformstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class UpdateServer {

    private final HttpServer server;
    private final String defaultXml;
    /** Update XML by User-Agent text, set through the control interface. */
    private final Map<String, String> offers = new ConcurrentHashMap<>();

    UpdateServer(int port, int versionCode, String versionName, byte[] apk) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        defaultXml = xml(versionCode, versionName);
        server.createContext("/update.xml", ex -> {
            String agent = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
            String xml = offers.entrySet().stream().filter(e -> agent.contains(e.getKey())).map(Map.Entry::getValue)
                    .findFirst().orElse(defaultXml);
            Http.reply(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/vvm-update.apk", ex -> Http.reply(ex, 200, "application/vnd.android.package-archive", apk));
        server.start();
    }

    /** From now on the requests whose User-Agent contains agent get this version; a null version withdraws it. */
    void offer(String agent, String versionCode, String versionName) {
        if (versionCode == null) {
            offers.remove(agent);
        } else if (versionName == null) {
            throw new IllegalArgumentException("Give name with version");
        } else {
            offers.put(agent, xml(Integer.parseInt(versionCode), versionName));
        }
    }

    private String xml(int versionCode, String versionName) {
        String[] parts = versionName.split("\\.");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>"
                + "<version>" + versionCode + "</version>"
                + "<app_major_ver>" + parts[0] + "</app_major_ver>"
                + "<app_minor_ver>" + (parts.length > 1 ? parts[1] : "0") + "</app_minor_ver>"
                + "<url_update>http://127.0.0.1:" + server.getAddress().getPort() + "/vvm-update.apk</url_update>"
                + "<text_popup>Version " + versionName + " (" + versionCode + ") is available.</text_popup>"
                + "</update>\n";
    }
}
