/*
 * Reads the operator setup XML resource once, on the first getInstance, to get the order of tab
 * ids and the default tab. The constructor scans for a tabs start tag, reads its default
 * attribute, then lets parseTabs consume the tab entries up to the closing tabs tag before the
 * scan continues. Parse errors are swallowed, leaving the order built so far and the default as it
 * was read.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * OperatorSettingsLoader reads the operator_setup.xml file for getting the operator tab order and default tab.
 */
public final class OperatorSettingsLoader
{
  private static final String TAG = Logger.getTagForClass ( OperatorSettingsLoader.class );

  private static final String XML_TAG_TABS = "tabs";
  private static final String XML_TAG_TAB = "tab";

  private static final String XML_ATTR_DEFAULT = "default";

  private static OperatorSettingsLoader mInstance = null;

  public static synchronized OperatorSettingsLoader getInstance ()
  {
    if ( mInstance == null )
    {
      mInstance = new OperatorSettingsLoader ();
    }
    return mInstance;
  }

  private final ArrayList<Integer> mTabOrder = new ArrayList<Integer> ();
  /**
   * Stays 0 when no tabs element is found or its default attribute is absent.
   */
  private int mDefaultTab = 0;

  private OperatorSettingsLoader ()
  {
    XmlResourceParser parser = VVMApplication.getContext ().getResources ().getXml ( R.xml.operator_setup );

    try
    {
      while ( XmlPullParser.END_DOCUMENT != parser.getEventType () )
      {
        if ( XmlPullParser.START_TAG == parser.getEventType () )
        {
          String name = parser.getName ();

          if ( XML_TAG_TABS.equals ( name ) )
          {
            // This is read before parseTabs advances the parser, because the attributes belong to
            // the current start tag.
            mDefaultTab = parser.getAttributeIntValue ( null, XML_ATTR_DEFAULT, 0 );
            parseTabs ( parser );
          }
        }

        parser.next ();
      }
    }
    catch ( XmlPullParserException e )
    {
      /**
       * Do nothing used try catch for prevent parsing error
       */
    }
    catch ( IOException e )
    {
      /**
       * Do nothing used try catch for prevent parsing error
       */
    }
  }

  /**
   * return the tab id order from the operator setup xml file
   * @return ArrayList<Integer> {@link ArrayList}
   */
  public ArrayList<Integer> getTabOrder ()
  {
    return mTabOrder;
  }

  /**
   * return integer default tabulation
   * @return int
   */
  public int getDefaultTab ()
  {
    return mDefaultTab;
  }

  private void parseTabs ( XmlResourceParser parser ) throws XmlPullParserException, IOException
  {
    // A second tabs element replaces the earlier order and also resets the default tab.
    mTabOrder.clear ();

    while ( true )
    {
      parser.next ();

      int type = parser.getEventType ();
      String name = parser.getName ();

      if ( XmlPullParser.START_TAG == parser.getEventType () )
      {
        if ( XML_TAG_TAB.equals ( name ) )
        {
          // Entries without an id attribute yield android.R.id.empty and are left out of the
          // order.
          int btnId = parser.getIdAttributeResourceValue ( android.R.id.empty );
          if ( android.R.id.empty != btnId )
          {
            mTabOrder.add ( Integer.valueOf ( btnId ) );
          }
        }
      }

      // Ends at the tabs end tag, or at document end if that tag never closes, so the
      // constructor's next call moves past it.
      if ( XmlPullParser.END_DOCUMENT == type || XmlPullParser.END_TAG == type && XML_TAG_TABS.equals ( name ) )
      {
        break;
      }
    }
  }
}
