/*
 * An in-memory contacts provider registered under the contacts authority: install() puts it on the
 * phone, add() fills its list, and query() picks rows by the URI's first path segment
 * (phone_lookup by number, contacts by id, data/emails by id) and builds each row with row(),
 * which maps the asked columns onto a contact's fields.
 */
package com.dormeren.vvmclient.android;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * The phone's contacts (the host's part under Robolectric): a contacts provider answering what the app
 * asks of ContactsContract, a phone lookup by number, a contact's photo and its e-mail addresses.
 */
public class PhoneContacts extends ContentProvider {
    /**
     * Each contact is { id, name, number, type, photo or null, mails }, and row() reads these
     * slots by position, so their order must not change.
     */
    private final List<Object[]> mContacts = new ArrayList<>();

    /** Puts the provider on the phone. */
    public static PhoneContacts install() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with a phone number of the given type, a photo (or null) and e-mail addresses; returns its id. */
    public long add(String name, String number, int type, byte[] photo, String... mails) {
        // Ids follow insertion order from 1: the first add answers 1, the second 2.
        long id = mContacts.size() + 1;
        mContacts.add(new Object[] { id, name, number, type, photo, mails });
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] contact : mContacts) {
            String id = String.valueOf(contact[0]);
            // && binds tighter than ||, so a contact matches either a phone lookup whose number
            // PhoneNumberUtils.compare finds equal to the second segment, or contacts/<id> with
            // its id as text.
            if (path.get(0).equals("phone_lookup") && PhoneNumberUtils.compare((String) contact[2], path.get(1))
                    || path.get(0).equals("contacts") && path.get(1).equals(id)) {
                cursor.addRow(row(projection, contact, null));
            } else if (path.get(0).equals("data") && path.get(1).equals("emails") && args[0].equals(id)) {
                for (String mail : (String[]) contact[5]) {
                    cursor.addRow(row(projection, contact, mail));
                }
            }
        }
        return cursor;
    }

    private static Object[] row(String[] projection, Object[] contact, String data) {
        Object[] row = new Object[projection.length];
        // Columns the switch does not name stay null in the row.
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
            case ContactsContract.PhoneLookup._ID: case ContactsContract.PhoneLookup.LOOKUP_KEY:
                row[i] = contact[0];
                break;
            case ContactsContract.PhoneLookup.DISPLAY_NAME:
                row[i] = contact[1];
                break;
            case ContactsContract.PhoneLookup.TYPE:
                row[i] = contact[3];
                break;
            case ContactsContract.PhoneLookup.PHOTO_ID:
                // The photo id reuses the contact id, so contact 2 with a photo has PHOTO_ID 2,
                // and without one null.
                row[i] = contact[4] == null ? null : contact[0];
                break;
            case ContactsContract.CommonDataKinds.Photo.PHOTO:
                row[i] = contact[4];
                break;
            case ContactsContract.CommonDataKinds.Email.DATA:
                row[i] = data;
                break;
            }
        }
        return row;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
