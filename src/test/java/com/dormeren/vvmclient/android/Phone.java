package com.dormeren.vvmclient.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.constant.BaseConstant;
import com.dormeren.vvmclient.android.tools.TabSetupLoader;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.tools.VVMLooper;
import com.dormeren.vvmclient.android.ui.actions.ActionSetupLoader;

/**
 * The phone's part for runs and tests under Robolectric, the app's host here: a SIM of the operator,
 * the mobile network, external storage, and the system's service host (started-service intents are
 * handed to the running service). MainService is bound for real through robolectric.bindRealServices.
 */
public class Phone {
    public static final String IMSI = "310000000000001";
    public static final String NUMBER = "+15551230001";
    public static final String SIM_SERIAL = "89010000000000000001";

    protected final Application app = RuntimeEnvironment.getApplication();

    public Phone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setLine1Number(NUMBER);
        shadowOf(tm).setSimSerialNumber(SIM_SERIAL);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setNetworkOperator(IMSI.substring(0, 5));
        shadowOf(tm).setSimOperator(IMSI.substring(0, 5));
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // The JVM reads the trust store once, at the first HTTPS client any test makes: the platform
        // stand-in, which makes the store at its first start, must have run by then.
        if (!PlatformPhone.trustStoreMade()) {
            PlatformPhone.startStandIn();
        }
        setNetwork(true);
        setStorage(true);
        // The app's classes stay loaded from test to test, and with them the storage path of the first
        // test and the Configuration TabSetupLoader enables the tabs' features on: a new phone has an
        // empty card at that path, and the app shares that Configuration, as in one process.
        deleteTree(new File(BaseConstant.EXTERNAL_STORAGE_PATH));
        setStatic(VVMApplication.class, "mConfiguration", ReflectionHelpers.getStaticField(TabSetupLoader.class, "mConf"));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** The mobile data connection, connected or not. */
    public Phone setNetwork(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(cm).setActiveNetworkInfo(info);
        return this;
    }

    /** External storage mounted with room to spare, or removed. */
    public Phone setStorage(boolean mounted) {
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        return this;
    }

    /**
     * The system broadcasts an intent to the app's manifest receivers whose full filters match it
     * (Robolectric itself matches their actions only, so an intent with data reaches none).
     */
    public void broadcast(Intent intent) {
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Intent delivery = new Intent(intent);
            delivery.setComponent(new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name));
            app.sendBroadcast(delivery);
        }
    }

    /** The app's activities, top first, each with the intent that started it. */
    private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
    /** Intents for other apps (dialer, browser, installer...), in the order the app sent them. */
    public final List<Intent> externalIntents = new ArrayList<>();

    /** The user taps the app's icon. */
    public Activity launch(Class<? extends Activity> cls) {
        return start(new Intent(app, cls));
    }

    /** The activity on top, or null. */
    public Activity top() {
        return mActivities.isEmpty() ? null : mActivities.peek().get();
    }

    /** The user presses Back on the top activity. */
    public void back() {
        top().onBackPressed();
        run(200);
    }

    /** The app goes to the background and the user comes back to it: the top activity pauses, stops and resumes. */
    public void leaveAndReturn() {
        mActivities.peek().pause().stop().restart().start().resume();
        run(200);
    }

    /** The system re-creates the top activity, as on a rotation; answers the new one. */
    public Activity recreate() {
        mActivities.peek().recreate();
        run(200);
        return top();
    }

    private Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!mActivities.isEmpty()) {
                mActivities.peek().pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            mActivities.push(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activities the app asked for and brings back the one below a finished one, with its result. */
    private void followActivities() {
        // Robolectric hands the started intents back newest first; the system starts them in order.
        Deque<Intent> intents = new ArrayDeque<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
            intents.push(next);
        }
        for (Intent next : intents) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                externalIntents.add(next);
            } else {
                start(next);
            }
        }
        while (!mActivities.isEmpty() && mActivities.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = mActivities.pop();
            Intent started = finished.getIntent();
            int resultCode = shadowOf(finished.get()).getResultCode();
            Intent result = shadowOf(finished.get()).getResultIntent();
            finished.pause().stop().destroy();
            if (!mActivities.isEmpty()) {
                Activity below = mActivities.peek().get();
                if (!below.isFinishing()) {
                    shadowOf(below).receiveResult(started, resultCode, result);
                    mActivities.peek().restart().start().resume();
                }
            }
        }
    }

    /**
     * Ends the app's process: its activities and service, and the static state a new process would
     * not have. Robolectric keeps the app's classes loaded between tests.
     */
    public void shutDown() {
        while (!mActivities.isEmpty()) {
            mActivities.pop().pause().stop().destroy();
        }
        if (VVMApplication.getService() != null) {
            VVMApplication.getService().onDestroy();
        }
        // The service's thread ends with the process: the message it handles (a sync) finishes first,
        // or its IMAP session would carry into the next test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MainService")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        for (String name : SINGLETONS) {
            try {
                Class<?> cls = Class.forName(name);
                for (Field field : cls.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType() == cls) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        setStatic(ActionSetupLoader.class, "mInstanceMap", new HashMap<Integer, ActionSetupLoader>());
        setStatic(VVMApplication.class, "mInnerLooper", new VVMLooper());
        setStatic(VVMApplication.class, "mOfflineMode", false);
        setStatic(VVMApplication.class, "mReadOnlyMode", false);
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final String[] SINGLETONS = {
            "com.dormeren.vvmclient.dataprovider.GreetingDataprovider",
            "com.dormeren.vvmclient.dataprovider.MessageDataProvider",
            "com.dormeren.vvmclient.data.db.VVMDatabaseHelper",
            "com.dormeren.vvmclient.android.util.PhoneStatus",
            "com.dormeren.vvmclient.android.util.NetworkStatus",
            "com.dormeren.vvmclient.android.ui.actions.ActionStack",
            "com.dormeren.vvmclient.android.media.MediaController",
            "com.dormeren.vvmclient.android.media.AudioMonitor",
            "com.dormeren.vvmclient.android.service.sms.client.ClientSMSManager",
            "com.dormeren.vvmclient.android.service.imap.MessageHandling",
            "com.dormeren.vvmclient.android.service.imap.GreetingHandling",
            "com.dormeren.vvmclient.android.service.status.SubscribingStatus",
            "com.dormeren.vvmclient.android.service.status.WifiStatus",
            "com.dormeren.vvmclient.android.tools.GreetingMenuLoader",
            "com.dormeren.vvmclient.android.tools.DialogSetupLoader",
            "com.dormeren.vvmclient.android.tools.GreetingManager",
            "com.dormeren.vvmclient.android.tools.OperatorSettingsLoader",
            "com.dormeren.vvmclient.android.tools.MenuSetupLoader",
            "com.dormeren.vvmclient.android.tools.TabSetupLoader",
            "com.dormeren.vvmclient.preferences.VVMPreferences" };

    /** Runs the phone for a while: the main looper, the services' threads and what they start. */
    public void run(long millis) {
        for (long spent = 0; spent < millis; spent += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverStartedServices();
            followActivities();
            exchange();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the phone until the condition holds, at most for the given time; answers the condition. */
    public boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long spent = 0; spent < maxMillis && !condition.getAsBoolean(); spent += 200) {
            run(200);
        }
        return condition.getAsBoolean();
    }

    /** The SMS traffic of the phone; the base phone has no network peer. */
    protected void exchange() {
    }

    /** Hands each started-service intent to its service, as the system would. */
    protected void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(MainService.class.getName())) {
                // The bind intent is recorded too; it carries no extras.
                if (intent.getExtras() != null && VVMApplication.getService() != null) {
                    VVMApplication.getService().onStartCommand(intent, 0, 1);
                }
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
