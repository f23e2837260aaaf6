package com.dormeren.vvmclient.android.service.status;

import android.telephony.TelephonyManager;

import com.dormeren.vvmclient.android.service.sms.client.ClientSMSManager;
import com.dormeren.vvmclient.android.service.sms.client.ClientSms;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.PhoneStatus;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * SubscribingStatus class
 */
public final class SubscribingStatus {
	/** Logging */
	private static final String TAG = Logger.getTagForClass(SubscribingStatus.class);
	private static SubscribingStatus mInstance = null;

	public static final String PROVISIONING_STATUS = "provisioning_status";

	private static final String NEW_STATUS = "NEW";
	private static final String READY_STATUS = "READY";
	private static final String PROVISIONED_STATUS = "PROVISIONED";
	private static final String UNKNOWN_STATUS = "UNKNOWN";
	private static final String BLOCKED_STATUS = "BLOCKED";
	private static final String LOCALLY_UNKNOWN_INITIAL_STATUS = "LOCALLY_UNKNOWN_INITIAL";
	private static final String LOCALLY_UNKNOWN_AGAIN_STATUS = "LOCALLY_UNKNOWN_AGAIN";
	private static final String LOCALLY_UNKNOWN_NOSIM_STATUS = "LOCALLY_UNKNOWN_NOSIM";

	/**
	 * These keys must match the strings written by setCurrentStatus, or reading them back yields
	 * null. The map is read-only after static initialisation.
	 */
	private static Map<String, ProvisioningStatus> sStatusParameters;
	static {
		final Map<String, ProvisioningStatus> mStatusParameters = new HashMap<String, ProvisioningStatus>();
		mStatusParameters.put(NEW_STATUS, ProvisioningStatus.NEW);
		mStatusParameters.put(READY_STATUS, ProvisioningStatus.READY);
		mStatusParameters.put(PROVISIONED_STATUS, ProvisioningStatus.PROVISIONED);
		mStatusParameters.put(UNKNOWN_STATUS, ProvisioningStatus.UNKNOWN);
		mStatusParameters.put(BLOCKED_STATUS, ProvisioningStatus.BLOCKED);
		mStatusParameters.put(LOCALLY_UNKNOWN_INITIAL_STATUS, ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL);
		mStatusParameters.put(LOCALLY_UNKNOWN_AGAIN_STATUS, ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN);
		mStatusParameters.put(LOCALLY_UNKNOWN_NOSIM_STATUS, ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM);
		sStatusParameters = Collections.unmodifiableMap(mStatusParameters);
	}

	/**
	 * Provisioning status of the VVM Account
	 */
	public static enum ProvisioningStatus {
		NEW, READY, PROVISIONED, UNKNOWN, BLOCKED,
		/**
		 * Service is not activated yet. No VVM message reported. (user
		 * describing welcome message)
		 */
		LOCALLY_UNKNOWN_INITIAL,
		/**
		 * A VVM client unsubscription request has been sent to the SMSC but
		 * status message not yet received.
		 */
		LOCALLY_UNKNOWN_AGAIN,

		LOCALLY_UNKNOWN_NOSIM;
	}

	/** Get instance **/
	public synchronized static SubscribingStatus get() {
		// Lazily created once; synchronized so that concurrent callers share one instance.
		if (mInstance == null)
			mInstance = new SubscribingStatus();
		return mInstance;
	}

	/****
	 * Get the current status
	 *
	 **/
	public synchronized ProvisioningStatus getCurrentStatus() {
		// The SIM and operator network checks are skipped for CDMA devices
		if (PhoneStatus.get().getTypeDevice() != TelephonyManager.PHONE_TYPE_CDMA) {
			// This runs first so that a new or removed SIM rewrites the stored status before it is
			// read below. Its return value is not used.
			simChanged();

			// With no operator network or no SIM (non-CDMA only), UNKNOWN is returned without
			// reading the stored status or sending an SMS. UNKNOWN is not written to storage.
			if (!PhoneStatus.get().isOnOperatorNetwork() || !PhoneStatus.get().isSimPresent()) {
				if (!PhoneStatus.get().isOnOperatorNetwork()) {
					Logger.i(TAG, "User not registered on operator network ");
				}
				else {
					if (!PhoneStatus.get().isSimPresent()) {
						Logger.i(TAG, "No SIM Present ");
					}
				}
				return ProvisioningStatus.UNKNOWN;
			}
		}

		final String currentStatus = VVMApplication.getServiceConfiguration().getParameter(PROVISIONING_STATUS);

		if (StringUtil.isEmpty(currentStatus)) {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Current Status : EMPTY");
		}
		else if (!StringUtil.isEmpty(currentStatus)) {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Current Status :" + currentStatus);
		}

		ProvisioningStatus status = null;
		// An empty or unknown-type stored status sends a STATUS SMS on every call, so repeated
		// calls in these states send repeated SMS.
		if (("".equals(currentStatus)) || (LOCALLY_UNKNOWN_INITIAL_STATUS.equals(currentStatus))
				|| (LOCALLY_UNKNOWN_AGAIN_STATUS.equals(currentStatus))
				|| (LOCALLY_UNKNOWN_NOSIM_STATUS.equals(currentStatus))
				|| (UNKNOWN_STATUS.equals(currentStatus))) {
			updateStatus();// Update the status by sending an SMS
			// There is no "" key in sStatusParameters, so an empty value is mapped to
			// LOCALLY_UNKNOWN_INITIAL here instead of being looked up.
			if ("".equals(currentStatus)) {
				status = ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
			} else {
				status = sStatusParameters.get(currentStatus);
			}
		} else {
			// A stored string that is not a key of sStatusParameters yields null.
			status = sStatusParameters.get(currentStatus);
		}

		return status;
	}

	/** Method to get the current local status stored **/
	public ProvisioningStatus getCurrentLocalStatus() {
		final String currentStatus = VVMApplication.getServiceConfiguration().getParameter(PROVISIONING_STATUS);
		if (PhoneStatus.get().getTypeDevice() != TelephonyManager.PHONE_TYPE_CDMA) {
			if ("".equals(currentStatus)) {
				return ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
			}
			else {
				if (LOCALLY_UNKNOWN_NOSIM_STATUS.equals(currentStatus)) {
					if (PhoneStatus.get().isSimPresent()) {
						return ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
					}
				}
			}
		}
		return sStatusParameters.get(currentStatus);

	}

	/**
	 * isActivated method
	 * @return <ul>
	 * <li><b>true :</b> subscription OK, service status "New" or "Ready"</li>
	 * <li><b>false :</b> something went wrong...</li>
	 * </ul>
	 */
	public synchronized boolean isActivated() {
		ProvisioningStatus status = getCurrentLocalStatus();// Just return the last saved value
		return ((ProvisioningStatus.NEW == status) || (ProvisioningStatus.READY == status));
	}

	/** Method to set the status current status **/
	public void setCurrentStatus(final ProvisioningStatus status) {
		String newStatus = "";
		switch (status) {
			case NEW:
				newStatus = NEW_STATUS;
				break;
			case READY:
				newStatus = READY_STATUS;
				break;
			case PROVISIONED:
				newStatus = PROVISIONED_STATUS;
				if (!VVMPreferences.getInstance(VVMApplication.getContext()).isActivationChangeOngoing()) {
					ClientSMSManager.getInstance().sendSMS(ClientSms.SMSType.ACTIVATE);
				}
				break;
			case UNKNOWN:
				newStatus = UNKNOWN_STATUS;
				break;
			case BLOCKED:
				newStatus = BLOCKED_STATUS;
				break;
			case LOCALLY_UNKNOWN_INITIAL:
				newStatus = LOCALLY_UNKNOWN_INITIAL_STATUS;
				updateStatus();
				break;
			case LOCALLY_UNKNOWN_AGAIN:
				newStatus = LOCALLY_UNKNOWN_AGAIN_STATUS;
				updateStatus();
				break;
			case LOCALLY_UNKNOWN_NOSIM:
				newStatus = LOCALLY_UNKNOWN_NOSIM_STATUS;
				break;
			default:
				newStatus = LOCALLY_UNKNOWN_INITIAL_STATUS;
				updateStatus();
				break;
		}

		// This must stay before setParameter, because it logs the old value read from storage.
		Logger.i("VVMC2.1|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Update Status User : old ="
				+ getCurrentLocalStatus() + ", new =" + newStatus);
		VVMApplication.getServiceConfiguration().setParameter(PROVISIONING_STATUS, newStatus);
	}

	/** Method to update the status **/
	public void updateStatus() {
		// Send On STATUS RE_FETCH SMS
		ClientSMSManager.getInstance().sendSMS(ClientSms.SMSType.STATUS);
	}

	private SubscribingStatus() {
	}

	/** Method used to check if sim card have been changed **/
	private boolean simChanged() {
		if (PhoneStatus.get().isNewSim()) {
			Logger.i("Device_Info|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Device_Info|New SIM detected, cleaning VVM settings");
			//Reset the sms client manager
			ClientSMSManager.getInstance().reset();

			//Reset the state of the client to LOCALLY_UNKNOWN_AGAIN
			setCurrentStatus(ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN);
			//We reset the imap credentials
			VVMApplication.getServiceConfiguration().setParameter("imap_server", "");
			VVMApplication.getServiceConfiguration().setIntParameter("imap_port", 0);
			VVMApplication.getServiceConfiguration().setParameter("imap_user", "");
			VVMApplication.getServiceConfiguration().setParameter("imap_password", "");

			//Clear the messages sync flag
			VVMApplication.getServiceConfiguration().setBoolParameter("messages_sync_needed", false);


			return true;
		} else if (!PhoneStatus.get().isSimPresent()) {
			Logger.i("Device_Info|" + TAG, "Device_Info|No SIM detected, cleaning VVM status");
			//Reset the state of the client to LOCALLY_UNKNOWN_NOSIM
			setCurrentStatus(ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM);
			return false;
		}
		return false;
	}
}
