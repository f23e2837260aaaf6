package com.dormeren.vvmclient.android.ui.actions;

import android.content.Intent;
import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.android.util.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Action that start once activity (e.g.: Settings) Not that action not uses it's
 * own thread so it should not be used for long lasting task Not really
 * concurrent - see also {@link #apply(boolean)}
 * 
 */
public class StartActivity extends Action
{
	
	private static final String XML_ATTR_ACTIVITY = "activity";
	private static final String XML_TAG_EXTRA = "extra";
	
	private static final String TAG = Logger.getTagForClass(StartActivity.class);
	
	/** Activity that shall be executed */
	private final Intent mIntent = new Intent();
	
	/**
	 * @see com.dormeren.vvmclient.android.ui.actions.Action#loadDataFrom(android.content.res.XmlResourceParser)
	 */
	@Override
	protected boolean loadDataFrom(XmlResourceParser parser) throws XmlPullParserException
	{
		if (!super.loadDataFrom(parser))
		{
			return false;
		}
		
		Class<?> clazz;
		// If the class cannot be loaded, the action fails to load (false is returned).
		String className = parser.getAttributeValue(null, XML_ATTR_ACTIVITY);
		
		try
		{
			clazz = Class.forName(className);
			mIntent.setClass(VVMApplication.getContext(), clazz);
		}
		catch (ClassNotFoundException exc)
		{
			return false;
		}
		// Add current action title as extra so destination activity can access it
		mIntent.putExtra("com.dormeren.vvmclient.android.ui.intent.extra.title", mTextId);
		
		int event;
		
		// read the nested extra tags until the end of this action's tag
		while (true)
		{
			// The check runs before next(), so a parser already on this action's end tag stops at
			// once; nested tags with other names are skipped.
			if (XmlPullParser.END_TAG == parser.getEventType() && matchXMLTag(parser.getName()))
			{
				break;
			}
			
			try
			{
				event = parser.next();
			}
			catch (IOException exc)
			{
				return false;
			}
			
			if (XmlPullParser.START_TAG == event && XML_TAG_EXTRA.equals(parser.getName()))
			{
				// Only the first attribute of each extra tag is read; its name is the key, and its
				// value is stored as a string.
				mIntent.putExtra(parser.getAttributeName(0), parser.getAttributeValue(0));
			}
		}
		
		return true;
	}
	
	/**
	 * @see com.dormeren.vvmclient.android.ui.actions.Action#apply(boolean)
	 */
	@Override
	public void apply(boolean silent)
	{
		// The activity starts on the caller's thread; silent is ignored.
		mContext.startActivity(mIntent);
	}
	
	@Override
	public boolean mustBePresent()
	{
		// Offered only when the context is a NavigationActivityManager.
		return (mContext instanceof NavigationActivityManager);
	}
	
}
