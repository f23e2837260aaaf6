package com.dormeren.vvmclient.android.tools;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.activity.BootStrap;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import java.util.HashMap;

/**
 * Holds the app's configuration: operator feature flags, the soon-deleted threshold, and reads and
 * writes of user settings through VVMPreferences.
 */
public class Configuration {

	private static final String TAG = Logger.getTagForClass(Configuration.class);

	public static final float THRESHOLD_MEDIA_START = 0F;
	public static final float THRESHOLD_MEDIA_END = 1F;

	public final static String SERVER_URL = "/swvvgws/index.php";

	public enum AutoPlaybackMode {
		NEVER, ONCE, ALWAYS;

		static AutoPlaybackMode fromString(String modeStr) {
			// Compares against localized resource strings, checking "always" before "once"; any
			// other value, null included, gives NEVER.
			return Application.getContext().getString(R.string.settings_automatic_playback_mode_always).equals(modeStr) ? ALWAYS : VVMApplication
					.getContext().getString(R.string.settings_automatic_playback_mode_once).equals(modeStr) ? ONCE : NEVER;
		}
	}

	public static final String MEDIA_RETURN_ID = "MEDIA_RETURN_ID";

	private boolean mGroupByContact;

	private final Context mContext;

	private final HashMap<String, Boolean> mFeatures = new HashMap<String, Boolean>();

	private final long mSoonDeletedThreshold;

	public Configuration(Context appContext) {

		// mContext must be set before the threshold is read from its resources. The resource
		// counts days, so a value of 3 gives 3 × 86,400,000 = 259,200,000 ms.
		mContext = appContext;

		// Compute threshold offset to be applied to now when comparing with
		// proper lifetime of messages to determine if it will soon be deleted
		mSoonDeletedThreshold = mContext.getResources().getInteger(R.attr.operator_soon_deleted_marker_threshold) * DateUtils.DAY_IN_MILLIS;
		// create an hashtable for user services features.
		// by default all features are disabled.
		for (String feature : VVMPreferences.FEATURES_LIST) {
			// Only names in FEATURES_LIST get a false entry. Any other name has no entry, so
			// isOperatorEnabled reports it as enabled.
			mFeatures.put(feature, false);
		}

		// Runs last and resets group-by-contact to true and permanent notification to false on
		// every construction.
		loadSetting();

	}

	private void loadSetting() {
		mGroupByContact = true;
		isPermanentNotification = false;
	}

	/**
	 * A null feature is ignored. A name outside FEATURES_LIST is added and becomes enabled.
	 */
	void setOperatorEnabled(String feature) {
		if (feature != null) {
			mFeatures.put(feature, true);
		}
	}

	public boolean isNotificationsEnable() {
		return VVMPreferences.getInstance(mContext).getBoolUserSetting(R.string.settings_key_enable_notifications,
				R.attr.settings_default_enable_notifications);
	}

	/**
	 * A missing entry counts as enabled, so only listed features start out disabled.
	 */
	public boolean isOperatorEnabled(String feature) {
		Boolean enabled = mFeatures.get(feature);
		return (enabled == null) ? true : enabled;
	}

	public String getUpdateServerUrl() {
		String oPeratorUpdateServerUrl = mContext.getString(R.string.operator_update_server_url);
		return oPeratorUpdateServerUrl;
	}

	public String getLicenseServerUrl() {
		mContext.getString(R.string.license_count_server_url);
		return mContext.getString(R.string.license_count_server_url);
	}

	public String getAutoPlaybackMode() {
		return VVMPreferences.getInstance(mContext).getString(mContext.getString(R.string.settings_key_automatic_playback),
				mContext.getString(R.string.settings_default_automatic_playback));
	}

	public void setSpeakerPhoneStatus(boolean status) {
		// Index 2 of the stack trace is the caller of this method, so the tag carries the caller's
		// line number.
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|Speaker button pressed (new state :" + status
				+ ")");
		VVMPreferences.getInstance(mContext).put(mContext.getResources().getString(R.string.settings_key_speakerphone), status);
	}

	/**
	 * Acts only when no sound is stored yet. A default of "" stores the mute marker, and "~"
	 * stores the system default notification URI. Any other default is taken as a title among the
	 * internal notification sounds, and the matching _ID is stored.
	 */
	void ensureDefaultNotificationSound() {

		if (VVMPreferences.getInstance(mContext).isContainsStringUserSetting(R.string.settings_key_notification_sound)) {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|customer notification sound is selected");
		} else if ("".equals(mContext.getString(R.string.settings_default_notification_sound))) {
			// no notification sound to be used (discrete mode)

			VVMPreferences.getInstance(mContext).put(mContext.getString(R.string.settings_key_notification_sound),
					mContext.getString(R.string.setting_notification_mute_index));
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|No notification sound is used , Discrete mode ");
		} else if ("~".equals(mContext.getString(R.string.settings_default_notification_sound))) {
			// Default Notification is selected

			VVMPreferences.getInstance(mContext).put(mContext.getString(R.string.settings_key_notification_sound),
					Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|default notification sound is used");
		} else {

			// in case of operator defined notification sound ,
			// the sound will be located as item in notification sounds.
			// querying the notification sound with its title from the list
			String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_NOTIFICATION };
			String where = MediaStore.Audio.Media.IS_NOTIFICATION + "=\"1\" AND " + MediaStore.Audio.Media.TITLE + "=?";
			String[] whereArgs = { mContext.getString(R.string.settings_default_notification_sound) };

			Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, columns, where, whereArgs, null);
			// If several sounds share the title, the first row wins. With no match, nothing is
			// stored and the setting stays absent.
			if (cursor != null && cursor.getCount() > 0) {
				// in case operator notification sound found in the list
				// then its key will be stored in preferences
				cursor.moveToFirst();

				// Stores the bare numeric _ID, not a full URI, because getNotificationSoundUri
				// matches the stored value against _ID.
				VVMPreferences.getInstance(mContext).setNotificationSound(
						Long.toString(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID))));
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null in discrete mode. Returns the internal media URI when the stored _ID is still a
	 * notification sound. Otherwise returns the system default notification URI.
	 */
	public Uri getNotificationSoundUri() {

		String uriNotificationSoundUri = VVMPreferences.getInstance(mContext).getStringUserSetting(R.string.settings_key_notification_sound,
				R.string.settings_default_notification_sound);

		// just to make sure first that this entry is stored in the preferences
		// user settings.
		if (VVMPreferences.getInstance(mContext).isContainsStringUserSetting(R.string.settings_key_notification_sound)) {

			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Customer Notification Uri :"
					+ uriNotificationSoundUri);

			if (uriNotificationSoundUri.equals(VVMApplication.getContext().getResources()
					.getString(R.string.setting_notification_mute_index))) {
				// A null return means no sound at all, so callers must handle null.
				return null; // discrete mode

			}

			else
			{
				// find the Uri of operator set notification
				String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_NOTIFICATION };
				// A stored full URI, as written in the "~" case, matches no _ID and so falls back
				// to the system default.
				String where = MediaStore.Audio.Media.IS_NOTIFICATION + "=\"1\" AND " + MediaStore.Audio.Media._ID + "=?";
				String[] whereArgs = { VVMPreferences.getInstance(mContext).getStringUserSetting(R.string.settings_key_notification_sound,
						R.string.settings_default_notification_sound) };

				Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, columns, where, whereArgs, null);
				if (cursor != null && cursor.getCount() > 0) {

					cursor.moveToFirst();
					Uri curr = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, Long.toString(cursor.getLong(cursor
							.getColumnIndex(MediaStore.Audio.Media._ID))));
					cursor.close();
					return curr;
				}

				else {
					if (cursor != null) {
						cursor.close();
					}
					// default notification will be used when service
					// requirements are not
					// met .
					return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

				}
			}
		} else {
			// default notification will be used when service requirements are
			// not
			// met .
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
	}



	public boolean isServiceActivated() {
		// The stored flag means "deactivated" and is inverted here, so an absent setting counts as
		// activated.
		return !(VVMPreferences.getInstance(mContext).getBoolUserSetting(R.string.settings_key_deactivate_service, false));
	}

	public int getNotificationIconId() {
		return R.drawable.notification;
	}

	public int getErrorNotificationIconId() {
		return R.drawable.error_notification;
	}

	public PendingIntent getNotificationIntent(int notificationMessageId) {
		// The request code keeps PendingIntents for different notification ids apart.
		return PendingIntent.getActivity(mContext, notificationMessageId, new Intent(mContext, BootStrap.class), Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Gets the pending intent for a new single notification
	 */
	public PendingIntent getNotificationIntentForOneNewMessage(int notificationId) {
		Intent intent = new Intent(mContext, BootStrap.class);
		Bundle bundle = new Bundle();
		// The extra key and value must match what the launched activity reads.
		bundle.putString("activity", "consultation");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(mContext, notificationId, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Gets the date (as a timestamp) as a username / PIN code was requested by
	 * the operator
	 * 
	 * @return Date username / PIN code was set by the operator
	 */
	public long getPinCodeLastSetDate() {
		return VVMApplication.getServiceConfiguration().getLongParameter("last_password_change");
	}

	/**
	 * Check whether a message is soon deleted (regardless to its state)
	 * 
	 * @return True if message is expected to be deleted soon
	 * 
	 * @param message
	 *            The message to check
	 */
	public boolean isSoonDeleted(Message message) {
		// Favorite messages are never reported as soon deleted.
		return !"favorites".equals(message.getTag()) && (message.getProperLifeTime() < System.currentTimeMillis() + mSoonDeletedThreshold);
	}

	public float getMarkReadThreshold() {
		return 0F;
	}

	public boolean isNeedGroupByContact() {
		return mGroupByContact;
	}

	private boolean isPermanentNotification;

	public boolean getIsPermanentNotification() {
		return isPermanentNotification;
	}

	public void setPermanentNotification(boolean isPermanentNotification) {
		this.isPermanentNotification = isPermanentNotification;
	}

	public boolean isAutoSynctextMessages() {

		String vtc = VVMApplication.getServiceConfiguration().getParameter("vtc");

		// vtc is trimmed and compared case-insensitively. "A" or "B" enables automatic sync, "B"
		// also enables on-demand, and null gives false.
		return null != vtc && (vtc.trim().equalsIgnoreCase("A") || vtc.trim().equalsIgnoreCase("B"));
	}

	public boolean isUserDemandTextMessages() {

		String vtc = VVMApplication.getServiceConfiguration().getParameter("vtc");

		// "D" or "B" means on demand, so with "B" both this and isAutoSynctextMessages return
		// true.
		return null != vtc && (vtc.trim().equalsIgnoreCase("D") || vtc.trim().equalsIgnoreCase("B"));

	}

	public boolean isDisplayTextMessage() {
		String vt = VVMApplication.getServiceConfiguration().getParameter("vt");

		// vt must be exactly "1" after trimming, and null gives false.
		return null != vt && vt.trim().equals("1");
	}

	private boolean isShowProgressIcon = false;

	public void setGlobalProgressStatus(boolean on) {
		isShowProgressIcon = on;
	}

	public boolean isShowingGlobalProgressStatus() {
		return isShowProgressIcon;
	}

	/**
	 * Gets the message shown when the session id is invalid.
	 * 
	 * @return the session id invalid message
	 */
	public String getSessionIdInvalidMsg() {
		return mContext.getString(R.string.session_id_invalid_msg);
	}

	public boolean isAllowRoamingData() {
		return mContext.getResources().getBoolean(R.attr.operator_enable_data_in_roaming);
	}

	/**
	 * Greeting system related configurations
	 */
	public static final String WEEKLY_GREETING_END_DAY_CHAR = "2999-12-31";

	public enum GreetingSystem {
		NORMAL, NORMAL_WITHEXTERNAL;

		static GreetingSystem fromString(String modeStr) {
			// Exact, case-sensitive match; anything else, null included, is NORMAL.
			return "normal_with_external".equals(modeStr) ? NORMAL_WITHEXTERNAL : NORMAL;
		}
	}
}
