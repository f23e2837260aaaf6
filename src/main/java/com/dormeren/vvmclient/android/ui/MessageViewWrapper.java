package com.dormeren.vvmclient.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.dormeren.vvmclient.android.R;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.actions.MessageAction;
import com.dormeren.vvmclient.android.ui.actions.MessageActionPolicyResolver;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import java.util.ArrayList;

/**
 * Base of the views showing messages (list rows, consultation panel). It keeps the shown
 * messages and the actions allowed on them, and is found again from its root view.
 */
public abstract class MessageViewWrapper
{
	protected final Context mContext;
	protected final View mRoot;
	protected final Configuration mConf = VVMApplication.getConfiguration();
	protected final VVMPreferences mVVMPreferences;
	/** Messages shown, the first one being the main one */
	protected final ArrayList<Message> mMessages = new ArrayList<Message>();
	/** Actions allowed on mMessages, recomputed on each update */
	protected ArrayList<MessageAction> mActions = new ArrayList<MessageAction>();

	protected MessageViewWrapper(Context ctx, int layoutId)
	{
		mContext = ctx;
		mVVMPreferences = VVMPreferences.getInstance(ctx);
		mRoot = LayoutInflater.from(ctx).inflate(layoutId, null);
		mRoot.setTag(this);
	}

	/**
	 * @return the wrapper whose root is the given view, or null
	 */
	public static MessageViewWrapper getFromView(View view)
	{
		Object tag = (null == view) ? null : view.getTag();
		return (tag instanceof MessageViewWrapper) ? (MessageViewWrapper) tag : null;
	}

	/**
	 * Fills the menu with the actions of the row: those answering a long tap when longTap is set,
	 * and none already bound to a button. An item's id is the index of its action in mActions, as
	 * most actions of actions_setup have no id of their own.
	 */
	public static void createContextMenu(ContextMenu menu, View targetView, boolean longTap)
	{
		MessageViewWrapper wrapper = getFromView(targetView);
		if (null == wrapper)
			return;
		for (int index = 0; index < wrapper.mActions.size(); index++)
		{
			MessageAction action = wrapper.mActions.get(index);
			if ((!longTap || action.responseLongTap()) && !action.alreadyUsed())
			{
				menu.add(Menu.NONE, index, Menu.NONE, action.getText())
					.setEnabled(!action.shallBeDisabled());
			}
		}
	}

	/**
	 * Applies the action chosen in the menu built by createContextMenu.
	 * 
	 * @return true if an action was applied
	 */
	public static boolean handleContextMenuClick(MenuItem item, View targetView)
	{
		MessageViewWrapper wrapper = getFromView(targetView);
		if (null == wrapper || item.getItemId() >= wrapper.mActions.size())
			return false;
		wrapper.mActions.get(item.getItemId()).apply();
		return true;
	}

	public Message getMessage()
	{
		return mMessages.isEmpty() ? null : mMessages.get(0);
	}

	public View getView()
	{
		return mRoot;
	}

	/**
	 * Rebinds the view to the cursor's current row.
	 */
	public void update(Cursor cursor)
	{
		updateMessages(cursor);
		mActions = new MessageActionPolicyResolver(mContext, mMessages).getAllowedActions();
		updateView(cursor);
	}

	/**
	 * Fills mMessages from the cursor's current row.
	 */
	public abstract void updateMessages(Cursor cursor);

	public abstract void updateView(Cursor cursor);

	/**
	 * Shows the sender's contact picture (or the no-picture image) when the user wants pictures.
	 */
	protected void showContactPicture(ImageView view, Message msg)
	{
		view.setVisibility(mVVMPreferences.isShowContactPicture() ? View.VISIBLE : View.GONE);
		Bitmap image = msg.getCachedContactInfo().getImage();
		if (image != null)
			view.setImageBitmap(image);
		else
			view.setImageResource(R.drawable.no_contact_picture);
	}
}
