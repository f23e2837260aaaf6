package com.dormeren.vvmclient.android.storage;

import android.content.Context;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message.Status;
import com.dormeren.vvmclient.android.storage.Message.Type;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * MessageGroup objects regroup a list of {@link Message}.<br/>
 * A message group has one header element and manages a list of all the messages it contains.<br/>
 * Message groups are used to display message in stacks, one being the header and all the others being the elements displayed when the stack is expanded.
 */
public final class MessageGroup {

	private static final String TAG = Logger.getTagForClass(MessageGroup.class);

	/**
	 * The list of {@link Message} elements in this group.
	 */
	final ArrayList<Message> mMessages = new ArrayList<Message>();

	/**
	 * The cursor containing the elements of the group.
	 */
	private final ChildrenCursor mCursor = new ChildrenCursor();
	
	/**
	 * The number of unread message per message type
	 */
	final HashMap<Message.Type, Integer> mUnreadCounters = new HashMap<Message.Type, Integer>();

	/**
	 * The number of messages per message type
	 */
	final HashMap<Message.Type, Integer> mTypeCounters = new HashMap<Message.Type, Integer>();
	
	/**
	 * Total number of unread messages
	 */
	private int mUnreadTotal;
	
	/**
	 * Summary of the message counters per type, built lazily
	 */
	String mSummaryString = null;
	
	/**
	 * Application Context for building strings
	 */
	private final Context mContext = VVMApplication.getContext();
	
	/**
	 * The header element of the group.
	 */
	private final Message mHeaderMsg;

	/**
	 * Builds a group whose header and first element is the given message.
	 * 
	 * @param msg The message passed as the header and first element of the {@link MessageGroup}.
	 */
	public MessageGroup(Message msg) {
		// The header is assigned before add, so it is also element 0 of both the message list and
		// the children cursor.
		mHeaderMsg = msg;
		add(msg);
	}

	/**
	 * Appends the given {@link Message} to the group.<br/>
	 * This method is called by the {@link MessageGroupCursor} when building the group cursor.
	 * 
	 * @param msg The message to append to the group.
	 */
	public void add(Message msg) {
		// The cursor row and the list entry are appended together, so cursor position n always
		// matches mMessages index n, which getCurrent relies on.
		mCursor.newRow().add(Long.valueOf(msg.getKey()));
		mMessages.add(msg);
	}

	/**
	 * Reports whether this {@link MessageGroup} contains a single message.
	 * 
	 * @return True if this message group contains only one element.<br/>
	 *         False if more than one are in the group.
	 */
	public boolean isSingleItemGroup() {
		return 1 == mMessages.size();
	}

	/**
	 * Returns the header {@link Message}.
	 * 
	 * @return The header {@link Message}.
	 */
	public Message getHeaderMessage() {
		return mHeaderMsg;
	}
	
	/**
	 * Builds and returns a summary String corresponding to this group, needed only when expanding a group
	 * 
	 * @return the summary String built on message types in this group
	 */
	public String getSummaryString() {
		// Built only on first call; the MessageGroupCursor computes it for every group while
		// loading, so later calls return that string.
		if (mSummaryString == null) {
			computeSummaryInfo();
		}
		return mSummaryString;
	}

	/**
	 * Reports whether this group contains unread messages, as of the last summary computation.
	 * 
	 * @return True if at least one message of the group is unread.
	 */
	public boolean hasUnreads() {
		// mUnreadTotal starts at 0, so this reports false until computeSummaryInfo has run.
		return mUnreadTotal > 0;
	}

	/**
	 * Build the counter summaries for this group
	 */
	void computeSummaryInfo() {
		// Counters must be rebuilt before the string, since buildSummaryString reads both counter
		// maps.
		buildMessageCounters();
		buildSummaryString();
	}
	
	/**
	 * Returns a cursor over all the messages in this group.
	 * 
	 * @return The {@link ChildrenCursor} containing movable instances of the {@link Message} objects in this group, or null if the group holds a single message.
	 */
	public ChildrenCursor getCursor() {
		// A group holding a single message has a count of 1 and gets null instead of a cursor.
		return this.mCursor.getCount() > 1 ? this.mCursor : null;
	}
	
	/**
	 * Returns the messages of the group.
	 * 
	 * @return the list of message collated to form the group
	 */
	public ArrayList<Message> getMessages() {
		// This is the internal list itself; adding to it directly leaves the children cursor
		// without a matching row.
		return mMessages;
	}

	/**
	 * Compute the number of messages and unread messages per type for this group
	 */
	private void buildMessageCounters() {
		
		// Every type is reset to 0, so repeated calls do not accumulate and incrementCounter never
		// reads a missing key.
		initCounterMap(mTypeCounters);
		initCounterMap(mUnreadCounters);
		mUnreadTotal = 0;
		for (Message msg : mMessages) {
			Type type = msg.getType();
			if (Status.UNREAD == msg.getStatus()) {
				incrementCounter(mUnreadCounters,type);
				mUnreadTotal++;
			}
			incrementCounter(mTypeCounters, type);
		}
	}
	
	private void initCounterMap(HashMap<Type, Integer> map) {
		for (Type type : Type.values()) {
			map.put(type,Integer.valueOf(0));
		}
	}
	private void incrementCounter(HashMap<Type, Integer> map, final Type t) {
		// Unboxing map.get would throw NullPointerException if the key had not been seeded by
		// initCounterMap.
		map.put(t, map.get(t) + 1);
	}
	
	/**
	 * Builds the summary String of this message group from the counters of each message type.
	 */
	private void buildSummaryString() {
		final StringBuilder counterString = new StringBuilder();

		boolean start = true;
		for (final Type type : Type.values()) {
			final Integer totalCount = mTypeCounters.get(type);
			final Integer unreadCount = mUnreadCounters.get(type);
			// Types with no messages are skipped, and the separator goes only between appended
			// entries.
			if (0 < totalCount) {
				if (!start) {
					counterString.append(mContext.getString(R.string.message_type_counters_separator));
				}
				// Integer.equals compares values. For example, 2 unread of 2 gives the all-unread
				// text, 0 of 3 the all-read text, and 1 of 3 the mixed text with 1 and 3.
				if (unreadCount.equals(totalCount)) {
					// all unread
					counterString.append(mContext.getString(
							R.string.message_type_all_unread_counter_text,
							mContext.getResources().getQuantityString(type.getFormattedTextId(), unreadCount, unreadCount)));
				} else if (unreadCount.equals(0)) {
					// all read
					counterString.append(mContext.getString(
							R.string.message_type_all_read_counter_text,
							mContext.getResources().getQuantityString(type.getFormattedTextId(), totalCount, totalCount)));
				} else {
					// read-unread mix
					counterString.append(mContext.getString(
							R.string.message_type_read_unread_counter_text,
							mContext.getResources().getQuantityString(type.getFormattedTextId(),	unreadCount, unreadCount), totalCount));
				}
				start = false; 
			}
		}
		mSummaryString = counterString.toString();
	}

	/**
	 * This class extends a MatrixCursor and add some convenience methods to ease iteration over the elements of the group.
	 */
	public class ChildrenCursor extends MatrixCursor {

		public ChildrenCursor() {
			super(new String[] { BaseColumns._ID });
		}

		/**
		 * Returns the {@link Message} at the current position in the {@link MatrixCursor}
		 * 
		 * @return the message at the current position
		 */
		public Message getCurrent() {
			// Valid because rows and messages are appended in the same order in add.
			return mMessages.get(getPosition());
		}
	}

}
