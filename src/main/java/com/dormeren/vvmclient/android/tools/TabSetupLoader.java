package com.dormeren.vvmclient.android.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class that parse the various tab resources for the main ui.
 * <p/>
 * It is a singleton class.
 *
 */
public class TabSetupLoader {

    /**
     * Class log tag.
     */
    private static final String TAG = Logger.getTagForClass(TabSetupLoader.class);

    /**
     * XML Tags and attributes used for the parser.
     */
    private static final String XML_TAG_TAB = "tab";
    private static final String XML_ATTR_TEXT = "text";
    private static final String XML_ATTR_ICON = "icon";
    private static final String XML_ATTR_FILTER = "filter";
    private static final String XML_ATTR_COUNT_FILTER = "count_filter";
    private static final String XML_ATTR_GROUP_ON = "group_on";
    private static final String XML_ATTR_GROUP_OFF = "group_off";
    private static final String XML_ATTR_ACTIVITY = "activity";
    private static final String XML_ATTR_DEPENDENCY = "dependency";
    private static final String XML_ATTR_EXTERNAL = "external";

    /**
     * The singleton instance(s)
     */
    private static TabSetupLoader mInstance = null;
    /**
     * Created when the class loads, so the application context must already exist by then.
     */
    private static final VVMPreferences mVVMPreferences = VVMPreferences.getInstance(VVMApplication.getContext());

    /**
     * Internal TabInfos collection
     */
    private final LinkedHashMap<Integer, TabInfo> mTabInfos;

    /**
     * Internal current tab information being parsed
     */
    private TabInfo mCurrentTabInfo;

    /**
     * Tab identifiers in display order
     */
    private final ArrayList<Integer> mTabOrder;

    private final int mDefaultTab;

    /**
     * Configuration instance
     */
    protected static final Configuration mConf = VVMApplication.getConfiguration();

    /**
     * Application context attribute
     */
    protected static final Context mContext = VVMApplication.getContext();

    /**
     * Creates a new tab information loader.
     */
    private TabSetupLoader() {

        // Initialization
        mTabInfos = new LinkedHashMap<Integer, TabInfo>();
        mCurrentTabInfo = null;

        // Tab order and default tab come from the operator settings, not from the tabs XML.
        mTabOrder = OperatorSettingsLoader.getInstance().getTabOrder();
        mDefaultTab = OperatorSettingsLoader.getInstance().getDefaultTab();

        // Pre-inserting every id in display order fixes the map's iteration order: a later put on
        // an existing key replaces the value without moving it. Ids with no valid tab tag keep a
        // null value.
        for (int id : mTabOrder) {
            mTabInfos.put(id, null);
        }

        // Open resource
        XmlResourceParser xmlResourceParser = VVMApplication.getContext().getResources().getXml(R.xml.tabs_setup);

        // Any XML or IO error ends parsing silently; tabs completed before the error are kept.
        try {
            // Parse the resource
            while (XmlPullParser.END_DOCUMENT != xmlResourceParser.getEventType()) {
                switch (xmlResourceParser.getEventType()) {

                    // A tab tag rejected by parseTabTag clears the pending info, so its end tag
                    // adds nothing.
                    case XmlPullParser.START_TAG:

                        // Branch to the dedicated start tag parser
                        if (xmlResourceParser.getName().equals(XML_TAG_TAB) && !parseTabTag(xmlResourceParser)) {

                            // Tab information not valid : do not use
                            // the tab tag parse result
                            mCurrentTabInfo = null;
                        }

                        break;

                    case XmlPullParser.END_TAG:

                        // Dedicated end tag parsing
                        if (xmlResourceParser.getName().equals(XML_TAG_TAB)) {

                            // Push current tab information context
                            // into final internal collection
                            if (null != mCurrentTabInfo) {
                                // The id is always one of mTabOrder, so this replaces a null
                                // placeholder.
                                mTabInfos.put(mCurrentTabInfo.getId(), mCurrentTabInfo);
                                mCurrentTabInfo = null;
                            }
                        }

                        break;

                    case XmlResourceParser.START_DOCUMENT:
                    case XmlResourceParser.END_DOCUMENT:
                    default:
                        // Nothing to do
                        break;
                }

                // Go on
                xmlResourceParser.next();
            }
        } catch (XmlPullParserException e) {
            // Nothing to do
        } catch (IOException e) {
            // Nothing to do
        }
    }

    /**
     * @return singleton instance of {@link TabSetupLoader}
     */
    public synchronized static TabSetupLoader getInstance() {

        // Create new instance if necessary
        if (null == mInstance) {
            // Built lazily under the class lock, so the XML is parsed only once per process.
            mInstance = new TabSetupLoader();
        }

        return mInstance;
    }

    /**
     * @return ordered tab informations (see {@link #mTabOrder} order)
     */
    public LinkedHashMap<Integer, TabInfo> getTabInfos() {
        // The internal map itself is returned. Values may be null for tabs missing from the XML or
        // rejected there.
        return mTabInfos;
    }

    public int getDefaultTab() {
        return mDefaultTab;
    }

    /**
     * @param xmlResourceParser parser positioned on a tab start tag
     * @return whether given <code>xmlResourceParser</code> is on a valid tab tag or not
     */
    private boolean parseTabTag(XmlResourceParser xmlResourceParser) {
        // Need nested tag context here
        if (null != mCurrentTabInfo) {

            // A tab opening while another is pending is nested, so it is rejected and the caller
            // then drops the pending one too.
            return false;
        }

        // Get fields values
        int id = xmlResourceParser.getIdAttributeResourceValue(android.R.id.empty);
        // android.R.id.empty marks an absent attribute for every resource attribute read below.
        if (android.R.id.empty == id) {
            return false;
        }

        // Tab identifier check (<id>)
        if (!mTabOrder.contains(id))
            return false;

        // Optional; stored as the tab feature and used for enabling and preference checks.
        String dependency = xmlResourceParser.getAttributeValue(null, XML_ATTR_DEPENDENCY);

        int nameId = xmlResourceParser.getAttributeResourceValue(null, XML_ATTR_TEXT, android.R.id.empty);
        if (android.R.id.empty == nameId) {
            return false;
        }

        int iconId = xmlResourceParser.getAttributeResourceValue(null, XML_ATTR_ICON, android.R.id.empty);
        if (android.R.id.empty == iconId) {
            return false;
        }

        // The filter, count_filter, group_on and group_off attributes are optional and may be
        // null.
        String filter = xmlResourceParser.getAttributeValue(null, XML_ATTR_FILTER);

        String countFilter = xmlResourceParser.getAttributeValue(null, XML_ATTR_COUNT_FILTER);

        String groupOn = xmlResourceParser.getAttributeValue(null, XML_ATTR_GROUP_ON);

        String groupOff = xmlResourceParser.getAttributeValue(null, XML_ATTR_GROUP_OFF);

        String activityName = xmlResourceParser.getAttributeValue(null, XML_ATTR_ACTIVITY);
        if (null == activityName || 0 == activityName.length()) {
            return false;
        }

        Class<?> activity = null;

        try {
            // The activity attribute must be a fully qualified class name present in the app;
            // otherwise the tab is dropped.
            activity = Class.forName(activityName);
        } catch (ClassNotFoundException e) {
            return false;
        }

        // Defaults to false when absent.
        boolean external = xmlResourceParser.getAttributeBooleanValue(null, XML_ATTR_EXTERNAL, false);

        // Everything looks fine, so create information
        mCurrentTabInfo = new TabInfo(id, nameId, iconId, filter, countFilter, activity, dependency, external, groupOn, groupOff);

        return true;
    }

    /**
     * Represents a tab information
     */
    public final class TabInfo {
        private final int mId;
        private final int mNameId;
        private final int mIconId;
        private final String mFilter;
        private final String mCountFilter;
        private final Class<?> mActivityClass;
        private final boolean mExternal;
        private final String mFeature;
        private final String mGroupOn;
        private final String mGroupOff;


        /**
         * Creates an internal class
         *
         * @param id            tab id
         * @param nameId        tab name id
         * @param iconId        tab icon id
         * @param filter        tab filter
         * @param activity      tab activity
         */
        TabInfo(int id, int nameId, int iconId, String filter, String counterFilter, Class<?> activity, String feature, boolean external, String groupOn, String groupOff) {
            // Constructing a TabInfo also marks its feature as operator enabled in the
            // configuration. This happens when the opening tab tag is parsed, before its closing
            // tag.
            mId = id;
            mNameId = nameId;
            mIconId = iconId;
            // Do a special case for the trash tab
            if (mId != R.id.tab_trash) {
                // Every tab except trash also hides messages whose sync state is DELETED, while
                // rows with no SYNC value still show; a tab without a filter keeps that rule alone.
                // Trash keeps its raw filter so deleted messages appear there.
                mFilter = (null == filter ? "" : "(" + filter + ")AND ") + "(SYNC != \"" + Message.SyncState.DELETED.value() + "\" OR SYNC IS NULL)";
            } else {
                mFilter = filter;
            }
            mCountFilter = counterFilter;
            mActivityClass = activity;
            mFeature = feature;
            mExternal = external;
            mGroupOn = groupOn;
            mGroupOff = groupOff;

            // Enable tab with xml feature parameter
            mConf.setOperatorEnabled(mFeature);
        }

        public String getmGroupOn() {
            return mGroupOn;
        }

        public String getmGroupOff() {
            return mGroupOff;
        }

        /**
         * @return the id
         */
        public int getId() {
            return mId;
        }

        /**
         * @return the nameId
         */
        public int getNameId() {
            return mNameId;
        }

        /**
         * @return the iconId
         */
        public int getIconId() {
            return mIconId;
        }

        /**
         * @return the filter
         */
        public String getFilter() {
            return mFilter;
        }

        /**
         * @return a merged filter containing tab filter and counter filter
         */
        public String getCountFilter() {
            // Null when there is no count filter; otherwise both are combined, e.g. filter A and
            // count filter B give "(A) AND (B)".
            return null == mCountFilter ? null : null == mFilter ? mCountFilter : "(" + mFilter + ") AND (" + mCountFilter + ")";
        }

        public boolean isEnabled() {
            // Depends on the user preference for the dependency feature, not on the operator flag
            // set at construction.
            return mVVMPreferences.isUserEnabled(mFeature);
        }

        /**
         * @return the external attribute
         */
        public boolean isExternal() {
            return mExternal;
        }

        public String getFeature() {
            return mFeature;
        }

        public Intent getIntent() {
            // The extra keys must match those read by the target activity. The title is passed as
            // a string resource id, not as text.
            Intent intent = new Intent();

            intent.setClass(mContext, mActivityClass);
            intent.putExtra("com.dormeren.vvmclient.android.ui.intent.extra.specialization", mFilter);
            intent.putExtra("com.dormeren.vvmclient.android.ui.intent.extra.title", mNameId);
            intent.putExtra("com.dormeren.vvmclient.android.ui.intent.extra.group.on", mGroupOn);
            intent.putExtra("com.dormeren.vvmclient.android.ui.intent.extra.group.off", mGroupOff);

            return intent;
        }
    }
}
