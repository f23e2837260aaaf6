/*
 * Reports storage problems through an error notification. The constructor's flag picks the first
 * text: almost full or missing. isStorageFull instead asks VVMApplication.checkStorage for the
 * current state, swaps in the matching string and posts the notification. It returns true only for
 * the almost-full or full states.
 */
package com.dormeren.vvmclient.android.service.notification;

import android.os.StatFs;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.constant.BaseConstant;

/**
 * Storage notification<br>
 * Subclass of ErrorNotification.<br>
 * This notification texts according to the current storage status.<br>
 * This notification is cancelable.<br>
 *
 */
public class StorageNotification extends ErrorNotification {

    private static final String TAG = Logger.getTagForClass(StorageNotification.class);
    private static final int STORAGE_ID = 27;

    public StorageNotification(boolean storageFull) {
        super(STORAGE_ID, storageFull ? R.string.service_error_storage_almost_full : R.string.service_error_storage_missing);
    }

    public boolean isStorageFull(StatFs stats) {

        // Display the problem on the screen
        int storageState = VVMApplication.checkStorage();

        // updateText has to run before displayNotification, because the builder reads the stored
        // text when it posts.
        if (BaseConstant.STORAGE_ERROR_ALMOST_FULL == storageState) {
            updateText(R.string.service_error_storage_almost_full);
            displayNotification();

            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Storage is almost full");

            return true;
        } else if (BaseConstant.STORAGE_ERROR_FULL == storageState) {
            updateText(R.string.service_error_storage_full);
            displayNotification();

            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Storage is full");

            return true;
        }
        // Any other storage state posts nothing and returns false.
        return false;
    }
}
