/*
 * Shows errors reported by the main service in one alert dialog on the given activity. register
 * attaches mCallback to the service. Each onError is posted to the UI thread, where it appends to
 * mErrorText and then either creates the dialog or updates its message. closeDialog resets both
 * fields. unregister detaches the callback and closes any open dialog.
 */
package com.dormeren.vvmclient.android.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.RemoteException;

import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.util.Logger;

public class ErrorHandler {
	private final static String TAG = Logger.getTagForClass(ErrorHandler.class);
	
	final Activity mActivity;

	AlertDialog mErrorDialog;
	String mErrorText;

	/**
	 * Each error is handled on the activity's UI thread, since that is where the dialog is built
	 * and where closeDialog resets mErrorText and mErrorDialog.
	 */
	final MainServiceCallback mCallback = new MainServiceCallback() {

		@Override
		public void onError(final String error) throws RemoteException {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Errors pile up while the dialog is open: A followed by B gives A, a line
					// break, then B.
					if (null == mErrorText) {
						mErrorText = error;
					} else {
						mErrorText += "\n" + error;
					}

					// The first error since the last close builds and shows the dialog with only
					// that error; later errors replace its message with the whole joined text.
					if (null == mErrorDialog) {
						mErrorDialog = new AlertDialog.Builder(mActivity).setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(android.R.string.dialog_alert_title).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										closeDialog();
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										// Closed with the back key or a touch outside, it shows the next error again.
										closeDialog();
									}
								}).setMessage(error).create();
						mErrorDialog.setOwnerActivity(mActivity);
						mErrorDialog.show();
					} else {
						mErrorDialog.setMessage(mErrorText);
					}
				}
			});
		}
	};

	public ErrorHandler(Activity activity) {
		mActivity = activity;
	}

	public void register(IMainService mainService) {
		if (null != mainService) {
			try {
				mainService.registerToServiceUpdates(mCallback);
			} catch (RemoteException e) {
				Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|MainService.registerToServiceUpdates RemoteException: " + e.getLocalizedMessage());
			}
		}
	}

	public void unregister(IMainService mainService) {
		if (null != mainService) {
			try {
				mainService.unregisterFromServiceUpdates(mCallback);
			} catch (RemoteException e) {
				Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|MainService.unregisterFromServiceUpdates RemoteException: " + e.getLocalizedMessage());
			}

			// The dialog is closed on the UI thread, like every other change to it, and this step
			// is skipped when no dialog is open.
			if (null != mErrorDialog) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeDialog();
					}
				});
			}
		}
	}

	/**
	 * Clears the accumulated text and drops the dialog, so the next error starts fresh text in a
	 * new dialog; this runs from the OK button, from cancel and from unregister.
	 */
	void closeDialog() {
		mErrorText = null;
		if (null != mErrorDialog) {
			mErrorDialog.dismiss();
			mErrorDialog = null;
		}
	}

}
