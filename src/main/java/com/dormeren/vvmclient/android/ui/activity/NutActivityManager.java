package com.dormeren.vvmclient.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.common.android.ui.toolkit.wizard.WizardPage;
import com.dormeren.common.android.ui.toolkit.wizard.WizardSetupLoader;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.status.SubscribingStatus;
import com.dormeren.vvmclient.android.tools.ErrorHandler;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.NonSwipeableViewPager;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.constant.BaseConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Hosts the New User Tutorial wizard. Pages come from R.xml.nut_setup, and each gets one fragment
 * in a non-swipeable pager. mCurrentPagePosition indexes mPages, fragmentsList and the pager
 * alike, so all three must stay in the same order.
 */
public class NutActivityManager extends FragmentActivity {

    List<Fragment> fragmentsList;

    static final String TAG = Logger.getTagForClass(NutActivityManager.class);

    /**
     * Intent extra key indicating a boolean, whether or not the wizard pages
     * are launched in wizard mode.
     */
    public static final String EXTRA_WIZARD_MODE = WizardPage.class.getName() + ".extras.wizard_mode";

    /**
     * Preferences file for counters.
     */
    static final String COUNTERS_PREFERENCES = NutActivityManager.class.getName() + ".counters";

    /**
     * The class is used as a reference to instantiate concrete pages in the
     * wizard.
     */
    public static class PageFactory {

        /**
         * Instantiate a new page for this wizard.
         * 
         * @param type
         *            The type of page to create.
         * @param parser
         *            The low-level parser already pointing at the xml definition
         *            of that page.
         * @return A wizard page.
         */
        public WizardPage buildPage(WizardPage.PageType type, XmlResourceParser parser) {
            return new WizardPage(type, parser);
        }
    }

    private ArrayList<WizardPage> mPages;
    private NonSwipeableViewPager viewPager = null;

    private PagerAdapter mPagerAdapter;

    /**
     * Builds NUTPage instances, so every loaded page carries its own display counters.
     */
    private static final PageFactory mFactory = new PageFactory() {
        @Override
        public WizardPage buildPage(WizardPage.PageType type, XmlResourceParser parser) {
            return new NUTPage(type, parser);
        }
    };
    protected WebView mHeader;
    private Button mSkipButton;
    /**
     * Static so that enableValidate can reach it without an instance. It holds the button of the
     * most recently created activity.
     */
    private static Button mValidateButton;
    private Button mCancelButton;
    private ErrorHandler mErrorHandler;

    /**
     * Records which request to run once the service has been started. mHandler reads it when the
     * start message arrives.
     */
    private int mServiceRequestType = 0;

    private final int SERVICE_REQUEST_REGISTER = 1;
    private final int SERVICE_REQUEST_UNREGISTER = 2;
    private final int SERVICE_REQUEST_CLOSE = 3;

    private String mGreetingSetupFragmentContent = GreetingSetupFragment.class.getName();
    private String mPinCodeSetupFragmentContent = PINCodeSetupFragment.class.getName();

    /**
     * Index shared by mPages, fragmentsList and the pager. It only moves forward, through next()
     * or the skip button.
     */
    private int mCurrentPagePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.nut_manager_layout);
        Application.updateNutStatus();
        fragmentsList = new Vector<Fragment>();
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewPagerrr);
        FragmentManager fragmentManager = getSupportFragmentManager();

        mPages = new WizardSetupLoader(getApplicationContext(), R.xml.nut_setup, mFactory).getPages();
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"NUT|Number of New User Page is :"+mPages.size());

        // Must run after mPages is loaded and before the adapter is created, because the adapter
        // keeps this list and reads it by position.
        listFragments();
        mErrorHandler = new ErrorHandler(this);

        mPagerAdapter = new PagerAdapter(this, fragmentManager,
                fragmentsList);
        viewPager.setAdapter(mPagerAdapter);
        mValidateButton = (Button) findViewById(R.id.wizard_validate);
        mCancelButton = (Button) findViewById(R.id.wizard_cancel);
        mSkipButton = (Button) findViewById(R.id.wizard_skip);
        mHeader = (WebView) findViewById(R.id.wizard_header);
        mValidateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                WizardPage page = mPages.get(mCurrentPagePosition);
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber() ,"NUT|Validation button pressed");
                if (page.getType() == WizardPage.PageType.HTML_SCREEN) {
                    Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"NUT|HTML Screen NUT is displayed");
                    page.onValidation();
                    next();

                } else {
                  // After committing the PIN code, this branch does not advance the page itself.
                  if (page.getContentOfCustomPage().equals(mPinCodeSetupFragmentContent)) {
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber() ,"NUT|PIN Code NUT View is displayed...");
                    PINCodeSetupFragment pinCodeSetupFragment = (PINCodeSetupFragment) mPagerAdapter
                        .getItem(mCurrentPagePosition);
                    if (pinCodeSetupFragment.checkPINCode()) {
                        pinCodeSetupFragment.commitPINCode();
                    }
                  } else if (page.getContentOfCustomPage().equals(mGreetingSetupFragmentContent)) {
                      Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber() ,"NUT|Greeting NUT View is displayed...");
                   GreetingSetupFragment greetingFragment = (GreetingSetupFragment) mPagerAdapter
                        .getItem(mCurrentPagePosition);
                    // The greeting is committed only if a type was chosen. The page is validated
                    // and advanced either way.
                    if (greetingFragment.getGreetingType()!=null)
                            greetingFragment.commitGreeting();
                    page.onValidation();
                            next();
                  }
                    
                }
            }
        });

        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Advances at least one page unless already on the last. It stops on the first skip
              // stopper or on the last page. Example: five pages, current 0, page 2 is a stopper,
              // so it stops at 2.
              while(!isLast() && !mPages.isEmpty())
              {
                WizardPage currentPage = mPages.get(++mCurrentPagePosition);
                if(currentPage.isSkipStopper())
                  break;
              }
              // Passing true makes an end page chain on without marking the wizard complete.
              launchCurrent(true);
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber() ,"NUT|Cancel button pressed");
            }
        });
        launchCurrent(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mErrorHandler = new ErrorHandler(this);
        IMainService iService = VVMApplication.getIService();
        if (iService != null)
            mErrorHandler.register(iService);
        else {
            mServiceRequestType = SERVICE_REQUEST_REGISTER;
            VVMApplication.startService(mHandler);
        }
    }

    @Override
    protected void onPause() {
        // If the service is not bound yet, it is started and the unregister is deferred to
        // mHandler.
        IMainService iService = VVMApplication.getIService();
        if (iService != null)
            mErrorHandler.unregister(iService);
        else {
            mServiceRequestType = SERVICE_REQUEST_UNREGISTER;
            VVMApplication.startService(mHandler);
        }
        super.onPause();
    }

    public boolean isLast() {
        // Also true for an empty list, since size - 1 is then -1.
        boolean result = (mPages.size() - 1 <= mCurrentPagePosition);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"NUT|This page is the last page :"+result);
        return result;
    }

    /**
     * Launch the current page: an end page chains to its intent, any other
     * page is displayed (or skipped if it shall not be displayed).
     * 
     * @param skipping
     *            true if reached through the skip button
     */
    public void launchCurrent(boolean skipping) {
        WizardPage page = mPages.get(mCurrentPagePosition);
        if (page.isEndPage()) {
            chain(page, skipping);
        } else {
            launchPage(page);
        }
    }

    /**
     * Display the given page, or move on to the next page if it cannot be
     * displayed.
     * 
     * @param page
     */
    public void launchPage(WizardPage page) {
        // A page that is not shown passes straight to next(). A run of hidden pages recurses once
        // per page until one is displayed or the list ends.
        if (updateContentFragment(page)) {
            /* The new fragment is viewable */
            updateContainer(page);
        } else {
            next();
        }
    }

    /**
     * Show the desired fragment.
     * 
     * @param page
     * @return true if the page has been displayed
     */
    private boolean updateContentFragment(WizardPage page) {

        boolean displayed = false;
        if (page.shallDisplay()) {
            try {
                // If the pager throws while switching, the page counts as not displayed and the
                // wizard moves past it.
                viewPager.setCurrentItem(mCurrentPagePosition);
                displayed = true;
            } catch (RuntimeException e) {
                // the page is considered as not displayed
            }
        }
        // else skip to the next page
        return displayed;
    }

    /**
     * Set decorative fields content according to the given page.
     * 
     * @param page
     */
    protected void updateContainer(WizardPage page) {
        int titleId = page.getTitleId();
        // android.R.id.empty is the sentinel for "no resource" throughout this class.
        if (android.R.id.empty != titleId) {
            TextView titleView = (TextView) findViewById(R.id.title_text);
            if (titleView != null)
                titleView.setText(titleId);
        }
        if (mHeader != null) {
            int headerId = page.getHeaderId();
            if (android.R.id.empty == headerId) {
                mHeader.setVisibility(View.GONE);
            } else {
                // The header id names a string resource whose value is the URL to load.
                mHeader.loadUrl(getString(headerId));
                mHeader.setVisibility(View.VISIBLE);
            }
        }
        // update buttons
        updateButton(mCancelButton, page.getCancelTextId());
        updateButton(mSkipButton, page.getSkipTextId());
        updateButton(mValidateButton, page.getValidateTextId());
    }

    /**
     * Continue on to the next page.
     * 
     * @return true if a page has been switched, false if there are no pages
     *         or the current was the last page.
     */
    public boolean next() {
        if (mPages.isEmpty())
            return false;
        // move on the next page
        if (!isLast()) {
            // isLast() was false, so the position was below size - 1 and the incremented index is
            // always in range here.
            boolean pageExist = (++mCurrentPagePosition < mPages.size());
            if (pageExist) {
                launchCurrent(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Set content and visibility of a button.
     * 
     * @param button
     *            Button widget to update. No-op if null.
     * @param textId
     *            Resource id of the new text. If R.id.empty, hide the button
     *            from interaction.
     */
    private void updateButton(Button button, int textId) {
        if (button == null)
            return;
        if (android.R.id.empty == textId) {
            // INVISIBLE rather than GONE, so the hidden button keeps its layout space and the
            // other buttons do not move.
            button.setVisibility(View.INVISIBLE);
        } else {
            button.setText(textId);
            button.setVisibility(View.VISIBLE);
        }
    }

    /** Chain to the given intent and close the activity */
    private void chain(WizardPage page, boolean skipping) {
        Intent chainTo = page.getIntent();

        // Without an intent nothing happens: the setup is not completed and the activity stays
        // open.
        if (chainTo != null) {
            // only consider the setup done if not reached by skipping
            if (!skipping) {
                // Completion runs before the next activity starts and before this one finishes.
                onWizardComplete();
            }
            VVMApplication.getContext().startActivity(chainTo);
            finish();
        }
    }

    public void onWizardComplete() {
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"NUT|NUT Complete");
        // clear consuming counters
        VVMApplication.getContext().getSharedPreferences(COUNTERS_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();

        try {
            // The NUT is closed only if the operator allows it or a PIN code has already been set
            // (last-set date above 0).
            if (getResources().getBoolean(R.attr.operator_allow_closenut_when_pincode_not_set) || 0 < VVMApplication
                    .getConfiguration().getPinCodeLastSetDate()) {/*
                                                                   * pin code already set or the security policy
                                                                   * autorize to let the user unlock the application
                                                                   * without set his pin code, we close the NUT.
                                                                   */
                IMainService iService = VVMApplication.getIService();
                Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),"NUT|Send Command Close New User Tutoriel");
                if (iService != null)
                    iService.closeNUT(null);
                else {
                    // No bound service, so the close is replayed by mHandler once the service has
                    // started.
                    mServiceRequestType = SERVICE_REQUEST_CLOSE;
                    VVMApplication.startService(mHandler);
                }
            }
        } catch (RemoteException e) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber() ,"NUT|MainService.closeNUT - RemoteException: " + e.getLocalizedMessage());
        }

        // Runs whether or not the close command was sent or failed.
        Application.synchronizeStoredVersionCode();
    }


    /**
     * This callback will be triggered when the settings are valid
     */
    public void acknowledgeValidate() {
        // Validates the current page, which decrements its counters, then advances.
        WizardPage page = mPages.get(mCurrentPagePosition);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber() ,"NUT|Nut Page number " + mCurrentPagePosition + " is valid");
        page.onValidation();
        // next page
        next();

    }

    public static void enableValidate(boolean enable) {
        mValidateButton.setEnabled(enable);
    }

    /**
     * Counter storage for a New User Tutorial page.
     */
    private static class NUTPage extends WizardPage {

        /** XML attribute: number of occurrence of New User Task */
        private static final String XML_ATTR_SHOW_ON_NEW = "show_on_new";
        private static final String XML_ATTR_SHOW_ON_FIRST_INSTALL = "show_on_first_install";
        private static final String XML_ATTR_SHOW_ON_UPDATE = "show_on_update";

        /**
         * A counter of -1 is never decremented and always passes checkCounter, so the page keeps
         * showing. A counter of 0 means the page is not shown for that reason.
         */
        private static final int NO_LIMIT = -1;

        /** This page counters */
        private final SharedPreferences mCountersPrefs = VVMApplication.getContext().getSharedPreferences(
                COUNTERS_PREFERENCES, Context.MODE_PRIVATE);

        private final SubscribingStatus.ProvisioningStatus mStatus;
        private final String mId;

        NUTPage(WizardPage.PageType pType, XmlResourceParser parser) {
            super(pType, parser);
            // The provisioning status is captured once, when the page is built, and is not read
            // again.
            mStatus = SubscribingStatus.get().getCurrentLocalStatus();
            mId = "-" + String.valueOf(getId());
            initPageCounters(parser);
        }

        private void initPageCounters(XmlResourceParser parser) {
            String[] counters = { XML_ATTR_SHOW_ON_NEW, XML_ATTR_SHOW_ON_FIRST_INSTALL, XML_ATTR_SHOW_ON_UPDATE };
            // force counter values if not set
            for (String counter : counters) {
                // Seeds only absent keys, so decremented values survive later launches. A missing
                // XML attribute seeds 0.
                if (!mCountersPrefs.contains(counter + mId))
                    mCountersPrefs.edit().putInt(counter + mId, parser.getAttributeIntValue(null, counter, 0)).commit();
            }
        }

        /**
         * Decrement a positive counter.
         * 
         * @return false if the counter is already expired.
         */
        private boolean decrementCounter(final String counterId) {
            // Example: 2 becomes 1, then 0. At 0 it returns false without writing. NO_LIMIT is
            // left unchanged and returns true.
            int currentCount = mCountersPrefs.getInt(counterId + mId, 0);
            if (0 < currentCount)
                mCountersPrefs.edit().putInt(counterId + mId, currentCount - 1).commit();
            else if (NO_LIMIT != currentCount)
                return false;

            return true;
        }

        /**
         * Verify the consumer counter.
         */
        private boolean checkCounter(final String counter) {
            return 0 != mCountersPrefs.getInt(counter + mId, 0);
        }

        @Override
        public boolean shallDisplay() {
            // The page is shown if any condition that currently applies still has a non-zero
            // counter.
            return (SubscribingStatus.ProvisioningStatus.NEW == mStatus && checkCounter(XML_ATTR_SHOW_ON_NEW))
                    || (Application.appFreshInstall() && checkCounter(XML_ATTR_SHOW_ON_FIRST_INSTALL))
                    || (Application.appUpdated() && checkCounter(XML_ATTR_SHOW_ON_UPDATE));
        }

        @Override
        public void onValidation() {
            // Each applicable counter is consumed independently, so one validation can decrement
            // several of them.
            if (SubscribingStatus.ProvisioningStatus.NEW == mStatus)
                decrementCounter(XML_ATTR_SHOW_ON_NEW);
            if (Application.appFreshInstall())
                decrementCounter(XML_ATTR_SHOW_ON_FIRST_INSTALL);
            if (Application.appUpdated())
                decrementCounter(XML_ATTR_SHOW_ON_UPDATE);
        }
    }

    /**
     * Returns the pages' fragments. FragmentPagerAdapter calls getItem only when the fragment is
     * first instantiated, also for the offscreen next page; the buttons are set by updateContainer.
     */
    class PagerAdapter extends FragmentPagerAdapter {

        private Context ctx;
        private final List<Fragment> fragments;

        public PagerAdapter(Context context, FragmentManager fm,
                List<Fragment> _fragments) {
            super(fm);
            ctx = context;
            fragments = _fragments;
        }

        @Override
        public Fragment getItem(int i) {
            // Same index as mPages, because listFragments adds exactly one fragment per page in
            // order.
            return fragments.get(i);
        }

        /**
         * Re-created by the system, the pager shows the fragments it restored rather than those of
         * the list; the list takes the one shown, which the buttons then act on.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Builds exactly one fragment per page, in page order. HTML and end screens share
     * NutHtmlFragment. Custom pages are chosen by content class name and opened in wizard mode.
     */
    private void listFragments() {
        Fragment fragmentAdd = null;
        for (int i = 0; i < mPages.size(); i++) {
            WizardPage currentPage = mPages.get(i);
            if (currentPage.getType() == WizardPage.PageType.HTML_SCREEN
                    || currentPage.getType() == WizardPage.PageType.END_SCREEN) {
                fragmentAdd = new NutHtmlFragment(currentPage);
            } else {
                Bundle args = new Bundle();
                args.putBoolean(EXTRA_WIZARD_MODE, true);
                if (currentPage.getContentOfCustomPage().equals(
                        mPinCodeSetupFragmentContent)) {
                    fragmentAdd = new PINCodeSetupFragment();
                } else if (currentPage.getContentOfCustomPage().equals(
                        mGreetingSetupFragmentContent)) {
                    fragmentAdd = new GreetingSetupFragment();
                }
                fragmentAdd.setArguments(args);
            }
            fragmentsList.add(fragmentAdd);
        }
    }

    /** Performs the pending service request once the service is started. */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BaseConstant.SERVICE_STATUS_CONNECTED) {
                IMainService iService = VVMApplication.getIService();
                try {
                    switch (mServiceRequestType) {
                        case SERVICE_REQUEST_REGISTER:
                            mErrorHandler.register(iService);
                            break;
                        case SERVICE_REQUEST_UNREGISTER:
                            mErrorHandler.unregister(iService);
                            break;
                        case SERVICE_REQUEST_CLOSE: {
                            iService.closeNUT(null);
                            break;
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
