/*
 * Groups messages by runs of consecutive messages from the same sender, counted in the order
 * getGroupKey is called. Both messages and groups are ordered newest first by deposit date.
 */
package com.dormeren.vvmclient.android.storage;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

public class ChronologicGroupSort extends GroupSort {

	private static final String TAG = Logger.getTagForClass(ChronologicGroupSort.class);

	private String mPreviousSender = null;
	private int mIndex = 0;

	@Override
	public String getGroupKey(final Message msg) {
		if(!mAllowGrouping) {
			return super.getGroupKey(msg);
		}

		final String sender;

		if(VVMApplication.getConfiguration().isNeedGroupByContact()) {
			//group by contact name
			sender = super.getMsgContactName(msg.getSender());
		}
		else {
			//group by phone number
			sender = msg.getSender();
		}

		// The counter grows each time the sender differs from the previous call. For senders A, A,
		// B, A the keys are A1, A1, B2, A3, so the keys depend on call order and on state kept
		// across calls.
		if(sender.equals(mPreviousSender)==false) {
			mIndex++;
			mPreviousSender = sender;
		}

		return sender + mIndex;
	}

	@Override
	protected int compare(final Message left, final Message right) {
		return Long.valueOf(right.getDepositDate()).compareTo(left.getDepositDate());
	}

	@Override
	protected int compare(final MessageGroup left, final MessageGroup right) {

		final Message leftMessage  = left.getHeaderMessage();
		final Message rightMessage = right.getHeaderMessage();

		return this.compare(leftMessage, rightMessage);
	}
}
