package com.dormeren.common.android.ui.toolkit;

import android.content.Context;
import android.widget.Toast;

/**
 * A process-wide singleton that reuses one Toast, so a new message replaces the one on screen
 * instead of queuing behind it.
 */
public class ToastManager {
	private static ToastManager mToastManagerInstance = null;
	private Toast mCurrentToast = null;

	public static synchronized ToastManager getInstance() {
		if (mToastManagerInstance == null) {
			mToastManagerInstance = new ToastManager();
		}
		return mToastManagerInstance;
	}

	/**
     * Shows a short toast notification.
     * @param pValueText the resource identifier of the string resource to use
     */
	public void shortToast(Context pContext, int pValueText) {
		prepareCurrentToast(pContext, pValueText, Toast.LENGTH_SHORT);
		mCurrentToast.setText(pValueText);
		mCurrentToast.show();
	}

	/**
     * Shows a short toast notification.
     * @param pValueText the text to show
     */
	public void shortToast(Context pContext, String pValueText) {
		prepareCurrentToast(pContext, pValueText, Toast.LENGTH_SHORT);
		mCurrentToast.setText(pValueText);
		mCurrentToast.show();
	}

	public void longToast(Context pContext, int pValueText) {
		prepareCurrentToast(pContext, pValueText, Toast.LENGTH_LONG);
		mCurrentToast.setText(pValueText);
		mCurrentToast.show();
	}

	public void longToast(Context pContext, String pValueText) {
		prepareCurrentToast(pContext, pValueText, Toast.LENGTH_LONG);
		mCurrentToast.setText(pValueText);
		mCurrentToast.show();
	}
	
	public void bestDurationToast(Context pContext, String pValueText, int durationSeconds) {
		// toast handle only 2 durations(Toast.LENGTH_SHORT and Toast.LENGTH_LONG), 
		// so the duration in seconds is mapped to one of them
		if (2 >= durationSeconds) {
			shortToast(pContext, pValueText);
		} else {
			longToast(pContext, pValueText);
		}
	}
	

	public void shortQuantityToast(Context pContext, int pValueText, int pQuantity) {
		// The quantity is passed twice: once to pick the plural form and once as the format
		// argument.
		shortToast(pContext, pContext.getResources().getQuantityString(pValueText, pQuantity, pQuantity));
	}

	/**
	 * Cancelling keeps the instance, so it is reused by the next toast.
	 */
	public void clearToast() {
		if (mCurrentToast != null) {
			mCurrentToast.cancel();
		}
	}

	/**
	 * The toast is built once, with the first caller's context. Each later call sets its own
	 * duration type on the reused toast.
	 */
	private void prepareCurrentToast(Context pContext, int pValueText, int pDurationType) {
		if (mCurrentToast == null) {
			mCurrentToast = Toast.makeText(pContext, null, pDurationType);
		} else {
			mCurrentToast.setDuration(pDurationType);
		}
	}

	private void prepareCurrentToast(Context pContext, String pValueText, int pDurationType) {
		if (mCurrentToast == null) {
			mCurrentToast = Toast.makeText(pContext, null, pDurationType);
		} else {
			mCurrentToast.setDuration(pDurationType);
		}
	}
}
