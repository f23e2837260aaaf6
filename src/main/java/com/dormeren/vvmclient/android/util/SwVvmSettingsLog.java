/*
 * Writes device, network and application-setting details to the log as info lines.
 * printSystemSettingsLog reports build properties, SIM presence, connection and roaming state,
 * then the active network type. printVvmSettingsLog reports five values read from the application
 * Configuration. The two are independent static calls, and each relies on VVMApplication already
 * supplying a context or a configuration. Each line's tag is TAG plus a pipe and the line number
 * of stack frame index 2. Each message starts with a LoggerConstant category and SEPARATOR_LOG,
 * giving lines such as "Device_Info| Model: ...".
 */
package com.dormeren.vvmclient.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.constant.LoggerConstant;

public class SwVvmSettingsLog {
	
    private static final String TAG = Logger.getTagForClass(SwVvmSettingsLog.class);

	
	
	/**
	 * Logs in a fixed order and may stop early: it returns once the network type resolves to null
	 * or Wi-Fi. A mobile subtype outside the 2G and 3G lists produces no network-type line at all.
	 */
	public static void printSystemSettingsLog(){
		// Log OS and API versions

		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
		        LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + "-------- Device info --------");
		// Joins the os.version system property with Build.VERSION.INCREMENTAL in brackets after
		// it.
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
		        LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + "OS Version: "
		                + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL
		                + ")");

		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
		        LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + " OS API Level: "
		                + Build.VERSION.SDK_INT);

		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
		        LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + "(" + Build.VERSION.RELEASE
		                + " | " + Build.VERSION.CODENAME + ")");

		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
		        LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + " Manufacturer: "
		                + Build.MANUFACTURER);

		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
		        LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + " Model: " + Build.MODEL);

		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
		        LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + " Device: " + Build.DEVICE);

		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
		        LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG
		                + " Model (and Product): "
		                + Build.MODEL + " (" + Build.PRODUCT + ")");

		 int simState =
		 ((TelephonyManager) VVMApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE))
		 .getSimState();
		 // Any state other than ABSENT or UNKNOWN counts as present, so a SIM waiting for a PIN is
		 // logged as true.
		 boolean isSimPresent = simState != TelephonyManager.SIM_STATE_ABSENT && simState !=
		 TelephonyManager.SIM_STATE_UNKNOWN;
		 Logger.i(TAG+ "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + "Sim Present :" + isSimPresent);
		
		// Log network type ( Wifi / Cellular )
		if( !NetworkStatus.get().isConnected() ) 
			Logger.i(TAG+ "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + "No connected network" );
		// Roaming is logged even when the check just before found no connected network.
		Logger.i(TAG+ "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + "Roaming enabled : " + NetworkStatus.get().isRoaming());
		ConnectivityManager connectivityManager = (ConnectivityManager) VVMApplication.getContext()
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, and the next check
		// handles that before any field is read.
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork == null) {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + "Network type : null" );
			return;
		}
		// The type name is compared ignoring case, so WIFI and wifi both end the method here
		// without the subtype being checked.
		if ("WIFI".equalsIgnoreCase(activeNetwork.getTypeName())) {	
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + "Network type : Wifi" );
			return;
		}
		// Only GPRS and EDGE count as 2G, and only UMTS, HSDPA, HSUPA and HSPA count as 3G; any
		// other subtype, for example LTE, falls to default and logs nothing.
		switch (activeNetwork.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + "Network type : 2G" );
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), LoggerConstant.DEVICE + LoggerConstant.SEPARATOR_LOG + "Network type : 3G" );
			break;
		default:
			break;
		}
	}
	
	public static void printVvmSettingsLog(){
        // The returned Configuration is used without a null check, so this method must run only
        // after the application has one.
        Configuration configuration = VVMApplication.getConfiguration();

        Logger.i(
                TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                LoggerConstant.APPLICATION + LoggerConstant.SEPARATOR_LOG
                        + "Permanent Notification enabled = "
                        + configuration.getIsPermanentNotification());
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                LoggerConstant.APPLICATION + LoggerConstant.SEPARATOR_LOG
                        + "Notification Sound Uri = "
                        + configuration.getNotificationSoundUri());
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                LoggerConstant.APPLICATION + LoggerConstant.SEPARATOR_LOG
                        + "Group Messages by contact = "
                        + configuration.isNeedGroupByContact());
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                LoggerConstant.APPLICATION + LoggerConstant.SEPARATOR_LOG
                        + "Notification Enabled = "
                        + configuration.isNotificationsEnable());
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                LoggerConstant.APPLICATION + LoggerConstant.SEPARATOR_LOG
                        + "VVM Allow data Roaming = "
                        + configuration.isAllowRoamingData());

	}

}
