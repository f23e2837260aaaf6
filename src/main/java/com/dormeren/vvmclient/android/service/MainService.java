/*
 * Runs this client's background work on one background HandlerThread: intents from onStartCommand
 * and requests from bound clients are both posted as messages to MainHandler, so they run one at a
 * time in arrival order. Server SMS carried in intents update the stored IMAP and provisioning
 * settings or set the MSGSYNCNEED and GREETINGSYNCNEED flags in the shared ServiceConfiguration.
 * After every handled message those flags decide whether triggerSynchronizationPriv runs. Binder
 * requests register an optional IMainServiceCallback and post an action name with string
 * parameters; the worker method for that action reports its outcome to every registered callback
 * through a RemoteCallbackList broadcast. Every broadcasting method is synchronized on the
 * service, so broadcasts from different threads never overlap.
 */
package com.dormeren.vvmclient.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.service.imap.GreetingHandling;
import com.dormeren.vvmclient.android.service.imap.MessageHandling;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.service.sms.client.ClientSMSManager;
import com.dormeren.vvmclient.android.service.sms.client.ClientSms.SMSType;
import com.dormeren.vvmclient.android.service.sms.server.ServerSms;
import com.dormeren.vvmclient.android.service.sms.server.StatusServerSms;
import com.dormeren.vvmclient.android.service.sms.server.SyncServerSms;
import com.dormeren.vvmclient.android.service.sms.server.SyncServerSms.EventType;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus.ProvisioningStatus;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.CommonUtil;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.preferences.APNSettingsManager;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import java.util.Date;

/**
 * This main service of the client manages messages and greetings
 * synchronizations, also it handles the sms sent by the server.
 * 
 * To synchronize the following flags are set:
 * {@link MainService#GREETINGSYNCNEED} : used after a user actions and when
 * a status modifications are done
 * {@link MainService#MSGSYNCNEED} : used after a user actions and when messages status
 * modifications are done
 */
public class MainService extends Service {

    /**
     * Action names a client request is posted under; handleInterfaceRequest matches them with
     * equals, and any other name is only logged as unknown.
     */
    private final static String CHANGEACTIVE = "changeActivationStatus";

    private final static String UPDATEPWD = "updatePassword";

    private final static String TRIGGERSYNC = "triggerSynchronization";

    private final static String CNUT = "closeNUT";

    private static final String GETTRANSCRIPTION = "getTranscription";

    public static final String GREETINGSYNCTRY = "greetings_sync_try";

    /**
     * Boolean ServiceConfiguration key; while it is true, the flag check after each handled
     * message starts a greetings synchronization.
     */
    public static final String GREETINGSYNCNEED = "greetings_sync_needed";

    /**
     * Boolean ServiceConfiguration key for messages; triggerSynchronizationPriv resets it only
     * after MessageHandling.synchronize returns zero or more, so a run with a negative return
     * leaves it set and the next handled message tries again.
     */
    public static final String MSGSYNCNEED = "messages_sync_needed";

    /**
     * Configuration keys under which handleStatus stores the greeting length limits sent by the
     * server.
     */
    private static final String GREETINGS_MAX_LENGTH = "greetings_max_length";

    private static final String VS_MAX_LENGTH = "vs_max_length";

    /**
     * Message.what codes: MESSAGE_INTERFACE carries a client request in the message data bundle,
     * MESSAGE_INTENT carries the start Intent in obj.
     */
    private static final int MESSAGE_INTERFACE = 2;

    private static final int MESSAGE_INTENT = 5;

    private static final String TAG = Logger.getTagForClass(MainService.class);


    /**
     * Looper of the worker thread, kept so onDestroy can quit it.
     */
    private Looper mLooper;

    /**
     * Handler bound to mLooper; every intent and client request passes through it, which
     * serializes them.
     */
    private MainHandler mHandler;

    /**
     * Assigned in the MainHandler constructor, which runs inside onCreate, so it is set before the
     * first message is handled.
     */
    private Context mContext;

    private NewMessageNotification mMsgNotif;

    /**
     * Created together with the handler with this service passed in, and unregistered and nulled
     * in onDestroy.
     */
    private VVMContentResolver crVVM = null;

    /**
     * Each bind returns a new ServiceBinder; all of them post to the same handler and share
     * mCallbacks.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A background-priority thread keeps IMAP and SMS work off the main thread; creating the
        // handler here also runs the MainHandler constructor, which sets mContext, crVVM and
        // mMsgNotif.
        HandlerThread thread = new HandlerThread("MainService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mLooper = thread.getLooper();
        mHandler = new MainHandler(mLooper);
    }

    /**
     * Hands the intent to the worker thread and returns at once; with START_NOT_STICKY the system
     * does not recreate the service after killing it until a new start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Service started.");
        Message msg = mHandler.obtainMessage();
        msg.what = MESSAGE_INTENT;
        msg.obj = intent;
        mHandler.sendMessage(msg);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The content resolver is unregistered first; kill() then drops every callback and makes
        // later register calls fail, and quitting the looper discards messages still queued on the
        // worker thread.
        if (crVVM != null) {
            crVVM.unRegister();
            crVVM = null;
        }

        mCallbacks.kill();
        mLooper.quit();
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Service destroyed.");
        super.onDestroy();
    }


    /**
     * Sets the flag requesting a messages synchronization.
     */
    public void messagesModified() {
        // The flag lives in the shared ServiceConfiguration rather than in this object, so the
        // check that follows each handled message sees it.
        ServiceConfiguration sc = VVMApplication.getServiceConfiguration();
        sc.setBoolParameter(MSGSYNCNEED, true);
    }

    /**
     * Sets the flag requesting a greetings synchronization.
     */
    public void greetingsModified() {
        ServiceConfiguration sc = VVMApplication.getServiceConfiguration();
        sc.setBoolParameter(GREETINGSYNCNEED, true);
    }

    /**
     * Registered client callbacks; each broadcast runs between beginBroadcast and finishBroadcast,
     * which must pair and cannot overlap, which is why every method that broadcasts is
     * synchronized.
     */
    final RemoteCallbackList<IMainServiceCallback> mCallbacks = new RemoteCallbackList<IMainServiceCallback>();

    /**
     * Calls onError on every registered callback; the loop counts down, so with N = 3 it visits
     * indexes 2, 1 and 0, and a callback whose process died only logs a warning without stopping
     * the others.
     */
    public synchronized void onError(String action) {
        final int N = mCallbacks.beginBroadcast();
        for (int i = N; i > 0;) {
            i--;
            try {
                mCallbacks.getBroadcastItem(i).onError(action);
            } catch (RemoteException e) {

                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Broadcast service error failed");
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Same countdown broadcast as onError, calling onSyncStart on each callback.
     */
    public synchronized void onSyncStart() {
        final int N = mCallbacks.beginBroadcast();
        for (int i = N; i > 0;) {
            i--;
            try {
                mCallbacks.getBroadcastItem(i).onSyncStart();
            } catch (RemoteException e) {

                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Broadcast sync start failed");
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Same broadcast pattern; the completion log is written once after all callbacks, not per
     * callback.
     */
    public synchronized void onSyncEnd() {
        final int N = mCallbacks.beginBroadcast();
        for (int i = N; i > 0;) {
            i--;
            try {
                mCallbacks.getBroadcastItem(i).onSyncEnd();
            } catch (RemoteException e) {

                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Broadcast sync end failed");
            }
        }
        mCallbacks.finishBroadcast();
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Sync completed");

    }

    /**
     * Unlike the other broadcasts, this logs success for each callback, and on a RemoteException
     * it logs two errors for that callback before moving on.
     */
    public synchronized void onStdGreetingSyncEnd() {
        final int N = mCallbacks.beginBroadcast();
        for (int i = N; i > 0;) {
            i--;
            try {
                mCallbacks.getBroadcastItem(i).onStdGreetingSyncEnd();
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Sync Greeting completed");
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Sync Greeting failed");
                Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Broadcast sync end failed");
            }
        }
        mCallbacks.finishBroadcast();

    }

    /**
     * The network-connected extra takes precedence over the media-mounted extra, and the SMS extra
     * is read only when neither is present. A null intent, a missing SMS or a ServerSms of another
     * subtype does nothing here, though handleMessage still checks the sync flags afterwards.
     */
    void handleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("NetworkStatusReceiver_Connected")) {
                handleStateChange(true);
            } else if (intent.hasExtra("MediaBroadcastReceiver_Mounted")) {
                handleStateChange(false);
            } else {
                // message received -> computes it
                final ServerSms newSms = (ServerSms) intent.getSerializableExtra("com.dormeren.vvmclient.SmsMessage");
                if (newSms != null) {
                    if (newSms instanceof StatusServerSms) {
                        handleStatus((StatusServerSms) newSms);
                    } else if (newSms instanceof SyncServerSms) {
                        handleSync((SyncServerSms) newSms);
                    }
                }
            }
        }
    }

    /**
     * Starts a synchronization only if a flag is already pending; restoreNet is true only for the
     * network-connected intent, so the media-mounted case leaves wifi as it is.
     */
    private void handleStateChange(boolean restoreNet) {
        MessageHandling.getInstance(mContext);

        final ServiceConfiguration sc = VVMApplication.getServiceConfiguration();
        if (sc.getBoolParameter(MSGSYNCNEED) || sc.getBoolParameter(GREETINGSYNCNEED)) {
            triggerSynchronizationPriv();
        }
        // We set back the old wifi to make the main application use it
        if (restoreNet)
            CommonUtil.restoreWifi();
    }

    /**
     * Copies each field of the status SMS into ServiceConfiguration only when it carries a value:
     * empty strings and zero numbers keep the stored value and log instead, so a partial SMS does
     * not blank earlier settings. The provisioning status is then applied and may start a
     * synchronization.
     */
    private void handleStatus(StatusServerSms sms) {
        final ServiceConfiguration sc = VVMApplication.getServiceConfiguration();

        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Start Updating Imap Parameters");

        // Save newly retreived parameters to the configuration
        if (!StringUtil.isEmpty(sms.getImapServer())) {
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Imap Server =" + sms.getImapServer());
            sc.setParameter("imap_server", sms.getImapServer());
        } else {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Imap Server null");
        }
        if (sms.getImapPort() != 0) {
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Imap Port =" + sms.getImapPort());
            sc.setIntParameter("imap_port", sms.getImapPort());
        } else {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Imap Port null");
        }
        if (!StringUtil.isEmpty(sms.getImapUsername())) {
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Imap User Name =" + sms.getImapUsername());
            sc.setParameter("imap_user", sms.getImapUsername());
        } else {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Imap User Name null");
        }
        // Only receipt of the password is logged, never its value.
        if (!StringUtil.isEmpty(sms.getImapPW())) {
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Imap Password received");
            sc.setParameter("imap_password", sms.getImapPW());
        } else
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Imap Password null");
        // The destination number is written only when it differs from the stored one; an equal
        // number takes the else branch and logs the same warning as a null one.
        if (sms.getDestinationNumber() != null
                && !sms.getDestinationNumber().equals(sc.getParameter("destination_number"))) {
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Destination Number :" + sms.getDestinationNumber());
            sc.setParameter("destination_number", sms.getDestinationNumber());
        } else
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Destination Number is null or not equal to DN from Config");
        // A limit of zero means not provided and leaves the stored limit unchanged, with no error
        // logged, unlike the IMAP fields above.
        if (sms.getMaxGreetingLength() != 0) {
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Max Custom Greeting Length :" + sms.getMaxGreetingLength());
            sc.setIntParameter(GREETINGS_MAX_LENGTH, sms.getMaxGreetingLength());
        }
        if (sms.getMaxVSLength() != 0) {
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Max Name Greeting Length :" + sms.getMaxVSLength());
            sc.setIntParameter(VS_MAX_LENGTH, sms.getMaxVSLength());
        }
        if (sms.getMinTUIPWLength() != 0) {
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Min Password PIN Length :" + sms.getMinTUIPWLength());
            sc.setIntParameter("tui_pwd_min_length", sms.getMinTUIPWLength());
        }
        if (sms.getMaxTUIPWLength() != 0) {
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Max Password PIN Length :" + sms.getMaxTUIPWLength());
            sc.setIntParameter("tui_pwd_max_length", sms.getMaxTUIPWLength());
        }
        // vtc and vt are stored trimmed; a null or blank vtc keeps the old value, but a null or
        // blank vt is overwritten with "1" or "0" taken from a boolean resource.
        if ((sms.getVtc() != null) && (!"".equals(sms.getVtc().trim()))) {
            sc.setParameter("vtc", sms.getVtc().trim());
        }
        if ((sms.getVt() != null) && (!"".equals(sms.getVt().trim()))) {
            sc.setParameter("vt", sms.getVt().trim());
        } else {
            sc.setParameter("vt", mContext.getResources().getBoolean(R.attr.settings_default_display_text_message) ? "1" : "0");
        }
        // A null status skips every sync decision below; the parameters above are saved either
        // way.
        final ProvisioningStatus newStatus = sms.getStatus();
        if (newStatus != null) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|New User Status " + newStatus.toString());

            // The previous local status must be read before setCurrentStatus overwrites it, since
            // the transition checks compare old and new.
            final SubscribingStatus statusInfo = SubscribingStatus.get();
            final ProvisioningStatus oldstatus = statusInfo.getCurrentLocalStatus();
            statusInfo.setCurrentStatus(newStatus);
            // the switch to ready has been made
            boolean triggerSync = false;
            // Only a change into READY requests both syncs, for example NEW to READY; READY to
            // READY sets nothing. A change into NEW, such as READY to NEW, requests greetings
            // only.
            if (ProvisioningStatus.READY != oldstatus && ProvisioningStatus.READY == newStatus) {
                triggerSync = true;
                messagesModified();
                greetingsModified();
            }
            // the switch to new has been made: only the greetings are synchronized
            else if (ProvisioningStatus.NEW != oldstatus && ProvisioningStatus.NEW == newStatus) {
                triggerSync = true;
                greetingsModified();
            }
            // A changed SIM forces a full sync whatever the transition, and the preference is
            // reset so the next status SMS does not force it again.
            if (VVMPreferences.getInstance(getApplicationContext()).getSimChanged()) {
                triggerSync = true;
                messagesModified();
                greetingsModified();
                VVMPreferences.getInstance(getApplicationContext()).setSimChanged(false);
            }
            // Syncs right away; handleMessage checks the flags again after this returns, so a flag
            // still set then causes a second pass.
            if (triggerSync)
                triggerSynchronizationPriv();
        } else {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|New User Status null");
        }
    }

    /**
     * Only sets flags; the synchronization itself starts when handleMessage checks them after this
     * returns. Event types other than these three are ignored.
     */
    private void handleSync(SyncServerSms sms) {

        if (sms.getType() == EventType.MAILBOXUPDATE) {
            // We want to sync -> set flag to true
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP| Media box updated : Need to sync");
            messagesModified();
        } else if (sms.getType() == EventType.NEWMESSAGE) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|New Message received : Need to sync");
            messagesModified();
            // we notify user that a new message has been received
            final MessageHandling mh = MessageHandling.getInstance(mContext);
            if (!StringUtil.isEmpty(sms.getMessageSender())) {
                if (mh.addPartialMessage(sms.getMessageSender(), sms.getMessageLength()))
                    mMsgNotif.newMessage(sms.getMessageSender());
            }
            // Wifi is restored on every new-message event, whether or not a notification was
            // shown.
            CommonUtil.restoreWifi();
        } else if (sms.getType() == EventType.GREETINGSUPDATE) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Greeting updated : Need to sync");
            // We want to sync greeting -> set flag to true
            greetingsModified();
        }
    }

    /**
     * Constructed in onCreate on the main thread, so its constructor's field assignments are done
     * before any message reaches handleMessage on the worker thread.
     */
    private final class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
            mContext = VVMApplication.getContext();
            crVVM = new VVMContentResolver(mContext, MainService.this);
            mMsgNotif = new NewMessageNotification();

            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Service created.");

        }

        /**
         * Runs on the worker thread; after either kind of message it checks both flags, so a flag
         * set by handleSync or left set by an earlier run starts a sync here. A message with any
         * other what code reaches only that check.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_INTENT) {
                handleIntent((Intent) msg.obj);
            }

            if (msg.what == MESSAGE_INTERFACE) {
                handleInterfaceRequest(msg.getData());
            }

            final ServiceConfiguration sc = VVMApplication.getServiceConfiguration();
            if (sc.getBoolParameter(MSGSYNCNEED) || sc.getBoolParameter(GREETINGSYNCNEED)) {
                triggerSynchronizationPriv();
            }
        }
    }

    /**
     * params is null for TRIGGERSYNC and CNUT, holds old then new password for UPDATEPWD,
     * "activate" or "deactivate" for CHANGEACTIVE, and the decimal uid for GETTRANSCRIPTION. These
     * indexes are read without checks, so the bundle must be built by ServiceBinder.sendMessage.
     */
    void handleInterfaceRequest(Bundle bundle) {
        final String action = bundle.getString("action");
        final String[] params = bundle.getStringArray("params");
        if (action.equals(TRIGGERSYNC)) {
            // A client-requested sync always covers messages, even with no recorded change;
            // greetings are included only if their flag was already set.
            messagesModified();
            triggerSynchronizationPriv();

        } else if (action.equals(CNUT)) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Command Close NUT will be launched");
            closeNUTPriv();

        } else if (action.equals(UPDATEPWD)) {
            updatePasswordPriv(params[0], params[1]);

        } else if (action.equals(CHANGEACTIVE)) {
            changeActivationStatusPriv(params[0]);

        } else if (action.equals(GETTRANSCRIPTION)) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Get Transcripion will be launched with params ");
            // The uid travels as a string because the bundle carries a string array;
            // String.valueOf on the binder side produces text that parseLong accepts.
            getTranscription(Long.parseLong(params[0]));

        } else {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Unknown service interface function: " + action);
        }
    }

    /**
     * Greetings are synchronized before messages when both flags are set. result becomes true only
     * if MessageHandling.synchronize returns zero or more, and that count goes to
     * downloadComplete; a negative return leaves the message flag set and skips the download
     * notice.
     */
    synchronized void triggerSynchronizationPriv() {
        boolean result = false;
        final ServiceConfiguration sc = VVMApplication.getServiceConfiguration();
        if (sc.getBoolParameter(MSGSYNCNEED) || sc.getBoolParameter(GREETINGSYNCNEED)) {
            final MessageHandling mh = MessageHandling.getInstance(mContext);
            final GreetingHandling greetingHandling = GreetingHandling.getInstance(mContext);
            if (sc.getBoolParameter(GREETINGSYNCNEED)) {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Start Sync Greeting");

                greetingHandling.synchronizeGreetings();
            }
            if (sc.getBoolParameter(MSGSYNCNEED)) {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Start Sync Messages");
                // Below API level 14 a custom APN is set around the message sync, and the default
                // APN is restored afterwards whether or not the sync succeeded.
                if (Build.VERSION.SDK_INT < 14)
                    APNSettingsManager.setCustomApn();

                final int return_msgs = mh.synchronize();
                if (return_msgs >= 0) {
                    result = true;
                    sc.setBoolParameter(MainService.MSGSYNCNEED, false);
                    mMsgNotif.downloadComplete(return_msgs);
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|End Sync Messages");
                }

                if (Build.VERSION.SDK_INT < 14)
                    APNSettingsManager.setDefaultApn();

                // We set back the old wifi to make the main application use it
                CommonUtil.restoreWifi();

                // Callbacks receive a result only when a message sync ran; a greetings-only pass
                // broadcasts nothing from here.
                final int N = mCallbacks.beginBroadcast();
                for (int i = N; i > 0;) {
                    i--;
                    try {
                        mCallbacks.getBroadcastItem(i).triggerSynchronizationResult(result);
                    } catch (RemoteException e) {

                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Broadcast triggerSynchronization result failed");
                    }
                }
                mCallbacks.finishBroadcast();
            }
        }
    }

    /**
     * The NUT close runs only while the local status is NEW; in any other status result stays
     * false and callbacks are still told false. Wifi is restored only when the close actually ran.
     */
    private synchronized void closeNUTPriv() {
        boolean result = false;
        final SubscribingStatus currentService = SubscribingStatus.get();
        if (ProvisioningStatus.NEW == currentService.getCurrentLocalStatus()) {
            final MessageHandling mh = MessageHandling.getInstance(mContext);
            result = mh.closeNUT();
            // We set back the old wifi to make the main application use it
            CommonUtil.restoreWifi();
        }

        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Start Close NUT");

        final int N = mCallbacks.beginBroadcast();
        for (int i = N; i > 0;) {
            i--;
            try {
                mCallbacks.getBroadcastItem(i).closeNUTResult(result);

            } catch (RemoteException e) {

                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Broadcast closeNUT result failed");
            }
        }
        mCallbacks.finishBroadcast();

    }

    /**
     * Wifi is restored before callbacks hear the result; only a successful change records
     * last_password_change, as milliseconds since the epoch.
     */
    private synchronized void updatePasswordPriv(String oldpwd, String newpwd) {
        final MessageHandling mh = MessageHandling.getInstance(mContext);
        boolean result = mh.changePassword(oldpwd, newpwd);
        // we set back the old wifi to make the main application use it
        CommonUtil.restoreWifi();
        if (result) {
            final ServiceConfiguration sc = VVMApplication.getServiceConfiguration();
            sc.setLongParameter("last_password_change", (new Date()).getTime());
        }

        final int N = mCallbacks.beginBroadcast();
        for (int i = N; i > 0;) {
            i--;
            try {
                mCallbacks.getBroadcastItem(i).updatePasswordResult(result);

            } catch (RemoteException e) {

                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Broadcast updatePassword result failed");
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Any value other than "activate", including null, sends the DEACTIVATE SMS; the boolean
     * returned by sendSMS is what every callback receives.
     */
    private synchronized void changeActivationStatusPriv(String newStatus) {
        boolean result = false;
        // We send a new Activate or Deactivate status SMS
        result = ClientSMSManager.getInstance().sendSMS("activate".equals(newStatus) ? SMSType.ACTIVATE : SMSType.DEACTIVATE);

        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Start Change Status Activation User to " + newStatus);

        final int N = mCallbacks.beginBroadcast();
        for (int i = N; i > 0;) {
            i--;
            try {
                mCallbacks.getBroadcastItem(i).changeActivationStatusResult(result);

            } catch (RemoteException e) {

                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Broadcast changeActivationStatus result failed");
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Fetches the transcription for the given uid through MessageHandling, restores wifi, then
     * reports the outcome through onGetTranscriptionEnd.
     */
    private synchronized void getTranscription(long uid) {
        final MessageHandling mh = MessageHandling.getInstance(mContext);
        boolean result = mh.getTranscription(uid);
        // we set back the old wifi to make the main application use it
        CommonUtil.restoreWifi();

        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Start Transcription Service");

        final int N = mCallbacks.beginBroadcast();
        for (int i = N; i > 0;) {
            i--;
            try {
                mCallbacks.getBroadcastItem(i).onGetTranscriptionEnd(result);

            } catch (RemoteException e) {

                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Broadcast updatePassword result failed");
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Its methods run on the caller's thread; requests only register the callback and post to the
     * worker, so they return before the work is done and results arrive later through the
     * callback.
     */
    public class ServiceBinder extends Binder implements IMainService {

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Gives an in-process client direct access to the service object, for example to call
         * messagesModified or greetingsModified.
         */
        public MainService getService() {
            return MainService.this;
        }

        /**
         * The action and parameters go into the data bundle that handleInterfaceRequest reads;
         * callers register their callback before posting, so it is present when the result is
         * broadcast.
         */
        private void sendMessage(String action, String[] params) {
            Message msg = mHandler.obtainMessage();
            msg.what = MESSAGE_INTERFACE;
            final Bundle msgParams = new Bundle();
            msgParams.putString("action", action);
            msgParams.putStringArray("params", params);
            msg.obj = action;
            msg.setData(msgParams);
            mHandler.sendMessage(msg);
        }

        /**
         * A null callback still posts the request; the result then reaches only callbacks
         * registered earlier.
         */
        @Override
        public void closeNUT(IMainServiceCallback cb) throws RemoteException {
            // RemoteCallbackList keys entries by the callback's binder, so registering the same
            // callback on each request keeps a single entry.
            if (cb != null) {
                mCallbacks.register(cb);
            }

            sendMessage(CNUT, null);
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Send Close NUT Command");
        }

        @Override
        public void triggerSynchronization(IMainServiceCallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.register(cb);
            }

            sendMessage(TRIGGERSYNC, null);
        }

        /**
         * Passwords travel as params[0] and params[1] in that order; the logs record only that a
         * change was requested, never the values.
         */
        @Override
        public void updatePassword(IMainServiceCallback cb, String oldpwd, String newpwd) throws RemoteException {
            if (cb != null) {
                mCallbacks.register(cb);
            }

            String[] params = { oldpwd, newpwd };
            sendMessage(UPDATEPWD, params);
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Update Password");
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP| Update Password requested");
        }

        /**
         * The boolean becomes the string "activate" or "deactivate", which
         * changeActivationStatusPriv maps back to an SMS type.
         */
        @Override
        public void changeActivationStatus(IMainServiceCallback cb, boolean activate) throws RemoteException {
            if (cb != null) {
                mCallbacks.register(cb);
            }
            if (activate)
                sendMessage(CHANGEACTIVE, new String[] { "activate" });
            else
                sendMessage(CHANGEACTIVE, new String[] { "deactivate" });
        }

        /**
         * Subscribes to broadcasts without posting any request.
         */
        @Override
        public void registerToServiceUpdates(IMainServiceCallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }

        /**
         * Removes the callback so it gets no further broadcasts; a callback that was never
         * registered is ignored.
         */
        @Override
        public void unregisterFromServiceUpdates(IMainServiceCallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }

        // appel transcription
        @Override
        public void getTranscription(IMainServiceCallback cb, long uid) throws RemoteException {
            // Registers the callback, then posts the uid as a decimal string under
            // GETTRANSCRIPTION; the outcome arrives through onGetTranscriptionEnd.
            if (cb != null) {
                mCallbacks.register(cb);
            }

            String[] params = { String.valueOf(uid) };
            sendMessage(GETTRANSCRIPTION, params);
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Transcription Messages...");
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Transcription message with UID =" + uid);

        }
    }
}
