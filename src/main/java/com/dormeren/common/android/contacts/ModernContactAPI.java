/*
 * Looks up a phone number in the Android contacts provider and builds a ContactWrapper from the
 * first matching row: identifier, display name, number-type label, every email stored for that
 * contact, and the photo decoded with shared bitmap options. A number with no match yields the
 * unmatched wrapper instead. The constructor only prepares the static options getContact reads, so
 * they take effect once an instance exists, as the static field in ContactCache creates.
 */
package com.dormeren.common.android.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.gci.android.visualvm.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;

public class ModernContactAPI {
    private static final String TAG = Logger.getTagForClass(ModernContactAPI.class);
    private ContentResolver cr;

    /**
     * Static and shared by every instance; each constructor call replaces it with fresh options
     * sized from the contact_picture_size dimension.
     */
    private static BitmapFactory.Options imgOptions;

    public ModernContactAPI() {
        imgOptions = new BitmapFactory.Options();
        // getDimension gives pixels as a float, which the cast truncates, e.g. 64.8 becomes 64.
        int imageSize = (int) (VVMApplication.getContext().getResources()
                .getDimension(R.dimen.contact_picture_size));
        imgOptions.outHeight = imageSize;
        imgOptions.outWidth = imageSize;
        imgOptions.inPurgeable = true;
    }

    /**
     * Runs blocking content queries on the calling thread and never returns null: either a filled
     * wrapper or the unmatched one.
     */
    public static ContactWrapper getContact(Context context, String phoneNumber) {

        String[] projection = new String[] {
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.LOOKUP_KEY,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.TYPE,
                ContactsContract.PhoneLookup.PHOTO_ID,
        };

        // Encoding keeps characters such as '+' or '#' in the number from being read as URI syntax
        // when appended as a path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor nameCursor = context.getContentResolver().query(uri, projection, null, null, null);
        ContactWrapper contact = null;

        // Only the first matching row is used, so a number shared by several contacts resolves to
        // whichever the provider lists first; a null or empty cursor falls through to the
        // unmatched branch.
        if (nameCursor != null && nameCursor.moveToFirst()) {
            contact = new ContactWrapper();
            long id = nameCursor.getLong(nameCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));

            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Message|contact found for number " + phoneNumber + ", ID id set to " + id);
            contact.setId(id);
            contact.setPhone(phoneNumber);
            contact.setDisplayName(nameCursor
                    .getString(nameCursor
                            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));

            // The numeric TYPE column becomes a readable label taken from the system resources
            // rather than this app's.
            int type = nameCursor.getInt(nameCursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
            String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(Resources.getSystem(),
                    type, null).toString();
            contact.setType(label);

            // photo
            Uri pictureUri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_URI, Uri.encode(Long.toString(id)));
            // Opened before the name cursor is closed; the stream is null when the contact has no
            // photo, which leaves the image null below.
            InputStream photoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), pictureUri);
            nameCursor.close();

            // mails
            Cursor mailCursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] {
                        ContactsContract.CommonDataKinds.Email.DATA
                    },
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[] {
                        Long.toString(id)
                    }, null);
            // Every email row for the contact id is appended in order; with no rows addMail is
            // never called, so getMail stays null rather than empty.
            if (mailCursor != null) {
                mailCursor.moveToFirst();
                if (!mailCursor.isAfterLast()) {
                    // Wind to first record
                    if (mailCursor.moveToFirst()) {
                        while (!mailCursor.isAfterLast()) {
                            String emailContact = mailCursor.getString(mailCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                                    "Message| (Email = " + emailContact + ", phoneNumber = " + phoneNumber
                                            + ")");
                            contact.addMail(emailContact);
                            mailCursor.moveToNext();
                        }
                    }
                    mailCursor.close();
                }
            }
            try {
                // A stream reporting no available bytes, or one BitmapFactory cannot decode,
                // leaves the image null.
                if (photoInputStream != null && photoInputStream.available() > 0) {
                    Bitmap bmp = BitmapFactory.decodeStream(photoInputStream, null, imgOptions);
                    if (bmp == null) {
                        contact.setImage(null);
                    } else {
                        contact.setImage(bmp);
                    }
                } else {
                    contact.setImage(null);
                }
            } catch (IOException ex) {
                Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "Message|error exract contact image : " + ex.getMessage());
                contact.setImage(null);
            } finally {
                // Closed in finally so the stream is released on the decoded, empty and error
                // paths alike.
                if (photoInputStream != null) {
                    try {
                        photoInputStream.close();
                    } catch (IOException ex) {
                        // The image is already read, or left null
                    }
                }
            }
            if (mailCursor != null) {
                mailCursor.close();
            }
            if (nameCursor != null) {
                nameCursor.close();
            }

        } else {
            if (nameCursor != null) {
                nameCursor.close();
            }
            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Message|No Contact found with number :" + phoneNumber);
            // The unmatched wrapper shows the number itself as the name, or the anonymous name
            // when the number equals the operator's anonymous-sender string.
            contact = ContactWrapper.getUnmatchedContact(phoneNumber);
        }
        return contact;
    }

    public String getAPIContactPhoneNumberParam() {
        return "phone";
    }

    /**
     * Returns a fixed MIME type string for a single contact item; like the phone parameter name
     * above, it reads no fields.
     */
    public String getAPIContactItemType() {
        return "vnd.android.cursor.item/contact";
    }
}
