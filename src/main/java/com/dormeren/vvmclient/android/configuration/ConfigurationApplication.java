/*
 * ConfigurationApplication groups string key names into three nested interfaces: OperatorSettings,
 * SettingsDefault and ServiceSetup. The interfaces declare no methods, so they serve only as
 * namespaces for these keys. Interface fields are implicitly public static final, and as
 * compile-time String constants their values are inlined into every class that references them.
 * Changing a value therefore changes the key seen only by classes compiled after the change.
 */
package com.dormeren.vvmclient.android.configuration;

public class ConfigurationApplication {

    /**
     * Every key in this group is spelled "operator_" followed by the rest of the constant name in
     * lower case, although one constant name differs from its string.
     */
    public interface OperatorSettings {

        public static final String OPERATOR_TUI_CALLNUMBER = "operator_tui_callnumber";
        public static final String LICENSE_COUNT_SERVER_URL = "license_count_server_url";
        public static final String OPERATOR_ORIGINATING_ADDRESS_LIST = "operator_originating_address_list";

        public static final String OPERATOR_ANONYMOUS_SENDER = "operator_anonymous_sender";

        public static final String OPERATOR_APPLICATION_ANDROID_MARKET_ID = "operator_application_android_market_id";

        public static final String OPERATOR_ENABLE_DATA_IN_ROAMING = "operator_enable_data_in_roaming";

        /**
         * These four related switches share the "operator_enable_check_" prefix, and only their
         * final words differ.
         */
        public static final String OPERATOR_ENABLE_CHECK_NETWORK = "operator_enable_check_network";
        public static final String OPERATOR_ENABLE_CHECK_STORAGE = "operator_enable_check_storage";
        public static final String OPERATOR_ENABLE_CHECK_DESTINATION_NUMBER = "operator_enable_check_destination_number";
        /**
         * The constant name and its string are spelled differently here, so code should refer to
         * the constant rather than retype the key.
         */
        public static final String OPERAOR_ENABLE_CHECK_REGISTER_NUMBER = "operator_enable_check_register_number";

        public static final String OPERATOR_UPDATE_SERVER_URL = "operator_update_server_url";

        public static final String OPERATOR_GREETINGS_URL = "operator_greetings_url";

        public static final String OPERATOR_SERVICE_SMS_PORT = "operator_service_sms_port";

        public static final String OPERATOR_CTDG_MEDIA_NUM_MAX = "operator_ctdg_media_num_max";

        /**
         * The NUT and PIN code keys are grouped here, and each value keeps the same words as its
         * constant name.
         */
        public static final String OPERATOR_NUT_PINSETUP_WAIT_SERVER_RESULT = "operator_nut_pinsetup_wait_server_result";

        public static final String OPERATOR_ALLOW_CLOSENUT_WHEN_PINCODE_NOT_SET = "operator_allow_closenut_when_pincode_not_set";

        public static final String OPERATOR_PINCODE_FORBID_SAME_DIGITS = "operator_pincode_forbid_same_digits";

        public static final String OPERATOR_PINCODE_FORBID_CONSECUTIVE_DIGITS = "operator_pincode_forbid_consecutive_digits";

        public static final String OPERATOR_BOOTSTRAP_SERVICE_UNREACHABLE_TIMEOUT = "operator_bootstrap_service_unreachable_timeout";

        /**
         * The three SMS window keys share the "operator_sms_window_" prefix and differ only in
         * limit, reset and block.
         */
        public static final String OPERATOR_SMS_WINDOW_MESSAGE_LIMIT = "operator_sms_window_message_limit";
        public static final String OPERATOR_SMS_WINDOW_RESET_PERIOD = "operator_sms_window_reset_period";
        public static final String OPERATOR_SMS_WINDOW_BLOCK_PERIOD = "operator_sms_window_block_period";

        /**
         * The swipe indication text and icon are separate keys, so each can be looked up on its
         * own.
         */
        public static final String OPERATOR_SHOW_SWIPE_INDICATION_TEXT = "operator_show_swipe_indication_text";
        public static final String OPERATOR_SHOW_SWIPE_INDICATION_ICON = "operator_show_swipe_indication_icon";

        /**
         * The toast key is the plain playback delay key with "_toast" appended.
         */
        public static final String OPERATOR_PLAYBACK_DELAY = "operator_playback_delay";
        public static final String OPERATOR_PLAYBACK_DELAY_TOAST = "operator_playback_delay_toast";

        public static final String OPERATOR_SOON_DELETED_MARKER_THRESHOLD = "operator_soon_deleted_marker_threshold";

    }

    /**
     * Most keys here start with "settings_default_", but two constants do not follow that pattern.
     */
    public interface SettingsDefault {

        public static final String SETTINGS_DEFAULT_DISPLAY_PICTURE = "settings_default_display_picture";
        public static final String SETTINGS_DEFAULT_DISPLAY_TEXT_MESSAGE = "settings_default_display_text_message";
        public static final String SETTINGS_DEFAULT_AUTOMATIC_PLAYBACK = "settings_default_automatic_playback";
        public static final String SETTINGS_DEFAULT_SPEAKERPHONE = "settings_default_speakerphone";
        public static final String SETTINGS_DEFAULT_ENABLE_NOTIFICATIONS = "settings_default_enable_notifications";
        public static final String SETTINGS_DEFAULT_NOTIFICATION_SOUND = "settings_default_notification_sound";
        public static final String SETTINGS_DEFAULT_NOTIFICATION_VIBRATE = "settings_default_notification_vibrate";
        public static final String SETTINGS_DEFAULT_NOTIFICATION_LED = "settings_default_notification_led";
        public static final String SETTINGS_DEFAULT_GROUP_MESSAGES = "settings_default_group_messages";
        /**
         * This constant lacks the "default" word, and its string matches the name as written.
         */
        public static final String SETTINGS_SPEAKERPHONE_KEEP_STATUS = "settings_speakerphone_keep_status";
        public static final String SETTINGS_DEFAULT_ENABLE_TRASH = "settings_default_enable_trash";
        public static final String SETTINGS_DEFAULT_DISPLAY_SOON_DELETED = "settings_default_display_soon_deleted";
        public static final String SETTINGS_DEFAULT_DISPLAY_FAVORITE = "settings_default_display_favorite";
        public static final String SETTINGS_DEFAULT_MESSAGE_DELETION_WARNING = "settings_default_message_deletion_warning";

        /**
         * The string ends in "_msg", not "_message", so a key built from the constant name would
         * not match.
         */
        public static final String SESSION_ID_INVALID_MESSAGE = "session_id_invalid_msg";

    }

    /**
     * These key strings are mostly the lower-case constant names, with no shared prefix across the
     * group.
     */
    public interface ServiceSetup {

        public static final String CLIENT_TYPE = "client_type";
        public static final String PROTOCOL_VERSION = "protocol_version";

        /**
         * The IMAP keys share the "imap_" prefix.
         */
        public static final String IMAP_CONN = "imap_conn";
        public static final String IMAP_IO_TIMEOUT = "imap_io_timeout";

        public static final String OPERATOR_NUMERIC_NAME = "operator_numeric_name";

        /**
         * The minimum and maximum length are separate keys, so each is looked up on its own.
         */
        public static final String TUI_PWD_MIN_LENGTH = "tui_pwd_min_length";
        public static final String TUI_PWD_MAX_LENGTH = "tui_pwd_max_length";

        public static final String MAX_GREETING_UPLOADS = "max_greeting_uploads";

        /**
         * The unread and read lifetime keys differ only in their first word.
         */
        public static final String UNREAD_MESSAGE_LIFETIME = "unread_message_lifetime";
        public static final String READ_MESSAGE_LIFETIME = "read_message_lifetime";
        public static final String QUOTA_THRESHOLD = "quota_threshold";

        /**
         * The string mixes case and spells "address" differently from the constant, so lookups
         * must use exactly this value.
         */
        public static final String SERVICE_CENTER_ADRESS = "serviceCenter_address";

        public static final String DESTINATION_NUMBER = "destination_number";
        public static final String CLIENT_PREFIX = "client_prefix";
        public static final String SWALLOW_BINARY_SMS_BROADCAST = "swallow_binary_sms_broadcast";
        public static final String STORAGE_TYPE = "storage_type";
        public static final String STORAGE_MIN_SPACE_LEFT = "storage_min_space_left";
        public static final String DISABLE_WIFI = "disable_wifi";

        /**
         * Both legacy keys share the "legacy_" prefix, and the second mirrors the earlier
         * DESTINATION_NUMBER key.
         */
        public static final String LEGACY_FILTERING = "legacy_filtering";
        public static final String LEGACY_DESTINATION_NUMBER = "legacy_destination_number";

    }
}
