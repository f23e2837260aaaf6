package com.dormeren.vvmclient.android.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Checkable;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Plays one MediaSource at a time. Audio goes to the earpiece, or to the loudspeaker when asked,
 * so playback uses the voice call stream in communication mode while it runs.
 */
public class MediaController {
    private static final String TAG = Logger.getTagForClass(MediaController.class);

    /** Stream used for playback and driven by the volume keys. */
    private static final int STREAM = AudioManager.STREAM_VOICE_CALL;

    public enum State {
        /** A source is ready to play from its start, or there is no source. */
        IDLE,
        PLAYING,
        PAURSE,
        /** Played to its end. */
        COMPLETED
    }

    private static MediaController sInstance;

    private final AudioManager mAudioManager;

    private MediaPlayer mPlayer;

    private MediaSource mSource;

    private State mState = State.IDLE;

    private int mLength = 0;

    private boolean mLoudSpeaker = false;

    /** Unchecked when the playback started with it ends. */
    private Checkable mCheckable;

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            leave(State.COMPLETED);
        }
    };

    public MediaController() {
        mAudioManager = (AudioManager) VVMApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The controller shared by the greeting screens and the message storage.
     */
    public static synchronized MediaController getInstance() {
        if (sInstance == null) {
            sInstance = new MediaController();
        }
        return sInstance;
    }

    /**
     * Makes the volume keys of the activity drive the playback stream.
     */
    public static void registerForVolumeControl(Activity activity) {
        activity.setVolumeControlStream(STREAM);
    }

    /**
     * Replaces the current source, which is prepared at once so its length is known.
     * 
     * @return false when there is no source or it cannot be opened; the controller then has none
     */
    public boolean setSource(MediaSource source) {
        reset();
        if (source == null) {
            return false;
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(STREAM);
            player.setDataSource(VVMApplication.getContext(), source.getPath());
            player.prepare();
        } catch (Exception e) {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Cannot open media " + source.getPath() + ": " + e);
            player.release();
            return false;
        }
        player.setOnCompletionListener(mCompletionListener);
        mPlayer = player;
        mSource = source;
        mLength = player.getDuration();
        return true;
    }

    public MediaSource getSource() {
        return mSource;
    }

    /**
     * Starts or resumes the playback; a completed one starts again from the beginning.
     */
    public boolean play() {
        if (mPlayer == null) {
            return false;
        }
        try {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(mLoudSpeaker);
            mPlayer.start();
        } catch (IllegalStateException e) {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Cannot play media: " + e);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            return false;
        }
        mState = State.PLAYING;
        return true;
    }

    /**
     * Plays and unchecks the given button when this playback ends.
     */
    public void play(Checkable button) {
        if (play()) {
            mCheckable = button;
        } else if (button != null) {
            button.setChecked(false);
        }
    }

    public void pause() {
        if (State.PLAYING == mState) {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            leave(State.PAURSE);
        }
    }

    /**
     * Ends the playback and rewinds, ready to play again.
     */
    public void stop() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            mPlayer.seekTo(0);
        }
        leave(State.IDLE);
    }

    /**
     * Drops the source and frees the player.
     */
    public void reset() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mSource = null;
        mLength = 0;
        leave(State.IDLE);
    }

    public void seek(int millis) {
        if (mPlayer != null) {
            mPlayer.seekTo(millis);
        }
    }

    /**
     * @return the length of the source in milliseconds, 0 without one
     */
    public int getMediaLength() {
        return mLength;
    }

    /**
     * @return the position in milliseconds, 0 without a source
     */
    public int getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    /**
     * Routes the playback to the loudspeaker (true) or the earpiece, at once when playing.
     */
    public void useLoudSpeaker(boolean on) {
        mLoudSpeaker = on;
        if (State.PLAYING == mState && mPlayer != null) {
            mAudioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * Puts the audio mode back when a playback ends and unchecks its button.
     */
    private void leave(State next) {
        if (State.PLAYING == mState) {
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        mState = next;
        if (mCheckable != null) {
            mCheckable.setChecked(false);
            mCheckable = null;
        }
    }
}
