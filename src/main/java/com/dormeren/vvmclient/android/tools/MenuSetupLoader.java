/*
 * Reads the menu setup XML resource once, on the first getInstance, to decide whether the settings
 * screen and the user guide may be shown. Each StartActivity element that has a status attribute
 * is matched to one of the two activities by its activity attribute. A status of "true" enables
 * that activity and any other value disables it. The results go into static flags that start
 * false, so an activity missing from the file stays disabled, and a later element for the same
 * activity overrides an earlier one.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.Context;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.ui.activity.PreferencesAcitivityManager;
import com.dormeren.vvmclient.android.ui.activity.UserGuideActivity;
import com.dormeren.vvmclient.android.util.Logger;

import org.xmlpull.v1.XmlPullParser;

public class MenuSetupLoader
{

  private static final String TAG = Logger.getTagForClass ( MenuSetupLoader.class );

  private static final String XML_TAG_STATUS = "status";
  private static final String XML_ATTR_ACTIVITY = "activity";

  protected static final Context mContext = VVMApplication.getContext ();
  protected static final Configuration mConf = VVMApplication.getConfiguration ();

  /**
   * These flags are static, so every caller shares them, and only the constructor sets them.
   */
  private static Boolean mMenuSettingsStatus = false;
  private static Boolean mMenuUserGuideStaus = false;

  private static MenuSetupLoader mInstance = null;

  public static synchronized MenuSetupLoader getInstance ()
  {
    if ( mInstance == null )
    {
      mInstance = new MenuSetupLoader ();
    }
    return mInstance;
  }

  /**
   * Get user status if value is true can show User Guide Activity
   * @return boolean {@link boolean}
   */
  public boolean getUserGuideEnabled ()
  {
    return mMenuUserGuideStaus;
  }

  /**
   * Get user status if value is true can show Settings Activity
   * @return boolean {@link boolean}
   */
  public boolean getSettingsEnabled ()
  {
    return mMenuSettingsStatus;
  }

  private MenuSetupLoader ()
  {
    try
    {
      XmlPullParser parser = VVMApplication.getContext ().getResources ().getXml ( R.xml.menu_setup );

      int eventType = parser.getEventType ();
      String currentAct = null;

      while ( eventType != XmlPullParser.END_DOCUMENT )
      {
        switch ( parser.getEventType () )
        {

          case XmlPullParser.START_TAG:
            // Elements without a status attribute are ignored entirely, even when they name one of
            // the two activities.
            if ( parser.getName ().equals ( "StartActivity" ) && parser.getAttributeValue ( null, XML_TAG_STATUS ) != null )
            {
              currentAct = parser.getAttributeValue ( null, XML_ATTR_ACTIVITY );
              // This is a substring match, so any activity value that contains the fully qualified
              // class name counts as a match.
              if ( currentAct.contains ( PreferencesAcitivityManager.class.getName () ) )
              {
                if ( parser.getAttributeValue ( null, XML_TAG_STATUS ).equals ( "true" ) )
                {
                  mMenuSettingsStatus = true;
                }
                else
                {
                  mMenuSettingsStatus = false;
                }
              }
              else if ( currentAct.contains ( UserGuideActivity.class.getName () ) )
              {
                if ( parser.getAttributeValue ( null, XML_TAG_STATUS ).equals ( "true" ) )
                {
                  mMenuUserGuideStaus = true;
                }
                else
                {
                  mMenuUserGuideStaus = false;
                }
              }
            }
            break;
        }
        eventType = parser.next ();
      }
    }
    catch ( Exception eMenuSetup )
    {
      // Any exception, including one from a missing activity attribute, ends the walk; the flags
      // keep the values already set.
      Logger.e ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "VVMC2.1" + "|" + "parsing menu setup file" + eMenuSetup.getMessage () );
    }
  }
}
