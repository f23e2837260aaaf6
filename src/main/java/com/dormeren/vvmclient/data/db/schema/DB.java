/*
 * Defines the SQLite schema for three tables, Message, Greetings and Medialib, as CREATE TABLE
 * strings, plus the routines VVMDatabaseHelper calls to build them, drop them, and rebuild them on
 * any version change. The nested Messages and Greetings classes hold the column names used in
 * those statements along with each table's content URI, MIME type, default sort order and storage
 * folder. Medialib has no such class; its column names are written inline in its statement, and
 * its key comes straight from BaseColumns.
 */
package com.dormeren.vvmclient.data.db.schema;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dormeren.vvmclient.android.util.CommonUtil;
import com.dormeren.vvmclient.android.util.Logger;

public class DB
{
	private static final String TAG = Logger.getTagForClass(DB.class);
	public static final String AUTHORITY = "com.dormeren.provider.vvmclient";
	/**
	 * These paths serve both as URI segments and as folder names under the storage path.
	 */
	public static final String MESSAGES_PATH = "messages";
	public static final String GREETINGS_PATH = "greetings";
	public static final String MEDIA_PATH = "medialib";
	public static final String GREETINGS_TABLE_NAME = "Greetings";
	public static final String MESSAGES_TABLE_NAME = "Message";
        public static final String MEDIALIB_TABLE_NAME = "Medialib";
	
	// SQL Statement to create a new database.
	private static final String create_table_messages = "CREATE TABLE "
	        + MESSAGES_TABLE_NAME + " (" 
	        + Messages._ID + " INTEGER PRIMARY KEY,"
	        + Messages.MESSAGE_ID + " TEXT ,"
	        + Messages.MESSAGE_UID + " INTEGER ,"
	        + Messages.SENDER + " TEXT ,"
	        + Messages.TYPE + " TEXT ,"
	        + Messages.DEPOSIT_DATE + " INTEGER ,"
	        + Messages.DURATION + " INTEGER ,"
	        + Messages.FILE + " TEXT ,"
	        + Messages.VTCTEXT + " TEXT ,"
	        + Messages.VTCREQUESTING + " INTEGER ,"
	        + Messages.SUBJECT + " TEXT ,"
	        + Messages.CONTACT_ID + " INTEGER ,"
	        + Messages.NEW_LIFETIME + " INTEGER ,"
	        + Messages.LIFETIME + " INTEGER ,"
	        + Messages.STATUS + " INTEGER ,"
	        + Messages.TAG + " TEXT ,"
	        + Messages.SYNCHRONIZATION + " INTEGER " + ");";

	/**
	 * As in the Message table, _ID INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert
	 * without it gets a generated id; TYPE is INTEGER here but TEXT in the Message table.
	 */
	private static final String create_table_greeting = "CREATE TABLE "+ GREETINGS_TABLE_NAME
	        + " (" 
	        + Greetings._ID + " INTEGER PRIMARY KEY,"
	        + Greetings.NAME + " TEXT ,"
	        + Greetings.SERVER_ID + " TEXT ,"
	        + Greetings.TYPE + " INTEGER ,"
	        + Greetings.FILE + " TEXT ,"
	        + Greetings.ACTIVE + " INTEGER " + ");";

        private static final String create_table_medialib = "CREATE TABLE "+ MEDIALIB_TABLE_NAME
                + " (" 
                + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                + "AUDIO_DATA" + " TEXT ,"
                + "RECORDED_TIME" + " TEXT " + ");";
	
	/**
	 * Create the database and tables
	 * 
	 * @param db
	 */
	public static void createDB(SQLiteDatabase db)
	{
		
		// Plain CREATE TABLE fails if a table already exists, so this runs only on a fresh file
		// from onCreate or right after clearDB.
		Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|create table messages --> sql : " + create_table_messages);

		db.execSQL(create_table_messages);
		Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|create table greeting --> sql : " + create_table_greeting);

		db.execSQL(create_table_greeting);

		Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|create table medialib --> sql : " + create_table_medialib);

                db.execSQL(create_table_medialib);
	}

	/**
	 * IF EXISTS lets this run on a file where only some of the tables, or none, were created.
	 */
	public static void clearDB(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + GREETINGS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + MEDIALIB_TABLE_NAME);
	}

	/**
	 * Upgrades the database by dropping all tables and creating them again,
	 * which destroys the existing data.
	 * 
	 * @param db
	 */
	public static void upgrade(SQLiteDatabase db)
	{
		// Dropping must come first; otherwise createDB's first statement fails on the existing
		// Message table.
		clearDB(db);
		createDB(db);
	}

	/**
	 * Columns and locations of the messages table.
	 */
	public static final class Messages implements BaseColumns
	{

		/**
		 * SYNCHRONIZATION maps to the column SYNC, and TAG here names the column TAG, hiding DB's
		 * log tag inside this class.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dormeren.vvmclient.message";
		public static final String MESSAGE_ID = "MESSAGE_ID";
		public static final String MESSAGE_UID = "MESSAGE_UID";
		public static final String SENDER = "SENDER";
		public static final String TYPE = "TYPE";
		public static final String DEPOSIT_DATE = "DEPOSIT_DATE";
		public static final String DURATION = "DURATION";
		public static final String FILE = "FILE";
		public static final String VTCTEXT = "VTCTEXT";
		public static final String VTCREQUESTING = "VTCREQUESTING";
		public static final String SUBJECT = "SUBJECT";
		public static final String CONTACT_ID = "CONTACT_ID";
		public static final String NEW_LIFETIME = "NEW_LIFETIME";
		public static final String LIFETIME = "LIFETIME";
		public static final String STATUS = "STATUS";
		public static final String TAG = "TAG";
		public static final String SYNCHRONIZATION = "SYNC";
		/**
		 * Newest messages first, ordered by deposit time.
		 */
		public static final String DEFAULT_SORT_ORDER = "DEPOSIT_DATE DESC";
		/**
		 * Computed once when the class is initialized, so later changes to the storage path are
		 * not picked up; the same holds for the greetings folder.
		 */
		public static final String STORAGE_FOLDER = CommonUtil.getStoragePath() + "/"
				+ DB.MESSAGES_PATH;
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ DB.MESSAGES_PATH);

	}
	
	/**
	 * Columns and locations of the greetings table.
	 */
	public static final class Greetings implements BaseColumns
	{

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dormeren.vvmclient.greetings";
		public static final String NAME = "NAME";
		public static final String SERVER_ID = "SERVER_ID";
		public static final String TYPE = "TYPE";
		public static final String FILE = "FILE";
		public static final String ACTIVE = "ACTIVE";
		public static final String DEFAULT_SORT_ORDER = "NAME";
		public static final String DEFAULT_NAME = "default_greeting";
		/**
		 * Paired with DEFAULT_NAME; its value goes in the INTEGER TYPE column of Greetings.
		 */
		public static final int DEFAULT_TYPE = 0;
		public static final String STORAGE_FOLDER = CommonUtil.getStoragePath() + "/"
				+ DB.GREETINGS_PATH;
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ DB.GREETINGS_PATH);

	}

}
