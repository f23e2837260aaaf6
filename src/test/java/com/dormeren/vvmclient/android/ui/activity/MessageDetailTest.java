/*
 * Opens voicemails deposited through Voicemails in the message detail of NavigationActivityManager
 * and checks playback, audio routing, the message actions, transcription requests and the sender's
 * contact. Simulated time advances only through phone.run and phone.runUntil, so every wait is
 * explicit. The helpers share the one Phone: open starts the main screen as BootStrap does for one
 * message, assertExternal reads the last intent sent to another app, moreOption picks an entry
 * from the options dialog, and callListeners counts the telephony shadow's registrations by
 * reflection. setUp builds a fresh Phone, and tearDown shuts it down and restores the default time
 * zone, which one test changes.
 */
package com.dormeren.vvmclient.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.ContactsContract;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dormeren.common.android.contacts.ContactCache;
import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.PhoneContacts;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.Voicemails;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.actions.ActionSetupLoader;
import com.dormeren.vvmclient.android.ui.actions.SendMail;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.preferences.VVMPreferences;

/** The message detail: playback, the actions on the message, the transcription request and the sender's contact. */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailTest {
    /**
     * The same number is given to the contact added in the contact tests, so the detail can find
     * the contact by the sender.
     */
    private static final String CALLER = "+15551239999";
    private Phone phone;
    /**
     * Captured when the test is built, so tearDown can undo the zone change made in
     * playsAVoicemailFromTheListOrTheNotification.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.shutDown();
        TimeZone.setDefault(zone);
    }

    /** Opens a message as BootStrap's consultation path does: the main screen with the message in MESSAGE_OBJ. */
    private NavigationActivityManager open(long key) {
        // The start comes from the application context rather than an activity, which Android
        // allows only with FLAG_ACTIVITY_NEW_TASK.
        VVMApplication.getContext().startActivity(new Intent(VVMApplication.getContext(), NavigationActivityManager.class)
                .putExtra(Message.MESSAGE_OBJ, Voicemails.load(key)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.run(500);
        // The cast fails if after 500 ms another screen is on top.
        return (NavigationActivityManager) phone.top();
    }

    private static String text(NavigationActivityManager nam, int id) {
        // String.valueOf turns a null text into "null", so the assertion fails with a readable
        // value.
        return String.valueOf(((TextView) nam.findViewById(id)).getText());
    }

    @Test
    public void playsAVoicemailFromTheListOrTheNotification() throws Exception {
        // A zone half an hour off the hour shifts no length.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        AppStartTest.storeReadySubscriber();
        long key = Voicemails.deposit(CALLER, 5);
        phone.launch(BootStrap.class);
        phone.run(1000);
        NavigationActivityManager nam = (NavigationActivityManager) phone.top();
        // Taken before any detail opens, so the final count can show exactly one registration
        // added by the detail.
        int listeners = callListeners();
        ExpandableListView list = (ExpandableListView) nam.findViewById(R.id.list_expandble_message);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        phone.run(300);
        // The end time counts down as a negative remainder: "-0:05" before a 5 s message plays.
        assertEquals("-0:05", text(nam, R.id.media_bar_end_time));
        ToggleButton play = (ToggleButton) nam.findViewById(R.id.media_bar_play_pause_btn);
        play.performClick();
        phone.run(2000);
        assertTrue(play.isChecked());
        // After 2 s of playing, 0:02 has elapsed and 0:03 remains, which together make the 5 s of
        // the message.
        assertEquals("0:02", text(nam, R.id.media_bar_current_time));
        assertEquals("-0:03", text(nam, R.id.media_bar_end_time));
        // Starting playback marks the message READ in the provider.
        assertEquals(Message.Status.READ.value(), Voicemails.row(key).getAsInteger(DB.Messages.STATUS));
        // Another 3 s reaches the end at 0:05, where the play toggle turns off by itself.
        phone.run(3000);
        assertFalse(play.isChecked());
        assertEquals("0:05", text(nam, R.id.media_bar_current_time));
        phone.back();
        assertEquals(listeners, callListeners());

        // The notification of a new voicemail opens it directly, once.
        Voicemails.deposit(CALLER, 3);
        // Fires the notification's pending intent for one new message, as a tap on the
        // notification does.
        VVMApplication.getConfiguration().getNotificationIntentForOneNewMessage(1).send();
        phone.run(1000);
        nam = (NavigationActivityManager) phone.top();
        View detail = nam.findViewById(R.id.message_detail_fragment_container);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("-0:03", text(nam, R.id.media_bar_end_time));
        phone.back();
        // Back closes the detail, and the following leave and return must not reopen it from the
        // notification intent.
        assertEquals(View.GONE, detail.getVisibility());
        phone.leaveAndReturn();
        assertEquals(View.GONE, detail.getVisibility());
        // The detail listens to the call state once, however often it resumes.
        assertEquals(listeners + 1, callListeners());
    }

    /** The listeners of the phone's call state: each stops playback when a call rings. */
    static int callListeners() {
        // The telephony shadow keeps its listeners in the map field phoneStateRegistrations, which
        // is reached by reflection because it has no public getter.
        Map<?, ?> listeners = ReflectionHelpers.getField(
                shadowOf(VVMApplication.getContext().getSystemService(TelephonyManager.class)), "phoneStateRegistrations");
        return listeners.size();
    }

    @Test
    public void speakerIncomingCallDelayAndAutomaticPlayback() {
        AudioManager audio = VVMApplication.getContext().getSystemService(AudioManager.class);
        NavigationActivityManager nam = open(Voicemails.deposit(CALLER, 5));
        ToggleButton speaker = (ToggleButton) nam.findViewById(R.id.vvm_title_bar_volume_button);
        ToggleButton play = (ToggleButton) nam.findViewById(R.id.media_bar_play_pause_btn);
        speaker.performClick();
        // The speaker choice is stored in preferences when the toggle is clicked, before any
        // playback.
        assertTrue(VVMPreferences.getInstance(VVMApplication.getContext()).isSpeakerPhoneOn());
        play.performClick();
        phone.run(500);
        assertTrue(audio.isSpeakerphoneOn());
        // With the speaker on, playback sets the speakerphone and the in-communication audio mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        shadowOf(VVMApplication.getContext().getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+15557654321");
        phone.run(100);
        assertFalse(play.isChecked());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // An operator asking for a 2 s delay before playback on the earpiece, with its toast.
        speaker.performClick();
        MediaBar bar = (MediaBar) nam.findViewById(R.id.msg_detail_media_panel);
        // Sets the bar's delay of 2 and its toast flag by reflection, as an operator setting
        // would, since the test has no other way to change them.
        ReflectionHelpers.setField(bar, "mPlaybackDelay", 2);
        ReflectionHelpers.setField(bar, "mPlaybackDelayToast", true);
        play.performClick();
        assertEquals("Playback starts in 2 s", ShadowToast.getTextOfLatestToast());
        // After 1.5 s the 2 s delay has not run out, so playback has not started; one more second
        // passes the delay.
        phone.run(1500);
        assertNotEquals(MediaController.State.PLAYING, bar.getMediaController().getState());
        phone.run(1000);
        assertEquals(MediaController.State.PLAYING, bar.getMediaController().getState());
        // The speaker was turned off just before this play, so the sound goes to the earpiece.
        assertFalse(audio.isSpeakerphoneOn());
        // Paused, played and paused again within the delay: a seek then shows the bar paused.
        play.performClick();
        play.performClick();
        play.performClick();
        phone.run(2500);
        SeekBar seek = (SeekBar) nam.findViewById(R.id.media_bar_seek_bar);
        // A user seek to 1000 (fromUser is true) must keep the bar paused after the pause, play
        // and pause clicks within the delay.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1000, true);
        assertFalse(play.isChecked());

        // With automatic playback set to always, the next message opened starts playing without
        // any click.
        VVMPreferences.getInstance(VVMApplication.getContext()).put(
                nam.getString(R.string.settings_key_automatic_playback), nam.getString(R.string.settings_automatic_playback_mode_always));
        nam = open(Voicemails.deposit(CALLER, 5));
        assertTrue(((ToggleButton) nam.findViewById(R.id.media_bar_play_pause_btn)).isChecked());
    }

    @Test
    public void showsTheContactBehindTheNumber() throws Exception {
        // The contact gets a mobile number, a PNG photo and one address, so both the list row and
        // the detail can show its name, type and picture.
        PhoneContacts.install().add("Alice Martin", CALLER, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, png(), "alice@example.org");
        AppStartTest.storeReadySubscriber();
        long key = Voicemails.deposit(CALLER, 5);
        phone.launch(BootStrap.class);
        phone.run(1000);
        assertEquals("Alice Martin", text((NavigationActivityManager) phone.top(), R.id.message_group_name));
        Bitmap photo = ContactCache.getInstance().getContact(CALLER).getImage();
        assertNotNull(photo);
        Drawable picture = ((ImageView) phone.top().findViewById(R.id.message_group_contact_picture)).getDrawable();
        // The list may scale the photo, so only the widths are compared.
        assertEquals(photo.getWidth(), ((BitmapDrawable) picture).getBitmap().getWidth());
        NavigationActivityManager nam = open(key);
        assertEquals("Alice Martin", text(nam, R.id.msg_detail_name));
        // The type label includes its spaces and the dash exactly as the detail draws it.
        assertEquals(" - Mobile ", text(nam, R.id.msg_detail_title_type));
        photo = ContactCache.getInstance().getContact(CALLER).getImage();
        // The detail must show the very Bitmap instance held by ContactCache, not a copy of it.
        assertSame(photo, ((BitmapDrawable) ((ImageView) nam.findViewById(R.id.msg_detail_contact_icon)).getDrawable()).getBitmap());
    }

    @Test
    public void repliesToTheSenderAndAddsOrEditsTheContact() {
        // With two addresses, the mail button asks which address to use.
        long contact = PhoneContacts.install().add("Alice Martin", CALLER, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null,
                "alice@example.org", "alice@work.example.org");
        NavigationActivityManager nam = open(Voicemails.deposit(CALLER, 5));
        assertExternal(nam, R.id.msg_detail_callback, Intent.ACTION_DIAL, "tel:" + CALLER);
        assertExternal(nam, R.id.msg_detail_sms, Intent.ACTION_SENDTO, "smsto:" + CALLER);
        nam.findViewById(R.id.msg_detail_mail).performClick();
        // Item 1 is the second address, so the mail goes to the work address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        phone.run(300);
        // Id 0 only reads the intent that the dialog choice has already sent.
        assertExternal(nam, 0, Intent.ACTION_VIEW, "mailto:alice@work.example.org");
        // A known sender opens the contact for editing by its id, the value that add returned.
        assertExternal(nam, R.id.msg_detail_contact_icon, Intent.ACTION_EDIT,
                ContactsContract.Contacts.CONTENT_URI + "/" + contact);

        nam = open(Voicemails.deposit("+15557654321", 5));
        // An unknown sender leads to an insert with no data URI, with the number passed in the
        // PHONE extra.
        Intent insert = assertExternal(nam, R.id.msg_detail_contact_icon, Intent.ACTION_INSERT, null);
        assertEquals("+15557654321", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // An operator's action setup without mail: the mail button is off.
        ActionSetupLoader.getInstance(R.xml.actions_setup).getKnownActions().removeIf(action -> action instanceof SendMail);
        // The mail button's state is decided when the detail opens, so a new detail is opened
        // after the action is removed.
        assertFalse(open(Voicemails.deposit(CALLER, 5)).findViewById(R.id.msg_detail_mail).isEnabled());
    }

    /** Clicks the view (0: none) and checks the intent the app sent to another app. */
    private Intent assertExternal(NavigationActivityManager nam, int id, String action, String data) {
        if (id != 0) {
            nam.findViewById(id).performClick();
            phone.run(300);
        }
        // Throws if no external intent was sent, since the list is then empty.
        Intent intent = phone.externalIntents.get(phone.externalIntents.size() - 1);
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
        return intent;
    }

    @Test
    public void favouriteTrashMoveBackAndDeleteChangeTheProvider() {
        // A message with STATUS 0; each action below changes only its TAG column.
        long read = Voicemails.deposit(CALLER, 5, DB.Messages.STATUS, 0);
        // A new detail is opened before each action, so each action works on the row as the
        // provider now holds it.
        moreOption(open(read), R.id.more_option_fav);
        assertEquals("favorites", Voicemails.row(read).getAsString(DB.Messages.TAG));
        moreOption(open(read), R.id.more_option_fav);
        assertNull(Voicemails.row(read).getAsString(DB.Messages.TAG));
        // Outside the trash, the library button moves the message to the trash.
        open(read).findViewById(R.id.media_bar_library_btn).performClick();
        assertEquals("trash", Voicemails.row(read).getAsString(DB.Messages.TAG));
        moreOption(open(read), R.id.more_option_moveback);
        assertNull(Voicemails.row(read).getAsString(DB.Messages.TAG));

        // A message already in the trash is removed by the same button: it is marked DELETED for
        // sync, and the detail closes.
        long trashed = Voicemails.deposit(CALLER, 5, DB.Messages.STATUS, 0, DB.Messages.TAG, "trash");
        NavigationActivityManager nam = open(trashed);
        nam.findViewById(R.id.media_bar_library_btn).performClick();
        phone.run(200);
        assertEquals(Message.SyncState.DELETED.value(), Voicemails.row(trashed).getAsInteger(DB.Messages.SYNCHRONIZATION));
        assertEquals(View.GONE, nam.findViewById(R.id.message_detail_fragment_container).getVisibility());
    }

    private void moreOption(NavigationActivityManager nam, int id) {
        // The options button opens a dialog, and the entry is looked up by id in the latest
        // dialog.
        nam.findViewById(R.id.media_bar_options_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        phone.run(200);
    }

    @Test
    public void transcriptionRequestGoesToTheService() {
        long key = Voicemails.deposit(CALLER, 5);
        NavigationActivityManager nam = open(key);
        View request = nam.findViewById(R.id.msg_detail_v2t);
        request.performClick();
        assertEquals(nam.getString(R.string.messagedetail_transcription_requesting_toast), ShadowToast.getTextOfLatestToast());
        // The request sets VTCREQUESTING to 1, disables the button and shows the progress bar
        // until the service answers.
        assertEquals(1, (int) Voicemails.row(key).getAsInteger(DB.Messages.VTCREQUESTING));
        assertFalse(request.isEnabled());
        assertEquals(View.VISIBLE, nam.findViewById(R.id.refresh_progressbar).getVisibility());
        // The service answers; without a platform the request fails and can be made again.
        assertTrue(phone.runUntil(() -> Voicemails.row(key).getAsInteger(DB.Messages.VTCREQUESTING) == 0, 20000));
        assertEquals(nam.getString(R.string.messagedetail_transcription_order_sent_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(request.isEnabled());
        assertEquals(View.GONE, nam.findViewById(R.id.refresh_progressbar).getVisibility());
    }

    @Test
    public void transcriptionIsRefusedWithoutStorageOrNetwork() {
        long key = Voicemails.deposit(CALLER, 5);
        NavigationActivityManager nam = open(key);
        // The storage directory is read before storage is switched, so the stats can be registered
        // for this same path.
        File storage = Environment.getExternalStorageDirectory();
        phone.setStorage(false);
        assertRefused(nam, R.string.messagedetail_transcription_error_storage_absent_toast);
        phone.setStorage(true);
        // 1<<20 blocks, none of them free or available: the storage is present but full.
        ShadowStatFs.registerStats(storage, 1 << 20, 0, 0);
        assertRefused(nam, R.string.messagedetail_transcription_error_storage_full_toast);
        // The setters return the phone, so storage is restored and the network is removed in one
        // chain.
        phone.setStorage(true).setNetwork(false);
        assertRefused(nam, R.string.messagedetail_transcription_error_network_unavailable_toast);
        NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        roaming.setRoaming(true);
        shadowOf(nam.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(roaming);
        assertRefused(nam, R.string.messagedetail_transcription_error_network_roaming_toast);
        // None of the four refusals sets the request flag.
        assertEquals(0, (int) Voicemails.row(key).getAsInteger(DB.Messages.VTCREQUESTING));
    }

    private static void assertRefused(NavigationActivityManager nam, int toast) {
        nam.findViewById(R.id.msg_detail_v2t).performClick();
        assertEquals(nam.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /** A small picture as a contacts app stores it. */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty 8 by 8 RGB image, encoded as PNG bytes for the contact photo.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
