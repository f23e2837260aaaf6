/*
 * Manages audio greetings stored as messages in the IMAP "Greetings" folder: it lists them by UID,
 * downloads one, marks one as active with a custom flag, deletes the first one, and uploads a
 * recorded file as a new greeting. Every method is static and synchronized on this class. Each one
 * opens the folder from the shared store, does one operation and closes the folder before it
 * returns, so no folder stays open between calls. The UIDs returned by getGreetings and
 * uploadGreeting are the keys that getGreeting and activateGreeting expect.
 */
package com.dormeren.vvmclient.android.service.imap;

import android.net.Uri;
import android.util.Log;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.io.File;
import java.util.HashMap;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Has no instance state; every method is static and uses the store and session fields reached
 * through ImapClient.
 */
public class IMAPClientGreetings extends ImapClient {
    private static final String TAG = Logger
            .getTagForClass(IMAPClientGreetings.class);

    /**
     * Name of the server folder looked up by every method here.
     */
    public static final String GREETINGS_FOLDER = "Greetings";
    /**
     * Message of the MessagingException thrown when the folder reports it is not open after open()
     * was called.
     */
    private static final String GREETINGS_FOLDER_EXCEPTION = "Folder Greetings not opened";

    // Flag marking the active greeting
    private static final Flags GREETINGS_ON = new Flags("$CNS-Greeting-On");

    /**
     * Header set on uploaded greetings; uploadGreeting picks one of the two values below from its
     * isVS argument.
     */
    private static final String X_CNS_GREETING_TYPE = "X-CNS-Greeting-Type";
    private static final String X_CNS_GREETING_TYPE_NORMAL_GREETING_TYPE = "normal-greeting";
    private static final String X_CNS_GREETING_TYPE_VOICE_SIGNATURE_TYPE = "voice-signature";

    /**
     * Headers set on the top-level message in uploadGreeting, before the multipart content is
     * attached.
     */
    private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String CONTENT_TRANSFER_ENCODING_VALUE = "base64";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_VALUE = "audio/amr";
    private static final String MIME_VERSION = "MIME-Version";
    private static final String MIME_VERSION_VALUE = "1.0";

    /* Fetch the flags and UIDs of all greetings on the server, keyed by UID.
     */
    public static synchronized HashMap<Long, IMAPMessage> getGreetings() throws MessagingException {
        // Opened read-only because listing changes no flags; the close(false) below therefore has
        // nothing to expunge.
        Folder folder = store.getFolder(GREETINGS_FOLDER);
        folder.open(Folder.READ_ONLY);
        Log.i("tracer","tracer  imap folder kkkk77  "+ folder.isOpen());
        IMAPFolder imapFolder = (IMAPFolder) folder;
        // getMessages returns message objects that have not loaded their data yet; the fetch below
        // gets flags and UIDs for all of them in one batch, so getUID in the loop uses prefetched
        // values.
        Message[] greetings = imapFolder.getMessages();

        // Fetching flags and UIDs
        FetchProfile fp = new FetchProfile();
        fp.add(IMAPFolder.FetchProfileItem.FLAGS);
        fp.add(UIDFolder.FetchProfileItem.UID);
        imapFolder.fetch(greetings, fp);

        HashMap<Long, IMAPMessage> remoteGreetings = new HashMap<Long, IMAPMessage>();
        long uid;
        // UIDs are unique within a folder, so each message gets its own key; an empty folder gives
        // an empty map.
        for (Message greeting : greetings) {
            uid = imapFolder.getUID(greeting);
            remoteGreetings.put(uid, (IMAPMessage) greeting);
        }
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "IMAP|Number of Greeting from Sever:" + remoteGreetings.size());
        // Only the flags and UIDs fetched above were requested for the returned messages, and
        // their folder is closed here.
        imapFolder.close(false);
        return remoteGreetings;
    }

    /* Get a greeting by UID and load its content without marking it as seen
     */
    public static synchronized MimeMessage getGreeting(long messageUID) throws MessagingException {
        Folder folder = store.getFolder(GREETINGS_FOLDER);
        // Read-only is enough because setPeek below keeps the download from changing flags.
        folder.open(Folder.READ_ONLY);
        IMAPFolder imapFolder = (IMAPFolder) folder;
        if (imapFolder.isOpen() == false) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Error when we try to download greetings from Server with uid =" + messageUID);
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }
        // getMessageByUID returns null when no message in the folder has this UID; that case is
        // handled just below.
        IMAPMessage msg = (IMAPMessage) imapFolder.getMessageByUID(messageUID);

        if (msg == null) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Greeting not downloaded for UID " + messageUID);
            // The folder is closed before the exception so that a failed lookup does not leave it
            // open.
            imapFolder.close(false);
            throw new MessagingException("Greeting not downloaded for UID " + messageUID);
        }
        // With peek set, body fetches do not set the \Seen flag on the server.
        msg.setPeek(true);
        // The MimeMessage copy constructor reads the whole source message now, while the folder is
        // still open, so the returned copy stays usable after the close below.
        MimeMessage mimeMsg = new MimeMessage(msg);
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "IMAP|Success to download greetings from Server with uid =" + messageUID);
        imapFolder.close(false);
        return mimeMsg;
    }

    /* Activate a greeting selected by the user
     */
    public static synchronized void activateGreeting(long messageUID)
            throws MessagingException {
        Folder folder = store.getFolder(GREETINGS_FOLDER);
        // READ_WRITE is needed because setFlags below stores a flag change on the server.
        folder.open(Folder.READ_WRITE);
        IMAPFolder imapFolder = (IMAPFolder) folder;
        if (imapFolder.isOpen() == false) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Error to activare greetings with uid =" + messageUID);
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }
        IMAPMessage msg = (IMAPMessage) imapFolder.getMessageByUID(messageUID);
        if (msg == null) {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Greeting not activated for UID " + messageUID);
            imapFolder.close(false);
            throw new MessagingException("Greeting not activated for UID " + messageUID);
        }
        // Adds the active-greeting keyword to this message only; close(false) below keeps the
        // change and expunges nothing.
        msg.setFlags(GREETINGS_ON, true);
        imapFolder.close(false);
    }

    /* Delete the first greeting of the folder; closing with expunge removes it
     */
    public static synchronized void deleteGreeting()
            throws MessagingException {
        Folder folder = store.getFolder(GREETINGS_FOLDER);
        folder.open(Folder.READ_WRITE);
        IMAPFolder imapFolder = (IMAPFolder) folder;
        if (imapFolder.isOpen() == false) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Error when we try to delete the current active greeting");
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }
        // Only the message at index 0 is flagged; for example, with greetings at sequence numbers
        // 1 and 2, only the first is deleted.
        Message gmessages[] = imapFolder.getMessages();
        // On an empty folder nothing is flagged, and the expunging close below then removes
        // nothing.
        if (gmessages.length != 0) {
            IMAPMessage greeting = (IMAPMessage) gmessages[0];
            greeting.setFlag(Flags.Flag.DELETED, true);
        }
        // close(true) expunges, which is what actually removes the message flagged above.
        imapFolder.close(true);
    }

    /* Upload a new greeting
     * Create a new message with the greeting headers, attach the recorded audio file and append it
     * to the folder. isVS selects 'voice-signature' instead of 'normal-greeting'.
     * Returns the UID of the uploaded greeting.
     */
    public static synchronized long uploadGreeting(Uri uri, boolean isVS) throws MessagingException {
        IMAPFolder imapFolder = (IMAPFolder) store.getFolder(GREETINGS_FOLDER);
        imapFolder.open(Folder.READ_WRITE);
        if (imapFolder.isOpen() == false) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Error when we try to upload new greeting with URI = " + uri.toString());
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "IMAP|Sync Local Greetings : Failed to upload Greeting , tracer error ");
            throw new MessagingException(GREETINGS_FOLDER_EXCEPTION);
        }

        // addMailcap changes the process-wide default command map, so these content-handler
        // entries stay in effect for later JavaMail use as well.
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap
                .getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content- handler=com.sun.mail.handlers.message_rfc822");

        // The message is built in the session reached through ImapClient.
        MimeMessage msg = new MimeMessage(session);

        msg.setHeader(CONTENT_TRANSFER_ENCODING, CONTENT_TRANSFER_ENCODING_VALUE);
        msg.setHeader(CONTENT_TYPE, CONTENT_TYPE_VALUE);
        msg.setHeader(MIME_VERSION, MIME_VERSION_VALUE);

        if (isVS) {
            msg.setHeader(X_CNS_GREETING_TYPE, X_CNS_GREETING_TYPE_VOICE_SIGNATURE_TYPE);
        } else {
            msg.setHeader(X_CNS_GREETING_TYPE, X_CNS_GREETING_TYPE_NORMAL_GREETING_TYPE);
        }

        // Only the path of the Uri is used, so it must name a local file; the file's name becomes
        // the attachment file name.
        File greetingFile = new File(uri.getPath());

        // Construct the body part of the message
        MimeBodyPart attachmentPart = new MimeBodyPart();
        // FileDataSource reads the file only when the message is written during the append, so a
        // missing file fails there and not here.
        DataSource source = new FileDataSource(greetingFile.getPath());
        attachmentPart.setDataHandler(new DataHandler(source));
        attachmentPart.setFileName(greetingFile.getName());
        // This sets the part's type explicitly instead of leaving it to the data source.
        attachmentPart.setHeader("Content-Type", "audio/amr");

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(attachmentPart);

        msg.setContent(multipart);

        AppendUID[] uids;
        // appendUIDMessages returns one AppendUID per appended message, in order, so index 0
        // belongs to msg.
        uids = imapFolder.appendUIDMessages(new MimeMessage[]{msg});

        // Changes the context class loader of the calling thread to the application's class
        // loader; the change stays on that thread after this method returns.
        Thread.currentThread().setContextClassLoader(VVMApplication.getContext().getClass().getClassLoader());

        // The folder is reopened so its message list includes the greeting that was just appended
        // before it is looked up by its new UID.
        imapFolder.close(false);
        imapFolder.open(Folder.READ_WRITE);
        IMAPMessage greeting = (IMAPMessage) imapFolder.getMessageByUID(uids[0].uid);
        // Reads the UID back from the folder, which gives the same value as uids[0].uid once the
        // message is found.
        long newGreetingUID = imapFolder.getUID(greeting);
        imapFolder.close(false);

        return newGreetingUID;
    }
}
