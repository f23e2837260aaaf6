/*
 * Holds the service's settings in two layers: fixed defaults read once from the service_setup XML
 * resource into a map, and values written at runtime to the private "VVMClient-service"
 * SharedPreferences file. The constructor fills both before any getter can run. The string, int
 * and long getters look in the preferences first, then fall back to the XML defaults, then to an
 * empty string or zero. The boolean getter reads only the preferences. Every setter writes to the
 * preferences, so a value once set overrides the XML default from then on.
 */
package com.dormeren.vvmclient.android.service.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class ServiceConfiguration
{

	private static final String TAG = Logger
			.getTagForClass(ServiceConfiguration.class);

	private static final String XML_TAG_PARAMETER = "parameter";
	private static final String XML_ATTR_NAME = "name";
	private static final String XML_ATTR_VALUE = "value";

	/**
	 * Parameter name to value from the XML; a parameter tag without a value attribute maps to
	 * null.
	 */
	private final HashMap<String, String> mStaticConf;
	private SharedPreferences mDynaConf;
	private final Context mContext;

	private int sdk_version;

	public ServiceConfiguration(Context appContext)
	{
		mStaticConf = new HashMap<String, String>();
		mContext = appContext;
		loadServiceConfiguration();
		findSdkVersion();
	}

	private void findSdkVersion()
	{
		try
		{
			sdk_version = Build.VERSION.SDK_INT;
		} catch (NumberFormatException e)
		{
			sdk_version = 0;
		}
	}

	private void loadServiceConfiguration()
	{
		mDynaConf = mContext.getSharedPreferences("VVMClient-service",
				Context.MODE_PRIVATE);
		XmlResourceParser parser = mContext.getResources().getXml(
				R.xml.service_setup);
		try
		{
			// Walks the pull events one at a time. A parameter tag with a missing or empty name
			// stops the walk, and a parse or I/O error ends it without a trace; either way the
			// entries read before are kept.
			while (XmlResourceParser.END_DOCUMENT != parser.getEventType())
			{
				if (XmlResourceParser.START_TAG == parser.getEventType())
				{
					if (parser.getName().equals(XML_TAG_PARAMETER))
					{
						String name = parser.getAttributeValue(null,
								XML_ATTR_NAME);
						if ((null == name) || (name.length() == 0))
						{
							break;
						}
						String value = parser.getAttributeValue(null,
								XML_ATTR_VALUE);
						mStaticConf.put(name, value);
					}
				}
				parser.next();
			}
		} catch (XmlPullParserException e)
		{
		} catch (IOException e)
		{
		}
	}

	public int getSdkVersion()
	{
		return sdk_version;
	}

	public String getParameter(String param)
	{
		return mDynaConf.contains(param) ? mDynaConf.getString(param, "")
				: mStaticConf.containsKey(param) ? mStaticConf.get(param) : "";
	}

	public int getIntParameter(String param)
	{
		int i = 0;
		// Preferences win over XML: with an XML value of "5" and an earlier setIntParameter(k, 7),
		// the result is 7, and a key in neither gives 0. An XML value that is absent or not a
		// decimal int makes parseInt throw NumberFormatException.
		if (mDynaConf.contains(param))
		{
			i = mDynaConf.getInt(param, 0);
		} else if (mStaticConf.containsKey(param))
		{
			i = Integer.parseInt(mStaticConf.get(param));
		}
		return i;
	}

	public long getLongParameter(String param)
	{
		long l = 0L;
		if (mDynaConf.contains(param))
		{
			l = mDynaConf.getLong(param, 0L);
		} else if (mStaticConf.containsKey(param))
		{
			l = Long.parseLong(mStaticConf.get(param));
		}
		return l;
	}

	public boolean getBoolParameter(String param)
	{
		boolean b = false;
		if (mDynaConf.contains(param))
		{
			b = mDynaConf.getBoolean(param, false);
		}
		return b;
	}

	public void setParameter(String param, String value)
	{
		SharedPreferences.Editor editor = mDynaConf.edit();
		editor.putString(param, value);
		// commit writes to storage synchronously before returning; its success flag is not
		// checked.
		editor.commit();
	}

	public void setIntParameter(String param, int value)
	{
		SharedPreferences.Editor editor = mDynaConf.edit();
		editor.putInt(param, value);
		editor.commit();
	}

	public void setLongParameter(String param, long value)
	{
		SharedPreferences.Editor editor = mDynaConf.edit();
		editor.putLong(param, value);
		editor.commit();
	}

	public void setBoolParameter(String param, boolean value)
	{
		SharedPreferences.Editor editor = mDynaConf.edit();
		editor.putBoolean(param, value);
		editor.commit();
	}

}
