/*
 * Joins the parts of an incoming binary SMS into one string and checks it against the operator
 * sender list, the configured destination number and the client prefix. A message that passes is
 * parsed into a ServerSms and passed to MainService in an intent. SmsReceiver.onReceive builds the
 * SwSmsMessage array and sets mContext before calling handleNewSms, so this method relies on both.
 * The broadcast is aborted only for valid messages, and only when the swallow parameter is "true"
 * and the SDK version is at least 4.
 */
package com.dormeren.vvmclient.android.service.sms;

import android.content.Intent;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.service.sms.server.ServerSms;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.constant.BaseConstant;

import java.io.UnsupportedEncodingException;

public class BinarySmsReceiver extends SmsReceiver {

	private final static String TAG = Logger.getTagForClass(BinarySmsReceiver.class);
	
	public BinarySmsReceiver() {
		super();
	}

	@Override
	protected void handleNewSms(SwSmsMessage newMessage[]) {
		StringBuffer userDataBuffer = new StringBuffer();
		// Parts are joined in array order and null parts are skipped. The body text is used when
		// it is non-empty; otherwise the raw user data is decoded as UTF-8 with CR and LF removed.
		for (int n = 0; n < newMessage.length; n++) {
			if (newMessage[n] == null) {
				continue;
			}
			try {
				if (!StringUtil.isEmpty(newMessage[n].getMessageBody())) {
					userDataBuffer.append(newMessage[n].getMessageBody());
				} else {
					try {
						userDataBuffer.append(new String(newMessage[n].getUserData(), "UTF8").replaceAll("\n|\r", ""));
					} catch (UnsupportedEncodingException e) {
						Logger.e(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Unsupported encoding SMS when it is received, skipping SMS");
						// Returning here drops the whole message, not just this part, because
						// validation and forwarding are never reached.
						return;
					}
				}
			} catch (NullPointerException e) {
				Logger.e(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|NullPointerException while getMessageBody.");
				// A NullPointerException from one part skips only that part, so the remaining
				// parts are still joined.
				continue;
			}
		}

		String userData = userDataBuffer.toString();
		
		
		Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Received binary SMS, user data: " + userData);

		// Ensure SMS is valid
		Logger.i(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Checking validity...");
		
		// The split limit caps the number of pieces, so any extra colons stay inside the last
		// piece. A message with fewer pieces than the limit fails the length test below.
		String mElementsSmsVvg[] = userData.split(":", BaseConstant.NUMBER_PART_SMS_CONFIG_VVG);
		// Lookup the destination number from the config file.
		String mDestNum = VVMApplication.getServiceConfiguration().getParameter("destination_number");
		
		
		Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Destination number from Config file =" + mDestNum);
		String OriginalAdressList[] = VVMApplication.getContext().getResources().getStringArray(R.array.operator_originating_address_list);
		boolean enableCheckDestinationNumber = VVMApplication.getContext().getResources().getBoolean(R.attr.operator_enable_check_destination_number);
		// Set to true when the first part's originating address equals one of the operator
		// addresses.
		boolean isMatchOA = false;
		
		// Only the first part's sender is checked. A null sender counts as a match.
		if(newMessage[0].getOriginatingAddress() != null){
			Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Originating address :" + newMessage[0].getOriginatingAddress());
			for(String OA : OriginalAdressList){
				Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Additional Originating address:" + OA);
				if(newMessage[0].getOriginatingAddress().equals(OA)){
					isMatchOA = true;
					break;
				}
			}
		}else{
			Logger.w(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Null originating address for this sms");
			isMatchOA = true;
		}

		Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Check destination number =" + enableCheckDestinationNumber);
		Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Matches Original Address =" + isMatchOA);

		// This test applies only when destination checking is enabled; otherwise every message is
		// accepted. With checking on, the message is rejected in three cases: a destination number
		// is configured, differs from the sender and the sender is not in the list; the first
		// piece is not client_prefix; or the piece count is wrong. For example, a listed sender
		// with the right prefix and count passes even if the destination number differs.
		if ( enableCheckDestinationNumber && ( 
				(
				(
							(!StringUtil.isEmpty(mDestNum)) && !(mDestNum.equals(newMessage[0].getOriginatingAddress())))
							&& !isMatchOA) 
					|| !(mElementsSmsVvg[0].equals(VVMApplication.getServiceConfiguration().getParameter("client_prefix")))
					|| mElementsSmsVvg.length != BaseConstant.NUMBER_PART_SMS_CONFIG_VVG)) {
			// A rejected message is only logged. It is not forwarded and the broadcast is not
			// aborted.
			Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Received invalid binary SMS, " + newMessage[0].getOriginatingAddress() + ", user data: " + userData);
			Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT| Received invalid binary SMS value params enableCheckDestiantionNumber " + enableCheckDestinationNumber);
			Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT| Received invalid binary SMS value params number parts of VVG sms " + mElementsSmsVvg.length);
			Logger.d(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT| Received invalid binary SMS value params isMatchOriginalAddress " + isMatchOA);

		} else {

			//Abort SMS only if correct software version and parameter is active
			if (VVMApplication.getServiceConfiguration().getParameter("swallow_binary_sms_broadcast").equalsIgnoreCase("true") && VVMApplication.getServiceConfiguration().getSdkVersion() >= 4) {
				// Stops lower-priority receivers of this ordered broadcast from seeing the SMS.
				abortBroadcast();
			}
			
			Logger.i(TAG  + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Binary SMS Received is valid...");

			//Process SMS for VVM
			ServerSms newSMS = ServerSms.createSMS(userData);

			// The ServerSms goes as an intent extra, which requires it to be Parcelable or
			// Serializable.
			Intent srvIntent = new Intent(mContext, MainService.class);
			srvIntent.putExtra("com.dormeren.vvmclient.SmsMessage", newSMS);
			mContext.startService(srvIntent);
		}
	}
}
