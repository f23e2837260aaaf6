package com.dormeren.vvmclient.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.storage.MessageGroup;
import com.dormeren.vvmclient.android.storage.MessageGroupCursor;
import com.dormeren.vvmclient.android.ui.actions.MessageActionPolicyResolver;
import com.dormeren.vvmclient.android.util.DateTimeUtils;

/**
 * A group row of the message list: the group's header message and a summary of its messages.
 * Its actions apply to every message of the group.
 */
public class MessageListGroup extends MessageViewWrapper
{
	private final ImageView mContactPicture;
	private final ImageView mTypeIcon;
	private final TextView mNameText;
	private final TextView mSummaryText;
	private final TextView mDateText;
	private MessageGroup mGroup;

	public MessageListGroup(Context ctx)
	{
		super(ctx, R.layout.message_list_group);
		mContactPicture = (ImageView) mRoot.findViewById(R.id.message_group_contact_picture);
		mTypeIcon = (ImageView) mRoot.findViewById(R.id.message_group_type_icon);
		mNameText = (TextView) mRoot.findViewById(R.id.message_group_name);
		mSummaryText = (TextView) mRoot.findViewById(R.id.message_group_summary);
		mDateText = (TextView) mRoot.findViewById(R.id.message_group_date);
	}

	/**
	 * The cursor must be a MessageGroupCursor; its current group's header comes first.
	 */
	@Override
	public void updateMessages(Cursor cursor)
	{
		mGroup = ((MessageGroupCursor) cursor).getCurrent();
		mMessages.clear();
		mMessages.addAll(mGroup.getMessages());
	}

	@Override
	public void updateView(Cursor cursor)
	{
		Message header = getMessage();
		mTypeIcon.setImageResource(header.getType().getIconId());
		mNameText.setText(header.getCachedContactInfo().getDisplayName());
		mNameText.setTypeface(null, mGroup.hasUnreads() ? Typeface.BOLD : Typeface.NORMAL);
		mSummaryText.setText(mGroup.getSummaryString());
		mDateText.setText(DateTimeUtils.formatRelativeDate(mContext, header.getDepositDate()));
		showContactPicture(mContactPicture, header);
	}

	/**
	 * A group of one message opens it like a message row.
	 * 
	 * @return true if the click was handled, false to let the list expand or collapse the group
	 */
	public boolean handleItemClick()
	{
		if (!mGroup.isSingleItemGroup())
			return false;
		MessageActionPolicyResolver.getMainAction(mContext, getMessage()).apply();
		return true;
	}
}
