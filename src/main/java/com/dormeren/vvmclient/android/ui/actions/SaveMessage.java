/*
 * Marks each selected message as read and, when apply is true, stores it, returning how many
 * stores succeeded so the inherited toast can report that count; it is offered only for unread
 * messages.
 */
package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.android.util.Logger;

public class SaveMessage extends MultiMessageAction
{
	
	private static final String TAG = Logger.getTagForClass(SaveMessage.class);
	
	@Override
	protected int doApply(boolean apply)
	{
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Action Save Message from Unread to Read");
		// The status changes in memory even when apply is false, but only successful storage
		// writes are counted, e.g. three messages with two writes succeeding return 2.
		int modified = 0;
		for (Message message : mMessages)
		{
			message.setStatus(Message.Status.READ);
			
			if (apply && message.updateInStorage())
			{
				modified++;
			}
		}
		if(mContext instanceof NavigationActivityManager)
		{
			((NavigationActivityManager) mContext).updateMessageListFragment();
		}
		return modified;
	}

	@Override
	boolean mustBePresent(Message message) {
		return super.mustBePresent(message)
				&& Message.Status.UNREAD == message.getStatus();
	}
	
}
