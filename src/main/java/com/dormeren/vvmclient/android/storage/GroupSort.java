/*
 * Base for message ordering strategies. Subclasses supply both compare methods and may override
 * getGroupKey, and callers get Comparator objects that delegate to those methods. By default each
 * message gets a fresh random UUID as its key, so no two messages share a group. getMsgContactName
 * resolves a phone number to a contact display name through the contacts provider.
 */
package com.dormeren.vvmclient.android.storage;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.StringUtil;

import java.util.Comparator;
import java.util.UUID;

public abstract class GroupSort {

	private static final String TAG = Logger.getTagForClass(GroupSort.class);

	/**
	 * When false, the subclasses shown fall back to the random-key base getGroupKey, which turns
	 * grouping off.
	 */
	protected boolean mAllowGrouping = true;

	public GroupSort() {
		this(true);
	}

	public GroupSort(final boolean allowGrouping) {
		mAllowGrouping = allowGrouping;
	}

	public String getGroupKey(final Message msg) {
		return UUID.randomUUID().toString();
	}

	public final void allowGrouping(final boolean allow) {
		mAllowGrouping = allow;
	}

	/**
	 * Created once per instance and returned by getMessageComparator, so every caller shares this
	 * comparator, which is bound to this object's compare.
	 */
	private final Comparator<Message> mMessageComparator = new Comparator<Message>() {
		@Override
		public int compare(final Message left, final Message right) {
			return GroupSort.this.compare(left, right);
		}
	};

	private final Comparator<MessageGroup> mMessageGroupComparator = new Comparator<MessageGroup>() {
		@Override
		public int compare(final MessageGroup left, final MessageGroup right) {
			return GroupSort.this.compare(left, right);
		}
	};

	public final Comparator<Message> getMessageComparator() {
		return mMessageComparator;
	}

	public final Comparator<MessageGroup> getMessageGroupComparator() {
		return mMessageGroupComparator;
	}

	protected String getMsgContactName(final String phonenum) {
		final Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phonenum));
		final String[] contactProjection = new String[] { ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.PHOTO_ID };
		Cursor cursor = null;
		if(phoneLookupUri!=null){
			cursor = VVMApplication.getContext().getContentResolver().query(phoneLookupUri, contactProjection, null, null, null);
		}
		// Only the first row is read. The phone number itself is returned when no row matches, the
		// cursor is null, or the display name is empty. The cursor is closed on every path that
		// opened one.
		if ((cursor != null) && (cursor.moveToNext())) {
			final String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			cursor.close();
			if (!StringUtil.isEmpty(contactName)) {
				Logger.i("Message|" + TAG, "The contact name who has the phone number =" + phonenum + " is "
						+ contactName);
				return contactName;
			}
			else {
				Logger.i("Message|" + TAG, "The phone number =" + phonenum + " doesn't have a contact Name");
				return phonenum;
			}
		}
		else {
			if (cursor != null) {
				cursor.close();
			}
			Logger.i("Message|" + TAG, "The phone number =" + phonenum + " doesn't have a contact Name");
			return phonenum;
		}
	}

	/**
	 * Compare message
	 */
	protected abstract int compare(Message left, Message right);

	/**
	 * Compare group of message
	 */
	protected abstract int compare(MessageGroup left, MessageGroup right);
}
