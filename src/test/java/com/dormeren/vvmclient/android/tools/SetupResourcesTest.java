/*
 * Robolectric tests check that the setup loaders read the operator configuration. The service
 * configuration must return typed parameters, and a value written through one instance must be
 * visible to a new one. The dialog loader must return every dialog, and the tab order from the
 * operator settings must match the key order of the tab loader's map. The last test inserts rows
 * through the content resolver and checks which of them a tab's filter selects.
 */
package com.dormeren.vvmclient.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.data.db.schema.DB;

/** What the start rests on: the operator configuration files parse into the loaders. */
@RunWith(RobolectricTestRunner.class)
public class SetupResourcesTest {

    @Test
    public void serviceSetupParsesWithItsKeysAndTypes() {
        // The numeric checks only demand a positive value, so any operator file that sets these
        // keys to positive numbers passes.
        ServiceConfiguration sc = VVMApplication.getServiceConfiguration();
        assertEquals("//VVM", sc.getParameter("client_prefix"));
        // Only the scheme and host are fixed; the port after the colon may be any value.
        assertTrue(sc.getParameter("vvg_address_ip").startsWith("https://127.0.0.1:"));
        assertTrue(sc.getIntParameter("imap_io_timeout") > 0);
        assertTrue(sc.getLongParameter("unread_message_lifetime") > 0);
        // These two keys are read as strings and parsed here, so a missing or non-numeric value
        // fails the test with an exception rather than an assertion.
        assertTrue(Float.valueOf(sc.getParameter("quota_threshold")) > 0f);
        assertTrue(Integer.valueOf(sc.getParameter("max_greeting_uploads")) > 0);
        // Stored values override the XML defaults.
        sc.setIntParameter("imap_port", 18143);
        // A second ServiceConfiguration built from the context reads 18143, which shows that
        // setIntParameter writes through to storage and does not only change sc.
        assertEquals(18143, new ServiceConfiguration(VVMApplication.getContext()).getIntParameter("imap_port"));
    }

    @Test
    public void dialogSetupHoldsAllThirteenDialogs() {
        DialogSetupLoader loader = DialogSetupLoader.getInstance();
        // Thirteen getters, one per dialog; a null in any slot fails the loop below.
        DialogSetupLoader.DialogInfo[] dialogs = {
                loader.getBlockedDialog(), loader.getProvisionedDialog(), loader.getUnknownNoMsgDialog(),
                loader.getUnknownHasMsgDialog(), loader.getSIMChangedDialog(), loader.getNoSIMDialog(),
                loader.getServerUnreachableDialog(), loader.getStorageAbsentDialog(), loader.getStorageFullDialog(),
                loader.getStorageAlmostFullDialog(), loader.getNetworkRoamingDialog(),
                loader.getNetworkRoamingCustomerDialog(), loader.getNoNetworkDialog() };
        for (DialogSetupLoader.DialogInfo dialog : dialogs) {
            assertNotNull(dialog);
        }
        assertTrue(loader.getServerUnreachableDialog().isEnabled());
        assertEquals(R.id.default_diag_NoNetwork, loader.getNoNetworkDialog().getId());
    }

    @Test
    public void tabsComeInOperatorOrder() {
        ArrayList<Integer> order = OperatorSettingsLoader.getInstance().getTabOrder();
        assertEquals(Arrays.asList(R.id.tab_inbox, R.id.tab_favorites, R.id.tab_trash, R.id.tab_greetings), order);
        // Both sides are copied into lists, so the comparison checks order and not just
        // membership: the loader's key iteration must follow the operator order.
        assertEquals(new ArrayList<>(order), new ArrayList<>(TabSetupLoader.getInstance().getTabInfos().keySet()));
        assertEquals(R.string.navigation_tab_greeting,
                TabSetupLoader.getInstance().getTabInfos().get(R.id.tab_greetings).getNameId());
    }

    @Test
    public void aTabWithoutFilterSelectsTheMessagesNotDeleted() {
        Phone phone = new Phone();
        // The finally block shuts the Phone down even when an assertion fails.
        try {
            ContentResolver resolver = VVMApplication.getContext().getContentResolver();
            // Two rows are inserted, one with sync state 0 and one marked DELETED.
            for (int sync : new int[] { 0, Message.SyncState.DELETED.value() }) {
                ContentValues values = new ContentValues();
                values.put("SENDER", "+15550000001");
                values.put("SYNC", sync);
                resolver.insert(DB.Messages.CONTENT_URI, values);
            }
            String filter = TabSetupLoader.getInstance().getTabInfos().get(R.id.tab_greetings).getFilter();
            try (Cursor c = resolver.query(DB.Messages.CONTENT_URI, null, filter, null, null)) {
                // Only one of the two rows comes back, so the deleted row is excluded from the
                // selection.
                assertEquals(1, c.getCount());
            }
        } finally {
            phone.shutDown();
        }
    }
}
