package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Allow to apply tag to message (can be one of defaults or custom - set by
 * user)
 */

public class Tag extends TagAction
{
	
	private static final String TAG = Logger.getTagForClass(Tag.class);
	
	@Override
	protected int doApply(boolean apply)
	{
		int modified = 0;
		
		// In read-only mode no message is changed, a warning is shown and 0 is returned, so no
		// toast follows.
		if (VVMApplication.readOnlyMode())
		{
			// show a warning to inform user it's not possible to set tag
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
				// The tag changes in memory even when apply is false; only stored updates are
				// counted.
				_message.setTag(getName());
				
				if (apply && _message.updateInStorage())
				{
					modified++;
				}
				
				// if a new Unread Audio Message is 'archived', the associated
				// notification must be cancelled
				if ("trash".equals(getName()) && Message.Status.UNREAD == _message.getStatus())
				{
					Logger.i(	TAG
									+ "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
								"VVMC2.1|Action Archive message...");
					NewMessageNotification.cancelNotification();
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
	 * Determine if action shall be active or disable - the favorites tag stays
	 * enabled even when the super class disables the action.
	 * 
	 * @return true if the action shall be disabled
	 */
	@Override
	public boolean shallBeDisabled()
	{
		// The inherited rule disables on read-only mode, so in that mode every tag but 'favorites'
		// is disabled. 'Favorites' then reaches doApply, which shows the read-only warning.
		return super.shallBeDisabled() && !"favorites".equals(getName());
	}
	
	/**
	 * @see com.dormeren.vvmclient.android.ui.actions.TagAction#mustBePresent(com.dormeren.vvmclient.android.storage.Message)
	 */
	@Override
	boolean mustBePresent(Message message)
	{
		// && binds tighter than ||. The action is hidden when the message already has this tag,
		// and 'favorites' is hidden on trashed messages. 'Favorites' and 'trash' are hidden on
		// call captures, and 'trash' is hidden on partially synchronized messages.
		return (	super.mustBePresent(message)
						&& !getName().equals(message.getTag())
						&& (!"trash".equals(message.getTag()) || !"favorites".equals(getName()))
						// Don't show the favorite or trash action on a call record
						&& ((!"favorites".equals(getName()) && !"trash".equals(getName())) || Message.Type.X_EMPTY_CALL_CAPTURE != message.getType()
							// a partially synchronized message can't be moved to trash
							&& !("trash".equals(getName()) && Message.SyncState.PARTIAL.equals(message.getSynchronizationState()))));
	}
	
}
