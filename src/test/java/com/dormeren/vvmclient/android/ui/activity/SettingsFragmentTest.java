/*
 * Robolectric tests for the settings screen, reached from the main screen's menu, and for what the
 * app does after a setting changes. setUp creates a plain Phone, and tests that need the voicemail
 * platform replace it with a PlatformPhone through platformSubscriber; tearDown shuts down
 * whichever phone is current. openSettings stores a ready subscriber, launches the app and opens
 * the settings through the menu dialog. A preference is then found by comparing its key with a
 * string resource and tapped by its list position. Dialog buttons are pressed on the latest alert
 * dialog, and the message table is read and written directly through its content provider to set
 * up and check message rows.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import com.dormeren.vvmclient.android.NotificationSounds;
import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/** The settings, opened from the main screen, and what the app does with them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationSounds.Player.class)
public class SettingsFragmentTest {
    /**
     * Static because the static helpers storedSound, message and rows use it; it is set again in
     * setUp.
     */
    private static Context app;
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
        app = VVMApplication.getContext();
        // A phone without a menu key: the main screen shows its menu button.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
    }

    @After
    public void tearDown() {
        phone.shutDown();
        // Resets the menu-key flag to true, undoing the change made in setUp and in the NEW-status
        // PIN test.
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
    }

    @Test
    public void theAppFollowsTheChangedSettings() {
        // The platform subscriber must exist before openSettings, so that deposits later reach
        // this phone.
        PlatformPhone platform = platformSubscriber();
        openSettings();
        // Grouping starts on. The two clicks turn grouping and notifications off, and Back returns
        // to the main screen.
        assertTrue(((CheckBoxPreference) preference(R.string.settings_key_group_messages)).isChecked());
        click(R.string.settings_key_group_messages);
        click(R.string.settings_key_enable_notifications);
        phone.back();
        deposit(platform, "+15550142");
        deposit(platform, "+15550142");
        // With grouping off, two voicemails from one caller make two rows and two groups in the
        // list, and with notifications off none is posted.
        assertEquals(2, rows("SENDER=?", "+15550142"));
        ExpandableListView list = (ExpandableListView) phone.top().findViewById(R.id.list_expandble_message);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void eachSettingIsStoredWhereTheAppReadsIt() {
        openSettings();
        // The screen keeps its entries when it resumes again.
        phone.leaveAndReturn();
        for (int key : new int[] { R.string.settings_key_enable_notifications, R.string.settings_key_notification_vibrate,
                R.string.settings_key_notification_led, R.string.settings_key_group_messages,
                R.string.settings_key_message_deletion_warning, R.string.settings_key_enable_trash,
                R.string.settings_key_display_picture, R.string.settings_key_display_soon_deleted,
                R.string.settings_key_display_favorite, R.string.settings_key_speakerphone }) {
            // Each click toggles one checkbox. The checks below show the first nine end up false
            // and speakerphone ends up true, so each was flipped from its starting value.
            click(key);
        }
        click(R.string.settings_key_automatic_playback);
        // Item 0 of the automatic-playback dialog is the mode stored as always.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        phone.run(200);

        VVMPreferences preferences = VVMPreferences.getInstance(app);
        assertFalse(preferences.isNotificationsEnable());
        assertFalse(preferences.isNotificationVibrate());
        assertFalse(preferences.isNotificationLed());
        assertFalse(preferences.isGroupMessages());
        assertFalse(preferences.isWarnUnreadMsgDeletion());
        assertFalse(preferences.isUserEnabled(VVMPreferences.FEATURE_TRASH));
        assertFalse(preferences.isShowContactPicture());
        assertFalse(preferences.isShowSoonDeletedIndicator());
        assertFalse(preferences.getBoolUserSetting(R.string.settings_key_display_favorite, true));
        assertTrue(preferences.isSpeakerPhoneOn());
        assertEquals(app.getString(R.string.settings_automatic_playback_mode_always),
                VVMApplication.getConfiguration().getAutoPlaybackMode());
    }

    @Test
    public void theNotificationSoundIsPreviewedWhenPickedAndKeptOnlyOnOk() {
        // The chooser lists default, then mute, then the installed sounds in title order: Bell,
        // Chime, Ping. Position 3 is therefore Chime.
        NotificationSounds.install("Chime", "Bell", "Ping");
        // Chime is expected under media id 1; it is the first of the three sounds installed.
        Uri chime = Uri.parse("content://media/internal/audio/media/1");
        openSettings();
        String before = storedSound();

        ListView sounds = soundChooser();
        assertEquals(Arrays.asList(app.getString(R.string.setting_message_default_sound),
                app.getString(R.string.setting_list_sound_mute), "Bell", "Chime", "Ping"),
                Arrays.asList(sounds.getItemAtPosition(0), sounds.getItemAtPosition(1), sounds.getItemAtPosition(2),
                        sounds.getItemAtPosition(3), sounds.getItemAtPosition(4)));
        // Picking an item only previews it; the played list holds exactly Chime's URI.
        shadowOf(sounds).performItemClick(3);
        assertEquals(Arrays.asList(chime), NotificationSounds.played);
        // Cancel discards the pick, so the stored value stays what it was before.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before, storedSound());

        shadowOf(soundChooser()).performItemClick(3);
        press(DialogInterface.BUTTON_POSITIVE);
        // The preference stores only the media id as a string, and the configuration returns the
        // full content URI built from it.
        assertEquals("1", storedSound());
        assertEquals(chime, VVMApplication.getConfiguration().getNotificationSoundUri());
    }

    @Test
    public void theTrashOrAllMessagesAreDeletedAfterConfirmation() {
        // Two rows from one sender are created, one untagged and one in the trash, both with SYNC
        // 0.
        message(null, "+15550151");
        message("trash", "+15550151");
        openSettings();
        click(R.string.settings_key_delete_trash_messages);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.settings_toast_messages_deleted), ShadowToast.getTextOfLatestToast());
        // The next sync deletes the rows marked deleted, their files and the server's messages.
        assertEquals(1, rows("SENDER=? AND TAG='trash' AND SYNC=2", "+15550151"));
        assertEquals(1, rows("SENDER=? AND TAG IS NULL AND SYNC=0", "+15550151"));

        click(R.string.settings_key_delete_all_messages);
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting all messages marks both rows of the sender.
        assertEquals(2, rows("SENDER=? AND SYNC=2", "+15550151"));
    }

    @Test
    public void turningTheTrashOffAsksToEmptyItFirst() {
        message("trash", "+15550152");
        openSettings();
        // Turning the trash off while it holds a message asks for confirmation first.
        click(R.string.settings_key_enable_trash);
        assertEquals(app.getString(R.string.preferences_wipe_trash_confirm_dialog_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Cancel leaves the trash on in both the preferences and the checkbox, and no row is
        // marked.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(VVMPreferences.getInstance(app).isUserEnabled(VVMPreferences.FEATURE_TRASH));
        assertTrue(((CheckBoxPreference) preference(R.string.settings_key_enable_trash)).isChecked());
        assertEquals(0, rows("SENDER=? AND SYNC=2", "+15550152"));

        click(R.string.settings_key_enable_trash);
        // OK turns the trash off and marks the trash row as deleted.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(VVMPreferences.getInstance(app).isUserEnabled(VVMPreferences.FEATURE_TRASH));
        assertFalse(((CheckBoxPreference) preference(R.string.settings_key_enable_trash)).isChecked());
        assertEquals(1, rows("SENDER=? AND SYNC=2", "+15550152"));
    }

    @Test
    public void theServiceIsDeactivatedAndActivatedThroughTheGateway() {
        platformSubscriber();
        openSettings();
        // The platform's STATUS (P) leaves the service off.
        switchService(R.string.settings_toast_desactivation_request_sent, "PROVISIONED", R.string.settings_activate_service_title);
        // NEW comes from the platform's STATUS; the answer to the request alone gives READY.
        switchService(R.string.settings_toast_activation_request_sent, "NEW", R.string.settings_deactivate_service_title);
    }

    @Test
    public void thePinIsChangedFromTheSettings() {
        platformSubscriber();
        openSettings();
        // Opens the PIN screen with the subscriber's current PIN 1234; 3000 is run so the platform
        // can answer.
        click(R.string.settings_key_pin_code);
        ((EditText) phone.top().findViewById(R.id.pincode_current_pin)).setText("1234");
        ((EditText) phone.top().findViewById(R.id.pincode_new_pin)).setText("2580");
        ((EditText) phone.top().findViewById(R.id.pincode_repeat_pin)).setText("2580");
        phone.top().findViewById(R.id.pincode_ok_btn).performClick();
        phone.run(3000);
        assertEquals(app.getString(R.string.pincode_updating_dialog_msg), ShadowToast.getTextOfLatestToast());
        // After the change the settings screen is back on top, and a time for the last password
        // change has been stored.
        assertTrue(phone.top() instanceof PreferencesAcitivityManager);
        assertNotNull(preference(R.string.settings_key_pin_code));
        assertTrue(VVMApplication.getServiceConfiguration().getLongParameter("last_password_change") > 0);
    }

    @Test
    public void thePinCannotBeChangedWhileTheStatusIsNew() {
        // This test opens the settings through the options menu, which appears when the phone has
        // a permanent menu key.
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        AppStartTest.storeReadySubscriber();
        phone.launch(BootStrap.class);
        phone.run(1000);
        Menu menu = new RoboMenu(phone.top());
        // A RoboMenu is filled by onPrepareOptionsMenu; its first item must be Settings, and
        // selecting it opens them.
        phone.top().onPrepareOptionsMenu(menu);
        assertEquals(app.getString(R.string.menu_settings_text), String.valueOf(menu.getItem(0).getTitle()));
        phone.top().onOptionsItemSelected(menu.getItem(0));
        phone.run(300);
        // The status is changed to NEW after the settings are shown, so tapping the PIN entry is
        // refused with a toast and no PIN screen replaces the main activity.
        VVMApplication.getServiceConfiguration().setParameter("provisioning_status", "NEW");
        click(R.string.settings_key_pin_code);
        assertEquals(app.getString(R.string.pincode_nut_not_done_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof NavigationActivityManager);
    }

    @Test
    public void theGreetingsTheUserGuideAndTheAboutDialogOpenFromTheSettings() throws Exception {
        openSettings();
        click(R.string.settings_key_greeting);
        // The message names the top activity, so a failure shows what opened instead.
        assertTrue(String.valueOf(phone.top()), phone.top() instanceof GreetingActivity);
        assertNotNull(phone.top().findViewById(R.id.greetings_list));
        phone.back();
        click(R.string.settings_key_user_guide);
        // The user guide loads its content into the same web view id that the tutorial uses.
        WebView guide = (WebView) phone.top().findViewById(R.id.web_view_content_nut);
        assertEquals(app.getString(R.string.userguide_content), shadowOf(guide).getLastLoadedUrl());
        phone.back();

        click(R.string.settings_key_about);
        // The about text is formatted with the package's version code as a string.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        assertEquals(app.getString(R.string.preferences_about_dialog_text, String.valueOf(version)),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** The user taps (de)activate; the toast, the status once the platform answered, the new title. */
    private void switchService(int toast, String status, int title) {
        // One tap sends the request, and 3000 lets the platform's answer arrive before the toast,
        // the stored status and the new title are checked.
        click(R.string.settings_key_deactivate_service);
        phone.run(3000);
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(status, VVMApplication.getServiceConfiguration().getParameter("provisioning_status"));
        assertEquals(app.getString(title), preference(R.string.settings_key_deactivate_service).getTitle());
    }

    /** A subscriber of the platform whose phone has its STATUS (the IMAP account) and ran the app before. */
    private PlatformPhone platformSubscriber() {
        PlatformPhone platform = new PlatformPhone();
        phone = platform;
        // Provisions the subscriber on the platform and asks for its status, so the phone holds
        // the platform's STATUS before the app starts.
        platform.provision("R");
        platform.askStatus();
        return platform;
    }

    /** A caller leaves a voicemail for the phone; the phone runs while it arrives. */
    private void deposit(PlatformPhone platform, String caller) {
        platform.deposit(caller, 5, new byte[] { '#', '!', 'A', 'M', 'R', '\n', 0x3c, 0, 0, 0 });
        // Running 2000 lets the deposited message reach the phone and the app.
        phone.run(2000);
    }

    /** From the launcher to the settings through the main screen's menu button. */
    private void openSettings() {
        // The ready subscriber is stored before launch, so BootStrap leads to the main screen that
        // holds the menu button.
        AppStartTest.storeReadySubscriber();
        phone.launch(BootStrap.class);
        phone.run(1000);
        // The menu button is present because setUp turned off the permanent menu key.
        phone.top().findViewById(R.id.vvm_title_menu_button).performClick();
        phone.run(100);
        // The menu opens as a dialog, and its settings item is clicked from the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_settings).performClick();
        phone.run(300);
    }

    /**
     * Scans the list adapter for a Preference whose key equals the resolved string, skipping other
     * kinds of items. Returns null when no item matches.
     */
    private Preference preference(int key) {
        ListAdapter items = ((ListView) phone.top().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) instanceof Preference && app.getString(key).equals(((Preference) items.getItem(i)).getKey())) {
                return (Preference) items.getItem(i);
            }
        }
        return null;
    }

    /** The user taps a setting. */
    private void click(int key) {
        ListView list = (ListView) phone.top().findViewById(android.R.id.list);
        Preference preference = preference(key);
        // Items are matched by identity with the Preference found above, and each match is clicked
        // by its position with a null view.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        // Runs 200 afterwards so the click's dialogs, screens and toasts appear before the caller
        // checks them.
        phone.run(200);
    }

    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        phone.run(300);
    }

    /** Opens the sound chooser and waits until the phone's sounds are listed. */
    private ListView soundChooser() {
        click(R.string.settings_key_notification_sound);
        // Polls the latest alert dialog up to 40 times, 250 apart, which is 10000 in all, until it
        // has a list view.
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog().getListView() == null; i++) {
            phone.run(250);
        }
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    private static String storedSound() {
        // Returns an empty string when no sound has been stored, so before can be compared even on
        // a fresh install.
        return VVMPreferences.getInstance(app).getString(app.getString(R.string.settings_key_notification_sound), "");
    }

    private static void message(String tag, String sender) {
        ContentValues values = new ContentValues();
        // MESSAGE_UID is 100 plus the current row count, so two inserts into an empty table get
        // 100 and then 101.
        values.put("MESSAGE_UID", 100 + rows(null));
        values.put("SENDER", sender);
        values.put("TYPE", "voice");
        values.put("DEPOSIT_DATE", System.currentTimeMillis());
        values.put("STATUS", 0);
        values.put("SYNC", 0);
        values.put("TAG", tag);
        app.getContentResolver().insert(DB.Messages.CONTENT_URI, values);
    }

    private static int rows(String selection, String... args) {
        // Only _id is read. An empty args array is passed as null, and try-with-resources closes
        // the cursor after counting.
        try (Cursor rows = app.getContentResolver().query(DB.Messages.CONTENT_URI, new String[] { "_id" }, selection,
                args.length == 0 ? null : args, null)) {
            return rows.getCount();
        }
    }
}
