/*
 * Checks GreetingManager and GreetingFileManager against a MediaRecorder shadowed by
 * HostAudio.Microphone. A committed recording must replace the stored greeting of its type. A
 * recording over a Bluetooth headset must give back both the recorder and the SCO link when
 * stopped. The name prompt must join the operator prompt and the recorded name in the configured
 * order. storeGreeting, public for other tests, writes an AMR file and its greetings row;
 * recording lengths are read back with HostAudio.amrMillis.
 */
package com.dormeren.vvmclient.android.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import com.dormeren.vvmclient.android.HostAudio;
import com.dormeren.vvmclient.android.Phone;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.data.db.schema.DB;

/** The greeting files: a recording committed as the greeting of its type, a name heard with the prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.Microphone.class)
public class GreetingManagerTest {
    private Phone phone;

    @Before
    public void setUp() {
        // A new Phone for every test, shut down in tearDown.
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    /** A greeting row with an AMR file of the given length, as the greeting sync or a commit leaves it. */
    public static File storeGreeting(Greeting.Type type, long serverId, Greeting.State state, long millis) {
        // The file name joins the lower-cased type, the server id and the state, so different
        // greetings do not share a file; mkdirs creates the greetings folder when it does not
        // exist yet.
        File file = new File(DB.Greetings.STORAGE_FOLDER, type.toString().toLowerCase() + "-" + serverId + "-" + state + ".amr");
        file.getParentFile().mkdirs();
        HostAudio.writeAmr(file, millis);
        // The row stores the file's Uri and the type and state as their numeric values.
        ContentValues values = new ContentValues();
        values.put("FILE", Uri.fromFile(file).toString());
        values.put("TYPE", type.value());
        values.put("SERVER_ID", serverId);
        values.put("ACTIVE", state.value());
        VVMApplication.getContext().getContentResolver().insert(DB.Greetings.CONTENT_URI, values);
        return file;
    }

    @Test
    public void commitReplacesTheLocalGreetingOfItsTypeAndDisablesTheOthers() {
        // A custom greeting waiting for upload and an active name greeting are on disk before the
        // new recording starts.
        File previous = storeGreeting(Greeting.Type.CUSTOM_GREETING, 0, Greeting.State.PENDING, 1000);
        storeGreeting(Greeting.Type.NAME_GREETING, 9, Greeting.State.ACTIVE, 1000);

        GreetingManager.getInstance().startTempRecord(Greeting.Type.CUSTOM_GREETING);
        // The recording runs for 1.5 s of phone time.
        phone.run(1500);
        GreetingManager.getInstance().stopTempRecord();
        File temp = new GreetingFileManager().getTempFile(Greeting.Type.CUSTOM_GREETING);
        // Its length is read before commitTempFile moves the temp file away.
        int recorded = HostAudio.amrMillis(temp);
        assertTrue(new GreetingFileManager().commitTempFile());

        // The commit deleted the earlier custom file and moved the temp file.
        assertFalse(previous.exists());
        assertFalse(temp.exists());
        // Ordered by TYPE, so the custom greeting's row comes before the name greeting's row.
        try (Cursor c = VVMApplication.getContext().getContentResolver().query(DB.Greetings.CONTENT_URI,
                new String[] { "TYPE", "SERVER_ID", "ACTIVE", "FILE" }, null, null, "TYPE")) {
            // The old custom row is replaced, not added to, so two rows remain.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The custom row holds server id 0, ACTIVE 2 and the new recording, whose length
            // matches what was recorded.
            assertEquals("0 0 2", c.getInt(0) + " " + c.getLong(1) + " " + c.getInt(2));
            assertEquals(recorded, HostAudio.amrMillis(new File(Uri.parse(c.getString(3)).getPath())));
            c.moveToNext();
            // The name greeting keeps its server id 9, and its ACTIVE value has changed to 0.
            assertEquals("1 9 0", c.getInt(0) + " " + c.getLong(1) + " " + c.getInt(2));
        }
    }

    /** The microphone of a recording stopped before any sound: the phone's recorder then fails to stop. */
    @Implements(MediaRecorder.class)
    public static class SoundlessMicrophone extends HostAudio.Microphone {
        /**
         * Static so the test can reach the recorder that the manager built; set on each stop.
         */
        static SoundlessMicrophone last;

        @Implementation
        @Override
        protected void stop() {
            last = this;
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = SoundlessMicrophone.class)
    public void recordingOverAHeadsetReleasesTheRecorderAndTheHeadsetWhenStoppedAtOnce() {
        // The permission, off-call SCO and an enabled adapter with one bonded device let the
        // recording route through the headset.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);

        GreetingManager.getInstance().startTempRecord(Greeting.Type.CUSTOM_GREETING);
        // The broadcast reports the headset's SCO audio as connected, and 100 ms of phone time
        // delivers it.
        app.sendBroadcast(new Intent(sco).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        phone.run(100);
        assertTrue(audio.isBluetoothScoOn());
        // Stopping releases the recorder and turns SCO off, even though the recorder's stop
        // throws.
        GreetingManager.getInstance().stopTempRecord();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, SoundlessMicrophone.last.getState());
        assertFalse(audio.isBluetoothScoOn());

        // Started twice, the headset never connecting: stopping leaves nothing waiting for it.
        GreetingManager.getInstance().startTempRecord(Greeting.Type.CUSTOM_GREETING);
        GreetingManager.getInstance().startTempRecord(Greeting.Type.CUSTOM_GREETING);
        GreetingManager.getInstance().stopTempRecord();
        // hasReceiverForIntent checks the application's registered receivers for the SCO state
        // Intent.
        assertFalse(shadowOf(app).hasReceiverForIntent(sco));
    }

    @Test
    public void namePromptHasOneHeaderThenBothPartsInTheOperatorsOrder() throws IOException {
        ByteArrayOutputStream name = new ByteArrayOutputStream();
        name.write("#!AMR\n".getBytes("US-ASCII"));
        // Writes 96 audio bytes after the header: indexes 0, 32 and 64 hold 0x3C, and every other
        // byte holds its own index.
        for (int i = 0; i < 96; i++) {
            name.write(i % 32 == 0 ? 0x3C : i);
        }
        // The name recording is placed as the temporary name greeting file in the greetings
        // folder.
        File recording = new File(DB.Greetings.STORAGE_FOLDER, ".temp-name_greeting");
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), name.toByteArray());
        byte[] prompt = VVMApplication.getContext().getResources().openRawResource(R.raw.operator_vs_prompt1).readAllBytes();

        // Both orders are built from the same files, with play_name_before_prompt set to false and
        // then to true.
        for (String nameFirst : new String[] { "false", "true" }) {
            VVMApplication.getServiceConfiguration().setParameter("play_name_before_prompt", nameFirst);
            Uri built = GreetingManager.getInstance().buildPrompt(Uri.fromFile(recording));
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            byte[] first = nameFirst.equals("true") ? name.toByteArray() : prompt;
            byte[] second = nameFirst.equals("true") ? prompt : name.toByteArray();
            expected.write(first);
            // The second part is appended without its first six bytes, the length of the #!AMR
            // header line, so the result has one header; for example, with the name first, the
            // result holds the whole 102-byte name and then the prompt from its seventh byte.
            expected.write(second, 6, second.length - 6);
            // The assertion message names the order being checked.
            assertArrayEquals(nameFirst, expected.toByteArray(), Files.readAllBytes(new File(built.getPath()).toPath()));
        }
    }
}
