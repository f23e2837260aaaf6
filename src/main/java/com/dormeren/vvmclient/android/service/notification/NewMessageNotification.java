package com.dormeren.vvmclient.android.service.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.dormeren.common.android.contacts.ModernContactAPI;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.dataprovider.MessageDataProvider;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/**
 * New message Notification<br>
 * This notification displays the notification text, creates a notification
 * ringtone (if not set to none), plays the vibrator and ensure the LED light.<br>
 * The notification message display depends on how many messages are received.<br>
 */
public class NewMessageNotification {

    // Fields
    private static final String TAG = Logger.getTagForClass(NewMessageNotification.class);
    /**
     * Static so that the static cancelNotification() can remove the notification without an
     * instance.
     */
    private static final NotificationManager mNotificationManager = (NotificationManager) Application.getContext().
            getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so that thread needs a
     * Looper. Timeout callbacks run on it.
     */
    private final TimeoutHandler mTimeoutHandler = new TimeoutHandler();
    private final Context mContext = VVMApplication.getContext();

    private static final int NEW_MSG_ID = 14;
    private int mUnreadMessages;
    /**
     * An empty string means no known sender; updateTickerText() checks for it.
     */
    private CharSequence mLastSender = "";
    private CharSequence mTickerText;

    // Contains the text displayed in the notification
    private CharSequence mContentText;

	/*
     * This is where we update the notification when the download of new
	 * messages times out.
	 */
    final class TimeoutHandler extends Handler {

        // Handler messages
        private static final int TIMEOUT = 1;
        // Timeout interval
        private static final long TIMEOUT_INTERVAL = 2 * 60 * 1000;

        /**
         * Runs 2 minutes (120000 ms) after the latest startTimer() if downloadComplete() did not
         * stop it. It swaps the "downloading" text for a failure text and is posted non-silently.
         */
        @Override
        public void handleMessage(Message msg) {

            // Download timed out
            if (msg.what == TIMEOUT) {

                // Building new ticker text
                updateTickerText();
                mContentText = mContext.getString(R.string.notification_download_failed, mTickerText);

                // Update display with new message
                updateNotification(false);

            }
        }

        // Start Handler Timer
        public void startTimer() {
            // Dropping any pending timeout keeps at most one queued, counted from the latest new
            // message.
            stopTimer();
            sendMessageDelayed(obtainMessage(TIMEOUT), TIMEOUT_INTERVAL);
        }

        // Stop Handler Timer
        public void stopTimer() {
            removeMessages(TIMEOUT);
        }
    }

    /**
     * If the provider returns no cursor, mUnreadMessages stays 0.
     */
    public NewMessageNotification() {
        // Getting unread messages count
        updateUnreadCount();

        // Building ticker text
        mTickerText = mContext.getString(R.string.notification_multiple_unread_messages, mUnreadMessages);
        mContentText = mTickerText;
    }

    /**
     * The sender is recorded before the enabled check, so it is kept even while notifications are
     * disabled. The notification stays silent and shows "downloading" until downloadComplete() or
     * the timeout.
     */
    public void newMessage(String senderPhone) {

        // Storing last sender
        ModernContactAPI contactApi = new ModernContactAPI();
        mLastSender = contactApi.getContact(VVMApplication.getContext(), senderPhone).getDisplayName();

        if (!VVMApplication.getConfiguration().isNotificationsEnable()) {

            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Notification is not enabled");
            return;
        }

        // Getting unread messages count
        updateUnreadCount();

        // No unread messages left: remove the notification rather than show a zero count.
        if (mUnreadMessages == 0) {
            cancelNotification();
            return;
        }

        // Building ticker text - from last sender
        updateTickerText();

        // We wait for any download complete event before displaying any new
        // messages, so we actually display "Downloading"

        mContentText = mContext.getString(R.string.notification_downloading, mTickerText);

        // Display the downloading message
        updateNotification(true);

        // Starting timeout timer
        mTimeoutHandler.startTimer();
    }

    /**
     * With newMsgs 0 the timer still stops, but the shown text is left as it was unless the unread
     * count fell to 0.
     */
    public void downloadComplete(int newMsgs) {

        if (!VVMApplication.getConfiguration().isNotificationsEnable()) {
            return;
        }

        // Stopping timer
        mTimeoutHandler.stopTimer();

        // Getting unread messages count
        updateUnreadCount();

        if (mUnreadMessages == 0) {
            cancelNotification();
            return;
        }

        if (newMsgs != 0) {
            // Building ticker text - from saved last sender
            updateTickerText();
            mContentText = mTickerText;

            // Update display
            updateNotification(false);
        }
    }

    /**
     * Posted silently: a status change with no sound or vibration.
     */
    public void newRemotelyModifiedMessages() {

        if (!VVMApplication.getConfiguration().isNotificationsEnable()) {
            return;
        }

        // Getting unread messages count
        updateUnreadCount();

        if (mUnreadMessages == 0) {
            cancelNotification();
            return;
        }

        // Building ticker text
        updateTickerText();
        mContentText = mTickerText;

        // Display new status
        updateNotification(true);

    }

    public static void cancelNotification() {
        mNotificationManager.cancel(NEW_MSG_ID);
    }

    /**
     * isSilent suppresses sound and vibration only; the LED still follows the preference.
     */
    private void updateNotification(boolean isSilent) {

        // Creates a new NotificationCompat.Builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

        Notification mNotif = mBuilder.
				// Sets the icon for the notification
						setSmallIcon(VVMApplication.getConfiguration().getNotificationIconId())

						// Sets the ticker text in notification bar
						.setTicker(mTickerText)

						// When this notification happened
						.setWhen(System.currentTimeMillis())

						// Text of this notification, when pulling down the
						// status bar
						.setContentTitle(mContext.getString(R.string.notification_title)).setContentText(mContentText)

						.build();

        // Displaying number of unread messages
        mNotif.number = mUnreadMessages;

        if (!isSilent) {

            if (VVMApplication.getConfiguration().getNotificationSoundUri() != null) {
                // Play the configured notification sound
                mBuilder.setSound(VVMApplication.getConfiguration().getNotificationSoundUri());
            }
        } else {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Device is silent");
        }

        if (VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationVibrate() && !isSilent && VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationLed()) {
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            // 0xff000000 is opaque black in ARGB, blinking 300 ms on, 300 ms off.
            mBuilder.setLights(0xff000000, 300, 300);
        } else {
            if (VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationVibrate() && !isSilent) {
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            if (VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationLed()) {
                mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                mBuilder.setLights(0xff000000, 300, 300); // Changing default Led light
            }
        }

        if (!VVMPreferences.getInstance(VVMApplication.getContext()).isNotificationLed()) {
            // Zero on and off times switch the LED off when the preference is disabled.
            mBuilder.setLights(0x00000000, 0, 0);
        }
        // Exactly one unread message gets its own intent. Any other count, including the clamped
        // 99, uses the general one.
        if (1 == mUnreadMessages) {
            mNotif = mBuilder.setContentIntent(VVMApplication.getConfiguration().getNotificationIntentForOneNewMessage(NEW_MSG_ID))
					.build();

        } else {
            mNotif = mBuilder.setContentIntent(VVMApplication.getConfiguration().getNotificationIntent(NEW_MSG_ID)).build();

        }

        // The rebuilt notification needs the unread count again
        mNotif.number = mUnreadMessages;

        mNotificationManager.notify(NEW_MSG_ID, mNotif);

    }

    private void updateUnreadCount() {

        Cursor unreadList = MessageDataProvider.getInstance(mContext).getUnreadMessages(mContext);

        if (unreadList != null) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Update unread messages");
            // Clamped so the badge never exceeds 99; 150 unread shows 99. A null cursor keeps the
            // previous count.
            mUnreadMessages = unreadList.getCount() > 99 ? 99 : unreadList.getCount();
            unreadList.close();
        }
    }

    private void updateTickerText() {
        // A single message names the sender, or uses the "unknown" text when none is stored.
        // Several messages show only the count.
        if (mUnreadMessages == 1) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|New message is received from " + mLastSender);
            if ("".equals(mLastSender)) {
                mTickerText = mContext.getString(R.string.notification_one_unread_message_unknown);
            } else {
                mTickerText = mContext.getString(R.string.notification_one_unread_message, mLastSender);
            }
        } else {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|New messages are received ");
            mTickerText = mContext.getString(R.string.notification_multiple_unread_messages, mUnreadMessages);
        }
    }
}
