package com.dormeren.vvmclient.android.ui.actions;

import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract base class for all actions based on tag fields Examples: Untag,
 * Favorite
 * 
 */
public abstract class TagAction extends MultiMessageAction
{
	private static final String XML_ATTR_NAME = "name";
	
	/** allows tag setup to filter message which are in given state */
	private static final String XML_ATTR_ON_UNREAD = "on_unread";
	
	private static final String TAG = Logger.getTagForClass(TagAction.class);
	
	/** associated tag field */
	private String mName = null;
	
	/** if tag shall be propagated on unread messages */
	private boolean mApplyOnUnread = true;
	
	@Override
	public Action copy()
	{
		// The resolver works on copies, so the fields loaded from XML must be carried over here.
		TagAction action = (TagAction) super.copy();
		action.mName = mName;
		action.mApplyOnUnread = mApplyOnUnread;
		return action;
	}
	
	@Override
	protected boolean loadDataFrom(XmlResourceParser parser) throws XmlPullParserException
	{
		if (!super.loadDataFrom(parser))
		{
			return false;
		}
		
		// The name stays null when the attribute is absent.
		mName = parser.getAttributeValue(null, XML_ATTR_NAME);
		// A missing on_unread attribute means the tag also applies to unread messages.
		mApplyOnUnread = parser.getAttributeBooleanValue(null, XML_ATTR_ON_UNREAD, true);
		
		return true;
	}
	
	/**
	 * Checks if for given message Tag action shall be performed<br>
	 * 
	 * @return TRUE if requested tag can be applied to given message
	 */
	@Override
	boolean mustBePresent(Message message)
	{
		// An expired message tagged 'favorites' gets no tag action at all.
		final boolean expiredAndFavorite = (message.hasExpired() && "favorites".equals(message.getTag()));
		// With on_unread false, unread messages are excluded.
		return super.mustBePresent(message)
					&& !expiredAndFavorite
					&& (mApplyOnUnread || Message.Status.UNREAD != message.getStatus());
	}
	
	/**
	 * Returns text description
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append(super.toString());
		builder.append("* tag name        = ");
		builder.append(mName);
		builder.append("\n");
		
		builder.append("* apply on unread = ");
		builder.append(mApplyOnUnread);
		builder.append("\n");
		
		return builder.toString();
	}
	
	protected String getName()
	{
		return mName;
	}
	
}
