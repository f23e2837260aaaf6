/*
 * Base broadcast receiver that turns the raw PDUs of an incoming SMS intent into SwSmsMessage
 * wrappers and passes the array to the subclass's handleNewSms. The context and intent are saved
 * in fields first, so subclasses can start services or copy the intent. Any exception while
 * parsing or handling is logged and the message is dropped.
 */
package com.dormeren.vvmclient.android.service.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

public abstract class SmsReceiver extends BroadcastReceiver {

	private final static String TAG = Logger.getTagForClass(SmsReceiver.class);
	
	/**
	 * Overwritten on each onReceive, so it is only meaningful during the current call.
	 */
	protected Context mContext;
	protected Intent mIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		mIntent = intent;
		Bundle extras = intent.getExtras();

		// An intent without extras is ignored without logging.
		if (extras != null) {
			try {
				// Holds one byte array per SMS part. If the key is missing, a NullPointerException
				// follows and is caught below.
				Object[] bin_message = (Object[]) extras.get("pdus");
				SwSmsMessage newSMSMessage[] = new SwSmsMessage[bin_message.length];
				Logger.i("SMS_MT|" + TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS Receiving ...");
				for (int n = 0; n < bin_message.length; n++) {
					byte[] _bin_message = (byte[]) bin_message[n];
					// A part that begins with two '/' bytes is kept as raw bytes instead of being
					// PDU-decoded, and is attributed to the first operator originating address.
					if (_bin_message[0] == 0x2f && _bin_message[1] == 0x2f) { // SMS with "//"
						String originatingAddress = VVMApplication.getContext().getResources().getStringArray(R.array.operator_originating_address_list)[0];
						newSMSMessage[n] = new SwSmsMessage(_bin_message,originatingAddress);
						Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Received VVM message : " + newSMSMessage[n].getMessageBody());
					} else {
						try {
							newSMSMessage[n] = new SwSmsMessage(SmsMessage.createFromPdu(_bin_message));
							Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Received Binary SMS message : " + newSMSMessage[n].getMessageBody() + " User data: " + newSMSMessage[n].getUserData());
						} catch (Exception e) {
							// If PDU parsing throws, the raw bytes are kept with trailing control
							// bytes trimmed and an empty sender.
							newSMSMessage[n] = new SwSmsMessage(_bin_message);
							Logger.e(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Received problematic SMS message : " + newSMSMessage[n].getMessageBody());
						}
					}
				}
				// This call is inside the same try, so exceptions from the subclass are caught and
				// logged here too.
				handleNewSms(newSMSMessage);
				
							
			} catch (Exception e) {
				Logger.e(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|error when get the new sms");
			}
		}
	}

	protected abstract void handleNewSms(SwSmsMessage newMessage[]);
}
