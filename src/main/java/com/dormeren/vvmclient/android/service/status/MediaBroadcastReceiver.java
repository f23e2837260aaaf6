/*
 * Starts MainService with a true MEDIA_MOUNTED extra, so the service can tell this start apart
 * from others.
 */
package com.dormeren.vvmclient.android.service.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormeren.vvmclient.android.service.MainService;

/**
 * Storage mounted again: MainService runs the synchronization left pending.
 */
public class MediaBroadcastReceiver extends BroadcastReceiver {

	public static final String MEDIA_MOUNTED = "MediaBroadcastReceiver_Mounted";

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent srvIntent = new Intent(context, MainService.class);
		srvIntent.putExtra(MEDIA_MOUNTED, true);
		// startService delivers the intent whether or not the service is already running.
		context.startService(srvIntent);
	}
}
