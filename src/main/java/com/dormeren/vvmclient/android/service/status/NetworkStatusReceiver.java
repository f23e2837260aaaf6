/*
 * Checks the active network on each broadcast it receives, and only when a network is present and
 * connected does it start MainService with a boolean extra saying the network came up. Nothing is
 * sent when there is no active network or it is not yet connected.
 */
package com.dormeren.vvmclient.android.service.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.util.Logger;

public class NetworkStatusReceiver extends BroadcastReceiver {
	/** Logging */
	private static final String TAG = Logger.getTagForClass(NetworkStatusReceiver.class);

	/**
	 * Extra key that MainService receives. This receiver only ever sets it to true.
	 */
	public static final String NETWORK_CONNECTED = "NetworkStatusReceiver_Connected";

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mNetInfo = mConnectivityManager.getActiveNetworkInfo();

		if ((mNetInfo != null) && (mNetInfo.isConnected())) {
			Intent srvIntent = new Intent(context, MainService.class);
			srvIntent.putExtra(NETWORK_CONNECTED, true);
			context.startService(srvIntent);
		}
	}
}
