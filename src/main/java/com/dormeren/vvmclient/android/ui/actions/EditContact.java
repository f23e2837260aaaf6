/*
 * Opens the platform contact editor on the contact already matched to a message's sender, or shows
 * a warning dialog instead when the application is in read-only mode. It is offered only for
 * messages whose cached contact info is matched, the opposite of AddNewContact's condition.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.CommonUtil;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Action editing the contact matching the sender of a message.
 */
public class EditContact extends SingleMessageAction {
   private static final String TAG = Logger.getTagForClass(EditContact.class);

   @Override
   protected void doApply(Message msg) {

      Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Action Edit Contact");

      // Are we in Read-only mode ?
      if (VVMApplication.readOnlyMode()) {
         Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                  "VVMC2.1|Action Edit Contact : the SD is full and the user needs to free up some space");

         new AlertDialog.Builder(mContext)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(R.string.action_warn_read_only_title)
                  .setMessage(R.string.action_warn_read_only_msg)
                  .setNeutralButton(android.R.string.ok, null)
                  .show();
      } else {
         // The target URI is the contact base URI with the cached contact id appended as decimal
         // text, e.g. id 42 gives ".../42"; this needs a matched contact, which mustBePresent
         // guarantees.
         Intent editContactI = new Intent(Intent.ACTION_EDIT,
                  Uri.withAppendedPath(CommonUtil.getAPIContactUri(), Long.toString(msg.getCachedContactInfo().getId())));
         editContactI.putExtra("exit_on_sent", true);

         mContext.startActivity(editContactI);
      }
   }

   /**
    * Admits only matched senders, so the cached contact id used in doApply refers to an existing
    * contact.
    */
   @Override
   public boolean mustBePresent(Message msg) {
      return !msg.getCachedContactInfo().isUnmatched();
   }
}
