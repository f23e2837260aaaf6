/*
 * Drives the app's service through a PlatformPhone: setUp builds a new phone and waits for the
 * service, and tearDown shuts the phone down. The tests send the platform's STATUS and SYNC SMS
 * from the configured destination number, or call the service's interface, and then run the phone
 * until the service configuration shows the outcome, because the service does its work
 * asynchronously. The configuration object read in setUp is what every assertion checks, and
 * statusIs polls its provisioning_status.
 */
package com.dormeren.vvmclient.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.NotificationManager;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/** The platform's STATUS and SYNC SMS as the service handles them, and the activation change it asks for. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private PlatformPhone phone;
    private ServiceConfiguration sc;
    private String platform;

    @Before
    public void setUp() {
        phone = new PlatformPhone();
        // runUntil returns false on timeout, so asserting it here makes setup fail at once when
        // the service never starts, rather than each test failing later on a null configuration.
        assertTrue(phone.runUntil(() -> VVMApplication.getService() != null, 5000));
        sc = VVMApplication.getServiceConfiguration();
        // The SMS these tests send come from this number, as read from the service configuration.
        platform = sc.getParameter("destination_number");
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    private boolean statusIs(String status) {
        // Polls for up to 10 seconds and returns false rather than failing, so each caller asserts
        // the result itself.
        return phone.runUntil(() -> status.equals(sc.getParameter("provisioning_status")), 10000);
    }

    @Test
    public void statusSmsStoresTheAccountAndStartsTheSync() throws Exception {
        phone.provision("R");
        List<Boolean> syncs = new CopyOnWriteArrayList<>();
        // The callback is registered before updateStatus so that the sync result cannot be
        // reported before anyone is listening.
        VVMApplication.getIService().registerToServiceUpdates(new MainServiceCallback() {
            @Override
            public void triggerSynchronizationResult(boolean result) {
                syncs.add(result);
            }
        });
        SubscribingStatus.get().updateStatus();
        assertTrue(phone.runUntil(() -> !syncs.isEmpty(), 15000));
        assertEquals("READY", sc.getParameter("provisioning_status"));
        assertEquals("127.0.0.1", sc.getParameter("imap_server"));
        assertEquals(18143, sc.getIntParameter("imap_port"));
        assertEquals(phone.number.substring(1), sc.getParameter("imap_user"));
        assertFalse(sc.getParameter("imap_password").isEmpty());
        assertEquals(List.of(true), syncs);
    }

    @Test
    public void statusFieldsAreStoredAsTheirRulesSay() {
        // st=B is expected to become BLOCKED, and pw_len=5-7 to be split into a minimum of 5 and a
        // maximum of 7.
        phone.receive(platform, "//VVM:STATUS:st=B;pw_len=5-7;vtc=A");
        assertTrue(statusIs("BLOCKED"));
        assertEquals(5, sc.getIntParameter("tui_pwd_min_length"));
        assertEquals(7, sc.getIntParameter("tui_pwd_max_length"));
        assertEquals("A", sc.getParameter("vtc"));
        // No vt: the default of the setting, in the form the reader takes.
        assertTrue(VVMApplication.getConfiguration().isDisplayTextMessage());

        // An unknown st leaves the status, a pw_len without "-" the lengths, a blank vtc the vtc.
        phone.receive(platform, "//VVM:STATUS:st=X;pw_len=6;vtc= ;vt=0");
        // The status must not change, so it cannot be waited on; the test waits for vt=0 of the
        // second SMS to be stored and then checks that the other fields kept their old values.
        assertTrue(phone.runUntil(() -> "0".equals(sc.getParameter("vt")), 10000));
        assertEquals("BLOCKED", sc.getParameter("provisioning_status"));
        assertEquals(5, sc.getIntParameter("tui_pwd_min_length"));
        assertEquals(7, sc.getIntParameter("tui_pwd_max_length"));
        assertEquals("A", sc.getParameter("vtc"));
    }

    @Test
    public void syncSmsAddsThePartialMessageOrFlagsTheSync() {
        phone.provision("R");
        phone.setNetwork(false); // SMS still arrive; the download waits for data
        phone.deposit("+15557654321", 7, new byte[] { '#', '!', 'A', 'M', 'R', '\n', 0x3C });
        NotificationManager notifications = VVMApplication.getContext().getSystemService(NotificationManager.class);
        // The provider is read only after notification 14 has been posted.
        assertTrue(phone.runUntil(() -> shadowOf(notifications).getNotification(14) != null, 10000));
        // With data off, only what the SYNC SMS carries is stored: one row with sender, duration 7
        // and SYNC 1.
        try (Cursor row = VVMApplication.getContext().getContentResolver().query(DB.Messages.CONTENT_URI,
                new String[] { "SENDER", "DURATION", "SYNC" }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("+15557654321", row.getString(0));
            assertEquals(7, row.getInt(1));
            assertEquals(1, row.getInt(2));
            assertEquals(1, row.getCount());
        }
        // The download that could not run is kept as a pending message sync.
        assertTrue(sc.getBoolParameter(MainService.MSGSYNCNEED));

        // Cleared first, so that the wait below proves the MBU event set it again.
        sc.setBoolParameter(MainService.MSGSYNCNEED, false);
        phone.receive(platform, "//VVM:SYNC:ev=MBU");
        assertTrue(phone.runUntil(() -> sc.getBoolParameter(MainService.MSGSYNCNEED), 10000));
        // MBU raises only the message flag; GU then raises the greeting flag.
        assertFalse(sc.getBoolParameter(MainService.GREETINGSYNCNEED));
        phone.receive(platform, "//VVM:SYNC:ev=GU");
        assertTrue(phone.runUntil(() -> sc.getBoolParameter(MainService.GREETINGSYNCNEED), 10000));
    }

    @Test
    public void activationChangeGoesToThePlatformAndBack() throws Exception {
        phone.provision("R");
        // Forced to READY so that the change starts from an activated line.
        sc.setParameter("provisioning_status", "READY");
        List<Boolean> results = new CopyOnWriteArrayList<>();
        MainServiceCallback callback = new MainServiceCallback() {
            @Override
            public void changeActivationStatusResult(boolean result) {
                results.add(result);
            }
        };
        // As the settings screen asks for it.
        VVMPreferences.getInstance(VVMApplication.getContext()).put(VVMPreferences.PREFERENCE_KEY_ONGOING_ACTIVATION_CHANGE, true);
        // Deactivation is expected to lead to PROVISIONED and activation to NEW, each reported
        // with a true result, in that order.
        VVMApplication.getIService().changeActivationStatus(callback, false);
        assertTrue(statusIs("PROVISIONED"));
        VVMApplication.getIService().changeActivationStatus(callback, true);
        assertTrue(statusIs("NEW"));
        assertEquals(List.of(true, true), results);
    }
}
