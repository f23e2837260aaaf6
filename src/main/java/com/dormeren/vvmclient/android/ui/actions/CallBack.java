/*
 * Opens the dialer for a message's sender, pre-filling the number only when it is a real one; the
 * action is offered for every message.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Intent;
import android.net.Uri;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Action opening the dialer with the sender of a message.
 */
public class CallBack extends SingleMessageAction {
   private static final String TEL_URI_PREFIX = "tel:";

   private static final String TAG = Logger.getTagForClass(CallBack.class);

   @Override
   protected void doApply(Message msg) {
      Uri telNumber = null;
      String number = msg.getSender();

      Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Action call to :" + number);

      String operatorAnonymous = mContext.getString(R.string.operator_anonymous_sender);
      // For a null, empty or anonymous-label sender telNumber stays null, so ACTION_DIAL opens an
      // empty dialer; a sender "+331234" becomes "tel:+331234".
      if (null != number && 0 < number.length() && !number.equalsIgnoreCase(operatorAnonymous)) {
         telNumber = Uri.parse(TEL_URI_PREFIX + number);
      }

      Intent callBack = new Intent(Intent.ACTION_DIAL, telNumber);
      mContext.startActivity(callBack);
   }

   /**
    * Always true, so addMessage accepts any message regardless of user preferences.
    */
   @Override
   public boolean mustBePresent(Message msg) {
      return true;
   }

}
