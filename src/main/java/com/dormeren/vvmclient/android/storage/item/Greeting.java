package com.dormeren.vvmclient.android.storage.item;

import android.database.Cursor;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

import java.io.Serializable;

public final class Greeting implements Serializable {

	/**
	 * Fixed so that serialized greetings remain readable as long as the class stays compatible.
	 */
	private static final long serialVersionUID = -6551831699000403230L;
	
	public static final String GREETING_OBJ = "GREETING_OBJ";

	/**
	 * Tag for logging
	 */
	final static String TAG = Logger.getTagForClass(Greeting.class);

	private static final int INVALID_COLUMN = -1;

	/**
	 * Greeting type
	 */
	public enum Type {
		CUSTOM_GREETING, NAME_GREETING, DEFAULT_GREETING;
		
		/**
		 * Any out-of-range index, negative or too large, falls back to CUSTOM_GREETING; e.g. 3
		 * gives CUSTOM_GREETING.
		 */
		static Type fromInt(int i) {
			Type t;
			try {
				t = Type.values()[i];
			} catch (ArrayIndexOutOfBoundsException e) {
				t = CUSTOM_GREETING;
			}
			return t;
		}

		/**
		 * The stored value is the ordinal, so reordering the constants changes how saved values
		 * map back through fromInt.
		 */
		public Integer value() {
			return ordinal();
		}
		

		/**
		 * returns an user-friendly display string for lists
		 */
		public String getStandardDisplayString() {
			String text;
			switch (this) {
			case CUSTOM_GREETING:
				text = VVMApplication.getContext().getString(R.string.greeting_type_custom_text);
				break;
			case NAME_GREETING:
				text = VVMApplication.getContext().getString(R.string.greeting_type_name_text);
				break;
			// default sits right above DEFAULT_GREETING, so any unmatched value also gets the
			// default text.
			default:
			case DEFAULT_GREETING:
				text = VVMApplication.getContext().getString(R.string.greeting_type_default_text);
				break;
			}
			return text;
		}
		public String getNotice() {
			String text;
			switch (this) {
			case CUSTOM_GREETING:
				text= VVMApplication.getContext().getString(R.string.greeting_setup_notice_custom_text);
				break;
			case NAME_GREETING:
				text= VVMApplication.getContext().getString(R.string.greeting_setup_notice_name_text);
				break;
			// DEFAULT_GREETING has no notice and returns null.
			default:
				text = null;
			}
			return text;
		}
		public String getName() {
			String text;
			switch (this) {
			case CUSTOM_GREETING:
				text = VVMApplication.getContext().getString(R.string.greeting_type_custom_text);
				break;
			case NAME_GREETING:
				text = VVMApplication.getContext().getString(R.string.greeting_type_name_text);
				break;
			default:
				
				text = VVMApplication.getContext().getString(R.string.greeting_stdgreeting_title);

			}
			return text;
		}
		
		public String getDescription() {
			String text;
			switch (this) {
			case CUSTOM_GREETING:
			case NAME_GREETING:
				text = VVMApplication.getContext().getString(R.string.greeting_stdgreeting_des_text);
				break;
			default:
				
				// DEFAULT_GREETING has an empty description.
				text = "";

			}
			return text;
		}
	}

	public enum State {
		INACTIVE, ACTIVE, PENDING;
		
		/**
		 * Any out-of-range ordinal falls back to INACTIVE.
		 */
		static State fromInt(int ordinal) {
			State state;
			try {
				state = State.values()[ordinal];
			} catch (ArrayIndexOutOfBoundsException e) {
				state = INACTIVE;
			}
			return state;
		}

		public Integer value() {
			return ordinal();
		}
	}

	public long mKey;
	public String mName = "default_greeting";
	public long mServerId = 0;
	/**
	 * Ordinal 0 is CUSTOM_GREETING.
	 */
	public Type mType = Type.fromInt(0);
	public String mFile;
	public State mState = State.INACTIVE;

	public Greeting(long key) {
		mKey = key;
	}

	/**
	 * Builds a {@link Greeting} from the data in the {@link Cursor} at its current position. Columns missing from the cursor leave the default values in place.
	 * 
	 * @param cursor Cursor containing greeting data.
	 * 
	 * @return The newly created {@link Greeting}, or null if the cursor is closed or has no "_id" column.
	 */
	public static Greeting fromCursor(Cursor cursor) {
		// Returns null when the cursor is closed or lacks "_id"; every other column is optional
		// and keeps its default.
		if (cursor.isClosed()) {
			return null;
		} else {
			int index = cursor.getColumnIndex("_id");
			if (INVALID_COLUMN == index) {
				return null;
			} else {
				Greeting g = new Greeting(cursor.getLong(index));
				index = cursor.getColumnIndex("NAME");
				if (INVALID_COLUMN != index) {
					g.mName = cursor.getString(index);
				}
				index = cursor.getColumnIndex("SERVER_ID");
				if (INVALID_COLUMN != index) {
					g.mServerId = cursor.getLong(index);
				}
				index = cursor.getColumnIndex("TYPE");
				if (INVALID_COLUMN != index) {
					// TYPE holds the Type ordinal, mapped through fromInt.
					g.mType = Type.fromInt(cursor.getInt(index));
				}
				index = cursor.getColumnIndex("FILE");
				if (INVALID_COLUMN != index) {
					g.mFile = cursor.getString(index);
				}
				index = cursor.getColumnIndex("ACTIVE");
				if (INVALID_COLUMN != index) {
					// ACTIVE holds the State ordinal: 0 INACTIVE, 1 ACTIVE, 2 PENDING.
					g.mState = State.fromInt(cursor.getInt(index));
				}
				return g;
			}
		}
	}

	/**
	 * Builds a default greeting object with key 0.
	 * 
	 * @return the default greeting object
	 */
	public static Greeting getFakeDefault() {
		// Key 0 with field defaults: name "default_greeting", server id 0, CUSTOM_GREETING,
		// INACTIVE, and a null file.
		return new Greeting(0);
	}

	/**
	 * @return the mKey
	 */
	public long getKey() {
		return mKey;
	}

	/**
	 * @return the mName
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the mServerId
	 */
	public long getServerId() {
		return mServerId;
	}

	/**
	 * @param serverId the mServerId to set
	 */
	public void setServerId(long serverId) {
		if (serverId != mServerId) mServerId = serverId;
	}

	/**
	 * @return the mType
	 */
	public Type getType() {
		return mType;
	}

	/**
	 * @param type the mType to set
	 */
	public void setType(Type type) {
		if (type != mType) mType = type;
	}

	/**
	 * @return the file on the server
	 */
	public String getFile() {
		return mFile;
	}

	/**
	 * @param file the file on the server to set
	 */
	public void setFile(String file) {
		// The reference check only skips a redundant assignment, so the field always ends equal to
		// the argument.
		if (file != mFile) mFile = file;
	}

	/**
	 * @return the mState
	 */
	public State getState() {
		return mState;
	}

	/**
	 * @param active the mState to set
	 */
	public void setState(State active) {
		if (active != mState) mState = active;
	}

	@Override
	public String toString() {
		return "Greeting [mKey=" + mKey + ", mName=" + mName + ", mServerId=" + mServerId + ", mType=" + mType + ", mFile=" + mFile + ", mState=" + mState + "]";
	}

}
