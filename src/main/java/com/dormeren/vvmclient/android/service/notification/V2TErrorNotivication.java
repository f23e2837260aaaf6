/*
 * Creates the V2T error notification by passing its fixed ID and the V2T error string to
 * ErrorNotification. Nothing is shown until displayNotification is called.
 */
package com.dormeren.vvmclient.android.service.notification;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * V2T Error notification<br>
 * Subclass of ErrorNotification.<br>
 * This notification displays the V2T error text.<br>
 *
 */
public class V2TErrorNotivication extends ErrorNotification {

    private static final String TAG = Logger.getTagForClass(V2TErrorNotivication.class);
    /**
     * Its own ID, 30, keeps it apart from the other notifications here.
     */
    private final static int ONDEMAND_ERROR_ID = 30;

    public V2TErrorNotivication() {
        super(ONDEMAND_ERROR_ID, R.string.service_error_in_V2T);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|V2T Notification Error");
    }
}
