package com.dormeren.vvmclient.android.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Requests the UI sends to MainService. Every request is queued and answered later through the
 * given callback, which also stays registered for the unsolicited ones.
 */
public interface IMainService extends IInterface {

    void closeNUT(IMainServiceCallback cb) throws RemoteException;

    void triggerSynchronization(IMainServiceCallback cb) throws RemoteException;

    void updatePassword(IMainServiceCallback cb, String oldpwd, String newpwd) throws RemoteException;

    void changeActivationStatus(IMainServiceCallback cb, boolean activate) throws RemoteException;

    void registerToServiceUpdates(IMainServiceCallback cb) throws RemoteException;

    void unregisterFromServiceUpdates(IMainServiceCallback cb) throws RemoteException;

    void getTranscription(IMainServiceCallback cb, long uid) throws RemoteException;
}
