package com.dormeren.vvmclient.android;

import java.io.File;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.MessageListItem;
import com.dormeren.vvmclient.data.db.schema.DB;

/**
 * Voicemails as a sync leaves them on the phone: the audio file on external storage (its length known
 * to the phone's media player) and the message row in the app's provider.
 */
public final class Voicemails {
    private static int sCount;

    /** Stores a voicemail of the given length from sender; columns adds or replaces row values. Returns its key. */
    public static long deposit(String sender, int seconds, Object... columns) {
        File file = new File(DB.Messages.STORAGE_FOLDER, "vm" + (++sCount) + ".amr");
        file.getParentFile().mkdirs();
        HostAudio.writeAmr(file, seconds * 1000L);
        String uri = Uri.fromFile(file).toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        ContentValues values = new ContentValues();
        values.put(DB.Messages.MESSAGE_UID, sCount);
        values.put(DB.Messages.SENDER, sender);
        values.put(DB.Messages.FILE, uri);
        values.put(DB.Messages.DEPOSIT_DATE, 1700000000000L + sCount * 60000L);
        values.put(DB.Messages.SYNCHRONIZATION, Message.SyncState.CLEAN.value());
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], columns[i + 1] == null ? null : String.valueOf(columns[i + 1]));
        }
        return ContentUris.parseId(resolver().insert(DB.Messages.CONTENT_URI, values));
    }

    /** The message as the app reads it from its provider. */
    public static Message load(long key) {
        try (Cursor cursor = resolver().query(DB.Messages.CONTENT_URI, MessageListItem.MESSAGE_QUERY_FIELDS,
                "_id = ?", new String[] { String.valueOf(key) }, null)) {
            cursor.moveToFirst();
            return Message.fromCursor(cursor);
        }
    }

    /** The message's row in the provider. */
    public static ContentValues row(long key) {
        try (Cursor cursor = resolver().query(DB.Messages.CONTENT_URI, null, "_id = ?",
                new String[] { String.valueOf(key) }, null)) {
            ContentValues values = new ContentValues();
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            }
            return values;
        }
    }

    private static ContentResolver resolver() {
        return VVMApplication.getContext().getContentResolver();
    }
}
