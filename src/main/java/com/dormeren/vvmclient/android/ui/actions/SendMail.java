/*
 * Opens an email composer addressed from the sender's cached contact mail list: with no list a
 * bare mailto is used, with exactly one address it is used directly, and with any other count the
 * user picks one from a dialog. The intent is always launched through an AsyncTask, and the action
 * is offered for every message.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

import java.util.ArrayList;

public class SendMail extends SingleMessageAction {

	private static final String TAG = Logger.getTagForClass(SendMail.class);
	private StartEmailActivityTask startEmailActivityTask = null;

	@Override
	protected void doApply(Message message) {
		Logger.i(TAG + "|"
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"VVMC2.1|Action Send Mail...");
		final Intent sendMailIntent = new Intent(Intent.ACTION_VIEW);

		sendMailIntent.setType("message/rfc822");
		sendMailIntent.putExtra("exit_on_sent", true);
		sendMailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		// A new task is created on each call because an AsyncTask instance can be executed only
		// once, and each path below executes it at most once.
		startEmailActivityTask = new StartEmailActivityTask();
		// The list and the intent are final so the dialog's click listener can still read them
		// after doApply has returned.
		final ArrayList<String> mail = message.getCachedContactInfo().getMail();

		if (mail == null) {
			Logger.i(TAG + "|"
					+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"VVMC2.1|Action Send Mail : no mail found...");
			sendMailIntent.setData(Uri.parse("mailto:"));
			startEmailActivityTask.execute(sendMailIntent);
		} else {

			if (mail.size() == 1) {
				Logger.i(TAG + "|"
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						"VVMC2.1|Action Send Mail to :" + mail.get(0));
				sendMailIntent.setData(Uri.parse("mailto:" + mail.get(0)));
				startEmailActivityTask.execute(sendMailIntent);
			} else {
				// several addresses: let the user pick one
				AlertDialog.Builder sel_builder = new AlertDialog.Builder(
						mContext);
				sel_builder.setTitle(R.string.action_send_mail_text);

				// The dialog items are built from the same list, so the clicked index which picks
				// the exact address that was shown.
				sel_builder.setItems(
						mail.toArray(new CharSequence[mail.size()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Logger.i(
										TAG
												+ "|"
												+ Thread.currentThread()
														.getStackTrace()[2]
														.getLineNumber(),
										"VVMC2.1Action Send Mail to :"
												+ mail.get(which));
								sendMailIntent.setData(Uri.parse("mailto:"
										+ mail.get(which)));
								startEmailActivityTask
										.execute(sendMailIntent);
							}
						});
				sel_builder.show();

			}
		}

	}

	@Override
	public boolean mustBePresent(Message message) {
		return true;
	}

	private class StartEmailActivityTask extends
			AsyncTask<Intent, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Intent... params) {
			// params[0] is the single intent handed to execute.
			mContext.startActivity(params[0]);
			return true;
		}
	}

}
