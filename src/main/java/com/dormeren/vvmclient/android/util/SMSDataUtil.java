/*
 * Holds static lookup tables that turn short string codes into enum constants. Event codes and
 * message-type letters map to SyncServerSms enums, status letters map to
 * SubscribingStatus.ProvisioningStatus, and parameter names map to StatusParameter. Every table is
 * filled by a static initializer when the class loads, so lookups need no setup call. The first
 * three maps are plain public HashMaps that callers can still change, while sStatusParameters is
 * wrapped read-only. Lookups are case-sensitive, and a code missing from a table makes get return
 * null, so callers must handle that result.
 */
package com.dormeren.vvmclient.android.util;

import com.dormeren.vvmclient.android.service.sms.server.SyncServerSms;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SMSDataUtil {

    /**
     * Set sms event type pair
     **/
    public static final Map<String, SyncServerSms.EventType> mEventTypeSyncServerMap =
            new HashMap<String, SyncServerSms.EventType>();

    static {
        // HashMap keys compare with equals, so get("MBU") yields MAILBOXUPDATE while get("mbu")
        // yields null.
        mEventTypeSyncServerMap.put("NM", SyncServerSms.EventType.NEWMESSAGE);
        mEventTypeSyncServerMap.put("MBU", SyncServerSms.EventType.MAILBOXUPDATE);
        mEventTypeSyncServerMap.put("GU", SyncServerSms.EventType.GREETINGSUPDATE);
    }

    private static final String NEW_MESSAGE_EVENT = "NM";
    private static final String MMAILBOXUPDATE_EVENT = "MBU";
    private static final String GREETINGSUPDATE_EVENT = "GU";

    private static final String VOICE_MESSSAGE_TYPE = "v";
    private static final String VIDEO_MESSAGE_TYPE = "o";
    private static final String FAX_MESSAGE_TYPE = "f";
    private static final String INFOTAINMENT_MESSAGE_TYPE = "i";
    private static final String ECC_MESSAGE_TYPE = "e";

    /**
     * Set message type pair
     **/
    public static final Map<String, SyncServerSms.MessageType> mMessageTypeSyncServerMap =
            new HashMap<String, SyncServerSms.MessageType>();

    static {
        // Keys are the one-letter constants above, so changing a constant changes the code
        // accepted here; for example get("o") yields VIDEO.
        mMessageTypeSyncServerMap.put(VOICE_MESSSAGE_TYPE, SyncServerSms.MessageType.VOICE);
        mMessageTypeSyncServerMap.put(VIDEO_MESSAGE_TYPE, SyncServerSms.MessageType.VIDEO);
        mMessageTypeSyncServerMap.put(FAX_MESSAGE_TYPE, SyncServerSms.MessageType.FAX);
        mMessageTypeSyncServerMap.put(INFOTAINMENT_MESSAGE_TYPE, SyncServerSms.MessageType.INFOTAINMENT);
        mMessageTypeSyncServerMap.put(ECC_MESSAGE_TYPE, SyncServerSms.MessageType.ECC);
    }

    /**
     * Set user status pair
     **/
    private static final String NEW_STATUS = "N";
    private static final String READY_STATUS = "R";
    private static final String PROVISIONED_STATUS = "P";
    private static final String UNKNOWN_STATUS = "U";
    private static final String BLOCKED_STATUS = "B";

    /**
     * Maps one-letter status codes to provisioning states; an unlisted letter such as "X" gives
     * null rather than UNKNOWN, because only "U" maps to UNKNOWN.
     */
    public static final Map<String, SubscribingStatus.ProvisioningStatus> mStatusUserSyncServerMap =
            new HashMap<String, SubscribingStatus.ProvisioningStatus>();

    static {
        mStatusUserSyncServerMap.put(NEW_STATUS, SubscribingStatus.ProvisioningStatus.NEW);
        mStatusUserSyncServerMap.put(READY_STATUS, SubscribingStatus.ProvisioningStatus.READY);
        mStatusUserSyncServerMap.put(PROVISIONED_STATUS, SubscribingStatus.ProvisioningStatus.PROVISIONED);
        mStatusUserSyncServerMap.put(UNKNOWN_STATUS, SubscribingStatus.ProvisioningStatus.UNKNOWN);
        mStatusUserSyncServerMap.put(BLOCKED_STATUS, SubscribingStatus.ProvisioningStatus.BLOCKED);
    }

    /**
     * Constant names double as the exact key strings, lower case and underscores included, because
     * the table below is keyed by name().
     */
    public enum StatusParameter {
        st, rc, srv, tui, dn, ipt, spt, u, pw, lang, g_len, vs_len, pw_len, smtp_u, smtp_pw,
        vtc, vt;
    }

    /**
     * Not final: it is assigned once, at the end of the static block below, and from then on holds
     * a read-only view.
     */
    public static Map<String, StatusParameter> sStatusParameters;

    static {
        Map<String, StatusParameter> aMap = new HashMap<String, StatusParameter>();

        aMap.put(StatusParameter.st.name(), StatusParameter.st);
        aMap.put(StatusParameter.rc.name(), StatusParameter.rc);
        aMap.put(StatusParameter.srv.name(), StatusParameter.srv);
        aMap.put(StatusParameter.tui.name(), StatusParameter.tui);
        aMap.put(StatusParameter.dn.name(), StatusParameter.dn);
        aMap.put(StatusParameter.ipt.name(), StatusParameter.ipt);
        aMap.put(StatusParameter.spt.name(), StatusParameter.spt);
        aMap.put(StatusParameter.u.name(), StatusParameter.u);
        aMap.put(StatusParameter.pw.name(), StatusParameter.pw);
        aMap.put(StatusParameter.lang.name(), StatusParameter.lang);
        aMap.put(StatusParameter.g_len.name(), StatusParameter.g_len);
        aMap.put(StatusParameter.vs_len.name(), StatusParameter.vs_len);
        aMap.put(StatusParameter.pw_len.name(), StatusParameter.pw_len);
        aMap.put(StatusParameter.smtp_u.name(), StatusParameter.smtp_u);
        aMap.put(StatusParameter.smtp_pw.name(), StatusParameter.smtp_pw);
        aMap.put(StatusParameter.vtc.name(), StatusParameter.vtc);
        aMap.put(StatusParameter.vt.name(), StatusParameter.vt);
        // After wrapping, put or remove on sStatusParameters throws UnsupportedOperationException,
        // and aMap stays reachable only through this view.
        sStatusParameters = Collections.unmodifiableMap(aMap);
    }
}
