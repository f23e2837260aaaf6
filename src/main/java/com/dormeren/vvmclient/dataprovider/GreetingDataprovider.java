/*
 * Stores and reads voicemail greeting rows through the content resolver, using the greetings table
 * URI and a fixed five-column projection. A single process-wide instance is built from the
 * application context. Lookups run a selection query and turn the first row into a Greeting with
 * Greeting.fromCursor, or only count the matching rows. Writes insert, update or delete rows by
 * the _id held in a Greeting. A delete that succeeds also removes the greeting's audio file.
 */
package com.dormeren.vvmclient.dataprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.data.db.schema.DB;

/**
 * Every query here builds its selection by joining enum values or ids into the SQL text and passes
 * no selection arguments.
 */
public class GreetingDataprovider {

    /**
     * Each log call adds to this tag the line number read from index 2 of the current thread's
     * stack trace, which on common VMs is the calling method's frame.
     */
    private static final String TAG = Logger.getTagForClass(GreetingDataprovider.class);

    private static volatile GreetingDataprovider mInstance;

    private Context mContext;

    private boolean mDeleted = false;

    private GreetingDataprovider(Context context) {
        mContext = context;
    }

    /**
     * Uses double-checked locking on a volatile field, so only one instance is built even when
     * threads race. The instance keeps the application context rather than the caller's context,
     * and any context passed after the first call is ignored.
     */
    public static GreetingDataprovider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (GreetingDataprovider.class) {
                if(mInstance == null) {
                    mInstance = new GreetingDataprovider(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }


    /**
     * Projection shared by every query in this class. Greeting.fromCursor reads rows that have
     * these columns.
     */
    public static final String[] GREETING_QUERY_FIELDS = new String[]{
            "_id",
            "FILE",
            "TYPE",
            "SERVER_ID",
            "ACTIVE"
    };


    /**
     * Returns every greeting row without closing the cursor, so the caller owns it and must close
     * it. The result is null if the resolver gives no cursor.
     */
    public Cursor getAllGreetings() {
        Cursor greetingCursor = mContext.getContentResolver().
                query(DB.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS, null, null, null);
        if (greetingCursor != null && greetingCursor.getCount() != 0)
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Greeting|Number of local Greeting found is =" + greetingCursor.getCount());
        else
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Greeting|No Greetings found in DataBase");
        return greetingCursor;
    }


    /**
     * Builds the selection from the type's numeric value, for example "TYPE = 2". Only the first
     * matching row becomes a Greeting. The cursor is closed in the finally block, after the
     * Greeting has already been read from it.
     */
    public Greeting getGreeting(Greeting.Type type) {
        Cursor greetingCursor = mContext.getContentResolver().
                query(DB.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS, "TYPE = " + type.value(), null, null);
        try {
            if (greetingCursor != null && greetingCursor.moveToFirst()) {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "Greeting|Greeting with type " + type + " found");
                return Greeting.fromCursor(greetingCursor);
            } else {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "Greeting|Greeting with type " + type + " not found");
                return null;
            }
        } finally {
            if (greetingCursor != null) {
                greetingCursor.close();
            }
        }
    }




    /**
     * Matches any row whose ACTIVE column is not the INACTIVE value, so pending rows count as
     * well. Only the first row is returned. The type check only chooses which log line to write,
     * and a row of any other type is still returned.
     */
    public Greeting getActiveGreeting() {
        Cursor greetingCursor = mContext.getContentResolver().
                query(DB.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS, "ACTIVE != " + Greeting.State.INACTIVE.value(), null, null);
        Greeting activeGreeting = null;
        try {
            if (greetingCursor != null && greetingCursor.moveToFirst()) {
                activeGreeting = Greeting.fromCursor(greetingCursor);
                if (activeGreeting != null && activeGreeting.getType() == Greeting.Type.CUSTOM_GREETING) {
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            "Greeting|New CUSTOM GREETING Active is found ");
                } else if (activeGreeting != null) {
                    if (activeGreeting.getType() == Greeting.Type.NAME_GREETING) {
                        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                                "Greeting|New NAME GREETING Active is found ");
                    }
                }
                return activeGreeting;
            } else
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "Greeting|No Greeting Active is found");
        } finally {
            if (greetingCursor != null)
                greetingCursor.close();
        }
        // Reached only when no row matched, because the found branch returns from inside the try.
        return null;
    }


    /**
     * Compares the argument with the SERVER_ID column, not with _id. It returns true when at least
     * one row matches, and false when there is no match or no cursor.
     */
    public boolean hasLocalGreeting(long localGreetingUid) {
        Cursor cursor = mContext.getContentResolver().query(DB.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS, "SERVER_ID = " + localGreetingUid, null, null);

        try {
            if (cursor != null) {
                return cursor.getCount() != 0;
            }
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Selects the rows whose SERVER_ID is 0. As with getAllGreetings, the caller must close the
     * returned cursor.
     */
    public Cursor getGreeting() {
        return mContext.getContentResolver().query(DB.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS, "SERVER_ID= 0", null, null);
    }

    public boolean hasGreeting() {
        Cursor cursor = mContext.getContentResolver().query(DB.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS, null, null, null);


        try {
            if (cursor != null) {
                return cursor.getCount() != 0;
            }
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Returns true only if at least one row is in the PENDING state. The "found" line is logged
     * whenever a cursor exists, even if it has no rows.
     */
    public boolean hasPendingActivationGreeting() {
        Cursor activeGreetingCursor = mContext.getContentResolver().
                query(DB.Greetings.CONTENT_URI, GREETING_QUERY_FIELDS, "ACTIVE = " + Greeting.State.PENDING.value(), null, null);
        try {
            if (activeGreetingCursor != null) {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "Greeting|Greeting Pending is found: It must be uploaded to server");
                return activeGreetingCursor.getCount() != 0;
            } else
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "Greeting|No Greeting Pending is found");
        } finally {
            if (activeGreetingCursor != null)
                activeGreetingCursor.close();
        }
        return false;
    }

    /**
     * Sets ACTIVE to INACTIVE on every row whose type differs from the given one. Rows of the
     * given type keep their current state, so this method does not activate anything.
     */
    public void disableOtherGreetings(Greeting.Type type) {
        ContentValues values = new ContentValues();
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "Greeting|Disable Greetings");
        values.put("ACTIVE", Greeting.State.INACTIVE.value());
        mContext.getContentResolver().update(DB.Greetings.CONTENT_URI, values, "TYPE != " + type.value(), null);
    }


    /**
     * Inserts through the application context from VVMApplication rather than mContext. The
     * returned Greeting holds only the new row id.
     */
    public Greeting createInStorage(ContentValues values) {

        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "Greeting|New Greeting will be created..");

        ContentResolver cresolver = VVMApplication.getContext().getContentResolver();
        Uri uri = cresolver.insert(DB.Greetings.CONTENT_URI, values);
        if (uri == null) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Greeting|Error to create new Local Greeting");
            return null;
        }
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "Greeting|Success to create new Greeting");

        // Takes the row id from the inserted URI. For example, a URI ending in 7 gives a Greeting
        // with key 7. If the last segment is not numeric, Long.parseLong throws
        // NumberFormatException.
        return new Greeting(Long.parseLong(uri.getLastPathSegment()));

    }


    /**
     * Updates the row whose _id equals greeting.mKey. An empty values set returns false without
     * querying.
     */
    public boolean updateInStorage(Greeting greeting, ContentValues values) {
        int numberGreetingUpdated = 0;
        if (values.size() > 0) {
            numberGreetingUpdated = VVMApplication.getContext().getContentResolver().update(DB.Greetings.CONTENT_URI, values, "_id = " + greeting.mKey, null);

            if (numberGreetingUpdated > 0) {
                // Clears the caller's ContentValues only after a successful update, so the same
                // object can be reused. On failure its contents are left as they were.
                values.clear();
                return true;
            } else
                return false;
        } else
            return false;
    }


    /**
     * Counts as success only if exactly one row was deleted. Only then is the file at the path of
     * greeting.mFile passed to VVMProvider.deleteStorageFile, so a failed row delete leaves the
     * file in place.
     */
    public boolean deleteInStorage(Greeting greeting) {
        boolean ok = 1 == VVMApplication.getContext().getContentResolver().delete(DB.Greetings.CONTENT_URI, "_id = " + greeting.mKey, null);
        if (ok) {
            VVMProvider.deleteStorageFile(Uri.parse(greeting.mFile).getPath());
        }
        return ok;
    }
}
