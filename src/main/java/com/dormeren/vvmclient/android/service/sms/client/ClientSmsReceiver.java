/*
 * Logs the result code that comes with a broadcast, such as the sent and delivered notifications
 * ClientSms requests, without changing any state or informing the sender. Each known SmsManager
 * error code has its own message, and any other code falls to the default branch.
 */
package com.dormeren.vvmclient.android.service.sms.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.dormeren.vvmclient.android.util.Logger;

public class ClientSmsReceiver extends BroadcastReceiver {
	
	private static final String TAG = Logger.getTagForClass(ClientSmsReceiver.class);
	
	public void onReceive(Context context, Intent intent) {
		// getResultCode returns the code the platform set when it fired the PendingIntent; it is
		// not an extra inside the intent.
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			/*
			 * this point does not ensure that the message was correctly
			 * received in the end
			 */
			Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|SMS sent successfully, intent: " +intent.toString());
			break;
		case Activity.RESULT_CANCELED:
			Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Sended SMS canceled");
			break;

		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Sended SMS c: error generic failure");
			break;

		case SmsManager.RESULT_ERROR_NO_SERVICE:
			Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Sended SMS canceled : no service available");
			break;
		case SmsManager.RESULT_ERROR_NULL_PDU:
			Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Sended SMS error : null pdu");
			break;
		// Radio-off and unknown codes log the whole intent rather than fixed text; its string form
		// includes the action, which shows whether it was the sent or the delivered broadcast.
		case SmsManager.RESULT_ERROR_RADIO_OFF:
			Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Error on sending SMS, intent: " +intent.toString());
			break;
		default:
			Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Unknown problem on sending SMS, intent: " +intent.toString());
			break;
		}
	}
}
