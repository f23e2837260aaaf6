/*
 * Opens the SMS composer for the message's sender, and falls back to no recipient when there is no
 * usable number; it is offered for every message.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Intent;
import android.net.Uri;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

public class SendSMS extends SingleMessageAction
{
	
	private static final String TAG = Logger.getTagForClass(SendSMS.class);
	
	@Override
	protected void doApply(Message message)
	{
		String contactNumber = message.getSender();
		String anonymousNumber = mContext
				.getString(R.string.operator_anonymous_sender);
		Logger.i(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"VVMC2.1|Action Send SMS to :" + contactNumber);
		Intent intent;
		// A null or empty sender, or one equal to the operator's anonymous-sender text ignoring
		// case, gives a bare sms: URI; otherwise a sender of 12345 gives sms:12345.
		if (contactNumber != null && contactNumber.length() > 0
				&& !contactNumber.equalsIgnoreCase(anonymousNumber))
		{
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"
					+ contactNumber));
		}
		else
		{
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
		}
		intent.putExtra("exit_on_sent", true);
		mContext.startActivity(intent);
	}
	
	@Override
	public boolean mustBePresent(Message message)
	{
		return true;
	}
	
}
