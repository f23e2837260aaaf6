package com.dormeren.vvmclient.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.gci.android.visualvm.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Singleton over one private SharedPreferences file. Every write goes through put and is committed
 * at once.
 */
public class VVMPreferences {

    public static final String PREFERENCES_NAME = Application.getApplicationTag() + "-UI-Preferences";

    private static final String TAG = Logger.getTagForClass(VVMPreferences.class);

    private static final String DOUBLE_QUOTE_CHAR = "\"";
    /**
     * putString stores a double quote as this entity and getString turns it back. Values read
     * straight from mPreferences, as in getStringUserSetting, keep the entity, so a"b comes back
     * as a&#34;b there.
     */
    private static final String DOUBLE_QUOTE_CHAR_REPLACEMENT = "&#34;";
    private static volatile VVMPreferences mInstance;
    public Configuration mVvmConfiguration;
    private Context mContext;

    private final SharedPreferences mPreferences;

    public static final String FEATURE_TRASH = "trash";
    public static final String FEATURE_FAVORITES = "favorites";
    public static final String[] FEATURES_LIST = { FEATURE_TRASH, FEATURE_FAVORITES };

    private VVMPreferences(Context context) {
        this.mContext = context;
        this.mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.mVvmConfiguration = new Configuration(mContext);
    }

    /**
     * The context given on the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static VVMPreferences getInstance(Context context) {
        if (mInstance == null) {
            synchronized (VVMPreferences.class) {
                if (mInstance == null) {
                    mInstance = new VVMPreferences(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Stores the flag; getSimChanged reads it back and defaults to false.
     */
    public void setSimChanged(boolean isSimChanged) {
        put("sim_changed", isSimChanged);
    }

    public boolean getSimChanged() {
        return mPreferences.getBoolean("sim_changed", false);
    }

    /**
     * The key name comes from a string resource. The default is read as a boolean resource and
     * used only while the key has never been written.
     */
    public boolean getBoolUserSetting(int preferenceId, int defaultStringValueId) {
        Resources r = mContext.getResources();
        return mPreferences.getBoolean(r.getString(preferenceId),
                r.getBoolean(defaultStringValueId));
    }

    /**
     * Specifies whether the given feature is enabled by the user; only Trash can be disabled
     */
    public boolean isUserEnabled(final String feature) {
        // Only Trash depends on a user setting. Any other name, including null or an unknown
        // feature, counts as enabled.
        if (FEATURE_TRASH.equals(feature)) {
            return getBoolUserSetting(R.string.settings_key_enable_trash, R.attr.settings_default_enable_trash);
        } else {
            return true;
        }
    }

    /**
     * Return true if a user prefered to gather messages per contact on the list or not
     */
    public boolean isGroupMessages() {
        return getBoolUserSetting(
                R.string.settings_key_group_messages, R.attr.settings_default_group_messages);
    }

    /**
     * Return true if a user prefered to be warned on unread messages deletion or not
     */
    public boolean isWarnUnreadMsgDeletion() {
        return getBoolUserSetting(
                R.string.settings_key_message_deletion_warning, R.attr.settings_default_message_deletion_warning);
    }

    /**
     * Return true if a user prefered to show contact pictures or not
     */
    public boolean isShowContactPicture() {
        return getBoolUserSetting(
                R.string.settings_key_display_picture, R.attr.settings_default_display_picture);
    }

    /**
     * Return true if a user prefered to show soon deleted icon on messages or not
     */
    public boolean isShowSoonDeletedIndicator() {
        return getBoolUserSetting(
                R.string.settings_key_display_soon_deleted, R.attr.settings_default_display_soon_deleted);
    }

    /**
     * Return true if a user prefered to show favorite icon on messages or not
     */
    public boolean isShowFavoriteIndicator() {
        // The indicator shows only when the user setting and the operator configuration both allow
        // favorites.
        return getBoolUserSetting(R.string.settings_key_display_favorite, R.attr.settings_default_display_favorite)
                && VVMApplication.getConfiguration().isOperatorEnabled(FEATURE_FAVORITES);
    }

    /**
     * Return true if a user prefered speaker phone on or not
     */
    public boolean isSpeakerPhoneOn() {
        return getBoolUserSetting(R.string.settings_key_speakerphone, R.attr.settings_default_speakerphone);
    }

    /**
     * Return true if the pin code is used or not
     */
    public boolean isPinCodeSet() {
        return mPreferences.getBoolean(PREFERENCE_KEY_PINCODE_SET, false);
    }

    /**
     * Set the pin code set status
     *
     * @param isSet true means pincode is set by user, false otherwise
     */
    public void setPinCodeSet(boolean isSet) {
        put(PREFERENCE_KEY_PINCODE_SET, isSet);
    }

    private static final String PREFERENCE_KEY_PINCODE_SET = "preference_key_pincode_set";
    public static final String PREFERENCE_KEY_ONGOING_ACTIVATION_CHANGE = "preference_key_ongoing_activation_change";

    /**
     * Checks if an activation change has been initiated but not yet finished.
     */
    public boolean isActivationChangeOngoing() {
        return mPreferences.getBoolean(PREFERENCE_KEY_ONGOING_ACTIVATION_CHANGE, false);
    }

    /**
     * Update available
     */
    public static final String PREFERENCE_KEY_UPDATE_AVAILABLE = "preference_key_update_available";

    public void updateAvailable(final boolean isUpdateAvailable) {
        put(PREFERENCE_KEY_UPDATE_AVAILABLE, isUpdateAvailable);
    }

    public boolean isUpdateAvailable() {
        return mPreferences.getBoolean(PREFERENCE_KEY_UPDATE_AVAILABLE, false);
    }

    /**
     * Helper to return flag indicating that the license check is still needed
     */
    public static final String PREFERENCE_KEY_LICENSE_CHECK_NEEDED = "preference_key_license_check_needed";

    public boolean isNeedRegistration() {
        // Defaults to true, so registration counts as needed until the flag has been stored as
        // false.
        return mPreferences.getBoolean(PREFERENCE_KEY_LICENSE_CHECK_NEEDED, true);
    }

    /**
     * Helper to return flag indicating that we shall ask user about minor updates
     */
    private static final String PREFERENCE_KEY_BOUYGUES_ASK_MINOR =
            "preference_key_bouygues_ask_minor";

    public boolean isAskForMinorUpdates() {
        // Defaults to true, so the user is asked until false has been stored.
        return mPreferences.getBoolean(PREFERENCE_KEY_BOUYGUES_ASK_MINOR, true);
    }

    public void setAskForMinorUpdatesStatus(boolean status) {
        put(PREFERENCE_KEY_BOUYGUES_ASK_MINOR, status);
    }

    /**
     * Return true if a user prefered to activate notifications always or not
     */
    public boolean isNotificationsEnable() {
        return getBoolUserSetting(R.string.settings_key_enable_notifications,
                R.attr.settings_default_enable_notifications);
    }

    /**
     * Return true if a user prefered to activate vibrate on notifications or not
     */
    public boolean isNotificationVibrate() {
        return getBoolUserSetting(R.string.settings_key_notification_vibrate,
                R.attr.settings_default_notification_vibrate);
    }

    /**
     * Return true if a user prefered to activate led on notifications or not
     */
    public boolean isNotificationLed() {
        return getBoolUserSetting(R.string.settings_key_notification_led,
                R.attr.settings_default_notification_led);
    }

    public void registerPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Same lookup as the overload above, but the default is given as a literal instead of a
     * resource.
     */
    public boolean getBoolUserSetting(int preferenceId, boolean defaut) {
        final Resources r = mContext.getResources();
        return mPreferences.getBoolean(r.getString(preferenceId), defaut);
    }

    public String getStringUserSetting(int preferenceId, int defaultStringValueId) {
        final Resources r = mContext.getResources();
        return mPreferences.getString(r.getString(preferenceId),
                r.getString(defaultStringValueId));
    }

    /**
     * Reports only whether the key exists, whatever type its stored value has.
     */
    public boolean isContainsStringUserSetting(int preferenceId) {
        return mPreferences.contains(mContext.getResources().getString(preferenceId));
    }


    public void setNotificationSound(String notificationSound) {
        put(mContext.getString(R.string.settings_key_notification_sound), notificationSound);
    }

    /**
     * Dispatches on the runtime type. A Double is truncated and stored as a long, so 2.9 is saved
     * as 2 and must be read with getLong. Null and any other type, such as Short, are dropped
     * without a write.
     */
    public void put(String key, Object value) {

        if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            putString(key, (String) value);
        } else if (value instanceof Integer) {
            putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            putLong(key, (Long) value);
        } else if (value instanceof Float) {
            putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            putLong(key, ((Double) value).longValue());
        }
    }

    private void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putBoolean(key, value);
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        edit.commit();
    }

    private void putFloat(String key, float value) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putFloat(key, value);
        edit.commit();
    }

    private void putInt(String key, int value) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    private void putLong(String key, long value) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor edit = mPreferences.edit();
        // value is never null here, because put only forwards instances of String.
        edit.putString(key, value.replace(DOUBLE_QUOTE_CHAR, DOUBLE_QUOTE_CHAR_REPLACEMENT));
        edit.commit();
    }


    public String getString(String key, String defValue) {
        // The entity is turned back into a double quote, so a value saved through putString as a"b
        // reads back as a"b. A null default for a key never stored comes back as null.
        String value = mPreferences.getString(key, defValue);
        return value == null ? null : value.replace(DOUBLE_QUOTE_CHAR_REPLACEMENT, DOUBLE_QUOTE_CHAR);
    }



}
