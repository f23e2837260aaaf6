package com.dormeren.vvmclient.android.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.shutDown();
    }

    /** A greeting row with an AMR file of the given length, as the greeting sync or a commit leaves it. */
    public static File storeGreeting(Greeting.Type type, long serverId, Greeting.State state, long millis) {
        File file = new File(DB.Greetings.STORAGE_FOLDER, type.toString().toLowerCase() + "-" + serverId + "-" + state + ".amr");
        file.getParentFile().mkdirs();
        HostAudio.writeAmr(file, millis);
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
        File previous = storeGreeting(Greeting.Type.CUSTOM_GREETING, 0, Greeting.State.PENDING, 1000);
        storeGreeting(Greeting.Type.NAME_GREETING, 9, Greeting.State.ACTIVE, 1000);

        GreetingManager.getInstance().startTempRecord(Greeting.Type.CUSTOM_GREETING);
        phone.run(1500);
        GreetingManager.getInstance().stopTempRecord();
        File temp = new GreetingFileManager().getTempFile(Greeting.Type.CUSTOM_GREETING);
        int recorded = HostAudio.amrMillis(temp);
        assertTrue(new GreetingFileManager().commitTempFile());

        assertFalse(previous.exists());
        assertFalse(temp.exists());
        try (Cursor c = VVMApplication.getContext().getContentResolver().query(DB.Greetings.CONTENT_URI,
                new String[] { "TYPE", "SERVER_ID", "ACTIVE", "FILE" }, null, null, "TYPE")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("0 0 2", c.getInt(0) + " " + c.getLong(1) + " " + c.getInt(2));
            assertEquals(recorded, HostAudio.amrMillis(new File(Uri.parse(c.getString(3)).getPath())));
            c.moveToNext();
            assertEquals("1 9 0", c.getInt(0) + " " + c.getLong(1) + " " + c.getInt(2));
        }
    }

    @Test
    public void namePromptHasOneHeaderThenBothPartsInTheOperatorsOrder() throws IOException {
        ByteArrayOutputStream name = new ByteArrayOutputStream();
        name.write("#!AMR\n".getBytes("US-ASCII"));
        for (int i = 0; i < 96; i++) {
            name.write(i % 32 == 0 ? 0x3C : i);
        }
        File recording = new File(DB.Greetings.STORAGE_FOLDER, ".temp-name_greeting");
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), name.toByteArray());
        byte[] prompt = VVMApplication.getContext().getResources().openRawResource(R.raw.operator_vs_prompt1).readAllBytes();

        for (String nameFirst : new String[] { "false", "true" }) {
            VVMApplication.getServiceConfiguration().setParameter("play_name_before_prompt", nameFirst);
            Uri built = GreetingManager.getInstance().buildPrompt(Uri.fromFile(recording));
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            byte[] first = nameFirst.equals("true") ? name.toByteArray() : prompt;
            byte[] second = nameFirst.equals("true") ? prompt : name.toByteArray();
            expected.write(first);
            expected.write(second, 6, second.length - 6);
            assertArrayEquals(nameFirst, expected.toByteArray(), Files.readAllBytes(new File(built.getPath()).toPath()));
        }
    }
}
