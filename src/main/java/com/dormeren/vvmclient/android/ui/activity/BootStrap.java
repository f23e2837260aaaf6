/*
 * Decides where the app goes at launch and holds the user there until provisioning gives an
 * answer. onCreate may first start the activation SMS screen for a result, applies the
 * speakerphone default and, if the operator enables it, starts license registration. onResume
 * checks storage and network when resource flags ask for it and shows a dialog for each problem.
 * If both pass, it starts StatusPoller, a Handler that rereads the local provisioning status every
 * second. When the status is no longer unknown or the timeout passes, onAnswer opens the tutorial,
 * opens navigation or shows a dialog through showDialog. Before API 14, onResume also makes sure
 * the operator APN row exists and stores its id; onPause stops polling and closes dialogs.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;

import com.dormeren.common.android.tools.HTTPLicenseManager;
import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.DialogSetupLoader;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.PhoneStatus;
import com.dormeren.vvmclient.constant.BaseConstant;
import com.dormeren.vvmclient.dataprovider.MessageDataProvider;
import com.dormeren.vvmclient.dataprovider.VVMProvider;
import com.dormeren.vvmclient.preferences.APNSettingsManager;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/**
 * The initial activity that handles the default behavior for the application.
 * 
 */
public class BootStrap extends Activity {

	private static final String TAG = Logger.getTagForClass(BootStrap.class);

	/**
	 * Fixed at LOCALLY_UNKNOWN_INITIAL and only read in onCreate: if the current local status
	 * still equals it, provisioning has never answered, so the activation SMS screen is started.
	 */
	private SubscribingStatus.ProvisioningStatus mFirstStatus = SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
	/**
	 * At most one of these two dialogs is visible, because showWaitDialog and showDialog dismiss
	 * both before showing their own.
	 */
	private AlertDialog mErrorDialog;
	private ProgressDialog mWaitDialog;
	/**
	 * Created in onCreate and replaced by a fresh poller when the positive button of the customer
	 * roaming dialog is pressed.
	 */
	private StatusPoller mStatusPoller;
	/**
	 * Request code given to startActivityForResult for the activation SMS screen.
	 */
	public static final int REQUEST_ACTIVATION_SMS = 25;
	/**
	 * Result code that, when returned by that screen, makes onActivityResult close bootstrap.
	 */
	public static final int REQESUT_ACTIVATION_SMS_FAILED = 24;

	/**
	 * Has in charge to start bootstrapping process.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|Application is launched..." + SubscribingStatus.get().getCurrentLocalStatus());
		mStatusPoller = new StatusPoller();
		// Starts the activation SMS screen on a fresh install whose NUT status is false, on a new
		// SIM, or while the status is still the initial one. For example, an updated app with the
		// same SIM and a status of READY skips it.
		if ((Application.appFreshInstall() && !Application.getNutStatus()
				|| PhoneStatus.get().isNewSim())
				|| mFirstStatus == SubscribingStatus.get()
						.getCurrentLocalStatus()) {
			Intent bootStrapIntent = new Intent(BootStrap.this,
					NUTSmsActivity.class);
			// Bootstrap is not finished here; onResume still runs its checks and polling while the
			// SMS screen is expected on top.
			startActivityForResult(bootStrapIntent, REQUEST_ACTIVATION_SMS);
		}
		
		// When the operator does not keep the speakerphone state between launches, it is reset to
		// the configured default on every creation.
		if (!getResources().getBoolean(R.attr.settings_speakerphone_keep_status)) {
			VVMApplication.getConfiguration().setSpeakerPhoneStatus(getResources().getBoolean(R.attr.settings_default_speakerphone));
		}
		
		if (getResources().getBoolean(R.attr.operator_enable_check_register_number)) {
			registerNumber();
		}
		
	}

	/**
	 * Makes sure the operator APN from resources exists in the APN database, then stores the
	 * default APN id under "apn_default_id" and the operator APN id under "apn_custom_id" in
	 * shared preferences.
	 */
	private void loadCustomAPN() {
		/* get custom apn */
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|1.get custom apn _id");
		String custom_name = getString(R.string.operator_apn_name);
		String custom_apn = getString(R.string.operator_apn_apn);
		String custom_mcc = getString(R.string.operator_apn_mcc);
		String custom_mnc = getString(R.string.operator_apn_mnc);
		String custom_id = "";
		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|custom name:" + custom_name + ", apn:"
						+ custom_apn + ", mcc:" + custom_mcc + ", mnc:"
						+ custom_mnc);

		/* if customer apn is not set in xml or not all properties are set */
		if (custom_name.equals("") || custom_apn.equals("")
				|| custom_mcc.equals("") || custom_mnc.equals("")) {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|custom apn not set, do nothing.");
		} else {

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|2.get current apn id");
			// The default id is saved before the custom lookup, so it is stored even when the
			// insert below does not take place.
			String default_id = APNSettingsManager.getDefaultApnIdFromDb();
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|save default apn _id:" + default_id);

			// save default apn id to preferences
			VVMApplication
					.getSharedPreferences()
					.edit()
					.putString("apn_default_id",
							default_id).commit();

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|3.get custom id");
			custom_id = APNSettingsManager.getCustomApnIdFromDb(custom_name,
					custom_apn, custom_mcc, custom_mnc);

			// A matching id means the operator APN is already the default row, so that same id is
			// stored as the custom id.
			if (custom_id.equals(default_id)) {
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|custom apn is the same with default one. do nothing");
			} else if (custom_id.equals("")) {
				/* no existing custom apn found */
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|3.1.insert custom apn");
				APNSettingsManager.insertCustomApnInDb(custom_name, custom_apn,
						custom_mcc, custom_mnc);

				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|3.2.get custom id");
				custom_id = APNSettingsManager.getCustomApnIdFromDb(
						custom_name, custom_apn, custom_mcc, custom_mnc);
			}

		}

		// Reached by every branch, so "apn_custom_id" is rewritten on each call, with "" when no
		// custom APN is configured.
		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|save custom apn _id:" + custom_id);
		// save custom apn id to preferences
		VVMApplication
				.getSharedPreferences()
				.edit()
				.putString("apn_custom_id",
						custom_id).commit();
	}

	private void registerNumber() {
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|DormeRen Internal Licensing will be used");
		// Registration runs only when the preferences report it is needed. The subscriber id from
		// TelephonyManager and the configured license server URL go to HTTPLicenseManager, and
		// start() begins the exchange.
		if (VVMPreferences.getInstance(VVMApplication.getContext())
				.isNeedRegistration()) {

			final TelephonyManager tm = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
			HTTPLicenseManager manager = new HTTPLicenseManager(
					null,
					tm.getSubscriberId(),
					VVMApplication.getConfiguration().getLicenseServerUrl());
			manager.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dialogs are dismissed before the checks, so a dialog that is still open cannot stay
		// behind a new one.
		hideErrorDialog();
		hideWaitDialog();
		VVMApplication.readOnlyMode(false);
		// Both checks run even if the first fails. Each failure shows its own dialog, and
		// showDialog hides the previous one, so with both failing the network dialog is the one
		// left visible.
		boolean isStatusPoll = true ;
		
		if (getResources().getBoolean(R.attr.operator_enable_check_storage)){
			if (!checkStorage()) {
				Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|No space in memory available ");
				isStatusPoll = false;
			}
		}
		if (getResources().getBoolean(R.attr.operator_enable_check_network)){
			if (!checkNetworkStatus()) {
				Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|No Network status available");
				isStatusPoll = false;
			}
		}
		// Polling starts only when every enabled check passed; otherwise the dialog buttons decide
		// what happens next.
		if (isStatusPoll && mStatusPoller != null) {
			mStatusPoller.startPolling();
		}

		// The APN setup runs only on platforms older than Ice Cream Sandwich (API 14), on every
		// resume.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Loading Custom APN...");
			loadCustomAPN();
		}
	}

	/*
	 * Opens the only new message directly when launched for consultation.
	 */
	private void startConsulationDirectly(){
        Logger.i("Message|"+TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Start Consultation directly..");
        // Only an intent that carries "activity" = "consultation" opens a message. The extra is
        // removed afterwards, so a later call with the same intent does nothing.
        String from = this.getIntent().getStringExtra("activity");
        if (from != null){
        	if (from.equals("consultation")){
                Message msg = MessageDataProvider.getInstance(VVMApplication.getContext()).getOnlyNewMessageObj();
                // A message of type X_EMPTY_CALL_CAPTURE is not opened, and the extra is kept in
                // that case.
                if(Message.Type.X_EMPTY_CALL_CAPTURE != msg.getType()) {
                    Intent intentC = new Intent();
                    intentC.setClass(this, NavigationActivityManager.class);
                    Bundle b = new Bundle();			
                    b.putSerializable("MESSAGE_OBJ", msg);		
                    intentC.putExtras(b);
                    startActivity(intentC);
                    // consume the extra so the consultation is not started again
                    this.getIntent().removeExtra("activity");
                }
        	}
        }
	}
	
	/**
	 * Returns false only for the three storage error codes, each of which also shows its customer
	 * dialog. STORAGE_OK and any unlisted code return true.
	 */
	private boolean checkStorage() {
		boolean valid = true;
		switch (VVMApplication.checkStorage()) {
		// Storage is fine when OK. The three error codes show a dialog and stop polling. Any other
		// code is treated as valid.
		case BaseConstant.STORAGE_OK:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Storage is ok");
			break;

		case BaseConstant.STORAGE_ERROR_ALMOST_FULL:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Storage is error almost full");
			showDialog(VVMApplication.getCustomerSettings()
					.getStorageAlmostFullDialog());
			valid = false;
			break;

		case BaseConstant.STORAGE_ERROR_FULL:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Storage is error full");
			showDialog(VVMApplication.getCustomerSettings().getStorageFullDialog());
			valid = false;
			break;

		case BaseConstant.STORAGE_ERROR_ABSENT:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Storage is error absent");
			showDialog(VVMApplication.getCustomerSettings()
					.getStorageAbsentDialog());
			valid = false;
			break;

		default:
			;
		}
		return valid;
	}

	/**
	 * Unlike checkStorage, this starts from false: only NETWORK_OK returns true. An unlisted code
	 * returns false without any dialog, so polling does not start and nothing is shown.
	 */
	boolean checkNetworkStatus() {
		boolean valid = false;
		switch (VVMApplication.checkNetworkStatus()) {
		case BaseConstant.NETWORK_UNKNOWN_NO_MESSAGE:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Network is unavailable");
			showDialog(VVMApplication.getCustomerSettings()
					.getUnknownNoMsgDialog());
			break;

		case BaseConstant.NETWORK_UNKNOWN_HAS_MESSAGE:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Network is unavailable with messages");
			showDialog(VVMApplication.getCustomerSettings()
					.getUnknownHasMsgDialog());
			break;

		case BaseConstant.NETWORK_UNAVAILABLE:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Network is unavailable");
			showDialog(VVMApplication.getCustomerSettings()
					.getNoNetworkDialog());
			break;

		case BaseConstant.NETWORK_ROAMING_ALLOW_DATA:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Network is on roaming and allow data");
			showDialog(VVMApplication.getCustomerSettings()
					.getNetworkRoamingCustomerDialog());
			break;

		case BaseConstant.NETWORK_ROAMING:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Network is on roaming");
			showDialog(VVMApplication.getCustomerSettings()
					.getNetworkRoamingDialog());
			break;

		case BaseConstant.NETWORK_OK:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Network is ok");
			valid = true;
			break;
		default:
			;
		}
		return valid;
	}

	@Override
	protected void onPause() {
		// Removing the queued poll stops the Handler from running onAnswer while the activity is
		// not in front. The next onResume restarts polling with a count of zero.
		Logger.i(TAG, "Stop polling");
		hideErrorDialog();
		hideWaitDialog();
		if (mStatusPoller != null) {
			mStatusPoller.stopPolling();
		}
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Reset mode offline : false");
		// Offline mode is cleared on each start; onAnswer and showDialog paths may set it again
		// for this launch.
		VVMApplication.setOfflineMode(false);
	}

	/**
	 * Maps the final provisioning status to the next screen or dialog. NEW, and READY after an
	 * install or update, open the tutorial; READY otherwise opens navigation. The other statuses
	 * show a dialog, and most of them also switch to offline mode.
	 */
	void onAnswer(SubscribingStatus.ProvisioningStatus status) {
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Provisioning status === "+ status);
		hideErrorDialog();
		hideWaitDialog();
		switch (status) {
		case NEW:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"NUT|Starting New User Tutorial");
			startNUT();
			break;

		case READY:

			// A READY user still goes through the tutorial once after a fresh install or an app
			// update.
			if (Application.appFreshInstall() || Application.appUpdated()) {
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"NUT|Starting New User Tutorial");
				startNUT();
			} else {
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Message|Starting Navigation...");
				startNavigation();
				// Called after startNavigation, so a consultation launch ends with the message
				// screen started on top of navigation.
				startConsulationDirectly();
			}
			break;

		case BLOCKED:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|User is blocked...");
			showDialog(VVMApplication.getCustomerSettings().getBlockedDialog());
			break;

		case PROVISIONED:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|User is provisioned...");
			showDialog(VVMApplication.getCustomerSettings()
					.getProvisionedDialog());
			VVMApplication.setOfflineMode(true);
			break;

		case UNKNOWN:

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|Status is unknown");
			// With stored messages the app goes offline so they can still be read; without
			// messages it only shows the dialog and stays online.
			if (VVMProvider.hasMessages()) {
				/* offline mode */
				VVMApplication.setOfflineMode(true);
				showDialog(VVMApplication.getCustomerSettings()
						.getUnknownHasMsgDialog());
			} else {
				showDialog(VVMApplication.getCustomerSettings()
						.getUnknownNoMsgDialog());
			}
			break;

		case LOCALLY_UNKNOWN_AGAIN:

			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"NUT|Status is unknown");
			showDialog(VVMApplication.getCustomerSettings()
					.getSIMChangedDialog());
			VVMApplication.setOfflineMode(true);
			break;

		case LOCALLY_UNKNOWN_NOSIM:

			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"VVMC2.1|Status is unknown : no sim");
			showDialog(VVMApplication.getCustomerSettings().getNoSIMDialog());
			VVMApplication.setOfflineMode(true);
			break;

		// Any status not listed, such as PROVISIONED-like values added later, falls back to the
		// server unreachable dialog and offline mode.
		default:
			VVMApplication.setOfflineMode(true);
			showDialog(VVMApplication.getCustomerSettings()
					.getServerUnreachableDialog());
			break;
		}
	}

	/**
	 * As a Handler created in onCreate, it is bound to the main thread, so handleMessage may show
	 * and hide dialogs directly. mPollsCount counts the delayed polls already queued.
	 */
	final class StatusPoller extends Handler {
		private SubscribingStatus.ProvisioningStatus mStatus = SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
		private int mPollsCount = 0;
		private static final long PREFERRED_POLL_INTERVAL = 1000;
		private final long mTimeout;
		private static final int MSG_POLL = 1;

		public StatusPoller() {
			super();
			// The resource value is in seconds and is turned into milliseconds. For example, 30
			// gives 30000 ms, which allows up to 30 one-second polls.
			mTimeout = getResources().getInteger(
					R.attr.operator_bootstrap_service_unreachable_timeout) * 1000L;
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Polling timeout is :" + mTimeout);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_POLL) {
				// Each poll rereads the local status and does not query the server itself.
				mStatus = SubscribingStatus.get().getCurrentLocalStatus();
				if (shallContinuePolling()) {
					sendMessageDelayed(obtainMessage(MSG_POLL),
							PREFERRED_POLL_INTERVAL);

					// The wait dialog appears only when the first poll finds the status still
					// unknown. A status that is known at once leads straight to onAnswer without a
					// dialog.
					if (mPollsCount == 0) {
						showWaitDialog();
					}
					mPollsCount++;

				} else {
					// Polling stops before onAnswer, so a screen change or dialog there cannot
					// race with a queued poll.
					BootStrap.this.hideWaitDialog();
					stopPolling();
					onAnswer(mStatus);
				}
			}
		}

		private boolean shallContinuePolling() {
			// Continues only while the time used is below the timeout and the status is one of the
			// three unknown values. With a 30000 ms timeout, the 31st poll sees 30 × 1000 = 30000,
			// which is not greater, and answers with whatever status it read. A timeout of 0
			// answers on the first poll.
			return mTimeout > (mPollsCount * PREFERRED_POLL_INTERVAL)
					&& (SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL == mStatus
							|| SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN == mStatus
							|| SubscribingStatus.ProvisioningStatus.UNKNOWN == mStatus);
		}

		public void startPolling() {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"SMS_MT|Waiting for incoming SMS");
			// Clearing first keeps repeated calls, from onResume or the roaming button, from
			// queuing two poll chains on this Handler.
			stopPolling();
			mStatus = SubscribingStatus.get().getCurrentStatus();
			sendMessage(obtainMessage(MSG_POLL));
		}

		public void stopPolling() {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"SMS_MT|Stop Waiting SMS...");
			// Resets the count, so the next startPolling shows the wait dialog again and gets the
			// full timeout.
			removeMessages(MSG_POLL);
			mPollsCount = 0;
		}

	}

	void startNavigation() {
		chainTo(NavigationActivityManager.class);
	}

	private void startNUT() {
		chainTo(NutActivityManager.class);
	}

	/**
	 * CLEAR_TOP reuses an existing instance of the target activity and closes those above it.
	 * finish() removes bootstrap, so Back does not return to it.
	 */
	private void chainTo(Class<? extends android.app.Activity> activityClass) {
		Intent intent = new Intent(this, activityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(intent);
		finish();
	}

	void showWaitDialog() {
		hideErrorDialog();
		hideWaitDialog();
		// The indeterminate progress dialog is built with a cancel listener that finishes
		// bootstrap. setCancelable(false) right after stops the back key from cancelling it.
		mWaitDialog = ProgressDialog.show(this,
				getString(R.string.bootstrap_wait_dialog_title),
				getString(R.string.bootstrap_wait_dialog_msg), true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		mWaitDialog.setCancelable(false);
	}

	void hideWaitDialog() {
		// The field is not cleared after dismiss, so a later call dismisses the same dialog again.
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}
	}

	void hideErrorDialog() {
		if (mErrorDialog != null) {
			mErrorDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the failure code closes bootstrap. Any other result leaves it to the polling
		// started in onResume.
		if (resultCode == REQESUT_ACTIVATION_SMS_FAILED) {
			finish();
		}
	}

	/**
	 * Shows the given dialog, falling back to the server unreachable dialog
	 * when the given one is disabled.
	 * 
	 * @param dialog_info
	 *            Settings of the desired dialog.
	 */
	private void showDialog(DialogSetupLoader.DialogInfo dialog_info) {
		// A disabled dialog is replaced by the server unreachable dialog, whose own enabled flag
		// is not checked.
		if (!dialog_info.isEnabled()) {
			dialog_info = VVMApplication.getCustomerSettings()
					.getServerUnreachableDialog();
		}
		hideWaitDialog();
		hideErrorDialog();

		AlertDialog.Builder tmp_builder = new AlertDialog.Builder(this)
				.setTitle(dialog_info.getTitleId())
				.setMessage(Html.fromHtml(getString(dialog_info.getMsgId())))
				.setIcon(dialog_info.getIconId());

		if (dialog_info.hasCancelAction()) {
			// A cancel by back key or outside touch closes bootstrap, like the negative button.
			tmp_builder.setCancelable(true).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
		}

		if (dialog_info.hasPositiveAction()) {
			// For the customer roaming dialog, accepting keeps bootstrap open and starts a new
			// poller, so provisioning goes on while roaming.
			if (dialog_info.getId() == R.id.default_diag_NetworkRoaming_Customer) {
				tmp_builder.setPositiveButton(
						dialog_info.getPositiveButtonStr(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Bootstrap stays open: the new poll goes on with provisioning.
								Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Alert Dialog Error : network roaming");
								mStatusPoller = new StatusPoller();
								mStatusPoller.startPolling();
							}
						});
			} else {
				tmp_builder.setPositiveButton(
						dialog_info.getPositiveButtonStr(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// finish() takes effect only after this listener returns, so the
								// activities started right after it still launch from this one.
								finish();
								startNavigation();
								startConsulationDirectly();
							}
						});
			}
		}

		if (dialog_info.hasNegativeAction()) {
			tmp_builder.setNegativeButton(dialog_info.getNegativeButtonStr(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}

		if (dialog_info.hasNeutralAction()) {
			// The neutral button closes bootstrap and opens the dialer with the operator TUI
			// number. From Honeycomb on, CLEAR_TASK is added.
			tmp_builder.setNeutralButton(dialog_info.getNeutralButtonStr(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							Uri TUINumber = Uri
									.parse(getString(R.string.operator_tui_callnumber));
							Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"Device_Info|Alert Dialog Error : call TUI number");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								Intent callNddIntent = new Intent(
										Intent.ACTION_DIAL, TUINumber);
								callNddIntent
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(callNddIntent);
							} else {
								startActivity(new Intent(Intent.ACTION_DIAL,
										TUINumber));
							}
						}
					});
		}

		// Kept so that hideErrorDialog can dismiss it on the next dialog, pause or resume.
		mErrorDialog = tmp_builder.show();
	}
}
