/*
 * Follows the new-message notification (id 14) from a deposit on the platform to the screen its
 * tap opens. The file also provides static helpers that the other notification and service tests
 * share: readySubscriber provisions the phone's number on the platform and copies the returned
 * IMAP account into ServiceConfiguration, await advances the phone until a condition holds, and
 * shown and text read a posted notification back. Each test starts from a ready subscriber with a
 * 10240 KB quota, deposits voicemails, and checks the notification's text, sound, defaults, count
 * and tap target. Where a case needs it, preferences change between deposits.
 */
package com.dormeren.vvmclient.android.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.AppStartTest;
import com.dormeren.vvmclient.android.ui.activity.MessageDetailFragment;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/** The new-message notification, from the platform's SYNC SMS to the screen its tap opens. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageNotificationTest {
    /**
     * Public so the other tests deposit messages from, and match, the same sender.
     */
    public static final String CALLER = "+15557654321";
    /**
     * The bytes start with the six-byte header #!AMR plus a newline, so the deposit carries an AMR
     * audio file.
     */
    public static final byte[] AMR = "#!AMR\n<voice>".getBytes(StandardCharsets.US_ASCII);
    private static final int NEW_MSG_ID = 14;
    private final PlatformPhone phone = new PlatformPhone();

    @Before
    public void setUp() {
        readySubscriber(phone, 10240);
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    /** This phone's subscriber is READY on the platform and the app holds the IMAP account a STATUS SMS gives. */
    public static void readySubscriber(PlatformPhone phone, int quotaKb) {
        // The number is URL-encoded because its leading + would otherwise be read as a space in
        // the query; the trimmed answer holds the account as u=...;pw=....
        String account = PlatformPhone.control("POST", "/provision?state=R&quota=" + quotaKb + "&number="
                + URLEncoder.encode(phone.number, StandardCharsets.UTF_8), null).trim();
        AppStartTest.storeReadySubscriber();
        ServiceConfiguration sc = VVMApplication.getServiceConfiguration();
        sc.setParameter("imap_server", "127.0.0.1");
        // Points the app at the local IMAP server on its fixed port.
        sc.setIntParameter("imap_port", 18143);
        // For an answer such as u=abc;pw=xyz the captured group keeps abc; any text before the
        // first u= would stay in front of it.
        sc.setParameter("imap_user", account.replaceAll("u=([^;]*);.*", "$1"));
        // The greedy .* drops everything up to the last ;pw=, so u=abc;pw=xyz gives xyz.
        sc.setParameter("imap_password", account.replaceAll(".*;pw=", ""));
    }

    /** Runs the phone until the condition holds (at most 30 s). */
    public static void await(Phone phone, BooleanSupplier condition) {
        // The deadline is wall-clock time, 30 s from the call; each round runs the phone for 200
        // ms and then checks the condition again.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
            phone.run(200);
        }
        // Checked once more, so a timeout fails here while the condition is still false.
        assertTrue(condition.getAsBoolean());
    }

    public static Notification shown(int id) {
        return shadowOf(VVMApplication.getContext().getSystemService(NotificationManager.class)).getNotification(id);
    }

    public static String text(int id) {
        Notification n = shown(id);
        // String.valueOf turns a missing EXTRA_TEXT into the text "null" instead of null; only a
        // missing notification gives null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String string(int id, Object arg) {
        return VVMApplication.getContext().getString(id, arg);
    }

    @Test
    public void offlineDepositShowsDownloadingThenTheTimeOutAndSyncsWhenTheNetworkIsBack() {
        String one = string(R.string.notification_one_unread_message, CALLER);
        phone.setNetwork(false);
        phone.deposit(CALLER, 7, AMR);
        // Offline, the notification shows the one-unread text wrapped in the downloading text and
        // plays no sound.
        await(phone, () -> string(R.string.notification_downloading, one).equals(text(NEW_MSG_ID)));
        assertNull(shown(NEW_MSG_ID).sound);

        // Advancing the main looper by two minutes fires the download timeout; after that the text
        // says the download failed and the default sound is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(string(R.string.notification_download_failed, one), text(NEW_MSG_ID));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, shown(NEW_MSG_ID).sound);

        phone.setNetwork(true);
        // The connectivity broadcast tells the app the network is back; the sync that follows
        // leaves the plain one-unread text.
        VVMApplication.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(phone, () -> one.equals(text(NEW_MSG_ID)));
    }

    @Test
    public void oneUnreadNamesTheCallerAndOpensItsDetail() {
        phone.deposit(CALLER, 7, AMR);
        await(phone, () -> string(R.string.notification_one_unread_message, CALLER).equals(text(NEW_MSG_ID)));
        Notification n = shown(NEW_MSG_ID);
        // One message gives number 1, lights and vibration from the defaults, the default sound
        // and an LED on-time of 300 ms.
        assertEquals(1, n.number);
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, n.defaults);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
        assertEquals(300, n.ledOnMS);

        tap(n);
        // The tap leaves the top activity showing a MessageDetailFragment for the deposited
        // message, and the notification is gone.
        Fragment detail = ((FragmentActivity) phone.top()).getSupportFragmentManager()
                .findFragmentById(R.id.message_detail_fragment_container);
        assertTrue(String.valueOf(detail), detail instanceof MessageDetailFragment);
        assertEquals(CALLER, ((Message) detail.getArguments().getSerializable("MESSAGE_OBJ")).getSender());
        assertNull(shown(NEW_MSG_ID));
    }

    @Test
    public void severalUnreadShowTheirCountAndOpenTheMainScreen() {
        phone.deposit(CALLER, 7, AMR);
        await(phone, () -> string(R.string.notification_one_unread_message, CALLER).equals(text(NEW_MSG_ID)));
        // Vibration and LED are switched off before the second deposit, so the updated
        // notification is built without them.
        VVMPreferences.getInstance(VVMApplication.getContext()).put(
                VVMApplication.getContext().getString(R.string.settings_key_notification_vibrate), false);
        VVMPreferences.getInstance(VVMApplication.getContext()).put(
                VVMApplication.getContext().getString(R.string.settings_key_notification_led), false);
        phone.deposit("+15550001111", 3, AMR);
        await(phone, () -> string(R.string.notification_multiple_unread_messages, 2).equals(text(NEW_MSG_ID)));
        Notification n = shown(NEW_MSG_ID);
        // Two unread messages give the count 2, no defaults and no LED on-time.
        assertEquals(2, n.number);
        assertEquals(0, n.defaults);
        assertEquals(0, n.ledOnMS);

        tap(n);
        // With two unread messages the tap opens NavigationActivityManager with no detail
        // fragment.
        assertTrue(String.valueOf(phone.top()), phone.top() instanceof NavigationActivityManager);
        assertNull(((FragmentActivity) phone.top()).getSupportFragmentManager()
                .findFragmentById(R.id.message_detail_fragment_container));
    }

    @Test
    public void notificationsOffPostNothing() {
        VVMPreferences.getInstance(VVMApplication.getContext()).put(
                VVMApplication.getContext().getString(R.string.settings_key_enable_notifications), false);
        phone.deposit(CALLER, 7, AMR);
        // Waits until one message row matches SYNC=0, then runs the phone 500 ms more so that a
        // notification would have had time to appear.
        await(phone, () -> count("SYNC=0") == 1);
        phone.run(500);
        assertNull(shown(NEW_MSG_ID));
    }

    /** The user taps the notification. */
    private void tap(Notification n) {
        try {
            // The checked CanceledException is rethrown unchecked, which fails the test.
            n.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        // Gives the activity that the tap starts 1.5 s of phone time to come up.
        phone.run(1500);
    }

    /** The number of message rows the selection gives. */
    static int count(String selection) {
        // A null selection counts every row and a null cursor gives -1; try-with-resources closes
        // the cursor and skips the close when the cursor is null.
        try (Cursor c = VVMApplication.getContext().getContentResolver().query(DB.Messages.CONTENT_URI, null, selection, null, null)) {
            return c == null ? -1 : c.getCount();
        }
    }
}
