/*
 * Application subclass that keeps process-wide state in static fields and exposes it through
 * static helpers. onCreate deletes any leftover update package after an update, builds the
 * configuration and preference objects, starts binding MainService through one shared VVMLooper,
 * resolves a private directory, prepares a screen wake lock and loads the customer dialog
 * settings. Most accessors only return what onCreate stored, so they return null if called
 * earlier; getConfiguration is the exception and builds its value on demand. The rest are
 * title-bar helpers, which wire the speaker toggle and the options menu dialog, and status checks,
 * which map free storage and network state to BaseConstant codes and may set the read-only or
 * offline flag on the way.
 */
package com.dormeren.vvmclient.android.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.android.ui.activity.PreferencesAcitivityManager;
import com.dormeren.vvmclient.android.ui.activity.UserGuideActivity;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.NetworkStatus;
import com.dormeren.vvmclient.android.util.PhoneStatus;
import com.dormeren.vvmclient.android.util.SwVvmSettingsLog;
import com.dormeren.vvmclient.constant.BaseConstant;
import com.dormeren.vvmclient.dataprovider.VVMProvider;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import java.io.File;

public class VVMApplication extends Application {
    private static final String TAG = Logger.getTagForClass(VVMApplication.class);

    /**
     * Package-private and static; set in onCreate, and rebuilt by getConfiguration if it is still
     * null when first read.
     */
    static Configuration mConfiguration = null;
    static VVMPreferences mVVMPreferences = null;
    private static ServiceConfiguration mServiceConfiguration = null;
    /**
     * Created when the class loads, so every static service call in the process shares one bind
     * state and one connection.
     */
    private static VVMLooper mInnerLooper = new VVMLooper();

    /**
     * Only setOfflineMode changes this; checkNetworkStatus sets it to true but nothing here sets
     * it back to false.
     */
    private static boolean mOfflineMode = false;
    private static boolean mReadOnlyMode = false;
    
    private static String mInternalPath = null;
    
    private static boolean mRefreshStatus = false;
    
    private static PowerManager pm;
    private static PowerManager.WakeLock wl;
    /**
     * Records whether this class took the lock, so acquiring twice and then releasing once leaves
     * the lock released, with no counting.
     */
    private static boolean isWakelocked = false;
    
    /**
     * Holds the latest menu dialog so its item listeners can dismiss it; each createSetting call
     * replaces it.
     */
    private static Dialog mDialog = null;
    private static Activity mCtx = null;
    /**
     * Cached by setMenuKey from MenuSetupLoader and read again by createSetting when the menu
     * opens.
     */
    private static Boolean mMenuSettingsStatus = false;
    private static Boolean mMenuUserGuideStaus = false;
    private static Boolean mMenuAboutStatus = false;
    
    @Override
    protected void setupApplicationTag() {
    }

    /**
     * Null until onCreate runs.
     */
    static DialogSetupLoader mSettings = null;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.setContext(getApplicationContext());
    	Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|VVM Application is installed");
    	// After an update reported by the base class, any update.apk left in the external storage
    	// path is deleted; the result of delete is not checked.
    	if(appUpdated()) {
    		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Application vvm will be updated");
    		File apk = new File(BaseConstant.EXTERNAL_STORAGE_PATH + "/update.apk");
    		if(apk.exists()) {
    			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Cleaning existing update file " + apk.getAbsolutePath());
    			apk.delete();
    		}
    	}
        // mConfiguration must exist before ensureDefaultNotificationSound, and mVVMPreferences
        // before either setSpeakerphone overload reads it.
        mConfiguration = new Configuration(mContext);
        mVVMPreferences = VVMPreferences.getInstance(mContext);
        mServiceConfiguration = new ServiceConfiguration(mContext);
        mConfiguration.ensureDefaultNotificationSound();

        // A null handler means no one is told when the bind completes; a later startService call
        // with a handler replaces it.
        mInnerLooper.startService(null);
        
        // getDir creates the directory if it is missing and returns it with private mode.
        mInternalPath = mContext.getDir(".sw-vvm", Context.MODE_PRIVATE).getAbsolutePath();
        
        pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; acquireWakelock holds it. SCREEN_BRIGHT keeps the screen
        // on and bright, and ON_AFTER_RELEASE lets it stay on a while after release.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        
        mSettings = DialogSetupLoader.getInstance();
        // Logged last, after every setting object above exists.
        SwVvmSettingsLog.printSystemSettingsLog();
        SwVvmSettingsLog.printVvmSettingsLog();
    }
    
    public static DialogSetupLoader getCustomerSettings() {
        return mSettings;
    }

    /**
     * Builds from the base class context if onCreate has not set the field yet.
     */
    public static Configuration getConfiguration() {
        if (mConfiguration == null) {
            mConfiguration = new Configuration(mContext);
        }
        return mConfiguration;
    }

    /**
     * Unlike getConfiguration there is no fallback, so this returns null before onCreate.
     */
    public static ServiceConfiguration getServiceConfiguration() {
        return mServiceConfiguration;
    }

    /**
     * If MainService is already bound or binding, only the handler is replaced, and a handler
     * passed after the connection completes gets no connected message.
     */
    public static void startService(Handler handler) {
        mInnerLooper.startService(handler);
    }

    /**
     * Null until the bind completes and again after shutDownService.
     */
    public static IMainService getIService() {
        return mInnerLooper.getIService();
    }

    public static MainService getService() {
        return mInnerLooper.getService();
    }

    /**
     * Unbinds and stops MainService; the next startService binds it again.
     */
    public static void shutDownService() {mInnerLooper.stopService();}

    /**
     * Logs on every read.
     */
    public static boolean offlineMode() {
        Logger.i(TAG, "Application is mode offline =" + mOfflineMode);
        return mOfflineMode;
    }

    public static void setOfflineMode(boolean offline) {
        mOfflineMode = offline;
    }

    public static boolean readOnlyMode() {
        Logger.i(TAG, "Application read only mode =" + mReadOnlyMode);
        return mReadOnlyMode;
    }

    /**
     * Setter overload of readOnlyMode; checkStorage calls it with true when storage is full.
     */
    public static void readOnlyMode(boolean readOnly) {
        mReadOnlyMode = readOnly;
    }

    public static String getInternalPath() {
        return mInternalPath;
    }
    
    /**
     * Only stores the flag for getSyncStatus; it does not start or stop a sync.
     */
    public static void setSyncStatus(boolean flag) {
        Logger.i(TAG, "set sync progress bar status :" + flag);
        mRefreshStatus = flag;
    }

    public static boolean getSyncStatus() {
        return mRefreshStatus;
    }
    
    /**
     * Synchronized on the class together with releaseWakelock. Before onCreate wl is null, so only
     * the flag is set and no lock is held.
     */
    public synchronized static void acquireWakelock() {
        if(!isWakelocked) {
            if (wl != null && !wl.isHeld()) {
                wl.acquire();
            }
            isWakelocked = true;
        }
    }

    public synchronized static void releaseWakelock() {
        if(isWakelocked) {
            // The isHeld check skips release when the lock is not held, because releasing an
            // unheld reference-counted wake lock throws.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
            isWakelocked = false;
        }
    }

    public synchronized static boolean isWakelocked() {
        return isWakelocked;
    }
    
    /**
     * When the options button is GONE, the speaker button is pinned to the right edge with the
     * height of the loudspeaker-off drawable. Its start state comes from the preferences and is
     * applied to the media controller at once; each click updates the controller and stores the
     * new state through Configuration.
     */
    public static void setSpeakerphone(final Activity ctx, final MediaController mediaController) {
        final ToggleButton speakerphoneBtn = (ToggleButton)ctx.findViewById(R.id.vvm_title_bar_volume_button);
        final Button optionsBtn = (Button)ctx.findViewById(R.id.vvm_title_menu_button);
        if(speakerphoneBtn != null && optionsBtn.getVisibility() == View.GONE) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ctx.getResources().getDrawable(R.drawable.header_loudspeaker_off).getIntrinsicHeight());
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            speakerphoneBtn.setLayoutParams(params);
        }
        
        if(speakerphoneBtn != null) {
            speakerphoneBtn.setVisibility(View.VISIBLE);
            speakerphoneBtn.setChecked(mVVMPreferences.isSpeakerPhoneOn());
            mediaController.useLoudSpeaker(mVVMPreferences.isSpeakerPhoneOn());
            speakerphoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A ToggleButton flips its checked state before the click listener runs, so
                    // this is the new state.
                    boolean on = ((Checkable) v).isChecked();
                    mediaController.useLoudSpeaker(on);
                    VVMApplication.getConfiguration().setSpeakerPhoneStatus(on);
                }
            });
        }
        
    }
    
    /**
     * Same title-bar setup without a media controller: clicks only store the speaker state, and
     * nothing is applied to playback here.
     */
    public static void setSpeakerphone(final Activity ctx) {
        final ToggleButton speakerphoneBtn = (ToggleButton)ctx.findViewById(R.id.vvm_title_bar_volume_button);
        final Button optionsBtn = (Button)ctx.findViewById(R.id.vvm_title_menu_button);
        if(speakerphoneBtn != null && optionsBtn.getVisibility() == View.GONE) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ctx.getResources().getDrawable(R.drawable.header_loudspeaker_off).getIntrinsicHeight());
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            speakerphoneBtn.setLayoutParams(params);
        }
        
        if(speakerphoneBtn != null) {
            speakerphoneBtn.setVisibility(View.VISIBLE);
            speakerphoneBtn.setChecked(mVVMPreferences.isSpeakerPhoneOn());
            speakerphoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean on = ((Checkable) v).isChecked();
                    VVMApplication.getConfiguration().setSpeakerPhoneStatus(on);
                }
            });
        }
    }
        
    /**
     * Returns 3 if external storage is unavailable or unreadable, 2 if it is full,
     * 1 if the free space is at or below the configured minimum, 0 otherwise.
     */
    @SuppressLint("NewApi")
    public static int checkStorage() {
        // Stays absent when storage is unavailable or when StatFs throws.
        int storageStatus = BaseConstant.STORAGE_ERROR_ABSENT;
        if(Application.isExternalStorageAvailable()) {
            StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            long free_space = 0;
            try {
                // API 19 added the long getters. The older int values are cast before multiplying:
                // 1,000,000 blocks of 4096 bytes is 4,096,000,000, more than the int maximum of
                // 2,147,483,647.
                if(Build.VERSION.SDK_INT >= 19) {
                    free_space = statfs.getAvailableBlocksLong() * statfs.getBlockSizeLong();
                } else {
                    free_space = (long)statfs.getAvailableBlocks() * (long)statfs.getBlockSize();
                }
                // Integer division truncates, so 52,428,799 free bytes is logged as 49 MB.
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Available storage space :" + free_space / (1024 * 1024) + " MB");
            } catch(IllegalArgumentException iae) {
            	Log.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Could not StatFs external storage!\n" + iae.getMessage());
            	return storageStatus;
            }

            // Zero free bytes turns on read-only mode; nothing in this method turns it off again.
            if(0 == free_space) {
            	readOnlyMode(true);
            	storageStatus = BaseConstant.STORAGE_ERROR_FULL;
            } else {
            	// The parameter is in megabytes: 50 gives 52,428,800 bytes, and exactly that much
            	// free still counts as almost full. A missing or non-numeric value makes parseLong
            	// throw NumberFormatException, which is not caught here.
            	long minSpaceLeft = Long.parseLong(getServiceConfiguration().getParameter("storage_min_space_left"));
                if (free_space <= minSpaceLeft * 1024 * 1024) {
                    storageStatus = BaseConstant.STORAGE_ERROR_ALMOST_FULL;
                } else {
                    storageStatus = BaseConstant.STORAGE_OK;
                }
            }

        }
        return storageStatus;
    }
    
    /**
     * The checks run in order: off the operator network, then roaming, then no connection. A
     * roaming phone with no connection therefore reports a roaming code, not NETWORK_UNAVAILABLE.
     */
    public static int checkNetworkStatus() {
        int networkStatusCode;
        NetworkStatus status = NetworkStatus.get();
        if(!PhoneStatus.get().isOnOperatorNetwork()) {
            // Off the operator network, offline mode is switched on only when stored messages
            // exist; otherwise the flag is left as it was.
            if (VVMProvider.hasMessages()) {
                setOfflineMode(true);
                networkStatusCode = BaseConstant.NETWORK_UNKNOWN_HAS_MESSAGE;
            } else {
                networkStatusCode = BaseConstant.NETWORK_UNKNOWN_NO_MESSAGE;
            }
        } else if(status.isRoaming()) {
            if(getConfiguration().isAllowRoamingData()) {
                networkStatusCode = BaseConstant.NETWORK_ROAMING_ALLOW_DATA;
            } else {
                networkStatusCode = BaseConstant.NETWORK_ROAMING;
            }
        } else if(!status.isConnected()) {
            networkStatusCode = BaseConstant.NETWORK_UNAVAILABLE;
        } else {
            networkStatusCode = BaseConstant.NETWORK_OK;
        }
        
        return networkStatusCode;
    }
    
    /**
     * needHide stays true below API 11. From API 11 it is true only when the device has a hardware
     * menu key. The button gets a click listener only when there is no such key and the activity
     * is a NavigationActivityManager; otherwise it is hidden.
     */
    public static void setMenuKey(final Activity ctx){
        boolean needHide = true;
        if (Build.VERSION.SDK_INT >= 11) {
            ViewConfiguration config = ViewConfiguration.get(getContext());
            if (config.hasPermanentMenuKey()){
                needHide = true;
            } else {
                needHide = false;
            }
        }
        
        Button optionsBtn = (Button) ctx.findViewById(R.id.vvm_title_menu_button);
        mMenuSettingsStatus = MenuSetupLoader.getInstance().getSettingsEnabled();
        mMenuUserGuideStaus = MenuSetupLoader.getInstance().getUserGuideEnabled();
        if(!needHide && ctx instanceof NavigationActivityManager) {
            optionsBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    createSetting(ctx);
                }
            });
        } else {
            optionsBtn.setVisibility(View.GONE);
        }
        // mMenuAboutStatus is never assigned in this class, so it stays false here and the button
        // is hidden whenever settings and user guide are both disabled, even after a listener was
        // set above.
        if(!mMenuSettingsStatus && !mMenuUserGuideStaus && !mMenuAboutStatus) {
            optionsBtn.setVisibility(View.GONE);
        }
    }
        
    /**
     * Builds a new dialog on every open. It is anchored top-right, and its y offset is the title
     * layout height read at click time, so it opens just below the title bar.
     */
    private static void createSetting(final Activity ctx) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.soft_menu, null);
        
        mDialog = new Dialog(ctx, R.style.menuDialog);
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.TOP|Gravity.RIGHT);
        // To get the location of dialogs when setting the dialog at the right side of the screen
        WindowManager.LayoutParams lp = window.getAttributes();
        // Slightly translucent window.
        lp.alpha = 0.95f;
        lp.x = 0;
        lp.y = ctx.findViewById(R.id.title_layout).getHeight();
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.dialogWindowAnim);
        mDialog.setContentView(view);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        // A disabled item is hidden; an enabled one dismisses the dialog and starts its activity.
        if(!mMenuSettingsStatus) {
            view.findViewById(R.id.menu_settings).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.menu_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    final Intent intent = new Intent();
                    intent.setClass(ctx, PreferencesAcitivityManager.class);
                    // NEW_TASK is required because the activity is started from the application
                    // context, not the activity; without it startActivity throws.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            });
        }
        if(!mMenuUserGuideStaus) {
            view.findViewById(R.id.menu_user_guide).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.menu_user_guide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    final Intent UserGuideIntent = new Intent();
                    UserGuideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UserGuideIntent.setClass(ctx, UserGuideActivity.class);
                    getContext().startActivity(UserGuideIntent);
                }
            });
        }
        mDialog.show();
        
    }

}
