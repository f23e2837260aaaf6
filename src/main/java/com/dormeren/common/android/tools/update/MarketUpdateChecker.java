/*
 * Asks the Android market for the version code of the app id read from resources. When that code
 * is higher than the installed one, it reports an update through manager.onUpdateAvailable. The
 * first account of type com.google supplies an auth token for a MarketSession, which queues an
 * apps request and sends it on flush. Any failure is logged and swallowed, so no update is
 * reported.
 */
package com.dormeren.common.android.tools.update;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;
import com.gci.android.visualvm.R;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * The Android market update checker executed when using the market update manager.
 * 
 */
class MarketUpdateChecker implements MarketUpdateManager.UpdateChecker {
	private static final String TAG = Logger.getTagForClass(MarketUpdateChecker.class);

	/** The marketed application package name. */
	private final String mMarketAppId;

	/**
	 * The public no-argument constructor is required because MarketUpdateManager creates this
	 * class through Class.newInstance.
	 */
	public MarketUpdateChecker() {
		mMarketAppId = VVMApplication.getContext().getString(R.string.operator_application_android_market_id);
	}

	@Override
	public void check(final MarketUpdateManager manager) {
		AccountManager mgr = AccountManager.get(VVMApplication.getContext());
		Account[] accts = mgr.getAccountsByType("com.google");
		// With no matching account the check ends silently and no update is reported.
		if (accts.length <= 0) {
			return;
		}

		Account acct = accts[0];
		try {
			// getResult blocks until the token arrives, which is why this runs on the update
			// manager's worker thread.
			AccountManagerFuture<Bundle> accFut = mgr.getAuthToken(acct, "android", true, null, null);
			Bundle authTokenBundle = accFut.getResult();
			String auth_token = authTokenBundle.get(AccountManager.KEY_AUTHTOKEN).toString();
			// Invalidating the cached token makes the second getAuthToken call return a fresh one
			// instead of a possibly expired one.
			mgr.invalidateAuthToken(acct.type, auth_token);
			accFut = mgr.getAuthToken(acct, "android", true, null, null);
			authTokenBundle = accFut.getResult();
			auth_token = authTokenBundle.get(AccountManager.KEY_AUTHTOKEN).toString();

			final MarketSession session = new MarketSession();
			session.setAuthSubToken(auth_token);
			Market.AppsRequest r = Market.AppsRequest.newBuilder().setAppId(mMarketAppId).build();
			session.append(r, new MarketSession.Callback<Market.AppsResponse>() {
				@Override
				public void onResult(Market.ResponseContext context, Market.AppsResponse response) {
					final int serverVersionCode = response.getApp(0).getVersionCode();
					// For example, a market code of 12 against an installed 11 reports an update,
					// while an equal code reports nothing.
					if (serverVersionCode > Application.getVersionCode()) {
						// UpdateInfos is an inner class, so it needs the manager instance;
						// mUpdatePackage stays null because nothing is downloaded here.
						UpdateManager.UpdateInfos infos = manager.new UpdateInfos();
						infos.mMajorUpdate = false;
						infos.mMinorUpdate = false;
						infos.mUpdate = true;
						infos.mUpdateVersionCode = serverVersionCode;
						infos.mUpdateText = VVMApplication.getContext().getString(R.string.operator_update_text);
						manager.onUpdateAvailable(infos);
					}
				}
			});
			session.flush();

		} catch (Exception e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Exception when trying to contact android market: "
									+ e.getLocalizedMessage());
			return;
		}
	}

}
