/*
 * Drives the message and greeting synchronization end to end through the Subscriber rule: a test
 * provisions a mailbox, deposits or appends messages or sends a platform SMS, then waits for a
 * callback text from the service such as "triggerSynchronizationResult true". Between those steps
 * a test edits local state directly, through message rows, ServiceConfiguration parameters or the
 * greetings provider, to put the app into the case under test. The checks then read back the
 * stored rows, the sync-needed and try-count parameters, the IMAP flags of the server copy, and
 * the notifications held by the Robolectric NotificationManager shadow.
 */
package com.dormeren.vvmclient.android.service.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.ServerSocket;

import javax.mail.Flags;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.service.Subscriber;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.data.db.schema.DB;

/** The rules of the message and greeting synchronization, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationRulesTest {
    private static final String CALLER = "+15557654321";

    /**
     * JUnit applies this rule around each test and accepts it only on a public field; every test
     * reaches the mailbox, the phone and the service through the rule or its static accessors.
     */
    @Rule
    public final Subscriber subscriber = new Subscriber();

    /**
     * Returns null while no notification with this id is posted, which the quota test relies on
     * for the not-yet case.
     */
    private static Notification notification(int id) {
        return shadowOf(VVMApplication.getContext().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Sends the body from the configured destination_number, the sender whose SMS the app takes as
     * the platform's.
     */
    private void platformSms(String body) {
        subscriber.phone.receive(Subscriber.config().getParameter("destination_number"), body);
    }

    @Test
    public void quotaNotificationShowsOnceUsageReachesTheThreshold() throws Exception {
        // 10 KB mailbox, quota_threshold 0.8: about 4 KB used, then about 10 KB
        subscriber.provision("state=R&quota=10");
        subscriber.deposit(CALLER, 2, new byte[2000]);
        subscriber.await("triggerSynchronizationResult true");
        // With the 0.8 threshold of a 10 KB quota, the notification (id 19) needs about 8 KB, so
        // after the first deposit it must still be absent.
        assertNull(notification(19));
        subscriber.deposit(CALLER, 4, new byte[4000]);
        subscriber.await("triggerSynchronizationResult true");
        // The second deposit lifts usage past 8 KB, and the sync that follows posts the
        // notification.
        assertNotNull(notification(19));
    }

    @Test
    public void storedUidsAreRemappedByMessageIdWhenUidValidityChanges() throws Exception {
        subscriber.provision("state=R");
        String id = subscriber.deposit(CALLER, 3, "#!AMR\n".getBytes());
        subscriber.await("triggerSynchronizationResult true");
        // The UID and UIDVALIDITY stored by the first sync are the values the remap must restore.
        long uid = Subscriber.row(id).getMessageUId();
        int validity = Subscriber.config().getIntParameter("inbox_uidvalidity");

        // the row and the stored UIDVALIDITY are those of a mailbox the platform has since rebuilt
        Message row = Subscriber.row(id);
        // Shifting the UID by 100 makes the row point at no server message, and marking the row
        // READ leaves a local change that the sync has to push up.
        row.setMessageUId(uid + 100);
        row.setStatus(Message.Status.READ);
        row.updateInStorage();
        // Storing one less than the server's value makes the next sync see a changed UIDVALIDITY.
        Subscriber.config().setIntParameter("inbox_uidvalidity", validity - 1);
        Subscriber.service().triggerSynchronization(null);
        subscriber.await("triggerSynchronizationResult true");

        // The row is found again by its Message-ID and gets back the server's UID, and the
        // server's UIDVALIDITY is stored again.
        assertEquals(uid, Subscriber.row(id).getMessageUId());
        assertEquals(validity, Subscriber.config().getIntParameter("inbox_uidvalidity"));
        // remapped before the flags were compared, so the read went up in the same sync
        assertTrue(subscriber.flags("INBOX", id).contains(Flags.Flag.SEEN));
    }

    @Test
    public void voicemailWhoseAudioCannotBeReadIsNotStoredAsSynced() throws Exception {
        subscriber.provision("state=R");
        // an audio part in a transfer encoding that the phone does not know
        subscriber.append("INBOX", "Message-ID: <unreadable@vvm>\r\nFrom: 5557654321@vvm\r\n"
                + "Date: Thu, 17 Dec 2026 12:00:00 +0000\r\nMessage-Context: voice-message\r\nContent-Duration: 3\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: audio/amr\r\n"
                + "Content-Transfer-Encoding: x-unknown\r\nContent-Disposition: attachment; filename=vm.amr\r\n\r\n"
                + "#!AMR\r\n--b--\r\n");
        Subscriber.service().triggerSynchronization(null);
        // Syncing the unreadable message ends in a false result instead of a stored row.
        subscriber.await("triggerSynchronizationResult false");
        assertNull(Subscriber.row("<unreadable@vvm>"));
        // The sync-needed flag stays set, so a later sync fetches the message again.
        assertTrue(Subscriber.config().getBoolParameter(MainService.MSGSYNCNEED));
    }

    @Test
    public void greetingErrorNotificationComesAfterMaxGreetingUploadsFailedTries() throws Exception {
        subscriber.provision("state=R");
        // Offline, every greeting upload that a GU SMS starts fails.
        subscriber.phone.setNetwork(false);
        // Tries 1 and 2 only count GREETINGSYNCTRY up; the copy in expected gives the lambda a
        // final value of the changing loop variable.
        for (int tries = 1; tries < 3; tries++) {
            platformSms("//VVM:SYNC:ev=GU");
            final int expected = tries;
            subscriber.until("try " + tries, () -> Subscriber.config().getIntParameter(MainService.GREETINGSYNCTRY) == expected);
            assertNull(notification(29));
        }
        // The third failed try posts the greeting error notification (id 29) and resets the try
        // count to 0.
        platformSms("//VVM:SYNC:ev=GU");
        subscriber.until("the greeting error notification", () -> notification(29) != null);
        assertEquals(0, Subscriber.config().getIntParameter(MainService.GREETINGSYNCTRY));
    }

    @Test
    public void failedGreetingUploadOfASyncSetUpBeforeTheBindStaysPendingAndTheMessagesSync() throws Exception {
        // the greeting sync is set up before the app has bound the service, as when an SMS comes first
        GreetingHandling.getInstance(VVMApplication.getContext());
        // a recorded greeting whose file is gone
        ContentValues values = new ContentValues();
        // The row points at a file that is not on disk and has SERVER_ID 0 and the PENDING state,
        // so its upload must fail.
        values.put("FILE", Uri.fromFile(new File(DB.Greetings.STORAGE_FOLDER, "gone.amr")).toString());
        values.put("TYPE", Greeting.Type.CUSTOM_GREETING.value());
        values.put("SERVER_ID", 0);
        values.put("ACTIVE", Greeting.State.PENDING.value());
        VVMApplication.getContext().getContentResolver().insert(DB.Greetings.CONTENT_URI, values);
        subscriber.provision("state=R");
        // The failed upload leaves GREETINGSYNCNEED set for a later try.
        assertTrue(Subscriber.config().getBoolParameter(MainService.GREETINGSYNCNEED));
    }

    @Test
    public void unreachableServerGivesFalseAndKeepsTheFlagForTheNextTry() throws Exception {
        subscriber.provision("state=R");
        // Port 0 asks the system for a free port; closing the socket at once leaves a port where
        // connections are refused.
        ServerSocket socket = new ServerSocket(0);
        final int closed = socket.getLocalPort();
        socket.close();
        // A STATUS SMS from the platform moves the IMAP account of the app to that closed port.
        platformSms("//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;ipt=" + closed + ";u=someone;pw=secret");
        // Waits until the app has stored the new port before starting the sync.
        subscriber.until("the new port", () -> Subscriber.config().getIntParameter("imap_port") == closed);

        Subscriber.service().triggerSynchronization(null);
        // The false result carries an onError text, and MSGSYNCNEED stays true.
        assertTrue(subscriber.await("triggerSynchronizationResult false").toString().contains("onError"));
        assertTrue(Subscriber.config().getBoolParameter(MainService.MSGSYNCNEED));

        // the platform's next STATUS SMS brings the right account back; the kept flag makes it sync
        subscriber.phone.askStatus();
        // Waits for the sync that follows, which must now succeed.
        subscriber.await("triggerSynchronizationResult true");
    }
}
