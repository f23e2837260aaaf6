package com.dormeren.common.android.ui.toolkit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;

import com.gci.android.visualvm.R;

import java.util.UUID;

/**
 * Class aiming to avoid <code>SDcard</code> issues while displaying medias.
 * 
 */
public class MediaUnmountActivityGroupKiller {
	/** This extra will be added to intent restarting activity */
	static final String EXTRA_MEDIA_UNMOUNTED = UUID.randomUUID().toString();
	final FragmentActivity mActivity;
	private boolean mRegistered = false;
	private final IntentFilter mFilter;
	private AlertDialog mDialog;
	/**
	 * On unmount, the same activity class is relaunched with the marker extra, and intentHook then
	 * shows the warning.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent self = new Intent();
			self.setClass(mActivity, mActivity.getClass());

			// The key is a random UUID made once per process, so only intents built here can carry
			// it.
			self.putExtra(EXTRA_MEDIA_UNMOUNTED, true);
			context.startActivity(self);
		}
	};

	public MediaUnmountActivityGroupKiller(FragmentActivity activity) {
		mActivity = activity;
		// ACTION_MEDIA_UNMOUNTED broadcasts carry a file: URI, so without this data scheme the
		// filter would match nothing.
		mFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		mFilter.addDataScheme("file");

	}

	/**
	 * Register on broadcast receiver. Remember to call
	 * {@link #unregister()} on corresponding
	 * {@link FragmentActivity#onPause() onPause()}
	 */
	public void register() {
		// The flag prevents registering twice, and unregister uses it to avoid unregistering a
		// receiver that is not registered, which throws.
		if (!mRegistered) {
			mActivity.registerReceiver(mReceiver, mFilter);
			mRegistered = true;
		}
	}

	/**
	 * Unregister on broadcast receiver. It should have been called in
	 * {@link FragmentActivity#onPause() onPause()}
	 */
	public void unregister() {
		if (mRegistered) {
			mActivity.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
	}

	/**
	 * @param intent
	 *            Intent to test media unmount state
	 * @return true if the intent carries the media unmounted extra
	 */
	public boolean hasMediaUnMountExtra(Intent intent) {
		return intent.hasExtra(EXTRA_MEDIA_UNMOUNTED);
	}

	/**
	 * To be call into {@link FragmentActivity#onCreate(android.os.Bundle)}
	 * 
	 * @param intent
	 *            Intent the activity was started with
	 */
	public void intentHook(Intent intent) {
		if (hasMediaUnMountExtra(intent)) {
			showDialog();
		}
	}

	/**
	 * Method called to show warning message when SDCARD is unmounted
	 */
	public void showDialog() {
		// At most one warning dialog is shown at a time.
		if (null == mDialog) {
			mDialog = new AlertDialog.Builder(mActivity)
					.setTitle(R.string.bootstrap_error_dialog_title)
					.setMessage(
							R.string.bootstrap_storage_absent_error_dialog_text)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						/**
						 * {@inheritDoc}
						 */
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the warning closes the activity.
							mActivity.finish();
							destroyDialog();
						}
					}).create();

			mDialog.setOwnerActivity(mActivity);
			mDialog.show();
		}

	}

	/**
	 * Method called to hide warning message when SDCARD is unmounted
	 */
	public void destroyDialog() {
		if (null != mDialog && null != mActivity) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
