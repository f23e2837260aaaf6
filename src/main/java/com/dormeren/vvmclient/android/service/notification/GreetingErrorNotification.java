/*
 * Builds the greeting error notification. It passes a fixed ID and the greeting error string to
 * ErrorNotification, which resolves the text. Nothing is shown until displayNotification is
 * called.
 */
package com.dormeren.vvmclient.android.service.notification;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Greeting error notification<br>
 * Subclass of ErrorNotification.<br>
 * This notification displays the greeting error text.<br>
 *
 */
public class GreetingErrorNotification extends ErrorNotification {

    private static final String TAG = Logger.getTagForClass(GreetingErrorNotification.class);
    /**
     * Posting again with ID 29 replaces this notification instead of adding a second one.
     */
    private static final int GREETING_ERROR_ID = 29;

    public GreetingErrorNotification() {
        super(GREETING_ERROR_ID, R.string.service_error_in_greeting);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Notification Greeting Error...");
    }
}
