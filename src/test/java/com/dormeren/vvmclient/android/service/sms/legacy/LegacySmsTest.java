package com.dormeren.vvmclient.android.service.sms.legacy;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        SmsStore store = SmsStore.install();
        VVMApplication.getServiceConfiguration().setParameter("legacy_filtering", "true");
        String legacy = VVMApplication.getServiceConfiguration().getParameter("legacy_destination_number");
        store.receive(legacy, "You have 1 new voice message");
        store.receive("+15557654321", "Call me back");
        for (int i = 0; i < 20 && bodies().size() > 1; i++) {
            phone.run(100);
        }
        List<String> expected = new ArrayList<>();
        expected.add("Call me back");
        assertEquals(expected, bodies());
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
