package com.dormeren.vvmclient.android.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;

public class UnReadMessageNotification extends BroadcastReceiver {

    private NewMessageNotification messageNotification;

    @Override
    public void onReceive(Context context, Intent intent) {
        messageNotification = new NewMessageNotification();
        // Each broadcast either refreshes the notification for remotely modified messages or, when
        // notifications are not permanent, cancels it.
        if (VVMApplication.getConfiguration().getIsPermanentNotification()) {
            messageNotification.newRemotelyModifiedMessages();
        } else {
            NewMessageNotification.cancelNotification();
        }
    }
}
