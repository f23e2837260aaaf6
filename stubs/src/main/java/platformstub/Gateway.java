/*
 * Stand-in for the operator's activation gateway (not the app's code): HTTPS on loopback taking
 * the app's form POST (from, key=Activate|Deactivate, text). It (de)activates that subscriber on
 * the platform, queues the STATUS SMS for the number and answers 200. Its certificate is a
 * self-signed one for 127.0.0.1 (CN and IP SAN; DNS SAN localhost too, since httpclient's legacy
 * socket factory may check the reverse-resolved name) made once with the JDK's keytool; the trust
 * store written beside it is what the app's JVM gets through -Djavax.net.ssl.trustStore.
 */
package platformstub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Gateway {

    static final String PASSWORD = "changeit";

    private Gateway() {
    }

    static HttpsServer start(Platform platform, int port, File dir) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir)));
        server.createContext("/vvg", ex -> {
            Map<String, String> p = Http.params(ex);
            String from = p.getOrDefault("from", "");
            String key = p.getOrDefault("key", "");
            try {
                if (!"POST".equals(ex.getRequestMethod()) || Platform.key(from).isEmpty()) {
                    Http.reply(ex, 400, "POST from, key and text");
                } else if ("Activate".equals(key)) {
                    platform.activate(from);
                    platform.queueStatus(from);
                    Http.reply(ex, 200, "OK");
                } else if ("Deactivate".equals(key)) {
                    if (platform.deactivate(from)) {
                        platform.queueStatus(from);
                        Http.reply(ex, 200, "OK");
                    } else {
                        Http.reply(ex, 404, "Unknown subscriber");
                    }
                } else {
                    Http.reply(ex, 400, "key must be Activate or Deactivate");
                }
            } catch (Exception e) {
                Http.reply(ex, 500, e.toString());
            }
        });
        server.start();
        return server;
    }

    /** Makes the key pair once (kept for later runs) and writes the trust store that matches it. */
    private static SSLContext sslContext(File dir) throws Exception {
        File keys = new File(dir, "vvg-keystore.p12");
        dir.mkdirs();
        if (!keys.exists()) {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "vvg", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("vvg", ks.getCertificate("vvg"));
        File tmp = new File(dir, "vvg-truststore.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        Files.move(tmp.toPath(), trustStore(dir).toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static File trustStore(File dir) {
        return new File(dir, "vvg-truststore.p12");
    }
}
