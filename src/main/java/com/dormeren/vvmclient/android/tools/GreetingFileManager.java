/*
 * Keeps one hidden temporary recording per greeting type in the greetings storage folder, and
 * turns the current one into a stored greeting. The selected type is not held here but in the
 * mCurrentType field of the GreetingManager singleton, so every no-argument method acts on
 * whatever type that field holds at call time. GreetingManager.startTempRecord sets the type and
 * clears the file before recording into getTempFile. commitTempFile then moves that file to a
 * permanent name, inserts a pending greeting row and deletes the previous greeting of that type.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.ContentValues;
import android.net.Uri;

import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.storage.item.Greeting.Type;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.dataprovider.GreetingDataprovider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GreetingFileManager
{
  private static final String TAG = Logger.getTagForClass ( GreetingFileManager.class );

  /**
   * Each temp file is this prefix followed by the lowercased toString of its type, so two types
   * never share a file.
   */
  private static final String TEMP_PATH = DB.Greetings.STORAGE_FOLDER + "/.temp-";

  public File getTempFile ( Type type )
  {
    return new File ( TEMP_PATH + type.toString ().toLowerCase () );
  }

  public File getTempFile ()
  {
    return getTempFile ( GreetingManager.getInstance ().mCurrentType );
  }

  public boolean commitTempFile ()
  {
    // Switch the "currently selected" flag on the recorded greeting
    boolean res = false;

    File tempFile = getTempFile ();
    if ( tempFile.exists () )
    {
      // This is read before the new row is created, so it refers to the greeting that existed
      // before this commit and can be removed once the insert succeeds.
      Greeting prevGreeting = GreetingDataprovider.getInstance ( VVMApplication.getContext () ).getGreeting ( GreetingManager.getInstance ().mCurrentType );

      // Move greeting to the right folder
      File newFile = GreetingManager.getInstance ().buildGreetingFile ( GreetingManager.getInstance ().mCurrentType, GreetingManager.LOCAL_GREETING_UID );
      // With LOCAL_GREETING_UID, buildGreetingFile picks a "-local-" name with a fresh random
      // UUID, so each commit gets a new file instead of overwriting an older greeting.
      tempFile.renameTo ( newFile );

      // Change flags in the DB
      ContentValues cv = new ContentValues ();
      cv.put ( "FILE" , Uri.fromFile ( newFile ).toString () );
      cv.put ( "TYPE" , GreetingManager.getInstance ().mCurrentType.value () );
      cv.put ( "SERVER_ID" , GreetingManager.LOCAL_GREETING_UID );
      // New greetings start in the PENDING state, the same value switchActiveGreeting sets when it
      // reactivates an inactive greeting.
      cv.put ( "ACTIVE" , Greeting.State.PENDING.value () );

      Object greeting = GreetingDataprovider.getInstance ( VVMApplication.getContext () ).createInStorage ( cv );
      if ( greeting != null )
      {
        Logger.i ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Success to create File in Storage" );
        // delete previous greeting
        if ( prevGreeting != null )
        {
          // The old greeting is removed only after the new row exists, so a failed insert leaves
          // the previous greeting in place.
          GreetingDataprovider.getInstance ( VVMApplication.getContext () ).deleteInStorage ( prevGreeting );
        }

        Logger.i ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Mark other types of Greeting inactive" );
        // Other types are disabled only on this success path; res stays false on both failure
        // paths.
        GreetingDataprovider.getInstance ( VVMApplication.getContext () ).disableOtherGreetings ( GreetingManager.getInstance ().mCurrentType );
        res = true;
      }
      else
      {
        Logger.e ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Error where Create File in Storage" );
      }
    }
    else
    {
      Logger.e ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "File Greeting not exist when we try to commit it" );
    }
    return res;
  }

  public void setTempGreetingType ( Type type )
  {
    GreetingManager.getInstance ().mCurrentType = type;
  }

  public Type getTempGreetingType ()
  {
    return GreetingManager.getInstance ().mCurrentType;
  }

  public Uri getTempFileUri ()
  {
    return getTempFileUri ( GreetingManager.getInstance ().mCurrentType );
  }

  public Uri getExistingTempFileUri ()
  {
    File f = getTempFile ();
    // Unlike getTempFileUri, this returns null when nothing has been recorded yet for the current
    // type.
    return f.exists () ? Uri.fromFile ( f ) : null;
  }

  public Uri getTempFileUri ( Type type )
  {
    return Uri.fromFile ( getTempFile ( type ) );
  }

  public void deleteTempFile ()
  {
    deleteTempFileIfPresent ( GreetingManager.getInstance ().mCurrentType );
  }

  public void deleteAllTempFiles ()
  {
    for ( Type type : Type.values () )
      deleteTempFileIfPresent ( type );
  }

  public void deleteTempFileIfPresent ( Type type )
  {
    File f = getTempFile ( type );
    // When there is no file to delete, the storage folder is created instead, so the recorder can
    // write its output there.
    if ( f.exists () )
      f.delete ();
    else
      f.getParentFile ().mkdirs ();
  }

  /**
   * get the last modified date of the file
   * @param filePath
   * @return The last modified date of the greeting file
   */
  public String getFileLastModifiedTime ( String filePath )
  {
    File f=new File ( filePath );

    Calendar cal = Calendar.getInstance ();
    // lastModified returns 0 for a missing file, which formats as the epoch date.
    long time = f.lastModified ();
    // Uses the default locale and time zone and gives a four-digit year, then a two-digit month
    // and day, separated by slashes.
    SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy/MM/dd" );
    cal.setTimeInMillis ( time );
    return (formatter.format ( cal.getTime () ));
  }
}
