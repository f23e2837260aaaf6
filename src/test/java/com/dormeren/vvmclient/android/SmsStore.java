package com.dormeren.vvmclient.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The phone's SMS store, the host's part under Robolectric (the system's telephony provider):
 * content://sms (the messages) and content://mms-sms (threads by address, a thread's messages).
 * A text SMS the phone receives is stored in the inbox, then broadcast to the apps.
 */
public class SmsStore extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Installs the store on this phone. */
    public static SmsStore install() {
        SmsStore store = Robolectric.buildContentProvider(SmsStore.class).create("sms").get();
        ShadowContentResolver.registerProviderInternal("mms-sms", store);
        return store;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, address TEXT UNIQUE)");
        mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT,"
                + " date INTEGER, read INTEGER DEFAULT 0)");
        return true;
    }

    /** A text SMS reaches the phone: stored in the inbox, then the SMS_RECEIVED broadcast. */
    public void receive(String from, String body) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId(from));
        values.put("address", from);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        mDb.insert("sms", null, values);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { pdu(from, body) });
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        // One SMS at a time: Robolectric's receiver objects cannot take two ordered broadcasts at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long threadId(String address) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        mDb.insertWithOnConflict("threads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor c = mDb.query("threads", new String[] { "_id" }, "address=?", new String[] { address }, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** A GSM SMS-DELIVER PDU of the text in UCS-2. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String digits = from.replaceAll("[^0-9]", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | digits.charAt(i) - '0');
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[] { 0x62, 0x21, 0x71, 0x31, 0x40, 0x00, 0x00 }, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            cursor.addRow(new Object[] { threadId(uri.getQueryParameter("recipient")) });
            return cursor;
        }
        if ("sms".equals(uri.getAuthority())) {
            return mDb.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
        }
        // A thread's messages (conversations/<thread>); LegacySms's selection has no arguments.
        return mDb.query("sms", projection, "thread_id=? AND (" + selection + ")",
                new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("sms", values, "_id=?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("sms", "_id=?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
