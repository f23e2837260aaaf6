package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Action deleting the selected messages.
 */
public class Delete extends MultiMessageAction {
   private static final String TAG = Logger.getTagForClass(Delete.class);

   /**
    * This flag is set in case we want to warn the user before deleting a message
    */
   private boolean mWarnBeforeDeletion = false;

   /**
    * Flag which is set when the read-only mode is activated
    */
   private boolean mWarnReadOnlyMode = false;

   /**
    * Delete the message(s) and update the global notification
    */
   @Override
   protected int doApply(boolean commitToDb) {
      // The warning flags are recomputed from the current messages on every apply, before the
      // branches below read them.
      checkForWarnings(); 
      Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Action Delete Message");

      /* We check for the Warn read only mode activated */
      if (mWarnReadOnlyMode) {
         // The read-only check takes precedence over the confirmation, and nothing is deleted on
         // this path.
         Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                  "Message|Action Delete : the SD is full and the user needs to free up some space");

         new AlertDialog.Builder(mContext)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(R.string.action_warn_read_only_title)
                  .setMessage(R.string.action_warn_read_only_msg)
                  .setNeutralButton(android.R.string.ok, null)
                  .show();
      }

      else if (mWarnBeforeDeletion) {
         // The count picks the plural form and also fills the text. For 3 messages, English uses
         // the "other" form with 3.
         int howMany = mMessages.size();
         // Get an i18n-friendly quantified message as the dialog's body
         String body = mContext.getResources().getQuantityString(
                  R.plurals.action_delete_confirm_dialog_body,
                  howMany,
                  howMany);

         new AlertDialog.Builder(mContext)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(R.string.action_delete_confirm_dialog_title)
                  .setMessage(body)
                  .setPositiveButton(R.string.action_delete_confirm_dialog_yes_btn, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                        // On the confirmation path, deletion happens later, on click, after
                        // doApply has already returned.
                        deleteMessages();
                        if (mContext instanceof NavigationActivityManager)
                           ((NavigationActivityManager) mContext).refreshMessagesCounter();

                        // if there is a message detail shown and the user deletes it we must get back on the messages fragment
                        if (mContext instanceof NavigationActivityManager && ((NavigationActivityManager.mShowingMessageDetailFragment == true)))
                        {
                           ((NavigationActivityManager) mContext).onBackPressed();
                           // The static flag is cleared after navigating back, so a later deletion
                           // does not pop the screen again.
                           NavigationActivityManager.mShowingMessageDetailFragment = false;
                        }

                     }
                  }).setNegativeButton(R.string.action_delete_confirm_dialog_no_btn, null).show();
      }

      else {
         deleteMessages();
         if (mContext instanceof NavigationActivityManager)
            ((NavigationActivityManager) mContext).refreshMessagesCounter();
         // if there is a message detail shown and the user deletes it we must get back on the messages fragment
         if (mContext instanceof NavigationActivityManager && ((NavigationActivityManager.mShowingMessageDetailFragment == true)))
         {
            ((NavigationActivityManager) mContext).onBackPressed();
            NavigationActivityManager.mShowingMessageDetailFragment = false;
         }
      }

      // Always returns 0, whatever was deleted.
      return 0;
   }

   /**
    * Sets the warning flags according to the messages and the current settings
    */
   private void checkForWarnings() {
      mWarnBeforeDeletion = false;
      mWarnReadOnlyMode = false;
      for (Message msg : mMessages) {
         // Should we warn the user in case of action on an unread VM ?
         if (mVVMPreferences.isWarnUnreadMsgDeletion()
                  && (((Message.Status.UNREAD == msg.getStatus())
                          && "trash".equals(msg.getTag())) || !mVVMPreferences
                          .isUserEnabled("trash") || !mConfiguration
                          .isOperatorEnabled("trash"))) {
            mWarnBeforeDeletion = true;
         }

         // Are we in Read-only mode ?
         if (VVMApplication.readOnlyMode()) {
            mWarnReadOnlyMode = true;
         }

         if (mWarnBeforeDeletion && mWarnReadOnlyMode) {
            break; // Both warnings are active
         }
      }
   }

   /**
    * Delete helper method for the confirmation dialog
    */
   void deleteMessages() {
      int deleted = 0;
      boolean error = false;

      for (Message msg : mMessages) {
         // Any unread message cancels the whole new-message notification, even if its deletion
         // then fails.
         if (Message.Status.UNREAD == msg.getStatus()) {
            NewMessageNotification.cancelNotification();
         }
         if (msg.deleteInStorage()) {
            deleted++;
         } else {
            error = true;
         }
      }

      // The error dialog is shown only when not silent. In silent mode with errors, the partial
      // count still goes to toastResult.
      if (error && !mSilent) {
         new AlertDialog.Builder(mContext)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(R.string.action_delete_error_title)
                  .setMessage(R.string.action_delete_error_msg)
                  .setNeutralButton(android.R.string.ok, null)
                  .show();
      } else {
         toastResult(deleted);
      }
   }

   @Override
   public boolean mustBePresent(Message msg) {

      // Delete is offered only where trash is bypassed: trash disabled, the message already in
      // trash, an empty call capture, or an expired favorite. The base user-preference check is
      // not applied.
      if (!mConfiguration.isOperatorEnabled("trash") ||
               !mVVMPreferences.isUserEnabled("trash") ||
               "trash".equals(msg.getTag()))
         return true;

      if (Message.Type.X_EMPTY_CALL_CAPTURE == msg.getType())
         return true;

      if ("favorites".equals(msg.getTag()) && msg.hasExpired()) {
         return true;
      }

      return false;
   }

   @Override
   public boolean shallBeDisabled()
   {

      return false;
   }

}
