/*
 * Finds the stored copy of an incoming SMS in the system SMS provider so it can be marked read or
 * removed. The constructor first resolves the sender's conversation thread through the mms-sms
 * threadID URI. It then searches that thread for the most recent message with exactly the same
 * body. The order matters: the message lookup runs only when a thread id above zero was found. An
 * id of 0 means no match, and both markasRead and delete then leave the provider untouched.
 */
package com.dormeren.vvmclient.android.service.sms.legacy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.util.Logger;

public class LegacySms {
	
	private static final String TAG = Logger.getTagForClass(LegacySms.class);
	
	private static final Uri MMS_SMS_CONTENT_URI = Uri.parse("content://mms-sms/");
	private static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	private static final Uri THREAD_ID_CONTENT_URI = Uri.withAppendedPath(MMS_SMS_CONTENT_URI,
	          "threadID");
	private static final Uri CONVERSATION_CONTENT_URI =
	      Uri.withAppendedPath(MMS_SMS_CONTENT_URI, "conversations");
	
	private final Context mContext;
	/**
	 * Both ids stay 0 when a lookup finds nothing; callers treat only values above 0 as found.
	 */
	private long mThreadId;
	private long mMessageId;
	
	private final String mBody;
	private final String mOriginatingAddress;
	
	public LegacySms(Context context, SmsMessage msg) {
		mContext = context;
		mBody = msg.getMessageBody();
	    mOriginatingAddress = msg.getDisplayOriginatingAddress();
	    Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Legacy SMS with body ="+mBody+" and originat address ="+mOriginatingAddress);
	    mThreadId = getThreadId();
	    mMessageId = getMessageId();
	}
	
	private long getThreadId(){
		mThreadId = 0;
		// A null sender address skips the query and leaves the thread id at 0, which also skips
		// the message lookup.
		if (mOriginatingAddress != null) {
			Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();
			uriBuilder.appendQueryParameter("recipient", mOriginatingAddress);
			Cursor cursor = mContext.getContentResolver().query(uriBuilder.build(),
			            new String[] {
			          Telephony.Sms.Conversations._ID
			},
			            null, null, null
			            );
	        if (cursor !=null ) {
	        	try {
	        		if (cursor.moveToFirst()) {
	        			mThreadId = cursor.getLong(0);
	        		} 
	        	} finally {
	        		if (cursor !=null) {
	        			cursor.close();
	        		}
	        	}
	        }
		}
		return mThreadId;
    }
	    
	private long getMessageId() {
		mMessageId = 0;
		if (mThreadId > 0) {
			// sqlEscapeString quotes the body so quotes inside the text cannot break the
			// selection; two messages with the same body in one thread resolve to the newest,
			// because rows are sorted by date DESC and only the first is read.
			final String selection = "body = " + DatabaseUtils.sqlEscapeString(mBody);
			final String[] projection = { "_id", "date", "thread_id", "body" };
			Cursor cursor = mContext.getContentResolver().query(
						ContentUris.withAppendedId(CONVERSATION_CONTENT_URI, mThreadId),
						projection, selection, null, "date DESC");
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							// Column 0 is _id, the first entry of the projection.
							mMessageId = cursor.getLong(0);
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
		}
		return mMessageId;
	} 

	
	public void markasRead() {
		if (mMessageId>0){
			Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT| We will mark as read the sms with ID ="+mMessageId);
			ContentValues values = new ContentValues(1);
			values.put(Telephony.TextBasedSmsColumns.READ, 1);
			final ContentResolver cr = mContext.getContentResolver();
			try {
			cr.update(Uri.withAppendedPath(SMS_CONTENT_URI, String.valueOf(mMessageId)), values, null, null);
			} catch (Exception e) {
			   Logger.w(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|Legacy SMS update failed for message id " +mMessageId);
			}
			
		}
	}

	public void delete() {
		if ( mMessageId > 0) {
			// The row is marked read before it is removed.
			markasRead();
			if (Application.DEBUG) Logger.d("SMS_MT|"+TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"We will delete the sms with ID :"+mMessageId);
			final Uri deleteUri = Uri.withAppendedPath(SMS_CONTENT_URI, String.valueOf(mMessageId));
		    mContext.getContentResolver().delete(deleteUri, null, null);
		    final Intent intent = new Intent();
		    // The broadcast names its target package and class, so it is delivered only to that
		    // component and to nothing else that listens for the action.
		    intent.setAction("android.intent.action.BOOT_COMPLETED");
		    intent.setClassName("com.android.mms", "com.android.mms.transaction.MmsSystemEventReceiver");
		    mContext.sendBroadcast(intent);
		} else {
			if (Application.DEBUG) Logger.d("SMS_MT|"+TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"Can not delete legacy SMS, message ID not found, for message: " +mBody);
		}
	}
}
