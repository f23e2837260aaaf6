package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

public abstract class MultiMessageAction extends MessageAction
{
	
	private static final String TAG = Logger.getTagForClass(MultiMessageAction.class);
	
	protected boolean mSilent = false;
	
	@Override
	protected void apply(boolean silent, boolean apply)
	{
		// With no messages nothing happens: no doApply, no toast, and mSilent keeps its old value.
		if (!mMessages.isEmpty())
		{
			mSilent = silent;
			toastResult(doApply(apply));
		}
	}
	
	/**
	 * Provides feedback after operation
	 */
	public void toastResult(int count)
	{
		// A toast needs three things: silent off, at least one message really changed, and a toast
		// resource set (0 means none).
		if (!mSilent && count > 0 && mToastId != 0)
		{
			ToastManager.getInstance().shortQuantityToast(mContext, mToastId, count);
		}
	}
	
	/**
	 * for all actions that can be specified for more than 1 message
	 */
	@Override
	public String getText()
	{
		int count = mMessages.size();
		// The count is passed twice, once to pick the plural form and once as the format argument;
		// 3 messages picks the "other" form filled with 3.
		return mContext.getResources().getQuantityString(mTextId, count, count);
	}
	
	/** see {@link #apply(boolean, boolean)} */
	protected abstract int doApply(boolean apply);
	
	/**
	 * Determine if action shall be active or disable
	 * 
	 * @return true in read-only mode
	 */
	@Override
	public boolean shallBeDisabled()
	{
		return VVMApplication.readOnlyMode();
	}
	
}
