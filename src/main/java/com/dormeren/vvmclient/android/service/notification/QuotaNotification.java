package com.dormeren.vvmclient.android.service.notification;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Quota notification<br>
 * Subclass of ErrorNotification.<br>
 * This notification displays the quota error text.<br>
 * This notification can be cancelled <br>
 *
 */
public class QuotaNotification extends ErrorNotification {

    private static final String TAG = Logger.getTagForClass(QuotaNotification.class);
    private static final int QUOTA_ID = 19;

    public QuotaNotification() {
        super(QUOTA_ID, R.string.notification_quota);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"NOTIFICATION|Notification Quota Error...");

    }

    public void cancelQuotaNotification() {

        // Cancels by the same ID 19 that displayNotification() posts under. It has no effect if
        // nothing is showing.
        mNotificationManager.cancel(QUOTA_ID);
    }
}
