/*
 * Binds a MessageGroupCursor to an expandable list. Group rows come from the group cursor, and
 * each group's children come from the cursor of the group it is positioned on. New rows are built
 * as MessageListGroup or MessageListItem wrappers, and the wrapper's view is returned. Binding
 * later recovers the wrapper from that view through MessageViewWrapper and has it update from the
 * current cursor row.
 */
package com.dormeren.vvmclient.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;

import com.dormeren.vvmclient.android.storage.MessageGroupCursor;
import com.dormeren.vvmclient.android.ui.MessageListGroup;
import com.dormeren.vvmclient.android.ui.MessageListItem;
import com.dormeren.vvmclient.android.ui.MessageViewWrapper;

/**
 * Adapter for displaying groups of messages in an expandable list.
 */
public class MessageListAdapter extends CursorTreeAdapter
{
    public MessageListAdapter(MessageGroupCursor cursor, Context context)
    {
        super(cursor, context);
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild)
    {
        MessageListItem listItem = ((MessageListItem) MessageViewWrapper.getFromView(view));
        listItem.update(cursor);
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
    {
        MessageListGroup listGroup = ((MessageListGroup) MessageViewWrapper.getFromView(view));
        listGroup.update(cursor);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor)
    {
        // The cast relies on the group cursor being the MessageGroupCursor given to the
        // constructor. The base class positions it on the wanted group, so getCurrent() yields
        // that group's child cursor.
        return ((MessageGroupCursor) groupCursor).getCurrent().getCursor();
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
    {
        MessageListItem listItem = new MessageListItem(context);
        return listItem.getView();
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent)
    {
        MessageListGroup listGroup = new MessageListGroup(context);
        return listGroup.getView();
    }
}
