package com.dormeren.vvmclient.android.service.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/**
 * Base for error notifications. Each instance posts under one fixed ID, so displaying again
 * replaces the notification already shown with that ID.
 */
public class ErrorNotification {
	private static final String TAG = Logger.getTagForClass(ErrorNotification.class);
    private final Context mContext;
	private final int mNotifId;
	private CharSequence mNotifText;
	protected final NotificationManager mNotificationManager;

	/**
	 * This constructor gets the notification ID and notification text ID.
	 * @param notifID id of the notification
	 * @param text string resource id of the notification text
	 */
	public ErrorNotification(int notifID, int text) {
		mContext = VVMApplication.getContext();
		mNotifId = notifID;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifText = mContext.getString(text);

		// Index 2 of the stack trace is the method that called this one, so the log tag carries
		// the caller's line number.
		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Notification Id ="

		+ notifID + " and Notification textID " + (mContext.getString(text)));

	}

	public void updateText(int text) {
		mNotifText = mContext.getString(text);
		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Body text for Notification is updated with new text ="

		+ (mContext.getString(text)));
	}

	public void displayNotification() {
		// Creates a new NotificationCompat.Builder
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

		// This first build only fills the builder. The notification actually posted is the one
		// rebuilt after sound, defaults and lights are set.
		Notification mNotif = mBuilder
		// Sets up the content intent for the notification
				.setContentIntent(VVMApplication.getConfiguration().getNotificationIntent(mNotifId))

				// Sets the icon for the notification
				.setSmallIcon(VVMApplication.getConfiguration().getErrorNotificationIconId()).setWhen(System.currentTimeMillis())

				// Cancels the notification if it is pressed
				.setAutoCancel(true).setContentTitle(mContext.getString(R.string.notification_title))

				.setContentText(mNotifText).build();

		// With no configured URI, no sound is set and the notification plays none.
		if (VVMApplication.getConfiguration().getNotificationSoundUri() != null) {
			// Play the configured notification sound
			mBuilder.setSound(VVMApplication.getConfiguration().getNotificationSoundUri());
		}

		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Vibration status is ="
		+ (VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationVibrate()));

		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Led status is ="
		+ (VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationLed()));

		// setDefaults replaces earlier flags on each call, so both flags must be combined in one
		// call when both preferences are on.
		if (VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationVibrate() && VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationLed()) {
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
			// 0xffffffff is opaque white in ARGB; the LED blinks 300 ms on, 300 ms off.
			mBuilder.setLights(0xffffffff, 300, 300);
		}
		else {
			if (VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationVibrate()) {
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			if (VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationLed()) {
				mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
				mBuilder.setLights(0xffffffff, 300, 300); // Changing default Led light
			}
		}

		// Rebuild so that sound, defaults and lights are applied
		mNotif = mBuilder.build();

		// Notifying with an ID that is already showing updates that notification in place.
		mNotificationManager.notify(mNotifId, mNotif);
	}
}
