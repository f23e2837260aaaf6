/*
 * Stand-in for the operator's voicemail platform (not the app's code): its subscribers and their
 * states, the SMS it exchanges with phones, voicemail deposit, and the work behind its own IMAP
 * commands. The mailboxes themselves are kept by GreenMail (a served package).
 *
 * A subscriber is known by the last nine digits of its number (digits only), so "+15551234567",
 * "15551234567" and "5551234567" (or "+33612345678" and "0612345678") are one subscriber.
 * Speech-to-text cannot be had here: a "transcription" is a plain sentence made from the
 * message's caller and duration.
 */
package platformstub;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.imap.commands.IdRange;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.activation.DataHandler;
import jakarta.mail.BodyPart;
import jakarta.mail.Flags;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Platform {

    /** P: provisioned, service off; N: activated, tutorial not closed; R: ready. */
    enum State { P, N, R }

    static final String DOMAIN = "vvm.invalid";
    static final String INBOX = "INBOX";
    static final String GREETINGS = "Greetings";
    static final String TRASH = "Trash";
    static final String GREETING_ON = "$CNS-Greeting-On";
    private static final String PREFIX = "//VVM:";
    private static final String DEFAULT_PIN = "1234";
    private static final int PIN_MIN = 4;
    private static final int PIN_MAX = 8;

    static final class Subscriber {
        final String user;
        final String password;
        final GreenMailUser mail;
        volatile State state;
        volatile String pin = DEFAULT_PIN;
        volatile long quotaKb;

        Subscriber(String user, String password, GreenMailUser mail, State state, long quotaKb) {
            this.user = user;
            this.password = password;
            this.mail = mail;
            this.state = state;
            this.quotaKb = quotaKb;
        }
    }

    private final GreenMail greenMail;
    private final String number;
    private final long defaultQuotaKb;
    private final Session session = Session.getInstance(new Properties());
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Subscriber> subscribers = new ConcurrentHashMap<>();
    private final Map<String, List<String>> outbox = new ConcurrentHashMap<>();
    volatile int imapPort;

    Platform(GreenMail greenMail, String number, long defaultQuotaKb) {
        this.greenMail = greenMail;
        this.number = number;
        this.defaultQuotaKb = defaultQuotaKb;
    }

    static String key(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    String number() {
        return number;
    }

    Subscriber find(String number) {
        return subscribers.get(key(number));
    }

    /** Creates the subscriber's account (Inbox, Greetings, Trash) when the number is new. */
    synchronized Subscriber provision(String phone, State state) throws Exception {
        Subscriber s = find(phone);
        if (s == null) {
            String user = phone.replaceAll("[^0-9]", "");
            if (user.isEmpty()) {
                throw new IllegalArgumentException("no digits in number " + phone);
            }
            String password = Long.toString(Math.abs(random.nextLong()), 36);
            ImapHostManager host = greenMail.getManagers().getImapHostManager();
            GreenMailUser mail;
            // UIDVALIDITY counts seconds: retry until Inbox and Trash were made in the same one,
            // so the app does not remap UIDs when it lists both.
            while (true) {
                mail = greenMail.setUser(user + "@" + DOMAIN, user, password);
                host.createMailbox(mail, GREETINGS);
                host.createMailbox(mail, TRASH);
                if (host.getInbox(mail).getUidValidity() == host.getFolder(mail, TRASH).getUidValidity()) {
                    break;
                }
                greenMail.getUserManager().deleteUser(mail);
            }
            // The app takes a UID to name one message in Inbox and Trash alike (it looks a UID the
            // Inbox lacks up in Trash), so both folders are numbered from one sequence.
            Field next = Class.forName("com.icegreen.greenmail.store.HierarchicalFolder").getDeclaredField("nextUid");
            next.setAccessible(true);
            next.set(host.getFolder(mail, TRASH), next.get(host.getInbox(mail)));
            s = new Subscriber(user, password, mail, state, defaultQuotaKb);
            subscribers.put(key(phone), s);
        }
        s.state = state;
        return s;
    }

    // ---- SMS side

    /** Handles an SMS a phone sent to the platform's number; false when the body is not one it knows. */
    boolean receiveSms(String from, String body) throws Exception {
        if ("STATUS".equals(body)) {
            // nothing to change: the answer tells the current state
        } else if (body.startsWith("Activate:")) {
            activate(from);
        } else if (body.startsWith("Deactivate:")) {
            deactivate(from);
        } else {
            return false;
        }
        queueStatus(from);
        return true;
    }

    /** Activation subscribes a number the platform did not know; an active subscriber stays as it is. */
    void activate(String phone) throws Exception {
        Subscriber s = find(phone);
        if (s == null) {
            provision(phone, State.N);
        } else if (s.state == State.P) {
            s.state = State.N;
        }
    }

    /** False for a number the platform does not know. */
    boolean deactivate(String phone) {
        Subscriber s = find(phone);
        if (s != null) {
            s.state = State.P;
        }
        return s != null;
    }

    void queueStatus(String phone) {
        Subscriber s = find(phone);
        String body = s == null
                ? PREFIX + "STATUS:st=U;rc=0;dn=" + number
                : PREFIX + "STATUS:st=" + s.state + ";rc=0;srv=127.0.0.1;ipt=" + imapPort + ";u=" + s.user
                        + ";pw=" + s.password + ";dn=" + number + ";g_len=60;vs_len=10;pw_len=" + PIN_MIN + "-"
                        + PIN_MAX + ";vtc=D;vt=1";
        queue(phone, body);
    }

    private void queue(String phone, String body) {
        List<String> list = outbox.computeIfAbsent(key(phone), k -> new ArrayList<>());
        synchronized (list) {
            list.add(body);
        }
    }

    /** Returns and removes the SMS bodies queued for a phone, oldest first. */
    List<String> collect(String phone) {
        List<String> list = outbox.getOrDefault(key(phone), new ArrayList<>());
        synchronized (list) {
            List<String> out = new ArrayList<>(list);
            list.clear();
            return out;
        }
    }

    /** Only an activated client gets the platform's notifications. */
    private void notify(Subscriber s, String body) {
        if (s.state != State.P) {
            queue(s.user, body);
        }
    }

    /**
     * $CNS-Greeting-On was stored on the greetings of an IMAP sequence set (or UID set): an OMTP
     * platform keeps one greeting active, so it clears the keyword from the subscriber's others.
     */
    void greetingActivated(String user, String set, boolean uid) throws Exception {
        Subscriber s = find(user);
        if (s == null) {
            return;
        }
        List<IdRange> on = IdRange.parseRangeSequence(set);
        MailFolder folder = greenMail.getManagers().getImapHostManager().getFolder(s.mail, GREETINGS);
        for (StoredMessage m : folder.getMessages()) {
            long id = uid ? m.getUid() : folder.getMsn(m.getUid());
            if (m.getFlags().contains(GREETING_ON) && on.stream().noneMatch(r -> r.includes(id))) {
                folder.setFlags(new Flags(GREETING_ON), false, m.getUid(), null, false);
            }
        }
    }

    void greetingsChanged(String user) {
        Subscriber s = find(user);
        if (s != null) {
            notify(s, PREFIX + "SYNC:ev=GU");
        }
    }

    // ---- voicemail

    /** Stores a voicemail in the subscriber's Inbox and queues its SYNC SMS; returns {uid, Message-ID}. */
    String[] deposit(Subscriber s, String caller, int duration, byte[] audio) throws Exception {
        String id = "<" + UUID.randomUUID() + "@" + DOMAIN + ">";
        Date date = new Date();
        MimeMessage m = new MimeMessage(session) {
            @Override
            protected void updateMessageID() throws MessagingException {
                setHeader("Message-ID", id);
            }
        };
        if (!caller.isEmpty()) {
            m.setHeader("From", caller + "@" + DOMAIN);
        }
        m.setSentDate(date);
        m.setSubject("Voice message from " + (caller.isEmpty() ? "an unknown caller" : caller));
        m.setHeader("Message-Context", "voice-message");
        m.setHeader("Content-Duration", Integer.toString(duration));
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(audio, "audio/amr")));
        part.setHeader("Content-Type", "audio/amr");
        part.setHeader("Content-Transfer-Encoding", "base64");
        part.setDisposition(Part.ATTACHMENT);
        part.setFileName(id.substring(1, id.indexOf('@')) + ".amr");
        m.setContent(new MimeMultipart("mixed", part));
        m.saveChanges();
        MailFolder inbox = greenMail.getManagers().getImapHostManager().getInbox(s.mail);
        long uid = inbox.appendMessage(m, new Flags(), date);
        notify(s, PREFIX + "SYNC:ev=NM;id=" + uid + ";c=" + inbox.getUnseenCount() + ";t=v;s=" + caller
                + ";dt=" + new SimpleDateFormat("dd/MM/yyyy HH:mm Z").format(date) + ";l=" + duration);
        return new String[] {Long.toString(uid), id};
    }

    /**
     * Stores the voicemail again with a text part, same Message-ID and flags, under a new UID,
     * and expunges the old one. Returns null, or the reason it could not.
     */
    String transcribe(Subscriber s, String folderName, long uid) throws Exception {
        MailFolder folder = folderName == null ? null
                : greenMail.getManagers().getImapHostManager().getFolder(s.mail, folderName);
        StoredMessage old = folder == null ? null : folder.getMessage(uid);
        if (old == null) {
            return "No message with this UID";
        }
        MimeMessage copy = new MimeMessage(old.getMimeMessage()) {
            @Override
            protected void updateMessageID() {
                // the copy keeps the voicemail's Message-ID
            }
        };
        if (!(copy.getContent() instanceof MimeMultipart)) {
            return "Not a voice message";
        }
        MimeMultipart parts = (MimeMultipart) copy.getContent();
        for (int i = 0; i < parts.getCount(); i++) {
            String[] type = parts.getBodyPart(i).getHeader("X-SwVvmg-Part-Type");
            if (type != null && "text".equalsIgnoreCase(type[0])) {
                return null; // already transcribed
            }
        }
        BodyPart text = new MimeBodyPart();
        String from = copy.getHeader("From", null);
        String duration = copy.getHeader("Content-Duration", null);
        text.setText("Voice message from " + (from == null ? "an unknown caller" : from.split("@")[0])
                + (duration == null ? "" : ", " + duration.trim() + " seconds long") + ".");
        text.setHeader("X-SwVvmg-Part-Type", "text");
        parts.addBodyPart(text);
        copy.setContent(parts);
        copy.saveChanges();
        Flags flags = old.getFlags();
        flags.remove(Flags.Flag.RECENT);
        folder.appendMessage(copy, flags, old.getReceivedDate());
        folder.setFlags(new Flags(Flags.Flag.DELETED), true, uid, null, false);
        folder.expunge(new IdRange[] {new IdRange(uid)});
        return null;
    }

    // ---- TUI PIN, tutorial, quota

    /** Returns null, or the reason the PIN was not changed. */
    String changePin(Subscriber s, String oldPin, String newPin) {
        if (oldPin == null || !oldPin.equals(s.pin)) {
            return "Wrong old PIN";
        }
        if (newPin == null || !newPin.matches("[0-9]{" + PIN_MIN + "," + PIN_MAX + "}")) {
            return "New PIN must have " + PIN_MIN + " to " + PIN_MAX + " digits";
        }
        s.pin = newPin;
        return null;
    }

    /** Returns null, or the reason the tutorial could not be closed. */
    String closeTutorial(Subscriber s) {
        if (s.state == State.P) {
            return "Service not activated";
        }
        s.state = State.R;
        // A changed provisioning status is told to the phone by a STATUS SMS.
        queueStatus(s.user);
        return null;
    }

    /** Sum of the sizes of the messages in all the subscriber's folders, in KB (rounded up). */
    long usageKb(Subscriber s) throws Exception {
        long bytes = 0;
        for (MailFolder f : greenMail.getManagers().getImapHostManager().listMailboxes(s.mail, "*")) {
            for (StoredMessage m : f.getMessages()) {
                bytes += m.getAttributes().getSize();
            }
        }
        return (bytes + 1023) / 1024;
    }
}
