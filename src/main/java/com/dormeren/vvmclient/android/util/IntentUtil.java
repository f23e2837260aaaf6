/*
 * Static helpers that hand work to other screens or apps through intents: the user guide and
 * greeting screens, an SMS composer, an e-mail intent and the dialer. The launching helpers start
 * their intent through the given context. getIntentWithGivenAction only returns an intent, and the
 * e-mail helper builds one without starting it.
 */
package com.dormeren.vvmclient.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.dormeren.vvmclient.android.ui.activity.GreetingActivity;
import com.dormeren.vvmclient.android.ui.activity.UserGuideActivity;

public class IntentUtil {

	private static final String VND_ANDROID_DIR_MMS_SMS = "vnd.android-dir/mms-sms";
	private static final String EXIT_ON_SENT = "exit_on_sent";
	private static final String SMS_BODY = "sms_body";
	private static final String ADDRESS = "address";
	private static final String MESSAGE_RFC_EMAIL = "message/rfc822";
	private static final String TEL_URI_PREFIX = "tel:";
	private static final String EMAIL_TO = "mailto:";

	public static void startUserGuide(Context context) {
		Intent UserGuideIntent = new Intent();
		UserGuideIntent.setClass(context, UserGuideActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as a service or
		// the application context.
		UserGuideIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(UserGuideIntent);
	}
	
	public static void launchGreeting(Context context) {
	    Intent greetingIntent = new Intent();
        greetingIntent.setClass(context, GreetingActivity.class);
        // No FLAG_ACTIVITY_NEW_TASK is added here, so callers should pass an Activity context.
        context.startActivity(greetingIntent);
    }
	
	public static Intent getIntentWithGivenAction(final String action, final Uri data,
            final String type) {
        // A null type leaves only the URI set, which is how startCallUser uses it.
        return new Intent(action).setDataAndType(data, type);
    }

	public static void startSendSmsIntent(Context context, String phoneNumber) {
	    Intent messageIntent = null;
	    // From API 19 a default SMS app can be looked up; earlier versions use the mms-sms view
	    // intent below.
	    if (android.os.Build.VERSION.SDK_INT >= 19) {
	        String defaultSmsPackageName = Telephony.Sms
	                .getDefaultSmsPackage(context);
	        messageIntent = new Intent(Intent.ACTION_SENDTO,
	                Uri.parse("smsto:" + phoneNumber));
	        messageIntent.putExtra(SMS_BODY, "");
	        // Without a default SMS package the intent stays implicit and the system picks a
	        // handler.
	        if (defaultSmsPackageName != null) {
	            messageIntent.setPackage(defaultSmsPackageName);
	        }
	    } else {
	        messageIntent = new Intent(Intent.ACTION_VIEW);
            // Concatenating an empty string turns a null number into the text "null" instead of a
            // null extra.
            messageIntent.putExtra(ADDRESS, phoneNumber + "");
            messageIntent.putExtra(SMS_BODY, "");
            messageIntent.setType(VND_ANDROID_DIR_MMS_SMS);
            messageIntent.putExtra(EXIT_ON_SENT, true);
	    }
	    // setFlags replaces any flags set earlier in either branch.
	    messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(messageIntent);
	}

	// Builds the e-mail intent but does not start it
	public static void startSendEmailIntent(final Context context,
			final String emailTo) {
		Intent emailIntent = new Intent(Intent.ACTION_VIEW);

		emailIntent.setType(MESSAGE_RFC_EMAIL);
		emailIntent.putExtra(EXIT_ON_SENT, true);
	}

	public static void startCallUser(Context context, final String callBackNumber) {

		// For example "123" becomes "tel:123". ACTION_DIAL only fills in the dialer and does not
		// place the call.
		final Uri callUri = Uri.parse(TEL_URI_PREFIX + callBackNumber);

			// open the dialer with the number filled in
			Intent callIntent = IntentUtil.getIntentWithGivenAction(Intent.ACTION_DIAL, callUri,
					null);
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(callIntent);

	}
}
