/*
 * Loads the dialog_setup XML resource once into a map of dialog descriptions keyed by id, then
 * hands them out through getters with fixed ids. getInstance creates the single instance and calls
 * init, which runs initDialog. For each dialog start tag, parseDialogTag decodes the attributes
 * into the pending mCurrentDialogInfo. The matching end tag moves that pending entry into
 * mDialogInfos and clears it. Because mCurrentDialogInfo is shared by both methods, an entry is
 * stored only when its start tag was accepted and its end tag was then reached.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DialogSetupLoader {
	
	private final static String TAG = Logger.getTagForClass(DialogSetupLoader.class);
	
	// xml dialog_setup references

		private static final String XML_TAG_DIALOG = "dialog";

		private static final String XML_ATTR_ENABLE = "enable";
		private static final String XML_ATTR_TITLE = "title";
		private static final String XML_ATTR_MSG = "msg";
		private static final String XML_ATTR_ICON = "icon";
		private static final String XML_ATTR_CANCEL_ACTION = "cancel_action";
		private static final String XML_ATTR_POSITIVE_ACTION = "positive_action";
		private static final String XML_ATTR_POSITIVE_BUTTON_STR = "positive_button_str";
		private static final String XML_ATTR_NEGATIVE_ACTION = "negative_action";
		private static final String XML_ATTR_NEGATIVE_BUTTON_STR = "negative_button_str";
		private static final String XML_ATTR_NEUTRAL_ACTION = "neutral_action";
		private static final String XML_ATTR_NEUTRAL_BUTTON_STR = "neutral_button_str";

		//dialog id
		private static final int XML_DIALOG_FILE_DEFAULT = R.xml.dialog_setup;

		/**
		 * Keys used by the getters below; each must match the id attribute of a dialog element in
		 * the XML, otherwise that getter returns null.
		 */
		private static final int XML_DIALOG_BLOCKED = R.id.default_diag_Blocked;
		private static final int XML_DIALOG_PROVISIONED = R.id.default_diag_Provisioned;
		private static final int XML_DIALOG_UNKNOWNNOMSG = R.id.default_diag_UnknownNoMsg;
		private static final int XML_DIALOG_UNKNOWNHASMSG = R.id.default_diag_UnknownHasMsg;
		private static final int XML_DIALOG_SIMCHANGED = R.id.default_diag_SIMChanged;
		private static final int XML_DIALOG_NOSIM = R.id.default_diag_NoSIM;
		private static final int XML_DIALOG_SERVERUNREACHABLE = R.id.default_diag_ServerUnreachable;
		private static final int XML_DIALOG_STORAGE_ABSENT = R.id.default_diag_StorageAbsent;
		private static final int XML_DIALOG_STORAGEFULL = R.id.default_diag_StorageFull;
		private static final int XML_DIALOG_STORAGEALMOSTFULL = R.id.default_diag_StorageAlmostFull;
		private static final int XML_DIALOG_NETWORKROAMING = R.id.default_diag_NetworkRoaming;
		private static final int XML_DIALOG_NETWORKROAMING_CUSTOMER = R.id.default_diag_NetworkRoaming_Customer;
		private static final int XML_DIALOG_NONETWORK = R.id.default_diag_NoNetwork;

		// Result codes
		public static final int VVM_ERROR = -1;
		public static final int VVM_OK = 0;
		public static final int ERR_MEDIABOX_FULL = -2;
		public static final int ERR_SAVE_GREETING_DB = -3;
	
		
	//	Singleton
		protected static Context mContext = VVMApplication.getContext();
		private static DialogSetupLoader mInstance = null;
		
		/**
		 * Synchronized, so concurrent first callers wait until this call has built the instance
		 * and parsed the XML; later calls just return the same instance.
		 */
		public synchronized static DialogSetupLoader getInstance() {
			if (null == mInstance) {
				mInstance = new DialogSetupLoader();
				mInstance.init();
			}
			return mInstance;
		}
		
		/**
		 * Holds one dialog's resource ids for title, message, icon and button labels, plus flags
		 * for which buttons and the cancel action are offered. It is an inner, non-static class,
		 * so instances belong to the loader.
		 */
		public final class DialogInfo {

			private int mId = 0;

			private boolean mEnable = false;
			private int mTitleId = 0;

			private int mMsgId = 0;

			private int mIconId = 0;

			private boolean mCancelAction = false;

			private boolean mPositiveAction = false;

			private int mPositiveButtonStr = 0;

			private boolean mNegativeAction = false;

			private int mNegativeButtonStr = 0;

			private boolean mNeutralAction = false;

			private int mNeutralButtonStr = 0;

			/**
			 * Used for dialogs marked enable false: only the id is set, isEnabled returns false
			 * and every resource id stays 0.
			 */
			DialogInfo(int id) {
				mId = id;
			}

			/**
			 * Used for enabled dialogs and always sets mEnable to true; a button label id is 0
			 * when its action flag is false.
			 */
			DialogInfo(int id, int title_str, int msg_str, int icon, boolean cancel_action, boolean positive_action,
					int postive_button_str, boolean negative_action, int negative_button_str, boolean neutral_action,
					int neutral_button_str) {

				mEnable = true;
				mId = id;
				mTitleId = title_str;
				mMsgId = msg_str;
				mIconId = icon;

				mCancelAction = cancel_action;

				mPositiveAction = positive_action;
				mPositiveButtonStr = postive_button_str;

				mNegativeAction = negative_action;
				mNegativeButtonStr = negative_button_str;

				mNeutralAction = neutral_action;
				mNeutralButtonStr = neutral_button_str;

			}

			public int getId() {
				return mId;
			}

			public boolean isEnabled() {
				return mEnable;
			}

			public int getTitleId() {
				return mTitleId;
			}

			public int getMsgId() {
				return mMsgId;
			}

			public int getIconId() {
				return mIconId;
			}

			public boolean hasCancelAction() {
				return mCancelAction;
			}

			public boolean hasPositiveAction() {
				return mPositiveAction;
			}

			public int getPositiveButtonStr() {
				return mPositiveButtonStr;
			}

			public boolean hasNegativeAction() {
				return mNegativeAction;
			}

			public int getNegativeButtonStr() {
				return mNegativeButtonStr;
			}

			public boolean hasNeutralAction() {
				return mNeutralAction;
			}

			public int getNeutralButtonStr() {
				return mNeutralButtonStr;
			}
		}
		
//		list of dialog.
		private final LinkedHashMap<Integer, DialogInfo> mDialogInfos = new LinkedHashMap<Integer, DialogSetupLoader.DialogInfo>();

		/**
		 * Dialog being built between a dialog start tag and its end tag; it is null when no dialog
		 * is open or when the open one was rejected.
		 */
		private DialogInfo mCurrentDialogInfo = null;
		
		/** Initialization of the dialog setup. */
		  public void init() {
			  initDialog();
		  }
		  
		  /** Initializes the dialogs from the xml resource. */
		   
	    public int initDialog() {
		 
		        // init the dialog.
		        XmlResourceParser xmlDialog = VVMApplication.getContext().getResources().getXml(XML_DIALOG_FILE_DEFAULT);
		      
		        int event = 0;
		        try {
		            // getEventType reads the current event and the next() call at the bottom of
		            // the loop advances the parser, so each event, starting with START_DOCUMENT,
		            // goes through the switch once.
		            while (XmlPullParser.END_DOCUMENT != (event = xmlDialog.getEventType())) {
		                switch (event) {
		                    case XmlPullParser.START_TAG:
		                        if (xmlDialog.getName().equals(XML_TAG_DIALOG)) {
		                            // A rejected tag clears the pending entry, so its end tag
		                            // stores nothing. parseDialogTag also rejects a dialog start
		                            // tag while another dialog is pending, so a nested dialog
		                            // discards the outer one as well.
		                            if (!parseDialogTag(xmlDialog)) {
		                                mCurrentDialogInfo = null;
		                            }
		                        }
		                        break;
		                    case XmlPullParser.END_TAG:
		                        // Stores the entry under its id; a later dialog with the same id
		                        // replaces the earlier value. Example: a dialog element with id
		                        // default_diag_Blocked, enable true, and title, msg and icon set
		                        // ends up under R.id.default_diag_Blocked, which getBlockedDialog
		                        // returns.
		                        if (xmlDialog.getName().equals(XML_TAG_DIALOG) && null != mCurrentDialogInfo) {
		                            mDialogInfos.put(Integer.valueOf((mCurrentDialogInfo.getId())), mCurrentDialogInfo);
		                            mCurrentDialogInfo = null;
		                        }
		                        break;

		                    default:
		                        // Nothing to do.
		                        break;
		                }
		                xmlDialog.next();
		            }
		        } catch (XmlPullParserException e) {
		        	   // On a parse or read error the loop stops. Dialogs stored before the
		        	   // failure stay in mDialogInfos, and the getters for later dialogs return
		        	   // null. init ignores this result code.
		        	   return VVM_ERROR;
		        } catch (IOException e) {
		        	  return VVM_ERROR;
		        }
		        return VVM_OK;
		    }
		    
		    /** Decodes a dialog tag.
		    *
		    * @param dialogXml The dialog xml parser.
		    */
		   private boolean parseDialogTag(XmlResourceParser dialogXml) {

		       // A dialog start tag that arrives while another dialog is pending is refused, and
		       // the caller then clears the pending one too.
		       if (null != mCurrentDialogInfo) {
		           return false;
		       }

		       // Parse the value key.
		       int id = dialogXml.getIdAttributeResourceValue(android.R.id.empty);
		       // The id attribute is resolved as a resource id, with android.R.id.empty as the
		       // not-found marker; a dialog without an id is dropped.
		       if (android.R.id.empty == id) {
		          
		           return false;
		       }

		       // Attributes are read with a null namespace, so the XML must use unprefixed names;
		       // a missing boolean attribute counts as false.
		       boolean enable = dialogXml.getAttributeBooleanValue(null, XML_ATTR_ENABLE, false);
		       // Disabled dialogs are still stored, so their getter returns an entry whose
		       // isEnabled is false rather than null; title, msg and icon are not required in that
		       // case.
		       if (!enable) {
		           // Create only id.
		           mCurrentDialogInfo = new DialogInfo(id);
		           return true;
		       }

		       // Parse the title str id.
		       int title_str = dialogXml.getAttributeResourceValue(null, XML_ATTR_TITLE, android.R.id.empty);
		       // Title, msg and icon are all required for an enabled dialog; if any one is
		       // missing, the whole dialog is dropped and its getter returns null.
		       if (android.R.id.empty == title_str) {
		          
		           // Nothing more to do
		           return false;
		       }

		       // Parse the msg str id.
		       int msg_str = dialogXml.getAttributeResourceValue(null, XML_ATTR_MSG, android.R.id.empty);
		       if (android.R.id.empty == msg_str) {
		        
		           // Nothing more to do
		           return false;
		       }

		       // Parse the icon id.
		       int icon_id = dialogXml.getAttributeResourceValue(null, XML_ATTR_ICON, android.R.id.empty);
		       if (android.R.id.empty == icon_id) {

		           // Nothing more to do
		           return false;
		       }

		       // Parse cancel action
		       boolean cancel_action = dialogXml.getAttributeBooleanValue(null, XML_ATTR_CANCEL_ACTION, false);

		       // Parse positive action
		       boolean positive_action = dialogXml.getAttributeBooleanValue(null, XML_ATTR_POSITIVE_ACTION, false);
		       // Button labels are read only when the matching action flag is true, and stay 0
		       // otherwise. If the flag is true but the label attribute is absent, the stored id
		       // is android.R.id.empty, not 0.
		       int postive_button_str = 0;
		       if (positive_action) {
		           postive_button_str = dialogXml.getAttributeResourceValue(null, XML_ATTR_POSITIVE_BUTTON_STR, android.R.id.empty);
		       }

		       // Parse negative action
		       boolean negative_action = dialogXml.getAttributeBooleanValue(null, XML_ATTR_NEGATIVE_ACTION, false);
		       int negative_button_str = 0;
		       if (negative_action) {
		           negative_button_str = dialogXml.getAttributeResourceValue(null, XML_ATTR_NEGATIVE_BUTTON_STR, android.R.id.empty);
		       }

		       // Parse neutral action
		       boolean neutral_action = dialogXml.getAttributeBooleanValue(null, XML_ATTR_NEUTRAL_ACTION, false);
		       int neutral_button_str = 0;
		       if (neutral_action) {
		           neutral_button_str = dialogXml.getAttributeResourceValue(null, XML_ATTR_NEUTRAL_BUTTON_STR, android.R.id.empty);
		       }

		       // create the dialog.
		       mCurrentDialogInfo = new DialogInfo(id, title_str, msg_str, icon_id, cancel_action, positive_action, postive_button_str,
		               negative_action, negative_button_str, neutral_action, neutral_button_str);
		    
		       return true;
		   }
		    
	        /**
	         * Each getter returns the entry stored for its fixed id, or null when the XML had no
	         * accepted dialog with that id. Calling initDialog again re-parses the XML and
	         * overwrites entries that have the same ids.
	         */
	        public DialogInfo getBlockedDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_BLOCKED));
	        }

	        public DialogInfo getProvisionedDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_PROVISIONED));
	        }
	        
	        public DialogInfo getUnknownNoMsgDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_UNKNOWNNOMSG));
	        }

	        public DialogInfo getUnknownHasMsgDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_UNKNOWNHASMSG));
	        }

	        public DialogInfo getSIMChangedDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_SIMCHANGED));
	        }

	        public DialogInfo getNoSIMDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_NOSIM));
	        }

	        public DialogInfo getServerUnreachableDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_SERVERUNREACHABLE));
	        }
	        
	        public DialogInfo getStorageAbsentDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_STORAGE_ABSENT));
	        }

	        public DialogInfo getStorageFullDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_STORAGEFULL));
	        }
	        
	        public DialogInfo getStorageAlmostFullDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_STORAGEALMOSTFULL));
	        }
	        
	        public DialogInfo getNetworkRoamingDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_NETWORKROAMING));
	        }

	        public DialogInfo getNetworkRoamingCustomerDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_NETWORKROAMING_CUSTOMER));
	        }
	        
	        public DialogInfo getNoNetworkDialog() {
	            return mDialogInfos.get(Integer.valueOf(XML_DIALOG_NONETWORK));
	        }
		    
}
