/*
 * Intercepts text SMS from the legacy destination number when the legacy_filtering parameter is
 * "true". It forwards a copy of the received intent to LegacySmsService and, on SDK 4 and above,
 * aborts the broadcast. Messages from other senders are left to other receivers.
 */
package com.dormeren.vvmclient.android.service.sms;

import android.content.Intent;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.sms.legacy.LegacySmsService;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

public class TextSmsReceiver extends SmsReceiver{

	private final static String TAG = Logger.getTagForClass(TextSmsReceiver.class);

	public TextSmsReceiver() {
		super();
	}

	@Override
	protected void handleNewSms(SwSmsMessage newMessage[]) {

		if (Application.DEBUG) {
			StringBuffer msgBodyBuffer = new StringBuffer();
			for (int n = 0; n < newMessage.length; n++) {
				msgBodyBuffer.append(newMessage[n].getMessageBody().replaceAll("\n|\r", ""));
			}
		}
		// Only the first part's sender is compared, using exact string equality, so a differently
		// formatted number does not match.
		if(newMessage[0].getOriginatingAddress().equals(VVMApplication.getServiceConfiguration().getParameter("legacy_destination_number"))){
			if (shouldFilterSMSHandling()) {
				Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Received text SMS, message body : " + newMessage[0].getMessageBody());
				filterSms();
				//Abort SMS only if correct software version
				if(VVMApplication.getServiceConfiguration().getSdkVersion() >= 4){
					abortBroadcast();
				}
			}
		}
	}

	private Boolean shouldFilterSMSHandling() {
		// Filtering is on only when the value equals "true", ignoring case; any other value turns
		// it off.
		return VVMApplication.getServiceConfiguration().getParameter("legacy_filtering").equalsIgnoreCase("true")?true:false;
	}

	private void filterSms() {
		// Forward the received SMS intent to the legacy SMS service
		Intent intent = new Intent(mIntent);
		intent.setClass(mContext, LegacySmsService.class);
		mContext.startService(intent);
	}
}
