/*
 * Fills the messages content provider with random mock voicemail rows. wipeAndNewData deletes
 * every row and then inserts MOCK_MSG_COUNT rows, each built by fillData from the random helpers
 * for sender, media, type, date and tag. VVMLooper calls setParams after each service connection.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.ContentValues;
import android.net.Uri;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.data.db.schema.DB;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Helps debugging, testing.
 *
 */
public class VVMDebug {
    private static final boolean ENABLE_MOCKUP = false;
    private static final boolean MOCK_ALLOW_NO_MEDIA = true;
    private static final int MOCK_MSG_COUNT = 10;
    /**
     * One unseeded Random is shared by all helpers, so each run produces different data.
     */
    private static Random mRandomizer = new Random();

    static void setParams() {
    }

    /**
     * Deleting first means the table ends up holding only the 10 new rows.
     */
    private static void wipeAndNewData() {
        resetData();
        for (int i = 0 ; i < MOCK_MSG_COUNT ; i++) {
            fillData();
        }
    }

    private static String getRandomName() {
        String [] arrayName = {
                "0100000001",
                "0100000002",
                "0100000003",
                "+910000000004",
                "Jane Sample",
                "Anonymous",
                "0100000000"
        };
        // nextInt(length) returns 0 to length - 1, so each entry is equally likely.
        return arrayName[mRandomizer.nextInt(arrayName.length)];
    }

    private static String getRandomMedia() {
        String s = null;
        final int mediaId;
        try {
            // Reflects over the generated R.raw class; each public static int field there is a raw
            // resource id.
            final Field[] raws = Class.forName(R.class.getName() + "$raw").getFields();
            
            // the index may fall past the end, which yields a message without media
            mediaId = raws[mRandomizer.nextInt(raws.length + 1)].getInt(null);
        } catch (final Exception e) {
            // An index equal to raws.length throws ArrayIndexOutOfBoundsException and ends here
            // with null. With 4 raw files, 1 pick in 5 has no media. Any reflection failure also
            // returns null.
            return s;
        }
        s = Application.getResourceUri(mediaId).toString();
        return s;
    }

    private static String getRandomType() {
        Message.Type[] arrayTypes = Message.Type.values();
        return arrayTypes[mRandomizer.nextInt(arrayTypes.length)].toString();
    }

    private static Long getRandomDate() {
        // 604,800,000 ms fits in an int, so the cast keeps the value, and the date falls within
        // the last week up to now.
        long week = 7 * 24 * 60 * 60 * 1000;
        return System.currentTimeMillis() - mRandomizer.nextInt((int) week);
    }

    private static String getRandomTag() {
        String [] arrayTags = {
                null,
                "trash",
                "favorites",
        };
        // Null is one of three choices, so about a third of the rows get no tag.
        return arrayTags[mRandomizer.nextInt(arrayTags.length)];
    }

    private static Uri fillData() {
        ContentValues values = new ContentValues();
        // 130 random bits written in base 32 give at most 26 characters, since each digit holds 5
        // bits.
        values.put("MESSAGE_ID", new BigInteger(130, new SecureRandom()).toString(32));
        values.put("SENDER", getRandomName());
        // Duration is 1 to 40; STATUS below is 0 or 1.
        values.put("DURATION", mRandomizer.nextInt(40) + 1);
        Long date = getRandomDate();
        values.put("DEPOSIT_DATE", date);
        values.put("STATUS", mRandomizer.nextInt(2));
        values.put("FILE", getRandomMedia());
        values.put("TYPE", getRandomType());
        values.put("TAG", getRandomTag());
        // The 15L keeps the arithmetic in long: 25 days is 2,160,000,000 ms, which would overflow
        // an int.
        values.put("NEW_LIFETIME", date + 15L * 24 * 60 * 60 * 1000);
        values.put("LIFETIME", date + 25L * 24 * 60 * 60 * 1000);
        values.put("SYNC", 0);

        return VVMApplication.getContext().getContentResolver().insert(DB.Messages.CONTENT_URI, values);
    }

    private static void resetData() {
        // The selection "1" is true for every row, so all messages are deleted.
        VVMApplication.getContext().getContentResolver().delete(DB.Messages.CONTENT_URI,
                "1",
                null);
    }
}
