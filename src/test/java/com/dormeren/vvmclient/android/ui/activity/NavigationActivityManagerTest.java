/*
 * Inserts message rows straight into the provider with add, launches the app for a ready
 * subscriber, and reads the main screen back as a user sees it. Tab counters are read from the
 * drawn mCount field, rows as their visible texts, context menus as lists of titles, and the open
 * detail's sender from the fragment's arguments. Settings are written to VVMPreferences before
 * launch or while the screen is up, and phone.run gives the screen time to react. tearDown shuts
 * the phone down and restores the permanent menu key, which menusOpenTheirScreens turns off.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.util.ReflectionHelpers;

import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.TabSetupLoader;
import com.dormeren.vvmclient.android.tools.TabSetupLoader.TabInfo;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/** The main screen as BootStrap opens it for a READY subscriber: tabs, message list, context menu, sync, menus. */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityManagerTest {
    /**
     * The numbers sort as ANN, BOB, CAT, which the alphabetical grouping test relies on.
     */
    private static final String ANN = "+15550000001", BOB = "+15550000002", CAT = "+15550000003";
    private Phone phone;
    private NavigationActivityManager nam;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.shutDown();
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
    }

    /** A voicemail as the sync stores it, deposited minutesAgo, in the given tag and SYNC state. */
    private static void add(String sender, int minutesAgo, boolean unread, String tag, int sync) {
        ContentValues v = new ContentValues();
        v.put("SENDER", sender);
        v.put("TYPE", "Voice-message");
        // The multiplication is done in long: 3 minutes ago gives 180000 ms before now.
        v.put("DEPOSIT_DATE", System.currentTimeMillis() - minutesAgo * 60000L);
        // 1 marks an unread message and 0 a read one.
        v.put("STATUS", unread ? 1 : 0);
        v.put("TAG", tag);
        // 0 is the usual state; in eachTabListsAndCountsItsOwnMessages, rows with state 2 appear
        // in no list and no count.
        v.put("SYNC", sync);
        VVMApplication.getContext().getContentResolver().insert(DB.Messages.CONTENT_URI, v);
    }

    private static void add(String sender, int minutesAgo, boolean unread, String tag) {
        add(sender, minutesAgo, unread, tag, 0);
    }

    private static void setting(int key, boolean on) {
        VVMPreferences.getInstance(VVMApplication.getContext()).put(VVMApplication.getContext().getString(key), on);
    }

    private void launch() {
        AppStartTest.storeReadySubscriber();
        phone.launch(BootStrap.class);
        // 1.5 s for BootStrap to reach the main screen; the cast fails if another screen is on
        // top.
        phone.run(1500);
        nam = (NavigationActivityManager) phone.top();
    }

    private TabWidget tabs() {
        return nam.mTabHost.getTabWidget();
    }

    /** The counter drawn on tab i. */
    private int count(int i) {
        // The tab's counter keeps its number only in the private field mCount, which is read by
        // reflection.
        return (Integer) ReflectionHelpers.getField(tabs().getChildTabViewAt(i).findViewById(R.id.imageView), "mCount");
    }

    private void selectTab(int i) {
        tabs().getChildTabViewAt(i).performClick();
        phone.run(500);
    }

    private ExpandableListView list() {
        return (ExpandableListView) nam.findViewById(R.id.list_expandble_message);
    }

    /** The rows of the list as the user reads them: each row's shown texts joined by " | ". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only the rows the list has laid out are read, so rows scrolled out of view are not
        // included.
        for (int i = 0; i < list().getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(list().getChildAt(i), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden and gone views are skipped, so markers switched off add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // A separator goes before every text but the first, so two texts give "A | B".
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first text of each row: the sender or contact. */
    private List<String> senders() {
        List<String> senders = new ArrayList<>();
        for (String row : rows()) {
            // The pipe is escaped because split takes a regular expression.
            senders.add(row.split(" \\| ")[0]);
        }
        return senders;
    }

    private View row(int i) {
        return list().getChildAt(i);
    }

    /** The user taps row i of the list. */
    private void tap(int i) {
        list().performItemClick(row(i), list().getFirstVisiblePosition() + i, list().getItemIdAtPosition(i));
        phone.run(300);
    }

    /** The user long-presses row i: its context menu opens. */
    private AlertDialog longPress(int i) {
        // showContextMenu returns false if the row has no context menu, so the test fails here.
        assertTrue(row(i).showContextMenu());
        phone.run(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The entries of a menu dialog, each as its title, in brackets when disabled. */
    private static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getListView().getAdapter().getItem(i);
            // A disabled entry appears in brackets, e.g. "(Save)".
            items.add(item.isEnabled() ? item.getTitle().toString() : "(" + item.getTitle() + ")");
        }
        return items;
    }

    /** The sender of the message the open detail shows, or null. */
    private String detail() {
        for (Fragment fragment : nam.getSupportFragmentManager().getFragments()) {
            // Only a detail fragment that is still added counts, so a detail that was closed gives
            // null.
            if (fragment instanceof MessageDetailFragment && fragment.isAdded()) {
                return ((Message) fragment.getArguments().getSerializable("MESSAGE_OBJ")).getSender();
            }
        }
        return null;
    }

    @Test
    public void tabsShowTheirCountsFollowMessagesAndTheTrashSetting() {
        // Grouping is off, so the Favourites tab lists each message on its own row.
        setting(R.string.settings_key_group_messages, false);
        add(ANN, 1, true, null);
        add(BOB, 2, true, null);
        add(CAT, 3, true, "favorites");
        launch();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs().getTabCount(); i++) {
            names.add(nam.getString(((TabInfo) tabs().getChildTabViewAt(i).getTag()).getNameId()));
        }
        assertEquals(Arrays.asList("Inbox", "Favourites", "Trash", "Greetings"), names);
        assertEquals("Inbox", nam.mTabHost.getCurrentTabTag());
        // Two unread messages in the inbox and one in favourites.
        assertEquals(2, count(0));
        assertEquals(1, count(1));

        // Added after launch; selecting the tab reloads it, so both favourites appear and the
        // counter rises to 2.
        add(CAT, 0, true, "favorites");
        selectTab(1);
        assertEquals("Favourites", nam.mTabHost.getCurrentTabTag());
        assertEquals(Arrays.asList(CAT, CAT), senders());
        assertEquals(2, count(1));

        setting(R.string.settings_key_enable_trash, false);
        // The trash setting hides or shows the tab at once, without any run time.
        assertEquals(View.GONE, tabs().getChildTabViewAt(2).getVisibility());
        setting(R.string.settings_key_enable_trash, true);
        assertEquals(View.VISIBLE, tabs().getChildTabViewAt(2).getVisibility());
    }

    @Test
    public void groupsShowTheirMessagesExpandCollapseAndOpenTheDetail() {
        setting(R.string.settings_key_group_messages, true);
        add(ANN, 1, true, null);
        add(ANN, 2, false, null);
        add(BOB, 3, true, null);
        launch();
        List<String> rows = rows();
        assertEquals(2, rows.size());
        // \Q and \E quote the number and the pipes, and the trailing .+ matches the date text.
        assertTrue(rows.get(0), rows.get(0).matches("\\Q" + ANN + " | New: 1 voice message of 2 | \\E.+"));
        assertTrue(rows.get(1), rows.get(1).matches("\\Q" + BOB + " | New: 1 voice message | \\E.+"));
        assertTrue(((ImageView) row(0).findViewById(R.id.message_group_type_icon)).getDrawable() != null);

        // Tapping the first group expands it: 2 groups plus ANN's 2 messages make 4 rows.
        tap(0);
        rows = rows();
        assertEquals(4, rows.size());
        assertTrue(rows.get(1), rows.get(1).matches("\\Q" + ANN + " | \\E.+"));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.message_item_unread).getVisibility());
        // A read message keeps the marker's space but hides it (INVISIBLE rather than GONE).
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.message_item_unread).getVisibility());
        tap(2);
        assertEquals(ANN, detail());

        phone.back();
        // Tapping the expanded group again collapses it back to 2 rows, after which row 1 is BOB's
        // group.
        tap(0);
        assertEquals(2, rows().size());
        // BOB's group has a single message, so tapping it opens the detail directly.
        tap(1);
        assertEquals(BOB, detail());
    }

    @Test
    public void rowsShowThePicturesAndMarkersTheDisplaySettingsAsk() {
        add(ANN, 1, true, null);
        ContentValues expiring = new ContentValues();
        expiring.put("SENDER", ANN);
        expiring.put("DEPOSIT_DATE", System.currentTimeMillis() - 120000L);
        // NEW_LIFETIME lies one minute ahead, so this message gets the soon-deleted marker.
        expiring.put("NEW_LIFETIME", System.currentTimeMillis() + 60000L);
        expiring.put("LIFETIME", 0L);
        VVMApplication.getContext().getContentResolver().insert(DB.Messages.CONTENT_URI, expiring);
        add(BOB, 1, true, "favorites");
        add(BOB, 2, true, "favorites");
        launch();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.message_group_contact_picture).getVisibility());
        tap(0);
        assertEquals(View.GONE, row(1).findViewById(R.id.message_item_soon_deleted).getVisibility());
        // The expiring message is 2 minutes old, so it is the second child under ANN's group.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.message_item_soon_deleted).getVisibility());
        selectTab(1);
        tap(0);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.message_item_favorite).getVisibility());

        setting(R.string.settings_key_display_picture, false);
        setting(R.string.settings_key_display_favorite, false);
        // Both display settings take effect on the list within 300 ms while it is shown.
        phone.run(300);
        assertEquals(View.GONE, row(0).findViewById(R.id.message_group_contact_picture).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.message_item_favorite).getVisibility());
    }

    @Test
    public void aDisplaySettingChangedAfterADetailWasOpenedReachesTheList() {
        add(ANN, 1, true, null);
        launch();
        tap(0);
        tap(1);
        assertEquals(ANN, detail());
        phone.back();
        // The setting changes after a detail was opened and closed, and it must still reach the
        // list.
        setting(R.string.settings_key_display_picture, false);
        phone.run(300);
        assertEquals(View.GONE, row(0).findViewById(R.id.message_group_contact_picture).getVisibility());
    }

    @Test
    public void contextMenuOffersTheRowsActionsAndAppliesTheChosenOne() {
        add(ANN, 1, true, null);
        launch();
        AlertDialog menu = longPress(0);
        assertEquals(Arrays.asList("Listen", "Add to contacts", "Call back", "Send SMS", "Send by e-mail", "Mark as read",
                "Save", "Add to favourites", "Move to trash"), items(menu));
        // The index comes from the titles, so a change in menu order does not make the test click
        // the wrong entry.
        shadowOf(menu).clickOnItem(items(menu).indexOf("Mark as read"));
        phone.run(300);
        assertEquals(0, count(0));
        // Once read, the group text loses "New:" and the inbox counter drops to 0.
        assertTrue(rows().get(0), rows().get(0).startsWith(ANN + " | 1 voice message | "));

        menu = longPress(0);
        assertFalse(items(menu).contains("Mark as read"));
        shadowOf(menu).clickOnItem(items(menu).indexOf("Call back"));
        phone.run(300);
        Intent dial = phone.externalIntents.get(phone.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + ANN, dial.getDataString());
    }

    @Test
    public void syncShowsItsProgressRefreshesTheScreenAndRunsWhenTheUserLeaves() {
        setting(R.string.settings_key_group_messages, false);
        add(ANN, 1, true, null);
        launch();
        View progress = nam.findViewById(R.id.refresh_progressbar);
        VVMApplication.getService().onSyncStart();
        phone.run(100);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A message added during the sync appears only after onSyncEnd, newest first, ahead of
        // ANN.
        add(BOB, 0, true, null);
        VVMApplication.getService().onSyncEnd();
        phone.run(300);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(2, count(0));
        assertEquals(Arrays.asList(BOB, ANN), senders());

        VVMApplication.getService().onError("Messages could not be synchronized");
        phone.run(100);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Messages could not be synchronized", shadowOf(error).getMessage().toString());
        // Closed with the back key, the dialog shows the next error again, alone.
        error.cancel();
        phone.run(100);
        VVMApplication.getService().onError("Greetings could not be synchronized");
        phone.run(100);
        error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Greetings could not be synchronized", shadowOf(error).getMessage().toString());

        assertFalse(VVMApplication.getServiceConfiguration().getBoolParameter(MainService.MSGSYNCNEED));
        phone.back();
        phone.run(500);
        // Leaving the main screen asks the service for a message sync.
        assertTrue(VVMApplication.getServiceConfiguration().getBoolParameter(MainService.MSGSYNCNEED));
    }

    @Test
    public void menusOpenTheirScreens() {
        // Without a permanent menu key, the title bar's menu button opens the menu as a dialog.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        launch();
        nam.findViewById(R.id.vvm_title_menu_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_user_guide).performClick();
        phone.run(300);
        assertTrue(String.valueOf(phone.top()), phone.top() instanceof UserGuideActivity);
        phone.back();

        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        // The options menu is prepared directly on a RoboMenu, since the shadow has no menu key to
        // press.
        Menu menu = new RoboMenu(nam);
        nam.onPrepareOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Settings", "User guide", "About"), titles);
        // Item 2 is About, which opens a dialog; item 0 is Settings, which opens the preferences
        // screen.
        nam.onOptionsItemSelected(menu.getItem(2));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        nam.onOptionsItemSelected(menu.getItem(0));
        phone.run(300);
        assertTrue(String.valueOf(phone.top()), phone.top() instanceof PreferencesAcitivityManager);
    }

    @Test
    public void eachTabListsAndCountsItsOwnMessages() {
        add(ANN, 1, true, null);
        add(BOB, 2, false, null);
        // Sync state 2 keeps this inbox message out of the list and the counter.
        add(CAT, 3, true, null, 2);
        add(CAT, 4, true, "favorites");
        add(BOB, 5, true, "trash");
        add(ANN, 6, true, "trash", 2);
        launch();
        assertEquals(Arrays.asList(ANN, BOB), senders());
        assertEquals(1, count(0));
        assertEquals(1, count(1));
        // The trash counter stays 0 even though the trash lists BOB's unread message.
        assertEquals(0, count(2));
        selectTab(1);
        assertEquals(Arrays.asList(CAT), senders());
        selectTab(2);
        assertEquals(Arrays.asList(BOB), senders());
    }

    @Test
    public void eachGroupingOrdersSeveralSenders() {
        setting(R.string.settings_key_group_messages, true);
        add(BOB, 1, true, null);
        add(ANN, 2, true, null);
        add(BOB, 3, true, null);
        add(BOB, 1, true, "favorites");
        add(BOB, 2, true, "favorites");
        add(ANN, 3, true, "favorites");
        launch();
        // by contact: one group per sender, in alphabetical order
        assertEquals(Arrays.asList(ANN, BOB), senders());
        // BOB's two inbox messages form one group.
        assertTrue(rows().get(1), rows().get(1).contains("New: 2 voice messages"));
        selectTab(1);
        // by date: one group per run of one sender, newest first
        assertEquals(Arrays.asList(BOB, ANN), senders());
        // not at all: one row per message, newest first
        setting(R.string.settings_key_group_messages, false);
        phone.run(300);
        assertEquals(Arrays.asList(BOB, BOB, ANN), senders());
    }

    @Test
    public void actionsAreDisabledInReadOnlyModeButFavourites() {
        add(ANN, 1, true, null);
        launch();
        // Turned on after launch; the menu built on the long press already reflects it.
        VVMApplication.readOnlyMode(true);
        assertEquals(Arrays.asList("Listen", "Add to contacts", "Call back", "Send SMS", "Send by e-mail", "(Mark as read)",
                "(Save)", "Add to favourites", "(Move to trash)"), items(longPress(0)));
    }

    @Test
    public void theTrashTabIsHiddenWhenTheTrashIsOff() {
        setting(R.string.settings_key_enable_trash, false);
        launch();
        assertEquals(View.VISIBLE, tabs().getChildTabViewAt(1).getVisibility());
        // Only the trash tab is hidden, and Favourites keeps its place at index 1.
        assertEquals(View.GONE, tabs().getChildTabViewAt(2).getVisibility());
    }
}
