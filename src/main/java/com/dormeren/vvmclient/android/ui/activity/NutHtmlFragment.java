/*
 * Shows one tutorial page as web content in a fragment. The page's content resource id goes into
 * the fragment arguments when it is built, and each onResume turns that id into a string and loads
 * it into the WebView. A touch listener moves every move, cancel and up event back to the x of the
 * last down event, so a drag carries no horizontal movement into the page.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dormeren.common.android.ui.toolkit.wizard.WizardPage;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * HTML Content for the new User Tutorial
 * 
 */
public class NutHtmlFragment extends Fragment {
	private WebView webView;
	private WizardPage mCurrentWizardPage;
	private static final String TAG = Logger.getTagForClass(NutHtmlFragment.class);
	private static final String EXTRA_CONTENT_URI = NutHtmlFragment.class.getName() + ".content";
	/**
	 * X of the latest ACTION_DOWN, reused for the events that follow in the same gesture; it is 0
	 * until the first touch.
	 */
	float m_downX ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.nut_html_content, container, false);
		webView = (WebView) v.findViewById(R.id.web_view_content_nut);
		webView.setHorizontalScrollBarEnabled(false);
		// lock horizontal movement to the initial touch position
		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    switch ( event.getAction() )
			    {
			        case MotionEvent.ACTION_DOWN: m_downX = event.getX(); break;
			        case MotionEvent.ACTION_MOVE:
			        case MotionEvent.ACTION_CANCEL:
			        case MotionEvent.ACTION_UP:
			            event.setLocation(m_downX, event.getY());
			        break;
			    }

			    // Returning false leaves the event unconsumed, so the WebView still handles it
			    // with the rewritten x.
			    return false;
			}
		});
		return v;
	}

	/**
	 * No-argument constructor required for the framework to re-create the fragment.
	 * mCurrentWizardPage is not set on that path; the page's content comes from the arguments.
	 */
	public NutHtmlFragment() {
	}

	public NutHtmlFragment(WizardPage currentWizardPage) {
		mCurrentWizardPage = currentWizardPage;
		Bundle args = new Bundle();
		// Kept in the arguments as well as the field, so a fragment re-created through the
		// no-argument constructor still finds its content.
		args.putInt(EXTRA_CONTENT_URI, currentWizardPage.getContentUri());
		setArguments(args);
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.setVisibility(View.VISIBLE);
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"NUT|New HTML NUT Page is displayed");
		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"NUT|HTML NUT Page with uri =" + VVMApplication.getContext().getString(
						getArguments().getInt(EXTRA_CONTENT_URI)));
		// Runs on every resume, so coming back to the page reloads its content from the start;
		// webView was already set in onCreateView.
		webView.loadUrl((VVMApplication.getContext()
				.getString(getArguments().getInt(EXTRA_CONTENT_URI))));
	}

}
