/*
 * Manages one shared, reference-counted IMAP connection to the voicemail server through static
 * state. start checks roaming, network and provisioning status, copies server settings from the
 * service configuration, builds the mail Session once and connects the store only for the first
 * active caller. release disconnects when the last caller leaves, so each successful start must be
 * matched by one release. Between those calls, callers use the shared store for quota checks or to
 * run custom protocol commands on the Inbox. All public methods synchronize on the class.
 */
package com.dormeren.vvmclient.android.service.imap;

import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.NetworkStatus;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.PrintStream;
import java.security.Security;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Quota;
import javax.mail.Session;

public class ImapClient {
    private static final String BOOL_FALSE = "false";
    private static final String BOOL_TRUE = "true";
    public static final String GREETINGS_FOLDER = "Greetings";
    public static final String MESSAGES_FOLDER = "Inbox";
    private static final String MESSAGES_FOLDER_EXCEPTION = "Folder Inbox not opened";
    private static final String TAG = Logger.getTagForClass(ImapClient.class);
    public static final String TRASH_FOLDER = "Trash";
    /**
     * Connection settings copied by checkUpdateConfiguration and read by startSession and
     * connectStore; they keep the last accepted values when a later check fails.
     */
    private static String imap_conn;
    private static String imap_password;
    private static int imap_port;
    private static String imap_server;
    private static String imap_user;
    public static Session session;
    /**
     * Number of callers whose start succeeded and have not yet released; the store is opened when
     * it goes from zero to one and closed when it drops from one to zero.
     */
    private static int sessionCounter;
    public static IMAPStore store;

    static {
        // Registers the JSSE provider once, when the class is loaded, before any Session or SSL
        // socket is created.
        Security.addProvider(new JSSEProvider());
    }

    /**
     * Returns true only when the caller now holds a session slot. False means roaming without
     * roaming data allowed, no network, unusable configuration or a failed connect; the counter is
     * then unchanged, so that call should not be paired with release.
     */
    public static synchronized boolean start() {
        boolean started = false;
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Start Session");
        if (NetworkStatus.get().isRoaming() && !VVMApplication.getConfiguration().isAllowRoamingData()) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Client Creation: roaming, aborting");
        } else if (NetworkStatus.get().isConnected() && checkUpdateConfiguration()) {
            startSession();
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Current IMAP Counter :" + sessionCounter);
            // Only the first active caller connects; later callers reuse the connected store, e.g.
            // with the counter at 2 a third start just raises it to 3.
            if (sessionCounter == 0) {
                try {
                    connectStore();
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP| Client is connected");
                    SubscribingStatus statusInfo = SubscribingStatus.get();
                    SubscribingStatus.ProvisioningStatus status = statusInfo.getCurrentLocalStatus();
                    // A BLOCKED or PROVISIONED local status is re-evaluated after each fresh
                    // connect; other statuses are left as they are.
                    if (SubscribingStatus.ProvisioningStatus.BLOCKED == status || SubscribingStatus.ProvisioningStatus.PROVISIONED == status) {
                        statusInfo.updateStatus();
                    }
                } catch (MessagingException e) {
                    Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|could not connect store, " + e.getLocalizedMessage());
                    // Returns before incrementing, so a failed connect leaves the counter at zero
                    // and the next start tries the connection again.
                    return started;
                }
            }
            sessionCounter++;
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|New Imap Session started. Active sessions count: " + sessionCounter);
            started = true;
        }
        return started;
    }

    public static synchronized void release() {
        // The store closes only when the last holder releases; with the counter at 3, release
        // leaves the connection open and sets it to 2.
        if (1 == sessionCounter) {
            closeStore();
        }
        // Keeps the counter from going negative when release is called without a matching
        // successful start.
        if (sessionCounter > 0) {
            sessionCounter--;
        }
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Imap Session stopped. Active sessions count: " + sessionCounter);
    }

    /**
     * Opens the Inbox read-only only to run CloseNutCommand on its protocol connection, and
     * returns the Boolean that command yields. Any MessagingException is logged and reported as
     * false. Expects store to be set by a prior successful start.
     */
    public static synchronized boolean closeNUT() {
        boolean result;
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Start Close NUT");
        result = false;
        try {
            IMAPFolder folder = (IMAPFolder) store.getFolder("Inbox");
            folder.open(Folder.READ_ONLY);
            result = ((Boolean) folder.doCommand(new CloseNutCommand())).booleanValue();
            folder.close(false);
        } catch (MessagingException e) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Close Nut : Error when we try to open Folder :" + e.getMessage());
            e.printStackTrace();
        }
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|End Close Nut :" + result);
        return result;
    }

    /**
     * Runs ChangePasswordCommand on the Inbox connection and returns true only when it yields
     * exactly OK; any other string gives false, and a folder that is not open afterwards throws.
     */
    public static synchronized boolean changePassword(String oldpwd, String newpwd) throws MessagingException {
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Start Change Password...");
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Change Password requested");
        IMAPFolder folder = (IMAPFolder) store.getFolder("Inbox");
        folder.open(Folder.READ_ONLY);
        if (folder.isOpen()) {
            String result = (String) folder.doCommand(new ChangePasswordCommand(oldpwd, newpwd));
            folder.close(false);
            return "OK".equals(result);
        }
        Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Error whe, we try to open folder");
        throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
    }

    /**
     * Reads the quota under the empty root name and returns usage as a fraction of limit from its
     * first resource, e.g. usage 30 and limit 120 give 0.25. A zero limit gives 0 instead of
     * dividing by zero, and a missing quota or resource throws.
     */
    public static synchronized float checkQuotaUsage() throws MessagingException {
        float f;
        Quota[] quotas = store.getQuota("");
        if (quotas.length < 1 || quotas[0].resources.length < 1) {
            throw new MessagingException("Missing quota");
        }
        Quota.Resource res = quotas[0].resources[0];
        if (res.limit == 0) {
            f = 0.0f;
        } else {
            f = ((float) res.usage) / ((float) res.limit);
        }
        return f;
    }

    /**
     * Accepts the configuration only when the local provisioning status is known and server, a
     * nonzero port, user and password are all present. imap_conn is copied without a check; an
     * unrecognized value gets no TLS or SSL properties in startSession and the plain imap store in
     * connectStore.
     */
    private static boolean checkUpdateConfiguration() {
        boolean configured = false;
        SubscribingStatus statusInfo = SubscribingStatus.get();
        SubscribingStatus.ProvisioningStatus status = statusInfo.getCurrentLocalStatus();
        if (!(SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL == status || SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN == status || SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM == status || SubscribingStatus.ProvisioningStatus.UNKNOWN == status)) {
            ServiceConfiguration config = VVMApplication.getServiceConfiguration();
            if (StringUtil.isEmpty(config.getParameter("imap_server")) || config.getIntParameter("imap_port") == 0 || StringUtil.isEmpty(config.getParameter("imap_user")) || StringUtil.isEmpty(config.getParameter("imap_password"))) {
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP Client creation: missing or incorrect parameters");
            } else {
                imap_server = config.getParameter("imap_server");
                imap_port = config.getIntParameter("imap_port");
                imap_user = config.getParameter("imap_user");
                imap_password = config.getParameter("imap_password");
                imap_conn = config.getParameter("imap_conn");
                Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Update System Configuration imap_server =" + imap_server + ", imap_port =" + imap_port + ", imap_user =" + imap_user + " imap_conn" + imap_conn);
                configured = true;
            }
        } else {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP Client creation: provisioning status unknown, not initiating IMAP connection");
        }
        return configured;
    }

    /**
     * The Session is built only while session is null, and nothing shown resets it. Later changes
     * to imap_conn or the I/O timeout therefore do not reach it, although connectStore still picks
     * its protocol from the current imap_conn.
     */
    private static synchronized void startSession() {
        if (session != null) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Imap Client was created : no need to create another Session");
        } else {
            Properties props = new Properties();
            StringBuilder timeoutKey = new StringBuilder().append("mail.imap");
            // Builds the timeout key for the protocol in use: imaps gives mail.imaps.timeout, any
            // other value gives mail.imap.timeout.
            String timeoutSuffix = "imaps".equals(imap_conn) ? "s.timeout" : ".timeout";
            props.put(timeoutKey.append(timeoutSuffix).toString(), Integer.valueOf(VVMApplication.getServiceConfiguration().getIntParameter("imap_io_timeout")));
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Imap Connection type :" + imap_conn);
            // Base64 errors are ignored both as a system property and as a session property, so
            // malformed base64 content is decoded leniently instead of raising an exception.
            System.setProperty("mail.mime.base64.ignoreerrors", BOOL_TRUE);
            props.put("mail.mime.base64.ignoreerrors", Boolean.valueOf(true));
            // Plain imap and imaptls both start unencrypted and require STARTTLS, so the connect
            // fails if the server cannot upgrade; partial fetch is disabled so bodies are fetched
            // whole.
            if ("imap".equals(imap_conn) || "imaptls".equals(imap_conn)) {
                props.put("mail.imap.ssl.enable", BOOL_FALSE);
                props.put("mail.imap.starttls.enable", BOOL_TRUE);
                props.put("mail.imap.starttls.required", BOOL_TRUE);
                props.put("mail.imap.partialfetch", Boolean.valueOf(false));
            } else if ("imaps".equals(imap_conn)) {
                props.put("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.put("mail.imaps.socketFactory.fallback", BOOL_FALSE);
                props.put("mail.imaps.socketFactory.port", Integer.toString(imap_port));
                props.put("mail.imaps.ssl.enable", BOOL_TRUE);
                props.put("mail.imaps.partialfetch", Boolean.valueOf(false));
            }
            session = Session.getInstance(props);
            // Routes the library's debug output, when there is any, through IMAPLogOutputStream
            // under this class's log tag.
            session.setDebugOut(new PrintStream(new IMAPLogOutputStream(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber())));
        }
    }

    /**
     * Drops any previous store before connecting a new one. The store protocol must match the
     * session properties: imaps only when imap_conn is imaps, imap otherwise.
     */
    private static void connectStore() throws MessagingException {
        closeStore();
        if ("imaps".equals(imap_conn)) {
            store = (IMAPStore) session.getStore("imaps");
        } else {
            store = (IMAPStore) session.getStore("imap");
        }
        store.connect(imap_server, imap_port, imap_user, imap_password);
    }

    private static void closeStore() {
        if (store != null) {
            try {
                if (store.isConnected()) {
                    store.close();
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP Client session is closed");
                }
            } catch (MessagingException me) {
                Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP Client, store close failed: " + me.getLocalizedMessage());
            }
            // Cleared even when close fails, so connectStore always starts from a fresh store
            // object.
            store = null;
        }
    }
}
