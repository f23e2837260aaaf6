package com.dormeren.vvmclient.android.media;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dormeren.vvmclient.android.tools.VVMApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the phone's call state: a ringing or active call interrupts the app's audio.
 */
public class AudioMonitor {

    /**
     * Told when a call starts interrupting audio and when the phone is idle again.
     */
    public interface AudioStateListener {
        void onInterrupted();

        void onBackFromInterrupt();
    }

    private static AudioMonitor sInstance;

    private final List<AudioStateListener> mListeners = new CopyOnWriteArrayList<AudioStateListener>();

    private volatile boolean mInInterrupt = false;

    private final PhoneStateListener mCallListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            setInInterrupt(TelephonyManager.CALL_STATE_IDLE != state);
        }
    };

    /**
     * The first call starts listening to the call state, so it must come from a thread with a
     * looper (the UI thread).
     */
    public static synchronized AudioMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new AudioMonitor();
            final TelephonyManager tm = (TelephonyManager) VVMApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(sInstance.mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        return sInstance;
    }

    public boolean isInInterrupt() {
        return mInInterrupt;
    }

    public void registerListener(AudioStateListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    void setInInterrupt(boolean interrupted) {
        if (interrupted == mInInterrupt) {
            return;
        }
        mInInterrupt = interrupted;
        for (AudioStateListener listener : mListeners) {
            if (interrupted) {
                listener.onInterrupted();
            } else {
                listener.onBackFromInterrupt();
            }
        }
    }
}
