/*
 * Collects shared constants: the content provider authority and the content URIs built from it,
 * the database name and version, and column-type fragments. It also holds preference keys for IMAP
 * and APN settings, separators, and integer result codes for storage and network state. The only
 * work done here is static field initialization, which reads the external storage directory and
 * parses URIs when the class loads.
 */
package com.dormeren.vvmclient.constant;

import android.net.Uri;
import android.os.Environment;

/***
 * Class to add general vvm constants
 */
public class BaseConstant {
    
    /*************************************************************************************************/
    /****************************************   Values   *****************************************/
    /*************************************************************************************************/
    
    public static final String AUTHORITY = "com.dormeren.provider.vvmclient";
    public static final String DATABASE_NAME = "SWVVM";
    public static final int DATABASE_VERSION = 5;
    
    // FieldTypes
    public static final String TEXT = " TEXT ";
    /**
     * TEXT and INTEGER carry a space on each side, so concatenating them between SQL words needs
     * no extra spacing.
     */
    public static final String INTEGER = " INTEGER ";
    
    // external storage
    public static final String EXTERNAL_STORAGE_PATH = Environment
            .getExternalStorageDirectory() + "/.sw-vvm";
    
    // IMAP and APN settings keys
    public static final String IMAP_SERVER = "imap_server";
    public static final String IMAP_PORT = "imap_port";
    public static final String IMAP_USER = "imap_user";
    public static final String IMAP_PASSWORD = "imap_password";
    public static final String IMAP_CONN = "imap_conn";
    public static final String APN_CUSTOM_ID = "apn_custom_id";
    public static final String APN_DEFAULT_ID = "apn_default_id";
    
    // Constants
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String COMMA = ",";
    public static final String SEPARATOR_TWO_POINT = ":";
    public static final String SEPARATOR_EQUAL = "=";
    public static final String SEPARATOR_SEMI_COLON = ";";
    public static final int SERVICE_STATUS_CONNECTED = 99;
    
    /**
     * MESSAGE_HAS_PATH is declared further down but is a compile-time constant, so its value is
     * inlined here. A non-constant field in its place would still be null at this point, and the
     * URI would end in the path segment null.
     */
    public static final Uri HAS_MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/"
            + BaseConstant.MESSAGE_HAS_PATH);
    
    public static final String RESET_PATH = ".reset";
    public static final Uri RESET_URI = Uri.parse("content://" + AUTHORITY + "/"
            + BaseConstant.RESET_PATH);
    
    public static final String MESSAGES_PATH = "messages";
    public static final String GREETINGS_PATH = "greetings";
    public static final String MESSAGE_HAS_PATH = "messages_has";
    
    public static final int NUMBER_PART_SMS_CONFIG_VVG = 3;
    
    /**
     * Storage codes run from 0 to 3, with 0 meaning OK, and each value is distinct.
     */
    public static final int STORAGE_OK = 0;
    public static final int STORAGE_ERROR_ALMOST_FULL = 1;
    public static final int STORAGE_ERROR_FULL = 2;
    public static final int STORAGE_ERROR_ABSENT = 3;
    
    /**
     * Network codes use 0 for OK and a distinct negative value for each other state.
     */
    public static final int NETWORK_OK = 0;
    public static final int NETWORK_ROAMING = -1;
    public static final int NETWORK_ROAMING_ALLOW_DATA = -2;
    public static final int NETWORK_UNAVAILABLE = -3;
    public static final int NETWORK_UNKNOWN_HAS_MESSAGE = -4;
    public static final int NETWORK_UNKNOWN_NO_MESSAGE = -5;
    
}
