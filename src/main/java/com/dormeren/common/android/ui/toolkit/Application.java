/*
 * Process-wide application base that, on creation, caches the package label, version code and
 * name, debuggable flag and parsed major and minor numbers in static fields and exposes them
 * through static getters. Version tracking uses a private shared-preferences file: onCreate only
 * reads the stored code, appUpdated and appFreshInstall compare it with the running code, and
 * synchronizeStoredVersionCode must be called to record the current one. Every static helper that
 * reads preferences or the package name goes through mContext, so onCreate must have run before
 * any of them is called.
 */
package com.dormeren.common.android.ui.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.gci.android.visualvm.R;
import com.dormeren.vvmclient.android.util.Logger;

public abstract class Application extends android.app.Application {

    /**
     * PREFERENCE_APP_VERSION
     */
    private static final String PREFERENCE_APP_VERSION = "app_version"; //$NON-NLS-1$

    private static final String IS_NUT_LAUNCHED = "is_nut_launched"; //$NON-NLS-1$
    
    /**
     * TAG
     */
    private static final String TAG = Logger.getTagForClass(Application.class);

    /**
     * Built from this base class's name rather than the subclass's, so every subclass shares one
     * preferences file.
     */
    private static final String SHARED_PREFS_NAME = Application.class.getName()
                                                    + ".preferences";      //$NON-NLS-1$

    /**
     * Value getInt returns when no version has been stored yet; both version checks compare
     * against it.
     */
    public static final int APP_VERSION_ABSENT = -1;
    /**
     * Default tag; subclasses may replace it in setupApplicationTag.
     */
    protected static String mApplicationTag = "STW";//$NON-NLS-1$
    /**
	 * mContext
	 */
	protected static Context mContext = null;
    /**
     * DEBUG
     */
    public static boolean DEBUG = true;
    /**
	 * mName
	 */
	protected static String mName;
	/**
	 * mVersionCode
	 */
	protected static int mVersionCode;
	/**
	 * mVersionName
	 */
	protected static String mVersionName;
    /**
     * minor & major
     */
    protected static int mMajor;
    /**
     * Keeps its default 0 unless the version name has a second dot-separated part.
     */
    protected static int mMinor;

	/* (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        // Runs before mContext is assigned, so on first creation an implementation that calls
        // getContext or the preference helpers would find mContext still null.
        setupApplicationTag();
		Application.mContext = this;
		try {
        	PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        	int flags = getPackageManager().getApplicationInfo(getPackageName(), 0).flags;
        	Application.mName = getString(info.applicationInfo.labelRes);
			Application.mVersionCode = info.versionCode;
			Application.mVersionName = info.versionName;
            // True only when the manifest marks the app debuggable; if the lookup fails, DEBUG
            // keeps its earlier value, true by default.
            DEBUG = (ApplicationInfo.FLAG_DEBUGGABLE == (flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
        	// Fallback identity used when the package lookup throws.
        	Application.mName = getString(R.string.app_name);
			Application.mVersionCode = 1;
			Application.mVersionName = "1.0"; //$NON-NLS-1$ 
		}
        // TextUtils.split takes a regular expression, hence the escaped dot; "2.1.3" gives major
        // 2, minor 1, while "2" sets only the major.
        String[] elems = TextUtils.split(mVersionName,"\\."); //$NON-NLS-1$
        if (elems.length > 0) {
            try {
                mMajor = Integer.parseInt(elems[0]);
            } catch (NumberFormatException e) {
                // A non-numeric first part such as "beta.1" falls back to major 1.
                mMajor = 1;
            }
            if (1 < elems.length) {
                try {
                    mMinor = Integer.parseInt(elems[1]);
                } catch (NumberFormatException e) {
                    mMinor = 0;
                }
            }
        }
        // Read only for logging; onCreate never writes the version, so the update and
        // fresh-install answers stay the same until synchronizeStoredVersionCode runs.
        final int lastVersion = getSharedPreferences().getInt(PREFERENCE_APP_VERSION, APP_VERSION_ABSENT);

        final String build = mContext.getString(R.string.app_build);
        Logger.i("VVMC2.1|" + TAG, mContext.getString(R.string.preferences_about_dialog_text, build)); //$NON-NLS-1$
        // The tag gets a line number taken from a frame of the current thread's stack trace.
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),  //$NON-NLS-1$
            "VVMC2.1|[build:" + build +"]\n[debug:" + DEBUG +"]" + //$NON-NLS-1$
            "\nversion check:\n" +  //$NON-NLS-1$
            "\t - running version = " + mVersionCode + //$NON-NLS-1$
            "\n\t - stored version  = " + lastVersion + //$NON-NLS-1$
            "\n\t - update          = " + Boolean.toString(appUpdated()) + //$NON-NLS-1$
            "\n\t - fresh-install   = " + Boolean.toString(appFreshInstall())); //$NON-NLS-1$
    }
    
    /**
     * Return true if the app has been updated.
     * 
     */
    public static boolean appUpdated() {
        int lastKnownVersion = getSharedPreferences().getInt(PREFERENCE_APP_VERSION, APP_VERSION_ABSENT);
        // Stored 5 and running 6 gives true; with nothing stored it gives false, so a fresh
        // install never counts as an update, and a downgrade is false too.
        return mVersionCode > lastKnownVersion && lastKnownVersion != APP_VERSION_ABSENT;
    }
    
    /**
     * Return true if it is a fresh-install not update.
     * 
     */
    public static boolean appFreshInstall() {
        int lastKnownVersion = getSharedPreferences().getInt(PREFERENCE_APP_VERSION, APP_VERSION_ABSENT);
        // Stays true until synchronizeStoredVersionCode has been called once.
        return lastKnownVersion == APP_VERSION_ABSENT;
    }
    
    /**
     * Synchronize version code into preferences.
     */
    public static void synchronizeStoredVersionCode() {
        // commit writes synchronously, so the stored code is persisted before this returns.
        getSharedPreferences().edit().putInt(PREFERENCE_APP_VERSION, mVersionCode).commit();
    }

    /**
     * Store into preferences that the app NUT has been launched.
     */
    public static void updateNutStatus() {
        // Nothing shown here ever resets this flag to false.
        getSharedPreferences().edit().putBoolean(IS_NUT_LAUNCHED, true).commit();
    }
    
    /**
     * Return true if the app NUT has been launched.
     * 
     */
    public static boolean getNutStatus() {
        return getSharedPreferences().getBoolean(IS_NUT_LAUNCHED, false);
    }

    /**
     * Return the shared preferences.
     * 
     * @return SharedPreferences
     */
    public static SharedPreferences getSharedPreferences() {
        // Throws if called before onCreate has set mContext.
        return mContext.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }
	
	/**
	 * Return the application name.
	 * 
	 * @return applcation name
	 */
	public static String getName() {
		return mName;
	}

	/**
	 * Return the application version code.
	 * 
	 * @return application version code
	 */
	public static int getVersionCode() {
		return mVersionCode;
	}
	
	/**
	 * Return the application version name.
	 * 
	 * @return application version name
	 */
	public static String getVersionName() {
		return mVersionName;
	}

	/**
	 * getContext
	 * 
	 * @return the application context
	 */
	public static Context getContext() {
		return mContext;
	}

	/**
	 *
	 * @return true if external storage available
	 */
	public static boolean isExternalStorageAvailable() {
		// Only a mounted, writable state counts; a read-only mount returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * getResourceUri
	 * 
	 * @param resourceId
	 * @return resource uri
	 */
	public static Uri getResourceUri(int resourceId) {
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
			.authority(mContext.getPackageName())
			.path(Integer.toString(resourceId))
			.build();
	}

    /**
     * Called from onCreate right after super.onCreate, before the context and version fields are
     * set.
     */
    protected abstract void setupApplicationTag();

    /**
     * Zero until onCreate has parsed the version name.
     */
    public static int getVersionMajor() {
        return mMajor;
    }

    public static int getVersionMinor() {
        return mMinor;
    }

    public static String getApplicationTag() {
        return mApplicationTag;
    }
}
