/*
 * Queries and updates voicemail message rows through the content resolver at the messages table
 * URI. A single process-wide instance is built from the application context. Most reads return raw
 * cursors that the caller must close. getOnlyNewMessageObj instead turns its first row into a
 * Message and closes the cursor itself. One method wraps a caller-supplied selection in a
 * CursorLoader.
 */
package com.dormeren.vvmclient.dataprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.MessageListItem;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.data.db.schema.DB;

public class MessageDataProvider {

    private static final String TAG = Logger.getTagForClass(MessageDataProvider.class);

    private static volatile MessageDataProvider mInstance;

    private Context mContext;

    private MessageDataProvider(Context context) {
        mContext = context;
    }

    /**
     * Uses the same double-checked, volatile singleton as the greeting provider. Only the first
     * context passed is kept, as its application context.
     */
    public static MessageDataProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (MessageDataProvider.class) {
                if(mInstance == null) {
                    mInstance = new MessageDataProvider(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * With a null tag, every message _id is returned. With a tag, a row must have that TAG, bound
     * as a selection argument, and a SYNC equal to the ordinal of CLEAN. The cursor comes from the
     * context argument rather than mContext, and the caller must close it.
     */
    public Cursor getAllMessageIds(Context context, String tag) {
        String filter;
        String[] filterArgs;
        if (tag == null) {
            filter = null;
            filterArgs = null;
        } else {
            filter = "TAG=?" + " AND " + "SYNC" + "=" + Message.SyncState.CLEAN.ordinal();
            filterArgs = new String[]{tag};
        }

        Cursor cur = context.getContentResolver().query(DB.Messages.CONTENT_URI,
                new String[]{"_id"}, filter, filterArgs, null);
        if (cur == null || cur.getCount() <= 0) {
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Message|No Local Message found");
        } else
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Message|Number of all Messages :" + cur.getCount());
        return cur;
    }

    /**
     * A null tag leaves the selection empty, so every message row is updated. Returns the number
     * of rows the resolver changed.
     */
    public int updateMessages(Context context, ContentValues values, String tag) {
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "Message|Update Messages with TAG =" + tag);
        return context.getContentResolver().update(DB.Messages.CONTENT_URI, values, tag == null ? null : "TAG=?",
                tag == null ? null : new String[]{tag});
    }

    /**
     * Unread messages that are not in trash (a NULL tag counts as not trash), have a nonzero
     * LIFETIME or NEW_LIFETIME, and are not in the DELETED sync state (a NULL SYNC counts as not
     * deleted).
     */
    public Cursor getUnreadMessages(Context context) {

        Cursor cur;
        String msgFilter = "STATUS" + "=\"" + Message.Status.UNREAD.value()
                + "\" AND (" + "TAG" + " IS NULL" + " OR "
                + "TAG" + "!=\"" + "trash" + "\")"
                + " AND (" + "LIFETIME" + " != 0 OR " + "NEW_LIFETIME" + " != 0)" +
                " AND (" + "SYNC" + "<>\"" + Message.SyncState.DELETED.value() + "\" OR " + "SYNC" + " IS NULL)";
        String[] fields = new String[]{"_id"};
        ContentResolver cresolver = mContext.getContentResolver();
        cur = cresolver.query(DB.Messages.CONTENT_URI, fields, msgFilter, null, null);
        if (cur != null && cur.getCount() > 0) {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Message|Number of Unread Messages is " + cur.getCount());
        } else {
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Message|No Unread Messages found");
        }
        // The cursor may be null or empty, and the caller must close it.
        return cur;
    }

    /**
     * Every message except those whose sync state is PARTIAL (a NULL SYNC counts as not partial).
     */
    public Cursor getUidMessages() {
        String msgFilter = "SYNC" + "!=\"" + Message.SyncState.PARTIAL.value() + "\" OR " + "SYNC" + " IS NULL";
        // Returns local row ids together with MESSAGE_UID and MESSAGE_ID. The caller owns the
        // cursor.
        String[] fields = new String[]{"_id", "MESSAGE_UID", "MESSAGE_ID"};
        ContentResolver cresolver = mContext.getContentResolver();
        return cresolver.query(DB.Messages.CONTENT_URI, fields, msgFilter, null, null);
    }

    public void updateUidMessage(ContentValues values, String messageId) {
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "Message|Update Messages with Id =" + messageId);
        // String.valueOf turns a null messageId into the text "null", which is then matched
        // literally against MESSAGE_ID.
        mContext.getContentResolver().update(DB.Messages.CONTENT_URI, values, "MESSAGE_ID=?",
                new String[]{String.valueOf(messageId)});
    }

    public Message getOnlyNewMessageObj() {
        ContentResolver cresolver = mContext.getContentResolver();
        // Selects untagged rows with STATUS 1 whose SYNC is not DELETED or is NULL. Only the first
        // matching row becomes a Message, and the cursor is closed before returning. The result is
        // null when nothing matches.
        String filter = "TAG" + " IS NULL AND " + "STATUS" + " = 1";
        String mFilter = "(" + filter + ")" + "AND (" + "SYNC" + " != \""
                + Message.SyncState.DELETED.value() + "\"" + " OR "
                + "SYNC" + " IS NULL)";
        Cursor cursor = cresolver.query(DB.Messages.CONTENT_URI, MessageListItem.MESSAGE_QUERY_FIELDS, mFilter, null, null);
        Message msg = null;
        if (cursor != null && cursor.moveToFirst()) {
            msg = Message.fromCursor(cursor);
        }
        if (cursor != null)
            cursor.close();

        return msg;
    }

    /**
     * Returns the URI of the inserted row, or null if the insert fails.
     */
    public Uri addFullMessageVvmc(ContentValues values) {
        return mContext.getContentResolver().insert(DB.Messages.CONTENT_URI, values);
    }

    /**
     * Returns null only when the context has no content resolver. The loader uses the caller's
     * selection unchanged, with no arguments and the default sort order. The query runs only once
     * a LoaderManager starts the loader.
     */
    public CursorLoader getListMessagesAfterFilter(Context context, String messageFilter) {
        CursorLoader cursorLoader = null;
        ContentResolver cr = context.getContentResolver();
        if (cr != null)
            cursorLoader = new CursorLoader(context, DB.Messages.CONTENT_URI, MessageListItem.MESSAGE_QUERY_FIELDS, messageFilter, null, null);
        return cursorLoader;
    }
}
