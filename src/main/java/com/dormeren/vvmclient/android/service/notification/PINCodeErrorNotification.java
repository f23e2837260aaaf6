package com.dormeren.vvmclient.android.service.notification;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Pin code error notification<br>
 * Subclass of ErrorNotification.<br>
 * This notification displays the PIN code error text.<br>
 *
 */
public class PINCodeErrorNotification extends ErrorNotification {

    private static final String TAG = Logger.getTagForClass(PINCodeErrorNotification.class);
    /**
     * Also the ID passed for the content intent. It must stay distinct from 14, 19, 27, 29 and 30,
     * or the notifications replace each other.
     */
    private static final int PINCODE_ERROR_ID = 28;

    public PINCodeErrorNotification() {
        super(PINCODE_ERROR_ID, R.string.service_error_in_pinchange);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Notification PIN Code Error...");
    }
}
