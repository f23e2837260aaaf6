/*
 * Displays a web page whose address comes from a string resource. onCreate inflates the layout and
 * keeps its WebView. onResume shows that view and loads the address, so webView must be set in
 * onCreate before any resume.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Shows the User Guide web page in a web view
 */
public class UserGuideActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nut_html_content);
        webView = (WebView) findViewById(R.id.web_view_content_nut);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        webView.setVisibility(View.VISIBLE);

        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Settings|User Guide URL is =" + VVMApplication.getContext().getString(R.string.userguide_content));

        // This runs on every resume, so coming back to the activity reloads the page from the
        // resource address.
        webView.loadUrl(VVMApplication.getContext().getString(R.string.userguide_content));
    }

    private WebView webView;
    private static final String TAG = Logger.getTagForClass(UserGuideActivity.class);

}
