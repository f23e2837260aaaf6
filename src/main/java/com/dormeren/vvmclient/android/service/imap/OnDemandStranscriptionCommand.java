/*
 * Sends the custom XTRANSCRIBE_ IMAP command to ask the server to transcribe one message by UID,
 * and turns the reply into a string: OK on success, otherwise the words of any CNS4 error
 * responses.
 */
package com.dormeren.vvmclient.android.service.imap;

import com.dormeren.vvmclient.android.util.Logger;
import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;

public class OnDemandStranscriptionCommand implements IMAPFolder.ProtocolCommand {
    private static final String TAG = Logger.getTagForClass(OnDemandStranscriptionCommand.class);
    final String messageUID;

    public OnDemandStranscriptionCommand(String messageUID) {
        this.messageUID = messageUID;
    }

    /**
     * Runs on the folder's protocol connection through IMAPFolder.doCommand. The argument is
     * written as one string UID=<uid>, e.g. UID=42.
     */
    @Override
    public Object doCommand(IMAPProtocol imap) throws ProtocolException {
        Argument args = new Argument();
        args.writeString("UID=" + this.messageUID);
        Response[] resp_array = imap.command("XTRANSCRIBE_", args);
        // The last response is the tagged completion status; the earlier ones are untagged server
        // data.
        Response response = resp_array[resp_array.length - 1];
        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Get transcription for message with UID =" + this.messageUID);
        String cresult;
        if (response.isOK()) {
            cresult = "OK";
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "IMAP|Get transcription for message Successfully");
        } else {
            StringBuffer error_msg = new StringBuffer();
            for (int i = 0; i < resp_array.length; i++) {
                if (resp_array[i] instanceof IMAPResponse) {
                    IMAPResponse ir = (IMAPResponse) resp_array[i];
                    // The remaining atoms of each CNS4 response are joined, each followed by a
                    // space, e.g. atoms A and B give "A B ". The entry is then nulled so the
                    // response handlers below do not see it.
                    if (ir.keyEquals("CNS4")) {
                        while (true) {
                            String error_word = ir.readAtomString();
                            if (error_word == null) {
                                break;
                            }
                            error_msg.append(error_word).append(' ');
                        }
                        resp_array[i] = null;
                    }
                }
            }
            cresult = error_msg.toString();
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Get transcription Error :" + cresult);
        }
        // The remaining untagged responses go to the registered handlers, then handleResult
        // applies the library's standard processing to the tagged status.
        imap.notifyResponseHandlers(resp_array);
        imap.handleResult(response);
        return cresult;
    }
}
