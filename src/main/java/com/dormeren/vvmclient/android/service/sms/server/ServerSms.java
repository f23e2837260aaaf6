package com.dormeren.vvmclient.android.service.sms.server;

import com.dormeren.vvmclient.android.util.Logger;

import java.io.Serializable;

/**
 * This class represents the generic SMS sent by the server. The specific SMS (i.e. Status or Sync)
 * must extend this class.
 */
public class ServerSms implements Serializable {

    private static final long serialVersionUID = 896850713920341218L;
    private static final String TAG = Logger.getTagForClass(ServerSms.class);

    public static final String SMSMESSAGE = "com.dormeren.vvmclient.SmsMessage";

    private final String mOrigSms;

    private static final String STATUS_SMS_SERVER = "STATUS";
    private static final String SYNC_SMS_SERVER = "SYNC";

    protected ServerSms(String orig_sms) {
        mOrigSms = orig_sms;
    }

    /**
     * This factory method is used to create the specific SMS received from server (i.e. Status or
     * Sync) depending on the incoming sms.
     *
     * @param incoming_sms the incoming SMS
     * @return the SMS depending on the type (status or sync), or null if the type is unknown
     */
    public static ServerSms createSMS(String incoming_sms) {
        // Limit 3 keeps any ':' inside the parameter list in the third element, so
        // "X:STATUS:srv=a:1" gives ["X", "STATUS", "srv=a:1"]. Input with no ':' has no second
        // element and throws here.
        String[] mElements = incoming_sms.split(":", 3);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                + "|Original SMS element :" + mElements[1]);
        ServerSms sms;
        // The match is case sensitive. Each subclass parses the third element itself.
        if (mElements[1].equals(STATUS_SMS_SERVER)) {
            sms = new StatusServerSms(incoming_sms);
        } else if (mElements[1].equals(SYNC_SMS_SERVER)) {
            sms = new SyncServerSms(incoming_sms);
        } else {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                    + "|Incorrect SMS type " + mElements[1] + ", ignoring");
            // Unknown types give null, so callers must check before use.
            sms = null;
        }
        return sms;
    }

    public String getOrigSms() {
        return mOrigSms;
    }
}
