package com.dormeren.vvmclient.android.ui.actions;

import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the xml file describing the available actions and builds an Action for each of its elements.
 */
public final class ActionSetupLoader {
   /* XML File parsing constants */
   private static final String XML_DOC_START_TAG = "actions";

   /** TAG for the Logger */
   private static final String TAG = Logger.getTagForClass(ActionSetupLoader.class);

   /**
    * This is the static map for this class' instance retrieval
    */
   private static HashMap<Integer, ActionSetupLoader> mInstanceMap = new HashMap<>();

   /** This list represents all existing actions. */
   private final ArrayList<Action> mActions;

   /**
    * Default constructor for this class (private for this class implements the Singleton pattern).
    */
   private ActionSetupLoader(int mXmlSetup) {
      mActions = new ArrayList<>();
      XmlResourceParser parser = VVMApplication.getContext().getResources().getXml(mXmlSetup);

      try {
         // Treats every start tag except the root "actions" element as an action, nested ones
         // included. A parse or IO error ends the loop quietly and keeps the actions loaded so
         // far.
         while (XmlResourceParser.END_DOCUMENT != parser.getEventType()) {
            if (XmlResourceParser.START_TAG == parser.getEventType()
                     && !parser.getName().equals(XML_DOC_START_TAG)) {
               Action action = parseAction(parser);

               // Elements whose class cannot be built, whose tag does not match, or whose feature
               // is disabled are dropped.
               if (null != action) {
                  mActions.add(action);
               }
            }
            parser.next();
         }
      } catch (XmlPullParserException ignore) {
      } catch (IOException ignore) {
      } finally {
         parser.close();
      }
   }

   /**
    * Public getter for this class' instance.
    * 
    * @param mXmlSetup the id of the xml file which should store the action setup
    * 
    * @return this class' instance
    */
   public static synchronized ActionSetupLoader getInstance(int mXmlSetup) {
      // One loader is kept per XML resource id for the life of the process, so each document is
      // parsed once. Synchronization keeps two threads from both parsing the same id.
      ActionSetupLoader asl = mInstanceMap.get(mXmlSetup);
      if (null == asl) {
         asl = new ActionSetupLoader(mXmlSetup);
         mInstanceMap.put(mXmlSetup, asl);
      }

      return asl;
   }

   /**
    * Get the list of known actions from the loader
    * 
    * @return an ArrayList of Action
    */
   public ArrayList<Action> getKnownActions() {
      // Returns the shared list itself. Changes made by a caller are seen by every later caller
      // for the same resource id.
      return mActions;
   }

   /**
    * Build an Action using the class described in the XML file and load any related data. The parser is supposed to be
    * at the beginning of the action that it has to build
    * 
    * @param parser the parser that contains the action's data and header
    * @return the action parsed or null if an error occurred
    */
   private Action parseAction(XmlResourceParser parser) throws XmlPullParserException {
      String name = parser.getName();
      String className = buildClassName(name);
      Action action = null;

      boolean loading;

      try {
         // Class.forName is case-sensitive while matchXMLTag is not, so the tag must spell the
         // class name exactly. For example, "CallBack" resolves to this package's CallBack.
         Class<?> parsedClass = Class.forName(className);
         action = (Action) parsedClass.newInstance();
         loading = action.loadDataFrom(parser);
         if (!loading) {
            action = null;
         }
      } catch (Exception e) {
         String errorMsg = "VVMC2.1|Could not load class handling tag [";
         errorMsg += name;
         errorMsg += "] (guessed class = ";
         errorMsg += className;
         errorMsg += ")";
         Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), errorMsg);
         return null;
      }

      return action;
   }

   /**
    * This method is used to compute the exact class name from the tag name of the xml file
    * 
    * @param tagName, the tag name of the element found in the XML file describing the action
    * 
    * @return the class name
    */
   private String buildClassName(String tagName) {
      return ActionSetupLoader.class.getPackage().getName().concat(".").concat(tagName);
   }
}
