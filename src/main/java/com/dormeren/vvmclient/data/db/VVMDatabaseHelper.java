/*
 * Opens one shared SQLite file, SWVVM.sqlite under CommonUtil.getStoragePath(), through its own
 * overrides of SQLiteOpenHelper's two getters. getInstance hands out a single helper.
 * getWritableDatabase opens or creates the file, runs DB's create or drop-and-recreate steps in
 * one transaction when the stored version differs from BaseConstant.DATABASE_VERSION, and caches
 * the connection in mDatabase. getReadableDatabase returns any cached open connection, else tries
 * the writable path and falls back to a read-only open. Both getters are synchronized, share
 * mDatabase and mIsInitializing, and return null while external storage is not mounted.
 */
package com.dormeren.vvmclient.data.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.dormeren.vvmclient.android.util.CommonUtil;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.constant.BaseConstant;
import com.dormeren.vvmclient.data.db.schema.DB;

import java.io.File;

public class VVMDatabaseHelper extends SQLiteOpenHelper
{

	final static String TAG = Logger.getTagForClass(VVMDatabaseHelper.class);
	/**
	 * Created lazily by getInstance; once it exists, the context passed to later calls is not
	 * used.
	 */
	private static VVMDatabaseHelper instance;
	/**
	 * Always true, so the mount check in both getters decides whether any connection can be
	 * returned.
	 */
	private static final boolean EXTERNAL_DB = true;
	/**
	 * Cached connection, set only after a successful open; reset() clears it without closing it.
	 */
	private SQLiteDatabase mDatabase = null;
	/**
	 * True while a getter is opening the file; a nested getter call during that window throws
	 * IllegalStateException instead of opening again.
	 */
	private boolean mIsInitializing = false;

	/**
	 * getDatabaseName() only feeds log text here; the getters open SWVVM.sqlite by path
	 * themselves.
	 */
	private VVMDatabaseHelper(Context context)
	{
		// The same version is checked and set in both getters.
		super(context, BaseConstant.DATABASE_NAME, null, BaseConstant.DATABASE_VERSION);
	}

	/**
	 * The second null check inside the lock stops two racing threads from each building a helper.
	 */
	public static VVMDatabaseHelper getInstance(Context context)
	{
		if (instance == null)
			{
			  synchronized (VVMDatabaseHelper.class)
			  {
				  if (instance == null)
				  {
					  instance = new VVMDatabaseHelper(context);
				  }
			  }
			}
		return instance;
	}
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			DB.createDB(db);
			Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Data Base created...");
		} catch (SQLException sqle)
		{
			Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|unable to create Message content provider : " + sqle.getMessage());
			// Rethrowing means getWritableDatabase's transaction ends without
			// setTransactionSuccessful, so partial tables roll back, the version stays unset and
			// that connection is closed.
			throw sqle;
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Versions are ignored: every mismatch, including a stored version above DATABASE_VERSION,
		// drops and recreates all tables and loses their rows.
		DB.upgrade(db);
	}

	public synchronized void reset() {
	    Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Data Base OpenHelper: reset");
	    mDatabase = null;
	    mIsInitializing = false;
	}
	
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
	    SQLiteDatabase db = null;

	    String state = Environment.getExternalStorageState();

	    // With storage unmounted the cache is dropped and the method falls through to return null.
	    if (!Environment.MEDIA_MOUNTED.equals(state) && EXTERNAL_DB) {
	        reset();
	    } else {
	        // A cached read-only connection is accepted here, unlike in getWritableDatabase.
	        if (mDatabase != null && mDatabase.isOpen()) return mDatabase;
	        if (mIsInitializing) {
	            throw new IllegalStateException("getReadableDatabase called recursively");
	        }

	        try {
	            // Writable is tried first so the version check and migration run; only a
	            // SQLiteException from it leads to the read-only fallback.
	            db = getWritableDatabase();
	            return db;
	        } catch (SQLiteException e) {
	            Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Couldn't open  for writing (will try read-only):", e);
	        }

	        try {
	            mIsInitializing = true;
	            File path = new File(BaseConstant.EXTERNAL_STORAGE_PATH);
	            path.mkdirs();
	            // Opening read-only throws if the file does not exist yet, which lands in the
	            // catch below.
	            db = SQLiteDatabase.openDatabase(CommonUtil.getStoragePath() + "/SWVVM.sqlite", null, SQLiteDatabase.OPEN_READONLY);
	            // A read-only connection cannot be migrated, so any version other than DATABASE_VERSION yields
	            // null.
	            if (db.getVersion() != BaseConstant.DATABASE_VERSION) {
	                Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Can't upgrade read-only database from version " +
	                        db.getVersion() + " to " + BaseConstant.DATABASE_VERSION + ": " + getDatabaseName());
	                return null;
	            }
	            onOpen(db);
	            Logger.w(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Opened " + getDatabaseName() + " in read-only mode");
	            mDatabase = db;
	            return mDatabase;
	        } catch (SQLiteException e) {
	            // Clearing the cache here makes the method end by returning null.
	            reset();
	        } finally {
	            mIsInitializing = false;
	        }
	        // A connection opened before a later failure was never cached, so it is closed here.
	        if (db != null && db != mDatabase) db.close();
	    }

	    return mDatabase;
	}
	
    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#getWritableDatabase()
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Returns the cached connection only if it is open and writable; otherwise opens or
        // creates the file, migrates it and replaces the cache.
        SQLiteDatabase db = null;

        String state = Environment.getExternalStorageState();
        Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|getWritableDatabase, checking external storage: " + state);
        if (!Environment.MEDIA_MOUNTED.equals(state) && EXTERNAL_DB) {
            reset();
        } else {
            if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) return mDatabase;

            if (mIsInitializing) {
                throw new IllegalStateException("getWritableDatabase called recursively");
            }

            boolean success = false;
            try {
                mIsInitializing = true;
                
        	    File path = new File(BaseConstant.EXTERNAL_STORAGE_PATH);
        	    path.mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(CommonUtil.getStoragePath() + "/SWVVM.sqlite", null);
                // Example: a new file reports version 0, so onCreate builds the three tables; any
                // other mismatching version goes through onUpgrade; both then stamp
                // DATABASE_VERSION.
                int version = db.getVersion();
                if (version != BaseConstant.DATABASE_VERSION) {
                    db.beginTransaction();
                    try {
                        if (version == 0) {
                            onCreate(db);
                        } else {
                            onUpgrade(db, version, BaseConstant.DATABASE_VERSION);
                        }
                        db.setVersion(BaseConstant.DATABASE_VERSION);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                onOpen(db);
                success = true;
                return db;
            } finally {
                mIsInitializing = false;
                // The previous cached connection, possibly a read-only one from
                // getReadableDatabase, is closed only once the new one succeeded.
                if (success) {
                    if (mDatabase != null) {
                        mDatabase.close();
                    }
                    mDatabase = db;
                } else {
                    // On an exception the half-set-up connection is closed, mDatabase is left as
                    // it was, and the exception propagates.
                    if (db != null) db.close();
                }
            }
        }
        // Reached only when storage is unmounted, so db is still null.
        return db;
    }

}
