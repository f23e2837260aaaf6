/*
 * Keeps the voicemail greetings in the local content provider and on the IMAP server in step, and
 * counts failed attempts. synchronizeGreetings runs only while the stored flag
 * greetings_sync_needed is true, wraps the work in an APN switch on older platforms, and clears
 * the flag on success or raises the retry count on failure. The internal pass uploads each local
 * greeting and stores its server UID, then activates on the server the row whose ACTIVE column is
 * 2. It next downloads greetings known only to the server and copies the server's on/off flag to
 * known ones, and finally deletes local custom and name greetings the server no longer lists. A
 * single shared instance is used, and each getInstance call replaces its context.
 */
package com.dormeren.vvmclient.android.service.imap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.service.MainService;
import com.dormeren.vvmclient.android.service.config.ServiceConfiguration;
import com.dormeren.vvmclient.android.service.notification.GreetingErrorNotification;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.GreetingManager;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.data.db.schema.DB;
import com.dormeren.vvmclient.dataprovider.GreetingDataprovider;
import com.dormeren.vvmclient.preferences.APNSettingsManager;
import com.sun.mail.imap.IMAPMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class GreetingHandling {

	private static final String TAG = Logger
			.getTagForClass(GreetingHandling.class);

	private static GreetingHandling mInstance = null;
	/**
	 * Static and overwritten by every getInstance call, so a sync uses the context of the latest
	 * caller.
	 */
	private static Context mContext = null;
	MainService mService;

	/**
	 * Singleton implementation.
	 * 
	 * @return the shared instance, bound to the given context
	 */
	public static synchronized GreetingHandling getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GreetingHandling();
		}
		mContext = context;

		return mInstance;
	}

	public GreetingHandling() {

		super();
		// This may be null here; synchronizeGreetings fetches it again before signalling the end
		// of a sync or an upload failure, and signals nothing while no service is bound.
		mService = VVMApplication.getService();
	}

	/**
	 * Synchronize greetings on the server and on the phone content provider
	 * 
	 * @return true if the greetings are synchronized
	 */
	public boolean synchronizeGreetings() {
		ServiceConfiguration config = VVMApplication.getServiceConfiguration();

		// The flag is read only from the preferences, so until something sets it to true this
		// returns true without contacting the server.
		if (!config.getBoolParameter("greetings_sync_needed")) {
			Logger.i(TAG
					+ '|'
					+ Thread.currentThread().getStackTrace()[2]
							.getLineNumber(),
					"IMAP|Sync Greetings completed");
			return true;
		}

		boolean success = false;

		// Below API 14 a custom APN is set before the IMAP work, and the default APN is restored
		// once the internal pass returns, whatever its result.
		if (Build.VERSION.SDK_INT < 14) {
			APNSettingsManager.setCustomApn();
		}

		success = synchronizeGreetingsInternal();

		if (Build.VERSION.SDK_INT < 14) {
			APNSettingsManager.setDefaultApn();
		}

		if (success) {
			// Success clears both the flag and the retry count, then tells the bound service, if
			// there is one, that the sync has ended.
			config.setBoolParameter("greetings_sync_needed",
					false);
			config.setIntParameter("greetings_sync_try",
					0);

			if (mService == null) {
				Logger.e(TAG
						+ '|'
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						"IMAP|mService becomes null, get it again.");

				mService = VVMApplication.getService();
			}
			if (mService != null) {
				mService.onStdGreetingSyncEnd();
			}
		} else {
			// The failure count is kept across calls. With max_greeting_uploads at 3, a stored
			// count of 0 becomes 1 and is saved. A stored 2 becomes 3, which reaches the limit, so
			// the count resets to 0 and the error notification is shown. If max_greeting_uploads
			// is unset, getParameter gives an empty string and Integer.valueOf throws
			// NumberFormatException.
			int mRetries = config
					.getIntParameter("greetings_sync_try") + 1;
			if (mRetries >= Integer
					.valueOf(config.getParameter("max_greeting_uploads"))) {
				config.setIntParameter(
						"greetings_sync_try", 0);
				new GreetingErrorNotification().displayNotification();
			} else {
				config.setIntParameter(
						"greetings_sync_try", mRetries);
			}
		}
		return success;
	}

	/**
	 * Synchronized on the instance, so two passes through this instance do not overlap. Every
	 * return after a successful ImapClient.start calls ImapClient.release first; a failed start
	 * returns false with nothing to release.
	 */
	private synchronized boolean synchronizeGreetingsInternal() {
		Uri uri;
		ContentValues values;
		Greeting greeting;
		ContentResolver cresolver = mContext.getContentResolver();

		if (!ImapClient.start()) {
			Logger.d(TAG
					+ '|'
					+ Thread.currentThread().getStackTrace()[2]
							.getLineNumber(),
					"IMAP|Sync Local Greetings :IMAP greetings synchronize failed, client could not start");
			return false;
		}

		Logger.i(TAG + '|'
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"IMAP|Start Synchronisation Local Greeting");

		/* Upload the local greetings and store their server ids. */
		Cursor c = GreetingDataprovider.getInstance(mContext)
				.getGreeting();

		if (c == null) {
			ImapClient.release();
			Logger.e(TAG
					+ '|'
					+ Thread.currentThread().getStackTrace()[2]
							.getLineNumber(),
					"IMAP|Sync Local Greetings : Could not access local greetings");
			return false;
		}

		// Each row the cursor yields is uploaded, flagged as a name greeting only for
		// NAME_GREETING, and its row gets the UID the server returned. One failed upload ends the
		// whole pass.
		while (c.moveToNext()) {
			greeting = Greeting.fromCursor(c);
			long remoteUID;

			try {
				remoteUID = IMAPClientGreetings.uploadGreeting(
						Uri.parse(greeting.getFile()),
						Greeting.Type.NAME_GREETING == greeting.getType());

			} catch (MessagingException e) {
				Logger.e(TAG
						+ '|'
						+ Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						"IMAP|Sync Local Greetings : Failed to upload Greeting , "
								+ e.getMessage());
				// An upload failure is reported to the service, when one is bound, as a network error
				// and ends the sync. Rows updated before it keep their new ids.
				if (mService == null) {
					mService = VVMApplication.getService();
				}
				if (mService != null) {
					mService.onError(mContext.getString(R.string.service_error_network,
							mContext.getString(R.string.service_error_in_greeting)));
				}

				ImapClient.release();
				c.close();
				return false;
			}
			greeting.setServerId(remoteUID);
			values = new ContentValues();
			values.put("SERVER_ID", remoteUID);
			GreetingDataprovider.getInstance(mContext).updateInStorage(greeting, values);
		}
		c.close();

		/* Activate on the server the greeting marked active locally. */
		c = cresolver.query(DB.Greetings.CONTENT_URI,
				GreetingManager.GREETING_QUERY_FIELDS, "ACTIVE = 2", null,
				null);
		if (c != null) {

			if (c.moveToFirst()) {
				try {
					Greeting activeGreeting = Greeting.fromCursor(c);
					IMAPClientGreetings.activateGreeting(activeGreeting
							.getServerId());
					activeGreeting.setState(Greeting.State.ACTIVE);
					values = new ContentValues();
					values.put("ACTIVE",
							Greeting.State.ACTIVE.value());
					GreetingDataprovider.getInstance(mContext).updateInStorage(activeGreeting, values);
				} catch (MessagingException e) {
					ImapClient.release();
					Logger.e(
							TAG
									+ '|'
									+ Thread.currentThread().getStackTrace()[2]
											.getLineNumber(),
							"IMAP|Sync Local Greetings : IMAP greetings synchronize failed: "
									+ e.getMessage());
					return false;
				}
			}
			c.close();
		}

		/* Try to get full greetings from remote server. */
		HashMap<Long, IMAPMessage> remoteGreetings;
		try {
			remoteGreetings = IMAPClientGreetings.getGreetings();

		} catch (MessagingException e) {
			ImapClient.release();

			Logger.e(TAG
					+ '|'
					+ Thread.currentThread().getStackTrace()[2]
							.getLineNumber(),
					"IMAP|Sync Local Greetings : Failed to get server greetings: "
							+ e.getMessage());
			return false;
		}

		// Entries are keyed by server UID. Each one is looked up locally by SERVER_ID to choose
		// between a download and a state update.
		for (Map.Entry<Long, IMAPMessage> entry : remoteGreetings.entrySet()) {
			Long remoteUID = entry.getKey();
			IMAPMessage remoteGreeting = entry.getValue();

			c = cresolver.query(DB.Greetings.CONTENT_URI,
					GreetingManager.GREETING_QUERY_FIELDS, "SERVER_ID = "
							+ remoteUID, null, null);
			if (c == null || !c.moveToFirst()) {
				Logger.i(
						TAG
								+ '|'
								+ Thread.currentThread().getStackTrace()[2]
										.getLineNumber(),
						"IMAP|Sync Local Greetings : New Greeting founded, we will download it");

				try {

					/*
					 * If greeting is not in local content provider, download it
					 * and update content provider.
					 */
					MimeMessage mimeGreeting = IMAPClientGreetings
							.getGreeting(remoteUID);
					Greeting.Type newGType;

					// The X-CNS-Greeting-Type header decides the type: "voice-signature" gives
					// NAME_GREETING, and any other value, or no header, gives CUSTOM_GREETING.
					if ("voice-signature".equals(mimeGreeting.getHeader(
							"X-CNS-Greeting-Type", null)))
						newGType = Greeting.Type.NAME_GREETING;
					else
						newGType = Greeting.Type.CUSTOM_GREETING;

					DataSource source = new ByteArrayDataSource(
							mimeGreeting.getInputStream(), "multipart/*");
					Multipart mp = new MimeMultipart(source);

					// Each attachment or inline part is saved as a file. When saving returns a
					// URI, the part is inserted as its own row with this UID, its type and the
					// on/off state taken from the $CNS-Greeting-On flag. Parts with no disposition
					// are skipped.
					for (int i = 0; i < mp.getCount(); i++) {
						Part part = mp.getBodyPart(i);
						String disposition = part.getDisposition();
						if (disposition != null
								&& (disposition.equals(Part.ATTACHMENT) || disposition
										.equals(Part.INLINE))) {
							Logger.d(
									TAG
											+ '|'
											+ Thread.currentThread()
													.getStackTrace()[2]
													.getLineNumber(),
									"IMAP|Found file part for new greeting, ID "
											+ mimeGreeting.getMessageID()
											+ ", filename: "
											+ part.getFileName());

							uri = GreetingManager.getInstance()
									.createAttachmentFromInputStream(
											part.getInputStream(), newGType,
											remoteUID);

							Greeting.State state = remoteGreeting.getFlags()
									.contains("$CNS-Greeting-On") ? Greeting.State.ACTIVE
									: Greeting.State.INACTIVE;

							// add to content provider only if the file is
							// saved
							if (uri != null) {
								values = new ContentValues();
								values.put("FILE", uri.toString());
								values.put("TYPE",
										newGType.value());
								values.put("SERVER_ID", remoteUID);
								values.put("ACTIVE", state.value());
								GreetingDataprovider.getInstance(mContext).createInStorage(values);

							} else {
								Logger.e(
										TAG
												+ '|'
												+ Thread.currentThread()
														.getStackTrace()[2]
														.getLineNumber(),
										"IMAP|Could not create greeting attachment for "
												+ remoteUID);
							}
						}
					}
				} catch (IOException ioe) {
					// A download or parse error is only logged. The loop moves on to the next
					// server greeting, and the pass can still succeed.
					Logger.e(
							TAG
									+ '|'
									+ Thread.currentThread().getStackTrace()[2]
											.getLineNumber(),
							"IMAP|I/O exception on server greeting download: "
									+ ioe.getLocalizedMessage());
				} catch (MessagingException me) {
					Logger.e(
							TAG
									+ '|'
									+ Thread.currentThread().getStackTrace()[2]
											.getLineNumber(),
							"IMAP|Parsing exception on server greeting download: "
									+ me.getLocalizedMessage());
				}
			} else {
				Logger.i(
						TAG
								+ '|'
								+ Thread.currentThread().getStackTrace()[2]
										.getLineNumber(),
						"IMAP|Sync Local Greetings (number of local greetings found : "
								+ c.getCount() + ")");
				/*
				 * If greeting is in local content provider, just update its
				 * state
				 */
				try {
					// Only the first matching row is updated: it is set ACTIVE when the server
					// message carries $CNS-Greeting-On and INACTIVE otherwise. Failing to read the
					// flags ends the pass.
					greeting = Greeting.fromCursor(c);
					greeting.setState(remoteGreeting.getFlags().contains(
							"$CNS-Greeting-On") ? Greeting.State.ACTIVE
							: Greeting.State.INACTIVE);

					values = new ContentValues();
					values.put(
							"ACTIVE",
							remoteGreeting.getFlags().contains(
									"$CNS-Greeting-On") ? Greeting.State.ACTIVE
									.value() : Greeting.State.INACTIVE.value());
					GreetingDataprovider.getInstance(mContext).updateInStorage(greeting, values);
				} catch (MessagingException e) {
					ImapClient.release();
					Logger.e(
							TAG
									+ '|'
									+ Thread.currentThread().getStackTrace()[2]
											.getLineNumber(),
							"IMAP|Sync Local Greetings : IMAP greetings synchronize failed, getting server greeting status: "
									+ e.getMessage());
					return false;
				} finally {
					c.close();
				}
			}
			if (c != null) {
				c.close();
			}
		}

		// Rows whose SERVER_ID is 0 are not checked here, so this step never deletes them.
		c = cresolver.query(DB.Greetings.CONTENT_URI,
				GreetingManager.GREETING_QUERY_FIELDS, "SERVER_ID"
						+ "<> 0", null, null);
		if (c == null) {
			ImapClient.release();
			Logger.e(TAG
					+ '|'
					+ Thread.currentThread().getStackTrace()[2]
							.getLineNumber(),
					"IMAP|Sync Local Greetings : Could not access local greetings");
			return false;
		}

		// A row is deleted only when its server id is absent from the map fetched above and its
		// type is CUSTOM_GREETING or NAME_GREETING. Rows of other types stay even when the server
		// lacks them.
		while (c.moveToNext()) {
			greeting = Greeting.fromCursor(c);
			/*
			 * If no remote greetings match with local ones, the local greeting
			 * is removed from local content provider
			 */
			if (remoteGreetings.containsKey(greeting.getServerId()) == false
					&& (greeting.getType() == Greeting.Type.CUSTOM_GREETING || greeting
							.getType() == Greeting.Type.NAME_GREETING))
				GreetingDataprovider.getInstance(mContext).deleteInStorage(greeting);
		}
		c.close();

		ImapClient.release();
		Logger.i(TAG + '|'
				+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"IMAP|Success Sync Greetings");
		return true;
	}
}
