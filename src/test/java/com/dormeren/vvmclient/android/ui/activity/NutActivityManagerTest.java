/*
 * Robolectric tests that drive the new-user tutorial through a simulated phone. Each test creates
 * its own phone, and tearDown shuts it down after the test. openTutorial writes the SIM serial and
 * a provisioning status into the service configuration, refreshes the tutorial state, launches
 * BootStrap and waits until NutActivityManager is on top. Later steps run on the returned
 * activity. The small helpers click a view and let posted work run, read the ViewPager's current
 * page, check a page's title, header and buttons, and type the three PIN fields before pressing
 * Validate. The last test uses a PlatformPhone and goes from the SMS number screen through every
 * tutorial page to the main screen.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.HostAudio;
import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.PlatformPhone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus.ProvisioningStatus;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.dataprovider.GreetingDataprovider;

/** The new-user tutorial: its pages, the PIN and greeting pages, and closing it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.Microphone.class)
public class NutActivityManagerTest {
    /**
     * Assigned at the start of each test, as either a Phone or a PlatformPhone, and used by every
     * helper to launch, advance time and read the top activity.
     */
    private Phone phone;

    @After
    public void tearDown() {
        // Shuts down whichever phone the test assigned, so the next test starts with a fresh one.
        phone.shutDown();
    }

    /** The app was activated and its tutorial started before; the last status the platform gave is kept. */
    private Activity openTutorial(String status) {
        // Both parameters must be stored before updateNutStatus runs, because that call reads them
        // to decide which tutorial pages apply.
        VVMApplication.getServiceConfiguration().setParameter("sim_serial_number", Phone.SIM_SERIAL);
        VVMApplication.getServiceConfiguration().setParameter("provisioning_status", status);
        Application.updateNutStatus();
        phone.launch(BootStrap.class);
        // runUntil polls the condition for up to 3000 and returns whether it came true, so a
        // tutorial that never appears fails here rather than later.
        assertTrue(phone.runUntil(() -> phone.top() instanceof NutActivityManager, 3000));
        return phone.top();
    }

    /**
     * After the click, running for 200 lets work posted by the click handler, such as page changes
     * and toasts, finish before the test asserts.
     */
    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        phone.run(200);
    }

    /**
     * Page indexes as the tests use them: 0 welcome, 1 PIN, 2 greeting, 3 end.
     */
    private static int page(Activity nut) {
        return ((ViewPager) nut.findViewById(R.id.viewPagerrr)).getCurrentItem();
    }

    /** The page shown, its title and header, and its buttons' texts (null: hidden). */
    private static void assertPage(Activity nut, int page, int title, int header, Integer cancel, Integer skip, int validate) {
        // The header is checked through the URL the header WebView last loaded, which must equal
        // the string resource. The three button texts line up by index with the three button ids.
        assertEquals(page, page(nut));
        assertEquals(nut.getString(title), ((TextView) nut.findViewById(R.id.title_text)).getText().toString());
        WebView headerView = nut.findViewById(R.id.wizard_header);
        assertEquals(View.VISIBLE, headerView.getVisibility());
        assertEquals(nut.getString(header), shadowOf(headerView).getLastLoadedUrl());
        Integer[] texts = { cancel, skip, validate };
        int[] buttons = { R.id.wizard_cancel, R.id.wizard_skip, R.id.wizard_validate };
        for (int i = 0; i < buttons.length; i++) {
            Button button = nut.findViewById(buttons[i]);
            // A null text means the button must be INVISIBLE, not GONE; otherwise the button must
            // be VISIBLE with that text.
            assertEquals(texts[i] == null ? View.INVISIBLE : View.VISIBLE, button.getVisibility());
            if (texts[i] != null) {
                assertEquals(nut.getString(texts[i]), button.getText().toString());
            }
        }
    }

    private void enterPin(Activity nut, String current, String newPin, String repeat) {
        ((EditText) nut.findViewById(R.id.pincode_current_pin)).setText(current);
        ((EditText) nut.findViewById(R.id.pincode_new_pin)).setText(newPin);
        ((EditText) nut.findViewById(R.id.pincode_repeat_pin)).setText(repeat);
        // No time is run after Validate, so the checks that follow only pass for refusals that
        // show their toast at once; the platform test polls instead.
        nut.findViewById(R.id.wizard_validate).performClick();
    }

    @Test
    public void eachPageShowsItsOwnTitleHeaderAndButtons() {
        phone = new Phone();
        Activity nut = openTutorial("NEW");
        // Re-created by the system (a rotation), the page shows its content again.
        nut = phone.recreate();
        assertEquals(nut.getString(R.string.nut_welcome_content),
                shadowOf((WebView) nut.findViewById(R.id.web_view_content_nut)).getLastLoadedUrl());
        assertPage(nut, 0, R.string.nut_welcome_title, R.string.nut_welcome_header, R.string.nut_btn_cancel,
                R.string.nut_btn_skip, R.string.nut_btn_next);

        // Skip on the welcome page goes to the PIN page, which hides its own Skip button.
        click(nut, R.id.wizard_skip);
        assertPage(nut, 1, R.string.pincode_title, R.string.nut_pincode_header, R.string.nut_btn_cancel, null,
                R.string.nut_btn_next);
        // A three-digit PIN is refused locally with the too-short toast.
        enterPin(nut, "", "258", "258");
        assertEquals(nut.getString(R.string.pincode_tooshort_toast), ShadowToast.getTextOfLatestToast());

        // Cancel on the PIN page finishes the whole tutorial activity.
        click(nut, R.id.wizard_cancel);
        assertTrue(nut.isFinishing());
    }

    @Test
    public void pinRulesRefuseTheirEntries() {
        phone = new Phone();
        Activity nut = openTutorial("NEW");
        // Validate on the welcome page moves to the PIN page, where every refused entry below must
        // leave it.
        click(nut, R.id.wizard_validate);
        // Each row holds the current PIN, the new PIN, the repeated PIN and the name of the string
        // resource for the expected toast.
        String[][] refused = { //
                { "", "", "", "pincode_empty_toast" }, //
                { "", "258", "258", "pincode_tooshort_toast" }, //
                { "", "2580", "2581", "pincode_mismatch_toast" }, //
                { "2580", "2580", "2580", "pincode_same_with_current_toast" }, //
                { "", "5555", "5555", "pincode_same_digits_toast" }, //
                { "", "3456", "3456", "pincode_consecutive_digits_toast" } };
        for (String[] entry : refused) {
            enterPin(nut, entry[0], entry[1], entry[2]);
            // The toast string is looked up by name at runtime, and the name also serves as the
            // assertion message, so a failing row identifies itself.
            int toast = nut.getResources().getIdentifier(entry[3], "string", nut.getPackageName());
            assertEquals(entry[3], nut.getString(toast), ShadowToast.getTextOfLatestToast());
            // A refused entry keeps the pager on the PIN page.
            assertEquals(1, page(nut));
        }
        // Longer than tui_pwd_max_length (8): the field takes no more digits.
        EditText newPin = nut.findViewById(R.id.pincode_new_pin);
        newPin.setText("258025802");
        // Nine digits are typed, and only the first eight remain.
        assertEquals("25802580", newPin.getText().toString());
    }

    @Test
    public void pageCountersDecideWhichPagesShow() {
        phone = new Phone();
        // Fresh install, platform status NEW: the welcome page (show_on_new -1, show_on_first_install 1).
        Activity nut = openTutorial("NEW");
        assertEquals(0, page(nut));
        // The first visit leaves through the PIN page. Opening the tutorial again with NEW still
        // starts on the welcome page.
        click(nut, R.id.wizard_validate);
        click(nut, R.id.wizard_cancel);
        nut = openTutorial("NEW");
        assertEquals(0, page(nut));
        click(nut, R.id.wizard_cancel);

        // READY on the same fresh install: the welcome page's first-install count is spent.
        nut = openTutorial("READY");
        // Index 1 is the PIN page; with READY the tutorial now opens there.
        assertEquals(1, page(nut));
        click(nut, R.id.wizard_cancel);

        // An update: only the end page (show_on_update 1); finishing it leads to the main screen.
        Application.synchronizeStoredVersionCode();
        Application.getSharedPreferences().edit().putInt("app_version", Application.getVersionCode() - 1).commit();
        nut = openTutorial("READY");
        assertPage(nut, 3, R.string.nut_end_title, R.string.nut_end_header, null, null, R.string.nut_btn_finish);
        click(nut, R.id.wizard_validate);
        // The Finish button on the end page leads to the main screen within 3000.
        assertTrue(phone.runUntil(() -> phone.top() instanceof NavigationActivityManager, 3000));
        assertFalse(Application.appUpdated());
    }

    @Test
    public void leavingTheGreetingPageEndsItsRecording() {
        phone = new Phone();
        Activity nut = openTutorial("NEW");
        // The greeting page, as a set PIN leads to it; Back then leaves the tutorial while it records.
        ((ViewPager) nut.findViewById(R.id.viewPagerrr)).setCurrentItem(2);
        ListView choice = nut.findViewById(R.id.greeting_chooser_nut);
        // Picks the second entry of the greeting list, position 1 with id 1, to choose a personal
        // greeting.
        choice.performItemClick(choice.getChildAt(1), 1, 1);
        click(nut, R.id.greeting_record_btn);
        // Running 3200 covers the countdown that comes before recording starts; the platform test
        // shows recording has not begun right after the tap.
        phone.run(3200);
        assertTrue(GreetingManager.getInstance().isTempRecording());
        phone.back();
        assertFalse(GreetingManager.getInstance().isTempRecording());
        // Leaving with Back must also release the application's wake lock, not only stop the
        // recording.
        assertFalse(VVMApplication.isWakelocked());
    }

    @Test
    public void freshInstallGoesThroughTheTutorialToTheMainScreen() {
        // Kept in a local variable for the lambdas and also stored in the field, so tearDown shuts
        // it down.
        PlatformPhone phone = new PlatformPhone();
        this.phone = phone;
        HostAudio.installDecoder();
        phone.launch(BootStrap.class);
        // A fresh install first opens the screen that asks for the phone number; it gets up to
        // 5000 to appear.
        assertTrue(phone.runUntil(() -> phone.top() instanceof NUTSmsActivity, 5000));
        ((EditText) phone.top().findViewById(R.id.number_user_edit_text)).setText(phone.number);
        click(phone.top(), R.id.wizard_validate);
        // Up to 20000 is allowed for the platform exchange that follows the number before the
        // tutorial opens.
        assertTrue(phone.runUntil(() -> phone.top() instanceof NutActivityManager, 20000));
        Activity nut = phone.top();
        click(nut, R.id.wizard_validate);

        // PIN: the platform refuses a wrong current PIN, then takes the right one (its default 1234).
        enterPin(nut, "0000", "2580", "2580");
        // The platform refuses the wrong current PIN asynchronously, so the test polls for the
        // error toast, and the pager stays on page 1.
        assertTrue(phone.runUntil(() -> nut.getString(R.string.pincode_error_toast).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(1, page(nut));
        enterPin(nut, "1234", "2580", "2580");
        // Right after a valid entry the latest dialog is a showing ProgressDialog. It is gone once
        // the pager reaches the greeting page.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        assertTrue(phone.runUntil(() -> page(nut) == 2, 10000));
        assertFalse(wait.isShowing());
        assertEquals(nut.getString(R.string.pincode_set_toast), ShadowToast.getTextOfLatestToast());

        // Greeting: a personal one, recorded after the countdown, played back, committed on Next.
        ListView choice = nut.findViewById(R.id.greeting_chooser_nut);
        choice.performItemClick(choice.getChildAt(1), 1, 1);
        click(nut, R.id.greeting_record_btn);
        // Recording has not started right after the tap; 3200 later it has, and it is stopped by
        // tapping the same button after 2000 more.
        assertFalse(GreetingManager.getInstance().isTempRecording());
        phone.run(3200);
        assertTrue(GreetingManager.getInstance().isTempRecording());
        phone.run(2000);
        click(nut, R.id.greeting_record_btn);
        click(nut, R.id.greeting_play_btn);
        // The play button starts playback of the temporary recording through MediaController.
        assertEquals(MediaController.State.PLAYING, MediaController.getInstance().getState());
        // The recording lasts as long as the user spoke (wall-clock time): wait for its end.
        assertTrue(phone.runUntil(() -> !nut.findViewById(R.id.greeting_play_btn).isSelected(), 15000));
        GreetingDataprovider greetings = GreetingDataprovider.getInstance(nut);
        // No custom greeting is stored before Next; pressing Validate commits the recording as
        // CUSTOM_GREETING.
        assertNull(greetings.getGreeting(Greeting.Type.CUSTOM_GREETING));
        click(nut, R.id.wizard_validate);
        assertNotNull(greetings.getGreeting(Greeting.Type.CUSTOM_GREETING));

        // End page: Finish closes the tutorial on the platform, which then reports READY.
        assertEquals(3, page(nut));
        click(nut, R.id.wizard_validate);
        // The test passes only when both hold together within 15000: the main screen is on top and
        // the local status is READY.
        assertTrue(phone.runUntil(() -> phone.top() instanceof NavigationActivityManager
                && SubscribingStatus.get().getCurrentLocalStatus() == ProvisioningStatus.READY, 15000));
    }
}
