package com.dormeren.vvmclient.android.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/**
 * Lazy singleton for SIM and operator checks, backed by TelephonyManager and the stored service
 * configuration.
 */
public final class PhoneStatus {

  /**
   * Logger is initialized here when the class loads. If no context has been set yet, Logger stays
   * uninitialized.
   */
  private static final String TAG = Logger.getTagForClass(PhoneStatus.class);

  /**
   * Instance of the PhoneStatus singleton used across the entire library if not null.
   */
  private static PhoneStatus mInstance = null;

  private final TelephonyManager tm = (TelephonyManager) VVMApplication.getContext().getSystemService(
      Context.TELEPHONY_SERVICE);

  private final ServiceConfiguration sc = VVMApplication.getServiceConfiguration();

  public static synchronized PhoneStatus get() {
    if (mInstance == null) {
      mInstance = new PhoneStatus();
    }
    return mInstance;
  }
  private static final String SIM_PARAM = "sim_serial_number";
  private static final String OPERATOR_PARAM = "operator_numeric_name";

  public static final int NETWORK_TYPE_GSM = 1;
  public static final int NETWORK_TYPE_CDMA = 2;
  public static final int NETWORK_TYPE_UNKNOW = 3;

  private PhoneStatus() {
  }

  /**
   * Compares SIM serial number stored in the application configuration with the one from the TelephonyManager
   * 
   * @return true if serial numbers are different, or if the serial number is unreadable while one was stored;
   *         false in airplane mode or if the SIM card is not ready
   */
  public synchronized boolean isNewSim() {
    boolean result = true;
    boolean airplaneMode = false;

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      airplaneMode =
          Settings.System.getInt(VVMApplication.getContext().getContentResolver(),
              Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    } else {
      airplaneMode = Settings.System.getInt(VVMApplication.getContext().getContentResolver(),
          Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    if (airplaneMode) {
      Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
          "Device_Info|Check SIM Serial Number: old =");
      result = false;
    } else {
      if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
        String newSerialNumber = tm.getSimSerialNumber();
        if (newSerialNumber != null) {
          String oldSerialNumber = sc.getParameter(SIM_PARAM);
          Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
              "Device_Info|Check SIM Serial Number: old =" + oldSerialNumber + " new =" + newSerialNumber);

          // An empty stored serial means none was ever saved. The current one is stored and the
          // SIM is not reported as new.
          if ("".equals(oldSerialNumber)) {
            // First SIM serial number storage
            sc.setParameter(SIM_PARAM, newSerialNumber);
            result = false;
          } else if (newSerialNumber.equals(oldSerialNumber)) {
            // Check existing SIM serial number
            result = false;
          } else {
            // On a changed SIM the new serial replaces the old one and the SIM-changed preference
            // is set, so the next call returns false for this same card.
            sc.setParameter(SIM_PARAM, newSerialNumber);
            VVMPreferences.getInstance(VVMApplication.getContext()).setSimChanged(true);
          }
        } else { // check if a SIM was ever present
          // serial number not readable: a new SIM is considered present
          // if a serial number was stored before, which is not overwritten
          if ("".equals(sc.getParameter(SIM_PARAM))) {
            result = false;
          }
        }
      } else {
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
            "Device_Info|Sim is abscent");
        result = false;
      }
    }
    return result;
  }

  /**
   * Any state other than ABSENT or UNKNOWN counts as present, including locked or not-ready
   * states. It is static and looks up TelephonyManager itself.
   */
  public static boolean isSimPresent() {
    int simCardState = ((TelephonyManager) VVMApplication.getContext().getSystemService(
        Context.TELEPHONY_SERVICE)).getSimState();
    return !((simCardState == TelephonyManager.SIM_STATE_ABSENT) || (simCardState == TelephonyManager.SIM_STATE_UNKNOWN));
  }

  public int getTypeDevice() {
    if ((tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)) {
      return NETWORK_TYPE_CDMA;
    } else if ((tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)) {
      return NETWORK_TYPE_GSM;
    } else {
      // Any other phone type, such as NONE or SIP, falls here.
      return NETWORK_TYPE_UNKNOW;
    }
  }

  /**
   * Check if the phone is allowed to connect to current network.
   * If an operator id is configured, it is compared with the first digits of the IMSI.
   * If no operator id is configured, network connection is allowed.
   * Without IMSI the connection is not allowed.
   * 
   * @return true if phone is allow to connect to Network
   */
  public boolean isOnOperatorNetwork() {
    boolean result = false;
    // Get provisioned cellular network id
    String cellularNetworkId = sc.getParameter(OPERATOR_PARAM);
    if ("".equals(cellularNetworkId)) {
      Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
          "Device_Info|Phone is allowed on all networks");
      result = true;
    } else {
      // The IMSI begins with the operator id of five or six digits (country and network code):
      // "208011234567890" matches "20801". A shorter IMSI matches nothing.
      String imsi = tm.getSubscriberId();
      if (imsi == null) {
        Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
            "Device_Info|Phone is not allowed to connect on networks");
      } else {
        Logger.i("Device_Info|" + TAG + TAG + "|"
            + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Phone is allow to connect to Network..");
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|IMSI = " + imsi);
        result = imsi.startsWith(cellularNetworkId);
      }
    }
    return result;
  }
}
