/*
 * WizardPage holds the settings of one wizard step, read from the attributes of the parser's
 * current XML element, together with the Intent that starts that step's screen. An HTML_SCREEN
 * page gets an Intent to HTMLActivity carrying the content string resource id. A CUSTOM_SCREEN
 * page loads its content attribute as a class name and starts that class with EXTRA_WIZARD_MODE
 * set. The String constructor builds the END_SCREEN page, which chains to a named class with
 * NEW_TASK and CLEAR_TOP. Absent resource attributes fall back to android.R.id.empty and absent
 * booleans to false; the constructors only read attributes and never advance the parser.
 */
package com.dormeren.common.android.ui.toolkit.wizard;

import android.content.Intent;
import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Base of WizardActivity page system.
 */
public class WizardPage {

    private static final String TAG = Logger.getTagForClass(WizardPage.class);

    // ///////////////////////////////////////////////////////////////////////////
    // inner types
    // ///////////////////////////////////////////////////////////////////////////
    public enum PageType {
        /**
         * END_SCREEN is never produced by fromString; only the chainTo constructor sets it, and
         * isEndPage tests for it.
         */
        HTML_SCREEN, CUSTOM_SCREEN, END_SCREEN, INVALID_SCREEN;

        /**
         * The match is exact and case-sensitive, so "htmlscreen" or "wizard" both give
         * INVALID_SCREEN; tag must be non-null because equals is called on it.
         */
        static PageType fromString(String tag) {
            return tag.equals(XML_TAG_HTML_SCREEN) ? HTML_SCREEN
                    : tag.equals(XML_TAG_CUSTOM_SCREEN) ? CUSTOM_SCREEN
                            : INVALID_SCREEN;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // attributes
    // ///////////////////////////////////////////////////////////////////////////
    static final String XML_TAG_HTML_SCREEN = "HTMLScreen";
    /**
     * These tag names are compared against XML element names, and the attribute names below are
     * read from those same elements.
     */
    static final String XML_TAG_CUSTOM_SCREEN = "CustomScreen";
    private static final String XML_ATTR_HEADER = "header";
    private static final String XML_ATTR_TITLE = "title";
    private static final String XML_ATTR_CONTENT = "content";
    private static final String XML_ATTR_VALIDATE_TEXT = "validate_text";
    private static final String XML_ATTR_CANCEL_TEXT = "cancel_text";
    private static final String XML_ATTR_SKIP_TEXT = "skip_text";
    private static final String XML_ATTR_SKIP_STOPPER = "skip_stopper";
    private static final String XML_ATTR_BYPASS_CONTENT_TITLE = "bypass_content_title";

    /**
     * The key is the class name plus a suffix, giving
     * "com.dormeren.common.android.ui.toolkit.wizard.WizardPage.extras.wizard_mode"; custom-screen
     * intents carry it with the value true.
     */
    public static final String EXTRA_WIZARD_MODE = WizardPage.class.getName()
            .concat(".extras.wizard_mode");

    private final PageType mType;

    private final int mId;
    private final int mTitleId;
    private final int mHeaderId;

    /**
     * The Intent is null for INVALID_SCREEN pages and whenever the named class cannot be loaded.
     */
    private final Intent mIntent;
    /**
     * Starts as "" and for custom pages receives the raw content attribute, the class name;
     * setCustomerNutView can replace it later.
     */
    String mContentCustomPage = "";
    /**
     * For HTML pages this is the same string resource id passed to HTMLActivity.asIntent; end
     * pages set android.R.id.empty, and custom pages keep the int default of 0.
     */
    int contentUri;

    private final int mValidateTextId;
    private final int mCancelTextId;
    private final int mSkipTextId;

    private final boolean mSkipStopper;
    private final boolean mBypassTitle;

    // ///////////////////////////////////////////////////////////////////////////
    // methods
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * Builds a new NUT page bound to an XML definition.
     * 
     * @param type
     *            Type of page to build.
     * @param parser
     *            Parser to read from at build time.
     */
    public WizardPage(final PageType type, XmlResourceParser parser) {

        mType = type;

        // ids & labels 
        mId = parser.getIdAttributeResourceValue(android.R.id.empty);
        mTitleId = parser.getAttributeResourceValue(null, XML_ATTR_TITLE,
                android.R.id.empty);
        mHeaderId = parser.getAttributeResourceValue(null, XML_ATTR_HEADER,
                android.R.id.empty);

        // intent if available (built from content)
        if (PageType.HTML_SCREEN == type) {
            // The content attribute is read twice here, once for the Intent and once for
            // contentUri, so both always hold the same id.
            mIntent = HTMLActivity.asIntent(parser.getAttributeResourceValue(
                    null, XML_ATTR_CONTENT, android.R.id.empty));

            contentUri = parser.getAttributeResourceValue(null,
                    XML_ATTR_CONTENT, android.R.id.empty);
            Logger.d(TAG
                    + "|"
                    + Thread.currentThread().getStackTrace()[2]
                            .getLineNumber(),
                    "NUT|Wizard page type : HTML Screen");

        } else if (PageType.CUSTOM_SCREEN == type) {
            Logger.d(TAG
                    + "|"
                    + Thread.currentThread().getStackTrace()[2]
                            .getLineNumber(),
                    "NUT|Wizard page type : Custom Screen");

            Intent startIntnt = null;
            try {
                // Class.forName needs a fully qualified name in the content attribute, for example
                // "com.example.PinActivity". On ClassNotFoundException a warning is logged and
                // startIntnt stays null.
                startIntnt = new Intent().setClass(
                        VVMApplication.getContext(),
                        Class.forName(parser.getAttributeValue(null,
                                XML_ATTR_CONTENT)));
                // With SINGLE_TOP, an instance already at the top of the stack is reused instead
                // of being stacked again.
                startIntnt
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startIntnt.putExtra(EXTRA_WIZARD_MODE, true);
            } catch (ClassNotFoundException e) {
                Logger.w(TAG
                        + "|"
                        + Thread.currentThread().getStackTrace()[2]
                                .getLineNumber(),
                        "NUT|Error when we create new Wizard Page :"
                                + e.getMessage());
            }

            mIntent = startIntnt;
            // The class name is stored even when loading the class failed, so
            // getContentOfCustomPage can be non-empty while getIntent is null.
            mContentCustomPage = parser.getAttributeValue(null,
                    XML_ATTR_CONTENT);
        } else {
            mIntent = null;
        }

        // buttons label
        mValidateTextId = parser.getAttributeResourceValue(null,
                XML_ATTR_VALIDATE_TEXT, android.R.id.empty);
        // Each button label is a string resource id, and android.R.id.empty is used when the
        // element omits that attribute.
        mCancelTextId = parser.getAttributeResourceValue(null,
                XML_ATTR_CANCEL_TEXT, android.R.id.empty);
        mSkipTextId = parser.getAttributeResourceValue(null,
                XML_ATTR_SKIP_TEXT, android.R.id.empty);

        // skip stopper
        mSkipStopper = parser.getAttributeBooleanValue(null,
                XML_ATTR_SKIP_STOPPER, false);

        // suppress content title if set
        mBypassTitle = parser.getAttributeBooleanValue(null,
                XML_ATTR_BYPASS_CONTENT_TITLE, false);
    }

    /**
     * Builds the final page.
     * <p>
     * This constructor builds the page appended at the end of the wizard,
     * chaining to the class given by the chain_to argument.
     * </p>
     * <p>
     * The trailing class must be a subclass of {@link android.app.Activity}
     * and belong to the same application of the instantiating class.
     * </p>
     * 
     * @param chainTo
     *            Class to chain with the Wizard.
     */
    public WizardPage(String chainTo) {
        // End pages carry no labels, title or header; each id is android.R.id.empty and both flags
        // are false.
        mType = PageType.END_SCREEN;

        mId = android.R.id.empty;

        mTitleId = android.R.id.empty;
        mHeaderId = android.R.id.empty;

        mValidateTextId = android.R.id.empty;
        mCancelTextId = android.R.id.empty;
        mSkipTextId = android.R.id.empty;

        mSkipStopper = false;
        mBypassTitle = false;

        contentUri = android.R.id.empty;

        Intent i = null;
        try {
            // NEW_TASK together with CLEAR_TOP starts the chained class and clears activities
            // above an existing instance of it; an unknown class name leaves the Intent null
            // without logging.
            i = new Intent().setClass(VVMApplication.getContext(),
                    Class.forName(chainTo)).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } catch (ClassNotFoundException e) {
        }

        mIntent = i;
    }

    public String getContentOfCustomPage() {
        return mContentCustomPage;
    }

    /**
     * This replaces the value taken from the content attribute; nothing else in this class reads
     * it.
     */
    public void setCustomerNutView(String pinCustomerView) {
        mContentCustomPage = pinCustomerView;
    }

    public int getContentUri() {
        return contentUri;
    }

    public void setContentUri(int contentUri) {
        this.contentUri = contentUri;
    }

    public PageType getType() {
        return mType;
    }

    public int getId() {
        return mId;
    }

    public int getTitleId() {
        return mTitleId;
    }

    public int getHeaderId() {
        return mHeaderId;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public int getValidateTextId() {
        return mValidateTextId;
    }

    public int getCancelTextId() {
        return mCancelTextId;
    }

    public int getSkipTextId() {
        return mSkipTextId;
    }

    public boolean isSkipStopper() {
        return mSkipStopper;
    }

    public boolean bypassContentTitle() {
        return mBypassTitle;
    }

    /**
     * This returns true unconditionally; a subclass can override it because neither the class nor
     * the method is final.
     */
    public boolean shallDisplay() {
        // base page are always shown
        return true;
    }

    public boolean isEndPage() {
        return PageType.END_SCREEN == mType;
    }

    /**
     * This is an empty hook that subclasses may override to act when the page is validated.
     */
    public void onValidation() {
        // nothing to do
    }
}
