/*
 * Reads and changes messages in IMAP folders, mainly Inbox and Trash. It lists a folder's messages
 * by UID, downloads one message, sets read and deleted flags, moves a message between folders, and
 * asks the server for a transcription. Each public method is static and synchronized on this
 * class, opens a folder from the store inherited through ImapClient, and closes it before
 * returning. getMessage, modifyFlags and getTranscriptionText look in Inbox first and switch to
 * Trash when the UID is not there. Before getMessages lists a folder, it runs checkUIDValidity,
 * which rewrites the UIDs stored in the local database whenever the server's UIDVALIDITY changed,
 * so stored UIDs keep matching server UIDs.
 */
package com.dormeren.vvmclient.android.service.imap;

import android.content.ContentValues;
import android.database.Cursor;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.dataprovider.MessageDataProvider;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.util.HashMap;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeMessage;
import javax.mail.search.MessageIDTerm;

/**
 * Has no instance state; all methods are static and share the store reached through ImapClient.
 */
public class IMAPClientMessages extends ImapClient {
    private static final String TAG = Logger.getTagForClass(IMAPClientMessages.class);
    /**
     * Default folder for getMessage, modifyFlags and getTranscriptionText; Trash is their
     * fallback.
     */
    public static final String MESSAGES_FOLDER = "Inbox";
    public static final String TRASH_FOLDER = "Trash";

    /**
     * Texts of the MessagingException thrown when a folder reports it is not open after open().
     */
    private static final String MESSAGES_FOLDER_EXCEPTION = "Folder Inbox not opened";
    private static final String TRASH_FOLDER_EXCEPTION = "Folder Trash not opened";

    /**
     Fetch the flags and UIDs of all messages in the given folder, keyed by UID.
     Stored UIDs are remapped first if the folder's UIDVALIDITY changed.
     */
    public static synchronized HashMap<Long, IMAPMessage> getMessages(String name) throws MessagingException {
        // The folder is chosen by the caller's name; it is opened read-only because listing
        // changes no flags.
        IMAPFolder folder = (IMAPFolder) store.getFolder(name);
        folder.open(Folder.READ_ONLY);
        if (folder.isOpen() == false) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Error when we try to get All Messages");
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }
        // Runs before the listing so that UIDs in the local database are updated first. It
        // compares against the single stored inbox_uidvalidity value, whatever folder name was
        // passed.
        checkUIDValidity(folder);

        // The fetch below loads flags and UIDs for all messages in one batch, so getUID in the
        // loop uses prefetched values.
        Message[] messages = folder.getMessages();

        // Fetching flags and UIDs
        FetchProfile fp = new FetchProfile();
        fp.add(IMAPFolder.FetchProfileItem.FLAGS);
        fp.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(messages, fp);

        HashMap<Long, IMAPMessage> remoteMsgs;
        remoteMsgs = new HashMap<Long, IMAPMessage>();
        long uid;
        // UIDs are unique per folder, so each message gets its own key; an empty folder yields an
        // empty map.
        for (Message msg : messages) {
            uid = folder.getUID(msg);
            remoteMsgs.put(uid, (IMAPMessage) msg);
        }

        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "IMAP|Number of messages received from Server =" + remoteMsgs.size());
        folder.close(false);
        return remoteMsgs;
    }

    /**
     * A UIDVALIDITY change means the server's old UIDs are no longer valid. Stored messages are
     * found again by their Message-ID header, and the new UIDs are written to the database.
     */
    private static void checkUIDValidity(IMAPFolder folder)
            throws MessagingException {
        // On a UIDVALIDITY change, look up stored messages by Message-ID and store their new UIDs
        long oldValidity = VVMApplication.getServiceConfiguration().getIntParameter("inbox_uidvalidity");
        long newValidity = folder.getUIDValidity();

        if (oldValidity != newValidity) {
            if (oldValidity == 0) {
                VVMApplication.getServiceConfiguration().setIntParameter("inbox_uidvalidity",
                        (int) newValidity);
            } else {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "IMAP|Inbox UIDVALIDITY changed, resetting messages IDs");
                MessageDataProvider dbController = MessageDataProvider.getInstance(VVMApplication.getContext());
                // Each cursor row is expected to carry a MESSAGE_ID column; rows with a null id
                // are skipped.
                Cursor cursor = dbController.getUidMessages();
                // Create the new UIDs for every already synchronized message
                String id;

                // When the cursor is null, no rows are remapped, but the new validity is still
                // saved below.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        id = cursor.getString(cursor.getColumnIndex("MESSAGE_ID"));
                        if (id != null) {
                            // Searches the open folder on the server for messages whose Message-ID
                            // header matches.
                            Message[] mesgs = folder.search(new MessageIDTerm(id));

                            // Only an exact single match is used; with zero or several matches the
                            // old UID stays in the database.
                            if (mesgs.length == 1) {
                                long newUid = folder.getUID(mesgs[0]);

                                ContentValues messagesContentValues = new ContentValues();
                                messagesContentValues.put("MESSAGE_UID", newUid);
                                MessageDataProvider.getInstance(VVMApplication.getContext()).updateUidMessage(messagesContentValues, id);
                            }
                        }
                    }
                    cursor.close();
                    Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Updating every message with UID");
                }
                // Saved only after the loop, so if a search throws, the old value stays stored and
                // the remapping runs again on the next call.
                VVMApplication.getServiceConfiguration().setIntParameter("inbox_uidvalidity",
                        (int) newValidity);
            }
        }
    }

    /*
     * Get a message object and load the content without marking it as seen
     */
    public static synchronized MimeMessage getMessage(long messageUID)
            throws MessagingException {
        // Read-only is enough because setPeek below keeps the download from setting \Seen.
        IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
        folder.open(Folder.READ_ONLY);
        if (folder.isOpen() == false) {
            Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Error when we try to get a Message with UID ="+messageUID);
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }

        IMAPMessage msg = (IMAPMessage) folder.getMessageByUID(messageUID);
        if (msg == null) {
            // The inbox is closed before Trash is opened, so only one folder is open at a time.
            folder.close(false);
            folder = (IMAPFolder) store.getFolder(TRASH_FOLDER);
            folder.open(Folder.READ_ONLY);
            if (folder.isOpen() == false) {
                throw new MessagingException(TRASH_FOLDER_EXCEPTION);
            }

            msg = (IMAPMessage) folder.getMessageByUID(messageUID);
            if (msg == null) {
                Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "IMAP|Message not downloaded for UID "+messageUID);
                folder.close(false);
                throw new MessagingException("Message not downloaded for UID " + messageUID);
            }
        }
        // Peek keeps the \Seen flag unchanged; the copy constructor reads the full message before
        // the folder is closed.
        msg.setPeek(true);
        MimeMessage mimeMsg = new MimeMessage(msg);
        folder.close(false);
        return mimeMsg;
    }

    /*
     * Set the read/deleted flags of a message in the inbox, or in the trash if not found there
     */
    public static synchronized void modifyFlags(long messageUID, boolean read, boolean deleted)
            throws MessagingException {
        IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
        // READ_WRITE is needed to store flags and expunge.
        folder.open(Folder.READ_WRITE);
        if (folder.isOpen() == false) {
            Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Error when we try to change the Flag of message from read :"+read+" to deleted :"+deleted);
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }

        Message targetMsg = folder.getMessageByUID(messageUID);
        if (targetMsg == null) {
            Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Message UID "+messageUID+"in the inbox folder");
            folder.close(false);
            // Falls back to Trash when the UID is not in the inbox.
            folder = (IMAPFolder) store.getFolder(TRASH_FOLDER);
            folder.open(Folder.READ_WRITE);
            if (folder.isOpen() == false) {
                throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
            }

            targetMsg = folder.getMessageByUID(messageUID);
            if (targetMsg == null) {
                Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "IMAP|Message not updated for UID "+messageUID);
                folder.close(false);
                throw new MessagingException("Message not updated for UID " + messageUID);
            }
        }
        // setFlags with true only adds flags, so false arguments never clear anything. For
        // example, read=false and deleted=true adds only \Deleted, leaving an existing \Seen in
        // place; with both false, an empty set is added and nothing changes.
        Flags newFlags = new Flags();
        if (read == true) newFlags.add(Flags.Flag.SEEN);
        if (deleted == true) newFlags.add(Flags.Flag.DELETED);
        targetMsg.setFlags(newFlags, true);
        // Expunge removes the message at once when it was flagged deleted.
        if (deleted == true)
            folder.expunge();
        // close(true) also expunges any other messages already flagged deleted in this folder.
        folder.close(true);
    }

    /*
     * Move a message from a source folder to a target folder, creating the target folder if needed.
     * Returns the next UID of the target folder after the copy, or the given UID if the message
     * is not in the source folder.
     */

    public static synchronized long moveMessage(long messageUID,
                                                String sourceFolder, String targetFolder)
            throws MessagingException {
        IMAPFolder sFolder = (IMAPFolder) store.getFolder(sourceFolder);
        // READ_WRITE is needed because the message is flagged deleted and expunged in this folder
        // after the copy.
        sFolder.open(Folder.READ_WRITE);
        if (sFolder.isOpen() == false) {
            Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Error when we try to move message from source folder to target folder");
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }

        // When the UID is not in the source folder, the folder is closed and the UID passed in is
        // returned unchanged.
        Message targetMsg = sFolder.getMessageByUID(messageUID);
        if (targetMsg == null) {
            Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|NO message in "+sourceFolder+" for UID"+ messageUID);
            sFolder.close(false);
        } else {
            IMAPFolder tFolder = (IMAPFolder) store.getFolder(targetFolder);
            // The target is created only when it does not exist; HOLDS_MESSAGES makes it a folder
            // that can receive the copy.
            if (tFolder.exists() == false) {
                // A failed create throws before anything is copied.
                boolean result = tFolder.create(Folder.HOLDS_MESSAGES);
                if (result == false) {
                    Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            "IMAP|Error when try to create target folder ");
                    throw new MessagingException("Create target folder error");
                }
            }
            // The target is opened before the copy; its UIDNEXT is read below while it is still
            // open.
            tFolder.open(Folder.READ_WRITE);
            if (tFolder.isOpen() == false) {
                throw new MessagingException(TRASH_FOLDER_EXCEPTION);
            }

            // Copy the message to the target folder
            sFolder.copyMessages(new Message[]{targetMsg}, tFolder);

            // Flag the message as deleted in the source folder and expunge it
            targetMsg.setFlag(Flags.Flag.DELETED, true);
            // The expunge runs only after the copy, so a failed copy throws before the message is
            // removed from the source.
            sFolder.expunge();

            // Becomes the value returned in place of the source UID.
            long id = tFolder.getUIDNext();
            // Both folders are closed with expunge; the source was already expunged above.
            tFolder.close(true);
            sFolder.close(true);
            messageUID = id;
        }

        // Either the unchanged input UID (message not found) or the target folder's UIDNEXT read
        // above.
        return messageUID;
    }

    // Request the transcription of a message from the inbox, or from the trash if not found there
    public static synchronized boolean getTranscriptionText(long messageUID)
            throws MessagingException {
        IMAPFolder folder = (IMAPFolder) store.getFolder(MESSAGES_FOLDER);
        // Read-only is enough; the lookup below only decides which folder receives the command.
        folder.open(Folder.READ_ONLY);
        if (folder.isOpen() == false) {
            Logger.e(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Error when we try to Get Transcription Text with UID ="+messageUID);
            throw new MessagingException(MESSAGES_FOLDER_EXCEPTION);
        }

        // Used only to pick the folder. When the UID is not in the inbox, Trash is opened without
        // checking that the message exists there, and the command's result decides the outcome.
        Message targetMsg = folder.getMessageByUID(messageUID);
        if (targetMsg == null) {
            Logger.d(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "NO message in inbox for UID"+ messageUID);
            folder.close(false);
            folder = (IMAPFolder) store.getFolder(TRASH_FOLDER);
            folder.open(Folder.READ_ONLY);
            if (folder.isOpen() == false) {
                throw new MessagingException(TRASH_FOLDER_EXCEPTION);
            }
        }

        // Runs OnDemandStranscriptionCommand on the open folder's protocol connection with the UID
        // as text. Its result is cast to String, and true is returned only when it equals "OK"
        // exactly.
        String result = (String) folder.doCommand(new OnDemandStranscriptionCommand(String.valueOf(messageUID)));
        folder.close(false);

        return "OK".equals(result);
    }
}
