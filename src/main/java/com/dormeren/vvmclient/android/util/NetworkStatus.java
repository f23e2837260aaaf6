package com.dormeren.vvmclient.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * Lazy singleton over ConnectivityManager. Every query re-reads the active network, so results are
 * never cached between calls; queries run one at a time, as they share the field that holds it.
 */
public final class NetworkStatus {

  /**
   * Instance of the NetworkStatus singleton used across the entire library if not null.
   */
  private static NetworkStatus mInstance = null;

  private NetworkInfo mInfo;
  /**
   * This is resolved when the singleton is first built, so VVMApplication must already have a
   * context by the first get().
   */
  private final ConnectivityManager mManager =
      (ConnectivityManager) VVMApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

  public static synchronized NetworkStatus get() {
    if (mInstance == null) {
      mInstance = new NetworkStatus();
    }
    return mInstance;
  }

  private static final String TYPE_WIFI = "WIFI";
  private static final String BEARER_UNKNOWN = "UNKNOWN";

  /** Indicates whether network connectivity exists and it is possible to establish connections and pass data. */
  public synchronized boolean isConnected() {
    mInfo = mManager.getActiveNetworkInfo();
    return (mInfo != null) && (mInfo.isConnected());
  }

  /** Indicates whether the device is roaming. */
  public synchronized boolean isRoaming() {
    mInfo = mManager.getActiveNetworkInfo();
    return (mInfo != null) && (mInfo.isRoaming());
  }

  /** Indicates whether the active network is wifi. */
  public synchronized boolean isWifi() {
    mInfo = mManager.getActiveNetworkInfo();
    return (mInfo != null) && TYPE_WIFI.equals(mInfo.getTypeName());
  }

  /** Get current bearer as a string: "WIFI", the network sub-type name, or "UNKNOWN" without active network. */
  public synchronized String getBearerString() {
    mInfo = mManager.getActiveNetworkInfo();
    String result = BEARER_UNKNOWN;
    if (mInfo != null) {
      result = mInfo.getTypeName();
      // For a non-Wi-Fi network this returns the subtype name instead of the type name.
      if (!TYPE_WIFI.equalsIgnoreCase(result)) {
        result = mInfo.getSubtypeName();
      }
    }
    return result;
  }

  private NetworkStatus() {
  }
}
