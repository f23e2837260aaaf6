/*
 * Binds MainService at most once at a time and keeps its binder and service object for callers.
 * startService records the caller's handler and starts a bind only when the service is neither
 * connected nor connecting. The connection callback then stores both references and sends the
 * latest handler a connected message. stopService unbinds and stops the service, then clears the
 * references through the same disconnect path the framework uses.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.constant.BaseConstant;

public class VVMLooper {
    private static final String TAG = Logger.getTagForClass(VVMLooper.class);
    /**
     * The handler of the latest startService gets 99 when the service references are set.
     */
    private Handler mHandler = null;
    /**
     * One connection object is reused, so unbindService receives the same instance that
     * bindService registered.
     */
    final StwServiceConnection mServiceConnection = new StwServiceConnection();

    public void startService(Handler handler) {
        // Replaced on every call, even when no new bind starts.
        mHandler = handler;
        if (!mServiceConnection.mConnected && !mServiceConnection.mConnecting) {
            mServiceConnection.mConnecting = true;
            VVMApplication.getContext().bindService(new Intent(VVMApplication.getContext(),
                    MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopService() {
        if (mServiceConnection.mConnected) {
            VVMApplication.getContext().unbindService(mServiceConnection);
            VVMApplication.getContext().stopService(new Intent(VVMApplication.getContext(), MainService.class));
            // Called directly because the framework does not call onServiceDisconnected on a
            // normal unbind; this clears the references.
            mServiceConnection.onServiceDisconnected(null);
        }
    }

    public IMainService getIService() {
        // Null until onServiceConnected has run, and null again after a disconnect.
        return mServiceConnection.mIService;
    }

    public MainService getService() {
        return mServiceConnection.mService;
    }

    /**
     * A non-static inner class, so the callback reads the outer looper's current mHandler.
     */
    final class StwServiceConnection implements ServiceConnection {
        IMainService mIService;
        MainService mService;
        boolean mConnected = false;
        boolean mConnecting = false;

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Application.DEBUG)
                Log.v(TAG, "Service disconnected");
            // Clears the connection and both references, so the getters return null until
            // onServiceConnected runs again.
            mConnected = false;
            mIService = null;
            mService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mConnected = true;
            mConnecting = false;
            // The cast only works for the in-process ServiceBinder that MainService returns; the
            // same binder also supplies the MainService object.
            mIService = (MainService.ServiceBinder) service;
            mService = ((MainService.ServiceBinder) service).getService();
            // The handler is null when the bind was started from onCreate, so no message is sent.
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                // service ready
                msg.what = BaseConstant.SERVICE_STATUS_CONNECTED;
                mHandler.sendMessage(msg);
            }

            VVMDebug.setParams();
        }
    }
}
