/*
 * WizardSetupLoader walks an XML resource one pull event at a time. For each HTMLScreen or
 * CustomScreen start tag it asks the factory for a WizardPage, in document order. It builds the
 * end page from the wizard element's chain_to attribute and appends it after the whole document
 * has been read. On a parse or IO exception the constructor returns early with the pages added so
 * far and no end page, and the finally block closes the parser in every case.
 */
package com.dormeren.common.android.ui.toolkit.wizard;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.ui.activity.NutActivityManager;
import com.dormeren.vvmclient.android.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for NUT XML setup file.
 */
public class WizardSetupLoader {

    // ///////////////////////////////////////////////////////////////////////////
    // attributes
    // ///////////////////////////////////////////////////////////////////////////
    private static final String TAG = Logger
            .getTagForClass(WizardSetupLoader.class);

    private final ArrayList<WizardPage> mPages = new ArrayList<WizardPage>();

    private static final String XML_TAG_WIZARD = "wizard";
    private static final String XML_ATTR_CHAINTO = "chain_to";

    // ///////////////////////////////////////////////////////////////////////////
    // public methods
    // ///////////////////////////////////////////////////////////////////////////
    public WizardSetupLoader(Context ctx, int xmlId,
            final NutActivityManager.PageFactory factory) {
        XmlResourceParser parser = ctx.getResources().getXml(xmlId);
        WizardPage endPage = null;
        try {
            // The parser starts at START_DOCUMENT and each pass calls next(). Depth is not
            // tracked, so page elements are picked up at any nesting level.
            while (XmlResourceParser.END_DOCUMENT != parser.getEventType()) {
                if (XmlResourceParser.START_TAG == parser.getEventType()) {
                    if (XML_TAG_WIZARD.equals(parser.getName())) {
                        // If several wizard elements carry chain_to, the last one read sets the
                        // end page.
                        final String chainTo = parser.getAttributeValue(null,
                                XML_ATTR_CHAINTO);
                        if (null != chainTo) {
                            endPage = new WizardPage(chainTo);
                        }
                    } else {
                        final WizardPage.PageType type = WizardPage.PageType
                                .fromString(parser.getName());
                        if (WizardPage.PageType.INVALID_SCREEN != type) {
                            // buildPage runs while the parser is still on this start tag;
                            // parser.next() only runs after it returns, so the page reads its own
                            // element's attributes.
                            mPages.add(factory.buildPage(type, parser));
                        }
                    }
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
            return;
        } catch (IOException e) {
            return;
        } finally {
            parser.close();
        }

        // append the last page
        mPages.add(endPage);

        Logger.i(TAG
                + "|"
                + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "NUT|Number of NUT Pages :" + mPages.size());
    }

    /**
     * The field itself is returned, not a copy, so changes made by a caller show up in this
     * loader's list.
     */
    public final ArrayList<WizardPage> getPages() {
        return mPages;
    }
}
