/*
 * Runs a one-shot license registration check on a background thread. start() launches the thread,
 * which calls ValidateLicense(). ValidateLicense() acts only while the preferences report that
 * registration is needed: it sends a GET with the sid to the server URL and reads the whole
 * response body. It clears the preference_key_license_check_needed flag when the body is exactly
 * "OK", and also when no URL is configured. Any other answer or any exception is only logged, and
 * the flag is left unchanged.
 */
package com.dormeren.common.android.tools;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPLicenseManager {

	protected static final String TAG = Logger.getTagForClass(HTTPLicenseManager.class);

	// Interface des receveurs d'evenement
	public interface OnServerResponse {

		void onResponse();

	}

	private String mSid;

	private final String mServerUrl;

	private final Thread mThread = new Thread(new Runnable() {

		@Override
		public void run() {
			ValidateLicense();
		}

	});

	/**
	 * A Thread can be started only once, so a second call throws IllegalThreadStateException.
	 */
	public void start() {
		mThread.start();
	}

	public HTTPLicenseManager(OnServerResponse serverResponse, String sid, String serverurl) {
		mSid = sid;
		mServerUrl = serverurl;
	}

	protected void ValidateLicense() {
		// Check if the registration is still needed
		if (VVMPreferences.getInstance(VVMApplication.getContext()).isNeedRegistration()) {
			// A null, empty or whitespace-only URL skips the network call and goes to the else
			// branch below.
			if (mServerUrl != null && !mServerUrl.trim().isEmpty()) {
				try {
					// The sid is appended as given, for example mServerUrl "s" and mSid "42" give
					// "s?sid=42".
					String url = mServerUrl + "?sid=" + mSid;
					Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
								"VVMC2.1|Server url for HTTP License is founded url =" + url);
					HttpClient httpclient = new DefaultHttpClient();
					// Checking registration on server
					HttpGet httpget = new HttpGet(url);
					HttpResponse ans = httpclient.execute(httpget);

					// parsing reponse
					HttpEntity res = ans.getEntity();

					BufferedReader reader = new BufferedReader(
								new InputStreamReader(res.getContent()), 4096);
					StringBuilder builder = new StringBuilder();
					String line;
					// readLine drops line terminators and the lines are joined with nothing
					// between them, so a body of "OK\n" becomes "OK", and "O\nK" would too.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					reader.close();
					String content = builder.toString();
					Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
								"VVMC2.1|Registration client status : "
											+ content);
					// The match is exact and case-sensitive, so "ok" or " OK" counts as a failure.
					if (content.equals("OK")) {
						VVMPreferences.getInstance(VVMApplication.getContext()).put("preference_key_license_check_needed", false);
						Logger.i(TAG + "|"
									+ Thread.currentThread().getStackTrace()[2]
												.getLineNumber(),
									"VVMC2.1|Success register client");
					} else {
						Logger.d(TAG + "|"
									+ Thread.currentThread().getStackTrace()[2]
												.getLineNumber(),
									"VVMC2.1|Failed register client");
						Logger.d(TAG + "|"
									+ Thread.currentThread().getStackTrace()[2]
												.getLineNumber(),
									"server : " + url + " registration response |"
												+ content
												+ "|");
						Logger.i("VVMC2.1|"
									+ TAG
									+ "|"
									+ Thread.currentThread().getStackTrace()[2]
												.getLineNumber(),
									"Cannot register client, will retry later");
					}
				} catch (Exception e) {
					// Network, HTTP and read errors all end here without touching the flag, so a
					// later run tries again.
					Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
								"VVMC2.1|error during client registration |"
											+ e.getLocalizedMessage()
											+ "|");
					Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
								"VVMC2.1|Cannot register client, will retry later");
				}
			} else {
				// With no server configured, registration is treated as done and the flag is
				// cleared so the check stops.
				VVMPreferences.getInstance(VVMApplication.getContext()).put("preference_key_license_check_needed", false);
				Logger.i(TAG
							+ "|"
							+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
							"VVMC2.1|no registration needed for client");
			}
		}

	}
}
