package com.dormeren.common.android.tools.update;

import android.os.Build;

/**
 * An application update manager for android market.
 * 
 */
public class MarketUpdateManager extends UpdateManager {

	/**
	 * Android market update checker interface. Existence of this interface prevents the application to be dependent of
	 * android market api, which is only loaded on platforms that support it.
	 * 
	 * @see MarketUpdateChecker
	 */
	protected interface UpdateChecker {

		/**
		 * Check for updates on android market and call the update manager onUpdateAvailable() method if needed.
		 * 
		 * @param manager
		 *            the parent updateManager.
		 */
		void check(MarketUpdateManager manager);
	}

	/** The market update checker (if available). */
	private UpdateChecker mChecker;

	/**
	 * Instantiates a new android market update manager.
	 * 
	 * @param listener
	 *            the event listener.
	 */
	public MarketUpdateManager(OnUpdateAvailableListener listener) {
		super(listener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			try {
				Class<?> klass = Class.forName("com.dormeren.common.android.tools.update.MarketUpdateChecker");
				mChecker = (UpdateChecker) klass.newInstance();
			} catch (Exception e) {
				mChecker = null;
			}
		}

	}

	@Override
	protected void checkForUpdates() {
		// Don't do anything if market support is missing
		if (mChecker != null) {
			mChecker.check(this);
		}
	}
}
