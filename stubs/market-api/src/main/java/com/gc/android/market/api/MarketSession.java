/*
 * Stand-in for the app store's client library (com.gc.android.market.api, served by no registry;
 * not the app's code), with only the members the app calls. A session signed in with an
 * authentication token answers each app request from a local catalogue instead of the store: a
 * properties file (app id = version code) named by the system property market.catalogue. An app
 * it does not list gets an answer with no app. It only reports version codes; nothing is bought,
 * paid or licensed through it.
 */
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MarketSession {

	/** Receives the answer to one request. */
	public interface Callback<T> {
		void onResult(Market.ResponseContext context, T response);
	}

	private String mAuthToken;

	private final List<Market.AppsRequest> mRequests = new ArrayList<Market.AppsRequest>();

	private final List<Callback<Market.AppsResponse>> mCallbacks = new ArrayList<Callback<Market.AppsResponse>>();

	public void setAuthSubToken(String token) {
		mAuthToken = token;
	}

	/** Queues a request; flush() sends the queue. */
	public void append(Market.AppsRequest request, Callback<Market.AppsResponse> callback) {
		mRequests.add(request);
		mCallbacks.add(callback);
	}

	/** Answers the queued requests from the catalogue, in order. */
	public void flush() throws IOException {
		if (mAuthToken == null || mAuthToken.isEmpty()) {
			throw new IllegalStateException("Not signed in: no authentication token");
		}
		Properties catalogue = new Properties();
		String file = System.getProperty("market.catalogue");
		if (file != null) {
			InputStream in = new FileInputStream(file);
			try {
				catalogue.load(in);
			} finally {
				in.close();
			}
		}
		for (int i = 0; i < mRequests.size(); i++) {
			String versionCode = catalogue.getProperty(mRequests.get(i).getAppId());
			Market.AppsResponse response = versionCode == null ? new Market.AppsResponse()
					: new Market.AppsResponse(new Market.App(Integer.parseInt(versionCode.trim())));
			mCallbacks.get(i).onResult(new Market.ResponseContext(), response);
		}
		mRequests.clear();
		mCallbacks.clear();
	}
}
