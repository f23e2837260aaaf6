/*
 * Drives the message provider through the app's ContentResolver under Robolectric, checking
 * insert, query, update and delete on message and greeting URIs, the defaults a bare message gets,
 * single-row item URIs, how sync state decides whether messages exist, and read-only mode after an
 * SQLite error. The DeviceStatFs shadow makes StatFs reject a missing card path as a device would.
 * JUnit builds a new instance for each test, so each test gets its own Phone, and tearDown shuts
 * it down.
 */
package com.dormeren.vvmclient.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.data.db.schema.DB;

/** The content provider other apps and the app's parts use: content://com.dormeren.provider.vvmclient. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VVMProviderTest.DeviceStatFs.class)
public class VVMProviderTest {
    private final Phone phone = new Phone();
    private final ContentResolver resolver = VVMApplication.getContext().getContentResolver();

    @After
    public void tearDown() {
        // Runs after every test, so the Phone made for that test is shut down before the next test
        // builds its own.
        phone.shutDown();
    }

    /**
     * Takes alternating name and value arguments and stores every value as a string, so
     * values("SYNC", 0) puts "0". An odd count of arguments fails on pairs[i + 1], and a name that
     * is not a String fails on the cast.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * Joins one column of every matched row with commas, in the cursor's order: two rows with
     * STATUS 1 and 0 give "1,0", and no rows give "".
     */
    private String column(Uri uri, String column, String selection) {
        try (Cursor c = resolver.query(uri, new String[] { column }, selection, null, null)) {
            StringBuilder values = new StringBuilder();
            while (c.moveToNext()) {
                values.append(values.length() == 0 ? "" : ",").append(c.getString(0));
            }
            return values.toString();
        }
    }

    @Test
    public void messagesGreetingsAndUnknownUris() {
        Uri messages = DB.Messages.CONTENT_URI;
        // The returned row URI ends in the new row's id, which the later selections pass as
        // "_id=?".
        Uri older = resolver.insert(messages, values("SENDER", "+15550000001", "DEPOSIT_DATE", 1000, "SYNC", 0));
        resolver.insert(messages, values("SENDER", "+15550000002", "DEPOSIT_DATE", 2000, "SYNC", 2));
        // The row deposited at 2000 comes back first, so the default order puts the later deposit
        // date first.
        assertEquals("+15550000002,+15550000001", column(messages, "SENDER", null));
        assertEquals(1, resolver.update(messages, values("STATUS", 0), "_id=?", new String[] { older.getLastPathSegment() }));
        // Only the older row was set to 0; the newer one got no STATUS and reads back as 1, which
        // is why the result is "1,0".
        assertEquals("1,0", column(messages, "STATUS", null));
        assertTrue(VVMProvider.hasMessages());
        assertEquals(1, resolver.delete(messages, "_id=?", new String[] { older.getLastPathSegment() }));
        // The row still left has SYNC 2, and hasMessages does not count it.
        assertFalse(VVMProvider.hasMessages());

        Uri greetings = DB.Greetings.CONTENT_URI;
        // A greeting without FILE is refused, and insert returns null instead of a URI.
        assertNull(resolver.insert(greetings, values("TYPE", 1)));
        resolver.insert(greetings, values("FILE", "file:///greetings/name.amr", "NAME", "zz", "TYPE", 1));
        resolver.insert(greetings, values("FILE", "file:///greetings/custom.amr"));
        // The greeting inserted with only FILE gets NAME default_greeting and TYPE 0, and it is
        // listed before "zz".
        assertEquals("default_greeting,zz", column(greetings, "NAME", null));
        assertEquals("0,1", column(greetings, "TYPE", null));

        Uri unknown = Uri.parse("content://" + DB.AUTHORITY + "/unknown");
        // For an unknown path, query returns null, while delete and insert throw
        // IllegalArgumentException.
        assertNull(resolver.query(unknown, null, null, null, null));
        try {
            resolver.delete(unknown, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.insert(unknown, values("NAME", "x"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void insertFillsTheMessageDefaults() {
        // Read before the insert, so the DEPOSIT_DATE filled in by the provider must be at least
        // this value.
        long before = System.currentTimeMillis();
        Uri row = resolver.insert(DB.Messages.CONTENT_URI, new ContentValues());
        try (Cursor c = resolver.query(row, null, "_id=?", new String[] { row.getLastPathSegment() }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(VVMApplication.getContext().getString(R.string.operator_anonymous_sender),
                    c.getString(c.getColumnIndex("SENDER")));
            assertEquals(-1, c.getLong(c.getColumnIndex("CONTACT_ID")));
            assertEquals("Voice-message", c.getString(c.getColumnIndex("TYPE")));
            assertEquals(0, c.getInt(c.getColumnIndex("DURATION")));
            assertTrue(c.getLong(c.getColumnIndex("DEPOSIT_DATE")) >= before);
            assertEquals(1, c.getInt(c.getColumnIndex("STATUS")));
            assertEquals(Long.MAX_VALUE, c.getLong(c.getColumnIndex("LIFETIME")));
            assertEquals(Long.MAX_VALUE, c.getLong(c.getColumnIndex("NEW_LIFETIME")));
            assertTrue(c.isNull(c.getColumnIndex("VTCTEXT")));
            assertEquals(0, c.getInt(c.getColumnIndex("VTCREQUESTING")));
        }
        Uri known = resolver.insert(DB.Messages.CONTENT_URI, values("SENDER", "+15550000001", "CONTACT_ID", 42));
        // A CONTACT_ID that is given is kept in place of the -1 default.
        assertEquals("42", column(DB.Messages.CONTENT_URI, "CONTACT_ID", "_id=" + known.getLastPathSegment()));
    }

    @Test
    public void aSingleItemUriReachesOnlyItsRow() {
        Uri messages = DB.Messages.CONTENT_URI;
        Uri first = resolver.insert(messages, values("SENDER", "+15550000001"));
        resolver.insert(messages, values("SENDER", "+15550000002"));
        assertEquals("+15550000001", column(first, "SENDER", null));
        // An item URI with no selection still changes only its own row.
        assertEquals(1, resolver.update(first, values("STATUS", 0), null, null));
        assertEquals("+15550000001", column(messages, "SENDER", "STATUS=0"));
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals("+15550000002", column(messages, "SENDER", null));
    }

    @Test
    public void aMessageWithoutSyncStateCountsAsNotDeleted() {
        // A row whose sync state is DELETED does not make hasMessages true, but a row with no SYNC
        // value does, and that row is the one unread message.
        resolver.insert(DB.Messages.CONTENT_URI, values("SENDER", "+15550000002", "SYNC", Message.SyncState.DELETED.value()));
        assertFalse(VVMProvider.hasMessages());
        resolver.insert(DB.Messages.CONTENT_URI, values("SENDER", "+15550000001"));
        assertTrue(VVMProvider.hasMessages());
        try (Cursor c = MessageDataProvider.getInstance(VVMApplication.getContext()).getUnreadMessages(VVMApplication.getContext())) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void anSqliteErrorSetsReadOnlyModeAndAGoodUpdateClearsIt() {
        resolver.insert(DB.Messages.CONTENT_URI, values("SENDER", "+15550000001"));
        // An unknown column makes update return 0 instead of throwing, and it switches read-only
        // mode on.
        assertEquals(0, resolver.update(DB.Messages.CONTENT_URI, values("NO_SUCH_COLUMN", 1), null, null));
        assertTrue(VVMApplication.readOnlyMode());
        assertEquals(1, resolver.update(DB.Messages.CONTENT_URI, values("STATUS", 0), null, null));
        assertFalse(VVMApplication.readOnlyMode());

        // With the card's folder gone, StatFs rejects it: the update stands and read-only mode stays.
        VVMApplication.readOnlyMode(true);
        File card = Environment.getExternalStorageDirectory();
        // The rename has to succeed; otherwise the card folder still exists and DeviceStatFs would
        // not reject it.
        assertTrue(card.renameTo(new File(card.getPath() + "-removed")));
        assertEquals(1, resolver.update(DB.Messages.CONTENT_URI, values("STATUS", 1), null, null));
        assertTrue(VVMApplication.readOnlyMode());
    }

    /** StatFs as on a device: a path on the card that is not there is rejected (the host has no /data for SQLite's). */
    @Implements(StatFs.class)
    public static class DeviceStatFs extends ShadowStatFs {
        @Implementation
        @Override
        protected void __constructor__(String path) {
            // Only a path under the external storage directory that does not exist is rejected;
            // every other path goes to the default shadow, so SQLite's own paths keep working.
            if (path.startsWith(Environment.getExternalStorageDirectory().getPath()) && !new File(path).exists()) {
                throw new IllegalArgumentException("Invalid path: " + path);
            }
            super.__constructor__(path);
        }
    }
}
