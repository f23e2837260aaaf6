/*
 * Starts the app through BootStrap for a subscriber set up as ready and waits for the main screen.
 * It then switches storage off and hands the unmount broadcast to every receiver registered for
 * it. It checks that a new NavigationActivityManager replaced the old one and that the latest
 * alert dialog shows the storage-absent text.
 */
package com.dormeren.common.android.ui.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.AppStartTest;
import com.dormeren.vvmclient.android.ui.activity.BootStrap;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;

/** Storage removed while the main screen shows: the warning dialog. */
@RunWith(RobolectricTestRunner.class)
public class MediaUnmountActivityGroupKillerTest {
    /**
     * Set in a field initializer, so each test gets a new Phone, because JUnit makes one instance
     * per test; tearDown shuts it down.
     */
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutDown();
    }

    @Test
    public void removingStorageOnTheMainScreenShowsTheWarning() {
        AppStartTest.storeReadySubscriber();
        phone.launch(BootStrap.class);
        phone.run(1000);
        Activity main = phone.top();
        // The failure message names the actual top activity if the app stopped elsewhere.
        assertTrue(String.valueOf(main), main instanceof NavigationActivityManager);

        phone.setStorage(false);
        // Carries the external storage directory, as a file URI, in its data.
        Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory()));
        // The system gives a receiver an activity registered that activity as context (Robolectric its base context).
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(unmounted)) {
            receiver.onReceive(main, unmounted);
        }
        phone.run(500);
        assertTrue(phone.top() instanceof NavigationActivityManager);
        // A different instance on top shows that the main screen was started again rather than
        // kept.
        assertNotSame(main, phone.top());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(VVMApplication.getContext().getString(R.string.bootstrap_storage_absent_error_dialog_text),
                String.valueOf(shadowOf(dialog).getMessage()));
    }
}
