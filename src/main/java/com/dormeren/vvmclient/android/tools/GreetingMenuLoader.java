/*
 * Reads the greeting menu setup XML resource once, on the first getInstance, and keeps the
 * resource ids of its menu entries in document order. The constructor walks the document until it
 * meets a menus start tag, then hands the parser to parseMenus, which consumes events up to the
 * matching end tag. The outer loop then resumes from there. Parse errors are swallowed, so the
 * list holds whatever was collected before the failure, possibly nothing.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class GreetingMenuLoader
{
  private static final String TAG = Logger.getTagForClass ( GreetingMenuLoader.class );

  private static final String XML_MENU_MENUS = "menus";
  private static final String XML_MENU_MENU = "menu";

  private static GreetingMenuLoader mInstance = null;

  /**
   * getMenuOrder returns this list directly, so callers share it and can modify it.
   */
  private final ArrayList<Integer> mMenuOrder = new ArrayList<Integer> ();

  private GreetingMenuLoader ()
  {

    XmlResourceParser parser = VVMApplication.getContext ().getResources ().getXml ( R.xml.greeting_menu_setup );

    try
    {
      while ( XmlPullParser.END_DOCUMENT != parser.getEventType () )
      {
        if ( XmlPullParser.START_TAG == parser.getEventType () )
        {
          String name = parser.getName ();
          if ( XML_MENU_MENUS.equals ( name ) )
          {
            parseMenus ( parser );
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
    finally
    {
      parser.close ();
    }
  }

  public static synchronized GreetingMenuLoader getInstance ()
  {
    if ( mInstance == null )
    {
      mInstance = new GreetingMenuLoader ();
    }
    return mInstance;
  }

  /**
   * return the menu id order from the greeting menu setup xml file
   * @return ArrayList<Integer> {@link ArrayList}
   */
  public ArrayList<Integer> getMenuOrder ()
  {
    return mMenuOrder;
  }

  private void parseMenus ( XmlResourceParser parser ) throws XmlPullParserException, IOException
  {
    // A second menus element replaces the order from the first instead of appending to it.
    mMenuOrder.clear ();

    while ( true )
    {
      parser.next ();

      int type = parser.getEventType ();
      String name = parser.getName ();

      if ( XmlPullParser.START_TAG == parser.getEventType () )
      {
        if ( XML_MENU_MENU.equals ( name ) )
        {
          // Takes the resource id from the element's id attribute; entries without one yield
          // android.R.id.empty and are skipped.
          int btnId = parser.getIdAttributeResourceValue ( android.R.id.empty );
          if ( android.R.id.empty != btnId )
          {
            mMenuOrder.add ( Integer.valueOf ( btnId ) );
          }
        }
      }

      // Stops at the menus end tag, or at document end if that tag never closes, so the
      // constructor's next call moves past it.
      if ( XmlPullParser.END_DOCUMENT == type || XmlPullParser.END_TAG == type && XML_MENU_MENUS.equals ( name ) )
      {
        break;
      }
    }
  }
}
