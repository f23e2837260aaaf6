/*
 * Control interface of the platform stand-in (not the app's code): plain HTTP on loopback through
 * which the phone glue (launcher, tests) plays the mobile network and a caller. Parameters go in
 * the query string (or a form body); answers are text/plain.
 *   POST /sms/mo?from=PHONE&to=PLATFORM_NUMBER&body=TEXT   an SMS the phone sent to the platform
 *        200 "OK" | 400 unknown body | 404 "to" is not the platform's number
 *   GET  /sms/mt?to=PHONE   returns and removes the SMS queued for that phone, oldest first,
 *        one a line: "<originating number>\t<body>\n" (empty when none)
 *   POST /deposit?to=PHONE&from=CALLER&duration=SECONDS[&file=PATH]   a caller leaves a voicemail;
 *        the audio (AMR) is the request body unless file names it; from may be empty (anonymous)
 *        200 "uid=<uid>;id=<Message-ID>" | 400 | 404 unknown subscriber
 *   POST /provision?number=PHONE&state=P|N|R[&pin=PIN][&quota=KB]   sets up a subscriber (tests)
 *        200 "u=<IMAP user>;pw=<IMAP password>"
 *   POST /update?agent=TEXT[&version=CODE&name=X.Y.Z]   the update server offers that version to the
 *        requests whose User-Agent contains TEXT (all when empty); without version, withdraws it
 *        200 "OK" | 400
 */
package platformstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

final class ControlServer {

    private interface Handler {
        void handle(HttpExchange ex, Map<String, String> p) throws Exception;
    }

    private ControlServer() {
    }

    static HttpServer start(Platform platform, UpdateServer update, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route(server, "/sms/mo", (ex, p) -> {
            if (!Platform.key(p.get("to")).equals(Platform.key(platform.number()))) {
                Http.reply(ex, 404, "Not the platform's number " + platform.number());
            } else if (platform.receiveSms(p.getOrDefault("from", ""), p.getOrDefault("body", ""))) {
                Http.reply(ex, 200, "OK");
            } else {
                Http.reply(ex, 400, "Unknown SMS body");
            }
        });
        route(server, "/sms/mt", (ex, p) -> {
            StringBuilder out = new StringBuilder();
            for (String body : platform.collect(p.getOrDefault("to", ""))) {
                out.append(platform.number()).append('\t').append(body).append('\n');
            }
            Http.reply(ex, 200, out.toString());
        });
        route(server, "/deposit", (ex, p) -> {
            Platform.Subscriber s = platform.find(p.getOrDefault("to", ""));
            String file = p.get("file");
            byte[] audio = file != null ? Files.readAllBytes(Paths.get(file)) : ex.getRequestBody().readAllBytes();
            if (s == null) {
                Http.reply(ex, 404, "Unknown subscriber");
            } else if (audio.length == 0 || !p.getOrDefault("duration", "").matches("[0-9]+")) {
                Http.reply(ex, 400, "Give duration (seconds) and the audio (body or file)");
            } else {
                String[] r = platform.deposit(s, p.getOrDefault("from", ""), Integer.parseInt(p.get("duration")), audio);
                Http.reply(ex, 200, "uid=" + r[0] + ";id=" + r[1]);
            }
        });
        route(server, "/provision", (ex, p) -> {
            Platform.Subscriber s = platform.provision(p.getOrDefault("number", ""),
                    Platform.State.valueOf(p.getOrDefault("state", "P")));
            if (p.containsKey("pin")) {
                s.pin = p.get("pin");
            }
            if (p.containsKey("quota")) {
                s.quotaKb = Long.parseLong(p.get("quota"));
            }
            Http.reply(ex, 200, "u=" + s.user + ";pw=" + s.password);
        });
        route(server, "/update", (ex, p) -> {
            update.offer(p.getOrDefault("agent", ""), p.get("version"), p.get("name"));
            Http.reply(ex, 200, "OK");
        });
        server.start();
        return server;
    }

    private static void route(HttpServer server, String path, Handler h) {
        server.createContext(path, ex -> {
            try {
                h.handle(ex, Http.params(ex));
            } catch (Exception e) {
                Http.reply(ex, e instanceof IllegalArgumentException ? 400 : 500, e.toString());
            }
        });
    }
}
