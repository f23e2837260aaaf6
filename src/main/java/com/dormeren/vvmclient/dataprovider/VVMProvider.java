/*
 * Exposes the Message and Greetings tables of the app's SQLite database through content URIs, and
 * stores or removes message audio files on external storage. A static UriMatcher turns each URI
 * into a code; query, insert, update and delete switch on it to pick the table, and for an id URI
 * they add an _id condition taken from the last path segment. Inserts fill in defaults for absent
 * columns before writing, and writes that reach the database notify observers. A SQLiteException
 * during a write or query puts the application into read-only mode through VVMApplication, and a
 * successful update calls tryRestoreWriteMode to leave it when external storage has free space.
 * onCreate must obtain the database helper before any of these calls can reach the database.
 */
package com.dormeren.vvmclient.dataprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.gci.android.visualvm.R;
import com.dormeren.common.android.contacts.ContactCache;
import com.dormeren.common.android.contacts.ContactWrapper;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.notification.StorageNotification;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.constant.BaseConstant;
import com.dormeren.vvmclient.data.db.VVMDatabaseHelper;
import com.dormeren.vvmclient.data.db.schema.DB;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class VVMProvider extends ContentProvider {
	private static final String TAG = Logger.getTagForClass(VVMProvider.class);

	/**
	 * Shared helper from VVMDatabaseHelper.getInstance; it stays null when onCreate hit a disk I/O
	 * error, and then each database call below ends in an early return or a caught
	 * NullPointerException.
	 */
	private VVMDatabaseHelper mOpenHelper;
	// -- UriMatcher
	private static final int MESSAGES = 100;
	private static final int MESSAGES_ID = 101;
	private static final int MESSAGES_HAS = 102;
	private static final int GREETINGS = 200;
	private static final int GREETINGS_ID = 201;
	/**
	 * RESET is handled only by query, which resets the helper and returns no cursor; delete,
	 * insert, update and getType treat it, like messages_has, as an unknown URI and throw.
	 */
	private static final int RESET = 1;

	/**
	 * Starting from NO_MATCH means a URI not registered in the static block yields -1 and falls to
	 * the default branch of each switch.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * True when at least one Message row has SYNC other than 2, a NULL SYNC included. The query
	 * returns at most one row, so the count is 0 or 1. The cursor is closed here.
	 */
	public static boolean hasMessages() {
		boolean result = false;
		// Going through the content resolver lets this static method run without a provider
		// instance; a null cursor counts as no messages.
		Cursor cursor = VVMApplication.getContext().getContentResolver().query(BaseConstant.HAS_MESSAGES_URI, null, null, null, null);
		result = cursor != null && cursor.getCount() > 0;
		if (cursor != null)
			cursor.close();
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int deleted = 0;
		String tableName = null;
		int match = sUriMatcher.match(uri);
		switch (match) {
		case MESSAGES:
		case MESSAGES_ID:
			tableName = "Message";
			break;
		case GREETINGS:
		case GREETINGS_ID:
			tableName = "Greetings";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (match == MESSAGES_ID || match == GREETINGS_ID) {
			// A single-item URI reaches only the row its id names.
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		}
		try {
			// delete returns the number of rows removed; a null selection on a list URI removes
			// every row of the table.
			deleted = mOpenHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
			// Observers of the given URI are notified even when no row was removed.
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (NullPointerException npe) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|NullPointerException while trying to delete entries in " + tableName + " database");
		} catch (SQLiteException sqlioe) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|SQLiteException  while trying to delete entry in Greetings database");
			// A database failure switches the app to read-only mode; in this provider only update,
			// through tryRestoreWriteMode, can switch it back.
			VVMApplication.readOnlyMode(true);
		}
		return deleted;
	}

	@Override
	public String getType(Uri uri) {
		String returnValue = null;
		// List and single-item URIs of a table share one dir MIME type; messages_has and .reset
		// throw.
		switch (sUriMatcher.match(uri)) {
		case MESSAGES:
		case MESSAGES_ID:
			returnValue = "vnd.android.cursor.dir/vnd.dormeren.vvmclient.message";
			break;
		case GREETINGS:
		case GREETINGS_ID:
			returnValue = "vnd.android.cursor.dir/vnd.dormeren.vvmclient.greetings";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return returnValue;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri returnValue = null;
		// Only the two table URIs accept inserts; an id URI is logged and yields null, and any
		// other URI throws.
		switch (sUriMatcher.match(uri)) {
		case MESSAGES:
			returnValue = insertInMessage(values);
			break;
		case MESSAGES_ID:
		case GREETINGS_ID:
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|database insertion failed, URI does not support insertion");
			break;
		case GREETINGS:
			returnValue = insertInGreetings(values);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return returnValue;
	}

	/**
	 * Adds the NAME and TYPE defaults into the caller's ContentValues in place but rejects a row
	 * without FILE; returns the new row's id URI, or null on any rejection or failure.
	 */
	private Uri insertInGreetings(ContentValues values) {
		if (values == null || mOpenHelper == null) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Cannot add empty greeting row");
			return null;
		}

		if (!values.containsKey("NAME")) {
			values.put("NAME", "default_greeting");
		}

		if (!values.containsKey("FILE")) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Cannot add new Greeting  with empty file key");
			return null;
		}

		if (!values.containsKey("TYPE")) {
			values.put("TYPE", DB.Greetings.DEFAULT_TYPE);
		}

		Uri returnValue = null;
		try {
			// insert returns -1 when the row is not written, so only a positive id produces a URI
			// and a change notification on that row's URI.
			final long rowId = mOpenHelper.getWritableDatabase().insert("Greetings", "greetings", values);
			if (rowId > 0) {
				returnValue = ContentUris.withAppendedId(DB.Greetings.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(returnValue, null);
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Success Add new Greeting in DataBase");
			}
		} catch (NullPointerException npe) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|NullPointerException while trying to insert entry in Greetings database");
		} catch (SQLiteException sqlioe) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|SQLiteException  while trying to insert entry in Greetings database");
			VVMApplication.readOnlyMode(true);
		}
		return returnValue;
	}

	private Uri insertInMessage(ContentValues values) {
		if (values == null || mOpenHelper == null) {
			return null;
		}
		// Taken once before the defaults so DEPOSIT_DATE gets the time of this insert when the
		// caller gives none.
		Long now = Long.valueOf(System.currentTimeMillis());

		// A missing or empty sender becomes the anonymous sender with CONTACT_ID -1. A CONTACT_ID
		// supplied with a sender is kept. Only when it is absent is the contact looked up from the
		// number.
		if (!values.containsKey("SENDER") || TextUtils.isEmpty((String) values.get("SENDER"))) {
			values.put("SENDER", getContext().getString(R.string.operator_anonymous_sender));
			values.put("CONTACT_ID", -1);
		} else {
			if (!values.containsKey("CONTACT_ID"))
				values.put("CONTACT_ID", findContactFromCallNumber((String) values.get("SENDER")));
		}

		// Each absent column gets a default so the stored row is complete: LIFETIME and
		// NEW_LIFETIME become Long.MAX_VALUE, DURATION and VTCREQUESTING 0, STATUS unread.
		// Example: values holding only a SENDER number missing from the contact cache are stored
		// with CONTACT_ID -1, TYPE Voice-message and the current time as DEPOSIT_DATE.
		if (!values.containsKey("TYPE")) {
			values.put("TYPE", "Voice-message");
		}

		if (!values.containsKey("DURATION")) {
			values.put("DURATION", 0);
		}

		if (!values.containsKey("DEPOSIT_DATE")) {
			values.put("DEPOSIT_DATE", now);
		}

		if (!values.containsKey("STATUS")) {
			values.put("STATUS", Message.Status.UNREAD.value());
		}

		if (!values.containsKey("LIFETIME")) {
			values.put("LIFETIME", Long.MAX_VALUE);
		}
		
		if (!values.containsKey("NEW_LIFETIME")) {
			values.put("NEW_LIFETIME", Long.MAX_VALUE);
		}

		if (!values.containsKey("VTCTEXT")) {
			// Putting an explicit null keeps the key present, so the column is written as SQL
			// NULL.
			values.put("VTCTEXT", (String) null);
		}
		if (!values.containsKey("VTCREQUESTING")) {
			values.put("VTCREQUESTING", 0);
		}

		Uri returnValue = null;
		try {
			final long rowId = mOpenHelper.getWritableDatabase().insert("Message", "message", values);
			if (rowId > 0) {
				returnValue = ContentUris.withAppendedId(DB.Messages.CONTENT_URI, rowId);
				// The notification goes to the new row's URI rather than to the list URI.
				getContext().getContentResolver().notifyChange(returnValue, null);
				Logger.v(TAG, "Success Add new message in DataBase");
			}
		} catch (NullPointerException npe) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|NullPointerException while trying to insert entry in Message database");
		} catch (SQLiteException sqlioe) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|SQLiteException  while trying to insert entry in Message database");
			VVMApplication.readOnlyMode(true);
		}
		return returnValue;
	}

	/**
	 * Returns the cached contact's id for the number, or -1 when the number is null or the cache
	 * returns no contact; -1 is also the value insertInMessage gives the anonymous sender.
	 */
	private final long findContactFromCallNumber(String callNumber) {
		long contactID = -1;

		if (callNumber == null)
			return contactID;

		ContactWrapper ct = ContactCache.getInstance().getContact(callNumber);
		if (ct != null) {
			contactID = ct.getId();
		}
		return contactID;
	}

	@Override
	public boolean onCreate() {
		// Returning false on a disk I/O error leaves mOpenHelper null for every later call.
		try {
			mOpenHelper = VVMDatabaseHelper.getInstance(getContext());
		} catch (SQLiteDiskIOException sqliodie) {
			return false;
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor returnValue = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String defaultOrder = null;
		String tableName = null;
		int match = sUriMatcher.match(uri);
		switch (match) {
		// The caller gets null here; the reset itself is the only effect.
		case RESET:
			if (mOpenHelper != null)
				mOpenHelper.reset();
			return null;
		case MESSAGES:
		case MESSAGES_ID:
			tableName = "Message";
			defaultOrder = "DEPOSIT_DATE DESC";
			break;
		case GREETINGS:
		case GREETINGS_ID:
			tableName = "Greetings";
			defaultOrder = "NAME";
			break;
		// This branch bypasses the query builder, the projection and the selection arguments: a
		// raw query returns at most one _id, and the cursor gets no notification URI.
		case MESSAGES_HAS:
			try {
				SQLiteDatabase db = mOpenHelper.getReadableDatabase();
				String requestGetMessage = "SELECT _id FROM Message WHERE SYNC != 2 OR SYNC IS NULL LIMIT 1";
				Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Request Get Messages =" + requestGetMessage);
				return db.rawQuery(requestGetMessage, null);
			} catch (NullPointerException npe) {
				return returnValue;
			}
		// Unlike the write methods and getType, an unknown URI here yields null rather than an
		// exception.
		default:
			return null;
		}
		if (match == MESSAGES_ID || match == GREETINGS_ID) {
			// A single-item URI reaches only the row its id names.
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		}

		qb.setTables(tableName);
		String orderBy;
		// A sortOrder that StringUtil.isEmpty accepts as empty falls back to the table default:
		// newest deposit first for messages, NAME order for greetings.
		if (StringUtil.isEmpty(sortOrder)) {
			orderBy = defaultOrder;
		} else {
			orderBy = sortOrder;
		}
		try {
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			returnValue = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
			// Registering the request URI lets the cursor's observers learn of later notifyChange
			// calls on it.
			returnValue.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (NullPointerException npe) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|NullPointerException while trying to query " + tableName + " database");
		} catch (SQLiteException sqlioe) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|SQLiteException  while trying to query " + tableName + " database");
			VVMApplication.readOnlyMode(true);
		}
		return returnValue;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		String tableName = null;
		int match = sUriMatcher.match(uri);
		switch (match) {
		case MESSAGES:
		case MESSAGES_ID:
			tableName = "Message";
			break;
		case GREETINGS:
		case GREETINGS_ID:
			tableName = "Greetings";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (match == MESSAGES_ID || match == GREETINGS_ID) {
			// A single-item URI reaches only the row its id names.
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		}
		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Updating Database (table : " + tableName + " , select : " + selection + ")");
		try {
			final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			count = db.update(tableName, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			// Runs only after an update that did not throw, so a successful write is the point
			// where read-only mode may be lifted.
			tryRestoreWriteMode();
		} catch (NullPointerException npe) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|NullPointerException while trying to update " + tableName + " database");
		} catch (SQLiteException sqlioe) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|SQLiteException  while trying to update " + tableName + " database"
					+ sqlioe.getMessage());
			VVMApplication.readOnlyMode(true);
		}
		return count;
	}

	/**
	 * Copies the stream into a new .amr file under the message storage folder and returns that
	 * file's URI as a string, or an empty string when external storage is missing, full or
	 * unusable, or the copy fails. A missing storage shows a StorageNotification; the stream is
	 * read to its end but not closed here.
	 */
	public static String storeMessageFile(String uniqueId, String mimeType, InputStream stream) {
		String returnValue = "";
		if (!Application.isExternalStorageAvailable()) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|No External Storage Available to Store New Message File");
			new StorageNotification(false).displayNotification();
		} else {
			System.setProperty("mail.mime.base64.ignoreerrors", "true");
			String ext = ".amr";
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Store new Message File " + ext);

			// The name comes from a random UUID with a fixed .amr extension; mkdirs creates the
			// folder first so the StatFs check and the file open find it.
			File msgFile = new File(DB.Messages.STORAGE_FOLDER + "/" + UUID.randomUUID().toString() + ext);
			msgFile.getParentFile().mkdirs();

			// First check the storage if it is full or not
			StorageNotification storageCheck = new StorageNotification(true);
			try {
				if (storageCheck.isStorageFull(new StatFs(DB.Messages.STORAGE_FOLDER))) {
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|SD Card is full to Store the file");
					return "";
				}
			} catch (IllegalArgumentException iae) {
				Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|IllegalArgumentException in storeMessageFile");
				return "";
			}

			// Set before writing so success returns it; each failure path below returns or resets
			// to an empty string.
			returnValue = Uri.fromFile(msgFile).toString();

			BufferedOutputStream os = null;
			try {
				os = new BufferedOutputStream(new FileOutputStream(msgFile));
			} catch (FileNotFoundException fe) {
				Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Store message error, file not found, " + fe.getLocalizedMessage());
				return "";
			}

			byte[] buffer = new byte[1024];
			int size;

			try {
				// Copies in chunks of up to 1024 bytes and stops once read returns 0 or -1.
				while ((size = stream.read(buffer)) > 0) {
					os.write(buffer, 0, size);
				}
				os.close();
			} catch (IOException ioe) {
				Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Store message error, I/O exception: " + ioe.getLocalizedMessage());
				// The partial file is removed so no truncated message remains, and the empty
				// result tells the caller the store failed.
				msgFile.delete();
				returnValue = "";
			}
		}
		return returnValue;
	}

	/*
	 * Deletes the file whose path is contained in the given file uri
	 */
	public static boolean deleteStorageFile(String filePath) {
		boolean isDeleted = false;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || filePath == null) {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|File Path Null or We don't have storage Write Acces");
		} else {
			// filePath is a URI string such as storeMessageFile returns, and only its path part
			// names the file; false means storage is unmounted, the path is null, the file is
			// absent or it could not be deleted.
			File f = new File(Uri.parse(filePath).getPath());
			if (f.exists()) {
				isDeleted = f.delete();
			}
		}
		return isDeleted;
	}

	/**
	 * Leaves read-only mode only when external storage reports at least one free byte. Returns
	 * false when no space is left or StatFs rejects the path, and true otherwise, including when
	 * the app was not read-only.
	 */
	private boolean tryRestoreWriteMode() {
		boolean tryRestoreRes = true;
		if (VVMApplication.readOnlyMode()) {
			File external = Environment.getExternalStorageDirectory();
			try {
				StatFs status = new StatFs(external.getAbsolutePath());
				// Free bytes are available blocks times block size; for example 3 blocks of 4096
				// bytes give 12288, which is enough to switch back.
				long availableStorage = status.getAvailableBlocksLong() * status.getBlockSizeLong();
				if (0 == availableStorage) { // NO space available to store the
												// file
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|No space available to store the File");
					tryRestoreRes = false;
				} else {
					VVMApplication.readOnlyMode(false);
				}
			} catch (IllegalArgumentException iae) {
				Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Could not StatFs external storage!\n" + iae.getMessage());
				tryRestoreRes = false;
			}
		}
		return tryRestoreRes;
	}

	static {
		// Every path sits under one authority; # matches only a numeric segment, so messages/abc
		// finds no match and the methods above reject it.
		sUriMatcher.addURI("com.dormeren.provider.vvmclient", "messages", MESSAGES);
		sUriMatcher.addURI("com.dormeren.provider.vvmclient", "messages/#", MESSAGES_ID);
		sUriMatcher.addURI("com.dormeren.provider.vvmclient", "messages_has", MESSAGES_HAS);
		sUriMatcher.addURI("com.dormeren.provider.vvmclient", "greetings", GREETINGS);
		sUriMatcher.addURI("com.dormeren.provider.vvmclient", "greetings/#", GREETINGS_ID);
		sUriMatcher.addURI("com.dormeren.provider.vvmclient", ".reset", RESET);
	}
}
