/*
 * Keeps a local voicemail table, reached through a content provider, in step with the Inbox and
 * Trash folders of an IMAP mailbox, and runs a few single IMAP requests: password change, closeNUT
 * and transcription fetch. getInstance returns one shared instance and swaps in the caller's
 * context on every call; the DB, string and notification work all goes through that context.
 * synchronize is the main path. It starts ImapClient, fetches UID-keyed maps of both folders,
 * downloads unknown Inbox messages through addFullMessage, then reconciles read flags, deletions,
 * trash moves and favorite lifetimes, purges leftover partial rows, releases the client and
 * reports to the service. Partial rows written by addPartialMessage are either completed by a
 * matching full download or deleted at the end of a sync.
 */
package com.dormeren.vvmclient.android.service.imap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.service.notification.NewMessageNotification;
import com.dormeren.vvmclient.android.service.notification.PINCodeErrorNotification;
import com.dormeren.vvmclient.android.service.notification.QuotaNotification;
import com.dormeren.vvmclient.android.service.notification.V2TErrorNotivication;
import com.dormeren.vvmclient.android.service.status.WifiStatus;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.constant.BaseConstant;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.dataprovider.MessageDataProvider;
import com.dormeren.vvmclient.dataprovider.VVMProvider;
import com.sun.mail.imap.IMAPMessage;

import java.io.IOException;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataSource;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Singleton that ties the IMAP client helpers to the local message table; synchronize,
 * changePassword, closeNUT and getTranscription lock on the instance, so only one of them runs at
 * a time.
 */
public class MessageHandling {
	/**
	 * Service that receives sync start, end and error callbacks; captured in the constructor, and
	 * synchronize asks the application for it again when it is null.
	 */
	MainService mService = null;

	/**
	 * Created lazily under the lock of getInstance and never reset, so the lifetimes read in the
	 * constructor stay fixed for the life of the process.
	 */
	private static MessageHandling mInstance = null;

	private final static String TAG = Logger.getTagForClass(MessageHandling.class);

	/**
	 * Static and overwritten by each getInstance call, so every query, update and string lookup
	 * uses the context of the most recent caller.
	 */
	private static Context mContext = null;

	// Message life time on the voice mail center (computed from the delay in
	// days)
	private final long mUnreadLifetime;
	/**
	 * Unread lifetime is added to the sent date to give NEW_LIFETIME, while read lifetime is added
	 * to the moment the message becomes read to give LIFETIME.
	 */
	private final long mReadLifetime;

	/*
	 * Generate and return a single instance of this object. By default, this
	 * call is synchronous.
	 */
	public synchronized static MessageHandling getInstance(Context context) {
		// Only the first call builds the instance; later calls skip the constructor and its
		// configuration parsing.
		if (mInstance == null) {
			mInstance = new MessageHandling();
		}

		// Assigned on every call, even when the instance already existed, because the DB and
		// resource calls read this static field rather than a context held per instance.
		mContext = context;

		return mInstance;
	}
	
	private MessageHandling(){
		mService=VVMApplication.getService();
		// The parameter is a whole number of days turned into milliseconds; for example "30"
		// becomes 30 × 86,400,000 = 2,592,000,000. A value parseLong cannot read makes it throw,
		// which aborts the constructor and so the first getInstance call.
		mUnreadLifetime = Long.parseLong(VVMApplication.getServiceConfiguration().getParameter("unread_message_lifetime")) * DateUtils.DAY_IN_MILLIS;
		mReadLifetime = Long.parseLong(VVMApplication.getServiceConfiguration().getParameter("read_message_lifetime")) * DateUtils.DAY_IN_MILLIS;
		Logger.i("Message|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Unread Life Time =" + mUnreadLifetime + " ReadLifetime =" + mReadLifetime);
		WifiStatus.get().checkDisableWifi();
	}

	/*****************************************
	 * 
	 * Database functions
	 * 
	 *****************************************/
	/**
	 * Add partial message to database.
	 * 
	 * @param sender
	 *            The message sender
	 * @param duration
	 *            The message duration
	 * @return true if adding in DB succeeds
	 */
	public boolean addPartialMessage(String sender, int duration) {
		// A storage check guards the insert; only a full storage state blocks it, and an
		// IllegalArgumentException from the check is treated as failure.
		try {
			int storage_status = VVMApplication.checkStorage();
			// Other non-OK storage states fall through and still insert the row.
			if (BaseConstant.STORAGE_ERROR_FULL == storage_status) {
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Storage is full. Stop add partial message.");
				return false;
			}
		} catch (IllegalArgumentException e) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|IllegalArgumentException in addPartialMessage");
			return false;
		}
		// A partial row has no UID or MESSAGE_ID, only sender, duration and the PARTIAL sync
		// state; addFullMessage later fills it by matching on sender, and synchronize deletes any
		// partial row still left at the end of a run.
		ContentValues values = new ContentValues();

		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Add New message to database: sender =" + sender + ",duration =" + duration);
		values.put("SENDER", sender);
		values.put("DURATION", duration);
		values.put("SYNC", Message.SyncState.PARTIAL.value());

		// insert returns a Uri for the new row; null is read as a failed insert.
		return mContext.getContentResolver().insert(DB.Messages.CONTENT_URI, values) != null;
	}

	/**
	 * Add full message information to database.
	 * 
	 * @param messageUID
	 *            The message UID on the server
	 * @return true if adding in DB succeeds
	 */
	private boolean addFullMessage(long messageUID) {
		// Downloads one message by UID and builds two value sets: a full row, and a text-only set.
		// If a row with the same MESSAGE_ID exists, only the text-only set is applied to it.
		// Otherwise the full row updates the first partial row with the same sender, or is
		// inserted as a new row. Returns false on download, parse or file-storage failure, and
		// synchronize uses that result to decide whether to retry or abort.
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Add the message to database");
		MimeMessage mMimeMsg = null;
		try {
			// Without the MIME message nothing is written, so the caller sees a failed addition.
			mMimeMsg = IMAPClientMessages.getMessage(messageUID);
		} catch (MessagingException me) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|" + "Download new message failed: " + me.getLocalizedMessage());
			return false;
		}

		ContentValues values = new ContentValues();
		// Holds only the UID and transcription text, so an existing row keyed by MESSAGE_ID keeps
		// its status, tag, file and lifetimes when it is updated.
		ContentValues valuesForText = new ContentValues();
		Cursor cursor;
		try {
			values.put("MESSAGE_UID", messageUID);
			valuesForText.put("MESSAGE_UID", messageUID);
			String message_id = mMimeMsg.getMessageID();
			values.put("MESSAGE_ID", message_id);
			String from;
			// Without a From header the sender is a localized anonymous label; otherwise it is
			// everything before the first '@' in the string form of the first From address. For
			// example "12345@host" gives "12345". This value is also the key used below to find a
			// matching partial row.
			if (mMimeMsg.getFrom() == null) {
				from = mContext.getString(R.string.operator_anonymous_sender);
			} else {
				from = mMimeMsg.getFrom()[0].toString().split("@")[0];
			}
			values.put("SENDER", from);
			if (mMimeMsg.getFrom() != null) {
				Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|" + "Raw from in MimeMessage:" + mMimeMsg.getFrom()[0].toString());
			} else {
				Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|" + "Raw sender in MimeMessage = null");
			}
			// The sent date in epoch milliseconds is used both as the deposit date and as the base
			// of NEW_LIFETIME below.
			values.put("DEPOSIT_DATE", mMimeMsg.getSentDate().getTime());
			values.put("SUBJECT", mMimeMsg.getSubject());
			// The server SEEN flag decides the local status here and whether LIFETIME is set
			// further down.
			boolean read = mMimeMsg.isSet(Flags.Flag.SEEN);
			values.put("STATUS", read ? Message.Status.READ.value() : Message.Status.UNREAD.value());
			values.put("TYPE", mMimeMsg.getHeader("Message-Context", null));
			String content_duration = mMimeMsg.getHeader("Content-Duration", null);
			// getHeader with a null delimiter returns only the first Content-Duration value; an
			// absent header stores 0, otherwise the text is parsed as an int.
			values.put("DURATION", content_duration == null ? 0 : Integer.valueOf(content_duration));
			// The tag is cleared, so a partial row completed by this update is neither a favorite
			// nor in trash.
			values.put("TAG", (String) null);
			values.put("SYNC", Message.SyncState.CLEAN.value());
			// Parsing fails with an exception on a malformed content type
			new ContentType(mMimeMsg.getContentType());
			// Only multipart bodies are scanned for audio and text parts; a single-part message is
			// stored with no FILE and no VTCTEXT.
			if (mMimeMsg.isMimeType("multipart/*")) {
				String disposition;
				try {
					// The body is buffered into memory and re-parsed as a multipart, so its parts
					// can be walked by index.
					DataSource source = new ByteArrayDataSource(mMimeMsg.getInputStream(), "multipart/*");

					Multipart mp = new MimeMultipart(source);
					// Each part is checked on its own. Every attachment or inline part is written
					// to storage and replaces FILE, so when several such parts exist the last
					// one's path is kept.
					for (int i = 0; i < mp.getCount(); i++) {
						Part part = mp.getBodyPart(i);
						// The first value of this part header marks a transcription part when it
						// equals "text", ignoring case.
						String[] dataType = part.getHeader("X-SwVvmg-Part-Type");
						if ((disposition = part.getDisposition()) != null) {
							if ((disposition.equals(Part.ATTACHMENT)) || (disposition.equals(Part.INLINE))) {
								Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Found message part for message-ID " + mMimeMsg.getMessageID() + ", filename: "
										+ part.getFileName());
								// The file is keyed by the message ID and the part's file name; an
								// empty returned path aborts the whole addition before any DB
								// write.
								String msgPath = VVMProvider.storeMessageFile(mMimeMsg.getMessageID(), part.getFileName(), part.getInputStream());
								if (StringUtil.isEmpty(msgPath)) {
									Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|External storage problem for new message " + mMimeMsg.getMessageID());
									return false;
								} else {
									values.put("FILE", msgPath);
								}
							}
						}
						// Transcription text is copied only when the configuration enables text
						// display or text on user demand; it goes into both value sets so that
						// either the insert path or the update path stores it.
						if (VVMApplication.getConfiguration().isDisplayTextMessage() || VVMApplication.getConfiguration().isUserDemandTextMessages()) {

							if (dataType != null && dataType.length > 0 && "text".equalsIgnoreCase(dataType[0])) {
								if (part.getContent() != null) {
									values.put("VTCTEXT", part.getContent().toString());
									valuesForText.put("VTCTEXT", part.getContent().toString());
								}
							}
						}
					}
				} catch (IOException ioe) {
					Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|I/O exception on new message: " + ioe.getLocalizedMessage());
					// Not stored as synced without its audio file: the next sync downloads it again.
					if (!values.containsKey("FILE")) {
						return false;
					}
				}
			}

			// For example a message sent at time T with a 30-day unread lifetime gets NEW_LIFETIME
			// = T + 2,592,000,000.
			long msgTime = mMimeMsg.getSentDate().getTime();
			values.put("NEW_LIFETIME", (msgTime + mUnreadLifetime));
			// Unread messages get LIFETIME 0; read ones expire a read lifetime after now, because
			// they are already read at download time.
			values.put("LIFETIME", read ? System.currentTimeMillis() + mReadLifetime : 0x0L);

			// The first lookup is by MESSAGE_ID, so the same message fetched again under another
			// UID updates the existing row instead of creating a duplicate.
			cursor = mContext.getContentResolver().query(DB.Messages.CONTENT_URI, new String[] { "_id" }, "MESSAGE_ID=?", new String[] { String.valueOf(message_id) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				// We already have that message in our DB (maybe we got the
				// message from SYNC before). We just update now the existing
				// entry with information from the full message.
				cursor.close();
				Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Updating the text message for the message with ID: " + message_id);
				// Succeeds when at least one row with that MESSAGE_ID was updated; the full value
				// set is not applied on this path.
				return mContext.getContentResolver().update(DB.Messages.CONTENT_URI, valuesForText, "MESSAGE_ID=?", new String[] { String.valueOf(message_id) }) > 0;
			}
			if (cursor != null) {
				cursor.close();
			}
			// Try to find a partial message matching sender
			cursor = mContext.getContentResolver().query(DB.Messages.CONTENT_URI, new String[] { "_id" },
					"SENDER=? AND SYNC=\"" + Message.SyncState.PARTIAL.value() + "\"", new String[] { from }, null);
		} catch (MessagingException me) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Getting new message information failed: " + me.getLocalizedMessage());
			return false;
		}
		boolean updated;
		// Only the first partial row with this sender is completed; any other partial rows from
		// the same sender stay until the end-of-sync purge.
		if (cursor != null && cursor.moveToFirst()) {
			// We found a partial message matching from the SYNC
			// Get the internal ID in database of this entry
			long msgId = cursor.getLong(cursor.getColumnIndex("_id"));
			cursor.close();
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Updating new message added from SYNC, internal ID: " + msgId);
			// The update targets the row by its internal _id, so the row keeps its _id while
			// gaining the UID, file and lifetimes.
			updated = mContext.getContentResolver().update(DB.Messages.CONTENT_URI, values, "_id=" + msgId, null) > 0;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|" + "Adding new message not received from SYNC");
			// Insertion goes through MessageDataProvider instead of the resolver directly; a
			// non-null result counts as success.
			updated = (MessageDataProvider.getInstance(mContext).addFullMessageVvmc(values) != null);
		}
		return updated;
	}

	/**
	 * Update flag of a message on the host
	 * 
	 * @param messageUID
	 * @param doesRead
	 * @param doesDelete
	 * @return True if the flag update succeeded otherwise false
	 */
	private boolean modifyFlags(long messageUID, boolean doesRead, boolean doesDelete) {
		// Sends the read and delete flags for one UID; any MessagingException is logged and turned
		// into false. The result is not checked where synchronize calls the wrappers below.
		boolean result = false;
		try {
			IMAPClientMessages.modifyFlags(messageUID, doesRead, doesDelete);
			result = true;
		} catch (MessagingException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Modifying message failed, " + e.getLocalizedMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Mark a message as read on the host
	 * 
	 * @param messageUID
	 * @return True if the flag update succeeded otherwise false
	 */
	private boolean markAsRead(long messageUID) {
		// Sets only the read flag on the server copy.
		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Mark as read for message with UID =" + messageUID);
		return modifyFlags(messageUID, true, false);
	}

	/**
	 * Mark a message as deleted on the host
	 * 
	 * @param messageUID
	 * @return True if deletion succeed otherwise false
	 */
	private boolean deleteServerMessage(long messageUID) {
		// Sets only the delete flag on the server copy.
		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|deleting server message, id " + messageUID);
		return modifyFlags(messageUID, false, true);
	}

	/**
	 * Delete a message locally in database
	 * 
	 * @param messageUID
	 * @param messageFile
	 * @return True if deletion succeed otherwise false
	 */
	private boolean deleteLocalMessage(long messageUID, String messageFile) {
		// Removes the stored audio file and then the row with this UID. It succeeds only when
		// exactly one row was deleted.
		boolean result = false;
		// When storage is not OK, neither the file nor the row is touched, so a row in DELETED
		// state is found again by the next sync.
		if (VVMApplication.checkStorage() != BaseConstant.STORAGE_OK) {
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Device_Info|storage is not ok");
		} else {
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|deleting local message, id " + messageUID);
			VVMProvider.deleteStorageFile(messageFile);
			result = mContext.getContentResolver().delete(DB.Messages.CONTENT_URI, "MESSAGE_UID" + " = " + "\"" + messageUID + "\"", null) == 1;
		}
		return result;
	}

	/**
	 * Update favorite message lifetime
	 * 
	 * @param messageUID
	 * @return True if update succeed otherwise false
	 */
	private boolean updateFavoriteMsgLifetime(long messageUID) {
		// Zeroes both lifetimes of the first row with this UID. synchronize calls it for favorites
		// that are no longer in the server Inbox, so they stay in the local table instead of being
		// deleted.
		boolean result = false;
		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|updating local favorite message, id " + messageUID);
		Cursor cursor = mContext.getContentResolver().query(DB.Messages.CONTENT_URI, new String[] { "_id" }, "MESSAGE_UID=\"" + messageUID + "\"", null, null);

		// No matching row leaves the result false and makes no update.
		if (cursor != null && cursor.getCount() >= 1) {
			cursor.moveToFirst();
			String msg_id = cursor.getString(cursor.getColumnIndex("_id"));

			cursor.close();

			ContentValues values = new ContentValues();
			// new Date(0) is the epoch, so both lifetime columns become 0.
			long oldDate = (new Date(0)).getTime();
			values.put("_id", msg_id);
			values.put("LIFETIME", oldDate);
			values.put("NEW_LIFETIME", oldDate);
			result = mContext.getContentResolver().update(DB.Messages.CONTENT_URI, values, "_id=\"" + msg_id + "\"", null) > 0;
		}
		return result;
	}

	/**
	 * Move message to trash folder
	 * 
	 * @param messageUID
	 * @return New message UID
	 */
	private long moveToTrash(long messageUID) {
		// Returns the UID assigned by the move into Trash; on failure the original UID is
		// returned, and callers compare the two values to learn whether the move happened.
		long newUID = messageUID;
		try {
			newUID = IMAPClientMessages.moveMessage(messageUID, "Inbox", "Trash");
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Moving message from inbox to trash with UID =" + messageUID);
		} catch (MessagingException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Moving message from inbox to trash failed, " + e.getLocalizedMessage());
		}
		return newUID;
	}

	/**
	 * Remove message from trash folder
	 * 
	 * @param messageUID
	 * @return New message UID
	 */
	private long removeFromTrash(long messageUID) {
		// Mirror of moveToTrash, moving from Trash back to Inbox, with the same rule that an
		// unchanged UID signals no move.
		long newUID = messageUID;
		try {
			newUID = IMAPClientMessages.moveMessage(messageUID, "Trash", "Inbox");
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Moving message from trash to inbox with UID =" + messageUID);
		} catch (MessagingException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Failed to Move message from trash to inbox, " + e.getLocalizedMessage());
		}
		return newUID;
	}

	/*****************************************
	 * 
	 * Message handling functions
	 * 
	 *****************************************/

	/**
	 * Run an IMAP synchronization between the server Inbox/Trash folders and
	 * the local message database.
	 * 
	 * @return the number of new remote messages, or -1 on failure
	 */
	public synchronized int synchronize() {
		// Counts Inbox UIDs not known locally, and is the value returned on success. localMsgs is
		// not refreshed between the two download rounds, so a message handled in round one is
		// visited again in round two and counted again.
		int return_msgs = 0;
		String[] msgProjection = new String[] { "_id", "MESSAGE_UID", "MESSAGE_ID", "SYNC",
				"TAG", "STATUS", "FILE" };
		// Remote maps are keyed by UID so that each local UID can be looked up directly in Inbox
		// or Trash.
		HashMap<Long, IMAPMessage> remoteMsgs = new HashMap<Long, IMAPMessage>();
		HashMap<Long, IMAPMessage> remoteTrashMsgs = new HashMap<Long, IMAPMessage>();
		HashMap<Long, Integer> localMsgs = new HashMap<Long, Integer>();
		ContentResolver cresolver = mContext.getContentResolver();
		// Counts local changes caused by server state (newly read, vanished, leftover partial
		// rows); any positive value raises one notification at the end.
		int remote_modified_msgs = 0;

		// Up to five immediate attempts, with no delay, to get the service from the application
		// before giving up with -1.
		int loop_num = 5;
		while (mService == null && loop_num > 0) {
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|mService becomes null, get it again." + loop_num);
			mService = VVMApplication.getService();
			loop_num--;
		}
		if (mService == null) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, get service failed");
			return_msgs = -1;
		} else {
			// From here every exit path calls onSyncEnd. The storage-abort and round-two-failure
			// paths skip onError.
			mService.onSyncStart();
			Cursor cursor = null;
			if (!ImapClient.start()) {
				Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, client could not start");
				mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
				mService.onSyncEnd();
				return_msgs = -1;
			} else {
				try {
					// Both folders are fetched before local rows are read; every later pass
					// compares against these snapshots.
					remoteMsgs = IMAPClientMessages.getMessages("Inbox");
					remoteTrashMsgs = IMAPClientMessages.getMessages("Trash");
				} catch (MessagingException e) {
					ImapClient.release();
					Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP synchronize failed, getting remote messages: " + e.getLocalizedMessage());
					mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
					mService.onSyncEnd();
					return -1;
				}
				// Iterate through local messages to get their UID
				cursor = cresolver.query(DB.Messages.CONTENT_URI, msgProjection, null, null, null);
				// localMsgs maps each row's UID to its STATUS; rows sharing a UID keep the status
				// of the last row read.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						localMsgs.put(cursor.getLong(cursor.getColumnIndex("MESSAGE_UID")), cursor.getInt(cursor.getColumnIndex("STATUS")));
					}
					cursor.close();
					// Check existence of new remote messages
					boolean first_failed = false;
					// Round one: download every Inbox UID missing locally, stopping at the first
					// failure.
					for (Map.Entry<Long, IMAPMessage> remoteMsg : remoteMsgs.entrySet()) {
						// If the message is not referenced locally, add it
						if (!localMsgs.containsKey(remoteMsg.getKey())) {
							return_msgs++;
							if (!addFullMessage(remoteMsg.getKey())) {
								// A failure while storage is not OK aborts the whole sync, since
								// retrying would hit the same storage state.
								if (VVMApplication.checkStorage() != BaseConstant.STORAGE_OK) {
									ImapClient.release();
									Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, locally adding new message (round 1) " + remoteMsg.getKey());
									mService.onSyncEnd();
									return -1;
								}
								// Once a message addition failed, stop here
								// and retry with freshly fetched remote messages
								first_failed = true;
								break;
							}
						}
					}
					// Round two runs only after a non-storage failure. It refetches both folders
					// and retries all missing UIDs, and this time any failure aborts with -1.
					if (first_failed) {
						try {
							remoteMsgs = IMAPClientMessages.getMessages("Inbox");
							remoteTrashMsgs = IMAPClientMessages.getMessages("Trash");
						} catch (MessagingException e) {
							ImapClient.release();
							if (Application.DEBUG) {
								Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP synchronize failed, locally adding new message : " + e.getLocalizedMessage());
							}
							mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
							mService.onSyncEnd();
							return -1;
						}
						// Check existence of new remote messages
						for (Map.Entry<Long, IMAPMessage> remoteMsg : remoteMsgs.entrySet()) {
							// If the message is not referenced locally, add it
							if (!localMsgs.containsKey(remoteMsg.getKey())) {
								return_msgs++;
								if (!addFullMessage(remoteMsg.getKey())) {
									// Once a message addition failed, get out
									// here
									ImapClient.release();
									Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, locally adding new message (round 2) " + remoteMsg.getKey());
									mService.onSyncEnd();
									return -1;
								}
							}
						}
					}

					// Check read flags on remote messages: mark as read on the
					// server the messages still unseen there whose local
					// status is 0
					for (Map.Entry<Long, IMAPMessage> remoteMsg : remoteMsgs.entrySet()) {
						try {
							// Mark read on the server, and start the read lifetime locally. For
							// example a 7-day read lifetime sets LIFETIME to now + 604,800,000.
							if (!remoteMsg.getValue().isSet(Flags.Flag.SEEN) && localMsgs.containsKey(remoteMsg.getKey()) && localMsgs.get(remoteMsg.getKey()).intValue() == 0) {
								markAsRead(remoteMsg.getKey());
								ContentValues values = new ContentValues();
								values.put("LIFETIME", System.currentTimeMillis() + mReadLifetime);
								mContext.getContentResolver().update(DB.Messages.CONTENT_URI, values, "MESSAGE_UID" + "=\"" + remoteMsg.getKey() + "\"", null);
							}
						} catch (MessagingException e) {
							ImapClient.release();
							Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, marking message " + remoteMsg.getKey() + " as read : "
									+ e.getLocalizedMessage());
							mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
							mService.onSyncEnd();
							return -1;
						}
					}

					// Check new read flags on local messages
					cursor = cresolver.query(DB.Messages.CONTENT_URI, msgProjection, "STATUS" + "=\"" + Message.Status.UNREAD.value() + "\"", null, null);
					// Each local pass aborts the whole sync when its query returns no cursor.
					if (cursor == null) {
						ImapClient.release();
						Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, getting local messages");
						mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
						mService.onSyncEnd();
						return -1;
					}

					// Local rows still unread whose Inbox copy is SEEN are switched to READ, given
					// a read lifetime from now, and counted as remotely modified.
					while (cursor.moveToNext()) {
						long target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));
						try {
							IMAPMessage mRemoteMsg = remoteMsgs.get(target_messageUID);
							if (mRemoteMsg != null && true == mRemoteMsg.isSet(Flags.Flag.SEEN)) {
								remote_modified_msgs++;
								Message localMsg = Message.fromCursor(cursor);
								localMsg.setStatus(Message.Status.READ);
								localMsg.setLifeTime(System.currentTimeMillis() + mReadLifetime);
								localMsg.updateInStorage();
							}
						} catch (MessagingException e) {
							ImapClient.release();
							Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, checking message " + target_messageUID + " read status : "
									+ e.getLocalizedMessage());
							mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
							mService.onSyncEnd();
							return -1;
						}
					}
					cursor.close();

					// Check deleted messages
					cursor = cresolver.query(DB.Messages.CONTENT_URI, msgProjection, "SYNC" + "=\"" + Message.SyncState.DELETED.value() + "\"", null, null);
					if (cursor == null) {
						ImapClient.release();
						Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, getting local messages");
						mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
						mService.onSyncEnd();
						return -1;
					}
					// Rows marked DELETED locally are removed from the table and flagged deleted
					// on the server, and their UIDs are dropped from remoteMsgs. Later passes
					// therefore treat them as gone from the Inbox. The results of both delete
					// calls are ignored.
					while (cursor.moveToNext()) {
						long target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));
						deleteLocalMessage(target_messageUID, cursor.getString(cursor.getColumnIndex("FILE")));
						deleteServerMessage(target_messageUID);
						// Targeted message has been deleted on server
						remoteMsgs.remove(target_messageUID);
					}
					cursor.close();

					// Check deleted and removed from trash messages
					cursor = cresolver.query(DB.Messages.CONTENT_URI, msgProjection, "TAG" + "<>? OR " + "TAG" + " IS NULL", new String[] { "favorites" },
							null);
					if (cursor == null) {
						ImapClient.release();
						Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, getting local messages");
						mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
						mService.onSyncEnd();
						return -1;
					}
					// Non-favorite rows whose UID is absent from the Inbox snapshot are either
					// back in the Inbox via Trash, or treated as deleted on the server. A UID of 0
					// is skipped.
					while (cursor.moveToNext()) {
						long target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));

						if ((target_messageUID != 0) && !remoteMsgs.containsKey(target_messageUID)) {
							// The message sits in the server Trash. If the local tag is "trash"
							// the placement already matches; otherwise the user has not trashed
							// it, so it is moved back to the Inbox.
							if (remoteTrashMsgs.containsKey(target_messageUID)) {
								// The targeted message is in the server trash
								String tag = cursor.getString(cursor.getColumnIndex("TAG"));
								if (tag != null && tag.equalsIgnoreCase("trash")) {
									continue;
								}
								// An unchanged UID means the move did not happen, so the row is
								// left as is.
								long newUID = removeFromTrash(target_messageUID);
								if (newUID != target_messageUID) {
									Message localMsg = Message.fromCursor(cursor);
									localMsg.setMessageUId(newUID);
									localMsg.updateInStorage();
									try {
										IMAPMessage mRemoteMsg = remoteTrashMsgs.get(target_messageUID);
										// The read state known locally is pushed to the new server
										// copy when the Trash copy was still unseen, and the read
										// lifetime starts now.
										if (mRemoteMsg != null && !mRemoteMsg.isSet(Flags.Flag.SEEN) && localMsg.getStatus() == Message.Status.READ) {
											markAsRead(newUID);
											localMsg.setLifeTime(System.currentTimeMillis() + mReadLifetime);
											localMsg.updateInStorage();
										}
									} catch (MessagingException e) {
										ImapClient.release();
										Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, marking message " + newUID
												+ " as read : " + e.getLocalizedMessage());
										mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
										mService.onSyncEnd();
										return -1;
									}
								}
								continue;
							} else {
								// The targeted message has been deleted on
								// server
								remote_modified_msgs++;
								// The message is in neither folder, so the local row and file are
								// removed.
								deleteLocalMessage(target_messageUID, cursor.getString(cursor.getColumnIndex("FILE")));
							}
						}
					}
					cursor.close();
					// favorite
					cursor = cresolver.query(DB.Messages.CONTENT_URI, msgProjection,
							"TAG" + "=? AND (" + "LIFETIME" + "<? OR " + "NEW_LIFETIME" + "<?)",
							new String[] { "favorites", String.valueOf(System.currentTimeMillis()), String.valueOf(System.currentTimeMillis()) }, null);
					// Favorites whose LIFETIME or NEW_LIFETIME is already past; unread favorites
					// always match because their LIFETIME is 0.
					if (cursor == null) {
						ImapClient.release();
						Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, getting local favorite messages");
						mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
						mService.onSyncEnd();
						return -1;
					}
					while (cursor.moveToNext()) {
						// The targeted message has been expired on server
						long target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));
						// Only favorites that vanished from the server Inbox get their lifetimes
						// zeroed; favorites still on the server are left alone.
						if ((target_messageUID != 0) && !remoteMsgs.containsKey(target_messageUID)) {
							updateFavoriteMsgLifetime(target_messageUID);
						}
					}
					cursor.close();

					// Check trash folder
					cursor = cresolver.query(DB.Messages.CONTENT_URI, msgProjection, "TAG" + "=\"" + "trash" + "\"", null, null);
					// Rows tagged "trash" locally are checked against the server so that the trash
					// action reaches the mailbox.
					if (cursor == null) {
						ImapClient.release();
						Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, getting local messages");
						mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
						mService.onSyncEnd();
						return -1;
					}
					while (cursor.moveToNext()) {
						// Locally trashed message still in the server inbox
						long target_messageUID = cursor.getLong(cursor.getColumnIndex("MESSAGE_UID"));
						if (target_messageUID != 0) {
							// A row is moved only when its UID is in the Inbox snapshot and not in
							// the Trash snapshot; a changed UID from the move is written back to
							// the row.
							if (remoteMsgs.containsKey(target_messageUID)) {
								if (!remoteTrashMsgs.containsKey(target_messageUID)) {
									long newUID = moveToTrash(target_messageUID);
									if (newUID != target_messageUID) {
										Message localMsg = Message.fromCursor(cursor);
										localMsg.setMessageUId(newUID);
										localMsg.updateInStorage();
									}
								}
							}
						}
					}

					cursor.close();
					// Remove partial messages
					int leftover_msgs = cresolver.delete(DB.Messages.CONTENT_URI, "SYNC" + "=\"" + Message.SyncState.PARTIAL.value() + "\"", null);
					// Partial rows never completed during this run are deleted, and the delete
					// count adds to the modified total.
					if (leftover_msgs > 0) {
						remote_modified_msgs += leftover_msgs;
					}
					Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Partial messages remaining after sync (now removed): " + leftover_msgs);
					if (remote_modified_msgs > 0) {
						new NewMessageNotification().newRemotelyModifiedMessages();
					}
					// Quota is checked only when new messages were counted. If the check throws,
					// usage stays 0, which cancels the quota notification unless the threshold is
					// 0 or below.
					if (return_msgs > 0) {
						float q_usage = 0;
						try {
							q_usage = ImapClient.checkQuotaUsage();
						} catch (MessagingException e) {
							Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, checking quota:" + e.getLocalizedMessage());
						}
						Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP current quota: " + q_usage);
						// For example a threshold of 0.9 shows the quota notification at usage
						// 0.95 and cancels it at 0.5.
						if (q_usage >= Float.valueOf(VVMApplication.getServiceConfiguration().getParameter("quota_threshold"))) {
							new QuotaNotification().displayNotification();
						} else {
							new QuotaNotification().cancelQuotaNotification();
						}
					}
					// The client is released before onSyncEnd, matching the order used on the
					// error paths.
					ImapClient.release();
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize run completed");
					mService.onSyncEnd();
				} else {
					// Reached when the first query of local rows returns no cursor.
					ImapClient.release();
					Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|IMAP synchronize failed, getting local messages");
					mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_sync)));
					mService.onSyncEnd();
					return -1;
				}
			}
		}
		// Either -1 from a failure before the client started, or the count of new Inbox messages.
		return return_msgs;
	}

	public synchronized boolean changePassword(String oldpwd, String newpwd) {
		// Returns true only when the server accepted the change; a failed start or a
		// MessagingException shows the PIN error notification and returns false.
		boolean result = false;
		// The client is released in finally only on the branch where start succeeded.
		if (!ImapClient.start()) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Change password failed, client could not start");
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Notification Pin code Error must be displayed");
			new PINCodeErrorNotification().displayNotification();
		} else {
			try {
				ImapClient.changePassword(oldpwd, newpwd);
				result = true;
			} catch (MessagingException e) {
				Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Change password failed, " + e.getLocalizedMessage());
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "NOTIFICATION|Notification Pin code Error change password Error must be displayed");
				new PINCodeErrorNotification().displayNotification();
			} finally {
				ImapClient.release();
			}
		}
		return result;
	}

	public synchronized boolean closeNUT() {
		// On a failed start the error goes to mService, which this method uses as it stands
		// without the null retry done in synchronize.
		boolean result = false;
		if (!ImapClient.start()) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Close NUT failed, client could not start");
			mService.onError(mContext.getString(R.string.service_error_network, mContext.getString(R.string.service_error_in_closenut)));
		} else {
			try {
				// The boolean comes straight from ImapClient.closeNUT, and the finally block
				// releases the client whatever it returns or throws.
				result = ImapClient.closeNUT();
			} finally {
				ImapClient.release();
			}
		}
		return result;
	}

	public synchronized boolean getTranscription(long uid) {
		// Success means getTranscriptionText completed without a MessagingException; any failure,
		// including a failed client start, shows the transcription error notification.
		boolean result = false;
		if (!ImapClient.start()) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Get transcription failed, client could not start");
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|V2T Notification Error must be displayed");
			new V2TErrorNotivication().displayNotification();
		} else {
			try {
				// Request for the transcription of the message with this UID on the server.
				IMAPClientMessages.getTranscriptionText(uid);
				result = true;
			} catch (MessagingException e) {
				Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Get transcription failed, " + e.getLocalizedMessage());
				new V2TErrorNotivication().displayNotification();
			} finally {
				ImapClient.release();
			}
		}
		return result;
	}
}
