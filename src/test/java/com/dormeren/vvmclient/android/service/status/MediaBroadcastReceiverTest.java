/*
 * Checks that a voicemail deposited while external storage is removed makes the sync fail without
 * a new-message notification. It then checks that the MEDIA_MOUNTED broadcast runs the pending
 * sync. A MainServiceCallback registered on the service records whether the last sync result was
 * false.
 */
package com.dormeren.vvmclient.android.service.status;

import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicBoolean;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotificationTest;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/** A voicemail that arrives while storage is removed is fetched once storage is mounted again. */
@RunWith(RobolectricTestRunner.class)
public class MediaBroadcastReceiverTest {
    private final PlatformPhone phone = new PlatformPhone();

    @After
    public void tearDown() {
        phone.shutDown();
    }

    @Test
    public void storageMountedRunsThePendingSync() throws RemoteException {
        NewMessageNotificationTest.readySubscriber(phone, 10240);
        // Runs the phone 200 ms before the service is used.
        phone.run(200);
        AtomicBoolean failed = new AtomicBoolean();
        VVMApplication.getIService().registerToServiceUpdates(new MainServiceCallback() {
            @Override
            public void triggerSynchronizationResult(boolean result) {
                // Every result overwrites the flag, so a later successful sync clears it again.
                failed.set(!result);
            }
        });
        phone.setStorage(false);
        phone.deposit(NewMessageNotificationTest.CALLER, 7, NewMessageNotificationTest.AMR);
        // Waits for a failed sync; notification 14 must not be shown at that point.
        NewMessageNotificationTest.await(phone, failed::get);
        assertNull(NewMessageNotificationTest.shown(14));

        phone.setStorage(true);
        // The mount broadcast names the storage directory in its Uri.
        phone.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        // The SYNC SMS found no storage for its partial message, so the sender is not known yet.
        String one = VVMApplication.getContext().getString(R.string.notification_one_unread_message_unknown);
        NewMessageNotificationTest.await(phone, () -> one.equals(NewMessageNotificationTest.text(14)));
    }
}
