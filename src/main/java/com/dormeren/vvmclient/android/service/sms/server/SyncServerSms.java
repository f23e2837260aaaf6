/*
 * Parses a server SYNC text message into an event type, message type, sender and length. Like the
 * STATUS parser, the constructor splits the raw text on ':' into at most three parts and then
 * splits the third on ';' into key=value entries. It resolves keys through its own read-only
 * sStatusParameters table and translates ev and t values through SMSDataUtil lookup maps. Parsing
 * happens once in the constructor, and the getters only return the stored fields.
 */
package com.dormeren.vvmclient.android.service.sms.server;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.SMSDataUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SyncServerSms extends ServerSms {

    private static final long serialVersionUID = -1100495227355308744L;

    private static final String TAG = Logger.getTagForClass(SyncServerSms.class);
    private EventType type;
    private MessageType message_type;
    /**
     * Starts as an empty string, so a message with no s entry yields "", while an s entry with an
     * empty value yields the anonymous-sender label.
     */
    private String message_sender = "";
    private int message_length;
    /**
     * Filled once in the static initializer and wrapped unmodifiable, so every instance reads the
     * same table.
     */
    private static Map<String, StatusParameter> sStatusParameters;

    private enum StatusParameter {
        /**
         * id, c and dt are recognised keys but have no case in the constructor, so their values
         * are dropped.
         */
        ev, id, c, t, s, dt, l
    }

    /**
     * Initialize the static table of sStatusParameters, only once
     */
    static {
        Map<String, StatusParameter> mStatusParameters = new HashMap<String, StatusParameter>();
        mStatusParameters.put("ev", StatusParameter.ev);
        mStatusParameters.put("id", StatusParameter.id);
        mStatusParameters.put("c", StatusParameter.c);
        mStatusParameters.put("t", StatusParameter.t);
        mStatusParameters.put("s", StatusParameter.s);
        mStatusParameters.put("dt", StatusParameter.dt);
        mStatusParameters.put("l", StatusParameter.l);
        sStatusParameters = Collections.unmodifiableMap(mStatusParameters);
    }

    /**
     * All possible event type values
     */
    public enum EventType {
        NEWMESSAGE, MAILBOXUPDATE, GREETINGSUPDATE
    }

    /**
     * All possible message type values
     */
    public enum MessageType {
        VOICE, VIDEO, FAX, INFOTAINMENT, ECC
    }

    public SyncServerSms(String incoming_sms) {
        super(incoming_sms);

        String[] mElements = incoming_sms.split(":", 3);

        String[] incoming_params = mElements[2].split(";");

        for (int i = 0; i < incoming_params.length; i++) {
            // Entries without '=' or with unknown keys are skipped, and a repeated key overwrites
            // the earlier value. The exception is an ev or t value missing from its lookup map,
            // which keeps the previous value, null if none.
            String[] keyvalue = incoming_params[i].split("=", 2);
            if (keyvalue.length == 2) {
                if (sStatusParameters.containsKey(keyvalue[0])) {
                    switch (sStatusParameters.get(keyvalue[0])) {
                        case ev:
                            if (SMSDataUtil.mEventTypeSyncServerMap.containsKey(keyvalue[1])) {
                                type = SMSDataUtil.mEventTypeSyncServerMap.get(keyvalue[1]);
                            } else {
                                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                        + "|Unkown event type: " + keyvalue[1]);
                            }
                            break;
                        case t:
                            if (SMSDataUtil.mMessageTypeSyncServerMap.containsKey(keyvalue[1])) {
                                message_type = SMSDataUtil.mMessageTypeSyncServerMap.get(keyvalue[1]);
                            } else {
                                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "SMS_MT"
                                        + "|Unkown message type: " + keyvalue[1]);
                            }
                            break;
                        case s:
                            if ("".equals(keyvalue[1])) { // no sender given: use the anonymous sender label
                                // The label is read through VVMApplication.getContext(), so this
                                // path needs the application context at parse time.
                                message_sender = VVMApplication.getContext().getString(
                                        R.string.operator_anonymous_sender);
                            } else {
                                message_sender = keyvalue[1];
                            }
                            break;
                        case l:
                            // message_length stays 0 when the message has no l entry.
                            message_length = Integer.parseInt(keyvalue[1]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public EventType getType() {
        return type;
    }

    public MessageType getMessageType() {
        return message_type;
    }

    public String getMessageSender() {
        return message_sender;
    }

    public int getMessageLength() {
        return message_length;
    }
}
