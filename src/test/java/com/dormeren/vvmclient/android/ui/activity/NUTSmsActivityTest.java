/*
 * Takes a fresh install from its first launch to the activation screen and through number entry.
 * An empty number and a malformed number each show the same refusal alert, and the phone's own
 * number leads on to the tutorial. The PlatformPhone is created per test instance and shut down in
 * tearDown.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.R;

/** The activation screen of a fresh install, through the activation gateway to the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class NUTSmsActivityTest {
    private final PlatformPhone phone = new PlatformPhone();

    @After
    public void tearDown() {
        phone.shutDown();
    }

    private void enter(String number) {
        // The top screen is expected to be the activation screen, which holds the number field and
        // the validate button.
        Activity screen = phone.top();
        ((EditText) screen.findViewById(R.id.number_user_edit_text)).setText(number);
        screen.findViewById(R.id.wizard_validate).performClick();
    }

    private static void assertNumberRefused() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(alert.getContext().getString(R.string.nut_sms_number_user_wrong_empty),
                String.valueOf(shadowOf(alert).getMessage()));
        // Dismissed, so that the next refusal must show a new alert to pass the isShowing check.
        alert.dismiss();
    }

    @Test
    public void freshInstallReachesTheTutorialOnceTheNumberIsActivated() {
        phone.launch(BootStrap.class);
        assertTrue(phone.runUntil(() -> phone.top() instanceof NUTSmsActivity, 5000));
        enter("");
        assertNumberRefused();
        // A number with a dash is refused with the same message as an empty one.
        enter("12-34");
        assertNumberRefused();

        enter(phone.number);
        // Activation can take up to 20 s of run time before the tutorial manager comes on top.
        assertTrue(String.valueOf(phone.top()), phone.runUntil(() -> phone.top() instanceof NutActivityManager, 20000));
    }
}
