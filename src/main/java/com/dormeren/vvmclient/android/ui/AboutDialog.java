/*
 * Builds, without showing it, the settings About dialog: a title, a text with the app_build string
 * filled in, a done button, and a log entry for each build.
 */
package com.dormeren.vvmclient.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

public final class AboutDialog {
	// Static Properties
	private static final String TAG = Logger.getTagForClass(AboutDialog.class);
	
	public static Dialog build(Context ctx)
	{
		AlertDialog.Builder dialog_b = new AlertDialog.Builder(ctx);
		dialog_b.setTitle(R.string.preferences_about_dialog_title);
		// The build string is passed as a format argument, so it fills the format specifier inside
		// the about text.
		dialog_b.setMessage(ctx.getString(R.string.preferences_about_dialog_text, ctx.getResources().getString(R.string.app_build)));
		// A null listener means the done button only dismisses the dialog.
		dialog_b.setPositiveButton(R.string.preferences_about_dialog_done_btn, null);
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),"Settings|Launch About Dialog");
		return dialog_b.create();
	}
}
