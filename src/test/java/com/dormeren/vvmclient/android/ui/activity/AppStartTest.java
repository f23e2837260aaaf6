/*
 * Each test starts BootStrap on a Phone, runs the scheduler for a while, and then checks the top
 * activity or the title of the latest alert dialog. storeReadySubscriber puts the stored state on
 * the ready path; the other tests each change one condition on top of it: the operator id, the
 * subscriber id, the network, the storage or roaming. The Phone is shut down after each test.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/** The app start from the launcher icon, and where it leads for each state of the phone. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    /** A subscriber that the platform already reported READY, on a phone that ran the app before. */
    public static void storeReadySubscriber() {
        // The stored SIM serial equals the Phone's, and the stored status is READY.
        VVMApplication.getServiceConfiguration().setParameter("sim_serial_number", Phone.SIM_SERIAL);
        VVMApplication.getServiceConfiguration().setParameter("provisioning_status", "READY");
        Application.synchronizeStoredVersionCode();
        Application.updateNutStatus();
    }

    @Test
    public void freshInstallOpensTheActivationScreen() {
        // Without the stored subscriber state, the start ends on NUTSmsActivity.
        phone.launch(BootStrap.class);
        phone.run(500);
        // The message argument prints the actual top activity when the check fails.
        assertTrue(String.valueOf(phone.top()), phone.top() instanceof NUTSmsActivity);
    }

    @Test
    public void readySubscriberReachesTheMainScreen() {
        storeReadySubscriber();
        phone.launch(BootStrap.class);
        phone.run(1000);
        assertTrue(String.valueOf(phone.top()), phone.top() instanceof NavigationActivityManager);
    }

    @Test
    public void operatorIdWithAThreeDigitNetworkCodeMatchesTheSubscriber() {
        storeReadySubscriber();
        // The first six IMSI digits form a three-digit country code plus a three-digit network
        // code; the start must still match this subscriber and reach the main screen.
        VVMApplication.getServiceConfiguration().setParameter("operator_numeric_name", Phone.IMSI.substring(0, 6));
        phone.launch(BootStrap.class);
        phone.run(1000);
        assertTrue(String.valueOf(phone.top()), phone.top() instanceof NavigationActivityManager);
    }

    @Test
    public void subscriberIdShorterThanTheOperatorIdIsOffTheOperatorsNetwork() {
        storeReadySubscriber();
        // The four-character subscriber id is shorter than the operator id, so it cannot start
        // with it; the start is expected to show the unknown-no-message dialog.
        shadowOf(VVMApplication.getContext().getSystemService(TelephonyManager.class)).setSubscriberId("3100");
        phone.launch(BootStrap.class);
        phone.run(500);
        assertDialog(R.string.dialog_unknown_no_msg_title);
    }

    @Test
    public void noNetworkShowsTheNoNetworkDialog() {
        storeReadySubscriber();
        phone.setNetwork(false);
        phone.launch(BootStrap.class);
        phone.run(500);
        assertDialog(R.string.dialog_no_network_title);
    }

    @Test
    public void absentStorageShowsTheStorageDialog() {
        storeReadySubscriber();
        phone.setStorage(false);
        phone.launch(BootStrap.class);
        phone.run(500);
        assertDialog(R.string.dialog_storage_absent_title);
    }

    @Test
    public void roamingWithDataGoesOnWaitingForTheStatusOnRetry() {
        storeReadySubscriber();
        // With the stored status UNKNOWN, the start cannot take the ready path directly.
        VVMApplication.getServiceConfiguration().setParameter("provisioning_status", "UNKNOWN");
        // An operator that allows data in roaming, and a phone roaming with data.
        ReflectionHelpers.setStaticField(VVMApplication.class, "mConfiguration",
                new Configuration(VVMApplication.getContext()) {
                    @Override
                    public boolean isAllowRoamingData() {
                        return true;
                    }
                });
        // The arguments are: detailed state CONNECTED, type mobile, subtype 0, available, and
        // state CONNECTED; roaming is set on the next line.
        NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        roaming.setRoaming(true);
        shadowOf(VVMApplication.getContext().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(roaming);
        phone.launch(BootStrap.class);
        phone.run(500);
        assertDialog(R.string.dialog_roaming_customer_title);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run(1500);
        // After the positive button, BootStrap stays on top and is not finishing, with a progress
        // dialog showing, so it goes on waiting for the status.
        assertTrue(String.valueOf(phone.top()), phone.top() instanceof BootStrap && !phone.top().isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Requires the latest alert dialog to be showing and its title to equal the given string
     * resource; String.valueOf turns the CharSequence title into a string for the comparison.
     */
    private static void assertDialog(int titleId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(VVMApplication.getContext().getString(titleId),
                String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle()));
    }
}
