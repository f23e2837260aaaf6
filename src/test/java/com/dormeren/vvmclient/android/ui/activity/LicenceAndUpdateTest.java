/*
 * Starts the app from its launcher icon against a licence service and an update service, and
 * checks how a refused licence and the update dialog's buttons behave. The update offer is posted
 * over PlatformPhone.control for an agent equal to this test's phone model, so it reaches only
 * this run. setUp stores a ready subscriber and deletes any earlier package, and tearDown
 * withdraws an offer if one was made, then shuts the phone down. startAndCheck is the shared path:
 * launch, poll until the package is downloaded and the main screen is on top, then leave and
 * return so the app acts on what the check found.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.constant.BaseConstant;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/**
 * Licence registration and the update check from the launcher, against the licence and update
 * stand-ins (stubs/). The update stand-in offers a version to this test's phone model only.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceAndUpdateTest {
    /**
     * Built from System.nanoTime, so each test instance uses its own agent name and an offer
     * posted for one test cannot be seen by another.
     */
    private final String model = "test-" + System.nanoTime();
    /**
     * The update check downloads here, and a non-zero length is the sign that the download has
     * finished.
     */
    private final File apk = new File(BaseConstant.EXTERNAL_STORAGE_PATH, "update.apk");
    private PlatformPhone phone;
    /**
     * Set by offer, so that tearDown withdraws only an offer that this test actually posted.
     */
    private boolean offered;

    @Before
    public void setUp() {
        // The model is set before the phone is built, so the app reports it as its model from its
        // very first start.
        ShadowBuild.setModel(model);
        phone = new PlatformPhone();
        AppStartTest.storeReadySubscriber();
        // Deletes a package left by an earlier test, so that a stale file cannot satisfy the
        // length check in startAndCheck.
        apk.delete();
    }

    @After
    public void tearDown() {
        if (offered) {
            // Posts the agent with no version, which withdraws the offer made in offer.
            PlatformPhone.control("POST", "/update?agent=" + model, null);
        }
        phone.shutDown();
    }

    private void offer(int versionCode, String name) {
        // The flag is set before the request, so tearDown still withdraws the offer even if the
        // request fails partway.
        offered = true;
        PlatformPhone.control("POST", "/update?agent=" + model + "&version=" + versionCode + "&name=" + name, null);
    }

    /**
     * Starts the app from its icon and waits for the update check's download; the user then comes back
     * to the main screen, where the app looks at what the check found. Answers the dialog shown, or null.
     */
    private AlertDialog startAndCheck() {
        apk.delete();
        phone.launch(BootStrap.class);
        // Polls for at most 100 steps of 100 ms, which is 10 s of run time, and stops once the
        // package has bytes and the main screen is on top; on timeout it does not fail here, and
        // the caller's assertions fail instead.
        for (int i = 0; i < 100 && (apk.length() == 0 || !(phone.top() instanceof NavigationActivityManager)); i++) {
            phone.run(100);
        }
        phone.run(300);
        // The dialog appears only after the main screen resumes, so without this step it would not
        // show.
        phone.leaveAndReturn();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may belong to an earlier start, so one that is no longer showing
        // counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void click(AlertDialog dialog, int which, String label) {
        // The label is checked before the click, so a test cannot press "Later" where it meant
        // "Never".
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
    }

    private static long logged(String text) {
        // Counts every log line so far that contains the text, so the total keeps growing across
        // starts within one test.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    private static long refusals() {
        return logged("Registration client status : REFUSED");
    }

    @Test
    public void refusedLicenceIsAskedForAgainAtNextStartWhileTheAppWorks() {
        for (int start = 1; start <= 2; start++) {
            phone.launch(BootStrap.class);
            // Waits up to 50 steps of 100 ms until this start has added its refusal; on the second
            // start the total must reach 2.
            for (int i = 0; i < 50 && (refusals() < start || !(phone.top() instanceof NavigationActivityManager)); i++) {
                phone.run(100);
            }
            assertEquals(start, refusals());
            assertTrue(VVMPreferences.getInstance(VVMApplication.getContext()).isNeedRegistration());
            assertTrue(String.valueOf(phone.top()), phone.top() instanceof NavigationActivityManager);
            // The phone is shut down so that the second pass is a cold start that asks for the
            // licence again.
            phone.shutDown();
        }
    }

    @Test
    public void newerVersionAsksToUpdateAndUpdateInstallsTheDownloadedPackage() throws Exception {
        int code = Application.getVersionCode() + 1;
        // With version code 40 and major 3, the offer is code 41 named "4.0.0", a major update.
        String name = (Application.getVersionMajor() + 1) + ".0.0";
        offer(code, name);
        AlertDialog dialog = startAndCheck();
        assertNotNull(dialog);
        assertEquals("Version " + name + " (" + code + ") is available.", shadowOf(dialog).getMessage().toString());
        // The package URL is the configured update URL with "update.xml" replaced by
        // "vvm-update.apk"; the bytes served there must match the downloaded file exactly.
        String url = VVMApplication.getConfiguration().getUpdateServerUrl().replace("update.xml", "vvm-update.apk");
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }

        // Taken before the click, so the assertion at the end requires exactly one more service
        // shutdown.
        long destroyed = logged("Service destroyed.");
        click(dialog, AlertDialog.BUTTON_POSITIVE, "Update");
        phone.run(300);
        // No activity remains: choosing Update closes the app's screens before the installer
        // starts.
        assertNull(phone.top());
        Intent installer = phone.externalIntents.get(phone.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MainService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(destroyed + 1, logged("Service destroyed."));
    }

    @Test
    public void majorUpdateOffersExitInsteadOfLater() {
        offer(Application.getVersionCode() + 1, (Application.getVersionMajor() + 1) + ".0.0");
        AlertDialog dialog = startAndCheck();
        // A major update hides the neutral button, so the user cannot choose "Later".
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        click(dialog, AlertDialog.BUTTON_NEGATIVE, "Exit");
        phone.run(300);
        assertNull(phone.top());
        // Exit leaves the app without sending the installer intent.
        assertTrue(phone.externalIntents.isEmpty());
    }

    @Test
    public void minorUpdateLaterAsksAgainNeverDoesNot() {
        // Same major, minor plus one: e.g. 3.2 becomes "3.3.0", which is offered with "Later" and
        // "Never".
        offer(Application.getVersionCode() + 1, Application.getVersionMajor() + "." + (Application.getVersionMinor() + 1) + ".0");
        click(startAndCheck(), AlertDialog.BUTTON_NEUTRAL, "Later");
        phone.run(300);
        assertTrue(phone.top() instanceof NavigationActivityManager);
        phone.shutDown();
        // After "Later", the next start asks again.
        click(startAndCheck(), AlertDialog.BUTTON_NEGATIVE, "Never");
        phone.run(300);
        phone.shutDown();
        // After "Never", a further start shows no dialog, but the package is still downloaded.
        assertNull(startAndCheck());
        assertTrue(apk.length() > 0);
    }

    @Test
    public void newerVersionCodeAloneIsDownloadedWithoutAsking() {
        // Only the version code rises and the name stays the same, so the app downloads the
        // package without showing a dialog.
        offer(Application.getVersionCode() + 1, Application.getVersionName());
        assertNull(startAndCheck());
        assertTrue(apk.length() > 0);
    }
}
