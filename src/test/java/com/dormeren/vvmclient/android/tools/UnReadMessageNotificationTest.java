/*
 * A single message is inserted with sync state 0, and then a boot-completed broadcast is sent
 * twice. The first broadcast is sent with the permanent-notification setting on, the second with
 * it off. After each, the test runs the Phone's scheduler and reads notification 14 through the
 * helpers of NewMessageNotificationTest. The field Phone is shut down after the test.
 */
package com.dormeren.vvmclient.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotificationTest;
import com.dormeren.vvmclient.data.db.schema.DB;

/** After a reboot the unread notification comes back only when it is permanent. */
@RunWith(RobolectricTestRunner.class)
public class UnReadMessageNotificationTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutDown();
    }

    @Test
    public void bootRestoresAPermanentUnreadNotificationAndClearsAnOther() {
        ContentValues values = new ContentValues();
        values.put("SENDER", "+15557654321");
        values.put("SYNC", 0);
        VVMApplication.getContext().getContentResolver().insert(DB.Messages.CONTENT_URI, values);
        VVMApplication.getConfiguration().setPermanentNotification(true);
        VVMApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the scheduler lets the broadcast receiver do its work before the notification is
        // read.
        phone.run(100);
        assertEquals(VVMApplication.getContext().getString(R.string.notification_one_unread_message_unknown),
                NewMessageNotificationTest.text(14));

        VVMApplication.getConfiguration().setPermanentNotification(false);
        VVMApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.run(100);
        // Notification 14 was shown after the first boot and is gone after this one, so a boot
        // with the setting off removes it rather than only not posting it.
        assertNull(NewMessageNotificationTest.shown(14));
    }
}
