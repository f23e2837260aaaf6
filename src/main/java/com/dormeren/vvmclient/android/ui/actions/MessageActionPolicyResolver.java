package com.dormeren.vvmclient.android.ui.actions;

import android.content.Context;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Solver that defines set of possible actions in given situation. E.g.: System
 * can have hundred possible actions, but at some point (i.e. for some array of
 * messages) list of them can be smaller (but maybe also equals. for message -
 * only listen action)
 * 
 */
public class MessageActionPolicyResolver
{
	
	private static final String TAG = Logger.getTagForClass(MessageActionPolicyResolver.class);
	
	/** list of all supported but not checked actions */
	private final ArrayList<Action> mKnownActions;
	/** list of set actions - immutable after computing state */
	private final ArrayList<MessageAction> mAllowedActions = new ArrayList<MessageAction>();
	/** list of messages - immutable after computing state */
	private final ArrayList<Message> mMessages;
	/** context required for actions */
	private final Context mContext;
	
	/**
	 * Initializes solver for single message case
	 * 
	 * @param message - message for which actions will be filtered
	 */
	public MessageActionPolicyResolver(Context context, Message message)
	{
		// The single message is wrapped in a list so both constructors share computeActionList.
		mMessages = new ArrayList<Message>();
		mMessages.add(message);
		
		mContext = context;
		
		mKnownActions = ActionSetupLoader.getInstance(R.xml.actions_setup).getKnownActions();
		
		computeActionList();
	}
	
	/**
	 * Initializes solver for array of messages case
	 * 
	 * @param messages - array of messages list for which actions will be
	 *            filtered
	 */
	public MessageActionPolicyResolver(Context context, ArrayList<Message> messages)
	{
		// The caller's list is stored by reference, not copied, so later changes to it are seen
		// here; it should not be changed once the resolver is built.
		mMessages = messages;
		
		mContext = context;
		
		mKnownActions = ActionSetupLoader.getInstance(R.xml.actions_setup).getKnownActions();
		
		computeActionList();
	}
	
	/**
	 * Filters allowed actions for defined messages
	 */
	private void computeActionList()
	{
		Action knownAction;
		MessageAction setAction;
		boolean allowed;
		
		Iterator<Action> iterator = mKnownActions.iterator();
		
		while (iterator.hasNext())
		{
			knownAction = iterator.next();
			// Each known action is copied before context and messages are set, so the objects
			// returned by the loader are not bound to this resolver's messages.
			setAction = (MessageAction) knownAction.copy();
			
			setAction.setContext(mContext);
			// The result of setMessages alone decides whether the action is offered; allowed
			// actions keep the order of the known actions.
			allowed = setAction.setMessages(mMessages);
			
			if (allowed)
			{
				mAllowedActions.add(setAction);
			}
		}
	}
	
	/**
	 * Returns list of allowed actions
	 * @return list of allowed actions
	 */
	public ArrayList<MessageAction> getAllowedActions()
	{
		// This is the internal list itself, so callers should not modify it.
		return mAllowedActions;
	}
	
	/**
	 * Returns the actions that belong to the given group
	 * @param groupId
	 * @return actions of the group
	 */
	public static ArrayList<MessageAction> filterGroup(ArrayList<MessageAction> actions, int groupId)
	{
		// Original order is kept; an empty list comes back if no action has the group.
		ArrayList<MessageAction> filtered = new ArrayList<MessageAction>();
		
		for (MessageAction action :actions)
		{
			if (groupId == action.getGroup())
			{
				filtered.add(action);
			}
		}
		
		return filtered;
	}
	
	/**
	 * Returns the first action with the given id
	 * @param itemId
	 * @return matching action or null
	 */
	public static MessageAction filterAction(ArrayList<MessageAction> actions, int itemId)
	{
		MessageAction filtered = null;
		
		for (MessageAction action :actions)
		{
			// The first match wins, so with duplicate ids later actions are never returned; null
			// comes back for no match or an empty list.
			if (itemId == action.getId())
			{
				filtered = action;
				break;
			}
		}
		
		return filtered;
	}
	
	/**
	 * Returns the default action, bound to the given context and message, for a tap on a message.
	 */
	public static MessageAction getMainAction(Context context, Message message)
	{
		MessageAction mainAction = null;
		if(Message.Type.X_EMPTY_CALL_CAPTURE == message.getType())
		{
			// a call capture has no audio to listen to, so the main action
			// only marks the message as 'read'
			mainAction = new MarkAsRead();
		}
		else
		{
			// that case should be most common
			mainAction = new ListenMessage();
		}
		
		mainAction.setContext(context);
		mainAction.setMessage(message);
		
		return mainAction;
	}
	
	/**
	 * Returns MarkAsRead action in case it is needed as alter main action
	 * 
	 * @param context of caller activity
	 * @param message which for action will be applied
	 * @return MarkAsRead action bound to the message
	 */
	public static MarkAsRead getMarkAsRead(Context context, Message message)
	{
		MarkAsRead markAsReadAction = new MarkAsRead();
		markAsReadAction.setContext(context);
		markAsReadAction.setMessage(message);
		return markAsReadAction;
	}
	
}
