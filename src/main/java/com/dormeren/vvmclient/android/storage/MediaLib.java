/*
 * Stores and manages audio entries in a media-library content-provider table, where each row holds
 * an id, the audio file's Uri string and a display label in RECORDED_TIME. createInStorage reuses
 * a row whose Uri string matches, refuses when isMediaDbFull reports the limit reached, and
 * otherwise inserts a row with a label made unique by a " (n)" suffix. fromCursor turns query rows
 * into instances, which createInStorage itself uses to scan existing labels. The delete methods
 * remove a row and then ask VVMProvider to delete the file path. getDurationByMediaID looks a row
 * up by id and measures its file through MediaFile.
 */
package com.dormeren.vvmclient.android.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.tools.GreetingFileManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.CommonUtil;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.dataprovider.VVMProvider;

/**
 * Instances come only from fromCursor and expose the row id, file Uri and label without setters.
 */
public final class MediaLib {
    @SuppressWarnings("unused")
    private static final String TAG = Logger.getTagForClass(MediaLib.class);

    /**
     * Cursor.getColumnIndex returns -1 when the column is not in the cursor's projection.
     */
    private static final int INVALID_COLUMN = -1;

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dormeren.vvmclient.medialibrary";

    /**
     * RECORDED_TIME holds a text label, so sorting by it is textual order of that label.
     */
    public static final String DEFAULT_SORT_ORDER = MediaLib.RECORDED_TIME;

    // Projection
    public static final String COLUMN_ID = BaseColumns._ID;
    /**
     * Holds Uri.toString() of the audio file; createInStorage and deleteInStorageByFile match rows
     * on this exact string.
     */
    public static final String AUDIO_DATA = "AUDIO_DATA";
    public static final String RECORDED_TIME = "RECORDED_TIME";

    /**
     * Used as the projection for every query here; it includes COLUMN_ID, which fromCursor needs
     * to return non-null.
     */
    public static final String[] MEDIALIB_QUERY_FIELDS = new String[]{
            COLUMN_ID,
            AUDIO_DATA,
            RECORDED_TIME,};

    private static GreetingFileManager mGreetingFileManager = new GreetingFileManager();
    public static final String STORAGE_FOLDER = CommonUtil.getStoragePath() + "/medialibrary";
    public static final Uri CONTENT_URI = Uri.parse("content://com.dormeren.provider.vvmclient/medialib");
    /**
     * Stored in the VVMProvider, this const specifies the media's unique identifier
     */
    private final long mKey;
    /**
     * Fields stay empty strings when the cursor lacks the matching column.
     */
    private String mAudioData = "";
    private String mRecordTime = "";

    /**
     * Private constructor preventing instantiation
     *
     * @param key The VVMProvider unique identifier for the instance being created
     */
    private MediaLib(long key) {
        mKey = key;
    }

    /**
     * Insert a new audio file in media database, if it already is in the database, this operation does nothing and
     * returns the id of the already stored.
     */
    public static long createInStorage(Uri file) {

        long id;

        // Exact string match, so the lookup finds a row only if the caller's Uri has the same
        // string form used at insertion.
        Cursor cursor = Application.getContext().getContentResolver()
                .query(CONTENT_URI, MEDIALIB_QUERY_FIELDS, AUDIO_DATA + "=?", new String[]{file.toString()}, null);
        try {
            // Only the first matching row's id is returned.
            if (cursor != null && cursor.moveToNext()) {
                int idColumnIndex = cursor.getColumnIndex(COLUMN_ID);
                id = cursor.getLong(idColumnIndex);
                return id;
            }
        } catch (Exception e) {
            // A failure during the lookup is printed and the method goes on to insert a new row.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }


        ContentValues values = new ContentValues();
        values.put(AUDIO_DATA, file.toString());
        // Return codes: an existing or new row id, -2 when the library is full, 0 when the insert
        // fails.
        if (isMediaDbFull()) {
            // The media database is full
            id = -2L;
            return id;
        } else {
            // The base label is a resource prefix followed by the file's last-modified time text.
            String timeST = VVMApplication.getContext().getResources().getString(R.string.medialib_record_time_prefix_text);
            timeST += mGreetingFileManager.getFileLastModifiedTime(file.getPath());
            // count ends one above the highest suffix among labels containing the base. With
            // labels "P t" and "P t (2)", the first sets count to 1 and the second to 3, giving "P
            // t (3)".
            int count = 0;
            Cursor cursorTime = Application.getContext().getContentResolver()
                    .query(MediaLib.CONTENT_URI, MediaLib.MEDIALIB_QUERY_FIELDS, null, null, null);
            if (cursorTime != null && cursorTime.moveToFirst()) {
                do {
                    MediaLib mediaLib = MediaLib.fromCursor(cursorTime);
                    String recordTime = mediaLib.getRecordTime();
                    if (!TextUtils.isEmpty(recordTime) && recordTime.contains(timeST)) {
                        // The repetition number sits in the trailing " (n)" suffix
                        recordTime = recordTime.endsWith(")")
                                ? recordTime.substring(recordTime.lastIndexOf('(') + 1, recordTime.length() - 1) : "0";
                        // Uses the number between the last parentheses, e.g. "X (2)" gives 2, and a
                        // label without a suffix counts as 0, so "X" alone gives "X (1)".
                        int recordTimeNumb = Integer.parseInt(recordTime);
                        // Keeping the maximum means gaps are not refilled: after "(2)" alone the
                        // next label is "(3)".
                        if (recordTimeNumb >= count) {
                            count = recordTimeNumb + 1;
                        }
                    }
                } while (cursorTime.moveToNext());
            }
            // The scan cursor is closed before the insert; it is not covered by a finally block.
            if (cursorTime != null) {
                cursorTime.close();
            }
            // A count of 0 means no existing label contained the base, so the first copy carries
            // no suffix.
            if (count > 0) {
                timeST += " (" + count + ")";
            }
            values.put(MediaLib.RECORDED_TIME, timeST);
            Uri inserted = VVMApplication.getContext().getContentResolver().insert(CONTENT_URI, values);

            if (inserted == null) {
                if (Application.DEBUG) {
                    Logger.w(TAG, "Problem to store Audio File");
                }
                id = 0L;
            } else {
                // The provider's returned Uri ends with the new row id, which is parsed here.
                id = Long.parseLong(inserted.getLastPathSegment());
            }
        }
        return id;
    }

    /**
     * Deletes the current 'MediaLib' object from the the data storage.
     * <p/>
     * This method returns a boolean indicating whether the object
     * could effectively be deleted.
     *
     * @return The success status of the operation 'true' means that the MediaLib
     * object is deleted, 'false' otherwise.
     */
    public boolean deleteInStorage() {
        boolean success = true;
        // The file is deleted only when exactly one row was removed; any other count returns false
        // and leaves the file.
        if (1 == VVMApplication.getContext().getContentResolver().delete(CONTENT_URI, COLUMN_ID + " = " + mKey, null)) {
            VVMProvider.deleteStorageFile(getFile().getPath());
            Logger.d("Message|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "The File with path =" + getFile().getPath() + " is deleted");
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Same rule as deleteInStorage, but the row is matched by its audio Uri string instead of its
     * id.
     */
    public static boolean deleteInStorageByFile(Uri audioUri) {
        boolean success = true;
        if (1 == VVMApplication.getContext().getContentResolver().delete(CONTENT_URI, AUDIO_DATA + "=?", new String[]{audioUri.toString()})) {
            VVMProvider.deleteStorageFile(audioUri.getPath());
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Factory method to allow instantiation of MediaLib objects
     *
     * @param cursor The cursor to 'parse' the MediaLib details from
     * @return MediaLib instance corresponding to the data provided by
     * the 'cursor' or 'null' if the 'cursor' Object is spoiled
     */
    public static MediaLib fromCursor(Cursor cursor) {
        // Reads the cursor's current row, so the caller must position it first; returns null when
        // the cursor is closed or has no _id column.
        MediaLib mediaLib;

        if (cursor.isClosed()) {
            mediaLib = null;
        } else {
            // Retrieve VVMProvider id
            int idColumnIndex = cursor.getColumnIndex(COLUMN_ID);
            if (INVALID_COLUMN == idColumnIndex) {
                // Not in the requested columns
                mediaLib = null;
            } else {
                mediaLib = new MediaLib(cursor.getLong(idColumnIndex));
                int index;

                index = cursor.getColumnIndex(AUDIO_DATA);
                if (INVALID_COLUMN != index) {
                    mediaLib.mAudioData = cursor.getString(index);
                }

                index = cursor.getColumnIndex(RECORDED_TIME);

                if (INVALID_COLUMN != index) {
                    mediaLib.mRecordTime = cursor.getString(index);
                }
            }
        }
        return mediaLib;
    }

    /**
     * Returns 0 when there is no cursor, no matching row, or any exception while reading the file.
     */
    public static long getDurationByMediaID(long mediaID) {
        long duration = 0;
        MediaLib mediaInLib;
        MediaFile media;
        Cursor cursor = Application.getContext().
                getContentResolver().query(CONTENT_URI, MediaLib.MEDIALIB_QUERY_FIELDS, COLUMN_ID + " = " + mediaID, null, null);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|" + "Trying to get Duration of mediaID =" + mediaID);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Not null here because the projection includes COLUMN_ID and the cursor was
                    // just moved onto a row.
                    mediaInLib = MediaLib.fromCursor(cursor);
                    media = new MediaFile(mediaInLib.getFile());
                    duration = media.getDuration();
                    Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|" + "The duration of Media ID =" + mediaID + " is " + duration);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|" + "Error to Get duration" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return duration;
    }

    public Uri getFile() {
        // Parses back the string that createInStorage stored from Uri.toString().
        return Uri.parse(mAudioData);
    }

    /**
     * Getter for the read-only field 'VVMProvider ID'
     *
     * @return The instance's 'VVMProvider ID'
     */
    public long getKey() {
        return mKey;
    }

    public String getRecordTime() {
        return mRecordTime;
    }

    /**
     * Compares the total row count with an integer resource limit and, as a side effect, shows a
     * toast when the limit is reached.
     */
    public static boolean isMediaDbFull() {
        Cursor liste_cursor = Application.getContext().getContentResolver().query(CONTENT_URI,
                MEDIALIB_QUERY_FIELDS, null, null, null);
        boolean result;
        try {
            // An empty table fails moveToNext and counts as not full without reading the limit.
            if (liste_cursor != null && liste_cursor.moveToNext()) {
                // getCount covers all rows whatever the cursor position, so the earlier moveToNext
                // does not affect the count.
                if (liste_cursor.getCount() >= VVMApplication.getContext().getResources().getInteger(R.attr.operator_ctdg_media_num_max)) {
                    ToastManager.getInstance().shortToast(Application.getContext(), R.string.general_greeting_media_lib_full_err_text);
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
            return result;
        } catch (Exception e) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|" + "Error when we try to get the status of Media DB " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (liste_cursor != null) {
                liste_cursor.close();
            }
        }
        // Reached only when an exception was caught, so errors report the library as not full.
        return false;
    }
}
