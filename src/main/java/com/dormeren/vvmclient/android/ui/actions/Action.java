package com.dormeren.vvmclient.android.ui.actions;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.preferences.VVMPreferences;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Interface shared by every action for the VVM application.
 */
public abstract class Action {
   /* Attributes of the XML file */
   private static final String XML_ATTR_ID = "id";
   private static final String XML_ATTR_GROUP = "group";
   private static final String XML_ATTR_ICON = "icon";
   private static final String XML_ATTR_TEXT = "text";
   private static final String XML_ATTR_TOAST = "toast";
   private static final String XML_ATTR_LONGTAP = "responseLongTap";
   private static final String XML_ATTR_STATUS = "status";
   private static final String XML_ATTR_DEPEND = "depend";

   private static final String TAG = Logger.getTagForClass(Action.class);

   /* ID of the action, its group, icon, text and toast in the UI */
   int mGroup = 0;
   int mId = 0;
   protected int mIconId = 0;
   protected int mTextId = 0;
   protected int mToastId = 0;
   /* Context where the action is done */
   protected Context mContext = null;

   /* Which feature depends of this action */
   protected String mFeature = null;

   /* Flag which should be set if the action is already used */
   private boolean mAlreadyUsed = false;

   /* Status of the action */
   protected boolean mStatus = false;

   /* response to long tap */
   protected boolean mResponseLongTap = true;

   // Pre-loaded configuration instance shared by the actions.
   protected final Configuration mConfiguration = VVMApplication.getConfiguration();
   // Pre-loaded preferences instance shared by the actions.
   protected final VVMPreferences mVVMPreferences = VVMPreferences.getInstance(VVMApplication.getContext());

   /**
    * Simple protected constructor
    */
   protected Action() {
   }

   /**
    * Duplicate this action using reflection
    * 
    * @return the newly created action instance, or null if it could not be created
    */
   protected Action copy() {
      Action dup;

      try {
         // Class.newInstance needs a no-argument constructor that can be reached from here. If it
         // cannot, one of the catches below turns the whole copy into null.
         dup = this.getClass().newInstance();
         dup.mContext = mContext;
         dup.mFeature = mFeature;
         dup.mGroup = mGroup;
         dup.mIconId = mIconId;
         dup.mId = mId;
         dup.mTextId = mTextId;
         dup.mToastId = mToastId;
         // The already-used flag is copied too, so a copy of an action that was already consumed
         // starts out consumed.
         dup.mAlreadyUsed = mAlreadyUsed;
         dup.mResponseLongTap = mResponseLongTap;
         dup.mStatus = mStatus;
      } catch (IllegalAccessException ignore) {
         dup = null;
      } catch (InstantiationException ignore) {
         dup = null;
      }

      return dup;
   }

   /**
    * Load data from a XML parser to set up the action
    * 
    * @param parser the IN parameter containing the information for this action (might not be a start element)
    * @return returns true on success, false otherwise
    * @throws XmlPullParserException thrown when we can't move forward
    */
   protected boolean loadDataFrom(XmlResourceParser parser) throws XmlPullParserException {
      // Refuses any event other than a start tag and leaves the parser where it is. The caller
      // decides how to move on.
      if (XmlResourceParser.START_TAG != parser.getEventType()) {
         // Stack frame 2 is the caller of this method, so the log tag carries the caller's line
         // number rather than this one.
         Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                  "VVMC2.1|Error XML Parsing while loading new action (" + parser.getName() + " on line "
                           + parser.getLineNumber() + ")\n");
         return false;
      }

      // The tag name must equal the simple name of the concrete class, ignoring case. For example,
      // "markasread" matches MarkAsRead.
      if (false == matchXMLTag(parser.getName())) {
         Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                  "VVMC2.1|Current tag mismatch while loading new action (" + parser.getName() + " on line "
                           + parser.getLineNumber() + ")\n");
         return false;
      }

      // With no "depend" attribute the feature is null and the action always loads. Otherwise it
      // loads only when the operator enables that feature. On refusal the feature value stays set,
      // but every other field keeps its default.
      mFeature = parser.getAttributeValue(null, XML_ATTR_DEPEND);

      if (null == mFeature || mConfiguration.isOperatorEnabled(mFeature)) {
         // get the required values
         mId = parser.getAttributeResourceValue(null, XML_ATTR_ID, 0);
         mGroup = parser.getAttributeResourceValue(null, XML_ATTR_GROUP, 0);
         mIconId = parser.getAttributeResourceValue(null, XML_ATTR_ICON, 0);
         mTextId = parser.getAttributeResourceValue(null, XML_ATTR_TEXT, 0);
         mToastId = parser.getAttributeResourceValue(null, XML_ATTR_TOAST, 0);
         mResponseLongTap = parser.getAttributeBooleanValue(null, XML_ATTR_LONGTAP, true);
         mStatus = parser.getAttributeBooleanValue(null, XML_ATTR_STATUS, false);

         return true;
      }

      return false;
   }

   /**
    * Method used to check if this Action should be disabled
    * 
    * @return false by default
    */
   public boolean shallBeDisabled() {
      return false;
   }

   /**
    * @see Action#apply(boolean)
    */
   public void apply() {
      apply(false);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append("- handler class = ").append(this.getClass().getName());
      sb.append("\n- internal #    = ").append(super.toString());
      sb.append("\n- depends       = ").append(mFeature);
      sb.append("\n- id            = ").append(mId);
      sb.append("\n- group         = ").append(mGroup);
      sb.append("\n- icon id       = ").append(mIconId);
      sb.append("\n- text id       = ").append(mTextId);
      sb.append("\n- toast id      = ").append(mToastId);
      sb.append("\n- status id     = ").append(mStatus);
      sb.append("\n- response long tap =").append(mResponseLongTap);
      sb.append("\n");

      return sb.toString();
   }

   /**
    * @return the status boolean of the current action
    */
   public Boolean getStatus() {
      return mStatus;
   }

   /**
    * Informs whether the action responds to a long tap or not.
    * 
    * @return true if it responds to a long tap, false otherwise.
    */
   public boolean responseLongTap() {
      return mResponseLongTap;
   }

   /**
    * Returns null when no icon id was given or when decoding runs out of memory. The context must
    * be set before calling this.
    */
   public Drawable getIcon() {
      Drawable icon = null;
      System.gc();
      try {
         if (mIconId != 0) {
            icon = mContext.getResources().getDrawable(mIconId);
         }
      } catch (OutOfMemoryError e) {
         Log.e(TAG, "Shouldn't get here.oom");
      }

      return icon;
   }

   public String getText() {

      // Needs a context and a "text" attribute. With the default id 0, Resources throws
      // NotFoundException.
      return mContext.getString(mTextId);
   }

   boolean matchXMLTag(String name) {
      if (getClass().getSimpleName().equalsIgnoreCase(name)) {
         return true;
      }

      return false;
   }

   /**
    * Sets the context in which the action is done
    * 
    * @param context This action's context
    */
   public void setContext(Context context) {
      mContext = context;

      return;
   }

   int getGroup() {
      return mGroup;
   }

   public int getId() {
      return mId;
   }

   String getFeature() {
      return mFeature;
   }

   /**
    * setter of the boolean indicating if the action has already been consumed or not
    */
   public void alreadyUsed(boolean state) {
      mAlreadyUsed = state;

      return;
   }

   public boolean alreadyUsed() {
      return mAlreadyUsed;
   }

   /**
    * Apply the action
    * 
    * @param silent hide any output if appropriate
    */
   public abstract void apply(boolean silent);

   /**
    * Must this action be shown ?
    * 
    * @return true if action should be available, false otherwise
    */
   public abstract boolean mustBePresent();
}
