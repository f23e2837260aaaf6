/*
 * Starts the stand-ins for the outside servers the app talks to (not the app's code), all on
 * loopback, in one process: the operator's voicemail platform (IMAP proxy in front of GreenMail,
 * its SMS side and a control interface for the phone glue), the activation gateway (HTTPS), the
 * licence server (always refuses) and the update server. Prints "platform stand-in ready" once
 * everything listens. Flags (defaults in brackets):
 *   --control-port [18080] --licence-port [18081] --update-port [18082] --gateway-port [18443]
 *   --imap-port [18143] --greenmail-port [a free one] --number [+15550100] (the platform's number)
 *   --quota-kb [10240] (mailbox limit per subscriber) --tls-dir [the folder of the stand-in's jar
 *   or classes, i.e. stubs/target] (gateway key store and vvg-truststore.p12, password changeit)
 *   --app-manifest [stubs/../src/main/AndroidManifest.xml] --update-version CODE
 *   --update-name NAME (default: the app's own, from its manifest) --offer-update (serve the
 *   app's version code + 1) --update-apk FILE (default: a small placeholder)
 */
package platformstub;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlatformStub {

    private PlatformStub() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
            boolean flag = args[i].equals("--offer-update");
            opt.put(args[i].substring(2), flag ? "true" : args[++i]);
        }
        File target = new File(PlatformStub.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParentFile();
        File tlsDir = new File(opt.getOrDefault("tls-dir", target.getPath()));

        String manifest = opt.containsKey("update-version") && opt.containsKey("update-name") ? ""
                : Files.readString(new File(opt.getOrDefault("app-manifest",
                        new File(target.getParentFile(), "../src/main/AndroidManifest.xml").getPath())).toPath());
        int versionCode = Integer.parseInt(opt.getOrDefault("update-version", attribute(manifest, "versionCode")));
        if (opt.containsKey("offer-update")) {
            versionCode++;
        }
        String versionName = opt.getOrDefault("update-name", attribute(manifest, "versionName"));
        byte[] apk = opt.containsKey("update-apk") ? Files.readAllBytes(new File(opt.get("update-apk")).toPath())
                : "placeholder update package\n".getBytes(StandardCharsets.US_ASCII);

        int greenMailPort = Integer.parseInt(opt.getOrDefault("greenmail-port", "0"));
        if (greenMailPort == 0) {
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                greenMailPort = s.getLocalPort();
            }
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(greenMailPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        greenMail.start();
        // keep idle client connections as a real server would (30 min autologout), not 30 s
        greenMail.getImap().setClientSocketTimeout(30 * 60 * 1000);

        Platform platform = new Platform(greenMail, opt.getOrDefault("number", "+15550100"),
                Long.parseLong(opt.getOrDefault("quota-kb", "10240")));
        ImapProxy proxy = new ImapProxy(platform, port(opt, "imap-port", 18143), greenMailPort);
        platform.imapPort = proxy.port();
        proxy.start();
        UpdateServer update = new UpdateServer(port(opt, "update-port", 18082), versionCode, versionName, apk);
        ControlServer.start(platform, update, port(opt, "control-port", 18080));
        LicenceServer.start(port(opt, "licence-port", 18081));
        Gateway.start(platform, port(opt, "gateway-port", 18443), tlsDir);

        System.out.println("platform stand-in ready: number " + platform.number() + ", IMAP 127.0.0.1:" + proxy.port()
                + " (GreenMail on " + greenMailPort + "), control " + port(opt, "control-port", 18080)
                + ", licence " + port(opt, "licence-port", 18081) + ", update " + port(opt, "update-port", 18082)
                + " (version " + versionCode + " " + versionName + "), gateway https " + port(opt, "gateway-port", 18443)
                + ", trust store " + Gateway.trustStore(tlsDir).getCanonicalPath() + " (password " + Gateway.PASSWORD + ")");
        System.out.flush();
    }

    private static int port(Map<String, String> opt, String name, int def) {
        return Integer.parseInt(opt.getOrDefault(name, Integer.toString(def)));
    }

    private static String attribute(String manifest, String name) {
        Matcher m = Pattern.compile("android:" + name + "=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) {
            throw new IllegalStateException("No android:" + name + " in the app's manifest");
        }
        return m.group(1);
    }
}
