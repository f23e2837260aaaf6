/*
 * Stand-in for the licence registration server (not the app's code): HTTP on loopback,
 * GET /license?sid=<IMSI>. It always refuses (403, body "REFUSED"), never "OK", so no
 * registration ever succeeds against it.
 */
package platformstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

final class LicenceServer {

    private LicenceServer() {
    }

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/license", ex -> Http.reply(ex, 403, "REFUSED"));
        server.start();
        return server;
    }
}
