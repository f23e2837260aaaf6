/*
 * Tests the greetings tab, GreetingActivity and the greeting detail with its recorder, using
 * HostAudio's microphone shadow and decoder and a ready subscriber. openGreetingsTab starts the
 * app, stores the main screen in main and opens the last tab. tap, detailPlayer and
 * editFirstGreeting all act on main, so a test must open the tab first. Greetings are stored
 * through GreetingManagerTest, and recorded lengths are measured with HostAudio.amrMillis. The
 * tests then check the provider rows and the greetings_sync_needed flag. One test swaps in a
 * PlatformPhone with a Subscriber to check that a greeting reaches the platform.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.vvmclient.android.HostAudio;
import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.service.Subscriber;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.GreetingFileManager;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.GreetingManagerTest;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.IntentUtil;
import com.dormeren.vvmclient.data.db.schema.DB;

/** The greetings tab of the main screen, the greetings screen, and the greeting detail with its recorder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.Microphone.class)
public class GreetingsTest {
    /**
     * A test may replace this with a PlatformPhone; tearDown shuts down whichever Phone the field
     * holds at that time.
     */
    private Phone phone;
    /**
     * Null until openGreetingsTab sets it.
     */
    private NavigationActivityManager main;

    @Before
    public void setUp() {
        phone = new Phone();
        // The decoder and the ready state are set up before any screen is launched.
        HostAudio.installDecoder();
        AppStartTest.storeReadySubscriber();
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    /** From the launcher to the greetings tab, the last tab icon. */
    private ListView openGreetingsTab() {
        phone.launch(BootStrap.class);
        phone.run(1000);
        main = (NavigationActivityManager) phone.top();
        // Tab view index 3 is the fourth tab, tab_greetings, which is last in the operator order
        // that SetupResourcesTest checks.
        main.mTabHost.getTabWidget().getChildTabViewAt(3).performClick();
        phone.run(300);
        return main.findViewById(R.id.greetings_list);
    }

    /** Opens the first row's detail and chooses the Edit menu entry. */
    private void editFirstGreeting(int entry) {
        shadowOf(openGreetingsTab()).performItemClick(0);
        phone.run(300);
        // No run after the edit tap, because tapInDialog runs the scheduler for 200 ms after
        // choosing the entry.
        tap(R.id.vvm_title_bar_edit_button, 0);
        tapInDialog(entry);
    }

    private void tap(int id, long thenRun) {
        // Looks the view up in main, not in the current top activity.
        main.findViewById(id).performClick();
        phone.run(thenRun);
    }

    private void tapInDialog(int id) {
        // The menu entry is looked up in the latest dialog, which is the menu that the edit button
        // opened.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        phone.run(200);
    }

    private MediaController detailPlayer() {
        return ((MediaBar) main.findViewById(R.id.stdgreeting_media_panel)).getMediaController();
    }

    private static boolean recording() {
        return GreetingManager.getInstance().isTempRecording();
    }

    private static void assertRowPlays(ListView list, boolean playing) {
        // The row's right button is both a View and a Checkable; each click toggles it, so calling
        // this with true and then false starts playback and then stops it.
        Checkable play = (Checkable) list.getChildAt(0).findViewById(R.id.item_right_btn);
        ((View) play).performClick();
        assertEquals(playing, play.isChecked());
        assertEquals(playing, MediaController.getInstance().getState() == MediaController.State.PLAYING);
    }

    @Test
    public void greetingsListPlayFromTheirRowAndOpenTheirDetail() {
        // The last argument, 3000, comes back below as the detail player's media length.
        GreetingManagerTest.storeGreeting(Greeting.Type.CUSTOM_GREETING, 7, Greeting.State.ACTIVE, 3000);
        GreetingManagerTest.storeGreeting(Greeting.Type.NAME_GREETING, 8, Greeting.State.INACTIVE, 1000);
        ListView list = openGreetingsTab();

        // Only the active greeting shows, with its type, description and active colour.
        assertEquals(1, list.getCount());
        TextView label = list.getChildAt(0).findViewById(R.id.greeting_label);
        assertEquals(main.getString(R.string.greeting_type_custom_text), label.getText().toString());
        assertEquals(Color.BLACK, label.getCurrentTextColor());
        assertEquals(main.getString(R.string.greeting_stdgreeting_des_text),
                ((TextView) list.getChildAt(0).findViewById(R.id.greeting_note)).getText().toString());
        assertRowPlays(list, true);
        assertRowPlays(list, false);

        IntentUtil.launchGreeting(main);
        phone.run(300);
        Activity greetings = phone.top();
        assertTrue(String.valueOf(greetings), greetings instanceof GreetingActivity);
        ListView activityList = greetings.findViewById(R.id.greetings_list);
        assertEquals(1, activityList.getCount());
        assertRowPlays(activityList, true);
        // The soft menu closes with its screen, for example on a rotation.
        greetings.findViewById(R.id.vvm_title_menu_button).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Recreating the activity stands for a configuration change such as a rotation.
        phone.recreate();
        assertFalse(menu.isShowing());
        // Its row opens the greeting's detail on the main screen.
        shadowOf((ListView) phone.top().findViewById(R.id.greetings_list)).performItemClick(0);
        phone.run(300);
        Activity opened = phone.top();
        assertEquals(main.getString(R.string.stdgreeting_custom_greeting_record_reminder_text),
                ((TextView) opened.findViewById(R.id.std_greeting_type)).getText().toString());
        opened.finish();
        phone.run(200);
        // With the detail finished, back from the greetings screen returns to the same main
        // instance.
        phone.back();
        assertEquals(main, phone.top());

        shadowOf(list).performItemClick(0);
        phone.run(300);
        assertEquals(main.getString(R.string.stdgreeting_custom_greeting_record_reminder_text),
                ((TextView) main.findViewById(R.id.std_greeting_type)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.std_record_layout).getVisibility());
        tap(R.id.media_bar_play_pause_btn, 500);
        assertEquals(MediaController.State.PLAYING, detailPlayer().getState());
        // The length is the 3000 that was stored with the greeting.
        assertEquals(3000, detailPlayer().getMediaLength());
    }

    @Test
    public void customGreetingIsRecordedPlayedBackAndSavedForUpload() {
        // Clearing the flag first means its true value at the end was set by saving.
        VVMApplication.getServiceConfiguration().setBoolParameter("greetings_sync_needed", false);
        editFirstGreeting(R.id.menu_customgreeting);
        assertEquals(View.VISIBLE, main.findViewById(R.id.vvm_title_bar_save_button).getVisibility());

        // 2500 ms after the record tap the countdown is still running; 1000 ms later recording has
        // begun, so the countdown ends between those two points.
        tap(R.id.media_bar_record_btn, 2500);
        assertFalse("still counting down", recording());
        phone.run(1000);
        assertTrue(recording());
        phone.run(2000);
        tap(R.id.media_bar_record_btn, 200);
        assertFalse(recording());
        int recorded = HostAudio.amrMillis(new GreetingFileManager().getTempFile(Greeting.Type.CUSTOM_GREETING));
        assertTrue(recorded > 0);
        // The player's length equals the decoded length of the temp file, so the detail loads the
        // new recording.
        assertEquals(recorded, detailPlayer().getMediaLength());
        tap(R.id.media_bar_play_pause_btn, 500);
        assertEquals(MediaController.State.PLAYING, detailPlayer().getState());

        assertFalse(VVMApplication.getServiceConfiguration().getBoolParameter("greetings_sync_needed"));
        tap(R.id.vvm_title_bar_save_button, 500);
        assertEquals(main.getString(R.string.general_greeting_recorded_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.vvm_title_bar_edit_button).getVisibility());
        // Saving leaves one row: a custom greeting with server id 0 and state PENDING, whose file
        // decodes to the recorded length.
        try (Cursor c = main.getContentResolver().query(DB.Greetings.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(Greeting.Type.CUSTOM_GREETING, Greeting.fromCursor(c).getType());
            assertEquals(0, Greeting.fromCursor(c).getServerId());
            assertEquals(Greeting.State.PENDING, Greeting.fromCursor(c).getState());
            // The row stores the file as a URI string; Uri.parse(...).getPath() turns it back into
            // a file path.
            assertEquals(recorded, HostAudio.amrMillis(new File(Uri.parse(Greeting.fromCursor(c).getFile()).getPath())));
        }
        assertTrue(VVMApplication.getServiceConfiguration().getBoolParameter("greetings_sync_needed"));
    }

    @Test
    public void theDetailReleasesItsCallAndProximityListeners() {
        // A phone with a proximity sensor; the detail dims the screen by it.
        SensorManager sensors = VVMApplication.getContext().getSystemService(SensorManager.class);
        // With a proximity sensor present, the detail registers a sensor listener that the last
        // assertion expects to be gone.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        shadowOf(openGreetingsTab()).performItemClick(0);
        phone.run(300);
        int listeners = MessageDetailTest.callListeners();
        // Two rounds of leaving and returning keep the count of call listeners unchanged; back
        // from the detail removes exactly one.
        phone.leaveAndReturn();
        phone.leaveAndReturn();
        assertEquals(listeners, MessageDetailTest.callListeners());
        phone.back();
        assertEquals(listeners - 1, MessageDetailTest.callListeners());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void customGreetingRecordedFromTheLauncherIsActiveOnThePlatformAndInTheTab() throws Exception {
        Subscriber subscriber = new Subscriber();
        // Assigning to both means tearDown shuts down the PlatformPhone.
        phone = subscriber.phone = new PlatformPhone(); // this test's phone is on the platform
        Subscriber.config().setParameter("provisioning_status", ""); // READY by the platform's STATUS
        subscriber.provision("state=R");
        editFirstGreeting(R.id.menu_customgreeting);
        // 5500 ms covers the countdown and some recording before the stop tap.
        tap(R.id.media_bar_record_btn, 5500);
        tap(R.id.media_bar_record_btn, 200);
        // The byte length of the temp file; the platform is expected to list "normal-greeting on"
        // that length.
        long recorded = new GreetingFileManager().getTempFile(Greeting.Type.CUSTOM_GREETING).length();
        tap(R.id.vvm_title_bar_save_button, 500);
        phone.back();
        phone.back(); // leaving the app syncs
        // Waits, described by the text, until the platform's greeting list is exactly that one
        // entry.
        subscriber.until("the custom greeting active on the platform",
                () -> subscriber.greetings().equals(Arrays.asList("normal-greeting on " + recorded)));
        subscriber.quiet();

        // Reopening the tab then shows the greeting as custom, in the active colour.
        TextView label = openGreetingsTab().getChildAt(0).findViewById(R.id.greeting_label);
        assertEquals(main.getString(R.string.greeting_type_custom_text), label.getText().toString());
        assertEquals(Color.BLACK, label.getCurrentTextColor());
    }

    @Test
    public void nameRecordingPlaysWithThePromptAndCancelDropsIt() {
        editFirstGreeting(R.id.menu_namegreeting);
        tap(R.id.media_bar_record_btn, 4000);
        tap(R.id.media_bar_record_btn, 200);
        File temp = new GreetingFileManager().getTempFile(Greeting.Type.NAME_GREETING);
        // A name greeting plays 500 ms longer than its recording: a 2000 ms file would show as
        // 2500.
        assertEquals(HostAudio.amrMillis(temp) + 500, detailPlayer().getMediaLength());

        tap(R.id.vvm_title_bar_cancel_button, 200);
        // Cancel deletes the temp recording.
        assertFalse(temp.exists());
        // Cancelled during the countdown, nothing is recorded.
        tap(R.id.vvm_title_bar_edit_button, 0);
        tapInDialog(R.id.menu_namegreeting);
        tap(R.id.media_bar_record_btn, 1000);
        // Cancel comes 1000 ms after the record tap, still within the countdown, and the 3000 ms
        // that follow would pass its end, yet recording never starts.
        tap(R.id.vvm_title_bar_cancel_button, 3000);
        assertFalse(recording());
        assertEquals(View.VISIBLE, main.findViewById(R.id.vvm_title_bar_edit_button).getVisibility());
        try (Cursor c = main.getContentResolver().query(DB.Greetings.CONTENT_URI, null, null, null, null)) {
            // Neither cancelled attempt left a greeting row.
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void recordingStopsAtTheMaximumLengthOfItsType() {
        // The limits are in seconds: 4 for custom greetings and 2 for name greetings, which the
        // file lengths show as 4000 and 2000 ms.
        VVMApplication.getServiceConfiguration().setIntParameter("greetings_max_length", 4);
        VVMApplication.getServiceConfiguration().setIntParameter("vs_max_length", 2);
        editFirstGreeting(R.id.menu_customgreeting);
        // 3500 ms passes the countdown, so recording is running when the stop is awaited.
        tap(R.id.media_bar_record_btn, 3500);
        assertTrue(recording());
        runUntilTheRecordingStops();
        assertEquals(4000, HostAudio.amrMillis(new GreetingFileManager().getTempFile(Greeting.Type.CUSTOM_GREETING)));

        tap(R.id.vvm_title_bar_cancel_button, 200);
        tap(R.id.vvm_title_bar_edit_button, 0);
        tapInDialog(R.id.menu_namegreeting);
        tap(R.id.media_bar_record_btn, 3500);
        assertTrue(recording());
        runUntilTheRecordingStops();
        assertEquals(2000, HostAudio.amrMillis(new GreetingFileManager().getTempFile(Greeting.Type.NAME_GREETING)));
    }

    /** The media bar times the recording in wall-clock time. */
    private void runUntilTheRecordingStops() {
        // Runs at most 300 steps of 100 ms, 30 s in all, and stops early as soon as recording
        // ends; the assertion below fails if it never does.
        for (int i = 0; i < 300 && recording(); i++) {
            phone.run(100);
        }
        assertFalse(recording());
    }

    @Test
    public void purchaseOpensTheBrowserExceptWhenRoamingAndFullStorageStopsEditing() {
        editFirstGreeting(R.id.menu_purchasegreeting);
        // The last intent sent out of the app is the browser view of the operator's greetings URL.
        Intent browser = phone.externalIntents.get(phone.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string.operator_greetings_url), browser.getDataString());

        // Marks the active network as roaming for the second purchase attempt.
        main.getSystemService(ConnectivityManager.class).getActiveNetworkInfo().setRoaming(true);
        int sent = phone.externalIntents.size();
        tap(R.id.vvm_title_bar_edit_button, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        tapInDialog(R.id.menu_purchasegreeting);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.greeting_alert_roaming_title), shadowOf(alert).getTitle().toString());
        // No new intent was sent, and the menu stays open behind the roaming alert.
        assertEquals(sent, phone.externalIntents.size());
        assertTrue(menu.isShowing());
        alert.dismiss();
        menu.findViewById(R.id.menu_cancelgreeting).performClick();

        // Registers the external storage with 1 << 20 blocks, of which 0 are free and 0 available,
        // so it counts as full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
        tap(R.id.vvm_title_bar_edit_button, 200);
        assertEquals(main.getString(R.string.greeting_error_storage_full), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the dismissed roaming alert, so the edit tap showed only the
        // storage-full toast and opened no menu.
        assertEquals(alert, ShadowDialog.getLatestDialog());
    }
}
