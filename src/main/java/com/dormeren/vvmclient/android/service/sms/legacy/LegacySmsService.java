/*
 * Started service that takes each start intent carrying received SMS PDUs and passes it to a
 * background HandlerThread, where the stored copy of each message is deleted through LegacySms.
 * onCreate builds the thread, looper and handler, and the service lifecycle runs it before onStart
 * posts to them. Each handled message stops the service with its own start id, so the service
 * keeps running while a newer start is still queued.
 */
package com.dormeren.vvmclient.android.service.sms.legacy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.SmsMessage;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

public class LegacySmsService extends Service {
	
	private static final String TAG = Logger.getTagForClass(LegacySmsService.class);

	private Looper mLooper;
	private LegacySmsHandler mHandler;
	private Context mContext;

	public void handleSmsFiltering(final Intent intent) {
		// The system's sticky restart of a killed service brings no intent, so no SMS to filter.
		if (intent == null) {
			return;
		}
		// The pdus extra is an array with one byte[] per PDU; each is parsed on its own and its
		// matching provider row removed.
		final Object[] bin_message = (Object[]) intent.getExtras().get("pdus");
		for (int n = 0; n < bin_message.length; n++) {
			final LegacySms newLegacyMessage = new LegacySms(
					mContext,
					SmsMessage.createFromPdu((byte[]) bin_message[n]));
			newLegacyMessage.delete();
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final HandlerThread thread = new HandlerThread("LegacySms",
	            Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
	    mContext = VVMApplication.getContext();
	    mLooper = thread.getLooper();
	    mHandler = new LegacySmsHandler(mLooper);
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);
		Message msg = mHandler.obtainMessage();
		msg.arg1 = startId;
	    msg.obj = intent;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onDestroy() {
		// Quitting the looper drops any start messages still queued and lets the background thread
		// end.
		mLooper.quit();
		super.onDestroy();
	}

	private final class LegacySmsHandler extends Handler {

		public LegacySmsHandler(Looper looper) {
			super(looper);
		}
		
		@Override
        public void handleMessage(Message msg) {
			 handleSmsFiltering((Intent) msg.obj);
	         // stopSelfResult stops the service only if this start id is the latest one passed to
	         // onStart, so finishing an earlier intent does not end the service while later ones
	         // wait.
	         stopSelfResult(msg.arg1);
        }
	}
}
