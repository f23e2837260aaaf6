/*
 * Stand-in for the app store's request and answer types (com.gc.android.market.api.model, served
 * by no registry; not the app's code), with only the members the app calls; MarketSession answers
 * them from its catalogue.
 */
package com.gc.android.market.api.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Market {

	private Market() {
	}

	/** Asks for one app by its id. */
	public static final class AppsRequest {
		private final String mAppId;

		private AppsRequest(String appId) {
			mAppId = appId;
		}

		public String getAppId() {
			return mAppId;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private String mAppId;

			public Builder setAppId(String appId) {
				mAppId = appId;
				return this;
			}

			public AppsRequest build() {
				return new AppsRequest(mAppId);
			}
		}
	}

	/** The apps found for a request. */
	public static final class AppsResponse {
		private final List<App> mApps;

		public AppsResponse(App... apps) {
			mApps = new ArrayList<App>(Arrays.asList(apps));
		}

		public App getApp(int index) {
			return mApps.get(index);
		}
	}

	/** One app of the catalogue. */
	public static final class App {
		private final int mVersionCode;

		public App(int versionCode) {
			mVersionCode = versionCode;
		}

		public int getVersionCode() {
			return mVersionCode;
		}
	}

	/** What the store tells about the exchange itself; nothing here. */
	public static final class ResponseContext {
	}
}
