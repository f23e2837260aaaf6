/*
 * Stand-in for the voicemail platform's IMAP front end (not the app's code): a line proxy on
 * loopback in front of GreenMail, which does the ordinary IMAP work. It answers the platform's own
 * commands XCHANGE_TUI_PWD, XCLOSE_NUT, XTRANSCRIBE_ and GETQUOTAROOT itself and passes every other
 * byte through, literals ({n} and {n+}) by count. It learns the logged-in user from LOGIN or
 * AUTHENTICATE and the selected folder from the backend's tagged OK, and tells the platform when
 * the subscriber's greetings change (APPEND to Greetings, STORE or EXPUNGE there); a greeting
 * given $CNS-Greeting-On takes it from the others.
 */
package platformstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImapProxy {

    private static final Pattern LITERAL = Pattern.compile("\\{(\\d+)(\\+?)\\}$");
    private static final Set<String> OWN = Set.of("XCHANGE_TUI_PWD", "XCLOSE_NUT", "XTRANSCRIBE_", "GETQUOTAROOT");

    private final Platform platform;
    private final int backendPort;
    private final ServerSocket server;

    ImapProxy(Platform platform, int port, int backendPort) throws IOException {
        this.platform = platform;
        this.backendPort = backendPort;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    int port() {
        return server.getLocalPort();
    }

    void start() {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    Connection c = new Connection(client, new Socket(InetAddress.getLoopbackAddress(), backendPort));
                    new Thread(c::fromClient, "imap-client").start();
                    new Thread(c::fromBackend, "imap-backend").start();
                } catch (IOException e) {
                    System.err.println("IMAP proxy: " + e);
                }
            }
        }, "imap-proxy");
        t.setDaemon(true);
        t.start();
    }

    private static String text(byte[] line) {
        String s = new String(line, StandardCharsets.ISO_8859_1);
        return s.endsWith("\r\n") ? s.substring(0, s.length() - 2) : s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
    }

    /** One line with its CRLF, or null at the end of the stream. */
    private static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            b.write(c);
            if (c == '\n') {
                break;
            }
        }
        return c == -1 && b.size() == 0 ? null : b.toByteArray();
    }

    private static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] data = in.readNBytes(n);
        if (data.length < n) {
            throw new EOFException();
        }
        return data;
    }

    /** Splits command text into atoms and quoted strings (quotes removed). */
    private static void words(String s, List<String> out) {
        StringBuilder w = null;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') {
                StringBuilder q = new StringBuilder();
                for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                    q.append(s.charAt(i) == '\\' && i + 1 < s.length() ? s.charAt(++i) : s.charAt(i));
                }
                out.add(q.toString());
            } else if (ch == ' ') {
                if (w != null) {
                    out.add(w.toString());
                }
                w = null;
            } else {
                w = w == null ? new StringBuilder() : w;
                w.append(ch);
            }
        }
        if (w != null) {
            out.add(w.toString());
        }
    }

    private static String folder(String name) {
        return "INBOX".equalsIgnoreCase(name) ? Platform.INBOX : name;
    }

    private final class Connection {
        private final Socket client;
        private final Socket backend;
        private final InputStream cin;
        private final OutputStream cout;
        private final InputStream bin;
        private final OutputStream bout;
        /** Commands passed to the backend whose tagged answer matters: tag to words (tag, command, args...). */
        private final Map<String, List<String>> pending = new ConcurrentHashMap<>();
        private volatile String user;
        private volatile String selected;
        private volatile String authTag;
        private volatile String authUser;
        private final Object literalLock = new Object();
        private String literalTag;
        private Boolean literalGo;

        Connection(Socket client, Socket backend) throws IOException {
            this.client = client;
            this.backend = backend;
            cin = new BufferedInputStream(client.getInputStream());
            cout = client.getOutputStream();
            bin = new BufferedInputStream(backend.getInputStream());
            bout = backend.getOutputStream();
        }

        private void close() {
            try {
                client.close();
                backend.close();
            } catch (IOException ignored) {
                // already gone
            }
        }

        private void toClient(String s) throws IOException {
            synchronized (cout) {
                cout.write((s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                cout.flush();
            }
        }

        void fromClient() {
            try {
                byte[] line;
                while ((line = readLine(cin)) != null) {
                    String text = text(line);
                    if (authTag != null) {
                        // a SASL answer line of a running AUTHENTICATE
                        saslUser(text);
                        bout.write(line);
                        bout.flush();
                        continue;
                    }
                    List<String> words = new ArrayList<>();
                    words(text.split("[{]")[0], words);
                    if (words.size() < 2) { // not a command (e.g. IDLE's DONE)
                        bout.write(line);
                        bout.flush();
                        continue;
                    }
                    String tag = words.get(0);
                    String command = words.get(1).toUpperCase();
                    boolean own = OWN.contains(command);
                    words.clear();
                    if (command.equals("AUTHENTICATE")) {
                        authUser = null;
                        authTag = tag;
                    }
                    // Gather the whole command, its literals included, passing it on piece by piece.
                    while (true) {
                        Matcher m = LITERAL.matcher(text);
                        boolean literal = m.find();
                        words(literal ? text.substring(0, m.start()) : text, words);
                        boolean sync = literal && m.group(2).isEmpty();
                        if (!own) {
                            pending.put(tag, List.copyOf(words));
                        }
                        if (command.equals("AUTHENTICATE") && words.size() > 3) {
                            saslUser(words.get(3)); // initial response
                        }
                        if (own && sync) {
                            toClient("+ Ready for literal data");
                        } else if (!own && !(sync ? continued(tag, line) : write(line))) {
                            break; // the backend refused the command before its literal
                        }
                        if (!literal) {
                            break;
                        }
                        byte[] data = readBytes(cin, Integer.parseInt(m.group(1)));
                        words.add(data.length <= 1024 ? new String(data, StandardCharsets.ISO_8859_1) : "");
                        if (!own) {
                            write(data);
                        }
                        line = readLine(cin);
                        if (line == null) {
                            throw new EOFException();
                        }
                        text = text(line);
                    }
                    if (own) {
                        answer(tag, command, words.subList(2, words.size()));
                    }
                }
            } catch (IOException e) {
                // connection ends
            } finally {
                close();
            }
        }

        private boolean write(byte[] data) throws IOException {
            bout.write(data);
            bout.flush();
            return true;
        }

        /** Passes on a line ending in a synchronizing literal; true once the backend asks for the literal. */
        private boolean continued(String tag, byte[] line) throws IOException {
            synchronized (literalLock) {
                literalTag = tag;
                literalGo = null;
            }
            write(line);
            synchronized (literalLock) {
                try {
                    while (literalGo == null) {
                        literalLock.wait();
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                literalTag = null;
                return literalGo;
            }
        }

        private void saslUser(String base64) {
            try {
                String s = new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
                if (s.startsWith("user=")) { // XOAUTH2
                    authUser = s.substring(5, s.indexOf('\u0001'));
                } else { // PLAIN: authzid NUL authcid NUL password
                    authUser = s.split("\u0000", -1)[1];
                }
            } catch (RuntimeException e) {
                // not an answer that names a user (or a "*" cancel)
            }
        }

        void fromBackend() {
            try {
                byte[] line;
                while ((line = readLine(bin)) != null) {
                    String text = text(line);
                    synchronized (literalLock) {
                        if (literalTag != null && literalGo == null
                                && (text.startsWith("+") || text.startsWith(literalTag + " "))) {
                            literalGo = text.startsWith("+");
                            literalLock.notifyAll();
                        }
                    }
                    synchronized (cout) {
                        completed(text);
                        cout.write(line);
                        Matcher m = LITERAL.matcher(text);
                        while (m.find()) {
                            cout.write(readBytes(bin, Integer.parseInt(m.group(1))));
                            line = readLine(bin);
                            if (line == null) {
                                throw new EOFException();
                            }
                            cout.write(line);
                            m = LITERAL.matcher(text(line));
                        }
                        cout.flush();
                    }
                }
            } catch (IOException e) {
                // connection ends
            } finally {
                synchronized (literalLock) {
                    literalGo = false;
                    literalLock.notifyAll();
                }
                close();
            }
        }

        /** Notes the effect of a command the backend has completed, before the client sees it. */
        private void completed(String text) {
            String[] head = text.split(" ", 3);
            if (head.length < 2 || head[0].equals("*") || head[0].equals("+")) {
                return;
            }
            List<String> words = pending.remove(head[0]);
            if (head[0].equals(authTag)) {
                authTag = null;
            }
            if (words == null) {
                return;
            }
            boolean ok = head[1].equalsIgnoreCase("OK");
            String command = words.get(1).toUpperCase();
            String arg = words.size() > 2 ? words.get(2) : "";
            if (command.equals("SELECT") || command.equals("EXAMINE")) {
                selected = ok ? folder(arg) : null;
            } else if (!ok) {
                return;
            } else if (command.equals("LOGIN")) {
                user = arg;
            } else if (command.equals("AUTHENTICATE")) {
                user = authUser;
            } else if (command.equals("CLOSE") || command.equals("UNSELECT")) {
                selected = null;
            } else if (user != null && (command.equals("APPEND") && Platform.GREETINGS.equals(arg)
                    || Platform.GREETINGS.equals(selected) && (command.equals("STORE") || command.equals("EXPUNGE")
                            || command.equals("UID") && arg.toUpperCase().matches("STORE|EXPUNGE")))) {
                boolean uid = command.equals("UID");
                if ((uid || command.equals("STORE")) && words.size() > (uid ? 4 : 3) && String.join(" ", words)
                        .toUpperCase().matches(".*\\+FLAGS.*" + Pattern.quote(Platform.GREETING_ON.toUpperCase()) + ".*")) {
                    try {
                        platform.greetingActivated(user, words.get(uid ? 3 : 2), uid);
                    } catch (Exception e) {
                        System.err.println("IMAP proxy: greeting activation: " + e);
                    }
                }
                platform.greetingsChanged(user);
            }
        }

        private void answer(String tag, String command, List<String> args) throws IOException {
            Platform.Subscriber s = user == null ? null : platform.find(user);
            if (s == null) {
                toClient(tag + " NO " + command + " needs a logged-in subscriber");
                return;
            }
            String error;
            try {
                error = run(s, command, args);
            } catch (Exception e) {
                error = "Platform error " + e;
            }
            if (error != null) {
                toClient("* " + (command.equals("XTRANSCRIBE_") ? "CNS4 " : "CNS1 ") + error);
                toClient(tag + " NO " + command + " failed");
            } else {
                toClient(tag + " OK " + command + " completed");
            }
        }

        /** Carries out one of the platform's own commands; returns null, or why it failed. */
        private String run(Platform.Subscriber s, String command, List<String> args) throws Exception {
            switch (command) {
                case "XCHANGE_TUI_PWD": {
                    String newPin = null;
                    String oldPin = null;
                    for (String a : args) {
                        if (a.startsWith("PWD=")) {
                            newPin = a.substring(4);
                        } else if (a.startsWith("OLD_PWD=")) {
                            oldPin = a.substring(8);
                        }
                    }
                    return platform.changePin(s, oldPin, newPin);
                }
                case "XCLOSE_NUT":
                    return platform.closeTutorial(s);
                case "XTRANSCRIBE_": {
                    String uid = args.isEmpty() ? "" : args.get(0);
                    return uid.matches("UID=[0-9]+")
                            ? platform.transcribe(s, selected, Long.parseLong(uid.substring(4)))
                            : "Missing UID";
                }
                default: { // GETQUOTAROOT
                    String root = "\"" + s.user + "\"";
                    toClient("* QUOTAROOT \"" + (args.isEmpty() ? "" : args.get(0)) + "\" " + root);
                    toClient("* QUOTA " + root + " (STORAGE " + platform.usageKb(s) + " " + s.quotaKb + ")");
                    return null;
                }
            }
        }
    }
}
