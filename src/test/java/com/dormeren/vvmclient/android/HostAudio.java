package com.dormeren.vvmclient.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's audio, which Robolectric's host lacks: the microphone (tests that record declare
 * {@code @Config(shadows = HostAudio.Microphone.class)}) and the player's AMR-NB decoder
 * ({@link #installDecoder()}, in each test: Robolectric resets the player between tests).
 */
public class HostAudio {
    /** Payload bytes of an AMR-NB frame by its frame type; every frame lasts 20 ms. */
    private static final int[] FRAME_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };

    /**
     * The microphone behind MediaRecorder: when the recording stops, it leaves at the path the app
     * gave an AMR-NB file of silent frames as long as the recording ran (at most its maximum), in
     * the wall-clock time by which the app times its recordings (System.currentTimeMillis, which
     * Robolectric leaves real for the app's classes).
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long mStarted;

        @Implementation
        @Override
        protected void start() {
            super.start();
            mStarted = System.currentTimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            long millis = System.currentTimeMillis() - mStarted;
            if (getMaxDuration() > 0) {
                millis = Math.min(millis, getMaxDuration());
            }
            writeAmr(new File(getOutputPath()), millis);
        }
    }

    /** An AMR-NB file of silent 12.2 kbit/s frames lasting about the given time. */
    public static void writeAmr(File file, long millis) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            byte[] frame = new byte[1 + FRAME_BYTES[7]];
            frame[0] = 7 << 3 | 4;
            for (long t = 0; t < millis; t += 20) {
                out.write(frame);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets MediaPlayer open AMR-NB files with their length, as the phone's decoder does. */
    public static void installDecoder() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            int millis = amrMillis(new File(path.replaceFirst("^file://", "")));
            return millis < 0 ? null : new ShadowMediaPlayer.MediaInfo(millis, 0);
        });
    }

    /** The length of an AMR-NB file in ms, -1 when it is none. */
    public static int amrMillis(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] header = new byte[6];
            if (in.read(header) != 6 || !new String(header, "US-ASCII").equals("#!AMR\n")) {
                return -1;
            }
            int millis = 0;
            int b;
            while ((b = in.read()) >= 0) {
                in.skip(FRAME_BYTES[b >> 3 & 15]);
                millis += 20;
            }
            return millis;
        } catch (IOException e) {
            return -1;
        }
    }
}
