/*
 * Collects the subscriber's phone number for SMS activation and posts it over HTTPS. The validate
 * button checks, in order, SIM presence, an empty field, the number against configured regular
 * expressions and network connectivity, showing an alert at the first failure. Only when all pass
 * does SendServiceConnection send the form in the background. A 200 status finishes with
 * BootStrap.REQUEST_ACTIVATION_SMS; any other status or an exception keeps the screen open with an
 * alert, and cancel or back finishes with the failure code.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.NetworkStatus;
import com.dormeren.vvmclient.android.util.PhoneStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressLint("NewApi")
public class NUTSmsActivity extends Activity {
	private WebView wvTest;
	private Button wizard_cancel;
	private Button wizard_validate;
	private EditText mNumberUserEditText;
	private static final String TAG = Logger
			.getTagForClass(NUTSmsActivity.class);
	private SubscribingStatus.ProvisioningStatus mStatus = SubscribingStatus.ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
	/**
	 * Stripped number written by formatNumberIsAvailable; the background task only logs it.
	 */
	private String realPhoneNumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nut_sms);

		mStatus = SubscribingStatus.get().getCurrentStatus();

		Logger.i(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"NUT|SMS Activation View...");

		initViews();
	}

	private void initViews() {
		wizard_cancel = (Button) findViewById(R.id.wizard_cancel);
		wvTest = (WebView) findViewById(R.id.wvNutSms);
		wvTest.loadUrl(getResources().getString(R.string.nut_sms_activation));
		wizard_validate = (Button) findViewById(R.id.wizard_validate);
		mNumberUserEditText = (EditText) findViewById(R.id.number_user_edit_text);

		wizard_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(BootStrap.REQESUT_ACTIVATION_SMS_FAILED);
				NUTSmsActivity.this.finish();
				Logger.i(TAG + "|"
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(), "NUT|Cancel button click");
			}
		});

		wizard_validate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.i(TAG + "|"
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						"Client_Activation|Subscriber number :"
								+ mNumberUserEditText.getText().toString());
				if (!PhoneStatus.isSimPresent()) {
					showAlertDialog(R.string.bootstrap_timeout_no_sim_error_dialog_msg);
				}

				else if (mNumberUserEditText.getText().toString().equals("")) {
					showAlertDialog(R.string.nut_sms_number_user_wrong_empty);
				} else if (!formatNumberIsAvailable(mNumberUserEditText
						.getText().toString())) {
					Logger.e(
							TAG
									+ "|"
									+ Thread.currentThread().getStackTrace()[2]
											.getLineNumber(),
							"Client_Activation|Error Format Number");
					showAlertDialog(R.string.nut_sms_number_user_wrong_empty);
				} else if (!NetworkStatus.get().isConnected()) {
					Logger.e(TAG
							+ "|"
							+ Thread.currentThread().getStackTrace()[2]
									.getLineNumber(),
							"Device_Info|Network is not available...");
					showAlertDialog(R.string.bootstrap_no_network_error_dialog_text);
				} else {

					sendResuestActivation();
				}

			}
		});

	}

	/**
	 * The OK button just closes the dialog. show() is skipped once the activity is finishing,
	 * since onPostExecute can still arrive after that.
	 */
	private void showAlertDialog(int idMessage) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NUTSmsActivity.this);
		alertDialogBuilder.setTitle(getResources().getString(
				R.string.title_alert_error_number_format));
		alertDialogBuilder.setMessage(getResources().getString(idMessage));
		alertDialogBuilder.setPositiveButton(getResources().getString(
				R.string.setting_list_sound_button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();

		if (!isFinishing())
			alertDialog.show();
	}

	protected void sendResuestActivation() {
		new SendServiceConnection().execute();
	}

	private class SendServiceConnection extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... strings) {
			// Stays -1 when any step throws, so onPostExecute, which only accepts 200, shows the
			// network error alert.
			int result = -1;
			HttpClient httpclient = null;
			try {
				httpclient = createHttpClient();
				// The target URL comes from the service configuration. The client registers only
				// an https scheme, so a URL with another scheme fails in execute and lands in the
				// catch.
				String mVvgAddressIp = VVMApplication.getServiceConfiguration()
						.getParameter("vvg_address_ip");
				Logger.d(TAG
						+ "|"
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						"Client_Activation|VVG activation address ="
								+ mVvgAddressIp);
				HttpPost httpPost = new HttpPost(mVvgAddressIp);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				Logger.d(TAG
						+ "|"
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						"Client_Activation|Params of http request : phone number ="
								+ realPhoneNumber + " and vvg_address_ip ="
								+ mVvgAddressIp);

				// The from field carries the text as typed, alongside fixed key and text values.
				nameValuePairs.add(new BasicNameValuePair("from",
						mNumberUserEditText.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("key", "Activate"));
				nameValuePairs.add(new BasicNameValuePair("text", "ExampleVendor"));

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httpPost);

				Logger.i(TAG, "");
				result = response.getStatusLine().getStatusCode();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(TAG
						+ "|"
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						"Client_Activation|exception to send request :"
								+ e.getMessage());
			} finally {
				// Releases the connection, read or not, and the client's connection manager.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}

			// The task's result type is String, so the code is sent as text and onPostExecute
			// parses it back; "-1" parses too.
			return "" + result;
		}

		@Override
		protected void onPostExecute(String result) {

			Logger.i(TAG
					+ "|"
					+ Thread.currentThread().getStackTrace()[2]
							.getLineNumber(),
					"Client_Activation|result activation response " + result);

			// Runs on the UI thread, where setting the result and finishing the activity are
			// allowed.
			if (Integer.parseInt(result) == 200) {
				Logger.i(TAG
						+ "|"
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						"Client_Activation|Success Activation Response...");
				setResult(BootStrap.REQUEST_ACTIVATION_SMS);
				NUTSmsActivity.this.finish();
			} else {
				Logger.w(TAG
						+ "|"
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						"Client_Activation|problem of activation response");
				showAlertDialog(R.string.bootstrap_no_network_error_dialog_text);
			}
		}

	}

	/**
	 * Port comes from the nut_sms_port resource; a non-numeric value throws NumberFormatException,
	 * which doInBackground catches. The default SSL socket factory gets the browser-compatible
	 * hostname verifier before being registered for https.
	 */
	public HttpClient createHttpClient() {
		final HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		Integer port = Integer
				.parseInt(getResources().getString(R.string.nut_sms_port));

		final SSLSocketFactory sslSocketFactory = SSLSocketFactory
				.getSocketFactory();

		// we set the host name verifier
		sslSocketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);

		final HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// This call replaces the charset set on the line above, so ISO-8859-1 is the one in
		// effect.
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		// With Expect: 100-continue the client sends headers first and waits for the server's
		// reply before sending the body.
		HttpProtocolParams.setUseExpectContinue(params, true);

		final SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("https", sslSocketFactory,
				port));

		final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);

		return new DefaultHttpClient(conMgr, params);
	}

	protected boolean formatNumberIsAvailable(String numberPhoneUser) {
		// Only '-', '(' and ')' are removed; spaces and '+' are kept. For example, "(06)12-34"
		// becomes "061234". The activation request sends the field text as typed, not this
		// stripped form.
		realPhoneNumber = numberPhoneUser.replace("-", "");
		realPhoneNumber = realPhoneNumber.replace("(", "");
		realPhoneNumber = realPhoneNumber.replace(")", "");

		// Each expression is tried with find(), so a match anywhere is enough: an expression for
		// four digits accepts "061234". The first match returns true, and an empty array gives
		// false.
		String[] regularExpression = VVMApplication.getContext()
				.getResources()
				.getStringArray(R.array.regular_expression_sms_activation);
		Logger.d(TAG
				+ "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Client_Activation|Number of Regular Expressions found :"
						+ regularExpression.length);
		Pattern pattern;
		Matcher matcher;
		for (String itemRegularExpression : regularExpression) {

			pattern = Pattern.compile(itemRegularExpression);
			matcher = pattern.matcher(realPhoneNumber);

			boolean found = matcher.find();
			Logger.d(
					"|"
							+ TAG
							+ "|"
							+ Thread.currentThread().getStackTrace()[2]
									.getLineNumber(),
					"Client_Activation|regular expression :"
							+ itemRegularExpression + " value :" + found);

			if (found) {
				return found;
			}
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// Back gives the same failure result as the cancel button.
		setResult(BootStrap.REQESUT_ACTIVATION_SMS_FAILED);
		NUTSmsActivity.this.finish();
	}

}
