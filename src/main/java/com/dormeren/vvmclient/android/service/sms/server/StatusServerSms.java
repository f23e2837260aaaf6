/*
 * Parses the parameter part of a server STATUS text message into typed provisioning fields. The
 * constructor splits the raw text on ':' into at most three parts and splits the third part on ';'
 * into key=value entries. It maps each key through SMSDataUtil.sStatusParameters and stores the
 * value in the matching field, and the getters only read those fields. All parsing happens once,
 * at construction, so a field the message never sets keeps its Java default: null for strings and
 * status, 0 for ints.
 */
package com.dormeren.vvmclient.android.service.sms.server;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.SMSDataUtil;

public class StatusServerSms extends ServerSms {

    /**
     * The class is Serializable through ServerSms, so changing this constant makes instances
     * serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 6560093162411974887L;
    private static final String TAG = Logger.getTagForClass(StatusServerSms.class);
    /**
     * Stays null when no st entry appears or when each st value is missing from
     * SMSDataUtil.mStatusUserSyncServerMap.
     */
    private SubscribingStatus.ProvisioningStatus status;
    private String imap_server;
    private int return_code;
    private String imap_username;
    private String imap_pw;
    private int imap_port;
    private String destination_number;
    private int max_greeting_length;
    private int max_vs_length;
    private int min_tui_pw_length;
    private int max_tui_pw_length;
    private String vtc;
    private String vt;


    public StatusServerSms(String incoming_sms) {
        super(incoming_sms);

        // The limit of 3 keeps any further ':' inside the parameter part; for
        // "x:STATUS:srv=h:1;rc=0" the parts are "x", "STATUS" and "srv=h:1;rc=0", so the server
        // value stays "h:1".
        String[] mElements = incoming_sms.split(":", 3);

        String[] incoming_params = mElements[2].split(";");

        for (int i = 0; i < incoming_params.length; i++) {
            // The limit of 2 splits only at the first '=', so a value may itself contain '='. An
            // entry with no '=' yields one element and is skipped, and keys not in
            // sStatusParameters are ignored. Entries are handled left to right, so a repeated key
            // overwrites the earlier value.
            String[] keyvalue = incoming_params[i].split("=", 2);
            if (keyvalue.length == 2) {
                if (SMSDataUtil.sStatusParameters.containsKey(keyvalue[0])) {
                    switch (SMSDataUtil.sStatusParameters.get(keyvalue[0])) {
                        case st:
                            // An unrecognised state leaves status as it was, null if no earlier st
                            // entry set it; the info log after this if/else runs in both branches.
                            if (SMSDataUtil.mStatusUserSyncServerMap.containsKey(keyvalue[1])) {
                                status = SMSDataUtil.mStatusUserSyncServerMap.get(keyvalue[1]);
                                // Index 0 of the stack trace is getStackTrace itself and index 1
                                // is this constructor, so index 2 normally gives the line number
                                // in the caller, not here.
                                Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                        + "|Information Sended By VVG status =" + status);
                            } else {
                                Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                        + "|Unknown provisioning state: " + keyvalue[1]);
                            }
                            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                    + "|Update provisioning state: " + keyvalue[1]);
                            break;

                        case rc:
                            // Defaults to 0 when no rc entry exists, which isSuccessful reads as
                            // success.
                            return_code = Integer.parseInt(keyvalue[1]);
                            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                    + "|Information Sended By VVG Return code :" + return_code);
                            break;
                        case srv:
                            imap_server = keyvalue[1];
                            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                    + "|Information Sended by VVG IMAP Server =" + imap_server);
                            break;
                        case dn:
                            destination_number = keyvalue[1];
                            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                    + "|Information Sended by VVG Destination Number ="
                                    + destination_number);
                            break;
                        case ipt:
                            try {
                                // A non-numeric port is logged and leaves imap_port at its
                                // previous value, 0 if none was set.
                                imap_port = Integer.parseInt(keyvalue[1]);
                                Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                        + "|Information Sended by VVG IMAP Port :" + imap_port);
                            } catch (NumberFormatException e) {
                                Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                        + "|Unable to parse IMAP Port :" + e.getMessage());
                            }
                            break;
                        case u:
                            imap_username = keyvalue[1];
                            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                    + "|Information Sended by VVG IMAP USERNAME :" + imap_username);
                            break;
                        case pw:
                            imap_pw = keyvalue[1];
                            // Only the fact that a password arrived is logged, never its value.
                            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                                    "SMS_MT|Information Sended By VVG IMAP Password received");
                            break;
                        case g_len:
                            try {
                                max_greeting_length = Integer.parseInt(keyvalue[1]);
                                Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                        + "|Information Sended By VVG Max Greeting Length :"
                                        + max_greeting_length);
                            } catch (NumberFormatException e) {
                                Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|" + e.getMessage());
                            }
                            break;
                        case vs_len:
                            try {
                                max_vs_length = Integer.parseInt(keyvalue[1]);
                                // Unlike the other fields, this debug log is also gated on
                                // Application.DEBUG and puts SMS_MT in the tag rather than in the
                                // message.
                                if (Application.DEBUG)
                                    Logger.d("SMS_MT|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                                            "Information Sended By VVG Max VS Length :"
                                            + max_vs_length);
                            } catch (NumberFormatException e) {
                                Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT|" + e.getMessage());
                            }
                            break;
                        case pw_len:
                            // Expects "min-max"; for example "4-8" gives min 4 and max 8. A value
                            // without '-' such as "6" yields one element and leaves both lengths
                            // unchanged.
                            String[] lengths = keyvalue[1].split("-", 2);
                            if (lengths.length == 2) {
                                try {
                                    // min is assigned before max is parsed, so "4-x" sets min to 4
                                    // and leaves max at its previous value.
                                    min_tui_pw_length = Integer.parseInt(lengths[0]);
                                    max_tui_pw_length = Integer.parseInt(lengths[1]);
                                    Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                            + "|Information Sended By VVG Length Password min ="
                                            + min_tui_pw_length +
                                            " and max =" + max_tui_pw_length);
                                } catch (NumberFormatException e) {
                                    Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                            + "|Information Sended By VVG Enable to parse the Length of Password :"
                                            + e.getMessage());
                                }
                            }
                            break;
                        // vtc and vt are stored verbatim, with no logging or validation.
                        case vtc:
                            vtc = keyvalue[1];
                            break;
                        case vt:
                            vt = keyvalue[1];
                            break;
                        // Any key mapped in sStatusParameters that has no case above ends here,
                        // and its value is dropped.
                        default:
                            break;
                    }
                }
            }
        }
    }

    public SubscribingStatus.ProvisioningStatus getStatus() {
        return status;
    }

    public int getReturnCode() {
        return return_code;
    }

    /**
     * True whenever rc was 0 or absent, since return_code keeps its default 0 when no rc entry was
     * parsed.
     */
    public boolean isSuccessful() {
        return return_code == 0;
    }

    public String getImapServer() {
        return imap_server;
    }

    public String getImapUsername() {
        return imap_username;
    }

    /**
     * Returns the raw password value from the pw entry, or null when the message had none.
     */
    public String getImapPW() {
        return imap_pw;
    }

    public int getImapPort() {
        return imap_port;
    }

    public String getDestinationNumber() {
        return destination_number;
    }

    public int getMaxGreetingLength() {
        return max_greeting_length;
    }

    public int getMaxVSLength() {
        return max_vs_length;
    }

    /**
     * Both lengths stay 0 unless a pw_len entry in "min-max" form was parsed.
     */
    public int getMinTUIPWLength() {
        return min_tui_pw_length;
    }

    public int getMaxTUIPWLength() {
        return max_tui_pw_length;
    }

    public String getVtc() {
        return vtc;
    }

    public String getVt() {
        return vt;
    }
}
