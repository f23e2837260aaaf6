/*
 * Defines the pipe separator and the category labels that prefix log messages, as in "Device_Info|
 * Model: ..." written by SwVvmSettingsLog.
 */
package com.dormeren.vvmclient.constant;

public class LoggerConstant {

    /** log start point separator*/
    public static final String SEPARATOR_LOG = "|";

    /** Log category */
    public static final String SMS_MT = "SMS_MT";
    public static final String NUT = "NUT";
    public static final String IMAP = "IMAP";
    public static final String PIN_CODE = "PIN_CODE";
    public static final String NOTIFICATION = "NOTIFICATION";
    public static final String SETTINGS = "Settings";
    public static final String DEVICE = "Device_Info";
    public static final String MESSAGE = "Message";
    public static final String GREETING = "Greeting";
    /**
     * APPLICATION prefixes every line of printVvmSettingsLog, and DEVICE prefixes every line of
     * printSystemSettingsLog.
     */
    public static final String APPLICATION = "VVMC2.1";
    public static final String Client_Activation = "Client_Activation";

}
