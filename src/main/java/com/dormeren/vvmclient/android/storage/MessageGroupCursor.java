package com.dormeren.vvmclient.android.storage;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dormeren.common.android.contacts.CursorWrapper;
import com.dormeren.vvmclient.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Wraps an incoming {@link Cursor} into a {@link MatrixCursor} containing {@link MessageGroup} objects.<br/>
 * Incoming {@link Message} objects are grouped into {@link MessageGroup} objects according to the incoming {@link GroupSort} object provided in the constructor.<br/>
 * See {@link GroupSort} and its various subclasses for details.
 * 
 */
public class MessageGroupCursor extends CursorWrapper<MatrixCursor> {
	
	private static final String TAG = Logger.getTagForClass(MessageGroupCursor.class);

	/**
	 * The internal (wrapped) cursor containing {@link Message}.
	 */
	protected final Cursor mIntCursor;
	
	/**
	 * Data set observable to notify observers
	 */
	public final DataSetObservable mDataSetObservable = new DataSetObservable();

	/**
	 * The message groups built from the {@link Message} objects.
	 */
	private ArrayList<MessageGroup> mMessageGroups = new ArrayList<MessageGroup>();

	/**
	 * Grouping and sorting strategy to apply to aggregate received {@link Message} objects.
	 */
	private final GroupSort mGroupSort;

	/**
	 * Builds a new {@link MessageGroupCursor} over the given {@link Cursor} and using the given {@link GroupSort} objects to build the underlying {@link MatrixCursor}.
	 * 
	 * @param cursor an incoming {@link Cursor} containing {@link Message} objects to be aggregated according to the message group strategy
	 * @param groupSort the {@link GroupSort} object to apply to the incoming messages
	 */
	public MessageGroupCursor(Cursor cursor, GroupSort groupSort) {
		// The wrapped cursor is null here; resetData, called from loadData, assigns it.
		super(null);
		mIntCursor = cursor;
		mGroupSort = groupSort;
		loadData();
	}
	
	private void resetData()
	{
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Clear Message Group Message Cursor");
		mMessageGroups.clear();
		// A new MatrixCursor on each load keeps rows from an earlier load out of the result.
		mWrappedCursor = new MatrixCursor(new String[] { BaseColumns._ID });
	}
			
		
	public void loadData() {
		resetData();
		// An empty input cursor leaves no groups and an empty wrapped cursor.
		if (mIntCursor.moveToFirst()) {
			// build a list of message that we can sort
			ArrayList<Message> messages = new ArrayList<Message>();
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Build a list of messages that we can sort");
			while (!mIntCursor.isAfterLast()) {
				messages.add(Message.fromCursor(mIntCursor));
				mIntCursor.moveToNext();
			}

			// sort messages according to the given strategy
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message| Sort List Messages");
			// Sorting before grouping makes each group's header the first of its messages in
			// comparator order.
			Collections.sort(messages, mGroupSort.getMessageComparator());
			TreeMap<String, MessageGroup> sortMap = new TreeMap<String, MessageGroup>();
					
			// assemble message groups according to the given strategy
			for (Message msg : messages) { 
				String key = mGroupSort.getGroupKey(msg);
				if (sortMap.containsKey(key)) {
					sortMap.get(key).add(msg); // add the message to the existing group for this key
				} else {
					MessageGroup newGroup = new MessageGroup(msg);
					sortMap.put(key, newGroup);
				}
			}
			// The TreeMap orders groups by key, but this order is replaced by the group comparator
			// below.
			mMessageGroups = new ArrayList<MessageGroup>(sortMap.values());

			// sort message groups according to the given strategy
			Collections.sort(mMessageGroups, mGroupSort.getMessageGroupComparator());
			
			// build matrix cursor over message groups
			for (MessageGroup group : mMessageGroups) {
				// Summaries are computed only after every message has been added, so counters and
				// hasUnreads cover the whole group.
				group.computeSummaryInfo(); // compute counter and summary String in each group now
				// Each row's id is the header message key, and row n matches mMessageGroups index
				// n, which getCurrent relies on.
				mWrappedCursor.newRow().add(Long.valueOf(group.getHeaderMessage().getKey()));
			}
		}
	}



	/**
	 * Returns the {@link MessageGroup} at the current position in this {@link MessageGroupCursor}.
	 * 
	 * @return The current {@link MessageGroup} at this position in the cursor.
	 */
	public MessageGroup getCurrent() {
		return mMessageGroups.get(mWrappedCursor.getPosition());
	}

	/**
	 * Overriden to call the internal cursor's close method.
	 */
	@Override
	public void close() {
		// The input cursor is closed along with the wrapped matrix cursor.
		mIntCursor.close();
		super.close();
	}

	@Override
	@Deprecated
	public void deactivate() {
		// Do nothing
	}

	@Override
	public int getType(int columnIndex) {
		// The type of what the row holds: the group's header message key.
		return mWrappedCursor.getType(columnIndex);
	}

	@Override
	public Uri getNotificationUri() {
		return null;
	}

	@Override
	@Deprecated
	public boolean requery() {
		return false;
	}

	/**
	 * Overriden to register the observer to the internal cursor.
	 */
	@Override
	public void registerContentObserver(ContentObserver observer) {
		mIntCursor.registerContentObserver(observer);
	}

	/**
	 * Overriden to register the observer to this cursor's data set observable.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// These observers are notified only through mDataSetObservable, not by the input cursor.
		mDataSetObservable.registerObserver(observer);
	}
	
	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		mIntCursor.setNotificationUri(cr, uri);
	}

	/**
	 * Overriden to unregister the observer registered on the internal cursor.
	 */
	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		mIntCursor.unregisterContentObserver(observer);
	}

	/**
	 * Overriden to unregister the observer from this cursor's data set observable.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}
}
