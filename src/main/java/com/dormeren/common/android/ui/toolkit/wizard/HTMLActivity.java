package com.dormeren.common.android.ui.toolkit.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Activity used to display an HTML page. To be integrated in the
 * wizard sequence under the tag HTMLScreen.
 */
public class HTMLActivity extends Activity {

	private static final String TAG = Logger.getTagForClass(HTMLActivity.class);

	private WebView mContent;

	// ///////////////////////////////////////////////////////////////////////////
	// attributes
	// ///////////////////////////////////////////////////////////////////////////
	private static final String EXTRA_ACTIVITY_CONTENT = HTMLActivity.class
			.getName() + ".content";

	// ///////////////////////////////////////////////////////////////////////////
	// methods
	// ///////////////////////////////////////////////////////////////////////////
	
	public HTMLActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.gc();

		mContent = new WebView(this);
		mContent.setVerticalScrollBarEnabled(false);
		setContentView(mContent);

		// This must come after setContentView, because updateContent loads into mContent, which is
		// created just above.
		updateContent();
	}

	private void updateContent() {
		// The extra is read only through getExtras(), so the activity must be started with the
		// intent built by asIntent. An intent with no extras fails here.
		final int contentRawId = getIntent().getExtras().getInt(
				EXTRA_ACTIVITY_CONTENT);

		// the string resource holds the URL of the page to load
		mContent.loadUrl(getString(contentRawId));
	}

	/**
	 * Build an Intent from string content
	 * 
	 * <p>
	 * The intent class must point on the enclosing Activity context.
	 * </p>
	 * 
	 * @param contentAssetId
	 *            Resource id of the string holding the URL to be displayed
	 *            by this activity.
	 */
	static Intent asIntent(int contentAssetId) {
		// The application context is used because this method is static and has no activity to
		// hand. SINGLE_TOP reuses an instance already on top of the stack instead of stacking a
		// new one.
		return new Intent().setClass(VVMApplication.getContext(),
				HTMLActivity.class).putExtra(EXTRA_ACTIVITY_CONTENT,
				contentAssetId).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

}
