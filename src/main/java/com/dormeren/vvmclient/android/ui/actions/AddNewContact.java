/*
 * Opens the system contact-insert screen with a message sender's number filled in, unless the
 * application is in read-only mode, in which case only a warning dialog is shown. It is offered
 * only for messages whose cached contact info is unmatched, the opposite of EditContact's test, so
 * each message gets exactly one of the two contact actions.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;

import com.dormeren.common.android.contacts.ModernContactAPI;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Action adding the sender of a message as a new contact.
 */
public class AddNewContact extends SingleMessageAction {
   private static final String TAG = Logger.getTagForClass(AddNewContact.class);

   @Override
   protected void doApply(Message msg) {

      Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Add new contact");

      // Are we in Read-only mode ?
      if (VVMApplication.readOnlyMode()) {
         Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                  "VVMC2.1|Application read only: we can't add the new contact");

         // In read-only mode nothing is inserted: the dialog's single OK button has no listener
         // and only dismisses it.
         new AlertDialog.Builder(mContext)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(R.string.action_warn_read_only_title)
                  .setMessage(R.string.action_warn_read_only_msg)
                  .setNeutralButton(android.R.string.ok, null)
                  .show();
      } else {
         ModernContactAPI mModernContactApi = new ModernContactAPI();
         // ACTION_INSERT with the raw-contact content type opens the platform's new-contact editor
         // rather than saving anything directly.
         Intent newContactI = new Intent(Intent.ACTION_INSERT);
         newContactI.setType(ContactsContract.RawContacts.CONTENT_TYPE);
         newContactI.putExtra(ContactsContract.Intents.Insert.PHONE, true);
         newContactI.putExtra("exit_on_sent", true);
         String sender = msg.getSender();
         String operatorAnonymous = mContext.getString(R.string.operator_anonymous_sender);
         // A missing sender, or the operator's anonymous-sender label compared ignoring case, is
         // replaced by an empty number. This keeps the label out of the new contact's phone field.
         if (null == sender || sender.equalsIgnoreCase(operatorAnonymous)) {
            sender = "";
         }

         // The phone-number extra key comes from ModernContactAPI, so the sender (possibly blanked
         // above) lands in the editor's number field.
         newContactI.putExtra(mModernContactApi.getAPIContactPhoneNumberParam(), sender);

         mContext.startActivity(newContactI);
      }
   }

   /**
    * Replaces MessageAction's user-preference check without calling it, so addMessage admits a
    * message only when its sender has no matching contact.
    */
   @Override
   public boolean mustBePresent(Message msg) {
      return msg.getCachedContactInfo().isUnmatched();
   }
}
