package com.dormeren.vvmclient.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Results and events MainService broadcasts to its registered clients. They are called on the
 * service's threads.
 */
public interface IMainServiceCallback extends IInterface {

    void onError(String error) throws RemoteException;

    void onSyncStart() throws RemoteException;

    void onSyncEnd() throws RemoteException;

    void onStdGreetingSyncEnd() throws RemoteException;

    void triggerSynchronizationResult(boolean result) throws RemoteException;

    void closeNUTResult(boolean result) throws RemoteException;

    void updatePasswordResult(boolean result) throws RemoteException;

    void changeActivationStatusResult(boolean result) throws RemoteException;

    void onGetTranscriptionEnd(boolean result) throws RemoteException;

    /**
     * Local binder side of a callback: RemoteCallbackList keys each callback by this binder.
     */
    public static abstract class Stub extends Binder implements IMainServiceCallback {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
