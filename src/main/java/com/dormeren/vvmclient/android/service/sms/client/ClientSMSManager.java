/*
 * Rate-limits the SMS messages the client sends. It keeps a per-window count and the end of the
 * current window in private SharedPreferences, so the limit survives process restarts. Callers go
 * through the single instance's sendSMS, which runs handleSMSCounter first and only then asks
 * ClientSms to send. When the count reaches the configured limit, the window end moves to now plus
 * the blocking period, and later calls are refused until that time passes and a fresh window
 * opens. The two sendSMS methods and reset are synchronized on the instance, so counter reads and
 * writes never interleave.
 */
package com.dormeren.vvmclient.android.service.sms.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

public final class ClientSMSManager {
	
	private static final String TAG = Logger.getTagForClass(ClientSMSManager.class);
	
	/**
	 * Preference file named after the class; the shown code writes only the NEXT_RESET and
	 * SMS_SENT entries to it.
	 */
	private static final String STORAGE = ClientSMSManager.class.getName()+".preferences";
	/**
	 * Epoch milliseconds at which the current window, or the blocking period that replaced it,
	 * ends.
	 */
	private static final String NEXT_RESET = "next.reset";
	private static final String SMS_SENT = "sms.sent";
	
	private static ClientSMSManager mInstance = null;
	
	/**
	 * Lazily creates the one instance; the class lock keeps two threads from building two managers
	 * over the same preference file.
	 */
	public static synchronized ClientSMSManager getInstance() {
		if (mInstance == null) {
			mInstance = new ClientSMSManager();
		}
		return mInstance;
	}
	
	private final SharedPreferences mStorage;
	private final int mSMSLimit;
	private final long mResetPeriod;
	private final long mBlockingPeriod;
	
	private ClientSMSManager() {
		mStorage = VVMApplication.getContext().getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
		mSMSLimit = VVMApplication.getContext().getResources().getInteger(
				R.attr.operator_sms_window_message_limit);
		// The resource values are in seconds, and multiplying by 1000L makes a long product in
		// milliseconds; for example, 3,000,000 seconds would overflow an int product but fits
		// here.
		mResetPeriod = VVMApplication.getContext().getResources().getInteger(
				R.attr.operator_sms_window_reset_period) * 1000L;
		mBlockingPeriod = VVMApplication.getContext().getResources().getInteger(
				R.attr.operator_sms_window_block_period) * 1000L;
		Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"SMS_MT|SMS Limit period : "+mSMSLimit);
		Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"SMS_MT|Reset Period : "+mResetPeriod);
		Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"SMS_MT|Blocking Period :"+mBlockingPeriod);
	}

	/**
	 * Sends the SMS unless the window limit is used up; answers whether it was handed to the SMS stack.
	 */
	public synchronized boolean sendSMS(ClientSms sms) {
		// The attempt is counted before sending, so a send that then fails inside ClientSms still
		// uses up one unit of the window.
		if (!handleSMSCounter()) {
			Logger.w(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|SMS limit reached, nothing sent");
			return false;
		}
		return sms.sendSMS();
	}

	public synchronized boolean sendSMS(ClientSms.SMSType type) {
		return sendSMS(new ClientSms(type));
	}
	
	/**
	 * Opens a fresh window at the current time with a zero count, committed synchronously so the
	 * next send sees it.
	 */
	public synchronized void reset() {
		SharedPreferences.Editor storage = mStorage.edit();
		resetCounterAndWindow(storage, System.currentTimeMillis());
		storage.commit();
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|SMS Manager reset");
	}
	
	private boolean handleSMSCounter() {
		long now = System.currentTimeMillis();
		// With no stored window end the default is now, so the very first call takes the expiry
		// branch and opens a window.
		long resetAt = mStorage.getLong(NEXT_RESET,now);
		SharedPreferences.Editor storage = mStorage.edit();
		DateFormat df = new DateFormat();
		int sentMsgs = 0 ;
		if (now  >= resetAt) {
			Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|SMS limit window expired");
			resetCounterAndWindow(storage, now);
		} else {
			sentMsgs = mStorage.getInt(SMS_SENT, 0); 
		}
		// The count also grows on refused calls; only an expired window or reset() clears it.
		sentMsgs += 1;
		storage.putInt(SMS_SENT, sentMsgs);
		// Example with a limit of 3: calls one to three are allowed, the third sets the window end
		// to now plus the blocking period, and the fourth stores 4 and returns false until that
		// end passes. With a limit of 0 the count never equals it, so no blocking period is ever
		// set and every call is refused.
		if (sentMsgs == mSMSLimit ) {
			// The blocking period is counted from this send and overwrites the ordinary window
			// end, whether that end was sooner or later.
			long blockingEndAt = now + mBlockingPeriod;
			String dateblockingEndAt =  df.format("yyyy-MM-dd hh:mm:ss", blockingEndAt).toString();
			
			Logger.w(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Ran out of SMS Units\nTriggering blocking period, end at "+blockingEndAt+" ["+dateblockingEndAt+"]");
			storage.putLong(NEXT_RESET, blockingEndAt);
		}
		storage.commit();
		return (sentMsgs <= mSMSLimit) ? true : false;
	}

	
	/**
	 * Only stages the changes in the caller's editor; the caller must commit them for them to take
	 * effect.
	 */
	private void resetCounterAndWindow(SharedPreferences.Editor storage, long now) {
		long nextResetAt = now + mResetPeriod;
		DateFormat df = new DateFormat();
		String datenextResetAt =  df.format("yyyy-MM-dd hh:mm:ss", nextResetAt).toString();
		storage.putInt(SMS_SENT, 0);
		storage.putLong(NEXT_RESET, nextResetAt);
		Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Window reset, next reset at "+nextResetAt+" ["+datenextResetAt+"]");
	}
}
