/*
 * Checks that the app acts only on a STATUS SMS that both comes from the configured
 * destination_number and starts with the //VVM: prefix, by watching the stored
 * provisioning_status.
 */
package com.dormeren.vvmclient.android.service.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/** Which binary SMS the app takes for the platform's. */
@RunWith(RobolectricTestRunner.class)
public class BinarySmsReceiverTest {
    private final PlatformPhone phone = new PlatformPhone();

    @After
    public void tearDown() {
        phone.shutDown();
    }

    @Test
    public void onlyThePlatformsSmsWithTheClientPrefixAreTaken() {
        ServiceConfiguration sc = VVMApplication.getServiceConfiguration();
        String platform = sc.getParameter("destination_number");
        // Waits up to 5 s for the service that handles the received SMS.
        assertTrue(phone.runUntil(() -> VVMApplication.getService() != null, 5000));
        phone.receive("+15559999999", "//VVM:STATUS:st=U");
        phone.receive(platform, "//XYZ:STATUS:st=U");
        // One SMS has the right prefix from another number and one comes from the platform's
        // number with another prefix; after 1 s neither has changed provisioning_status.
        phone.run(1000);
        assertEquals("", sc.getParameter("provisioning_status"));

        phone.receive(platform, "//VVM:STATUS:st=B");
        // The platform's own st=B SMS is taken and stored as BLOCKED within 10 s.
        assertTrue(phone.runUntil(() -> "BLOCKED".equals(sc.getParameter("provisioning_status")), 10000));
    }
}
