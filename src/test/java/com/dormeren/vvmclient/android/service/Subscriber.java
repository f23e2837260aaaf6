package com.dormeren.vvmclient.android.service;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.MessageIDTerm;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.MessageListItem;
import com.dormeren.vvmclient.data.db.schema.DB;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Test glue (a rule) for MainService's jobs against the platform stand-in: a PlatformPhone and its
 * subscriber, set up on the platform and made known to the app by the platform's STATUS SMS; the
 * events the service reports to this registered callback ("onSyncEnd", "triggerSynchronizationResult
 * true", ...); and the subscriber's mailbox as another IMAP client (JavaMail 1.4.7) sees it.
 */
public class Subscriber extends MainServiceCallback implements TestRule {
    public interface Check {
        boolean ok() throws Exception;
    }

    public PlatformPhone phone;
    private String mUser;
    private String mPassword;
    private final List<String> mEvents = new ArrayList<String>();
    private Store mStore;

    /** Each test gets a new phone (a new line number, hence a new subscriber) and its shutdown. */
    @Override
    public Statement apply(final Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                phone = new PlatformPhone();
                try {
                    test.evaluate();
                } finally {
                    settle();
                    if (mStore != null) {
                        mStore.close();
                    }
                    phone.shutDown();
                }
            }
        };
    }

    /**
     * Sets up the subscriber on the platform (query of the stand-in's /provision, e.g. "state=R" or
     * "state=R&quota=12") and makes it known to the app by the platform's STATUS SMS.
     */
    public void provision(String query) throws Exception {
        String account = PlatformPhone.control("POST", "/provision?number=" + enc(phone.number) + "&" + query, null);
        mUser = account.replaceAll("^u=([^;]*);.*$", "$1").trim();
        mPassword = account.replaceAll("^.*;pw=", "").trim();
        until("service bound", () -> VVMApplication.getIService() != null);
        VVMApplication.getIService().registerToServiceUpdates(this);
        phone.askStatus();
        await(query.contains("state=R") ? "triggerSynchronizationResult true" : "onStdGreetingSyncEnd");
    }

    /** A caller leaves a voicemail; answers its Message-ID. */
    public String deposit(String caller, int seconds, byte[] amr) {
        return phone.deposit(caller, seconds, amr).replaceAll("^.*;id=", "").trim();
    }

    public static ServiceConfiguration config() {
        return VVMApplication.getServiceConfiguration();
    }

    public static IMainService service() {
        return VVMApplication.getIService();
    }

    /** The provider's row of a voicemail, or null. */
    public static com.dormeren.vvmclient.android.storage.Message row(String messageId) {
        Cursor c = VVMApplication.getContext().getContentResolver().query(DB.Messages.CONTENT_URI,
                MessageListItem.MESSAGE_QUERY_FIELDS, "MESSAGE_ID=?", new String[] { messageId }, null);
        try {
            return c.moveToFirst() ? com.dormeren.vvmclient.android.storage.Message.fromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    // ---- events

    private void event(String event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    /** Runs the phone until the event was reported; answers the events up to it, and forgets them. */
    public List<String> await(final String event) throws Exception {
        until(event, () -> {
            synchronized (mEvents) {
                return mEvents.contains(event);
            }
        });
        synchronized (mEvents) {
            List<String> seen = new ArrayList<String>(mEvents.subList(0, mEvents.indexOf(event) + 1));
            mEvents.subList(0, seen.size()).clear();
            return seen;
        }
    }

    public boolean reported(String event) {
        synchronized (mEvents) {
            return mEvents.contains(event);
        }
    }

    /** Runs the phone until the check holds. */
    public void until(String what, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !check.ok();) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + "; events " + mEvents);
            }
            phone.run(100);
        }
    }

    /** Runs the phone until the platform's SMS are in and no sync is pending or running. */
    public void quiet() throws Exception {
        phone.run(1000);
        until("no pending sync", () -> !config().getBoolParameter(MainService.MSGSYNCNEED)
                && !config().getBoolParameter(MainService.GREETINGSYNCNEED));
        settle();
    }

    /** Waits until the service's thread has done the work queued on it. */
    public static void settle() throws Exception {
        MainService service = VVMApplication.getService();
        if (service != null) {
            Field looper = MainService.class.getDeclaredField("mLooper");
            looper.setAccessible(true);
            CountDownLatch done = new CountDownLatch(1);
            new Handler((Looper) looper.get(service)).post(done::countDown);
            done.await(120, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onError(String error) {
        event("onError " + error);
    }

    @Override
    public void onSyncStart() {
        event("onSyncStart");
    }

    @Override
    public void onSyncEnd() {
        event("onSyncEnd");
    }

    @Override
    public void onStdGreetingSyncEnd() {
        event("onStdGreetingSyncEnd");
    }

    @Override
    public void triggerSynchronizationResult(boolean result) {
        event("triggerSynchronizationResult " + result);
    }

    @Override
    public void closeNUTResult(boolean result) {
        event("closeNUTResult " + result);
    }

    @Override
    public void updatePasswordResult(boolean result) {
        event("updatePasswordResult " + result);
    }

    @Override
    public void onGetTranscriptionEnd(boolean result) {
        event("onGetTranscriptionEnd " + result);
    }

    // ---- the mailbox on the platform

    private Store mailbox() throws MessagingException {
        if (mStore == null) {
            mStore = Session.getInstance(new Properties()).getStore("imap");
            mStore.connect(config().getParameter("imap_server"), config().getIntParameter("imap_port"), mUser, mPassword);
        }
        return mStore;
    }

    /** The flags of the message with this Message-ID in a folder, or null when it is not there. */
    public Flags flags(String folder, String messageId) throws MessagingException {
        Folder f = mailbox().getFolder(folder);
        f.open(Folder.READ_ONLY);
        try {
            Message[] found = f.search(new MessageIDTerm(messageId));
            return found.length == 0 ? null : found[0].getFlags();
        } finally {
            f.close(false);
        }
    }

    /** Another client (the phone's voicemail menu) marks the message seen. */
    public void markSeen(String folder, String messageId) throws MessagingException {
        Folder f = mailbox().getFolder(folder);
        f.open(Folder.READ_WRITE);
        f.search(new MessageIDTerm(messageId))[0].setFlag(Flags.Flag.SEEN, true);
        f.close(false);
    }

    /** A message, given as its text, that the platform files in a folder. */
    public void append(String folder, String message) throws MessagingException {
        mailbox().getFolder(folder).appendMessages(new Message[] {
                new MimeMessage(null, new ByteArrayInputStream(message.getBytes(StandardCharsets.US_ASCII))) });
    }

    /** A greeting recorded through the voicemail menu: type normal-greeting or voice-signature. */
    public void appendGreeting(String type, byte[] amr, boolean active) throws Exception {
        MimeBodyPart audio = new MimeBodyPart();
        audio.setDataHandler(new DataHandler(new ByteArrayDataSource(amr, "audio/amr")));
        audio.setDisposition(MimeBodyPart.ATTACHMENT);
        audio.setFileName("greeting.amr");
        MimeMessage m = new MimeMessage((Session) null);
        m.setHeader("X-CNS-Greeting-Type", type);
        MimeMultipart parts = new MimeMultipart();
        parts.addBodyPart(audio);
        m.setContent(parts);
        m.setFlags(new Flags("$CNS-Greeting-On"), active);
        Folder f = mailbox().getFolder("Greetings");
        f.appendMessages(new Message[] { m });
    }

    /** The greetings on the platform, each "<X-CNS-Greeting-Type> on|off <audio size>". */
    public List<String> greetings() throws Exception {
        Folder f = mailbox().getFolder("Greetings");
        f.open(Folder.READ_ONLY);
        List<String> out = new ArrayList<String>();
        for (Message m : f.getMessages()) {
            MimeMultipart parts = (MimeMultipart) m.getContent();
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            parts.getBodyPart(0).getDataHandler().writeTo(audio);
            out.add(m.getHeader("X-CNS-Greeting-Type")[0] + (m.getFlags().contains("$CNS-Greeting-On") ? " on " : " off ")
                    + audio.size());
        }
        f.close(false);
        return out;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
