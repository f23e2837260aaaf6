package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Base class for all actions that can be applied to single message only 
 * E.g.: send SMS, Chat are among those SingleMessage actions (you cannot send 
 * 2 sms to number at once)
 * 
 *  Basically: In wrapping case, SingleAction uses 1st Message in a list
 *  For 0 messages it does nothing 
 */
public abstract class SingleMessageAction extends MessageAction
{
	
	private static final String TAG = Logger.getTagForClass(SingleMessageAction.class);
	
	@Override
	public void apply(boolean silent, boolean apply)
	{
		// With no messages only a log line is written.
		if (mMessages.isEmpty())
		{
			Logger.i(	TAG
							+ "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"Message|Messages are empty: no action will be done....");
		}
		else
		{
			Logger.i(TAG, "Message|Action to Single Message will be applied");
			// Only the first message is used and the rest are ignored; the silent and apply flags
			// are not passed on.
			doApply(mMessages.get(0));
		}
	}
	
	abstract void doApply(Message message);
}
