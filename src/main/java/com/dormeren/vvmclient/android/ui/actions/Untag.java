/*
 * Clears the tag on the selected messages and, when apply is true, stores them, returning the
 * number of successful writes for the inherited toast. In read-only mode it only shows a warning
 * dialog, changes nothing and returns 0. It is offered only for messages that already carry this
 * action's tag.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.android.util.Logger;

public class Untag extends TagAction
{
	
	private static final String TAG = Logger.getTagForClass(Untag.class);
	
	@Override
	protected int doApply(boolean apply)
	{
		int modified = 0;
		
		if (VVMApplication.readOnlyMode())
		{
			// show a warning to inform user it's not possible to unset tag
			AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
			bld.setIcon(android.R.drawable.ic_dialog_alert);
			bld.setTitle(R.string.action_warn_read_only_title);
			bld.setMessage(R.string.action_warn_read_only_msg);
			bld.setNeutralButton(android.R.string.ok, null);
			bld.show();
		}
		else
		{
			for (Message _message : mMessages)
			{
				_message.setTag(null);
				
				if (apply && _message.updateInStorage())
				{
					modified++;
				}
			}
			if(mContext instanceof NavigationActivityManager)
			{
				((NavigationActivityManager) mContext).refreshMessagesCounter();
			}
		}
		return modified;
	}
	
	/**
	 * @see com.dormeren.vvmclient.android.ui.actions.TagAction#mustBePresent(com.dormeren.vvmclient.android.storage.Message)
	 * 
	 *      The 'Untag' action must be active if the Tag field match to this
	 *      action's name.
	 */
	@Override
	boolean mustBePresent(Message message)
	{
		// The inherited TagAction checks still apply, so for example an expired message tagged
		// favorites is not offered; getName() is the value of the XML name attribute.
		return super.mustBePresent(message) && getName().equals(message.getTag());
	}
}
