package com.dormeren.common.android.tools.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dormeren.vvmclient.android.util.Logger;

/**
 * A base application update manager to check for software updates.
 * 
 */
public abstract class UpdateManager {
	@SuppressWarnings("unused")
	private static final String TAG = Logger.getTagForClass(UpdateManager.class);

	/**
	 * Interface for update manager events.
	 */
	public interface OnUpdateAvailableListener {

		/**
		 * Event handler called when an update is available.
		 * 
		 * @param updateInfos
		 *            the update infos.
		 */
		void onUpdateAvailable(UpdateInfos updateInfos);
	}

	/** Structure to store update infos. */
	public class UpdateInfos {

		/** Package-visible to let managers initialize it. */
		String mUpdateText = null;

		/** Package-visible to let managers initialize it. */
		int mUpdateVersionCode = 0;

		/** Package-visible to let managers initialize it. */
		boolean mMinorUpdate = false;

		/** Package-visible to let managers initialize it. */
		boolean mMajorUpdate = false;

		/** Package-visible to let managers initialize it. */
		boolean mUpdate = false;

		/** Package-visible to let managers initialize it. */
		Uri mUpdatePackage = null;

		public String getUpdateText() {
			return mUpdateText;
		}

		public int getUpdateVersionCode() {
			return mUpdateVersionCode;
		}

		public boolean isMinorUpdate() {
			return mMinorUpdate;
		}

		public boolean isMajorUpdate() {
			return mMajorUpdate;
		}

		public boolean isUpdate() {
			return mUpdate;
		}

		public Uri getUpdatePackage() {
			return mUpdatePackage;
		}

		public Intent getUpdateIntent() {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(mUpdatePackage, "application/vnd.android.package-archive");
			return intent;
		}

		public void startUpdateProcess(Context ctx) {
			ctx.startActivity(getUpdateIntent());
		}

	}

	/** The event listener for update manager events. */
	private final OnUpdateAvailableListener mListener;

	/** Thread used to run the update check asynchronously. */
	private final Thread mThread;

	/** Update infos instance of this manager. */
	protected final UpdateInfos mUpdateInfos = new UpdateInfos();

	/**
	 * Check for updates method.
	 */
	protected abstract void checkForUpdates();

	/** Instantiates a new update manager. */
	protected UpdateManager(OnUpdateAvailableListener listener) {
		mListener = listener;
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				checkForUpdates();
			}

		});
	}

	/** Check for update on the server. */
	public void start() {
		mThread.start();
	}

	/**
	 * Pass update available event to the listener if it exists.
	 * 
	 * @param updateInfos
	 *            the last available update infos.
	 */
	protected synchronized void onUpdateAvailable(UpdateInfos updateInfos) {
		if (mListener != null) {
			mListener.onUpdateAvailable(updateInfos);
		}
	}
}
