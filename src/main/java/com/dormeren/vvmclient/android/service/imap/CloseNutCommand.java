/*
 * Runs a single server command with no arguments through IMAPFolder.doCommand and returns true
 * only when its final, tagged status response is OK. All responses are then passed to the
 * protocol's handlers and to its result check.
 */
package com.dormeren.vvmclient.android.service.imap;

import com.dormeren.vvmclient.android.util.Logger;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;

public class CloseNutCommand implements IMAPFolder.ProtocolCommand
{

	private static final String TAG = Logger
			.getTagForClass(CloseNutCommand.class);

	private final String OMTP_COMMAND_CLOSE_NUT_COMMAND = "XCLOSE_NUT";

	@Override
	public Object doCommand(IMAPProtocol imap_proto) throws ProtocolException
	{
		Logger.i(TAG + '|'
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"IMAP|Start Close NUT");

		Boolean cresult = false;

		Response[] resp_array = imap_proto.command(
				OMTP_COMMAND_CLOSE_NUT_COMMAND, null);
		Response response = resp_array[resp_array.length - 1];
		if (response.isOK())
		{
			Logger.i(TAG
					+ '|'
					+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"IMAP|Success Close NUT");
			cresult = true;
		} else
		{
			Logger.i(
					TAG
							+ '|'
							+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"IMAP|Failed Close NUT :" + cresult);
		}

		// handleResult throws a ProtocolException for a NO, BAD or BYE status.
		imap_proto.notifyResponseHandlers(resp_array);
		imap_proto.handleResult(response);
		return cresult;
	}

}
