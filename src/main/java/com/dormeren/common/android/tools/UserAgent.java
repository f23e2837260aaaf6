package com.dormeren.common.android.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Utility class that builds the application User-Agent header based on values returned by the Application and Build
 * classes.
 * 
 */
public class UserAgent {

	protected static final String TAG = Logger.getTagForClass(UserAgent.class);

	/** Private separator-based string builder. */
	private static class StringSepBuilder {

		private final char mSeparator;

		private final StringBuilder mBuilder;

		/**
		 * Constructor.
		 * 
		 * @param separator
		 * @param starter
		 */
		public StringSepBuilder(char separator, String starter) {
			mSeparator = separator;
			mBuilder = new StringBuilder(starter);
		}

		/**
		 * Append a string preceded by the separator char.
		 * 
		 * @param str
		 *            the string to be appended.
		 */
		public StringSepBuilder append(String str) {
			mBuilder.append(mSeparator).append(str);
			return this;
		}

		/**
		 * Get the built string.
		 */
		@Override
		public String toString() {
			return mBuilder.toString();
		}

	}

	public static final String BEARER_UNKNOWN = "UNKNOWN";

	public static final String BEARER_WIFI = "WIFI";

	public static final String BEARER_2G = "2G";

	public static final String BEARER_3G = "3G";

	/**
	 * Builds the application User-Agent header String.
	 * 
	 * @return the String value of the User-Agent header to use for all HTTP requests.
	 */
	public static String getUAString() {
		return new UserAgent.StringSepBuilder('/', "BYTEL").append(Application.getName())
					.append(Application.getVersionName()).append(Build.MODEL).append(Build.VERSION.RELEASE)
					.append(getBearerString()).toString();
	}

	private static String getBearerString() {
		String bearerString;
		ConnectivityManager cm = (ConnectivityManager) VVMApplication.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null) {
			bearerString = BEARER_UNKNOWN;
		} else if (BEARER_WIFI.equalsIgnoreCase(activeNetwork.getTypeName())) {
			bearerString = BEARER_WIFI;
		} else {
			switch (activeNetwork.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				bearerString = BEARER_2G;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
				bearerString = BEARER_3G;
				break;
			default:
				bearerString = BEARER_UNKNOWN;
			}
		}
		return bearerString;
	}
}
