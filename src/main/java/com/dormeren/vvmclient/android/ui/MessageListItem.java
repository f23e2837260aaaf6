/*
 * Binds one message to a list row inflated from message_list_item. The base wrapper's update calls
 * updateMessages to hold the single message, recomputes the allowed actions, then calls
 * updateView. updateView fills in the type icon, name and relative date, the unread mark and the
 * contact picture, and shows the soon-deleted and favorite marks as the preferences allow. A click
 * runs the message's main action.
 */
package com.dormeren.vvmclient.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.MessageGroup;
import com.dormeren.vvmclient.android.ui.actions.MessageActionPolicyResolver;
import com.dormeren.vvmclient.android.util.DateTimeUtils;

/**
 * A message row of the message list.
 */
public class MessageListItem extends MessageViewWrapper
{
	/**
	 * Columns of the message queries whose rows become Message objects: every column
	 * Message.fromCursor reads.
	 */
	public static final String[] MESSAGE_QUERY_FIELDS = new String[]
	{
		"_id",
		"MESSAGE_ID",
		"MESSAGE_UID",
		"SENDER",
		"TYPE",
		"DEPOSIT_DATE",
		"DURATION",
		"FILE",
		"VTCTEXT",
		"VTCREQUESTING",
		"SUBJECT",
		"CONTACT_ID",
		"NEW_LIFETIME",
		"LIFETIME",
		"STATUS",
		"TAG",
		"SYNC",
	};

	private final ImageView mContactPicture;
	private final ImageView mTypeIcon;
	private final TextView mNameText;
	private final TextView mDateText;
	private final View mUnreadMark;
	private final View mSoonDeletedMark;
	private final View mFavoriteMark;

	public MessageListItem(Context ctx)
	{
		super(ctx, R.layout.message_list_item);
		mContactPicture = (ImageView) mRoot.findViewById(R.id.message_item_contact_picture);
		mTypeIcon = (ImageView) mRoot.findViewById(R.id.message_item_type_icon);
		mNameText = (TextView) mRoot.findViewById(R.id.message_item_name);
		mDateText = (TextView) mRoot.findViewById(R.id.message_item_date);
		mUnreadMark = mRoot.findViewById(R.id.message_item_unread);
		mSoonDeletedMark = mRoot.findViewById(R.id.message_item_soon_deleted);
		mFavoriteMark = mRoot.findViewById(R.id.message_item_favorite);
	}

	/**
	 * Takes the message at the cursor's position: a group's children cursor, or a message query.
	 */
	@Override
	public void updateMessages(Cursor cursor)
	{
		// The row holds exactly one message, so the list is cleared before each rebind of a reused
		// view.
		mMessages.clear();
		// A group's children cursor hands over its current Message. Any other cursor is read by
		// Message.fromCursor, so it should be queried with MESSAGE_QUERY_FIELDS.
		mMessages.add(cursor instanceof MessageGroup.ChildrenCursor
				? ((MessageGroup.ChildrenCursor) cursor).getCurrent()
				: Message.fromCursor(cursor));
	}

	@Override
	public void updateView(Cursor cursor)
	{
		Message msg = getMessage();
		mTypeIcon.setImageResource(msg.getType().getIconId());
		mNameText.setText(msg.getCachedContactInfo().getDisplayName());
		mDateText.setText(DateTimeUtils.formatRelativeDate(mContext, msg.getDepositDate()));
		// INVISIBLE rather than GONE keeps the mark's space, so read and unread rows stay aligned.
		mUnreadMark.setVisibility(Message.Status.UNREAD == msg.getStatus() ? View.VISIBLE : View.INVISIBLE);
		showContactPicture(mContactPicture, msg);
		// The preference and the configuration's rule must both hold; GONE frees the space when
		// the mark is hidden.
		mSoonDeletedMark.setVisibility(mVVMPreferences.isShowSoonDeletedIndicator() && mConf.isSoonDeleted(msg)
				? View.VISIBLE : View.GONE);
		// Only the exact tag favorites counts; a null tag just gives false because equals is
		// called on the literal.
		mFavoriteMark.setVisibility(mVVMPreferences.isShowFavoriteIndicator() && "favorites".equals(msg.getTag())
				? View.VISIBLE : View.GONE);
	}

	/**
	 * Applies the message's main action (listen, or mark as read for a missed call).
	 * 
	 * @return true, the click is handled
	 */
	public boolean handleItemClick()
	{
		MessageActionPolicyResolver.getMainAction(mContext, getMessage()).apply();
		return true;
	}
}
