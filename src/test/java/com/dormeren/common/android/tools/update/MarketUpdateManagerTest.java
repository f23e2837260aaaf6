/*
 * Runs MarketUpdateManager against a catalogue properties file named by the market.catalogue
 * system property, with the account service shadowed by HostAccounts. It checks what the manager
 * reports for a store version above, and equal to, the app's own. Each test writes the catalogue,
 * starts a manager whose callback feeds a queue, and waits for the first report. setUp and
 * tearDown create and remove the account, the file and the property around every test.
 */
package com.dormeren.common.android.tools.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.gci.android.visualvm.R;

/** The app-store update check, against the app-store stand-in (stubs/market-api) and the host's Google account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MarketUpdateManagerTest.HostAccounts.class)
public class MarketUpdateManagerTest {

    /** The host's account service: like a real authenticator, it issues a new token once one is invalidated. */
    @Implements(AccountManager.class)
    public static class HostAccounts extends ShadowAccountManager {
        /**
         * Counts the tokens made here, so each new one differs from the one before: first token-1,
         * then token-2.
         */
        private int mIssued;

        @Implementation
        @Override
        protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
            // A null from the base shadow means no token is stored for this account and type; one
            // is then made and stored, so later calls get that same token.
            String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
            if (token == null) {
                token = "token-" + ++mIssued;
                setAuthToken(account, authTokenType, token);
            }
            return token;
        }
    }

    private Phone phone;
    private File catalogue;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Account account = new Account("subscriber@example.com", "com.google");
        shadowOf(AccountManager.get(VVMApplication.getContext())).addAccount(account);
        // Stores a starting token under type android, so the first request finds one and the
        // counter does not move.
        AccountManager.get(VVMApplication.getContext()).setAuthToken(account, "android", "token-0");
        catalogue = File.createTempFile("catalogue", ".properties");
        // tearDown clears this property and deletes the file.
        System.setProperty("market.catalogue", catalogue.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("market.catalogue");
        catalogue.delete();
        phone.shutDown();
    }

    /** The store lists this app at the given version code; answers what the manager reports. */
    private UpdateManager.UpdateInfos check(int storeVersionCode) throws Exception {
        // The catalogue holds one line mapping this app's store id to the version code, for
        // example id=42 when 42 is passed.
        Files.writeString(catalogue.toPath(),
                VVMApplication.getContext().getString(R.string.operator_application_android_market_id) + "=" + storeVersionCode);
        BlockingQueue<UpdateManager.UpdateInfos> reported = new LinkedBlockingQueue<>();
        new MarketUpdateManager(reported::add).start();
        // Returns null when nothing is reported within two seconds, which is how the equal-version
        // test sees that no update was reported.
        return reported.poll(2, TimeUnit.SECONDS);
    }

    @Test
    public void newerVersionInTheStoreIsReported() throws Exception {
        UpdateManager.UpdateInfos infos = check(Application.getVersionCode() + 1);
        assertNotNull(infos);
        assertTrue(infos.isUpdate());
        // A plain version bump must be neither a major nor a minor update.
        assertFalse(infos.isMajorUpdate() || infos.isMinorUpdate());
        assertEquals(Application.getVersionCode() + 1, infos.getUpdateVersionCode());
        assertEquals(VVMApplication.getContext().getString(R.string.operator_update_text), infos.getUpdateText());
    }

    @Test
    public void sameVersionInTheStoreIsNotReported() throws Exception {
        assertNull(check(Application.getVersionCode()));
    }
}
