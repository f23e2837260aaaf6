/*
 * Checks each error notification the service raises, identified by its id: PIN change (28),
 * greeting (29), transcription (30), storage full (27) and quota (19). Provisioning, waiting and
 * notification lookup come from the static helpers of NewMessageNotificationTest. assertError
 * checks the text, the auto-cancel flag and the BootStrap tap target of each notification.
 */
package com.dormeren.vvmclient.android.service.notification;

import static com.dormeren.vvmclient.android.service.notification.NewMessageNotificationTest.AMR;
import static com.dormeren.vvmclient.android.service.notification.NewMessageNotificationTest.CALLER;
import static com.dormeren.vvmclient.android.service.notification.NewMessageNotificationTest.await;
import static com.dormeren.vvmclient.android.service.notification.NewMessageNotificationTest.readySubscriber;
import static com.dormeren.vvmclient.android.service.notification.NewMessageNotificationTest.shown;
import static com.dormeren.vvmclient.android.service.notification.NewMessageNotificationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Environment;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.BootStrap;

/** The error notifications, each raised by the service part that meets the error. */
@RunWith(RobolectricTestRunner.class)
public class ErrorNotificationTest {
    private final PlatformPhone phone = new PlatformPhone();

    @After
    public void tearDown() {
        // Shuts the phone down after every test.
        phone.shutDown();
    }

    /** Shown with its text; a tap opens the app and clears it. */
    private static void assertError(int id, int textId) {
        // text returns null when no notification has this id, so this check also fails when the
        // notification is missing.
        assertEquals(VVMApplication.getContext().getString(textId), text(id));
        Notification n = shown(id);
        // FLAG_AUTO_CANCEL makes a tap remove the notification.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The saved Intent of the content PendingIntent must start BootStrap.
        assertEquals(BootStrap.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pinTranscriptionAndGreetingFailuresOffline() throws RemoteException {
        readySubscriber(phone, 10240);
        phone.setNetwork(false);
        // Lets the service notice the lost network before the calls below.
        phone.run(200);
        IMainService service = VVMApplication.getIService();
        // A PIN change from 1234 to 5678 cannot reach the platform and raises id 28; the
        // transcription request for message 1 raises id 30.
        service.updatePassword(null, "1234", "5678");
        service.getTranscription(null, 1);
        // Each refresh tries the greetings twice; the third failed try gives up with the notification.
        VVMApplication.getServiceConfiguration().setBoolParameter(MainService.GREETINGSYNCNEED, true);
        service.triggerSynchronization(null);
        service.triggerSynchronization(null);
        // All three notifications are raised asynchronously, so the test polls until every one is
        // posted.
        await(phone, () -> shown(28) != null && shown(29) != null && shown(30) != null);
        assertError(28, R.string.service_error_in_pinchange);
        assertError(29, R.string.service_error_in_greeting);
        assertError(30, R.string.service_error_in_V2T);
    }

    @Test
    public void quotaNotificationFollowsTheMailboxUsage() {
        // The first 1024-byte deposit fills the 1 KB quota and raises the quota notification.
        readySubscriber(phone, 1);
        phone.deposit(CALLER, 7, new byte[1024]);
        await(phone, () -> shown(19) != null);
        assertError(19, R.string.notification_quota);

        // Provisioning again with 10240 KB and syncing a new message brings usage back under the
        // threshold, and the notification is removed.
        readySubscriber(phone, 10240);
        phone.deposit(CALLER, 3, AMR);
        await(phone, () -> shown(19) == null);
        // Lets the remaining work settle before the phone is shut down.
        phone.run(500);
    }

    @Test
    public void fullStorageStopsTheDownloadWithTheStorageNotification() {
        readySubscriber(phone, 10240);
        // Registers the storage directory with 2^20 blocks and no free or available blocks, so the
        // download finds no room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
        phone.deposit(CALLER, 7, AMR);
        await(phone, () -> shown(27) != null);
        assertError(27, R.string.service_error_storage_full);
        // count(null) counts every message row; no row is stored.
        assertEquals(0, NewMessageNotificationTest.count(null));
    }
}
