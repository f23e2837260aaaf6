package com.dormeren.vvmclient.android.service.sms.legacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.SmsStore;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/** Legacy voicemail text SMS are taken out of the phone's SMS inbox when filtering is on. */
@RunWith(RobolectricTestRunner.class)
public class LegacySmsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutDown();
    }

    @Test
    public void legacyVoicemailSmsLeavesTheInboxAndOthersStay() {
        // Installed before any SMS arrives, so both texts land in the store that bodies reads.
        SmsStore store = SmsStore.install();
        VVMApplication.getServiceConfiguration().setParameter("legacy_filtering", "true");
        String legacy = VVMApplication.getServiceConfiguration().getParameter("legacy_destination_number");
        store.receive(legacy, "You have 1 new voice message");
        store.receive("+15557654321", "Call me back");
        // Runs the phone in 100 ms steps, at most 20, until only one body is left.
        for (int i = 0; i < 20 && bodies().size() > 1; i++) {
            phone.run(100);
        }
        List<String> expected = new ArrayList<>();
        expected.add("Call me back");
        // Only the other caller's text remains.
        assertEquals(expected, bodies());
    }

    @Test
    public void serviceRestartedWithoutAnIntentStillFiltersTheNextSms() {
        SmsStore store = SmsStore.install();
        VVMApplication.getServiceConfiguration().setParameter("legacy_filtering", "true");
        // the system restarts the killed service sticky: no intent
        ServiceController<LegacySmsService> service = Robolectric.buildService(LegacySmsService.class).create();
        service.get().onStartCommand(null, 0, 1);
        // the app's bind of its main service is no SMS
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        store.receive(VVMApplication.getServiceConfiguration().getParameter("legacy_destination_number"),
                "You have 1 new voice message");
        // That Intent is handed to the restarted service as its second start.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        // Waits up to 2 s for the store to empty.
        for (int i = 0; i < 20 && !bodies().isEmpty(); i++) {
            phone.run(100);
        }
        assertEquals(new ArrayList<String>(), bodies());
    }

    private static List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        try (Cursor c = VVMApplication.getContext().getContentResolver().query(Uri.parse("content://sms"),
                new String[] { "body" }, null, null, null)) {
            while (c.moveToNext()) {
                bodies.add(c.getString(0));
            }
        }
        return bodies;
    }
}
