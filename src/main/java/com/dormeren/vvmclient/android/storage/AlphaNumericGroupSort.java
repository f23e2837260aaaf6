package com.dormeren.vvmclient.android.storage;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

public class AlphaNumericGroupSort extends GroupSort {

	private static final String TAG = Logger.getTagForClass(AlphaNumericGroupSort.class);

	final String mAnonymous = VVMApplication.getContext().getString(R.string.operator_anonymous_sender);

	@Override
	public String getGroupKey(final Message msg) {
		// With grouping off, the base class returns a random key, so each message forms its own
		// group.
		if(!mAllowGrouping) {
			return super.getGroupKey(msg);
		}

		if(VVMApplication.getConfiguration().isNeedGroupByContact()) {
			//group by contact
			return super.getMsgContactName(msg.getSender());
		}
		else {
			//group by phone number
			return msg.getSender();
		}
	}

	@Override
	protected int compare(final Message left, final Message right) {
		// Arguments are swapped to give newest first. For example, deposit dates 200 and 100 put
		// the 200 message first.
		return Long.valueOf(right.getDepositDate()).compareTo(left.getDepositDate());
	}

	@Override
	protected int compare(final MessageGroup left, final MessageGroup right) {

		final Message leftMsg  = left.getHeaderMessage();
		final Message rightMsg = right.getHeaderMessage();

		final int compare;

		if(leftMsg.getSender().equals(rightMsg.getSender())) {
			//same sender, sort by msg
			compare = this.compare(leftMsg, rightMsg);
		}
		else if(mAnonymous.equals(leftMsg.getSender())) {
			//anonymous must be last
			compare = 1;
		}
		else if(mAnonymous.equals(rightMsg.getSender())) {
			//anonymous to end of list
			compare = -1;
		}
		else {
			//sort messages by alphanumeric
			final String leftName  = leftMsg.getFreshContactInfo().getDisplayName();
			final String rightName = rightMsg.getFreshContactInfo().getDisplayName();

			if(leftName.equals(rightName)) {
				//same name, sort messages by msg date
				compare = this.compare(leftMsg, rightMsg);
			}
			else {
				//sort by contact name
				compare = leftName.compareTo(rightName);
			}
		}

		return compare;
	}
}
