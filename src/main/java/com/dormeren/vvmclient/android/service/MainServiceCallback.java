/*
 * Binder-backed callback in which every method does nothing, so a client subclass overrides only
 * the results and events it needs, as VVMContentResolver does with sync start and end.
 */
package com.dormeren.vvmclient.android.service;

import android.os.RemoteException;

/**
 * Callback that ignores every event; clients override the ones they need.
 */
public class MainServiceCallback extends IMainServiceCallback.Stub {

    /**
     * Errors are dropped here too; a client must override this to see them.
     */
    @Override
    public void onError(String error) throws RemoteException {
    }

    @Override
    public void onSyncStart() throws RemoteException {
    }

    @Override
    public void onSyncEnd() throws RemoteException {
    }

    @Override
    public void onStdGreetingSyncEnd() throws RemoteException {
    }

    @Override
    public void triggerSynchronizationResult(boolean result) throws RemoteException {
    }

    @Override
    public void closeNUTResult(boolean result) throws RemoteException {
    }

    @Override
    public void updatePasswordResult(boolean result) throws RemoteException {
    }

    @Override
    public void changeActivationStatusResult(boolean result) throws RemoteException {
    }

    @Override
    public void onGetTranscriptionEnd(boolean result) throws RemoteException {
    }
}
