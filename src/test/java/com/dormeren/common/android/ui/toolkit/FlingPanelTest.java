/*
 * Drives FlingPanel inside a bare Robolectric activity, with Phone running the clock and setting
 * the network and the call state. The first test swipes across deposited voicemails, checks the
 * message, its media and the swipe hint, then rings a call while a delayed start waits. The second
 * uses a cyclic panel over a string list that empties and refills. The third feeds one
 * ContactPanel three messages while offline, then watches its media panel as the network returns
 * and as the panel leaves and rejoins the window.
 */
package com.dormeren.common.android.ui.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.Voicemails;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.storage.MessageGroupCursor;
import com.dormeren.vvmclient.android.storage.NoGroupSort;
import com.dormeren.vvmclient.android.tools.TabSetupLoader;
import com.dormeren.vvmclient.android.ui.ContactPanel;
import com.dormeren.vvmclient.android.ui.MediaPanel;
import com.dormeren.vvmclient.android.ui.MessageViewWrapper;
import com.dormeren.vvmclient.data.db.schema.DB;

/** The swipe consultation controls, a library nothing in the app opens: a fling changes the message shown. */
@RunWith(RobolectricTestRunner.class)
public class FlingPanelTest {
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    @Test
    public void aFlingShowsTheNextMessageAndItsMedia() {
        Voicemails.deposit("+15551230002", 3);
        long second = Voicemails.deposit("+15551230003", 4);
        Voicemails.deposit("+15551230004", 5);
        // The operator's features (favourites, trash) come on with its tabs, as at the main screen's start.
        TabSetupLoader.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Queries all messages, with the fields the contact panel's adapter reads.
        Cursor cursor = activity.getContentResolver().query(DB.Messages.CONTENT_URI, ContactPanel.MESSAGE_QUERY_FIELDS, null, null, null);
        FlingPanel panel = new FlingPanel(activity);
        activity.setContentView(panel);
        panel.setAdapter(new ContactPanel.Adapter(activity, new MessageGroupCursor(cursor, new NoGroupSort())));
        panel.setCurrentPanel(0);
        // Runs the phone for 200 ms so posted work finishes before the first panel's hint text is
        // read.
        phone.run(200);
        // On the first message only a left swipe is offered; after the fling both directions are.
        assertEquals(activity.getString(R.string.messageconsult_swipe_left), shown(panel, R.id.messageconsult_swipe_indication));

        // The finger moves from right to left over the swipe hint.
        View hint = visible(panel).findViewById(R.id.messageconsult_swipe_indication);
        // Adds each ancestor's top up to the panel, turning the hint's vertical centre into the
        // panel coordinates that touch events use.
        int y = hint.getHeight() / 2;
        for (View v = hint; v != panel; v = (View) v.getParent()) {
            y += v.getTop();
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            // Five events 10 ms apart at a fixed y: down at x=280, moves to 220, 160 and 100, then
            // up at x=40. That is a 240-pixel leftward stroke in 40 ms.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            panel.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, 280 - i * 60, y, 0));
        }
        phone.run(1000);
        View shown = visible(panel);
        // The message key and the media controller's source id must both equal the second
        // deposit's key, so the media followed the fling.
        assertEquals(second, MessageViewWrapper.getFromView(shown).getMessage().getKey());
        assertEquals(second, ((MediaPanel) shown.findViewById(R.id.messageconsult_media_panel)).getMediaBar()
                .getMediaController().getSource().getId());
        assertEquals(activity.getString(R.string.messageconsult_swipe_both), shown(panel, R.id.messageconsult_swipe_indication));

        // A call rings while a delayed start waits: the message does not start playing during the call.
        MediaBar bar = ((MediaPanel) shown.findViewById(R.id.messageconsult_media_panel)).getMediaBar();
        // Sets MediaBar's private delay field by name, so renaming that field breaks this line;
        // the call state then changes before the clock runs.
        ReflectionHelpers.setField(bar, "mPlaybackDelay", 1);
        shown.findViewById(R.id.media_bar_play_pause_btn).performClick();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15557654321");
        phone.run(2000);
        assertNotEquals(MediaController.State.PLAYING, bar.getMediaController().getState());
    }

    @Test
    public void flingsSelectionAndAListThatEmptiesAndFillsAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlingPanel panel = new FlingPanel(activity);
        activity.setContentView(panel);
        panel.setCyclic(true);
        // A fling before any panel shows moves nothing.
        panel.nextPanel();
        // nextPanel with no adapter must leave the panel without children.
        assertEquals(0, panel.getChildCount());

        ArrayAdapter<String> items = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a", "b", "c")));
        // Wraps the plain list in SmartUpdateAdapter, with shallMoveForwardFrom made to answer
        // true for every object.
        panel.setAdapter(new SmartUpdateAdapter(items) {
            @Override
            public boolean shallMoveForwardFrom(Object object) {
                return true;
            }
        });
        // Starts at -2 so that a callback which never fires can be seen: index 0 records
        // onFirstPanel, index 1 records onChanged.
        final int[] reported = { -2, -2 };
        panel.setOnPanelChangeListener(new FlingPanel.OnPanelChangeListener() {
            public void onChangeStart(FlingPanel view, View goingOut, View comingIn, int position, boolean fromUser) {}

            public void onChanged(FlingPanel view, View visible, int position, boolean fromUser) {
                reported[1] = position;
            }

            public void onFirstPanel(FlingPanel view, View goingIn, int position, boolean fromUser) {
                reported[0] = position;
            }
        });
        panel.setCurrentPanel(2);
        // Showing position 2 directly fires both onFirstPanel and onChanged with 2.
        assertArrayEquals(new int[] { 2, 2 }, reported);
        assertEquals("c", ((TextView) visible(panel)).getText().toString());

        // The list empties (the empty view shows), then gains an item, which shows.
        items.clear();
        // With no items, the visible child is mEmptyView, read directly from within the same
        // package.
        assertSame(panel.mEmptyView, visible(panel));
        items.add("d");
        // Adding to the emptied list shows the new item without another setCurrentPanel call.
        assertEquals("d", ((TextView) visible(panel)).getText().toString());
    }

    @Test
    public void aRecycledPanelFollowsItsMessageAndWaitsForTheNetworkOnlyWhileShown() {
        // A message stored with a null FILE, a call capture message with no file, and a message
        // with a file; the loop below shows them in this order.
        long fileLess = Voicemails.deposit("+15551230002", 3, DB.Messages.FILE, null);
        long call = Voicemails.deposit("+15551230003", 0, DB.Messages.FILE, null, DB.Messages.TYPE, "X-empty-call-capture-message");
        long withFile = Voicemails.deposit("+15551230004", 5);
        TabSetupLoader.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageGroupCursor groups = new MessageGroupCursor(activity.getContentResolver().query(DB.Messages.CONTENT_URI,
                ContactPanel.MESSAGE_QUERY_FIELDS, null, null, null), new NoGroupSort());
        ContactPanel contact = new ContactPanel(activity);
        activity.setContentView(contact.getView());
        MediaPanel media = contact.getView().findViewById(R.id.messageconsult_media_panel);

        // Offline, a file-less message waits for the network; the next messages take the panel over.
        phone.setNetwork(false);
        for (long key : new long[] { fileLess, call, withFile }) {
            // Walks from the first group to the one headed by the wanted key, leaving the cursor
            // there for update.
            for (groups.moveToFirst(); groups.getCurrent().getHeaderMessage().getKey() != key; groups.moveToNext()) {
            }
            contact.update(groups);
        }
        // After the three updates the action bar buttons are enabled, though the network is still
        // off.
        assertTrue(contact.getView().findViewById(R.id.action_bar_call_back_btn).isEnabled());
        assertTrue(contact.getView().findViewById(R.id.action_bar_send_sms_btn).isEnabled());
        assertTrue(contact.getView().findViewById(R.id.action_bar_more_options_btn).isEnabled());
        phone.setNetwork(true);
        phone.run(1500);
        // Once the network is back, the media bar of the last message shows, so the earlier
        // file-less message's wait did not keep the panel.
        assertEquals(View.VISIBLE, media.getMediaBar().getVisibility());

        // A panel taken off the screen while offline waits again once it is back.
        phone.setNetwork(false);
        media.setMessage(Voicemails.load(fileLess));
        // Replacing the content view takes the panel out of the window while it waits offline.
        activity.setContentView(new View(activity));
        phone.setNetwork(true);
        phone.run(1500);
        // While detached, the info bar text stays visible after the network returns.
        assertEquals(View.VISIBLE, media.findViewById(R.id.media_panel_info_bar_text).getVisibility());
        activity.setContentView(contact.getView());
        phone.run(100);
        // Back in the window, the downloading bar shows within 100 ms.
        assertEquals(View.VISIBLE, media.findViewById(R.id.media_panel_downloading_bar).getVisibility());
    }

    /**
     * Returns the first child whose visibility is VISIBLE, or null when there is none.
     */
    private static View visible(FlingPanel panel) {
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i).getVisibility() == View.VISIBLE) {
                return panel.getChildAt(i);
            }
        }
        return null;
    }

    private static String shown(FlingPanel panel, int id) {
        // String.valueOf turns a null text into the word null, so a mismatch fails the assertion
        // rather than throwing.
        return String.valueOf(((TextView) visible(panel).findViewById(id)).getText());
    }
}
