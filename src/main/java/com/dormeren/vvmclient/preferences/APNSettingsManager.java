/*
 * Switches the device's preferred APN between a custom entry and the original default by writing
 * an APN row id into the telephony carriers provider's preferapn URI. The ids used for switching
 * come from shared preferences under apn_custom_id and apn_default_id. The lookup methods here
 * return ids read from the provider but store nothing themselves. insertCustomApnInDb adds the
 * custom row, getCustomApnIdFromDb finds its _id, and getDefaultApnIdFromDb reads the current
 * preferred _id. Those ids must be saved into the preferences before setCustomApn or setDefaultApn
 * writes anything.
 */
package com.dormeren.vvmclient.preferences;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

public class APNSettingsManager {

    private static final String CONTENT_TELEPHONY_CARRIERS = "content://telephony/carriers";
    private static final String CONTENT_TELEPHONY_CARRIERS_PREFERAPN = "content://telephony/carriers/preferapn";

    private static final String TAG = Logger.getTagForClass(APNSettingsManager.class);

    /**
     * Reads the stored custom id, defaulting to "" when never saved, in which case
     * setPreferApnIdInDb writes nothing.
     */
    public static void setCustomApn() {

        String customId = VVMApplication.getSharedPreferences().getString("apn_custom_id", "");
        Log.e(TAG, "set custom APN id " + customId);
        setPreferApnIdInDb(customId);
    }

    /**
     * Restores the stored default id as the preferred APN, but only when a custom id is stored and
     * differs from it.
     */
    public static void setDefaultApn() {

        String defaultId = VVMApplication.getSharedPreferences().getString("apn_default_id", "");
        // Index 2 of the stack trace is the frame that called this method, so the tag carries the
        // caller's line number rather than this one's.
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "VVMC2.1|set default APN id " + defaultId);

        String customId = VVMApplication.getSharedPreferences().getString("apn_custom_id", "");
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "VVMC2.1|custom APN id " + customId);

        // With custom "12" and default "7", 7 is written back. With custom "7" and default "7", or
        // no custom id, only the warning is logged and the provider is left unchanged. An empty
        // default with a set custom id passes here and is then dropped by setPreferApnIdInDb.
        if (customId.equals("") || customId.equals(defaultId))
            Log.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "VVMC2.1|custome id is null or equals default id");
        else
            setPreferApnIdInDb(defaultId);
    }

    private static void setPreferApnIdInDb(String ApnId) {

        // An id never stored in the preferences arrives as "" and is rejected here instead of
        // being written as the preferred apn_id.
        if (ApnId.equals("")) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|ApnId is null.");
            return ;
        }

        // Logging the preferred _id before and after the update shows whether the provider took
        // the change.
        printPreferApnIdInDb();

        Uri preferapnUri = Uri.parse(CONTENT_TELEPHONY_CARRIERS_PREFERAPN);
        ContentValues values = new ContentValues();
        values.put("apn_id", ApnId);
        // The new row id goes under the apn_id key; the returned count of updated rows is not
        // checked.
        VVMApplication.getContext().getContentResolver().update(preferapnUri, values, null, null);

        printPreferApnIdInDb();
    }

    private static void printPreferApnIdInDb() {
        Uri preferapnUri = Uri.parse(CONTENT_TELEPHONY_CARRIERS_PREFERAPN);
        Cursor preferApnCursor = VVMApplication.getContext().getContentResolver().query(preferapnUri, null, null, null, null);

        if (preferApnCursor == null) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|open preferapnUri failed");
        } else {
            if (preferApnCursor.moveToFirst() && preferApnCursor.getCount() > 0) {
                String ApnId = preferApnCursor.getString(preferApnCursor.getColumnIndex("_id"));
                Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|prefer apn_id=" + ApnId);
            }
            preferApnCursor.close();
        }
    }

    /**
     * The provider assigns the new row's _id, so it has to be fetched afterwards with
     * getCustomApnIdFromDb using the same four values.
     */
    public static void insertCustomApnInDb(String customName, String customApn, String customMcc, String customMnc) {
        Uri apnUrl = Uri.parse(CONTENT_TELEPHONY_CARRIERS);
        ContentValues values = new ContentValues();
        values.put("name", customName);
        values.put("apn", customApn);
        values.put("mcc", customMcc);
        values.put("mnc", customMnc);
        // numeric is the plain concatenation, so mcc "310" and mnc "260" give "310260".
        values.put("numeric", customMcc+customMnc);
        values.put("type", "supl");
        VVMApplication.getContext().getContentResolver().insert(apnUrl, values);
    }

    /**
     * Returns the current preferred _id, or "" when the query fails or yields no row.
     */
    public static String getDefaultApnIdFromDb() {

        String defaultApnId = "";

        Uri preferapnUri = Uri.parse(CONTENT_TELEPHONY_CARRIERS_PREFERAPN);
        Cursor preferApnCursor = VVMApplication.getContext().getContentResolver().query(preferapnUri, null, null, null, null);

        if (preferApnCursor == null) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|open preferapnUri failed");
        } else {
            if (preferApnCursor.moveToFirst() && preferApnCursor.getCount() > 0) {
                defaultApnId = preferApnCursor.getString(preferApnCursor.getColumnIndex("_id"));
            }
            preferApnCursor.close();
            // Runs only when the cursor opened; with an empty id the lookup is still made and at
            // least the column header is logged.
            printApnById(defaultApnId);
        }

        return defaultApnId;
    }

    public static String getCustomApnIdFromDb(String customName, String customApn, String customMcc, String customMnc) {

        String customId = "";

        Uri apnUrl = Uri.parse(CONTENT_TELEPHONY_CARRIERS);
        // All four values must match; when several rows match, the first row returned supplies the
        // id.
        String carrierSel = "name = ? AND apn = ? AND mcc = ? AND mnc = ? ";
        // String.valueOf keeps null values from failing the argument binding
        String[] carrierSelArgs = { String.valueOf(customName), String.valueOf(customApn),
                String.valueOf(customMcc), String.valueOf(customMnc) };
        Cursor apnCursor = VVMApplication.getContext().getContentResolver().query(apnUrl, null, carrierSel, carrierSelArgs, null);

        if (apnCursor == null) {
            Log.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|open apnCursor failed");
        } else {
            if (apnCursor.moveToFirst() && apnCursor.getCount() > 0) {
                customId = apnCursor.getString(apnCursor.getColumnIndex("_id"));
            }
            apnCursor.close();
            printApnById(customId);
        }

        return customId;
    }

    /**
     * Logs one APN row as a pipe-separated line in the column order of the header written just
     * before it.
     */
    private static void printApnById(String id) {

        Uri apnUrl = Uri.parse(CONTENT_TELEPHONY_CARRIERS);

        String carrierSel = "_id = ? ";
        String[] carrierSelArgs = { String.valueOf(id) };

        Cursor apnCursor = VVMApplication.getContext().getContentResolver().query(apnUrl, null, carrierSel, carrierSelArgs, null);

        if (apnCursor == null) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|open apnCursor failed");
        } else {
            Logger.d(TAG, "_id|name|apn|proxy|port|mmsproxy|mmsport|server|user|password|mmsc|mcc|mnc|numeric|type");
            if (apnCursor.moveToFirst() && apnCursor.getCount() > 0) {
                // the password is masked so that it never reaches the log
                Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "VVMC2.1|"
                                + apnCursor.getString(apnCursor.getColumnIndex("_id")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("name")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("apn")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("proxy")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("port")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("mmsproxy")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("mmsport")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("server")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("user")) + "|"
                                + "***" + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("mmsc")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("mcc")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("mnc")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("numeric")) + "|"
                                + apnCursor.getString(apnCursor.getColumnIndex("type"))
                );
            }
            apnCursor.close();
        }

    }


}
