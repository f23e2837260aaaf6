package com.dormeren.vvmclient.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's microphone and media player for recordings. Robolectric's MediaRecorder records
 * nothing, so the microphone writes what the recorder would have written (AMR-NB at 12.2 kbit/s,
 * silence) at the recorder's output path, and the player is told that file's length.
 */
public final class Microphone {
    private Microphone() {
    }

    /** An AMR-NB file of the given length: its header, then one 32-byte frame per 20 ms. */
    public static byte[] amr(int millis) {
        int frames = millis / 20;
        byte[] amr = new byte[6 + frames * 32];
        System.arraycopy(new byte[] { '#', '!', 'A', 'M', 'R', '\n' }, 0, amr, 0, 6);
        for (int i = 0; i < frames; i++) {
            amr[6 + i * 32] = 0x3C;
        }
        return amr;
    }

    /** The user speaks into the running recorder for the given time; the file is at its output path. */
    public static void speak(File output, int millis) {
        try (FileOutputStream out = new FileOutputStream(output)) {
            out.write(amr(millis));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(output)),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }
}
