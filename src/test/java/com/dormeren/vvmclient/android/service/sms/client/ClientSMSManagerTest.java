/*
 * Checks the text SMS that the app sends to the platform, read back through the Robolectric
 * SmsManager shadow. One test covers the STATUS poll and the activation request that follows for a
 * provisioned subscriber. The other covers the ClientSMSManager send window, which refuses sends
 * once ten have gone until the reset time kept in its SharedPreferences has passed.
 */
package com.dormeren.vvmclient.android.service.sms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus.ProvisioningStatus;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/** The SMS the app sends to the voicemail platform, and the window that limits them. */
@RunWith(RobolectricTestRunner.class)
public class ClientSMSManagerTest {
    /**
     * Each test assigns its own kind of phone here, a PlatformPhone or a plain Phone, and tearDown
     * shuts it down.
     */
    private Phone phone;

    @After
    public void tearDown() {
        phone.shutDown();
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void statusPollActivatesAProvisionedSubscriber() {
        PlatformPhone platformPhone = new PlatformPhone();
        phone = platformPhone;
        platformPhone.provision("P");
        assertTrue(phone.runUntil(() -> VVMApplication.getService() != null, 5000));
        // Asking for the status sends a STATUS text to the platform number, with sent and delivery
        // intents carrying the ClientSms actions.
        SubscribingStatus.get().getCurrentStatus();
        ShadowSmsManager.TextSmsParams status = sms().getLastSentTextMessageParams();
        assertEquals("+15550100", status.getDestinationAddress());
        assertEquals("STATUS", status.getText());
        assertEquals(ClientSms.SMS_SENT, shadowOf(status.getSentIntent()).getSavedIntent().getAction());
        assertEquals(ClientSms.SMS_DELIVERED, shadowOf(status.getDeliveryIntent()).getSavedIntent().getAction());
        // The platform answers st=P, the app asks for activation, the platform answers st=N.
        assertTrue(phone.runUntil(() -> SubscribingStatus.get().getCurrentLocalStatus() == ProvisioningStatus.NEW, 10000));
        // The last text sent is then the activation request.
        assertEquals("Activate:pv=11;ct=android", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void windowLimitsTheSmsUntilItsResetTime() {
        phone = new Phone();
        ClientSMSManager manager = ClientSMSManager.getInstance();
        for (int i = 0; i < 10; i++) {
            // Cleared first, so the check below sees only the text of this send.
            sms().clearLastSentTextMessageParams();
            assertTrue(manager.sendSMS(ClientSms.SMSType.STATUS));
            assertNotNull(sms().getLastSentTextMessageParams());
        }
        sms().clearLastSentTextMessageParams();
        // The eleventh send is refused and nothing reaches the SmsManager.
        assertFalse(manager.sendSMS(ClientSms.SMSType.STATUS));
        assertNull(sms().getLastSentTextMessageParams());

        // Mode 0 is Context.MODE_PRIVATE; the file name is the ClientSMSManager class name with a
        // .preferences suffix.
        SharedPreferences window = VVMApplication.getContext()
                .getSharedPreferences(ClientSMSManager.class.getName() + ".preferences", 0);
        // A reset time 1 ms in the past makes the next send open a new window, so a DEACTIVATE
        // goes out at once.
        window.edit().putLong("next.reset", System.currentTimeMillis() - 1).commit();
        assertTrue(manager.sendSMS(ClientSms.SMSType.DEACTIVATE));
        assertEquals("Deactivate:pv=11;ct=android", sms().getLastSentTextMessageParams().getText());
    }
}
