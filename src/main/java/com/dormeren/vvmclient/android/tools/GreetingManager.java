package com.dormeren.vvmclient.android.tools;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.media.MediaRecorder;
import android.net.Uri;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.storage.item.Greeting.State;
import com.dormeren.vvmclient.android.storage.item.Greeting.Type;
import com.dormeren.vvmclient.android.util.CommonUtil;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.dataprovider.GreetingDataprovider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.UUID;

/**
 * GreetingManager is manager class (like a singleton) for everything related to the voice recording for greetings.
 * It offers features for building the real greeting file from the prompt, for saving it into an amr file, and for record a voice name etc.
 * It is also able to launch the client's internal recorder.
 * It is linked with the GreetingFileManager.
 */

public final class GreetingManager
{

  private static final int BUFFER_SIZE = 4 * 1024;
  private static final String TAG = Logger.getTagForClass ( GreetingManager.class );

  public static final int AUDIO_CODEC = MediaRecorder.AudioEncoder.AMR_NB;

  public final static int DEFAULT_MAX_VOICESIG_DURATION = 30 * 1000;
  public final static int DEFAULT_MAX_GREETING_DURATION = 5 * 60 * 1000;

  public final static String [] GREETING_QUERY_FIELDS = { //
    "_id", //
      "FILE",//
      "TYPE",//
      "SERVER_ID" , //
      "ACTIVE"
  };

  /**
   * A server id equal to this value marks a greeting as local. A real server id of 0 is therefore
   * treated as local too.
   */
  public static final long LOCAL_GREETING_UID = 0L;

  /**
   * Created lazily under the class lock. mRecording and mCurrentType are package-private and are
   * read and written by GreetingFileManager.
   */
  private static GreetingManager mInstance = null;

  public static synchronized GreetingManager getInstance ()
  {
    if ( mInstance == null )
    {
      mInstance = new GreetingManager ();
    }
    return mInstance;
  }

  private GreetingFileManager mGreetingFileManager = null;

  private static final File PROMPT_TEMP_FILE = new File ( DB.Greetings.STORAGE_FOLDER + "/prompt_temp.amr" );

  private MediaRecorder mRec = null;

  boolean mRecording = false;
  Type mCurrentType = Type.DEFAULT_GREETING;

  private GreetingManager ()
  {
  }

  /**
   * @return Max duration in ms for the current greeting type.
   */
  public int getMaxDuration ()
  {
    return getMaxDuration ( mCurrentType );
  }

  /**
   * Compute the maximum duration allowed for a specified greeting type, according to Service Configuration : vs_max_length and greetings_max_length.
   * @param type
   * @return Max duration in ms.
   */
  public static int getMaxDuration ( Type type )
  {
    ServiceConfiguration sc = VVMApplication.getServiceConfiguration ();

    int maxDuration = 0;
    if ( Type.NAME_GREETING == type )
    {
      maxDuration = sc.getIntParameter ( "vs_max_length" );
      // The configuration value is in seconds and is multiplied as a long before narrowing, e.g.
      // 45 becomes 45000 ms. A zero or negative value falls back to 30 s.
      maxDuration = maxDuration > 0 ? (int) ( maxDuration * 1000L ) : DEFAULT_MAX_VOICESIG_DURATION;
    }
    else if ( Type.CUSTOM_GREETING == type )
    {
      maxDuration = sc.getIntParameter ( "greetings_max_length" );
      maxDuration = maxDuration > 0 ? (int) ( maxDuration * 1000L ) : DEFAULT_MAX_GREETING_DURATION;
    }

    return maxDuration;
  }

  /**
   * Switches the current greeting
   */
  public boolean switchActiveGreeting ()
  {
    boolean ret = false;
    Greeting greeting = GreetingDataprovider.getInstance ( VVMApplication.getContext () ).getGreeting ( mCurrentType );

    if ( greeting != null )
    {
      Logger.i ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Switch Active Greeting" );

      // Any state other than INACTIVE counts as already selected. It returns true without a
      // storage update.
      if ( State.INACTIVE != greeting.getState () )
      {
        Logger.w ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Current Greeting is inactive" );
        ret = true;
      }
      else
      {
        // The in-memory state changes before the update, so it stays PENDING even if the update
        // fails.
        greeting.setState ( State.PENDING );

        ContentValues cv = new ContentValues ();
        cv.put ( "ACTIVE" , State.PENDING.value () );

        boolean updated = GreetingDataprovider.getInstance ( VVMApplication.getContext () ).updateInStorage ( greeting, cv );
        if ( updated )
        {
          Logger.i ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Success Switch Greeting" );

          Logger.i ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Disable others type of Greeting" );

          // Other greetings are disabled only after this one was written successfully.
          GreetingDataprovider.getInstance ( VVMApplication.getContext () ).disableOtherGreetings ( mCurrentType );

          ret = true;
        }
        else
        {
          Logger.e ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Error when Switch Greenting" );
        }
      }
    }

    // False when no greeting of the current type is stored or the update failed.
    return ret;
  }

  /**
   * Centralize the greeting file paths
   * @param type greeting type
   * @param serverUID
   * @return the greeting file
   */
  public File buildGreetingFile ( Type type, long serverUID )
  {
    // file name pattern = <type>-<mode:local/remote>-<UID:local_uuid/server_uid>.amr
    boolean local = LOCAL_GREETING_UID == serverUID;
    // Local files get a random UUID, so each local commit gets a new name. A remote greeting with
    // uid 42 gets "<type>-remote-42.amr".
    return new File ( DB.Greetings.STORAGE_FOLDER + "/" + type.toString ().toLowerCase () + ( local ? "-local-" : "-remote-" ) + ( local ? UUID.randomUUID ().toString () : serverUID ) + ".amr" );
  }

  /**
   * Add an attachment to a greeting
   * @param stream The Input stream of the file to attach
   * @param type Greeting.TYPE
   * @param serverUID Remote Identifier of the recorded audio file
   * @return {@link Uri} Of file created
   */
  public Uri createAttachmentFromInputStream ( InputStream stream, Type type, long serverUID )
  {
    Uri attachment = null;

    File file = buildGreetingFile ( type, serverUID );
    // The folder is created first so the output stream can open on a fresh install.
    file.getParentFile ().mkdirs ();
    try
    {
      FileOutputStream out = new FileOutputStream ( file );

      byte[] buffer = new byte[BUFFER_SIZE];
      int size;
      // Copies until read returns 0 or -1. The caller keeps the input stream, which is not closed
      // here.
      while ( ( size = stream.read ( buffer ) ) > 0 )
      {
        out.write ( buffer, 0, size );
      }
      out.close ();
      Logger.i ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Succes creation attachment for Greeting" );
      attachment = Uri.fromFile ( file );
    }
    catch ( FileNotFoundException fnfe )
    {
      Logger.w ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Could not create greeting attachment file\n" + fnfe.getMessage () );
      // On failure the partial file is deleted and null is returned.
      file.delete ();
    }
    catch ( IOException ioe )
    {
      Logger.w ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Could not write to greeting attachment file\n" + ioe.getMessage () );
      file.delete ();
    }

    return attachment;
  }

  /**
   * Build final file between the prompt from the raw resources and the content file
   * @param uri uri of the recorded content file
   * @return {@link Uri} uri of final file
   */
  public Uri buildPrompt ( Uri uri )
  {
    try
    {
      Logger.i ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Build the Complete Greeting as the user is supposed to hear it amr" );
      // The raw prompt is found by field name through reflection on R.raw. If that lookup fails,
      // the recording Uri is returned unchanged.
      Class<?> rawClass = Class.forName ( R.class.getName () + "$raw" );
      Field field = rawClass.getDeclaredField ( "operator_vs_prompt1" );
      int res;
      res = field.getInt ( null );

      AssetManager.AssetInputStream assetStream = (AssetManager.AssetInputStream) VVMApplication.getContext ().getResources ().openRawResource ( res );

      FileOutputStream fos = new FileOutputStream ( PROMPT_TEMP_FILE, false );
      File contentFile = new File ( uri.getPath () );
      // The buffer holds both parts minus 6 bytes. For example, a 1000-byte recording and a
      // 500-byte prompt give 1494 bytes.
      int promptSize, size = (int) ( +contentFile.length () + assetStream.available () - 6 );

      byte b[] = new byte[size];

      FileInputStream fis = new FileInputStream ( contentFile );
      String playNameBeforePrompt = VVMApplication.getServiceConfiguration ().getParameter ( "play_name_before_prompt" );

      if ( playNameBeforePrompt.equals ( "false" ) )
      {
        promptSize = assetStream.available ();
        assetStream.read ( b );
        fis.skip ( 6 );
        fis.read ( b, promptSize, (int) contentFile.length () - 6 );
      }
      else if ( playNameBeforePrompt.equals ( "true" ) )
      {
        // With "true" the recording is copied first in full, then the prompt without its first 6
        // bytes.
        fis.read ( b );
        assetStream.skip ( 6 );
        assetStream.read ( b, (int) contentFile.length (), assetStream.available () );
      }

      fos.write ( b );
      fos.close ();
      fis.close ();
      return Uri.fromFile ( PROMPT_TEMP_FILE );
    }
    catch ( Exception e )
    {
      // nothing
    }
    // Any exception lands here, and the caller gets its own recording back. PROMPT_TEMP_FILE is
    // overwritten on every successful call.
    return uri;
  }

  /**
   * Launch audio recorder with a specific type
   * @param type Greeting.TYPE {@link Type}
   * @return Boolean result of record
   */
  @TargetApi ( 10 )
  public boolean startTempRecord ( Type type )
  {
    // A new file manager is made on every call. The temp path depends only on the type, so earlier
    // instances point at the same file.
    mGreetingFileManager = new GreetingFileManager ();

    // prepare the output file
    mGreetingFileManager.deleteTempFileIfPresent ( type );
    // The type is stored before getMaxDuration runs, so the limit applies to this type.
    mGreetingFileManager.setTempGreetingType ( type );

    mRec = new MediaRecorder ();
    // MediaRecorder needs its source, then format, then output file and encoder set before
    // prepare.
    mRec.setAudioSource ( MediaRecorder.AudioSource.MIC );
    if ( android.os.Build.VERSION.SDK_INT < 16 )
    {
      mRec.setOutputFormat ( MediaRecorder.OutputFormat.AMR_NB );
    }
    else
    {
      mRec.setOutputFormat ( MediaRecorder.OutputFormat.AMR_NB );
    }
    mRec.setOutputFile ( mGreetingFileManager.getTempFile ( type ).getAbsolutePath () );
    mRec.setAudioEncoder ( MediaRecorder.AudioEncoder.AMR_NB );

    mRec.setAudioEncodingBitRate ( 12492 );
    // A limit of 0, given for types without a configured maximum, leaves the recording unbounded.
    mRec.setMaxDuration ( getMaxDuration () );

    CommonUtil.setModeBluetoothRecord ( VVMApplication.getContext () );

    try
    {
      mRec.prepare ();
      mRec.start ();

      mRecording = true;
    }
    catch ( IOException ioe )
    {
      // Only an IOException leads to the retry. Runtime exceptions from prepare or start propagate
      // to the caller.
      mRec.release ();
      mRec = null;

      try
      {
        // retry once with a fresh recorder and a clean temp file, without the bit rate and duration settings
        mGreetingFileManager.deleteTempFileIfPresent ( type );

        mRec = new MediaRecorder ();
        mRec.setAudioSource ( MediaRecorder.AudioSource.MIC );
        if ( android.os.Build.VERSION.SDK_INT < 16 )
        {
          mRec.setOutputFormat ( MediaRecorder.OutputFormat.AMR_NB );
        }
        else
        {
          mRec.setOutputFormat ( MediaRecorder.OutputFormat.AMR_NB );
        }
        mRec.setOutputFile ( mGreetingFileManager.getTempFile ( type ).getAbsolutePath () );
        mRec.setAudioEncoder ( MediaRecorder.AudioEncoder.AMR_NB );

        mRec.prepare ();
        mRec.start ();

        mRecording = true;
      }
      catch ( Exception ioe2 )
      {
        mRec.release ();
        mRec = null;

        mRecording = false;
        Logger.e ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Error Recording Greeting" );
        // Both attempts failed. The recorder is released and mRecording stays false.
        return false;
      }
    }
    return true;
  }

  /**
   * Launch audio recorder
   * @return Boolean result of record
   */
  public boolean startTempRecord ()
  {
    return startTempRecord ( mCurrentType );
  }

  /**
   *  Stop the current recording
   */
  public void stopTempRecord ()
  {
    // Guarded by mRecording, so a second call, or a call without a started recording, does
    // nothing.
    if ( mRecording )
    {
      mRecording = false;

      if ( mRec != null )
      {
        try
        {
          mRec.stop ();
        }
        catch ( RuntimeException re )
        {
          // Stopped before any sound was recorded; the recorder is still released below.
          Logger.w ( TAG + "|" + Thread.currentThread ().getStackTrace ()[2].getLineNumber (), "Greeting" + "|" + "Recording stopped before any sound\n" + re.getMessage () );
        }
        mRec.release ();
        mRec = null;
      }
      // Turns SCO off, or stops the retries of a headset that never connected.
      CommonUtil.resetModeBlueToothRecord ( VVMApplication.getContext () );
    }
  }

  /**
   *  get value if a record is running
   * @return {@link Boolean} mRecording
   */
  public boolean isTempRecording ()
  {
    return mRecording;
  }

  /**
   * Function used to concatenate input streams into the output file
   * @param out {@link FileOutputStream} output file
   * @param ins {@link InputStream} files for concanate file
   * @return {@link Integer} read bytes
   */
  public static int concatenateStreams ( FileOutputStream out, InputStream... ins )
  {
    // Streams are copied in order. Any exception silently stops the copy, and the total counts
    // bytes written until then. Neither the output nor the inputs are closed.
    byte[] buffer = new byte[BUFFER_SIZE];
    int read, total = 0;
    try
    {
      for ( InputStream in : ins )
      {
        while ( ( read = in.read ( buffer ) ) > 0 )
        {
          out.write ( buffer, 0, read );
          total += read;
        }
      }
    }
    catch ( Exception e )
    {
      // nothing
    }
    return total;
  }
}
