package com.dormeren.vvmclient.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.mail.Flags;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.GreetingFileManager;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.data.db.schema.DB;

/** MainService's jobs with the voicemail platform, through the stand-in's IMAP and SMS. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {
    /** Audio as the recorder writes it: binary, so that JavaMail sends it in base64. */
    private static final byte[] AMR = { '#', '!', 'A', 'M', 'R', '\n', 0x3c, (byte) 0x91, 0x17, (byte) 0xb6, 0x66, 0x79, (byte) 0xe1 };
    /**
     * Sender of every deposit; it is checked against the row's sender and found again in the
     * transcription text.
     */
    private static final String CALLER = "+15557654321";

    /**
     * JUnit builds a new test instance for each test, so each test gets its own Subscriber and,
     * through the rule, its own phone.
     */
    @Rule
    public final Subscriber subscriber = new Subscriber();

    /** The network comes back: the service's next request, which carries the flags set before. */
    private void networkBack() {
        // A connectivity change broadcast, which the service takes as its cue to run the pending
        // syncs.
        VVMApplication.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Highest key in the provider, read before a deposit so the test can show the new row is the
     * next key: 4 before means 5 after.
     */
    private static long lastRowId() {
        Cursor c = VVMApplication.getContext().getContentResolver().query(DB.Messages.CONTENT_URI,
                new String[] { "MAX(_id)" }, null, null, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    @Test
    public void depositedVoicemailComesDownWithItsAudioAndServerReadState() throws Exception {
        subscriber.provision("state=R");
        long before = lastRowId();
        String id = subscriber.deposit(CALLER, 7, AMR);

        // await returns the events up to and including this one, so onSyncStart and onSyncEnd must
        // both be among them, the start first.
        List<String> events = subscriber.await("triggerSynchronizationResult true");
        assertTrue(events.toString(), -1 < events.indexOf("onSyncStart") && events.indexOf("onSyncStart") < events.indexOf("onSyncEnd"));
        Message row = Subscriber.row(id);
        // the partial row of the SYNC SMS is the one completed
        assertEquals(before + 1, row.getKey());
        assertEquals(CALLER, row.getSender());
        assertEquals(7, row.getDuration());
        assertEquals(Message.Status.UNREAD, row.getStatus());
        assertEquals(Message.SyncState.CLEAN, row.getSynchronizationState());
        // The file column holds a URI; reading its path back byte for byte shows the base64
        // attachment was decoded to the recorder's exact bytes.
        assertArrayEquals(AMR, Files.readAllBytes(new File(Uri.parse(row.getFile()).getPath()).toPath()));
        assertFalse(Subscriber.config().getBoolParameter(MainService.MSGSYNCNEED));

        // Another client marks the voicemail seen on the server; only the next sync brings the
        // READ status down to the row.
        subscriber.markSeen("INBOX", id);
        Subscriber.service().triggerSynchronization(null);
        subscriber.await("triggerSynchronizationResult true");
        assertEquals(Message.Status.READ, Subscriber.row(id).getStatus());
    }

    @Test
    public void readTrashAndDeleteInTheAppReachTheServer() throws Exception {
        subscriber.provision("state=R");
        final String read = subscriber.deposit(CALLER, 3, AMR);
        final String trashed = subscriber.deposit(CALLER, 4, AMR);
        final String deleted = subscriber.deposit(CALLER, 5, AMR);
        // All three rows must exist, and quiet must finish their syncs, before the app edits them,
        // or a running sync could overwrite the edits.
        subscriber.until("the three voicemails", () -> Subscriber.row(read) != null && Subscriber.row(trashed) != null
                && Subscriber.row(deleted) != null);
        subscriber.quiet();

        Message m = Subscriber.row(read);
        m.setStatus(Message.Status.READ);
        m.updateInStorage();
        m = Subscriber.row(trashed);
        m.setTag("trash");
        m.updateInStorage();
        Subscriber.row(deleted).deleteInStorage();
        // The edits only raise the sync flag; waiting for it before networkBack makes sure the
        // next request carries all three.
        subscriber.until("the sync flag", () -> Subscriber.config().getBoolParameter(MainService.MSGSYNCNEED));
        networkBack();
        // Polled as one condition: deleted gone from INBOX, trashed moved from INBOX to Trash, and
        // read carrying SEEN.
        subscriber.until("the changes on the server", () -> subscriber.flags("INBOX", deleted) == null
                && subscriber.flags("Trash", trashed) != null && subscriber.flags("INBOX", trashed) == null
                && subscriber.flags("INBOX", read).contains(Flags.Flag.SEEN));
        subscriber.quiet();
        // After the sync the deleted voicemail's row is gone from the provider as well.
        assertNull(Subscriber.row(deleted));

        m = Subscriber.row(trashed);
        // Clearing the tag is expected to move the voicemail from Trash back to the Inbox.
        m.setTag(null);
        m.updateInStorage();
        subscriber.until("the sync flag", () -> Subscriber.config().getBoolParameter(MainService.MSGSYNCNEED));
        networkBack();
        subscriber.until("the voicemail back in the Inbox",
                () -> subscriber.flags("INBOX", trashed) != null && subscriber.flags("Trash", trashed) == null);
    }

    /**
     * The provider's greeting of this type, or null when there is none.
     */
    private static Greeting greeting(Greeting.Type type) {
        Cursor c = VVMApplication.getContext().getContentResolver().query(DB.Greetings.CONTENT_URI,
                GreetingManager.GREETING_QUERY_FIELDS, "TYPE=?", new String[] { String.valueOf(type.value()) }, null);
        try {
            return c.moveToFirst() ? Greeting.fromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void recordedGreetingIsUploadedAndActivatedAndServerGreetingsComeDown() throws Exception {
        subscriber.provision("state=R");
        // A voice-signature made active on the server is expected to come down as the
        // NAME_GREETING row, ACTIVE, with the same audio.
        subscriber.appendGreeting("voice-signature", AMR, true);
        subscriber.await("onStdGreetingSyncEnd");
        subscriber.quiet();
        Greeting name = greeting(Greeting.Type.NAME_GREETING);
        assertEquals(Greeting.State.ACTIVE, name.getState());
        assertArrayEquals(AMR, Files.readAllBytes(new File(Uri.parse(name.getFile()).getPath()).toPath()));

        // the user records a custom greeting and saves it
        byte[] recorded = Arrays.copyOf(AMR, 40);
        // The recording goes into the temp file of the custom type, and commitTempFile turns it
        // into the saved greeting and raises the greetings flag.
        GreetingFileManager files = new GreetingFileManager();
        files.setTempGreetingType(Greeting.Type.CUSTOM_GREETING);
        files.getTempFile().getParentFile().mkdirs();
        Files.write(files.getTempFile().toPath(), recorded);
        assertTrue(files.commitTempFile());
        subscriber.until("the greetings flag", () -> Subscriber.config().getBoolParameter(MainService.GREETINGSYNCNEED));
        networkBack();
        // The list follows the folder's order: the existing voice-signature, now off and 13 bytes
        // long, then the uploaded normal-greeting, on and 40 bytes long, since Arrays.copyOf pads
        // AMR with zeros.
        subscriber.until("the custom greeting active on the server", () -> subscriber.greetings().equals(
                Arrays.asList("voice-signature off " + AMR.length, "normal-greeting on " + recorded.length)));
        subscriber.until("the greeting rows", () -> greeting(Greeting.Type.CUSTOM_GREETING).getState() == Greeting.State.ACTIVE
                && greeting(Greeting.Type.NAME_GREETING).getState() == Greeting.State.INACTIVE);
        // A server id other than 0 shows the upload's server message was recorded on the row.
        assertTrue(greeting(Greeting.Type.CUSTOM_GREETING).getServerId() != 0);
        subscriber.quiet();

        // then switches back to the name greeting
        files.setTempGreetingType(Greeting.Type.NAME_GREETING);
        // switchActiveGreeting with the temp type set to NAME_GREETING is expected to make the
        // voice-signature active again and the normal-greeting inactive.
        assertTrue(GreetingManager.getInstance().switchActiveGreeting());
        subscriber.until("the greetings flag", () -> Subscriber.config().getBoolParameter(MainService.GREETINGSYNCNEED));
        networkBack();
        subscriber.until("the name greeting active on the server", () -> subscriber.greetings().equals(
                Arrays.asList("voice-signature on " + AMR.length, "normal-greeting off " + recorded.length)));
    }

    @Test
    public void closingTheTutorialMakesThePlatformAnswerReady() throws Exception {
        // With state=N, provision waits for onStdGreetingSyncEnd instead of a sync result, and the
        // status stored is NEW.
        subscriber.provision("state=N");
        assertEquals("NEW", Subscriber.config().getParameter("provisioning_status"));
        // After the tutorial is closed, askStatus makes the platform send a new STATUS SMS, which
        // is expected to carry READY.
        Subscriber.service().closeNUT(subscriber);
        subscriber.await("closeNUTResult true");
        subscriber.phone.askStatus();
        subscriber.until("READY", () -> "READY".equals(Subscriber.config().getParameter("provisioning_status")));
    }

    @Test
    public void pinChangeGivesItsResultAndARefusedOneTheErrorNotification() throws Exception {
        subscriber.provision("state=R");
        NotificationManager notifications = VVMApplication.getContext().getSystemService(NotificationManager.class);
        // The first change gives 1234 as the old PIN and succeeds, with no notification 28; the
        // second gives 1234 again after the PIN became 24680, is refused, and posts notification
        // 28.
        Subscriber.service().updatePassword(subscriber, "1234", "24680");
        subscriber.await("updatePasswordResult true");
        assertTrue(VVMApplication.getConfiguration().getPinCodeLastSetDate() > 0);
        assertNull(shadowOf(notifications).getNotification(28));

        Subscriber.service().updatePassword(subscriber, "1234", "13579");
        subscriber.await("updatePasswordResult false");
        assertNotNull(shadowOf(notifications).getNotification(28));
    }

    @Test
    public void requestedTranscriptionArrivesByTheNextSync() throws Exception {
        subscriber.provision("state=R");
        // Right after the download the row has no text; it is filled only after a transcription
        // request and the next sync.
        String id = subscriber.deposit(CALLER, 9, AMR);
        subscriber.await("triggerSynchronizationResult true");
        assertNull(Subscriber.row(id).getText());

        Subscriber.service().getTranscription(subscriber, Subscriber.row(id).getMessageUId());
        subscriber.await("onGetTranscriptionEnd true");
        Subscriber.service().triggerSynchronization(null);
        subscriber.await("triggerSynchronizationResult true");
        assertTrue(Subscriber.row(id).getText(), Subscriber.row(id).getText().contains(CALLER));

        NotificationManager notifications = VVMApplication.getContext().getSystemService(NotificationManager.class);
        // A message UID with no voicemail behind it gives a false result and notification 30.
        Subscriber.service().getTranscription(subscriber, 999999);
        subscriber.await("onGetTranscriptionEnd false");
        assertNotNull(shadowOf(notifications).getNotification(30));
    }
}
