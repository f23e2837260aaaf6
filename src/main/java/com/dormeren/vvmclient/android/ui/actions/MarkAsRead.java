package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Action marking the selected messages as read.
 */
public class MarkAsRead extends MultiMessageAction {
   private static final String TAG = Logger.getTagForClass(MarkAsRead.class);

   /**
    * Marks the associated messages as read and update the global notification
    */
   @Override
   protected int doApply(boolean commitToDb) {
      int rc = 0;
      for (Message msg : mMessages) {
         /* Cancel the notification if the message was an empty call capture */
         if (Message.Type.X_EMPTY_CALL_CAPTURE == msg.getType())
            NewMessageNotification.cancelNotification();

         // The status changes in memory even without commit. The result counts only successful
         // storage updates, so it is 0 when commitToDb is false.
         msg.setStatus(Message.Status.READ);
         if (commitToDb && msg.updateInStorage()) {
            rc++;
         }
      }
      /* Refresh the fragment with the display of the new counters */
      if (mContext instanceof NavigationActivityManager) {
         ((NavigationActivityManager) mContext).refreshMessagesCounter();
      }
      
      Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Action Mark as Read for " + rc + " messages");
      return rc;
   }

   @Override
   boolean mustBePresent(Message msg) {
      // Requires both the user's feature setting and an unread message.
      return super.mustBePresent(msg) && Message.Status.UNREAD == msg.getStatus();
   }
}
