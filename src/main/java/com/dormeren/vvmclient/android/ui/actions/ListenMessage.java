/*
 * Opens the consultation fragment for one message in the navigation activity, on its current tab.
 */
package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Action opening the consultation fragment of a message.
 */

public class ListenMessage extends SingleMessageAction {

   private static final String TAG = Logger.getTagForClass(ListenMessage.class);

   @Override
   protected void doApply(Message msg) {

      Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Action Listen Message");

      // The cast relies on mustBePresent having admitted the message only while mContext was a
      // NavigationActivityManager.
      NavigationActivityManager navActivity = (NavigationActivityManager) mContext;
      String tabHostTagID = navActivity.mTabHost.getCurrentTabTag();

      navActivity.launchMessageConsultationFragment(msg, tabHostTagID);
   }

   /**
    * Empty call captures have nothing to listen to, so they are refused even inside the navigation
    * activity.
    */
   @Override
   boolean mustBePresent(Message msg) {
      if (mContext instanceof NavigationActivityManager && Message.Type.X_EMPTY_CALL_CAPTURE != msg.getType())
         return true;
      else
         return false;
   }
}
