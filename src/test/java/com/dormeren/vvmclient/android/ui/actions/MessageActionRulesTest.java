/*
 * Checks which actions MessageActionPolicyResolver allows for a message, against the main screen
 * that setUp launches. Messages come either from a one-row MatrixCursor read by
 * Message.fromCursor, or from rows deposited in the provider through Voicemails. actions() joins
 * the allowed actions into one string, so each assertion checks both which actions appear and
 * their order. delete() applies the Delete action and reports whether the row's sync column became
 * DELETED; when a dialog appears instead, the row is left unchanged.
 */
package com.dormeren.vvmclient.android.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.MatrixCursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.Voicemails;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/** Which actions a message offers, and when deleting asks first. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionRulesTest {
    private static final String VOICE = "Voice-message";
    private static final String CALL = "X-empty-call-capture-message";
    private Phone phone;
    private Activity screen;

    @Before
    public void setUp() {
        phone = new Phone();
        screen = phone.launch(NavigationActivityManager.class);
        phone.run(300);
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    /** The actions offered on a message of the given type, tag, status, sync state and lifetime. */
    private String actions(String type, String tag, int status, int sync, long lifetime) {
        // The row carries only these columns; Message.fromCursor reads the message from them.
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "SENDER", "TYPE", "TAG", "STATUS", "SYNC", "LIFETIME" });
        cursor.addRow(new Object[] { 1, "+15551239999", type, tag, status, sync, lifetime });
        // The cursor starts before the first row, so it must be moved before Message.fromCursor
        // reads it.
        cursor.moveToFirst();
        List<String> names = new ArrayList<>();
        for (MessageAction action : new MessageActionPolicyResolver(screen, Message.fromCursor(cursor)).getAllowedActions()) {
            // For a TagAction the tag name follows the class name: a class Untag with the name
            // favorites prints as "Untag favorites".
            names.add(action.getClass().getSimpleName() + (action instanceof TagAction ? " " + ((TagAction) action).getName() : ""));
        }
        return String.join(", ", names);
    }

    @Test
    public void choicesByTypeAndTag() {
        String replies = "ListenMessage, AddNewContact, CallBack, SendSMS, SendMail";
        // An untagged voice message with status 1, sync state 0 and an unlimited lifetime offers
        // MarkAsRead, SaveMessage and both tags, but no Delete.
        assertEquals(replies + ", MarkAsRead, SaveMessage, Tag favorites, Tag trash", actions(VOICE, null, 1, 0, Long.MAX_VALUE));
        assertEquals(replies + ", Untag favorites, Tag trash", actions(VOICE, "favorites", 0, 0, Long.MAX_VALUE));
        // Once tagged trash, the message offers Untag trash and Delete.
        assertEquals(replies + ", Untag trash, Delete", actions(VOICE, "trash", 0, 0, Long.MAX_VALUE));
        // A lifetime of 1000 instead of Long.MAX_VALUE leaves only Delete after the reply actions,
        // even for a favorite.
        assertEquals(replies + ", Delete", actions(VOICE, "favorites", 0, 0, 1000L));
        // With sync state 1, only Tag favorites follows the replies.
        assertEquals(replies + ", Tag favorites", actions(VOICE, null, 0, 1, Long.MAX_VALUE));
        // The call-capture type drops ListenMessage and offers Delete without a trash tag.
        assertEquals("AddNewContact, CallBack, SendSMS, SendMail, MarkAsRead, SaveMessage, Delete", actions(CALL, null, 1, 0, Long.MAX_VALUE));
        setting(R.string.settings_key_enable_trash, false);
        // With trash disabled, an untagged message offers Delete where it would otherwise offer
        // Tag trash.
        assertEquals(replies + ", Tag favorites, Delete", actions(VOICE, null, 0, 0, Long.MAX_VALUE));
    }

    private static void setting(int key, boolean on) {
        VVMPreferences.getInstance(VVMApplication.getContext()).put(VVMApplication.getContext().getString(key), on);
    }

    /** Applies the Delete action offered on the message; answers whether its row is now deleted. */
    private boolean delete(long key) {
        // filterAction picks the action with the id action_delete out of the allowed list;
        // applying it either deletes the row or opens a dialog.
        MessageActionPolicyResolver.filterAction(new MessageActionPolicyResolver(screen, Voicemails.load(key)).getAllowedActions(),
                R.id.action_delete).apply();
        return deleted(key);
    }

    private static boolean deleted(long key) {
        // DELETED.value() is the receiver of equals, so a null sync column gives false instead of
        // throwing.
        return Message.SyncState.DELETED.value().equals(Voicemails.row(key).getAsInteger(DB.Messages.SYNCHRONIZATION));
    }

    @Test
    public void deleteAsksForUnreadMessagesAndWithoutTrash() {
        // A trash-tagged message with status 0 is deleted at once, and no dialog is shown.
        assertTrue(delete(Voicemails.deposit("+15551239999", 3, "TAG", "trash", "STATUS", 0)));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        long unread = Voicemails.deposit("+15551239999", 3, "TAG", "trash", "STATUS", 1);
        // The same message with status 1 is not deleted yet: a confirmation dialog holds the
        // deletion back.
        assertFalse(delete(unread));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.action_delete_confirm_dialog_title), shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button is clicked, running the scheduler lets the deletion take
        // effect.
        phone.run(100);
        assertTrue(deleted(unread));

        setting(R.string.settings_key_enable_trash, false);
        long untagged = Voicemails.deposit("+15551239999", 3, "STATUS", 0);
        // With trash disabled, even an untagged message with status 0 asks for confirmation first.
        assertFalse(delete(untagged));
        assertEquals(screen.getString(R.string.action_delete_confirm_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        VVMApplication.readOnlyMode(true);
        // In read-only mode, Delete shows a read-only warning instead, and the row still stays.
        assertFalse(delete(untagged));
        assertEquals(screen.getString(R.string.action_warn_read_only_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
