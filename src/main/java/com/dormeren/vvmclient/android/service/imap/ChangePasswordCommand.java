/*
 * Sends the voicemail server's command that replaces the user's PIN, as a JavaMail protocol
 * command run through IMAPFolder.doCommand. On a final OK status it returns the string "OK".
 * Otherwise it returns the text the server put in its CNS1 untagged responses.
 */
package com.dormeren.vvmclient.android.service.imap;

import com.dormeren.vvmclient.android.util.Logger;
import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;

public class ChangePasswordCommand implements IMAPFolder.ProtocolCommand
{

	private static final String TAG = Logger
			.getTagForClass(ChangePasswordCommand.class);

	private final String oldpwd;
	private final String newpwd;

	private final String OLD_PASSWORD_KEY = "OLD_PWD";
	private final String NEW_PASSWORD_KEY = "PWD";

	private final String RESULT_OK = "OK";

	private final String OMTP_COMMAND_CHANGE_PASSWORD_COMMAND = "XCHANGE_TUI_PWD";
	private final String PREFIX_RESPONSE_CHANGE_PASSWORD_COMMAND = "CNS1";

	public ChangePasswordCommand(String _oldpwd, String _newpwd)
	{
		oldpwd = _oldpwd;
		newpwd = _newpwd;
	}

	@Override
	public Object doCommand(IMAPProtocol imap_proto) throws ProtocolException
	{
		Logger.i(TAG + '|'
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"IMAP|Start Change Password PIN");

		Object cresult = null;

		Argument args = new Argument();
		args.writeString(NEW_PASSWORD_KEY + "=" + newpwd);
		args.writeString(OLD_PASSWORD_KEY + "=" + oldpwd);

		Response[] resp_array = imap_proto.command(
				OMTP_COMMAND_CHANGE_PASSWORD_COMMAND, args);
		// The last element is the tagged status response; the earlier ones are untagged.
		Response response = resp_array[resp_array.length - 1];
		if (response.isOK())
		{
			Logger.i(TAG
					+ '|'
					+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"IMAP|Success Update Password");
			cresult = RESULT_OK;
		} else
		{
			StringBuffer error_msg = new StringBuffer();
			// Each CNS1 response adds its atoms, each followed by a space, so atoms X and Y give
			// "X Y ". The response is then nulled so the response handlers below do not receive
			// it.
			for (int i = 0; i < resp_array.length; i++)
			{
				if (resp_array[i] instanceof IMAPResponse)
				{
					IMAPResponse ir = (IMAPResponse) resp_array[i];
					if (ir.keyEquals(PREFIX_RESPONSE_CHANGE_PASSWORD_COMMAND))
					{
						while (true)
						{
							String error_word = ir.readAtomString();
							if (error_word == null)
							{
								break;
							}
							error_msg.append(error_word).append(' ');
						}
						resp_array[i] = null;
					}
				}
			}
			cresult = error_msg.toString();
			Logger.e(
					TAG
							+ '|'
							+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"IMAP|Failed Update Password :" + cresult);
		}
		// handleResult runs after the handlers have seen the remaining responses, and throws a
		// ProtocolException for a NO, BAD or BYE status.
		imap_proto.notifyResponseHandlers(resp_array);
		imap_proto.handleResult(response);
		return cresult;
	}

}
