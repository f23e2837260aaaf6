package com.dormeren.vvmclient.android.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dormeren.vvmclient.android.service.status.WifiStatus;
import com.dormeren.vvmclient.android.storage.VvmRingTone;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.constant.BaseConstant;

import java.util.ArrayList;
import java.util.Set;

/**
 * Common helpers for storage paths, ringtones and Bluetooth headset audio during voicemail playback/recording.
 */
public class CommonUtil
{
	private static final String TAG = Logger.getTagForClass(CommonUtil.class);

	/**
	 * The receiver that retries SCO for the recording under way, until SCO connects or the
	 * recording stops; null when none waits.
	 */
	private static BroadcastReceiver sScoRecordReceiver = null;

	/**
	 * Get the path to store the log files and media
	 * @return the path
	 */
	public static String getStoragePath() {
		// Only the exact value "internal" selects internal storage; any other value, or none,
		// gives the external path.
		boolean internal = "internal"
				.equals(VVMApplication.getServiceConfiguration().getParameter("storage_type"));
		return internal ? VVMApplication.getInternalPath() : BaseConstant.EXTERNAL_STORAGE_PATH;
	}

	/**
	 * Returns the URI of the Contact content provider
	 * 
	 * @return Uri of the Contact content provider
	 */
	public static Uri getAPIContactUri()
	{
		return ContactsContract.Contacts.CONTENT_URI;
	}

	/**
	 * Gets the list of system notification ringtones.
	 * 
	 * @param context
	 *            Context in which this is being executed
	 * @return List of the system notification ringtones
	 */
	public static ArrayList<Ringtone> getSystemRingtones(Context context)
	{

		ArrayList<Ringtone> ringtoneList = new ArrayList<Ringtone>();

		RingtoneManager manager = new RingtoneManager(context);
		manager.setType(RingtoneManager.TYPE_NOTIFICATION);
		// Ringtones are taken by cursor position, so the list order follows the manager's cursor.
		Cursor cursor = manager.getCursor();

		int count = cursor.getCount();

		for (int i = 0; i < count; i++) {
			ringtoneList.add(manager.getRingtone(i));
		}

		return ringtoneList;

	}

	/**
	 * Gets the {@link VvmRingTone} information from the ringtone id. It uses a RingTone Manager
	 * 
	 * @param context
	 *            the context in which it is being executed
	 * @param ringToneId
	 *            the ringtone id of the ringtone needed. The current ringtone id has to be saved in
	 *            NUT/settings and should be supplied here
	 * @return the {@link VvmRingTone} information
	 */
	public static VvmRingTone getRingtoneInformation(Context context, String ringToneId) {

		VvmRingTone ring = null;

		// A null or empty id returns null without querying ringtones.
		if (!TextUtils.isEmpty(ringToneId)) {

			RingtoneManager noficationManager;
			noficationManager = new RingtoneManager(context);
			noficationManager.setType(RingtoneManager.TYPE_NOTIFICATION);

			Cursor cursor = noficationManager.getCursor();

			if (cursor != null) {

				while (cursor.moveToNext()) {
					// Ids are compared as strings; the first match wins, and with no match the
					// result stays null.
					if (ringToneId.equals(cursor.getString(RingtoneManager.ID_COLUMN_INDEX))) {
						ring = new VvmRingTone();
						ring.setUriId(cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
						ring.setSoundName(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
						ring.setUriPrefix(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)));
						break;
					}
				}

				cursor.close();
			}

		}

		return ring;
	}

	/**
	 * Gets the {@link VvmRingTone} information from the ringtone index. It uses a RingTone Manager
	 * 
	 * @param context
	 *            the context in which it is being executed
	 * @param ringToneIndex
	 *            the index of the ringtone needed.
	 * @return the {@link VvmRingTone} information
	 */
	public static VvmRingTone getRingtoneInformation(Context context, int ringToneIndex) {

		VvmRingTone ring = null;

		// A negative index returns null; an index past the last ringtone also returns null, since
		// moveToPosition fails.
		if (ringToneIndex >= 0) {

			RingtoneManager noficationManager;
			noficationManager = new RingtoneManager(context);
			noficationManager.setType(RingtoneManager.TYPE_NOTIFICATION);

			if (noficationManager != null) {

				Cursor cursor = noficationManager.getCursor();
				if (cursor != null && cursor.moveToPosition(ringToneIndex)) {

					ring = new VvmRingTone();
					ring.setUriId(cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
					ring.setSoundName(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
					ring.setUriPrefix(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)));
				}

			}
		}

		return ring;
	}

	public static void restoreWifi() 
	{
		WifiStatus.get().restoreWifi();
	}

	
	/**
	 * Routes audio playback to a paired Bluetooth headset over SCO, when available
	 * 
	 * @param context
	 *            context in which it is being executed
	 */
	public static void setModeBlueToothPlay(Context context) {
		AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// SCO is requested only when there is an adapter, SCO off call is supported, Bluetooth is
		// on and at least one device is bonded; every other path turns SCO off instead.
		if (bluetoothAdapter != null) {
			if (amanager.isBluetoothScoAvailableOffCall()) {

				// device support connection bluetooth!
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Device support connection bluetooth");
				if (bluetoothAdapter.isEnabled()) {
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Mode IN CALL is enabled");
					// bluetooth is enable
					Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
					// A bonded device is enough; whether it is connected is not checked here.
					if (pairedDevices.size() > 0) {
						Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Number of device connected with Bluetooth :" + pairedDevices.size());
						for (BluetoothDevice device : pairedDevices) {
							Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Headset Device Name :" + device.getName());
						}
						amanager.setMode(AudioManager.MODE_IN_CALL);
						amanager.setMode(AudioManager.MODE_NORMAL);

						// SCO is marked on before startBluetoothSco here, while the record path
						// waits for the connected state first.
						amanager.setBluetoothScoOn(true);
						amanager.startBluetoothSco();
					} else {
		
					    Toast.makeText(VVMApplication.getContext(), "No Paired Headset, Pair and connect to phone audio", Toast.LENGTH_LONG).show();
						Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "No Paired Headset, Pair and connect to phone audio");
						resetModeBlueToothPlay(context);
					}
				} else {
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Mode NORMAL is enabled");// normal			
					resetModeBlueToothPlay(context);
				}
			} else {
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Mode NORMAL is enabled");				
			resetModeBlueToothPlay(context);
			}
		} else {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Mode NORMAL is enabled");
			resetModeBlueToothPlay(context);
		}

	}
	
	/**
	 * Turns Bluetooth SCO off if it is on
	 * 
	 * @param context
	 *            context in which it is being executed
	 */
	public static void resetModeBlueToothPlay(Context context) {
		AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Nothing is done when SCO is already off, so repeated calls change nothing.
		if (amanager.isBluetoothScoOn()) {
			amanager.setBluetoothScoOn(false);
			amanager.stopBluetoothSco();
		}

	}

	/**
	 * Routes audio recording from a paired Bluetooth headset over SCO, when available
	 * 
	 * @param context
	 *            context in which it is being executed
	 */
	public static void setModeBluetoothRecord(Context context) {
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			if (audioManager.isBluetoothScoAvailableOffCall()) {

				// device support connection bluetooth !
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Device support connection bluetooth");
				if (bluetoothAdapter.isEnabled()) {
					// bluetooth is enable
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Mode IN CALL is enabled");
					Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
					// With Bluetooth on but no bonded device, this method does nothing, unlike
					// setModeBlueToothPlay which turns SCO off.
					if (pairedDevices.size() > 0) {
						// Loop through paired devices
						for (BluetoothDevice device : pairedDevices) {
							Logger.d(TAG, "BT Device :" + device.getName() + " , BD_ADDR:" + device.getAddress());
						}

						// SCO is started and the mode set to in call before the receiver below
						// waits for the connection.
						audioManager.startBluetoothSco();
						audioManager.setMode(AudioManager.MODE_IN_CALL);

						// Retry SCO until it is connected, then turn it on and stop listening. The
						// receiver of an earlier recording stops first.
						if (null != sScoRecordReceiver) {
							VVMApplication.getContext().unregisterReceiver(sScoRecordReceiver);
						}
						sScoRecordReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {

								// A missing state extra reads as -1, which counts as not connected
								// and triggers another attempt.
								int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
								Log.d(TAG, "" + state);
								if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
									// setBluetoothScoOn is called only once the connected state is
									// reported.
									audioManager.setBluetoothScoOn(true);
									VVMApplication.getContext().unregisterReceiver(this);
									sScoRecordReceiver = null;
								} else {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									audioManager.startBluetoothSco();
								}
							}
						};
						context.registerReceiver(sScoRecordReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));

					}
				} else {
					// normal
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Mode NORMAL is enabled");
					resetModeBlueToothPlay(context);
				}
			} else {
				// normal
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Mode NORMAL is enabled");
				resetModeBlueToothPlay(context);
			}
		} else {
			// normal
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Mode NORMAL is enabled");
			resetModeBlueToothPlay(context);
		}
	}
	
	
	/**
	 * Turns Bluetooth SCO off if it is on, or stops retrying it if it never connected
	 * 
	 * @param context
	 *            context in which it is being executed
	 */
	public static void resetModeBlueToothRecord(Context context) {
		AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (null != sScoRecordReceiver) {
			VVMApplication.getContext().unregisterReceiver(sScoRecordReceiver);
			sScoRecordReceiver = null;
			amanager.stopBluetoothSco();
		}
		// Same as resetModeBlueToothPlay: SCO is turned off only if it is on.
		if (amanager.isBluetoothScoOn()) {
			amanager.setBluetoothScoOn(false);
			amanager.stopBluetoothSco();
		}

	}

	/* Returns the version code of the application from the PackageManager */
	public static int getVersionCode(Context context) {
		int v = 0;
		try {
			v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// version code stays 0
		}
		return v;
	}
}
