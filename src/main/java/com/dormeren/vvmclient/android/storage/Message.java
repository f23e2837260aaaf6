package com.dormeren.vvmclient.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.dormeren.common.android.contacts.ContactCache;
import com.dormeren.common.android.contacts.ContactWrapper;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaSource;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.data.db.schema.DB;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Setters change a field and queue its column in mUpdateValues only when the new value differs.
 * Nothing reaches the provider until updateInStorage runs.
 */
public final class Message implements Serializable {
    @SuppressWarnings("unused")
    private static final String TAG = Logger.getTagForClass(Message.class);

    private static final int INVALID_COLUMN = -1;

    // Key for intent extra
    public static final String MESSAGE_OBJ = "MESSAGE_OBJ";

    /**
     * The unique message id associated with the message
     */
    private String mMessageId = null;

    /**
     * The UID attributed for this message by the IMAP server
     */
    private long mMessageUId = 0;

    /**
     * The sender of this message
     */
    private String mSender = null;

    /**
     * The message 'Type'
     */
    private Type mType = null;

    /**
     * The date at which this message was deposited
     */
    private long mDepositDate = 0;

    /**
     * The message duration
     */
    private long mDuration = 0;

    /**
     * The name of the file associated with this message (if appropriate)
     */
    private String mFile = null;


    /**
     * The voice to text transcription of this message
     */
    private String mText = null;


    /**
     * boolean value in integer format -- indicates whether a voice to text request for this message is being serviced (true : the request has begin but did not end (true or false result)
     */
    private long mV2TRequsting = 0;

    /**
     * Message subject - in other words, message text
     */
    private String mSubject = null;

    /**
     * Message ContactId
     */
    private long mContactId = -1;

    /**
     * LifeTime of the message, new Version (Date at which the message is deleted from the VVMProvider)
     */
    private long mNewLifeTime = 0;

    /**
     * LifeTime of the message, old Version (Date at which the message is deleted from the VVMProvider)
     */
    private long mLifeTime = 0;

    /**
     * Message status
     */
    private Status mStatus = null;

    /**
     * the message 'Tag'
     */
    private String mTag = null;

    /**
     * The Synchronization state of the message
     */
    private SyncState mSynchronizationState = null;


    /**
     * Stored in the VVMProvider, this const specifies the message's unique identifier
     */
    private final long mKey;

    /**
     * True only if this Message object has been deleted
     */
    private boolean mDeleted = false;

    /**
     * A ContentValues variable used to store the last updated properties of the current Message object
     */
    private transient ContentValues mUpdateValues = new ContentValues();

    /**
     * A deserialized copy (such as an intent extra) starts with no pending updates.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mUpdateValues = new ContentValues();
    }

    /**
     * Discards the pending updates by starting a fresh set of updated values
     */
    public void updateContentValues() {
        // Drops the queued changes without resetting any field, so the in-memory values can then
        // differ from the stored row.
        mUpdateValues = new ContentValues();
    }

    /**
     * Private constructor preventing instantiation
     *
     * @param key The VVMProvider unique identifier for the instance being created
     */
    private Message(long key) {
        mKey = key;
    }

    /**
     * Factory method to allow instantiation of Message Object
     *
     * @param cursor The cursor to 'parse' the message details from
     * @return Message instance corresponding to the data provided by
     * the 'cursor' or 'null' if the 'cursor' is closed or lacks the id column
     */
    public static Message fromCursor(Cursor cursor) {
        // Columns missing from the cursor keep their defaults: null for strings, 0 for numbers and
        // -1 for the contact id.
        Message message;

        if (cursor.isClosed()) {
            message = null;
        } else {
            // Retrieve VVMProvider id
            int index = cursor.getColumnIndex("_id");
            if (INVALID_COLUMN == index) {
                // Not in the requested columns
                message = null;
            } else {
                message = new Message(cursor.getLong(index));
                index = cursor.getColumnIndex("MESSAGE_ID");
                if (INVALID_COLUMN != index) {
                    message.mMessageId = cursor.getString(index);
                }
                index = cursor.getColumnIndex("SENDER");
                if (INVALID_COLUMN != index) {
                    message.mSender = cursor.getString(index);
                }
                index = cursor.getColumnIndex("DEPOSIT_DATE");
                if (INVALID_COLUMN != index) {
                    message.mDepositDate = cursor.getLong(index);
                }
                index = cursor.getColumnIndex("DURATION");
                if (INVALID_COLUMN != index) {
                    message.mDuration = cursor.getLong(index);
                }
                index = cursor.getColumnIndex("FILE");
                if (INVALID_COLUMN != index) {
                    message.mFile = cursor.getString(index);
                }
                index = cursor.getColumnIndex("SUBJECT");
                if (INVALID_COLUMN != index) {
                    message.mSubject = cursor.getString(index);
                }
                index = cursor.getColumnIndex("CONTACT_ID");
                if (INVALID_COLUMN != index) {
                    message.mContactId = cursor.getLong(index);
                }
                index = cursor.getColumnIndex("NEW_LIFETIME");
                if (INVALID_COLUMN != index) {
                    message.mNewLifeTime = cursor.getLong(index);
                }
                index = cursor.getColumnIndex("LIFETIME");
                if (INVALID_COLUMN != index) {
                    message.mLifeTime = cursor.getLong(index);
                }
                index = cursor.getColumnIndex("TAG");
                if (INVALID_COLUMN != index) {
                    message.mTag = cursor.getString(index);
                }
                index = cursor.getColumnIndex("TYPE");
                if (INVALID_COLUMN != index) {
                    // TYPE is stored as the type's string label and matched case-insensitively. An
                    // unknown or null value becomes VOICE.
                    message.mType = Type.getTypeFromString(cursor.getString(index));
                }
                index = cursor.getColumnIndex("STATUS");
                if (INVALID_COLUMN != index) {
                    // STATUS and SYNC are stored as enum ordinals, so reordering either enum
                    // changes what existing rows mean. Out-of-range values fall back to UNREAD and
                    // CLEAN.
                    message.mStatus = Status.fromInt(cursor.getInt(index));
                }
                index = cursor.getColumnIndex("SYNC");
                if (INVALID_COLUMN != index) {
                    message.mSynchronizationState = SyncState.fromInt(cursor.getInt(index));
                }

                index = cursor.getColumnIndex("VTCTEXT");
                if (INVALID_COLUMN != index) {
                    message.mText = cursor.getString(index);
                }
                index = cursor.getColumnIndex("VTCREQUESTING");
                if (INVALID_COLUMN != index) {
                    message.mV2TRequsting = cursor.getInt(index);
                }
                index = cursor.getColumnIndex("MESSAGE_UID");
                if (INVALID_COLUMN != index) {
                    // The UID is read through getInt and then widened to long.
                    message.mMessageUId = cursor.getInt(index);
                }
            }
        }
        return message;
    }

    /**
     * Commits current 'Message' object to the data storage.
     * <p/>
     * This method returns a boolean indicating whether the update
     * operation could effectively be performed.
     * <p/>
     * Nothing is committed when there are no pending updates or
     * the current Message object has previously been deleted.
     *
     * @return The success status of the operation 'true' means that
     * exactly one record has been updated, 'false' otherwise.
     */
    public boolean updateInStorage() {
        boolean success = false;

        // Nothing is sent once the message is deleted or when no changes are queued.
        if (!mDeleted && mUpdateValues.size() > 0) {
            Log.i(TAG, "About to update VVMProvider Message table" + "\n- record #" + mKey +
                    "\n- updated values {\n" + mUpdateValues.toString() + "\n}");
            // The queue is cleared only when exactly one row with this _id changed. Otherwise the
            // values stay queued for the next call.
            if (1 == VVMApplication.getContext().getContentResolver().update(DB.Messages.CONTENT_URI, mUpdateValues, "_id = " + mKey, null)) {
                mUpdateValues.clear();
                success = true;
            }
        }
        return success;
    }

    /**
     * Deletes current Message object from the VVMProvider
     * Once a message 'object' has been deleted, it will
     * still be possible to use its 'getter' methods but not
     * its 'setters' which will fail to update anything
     *
     * @return The success status of the operation 'true' means
     * that the message has successfully been deleted,
     * 'false' otherwise
     */
    public boolean deleteInStorage() {
        boolean success = false;

        if (!mDeleted) {
            // Mark the message for deletion
            SyncState keepSyncState = mSynchronizationState;
            setSynchronizationState(SyncState.DELETED);
            // Perform update
            if (updateInStorage()) {
                // The attachment is removed only once the row is marked. The return value is
                // ignored.
                deleteAttachment();
                mDeleted = true;
                success = true;
            } else {
                // Restores the in-memory state. The SYNC column stays queued, now with the
                // previous value, until the next updateInStorage.
                setSynchronizationState(keepSyncState);
            }
        }
        return success;
    }

    private boolean deleteAttachment() {
        boolean result = false;

        if (!StringUtil.isEmpty(mFile)) {
            MediaController mediaManager = MediaController.getInstance();
            MediaSource source = mediaManager.getSource();
            // Resets the media controller first when its current source has this message's key.
            if (source != null && source.getId() == mKey) {
                mediaManager.reset();
            }
            result = new File(mFile).delete();
        }

        return result;
    }

    /**
     * Getter for the read-only field 'VVMProvider ID'
     *
     * @return The instance's 'VVMProvider ID'
     */
    public long getKey() {
        return mKey;
    }

    /**
     * Getter for the read-only field 'get Message Id'
     *
     * @return The 'Message Id' corresponding to this instance
     */
    public String getMessageId() {
        return mMessageId;
    }

    /**
     * Setter for the field 'MessageID'
     *
     * @param messageId The new 'MessageID' for the current instance
     */
    public void setMessageId(String messageId) {
        // A null id is ignored. The id is stored as a Long, so a non-numeric string throws
        // NumberFormatException.
        if (null != messageId && !messageId.equals(mMessageId)) {
            mMessageId = messageId;
            mUpdateValues.put("MESSAGE_ID", Long.valueOf(messageId));
        }
    }

    /**
     * Getter for the read-only field 'get Message UID'
     *
     * @return The 'Message UID' corresponding to this instance
     */
    public long getMessageUId() {
        return mMessageUId;
    }


    /**
     * Setter for the field 'MessageUID'
     *
     * @param messageUID The new 'MessageUID' for the current instance
     */
    public void setMessageUId(long messageUID) {
        if (messageUID != mMessageUId) {
            mMessageUId = messageUID;
            mUpdateValues.put("MESSAGE_UID", Long.valueOf(messageUID));
        }
    }

    /**
     * Getter for the read-only field 'get Message Sender'
     *
     * @return The 'Message Sender' corresponding to this instance
     */
    public String getSender() {
        return mSender;
    }

    /**
     * Setter for the field 'Sender'
     *
     * @param sender The new 'Sender' for the current instance
     */
    public void setSender(String sender) {
        // The sender must be non-null because equals is called on it. setFile, setText and
        // setSubject have the same rule.
        if (!sender.equals(mSender)) {
            mSender = sender;
            mUpdateValues.put("SENDER", sender);
        }
    }

    /**
     * Getter for the read-only field 'get Message Type'
     *
     * @return The 'Message Type' corresponding to this instance
     */
    public Type getType() {
        return mType;
    }


    /**
     * Setter for the field 'Type'
     *
     * @param type The new 'Type' for the current instance
     */
    public void setType(Type type) {
        if (type != mType) {
            mType = type;
            // The type must be non-null when it differs. It is stored as its label, e.g. VOICE as
            // "Voice-message".
            mUpdateValues.put("TYPE", type.toString());
        }
    }

    /**
     * Getter for the read-only field 'get Message DepositDate'
     *
     * @return The 'Message DepositDate' corresponding to this instance
     */
    public long getDepositDate() {
        return mDepositDate;
    }

    /**
     * Setter for the field 'DepositDate'
     *
     * @param depositDate The new 'DepositDate' for the current instance
     */
    public void setDepositDate(long depositDate) {
        if (depositDate != mDepositDate) {
            mDepositDate = depositDate;
            mUpdateValues.put("DEPOSIT_DATE", Long.valueOf(depositDate));
        }
    }

    /**
     * Getter for the read-only field 'get Message Duration'
     *
     * @return The 'Message Duration' corresponding to this instance
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Setter for the field 'Duration'
     *
     * @param duration The new 'Duration' for the current instance
     */
    public void setDuration(long duration) {
        if (duration != mDuration) {
            mDuration = duration;
            mUpdateValues.put("DURATION", Long.valueOf(duration));
        }
    }

    /**
     * Getter for the read-only field 'get Message File'
     *
     * @return The 'Message File' corresponding to this instance
     */
    public String getFile() {
        return mFile;
    }

    /**
     * Setter for the field 'File'
     *
     * @param file The new 'File' for the current instance
     */
    public void setFile(String file) {
        if (!file.equals(mFile)) {
            mFile = file;
            mUpdateValues.put("FILE", file);
        }
    }


    public String getText() {
        return mText;
    }

    public void setText(String text) {
        if (!text.equals(mText)) {
            mText = text;
            mUpdateValues.put("VTCTEXT", text);
        }
    }


    /**
     * Getter for the read-only field 'isV2TRequesting'
     *
     * @return The value of 'isV2TRequesting' field value for this 'message index'
     */
    public long isV2TRequesting() {
        return mV2TRequsting;
    }

    /**
     * Setter for V2TRequesting field
     *
     * @param isRequesting new value of 'isV2TRequesting' -> true : we are waiting for the response from the server; false : it's gone (new "trancription request" is now possible)
     */
    public void setV2TRequesting(long isRequesting) {
        if (isRequesting != mV2TRequsting) {
            mV2TRequsting = isRequesting;
            mUpdateValues.put("VTCREQUESTING", Long.valueOf(isRequesting));
        }
    }

    /**
     * Getter for the read-only field 'get Message Subject'
     *
     * @return The 'Message Subject' corresponding to this instance
     */
    public String getSubject() {
        return mSubject;
    }

    /**
     * Setter for the field 'Subject'
     *
     * @param subject The new 'Subject' for the current instance
     */
    public void setSubject(String subject) {
        if (!subject.equals(mSubject)) {
            mSubject = subject;
            mUpdateValues.put("SUBJECT", subject);
        }
    }


    /**
     * Getter for the read-only field 'get new LifeTime for a Message'
     *
     * @return The 'new LifeTime of a Message' corresponding to this instance
     */
    public long getNewLifeTime() {
        return mNewLifeTime;
    }

    /**
     * Setter for the field 'new LifeTime'
     *
     * @param newLifeTime The new 'LifeTime' corresponding to the current instance
     */
    public void setNewLifeTime(long newLifeTime) {
        if (newLifeTime != mNewLifeTime) {
            mNewLifeTime = newLifeTime;
            mUpdateValues.put("NEW_LIFETIME", Long.valueOf(newLifeTime));
        }
    }

    /**
     * Getter for the read-only field 'get Old LifeTime for a Message'
     *
     * @return The 'Old LifeTime of a Message' corresponding to this instance
     */
    public long getLifeTime() {
        return mLifeTime;
    }

    /**
     * Setter for the field 'Old LifeTime'
     *
     * @param lifeTime The new 'LifeTime' corresponding to the current instance
     */
    public void setLifeTime(long lifeTime) {
        if (lifeTime != mLifeTime) {
            mLifeTime = lifeTime;
            mUpdateValues.put("LIFETIME", Long.valueOf(lifeTime));
        }
    }


    public boolean hasExpired() {
        // Expired once the current time reaches the proper lifetime. With both lifetimes at 0, the
        // message always counts as expired.
        return (System.currentTimeMillis() >= getProperLifeTime());
    }

    public long getProperLifeTime() {
        // The old lifetime wins when it is non-zero, e.g. lifeTime 0 and newLifeTime 5000 give
        // 5000, while lifeTime 3000 gives 3000.
        return (0L == mLifeTime ? mNewLifeTime : mLifeTime);
    }

    /**
     * Getter for the read-only field 'get Status of Message'
     *
     * @return The 'Status of Message' corresponding to this instance
     */
    public Status getStatus() {
        return mStatus;
    }

    /**
     * Setter for the field 'Status'
     *
     * @param status The new 'Status' corresponding to the current instance
     */
    public void setStatus(Status status) {
        if (status != mStatus) {
            mStatus = status;
            // The status must be non-null when it differs, because value() is called on it.
            // setSynchronizationState has the same rule.
            mUpdateValues.put("STATUS", status.value());
        }
    }

    /**
     * Getter for the read-only field 'get Message Tag'
     *
     * @return The 'Message Tag' corresponding to this instance
     */
    public String getTag() {
        return mTag;
    }

    /**
     * Setter for the field 'Tag'
     *
     * @param tag The new 'Tag' corresponding to the current instance
     */
    public void setTag(String tag) {
        // Tags are compared by reference, so an equal but distinct string is still queued as a
        // change.
        if (tag != mTag) {
            mTag = tag;
            mUpdateValues.put("TAG", tag);
        }
    }

    /**
     * The possible states for a message wrt the synchronization conditions
     */
    public enum SyncState {
        /**
         * The message has been synchronized with the mail server
         */
        CLEAN,
        /**
         * The message has ***partially*** been synchronized
         */
        PARTIAL,
        /**
         * The message has been deleted from the client: the server
         * should also mimic this operation just before to consider
         * synchronization is over
         */
        DELETED;

        /**
         * Any out-of-range value, negative ones included, maps to CLEAN.
         */
        static SyncState fromInt(int value) {
            SyncState state;

            try {
                state = values()[value];
            } catch (ArrayIndexOutOfBoundsException e) {
                // That's some data corruption that occurred somehow
                state = CLEAN;
            }
            return state;
        }

        public Integer value() {
            return ordinal();
        }

        @Override
        public String toString() {
            // Gives the ordinal as text, e.g. DELETED gives "2".
            return String.valueOf(this.ordinal());
        }
    }

    /**
     * Getter for the read-only field 'get Status Of Synchronization'
     *
     * @return The 'Message Status Of Synchronization' corresponding to this instance
     */
    public SyncState getSynchronizationState() {
        return mSynchronizationState;
    }

    /**
     * Setter for the field 'Synchronization State'
     *
     * @param synchronizationState The new 'Synchronization State' corresponding to the current instance
     */
    public void setSynchronizationState(SyncState synchronizationState) {
        if (synchronizationState != mSynchronizationState) {
            mSynchronizationState = synchronizationState;
            mUpdateValues.put("SYNC", synchronizationState.value());
        }
    }

    /**
     * Convenience method to 'query' the ContactCache regarding Contact info
     * from the current Message 'sender'
     *
     * @return The 'ContactWrapper' corresponding to the 'sender' stored
     * within the ContactCache if any - 'null' otherwise
     */
    public ContactWrapper getCachedContactInfo() {
        return ContactCache.getInstance().getContact(mSender);
    }

    /**
     * Convenience method to 'query' the ContactCache regarding up to date
     * Contact info from the current Message 'sender'
     *
     * @return The 'ContactWrapper' corresponding to the 'sender' stored
     * within the ContactCache if any - 'null' otherwise
     */
    public ContactWrapper getFreshContactInfo() {
        return ContactCache.getInstance().getUpToDateContact(mSender);
    }

    /**
     * Convenience method to 'signal' the contact corresponding to
     * the current message 'sender' wrt the ContactCache
     */
    public void refreshContactInfo() {
        ContactCache.getInstance().refreshContact(mSender);
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("- key             = ").append(mKey)
                .append("- message id      = ").append(mMessageId)
                .append("- sender          = ").append(mSender)
                .append("- type            = ").append(mType)
                .append("- deposit date    = ").append(mDepositDate)
                .append("- duration        = ").append(mDuration)
                .append("- file            = ").append(mFile)
                .append("- text\t\t\t  = ").append(mText)
                .append("- subject         = ").append(mSubject)
                .append("- contact id      = ").append(mContactId)
                .append("- new lifetime    = ").append(mNewLifeTime)
                .append(" - lifetime        = ").append(mLifeTime)
                .append("- status          = ").append(mStatus)
                .append("- tag             = ").append(mTag)
                .append("- synchronization = ").append(mSynchronizationState);

        return builder.toString();
    }

    /**
     * Possible types for a VVM -- informations are stored as strings in VVMProvider
     */
    public enum Type {
        /**
         * Standard voice message
         */
        VOICE,
        /**
         * Message capturing call attempts from the end user
         */
        X_EMPTY_CALL_CAPTURE,
        /**
         * Infotainment voice message
         */
        X_VOICE_INFOTAINMENT;
        // Looked up by name through reflection
        private static final String VOICE_STR = "Voice-message";
        private static final int VOICE_TEXTID = R.string.message_type_voice;
        private static final int VOICE_FORMATTED_TEXTID = R.plurals.message_type_voice;
        private static final int VOICE_ICONID = R.drawable.message_type_voice_mail_icon;
        private static final String X_EMPTY_CALL_CAPTURE_STR = "X-empty-call-capture-message";
        private static final int X_EMPTY_CALL_CAPTURE_TEXTID = R.string.message_type_missed_call;
        private static final int X_EMPTY_CALL_CAPTURE_FORMATTED_TEXTID = R.plurals.message_type_missed_call;
        private static final int X_EMPTY_CALL_CAPTURE_ICONID = R.drawable.message_type_missed_call_icon;

        private static final String X_VOICE_INFOTAINMENT_STR = "X-voice-infotainment-message";
        private static final int X_VOICE_INFOTAINMENT_TEXTID = R.string.message_type_infotainment;
        private static final int X_VOICE_INFOTAINMENT_FORMATTED_TEXTID = R.plurals.message_type_infotainment;
        private static final int X_VOICE_INFOTAINMENT_ICONID = R.drawable.message_type_infotainment_icon;

        /**
         * Each constant's fields are found by appending these suffixes to its name, e.g.
         * VOICE_TEXTID. A new constant needs all four fields, or its getters return their
         * fallbacks.
         */
        private static final String STR_SUFFIX = "_STR";
        private static final String TEXTID_SUFFIX = "_TEXTID";
        private static final String FORMATTED_TEXTID_SUFFIX = "_FORMATTED_TEXTID";
        private static final String ICONID_SUFFIX = "_ICONID";

        /**
         * Specialized method for the 'typing' -- returns
         * 'VOICE' by default
         *
         * @param str The 'String' to get the corresponding 'Type' from
         * @return The 'Type' corresponding to the 'str'
         */
        static final Type getTypeFromString(String str) {
            // A null or unrecognised string leaves the default VOICE.
            Type type = VOICE;

            for (Type t : Type.values()) {
                if (t.toString().equalsIgnoreCase(str)) {
                    type = t;
                    break;
                }
            }
            return type;
        }

        @Override
        public String toString() {
            String str = "";

            try {
                // When the _STR field is missing, the label is "", and getTypeFromString can then
                // never match it.
                str = (String) Type.class.getDeclaredField(this.name() + STR_SUFFIX).get(null);
            } catch (Exception e) {
            }

            return str;
        }

        /**
         * Deduces the resource Id associated to the message type
         *
         * @return The resource Id's corresponding textual representation
         */
        public int getFormattedTextId() {
            // android.R.id.empty is the fallback whenever the reflective lookup fails. getTextId
            // and getIconId use the same fallback.
            int textId = android.R.id.empty;

            try {
                textId = (Integer) Type.class.getDeclaredField(this.name() + FORMATTED_TEXTID_SUFFIX).get(null);
            } catch (Exception e) {
            }

            return textId;
        }

        public int getTextId() {
            int textId = android.R.id.empty;

            try {
                textId = (Integer) Type.class.getDeclaredField(this.name() + TEXTID_SUFFIX).get(null);
            } catch (Exception e) {
            }

            return textId;
        }

        /**
         * Deduces the resource Id associated to the message type
         *
         * @return The resource Id's corresponding icon representation
         */
        public int getIconId() {
            int iconId = android.R.id.empty;

            try {
                iconId = (Integer) Type.class.getDeclaredField(this.name() + ICONID_SUFFIX).get(null);
            } catch (Exception e) {
            }

            return iconId;
        }
    }

    /**
     * The possible status for a message
     */
    public enum Status {
        /**
         * Message that has been read by the end user
         */
        READ,
        /**
         * Fresh message not read yet -- this is the default status
         */
        UNREAD;

        /**
         * Any out-of-range value, negative ones included, maps to UNREAD.
         */
        static Status fromInt(int status) {
            Status value;

            try {
                value = values()[status];
            } catch (ArrayIndexOutOfBoundsException exc) {
                value = UNREAD;
            }
            return value;
        }

        public Integer value() {
            return ordinal();
        }

        @Override
        public String toString() {
            // Gives the ordinal as text: READ is "0" and UNREAD is "1".
            return String.valueOf(this.value());
        }
    }
}
