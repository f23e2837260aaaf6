package com.dormeren.vvmclient.android.storage;

/**
 * Implementation of a {@link GroupSort} ordering messages and groups by deposit date, newest first
 */
public class NoGroupSort extends GroupSort {

	@Override
	protected int compare(Message lhs, Message rhs) {
		// Arguments are swapped so larger deposit dates sort first, e.g. 200 before 100.
		return Long.valueOf(rhs.getDepositDate()).compareTo(Long.valueOf(lhs.getDepositDate()));
	}
	
	@Override
	protected int compare(MessageGroup lhs, MessageGroup rhs) {
		// just get the header message of each group and compare them to sort the group 
		Message lhsm = lhs.getHeaderMessage();
		Message rhsm = rhs.getHeaderMessage();
		// Groups take the order of their header messages.
		return compare(lhsm,rhsm);
	}

}
