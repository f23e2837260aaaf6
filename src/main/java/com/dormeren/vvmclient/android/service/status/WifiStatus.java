/*
 * Keeps one shared instance that can switch Wi-Fi off so another connection is used, and can later
 * switch it back on. It only acts when the service configuration's disable_wifi parameter is
 * "true" and the device is currently connected over Wi-Fi. checkDisableWifi records that it turned
 * Wi-Fi off, and restoreWifi re-enables Wi-Fi only if that record is set, then clears it. The two
 * are therefore meant to be called in that order.
 */
package com.dormeren.vvmclient.android.service.status;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.NetworkStatus;

/**
 * This class manages the WIFI device
 */
public final class WifiStatus {
	/** Logging */
	private static final String TAG = Logger.getTagForClass(WifiStatus.class);
	/** Instance */
	private static WifiStatus mInstance = null;

	private final WifiManager wm=(WifiManager) VVMApplication.getContext().getSystemService(Context.WIFI_SERVICE);
	/**
	 * Read once, when the single instance is built, so a later change to the parameter has no
	 * effect until the process restarts.
	 */
	private final boolean disable_wifi= VVMApplication.getServiceConfiguration().getParameter("disable_wifi").equalsIgnoreCase("true");
	private boolean restart_wifi_later = false;

	/**
	 * Get instance.
	 *
	 * @return WifiStatus instance
	 */
	public synchronized static WifiStatus get() {
		if (mInstance == null)
			mInstance = new WifiStatus();
		return mInstance;
	}

	
	public void checkDisableWifi(){
		if (disable_wifi) {
			if (wm.isWifiEnabled() && NetworkStatus.get().isWifi() && NetworkStatus.get().isConnected()) {
				Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|disabling wifi");
				// Set before Wi-Fi goes down so that restoreWifi turns it back on even if the wait
				// below ends early.
				restart_wifi_later = true;
				wm.disconnect();
				wm.setWifiEnabled(false);
				int mLoop = 0;
				// Wait up to 5 seconds for another connection
				while (!NetworkStatus.get().isConnected() && mLoop < 5) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Interrupted while disabling wifi");
						// The wait ends, and the interrupt is kept for the caller.
						Thread.currentThread().interrupt();
						break;
					}
					mLoop++;
				}
				if (NetworkStatus.get().isConnected() && !NetworkStatus.get().isWifi())
					Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|disabling wifi");
			}
		}
	}


	public void restoreWifi(){
		if (restart_wifi_later) {
			wm.setWifiEnabled(true);
			restart_wifi_later = false;
		}
	}

	/**
	 * Default constructor
	 */
	private WifiStatus() {
	}
}
