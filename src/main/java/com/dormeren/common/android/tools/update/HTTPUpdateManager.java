package com.dormeren.common.android.tools.update;

import android.net.Uri;

import com.gci.android.visualvm.R;
import com.dormeren.common.android.tools.UserAgent;
import com.dormeren.common.android.ui.toolkit.Application;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.constant.BaseConstant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An update manager that checks for updates on a remote HTTP server.
 * 
 */
public class HTTPUpdateManager extends UpdateManager {
	private static final String TAG = Logger.getTagForClass(HTTPUpdateManager.class);

	/** Version XML tag for the server read. */
	private static final String XML_TAG_VERSION = "version";
	/** URL XML tag for the server read. */
	private static final String XML_TAG_URL = "url_update";
	/** Update text popup XML tag for the server read. */
	private static final String XML_TAG_TEXT = "text_popup";
	/** Major Version */
	private static final String XML_TAG_MAJOR = "app_major_ver";
	/** Minor Version */
	private static final String XML_TAG_MINOR = "app_minor_ver";

	/**
	 * Get an integer value stored under a tag in a XML document.
	 * 
	 * @param doc
	 *            the XML document.
	 * @param tag
	 *            the tag to find.
	 * @param def
	 *            the default value if no value found.
	 * @return the document value or the default value if not set.
	 */
	protected static int getDocumentInt(Document doc, String tag, int def) {
		if (doc == null || tag == null) {
			return def;
		}
		NodeList nl = doc.getElementsByTagName(tag);
		if (nl == null || nl.getLength() == 0) {
			return def;
		}
		try {
			return Integer.parseInt(nl.item(0).getFirstChild().getNodeValue());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Get a string value stored under a tag in a XML document.
	 * 
	 * @param doc
	 *            the XML document.
	 * @param tag
	 *            the tag to find.
	 * @param def
	 *            the default value if no value found.
	 * @return the document value or the default value if not set.
	 */
	protected static String getDocumentString(Document doc, String tag, String def) {
		if (doc == null || tag == null) {
			return def;
		}
		NodeList nl = doc.getElementsByTagName(tag);
		if (nl == null || nl.getLength() == 0) {
			return def;
		}
		return nl.item(0).getFirstChild().getNodeValue();
	}

	/**
	 * The update manager server URL.
	 */
	private final String mServerUrl;

	/**
	 * Instantiates a new update manager that checks for updates against the given URL.
	 * 
	 * @param serverUrl
	 *            the update server URL.
	 * @param listener
	 *            the event listener.
	 */
	public HTTPUpdateManager(String serverUrl, OnUpdateAvailableListener listener) {
		super(listener);
		mServerUrl = serverUrl;
	}

	/**
	 * Checks the update server and downloads the update package if a newer version is available.
	 */
	@Override
	protected void checkForUpdates() {
		try {			
			String UA = UserAgent.getUAString();
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Checking update server : " + mServerUrl);
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Checking update server with User Agent :" + UA);
			HttpGet updateList = new HttpGet(mServerUrl);
			updateList.setHeader("User-Agent", UA);
			InputStream getResult = new DefaultHttpClient().execute(updateList).getEntity().getContent();

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve entities or doctype declarations from the server document
			docFactory.setExpandEntityReferences(false);
			try {
				docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Feature not supported by this parser
			}
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document xml = docBuilder.parse(getResult);

			final int currentVersionCode = Application.getVersionCode();
			int serverVersionCode = getDocumentInt(xml, XML_TAG_VERSION, -1);
			int minorVersion = getDocumentInt(xml, XML_TAG_MINOR, -1);
			int majorVersion = getDocumentInt(xml, XML_TAG_MAJOR, -1);

			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Got uptodate version code: " + serverVersionCode);
			Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Installed application version code:"
								+ currentVersionCode);

			UpdateInfos infos = new UpdateInfos();
			infos.mUpdateVersionCode = serverVersionCode;
			if (currentVersionCode < serverVersionCode) {
				infos.mUpdate = true;
			}

			if (Application.getVersionMajor() < majorVersion) {
				infos.mUpdate = true;
				infos.mMajorUpdate = true;
			}

			if (Application.getVersionMajor() <= majorVersion
						&& Application.getVersionMinor() < minorVersion) {
				infos.mUpdate = true;
				infos.mMinorUpdate = true;
			}
			if (infos.mUpdate) {
				// Check for update apk url
				String url = getDocumentString(xml, XML_TAG_URL, null);

				if (url != null) {
					// Create apk destination file
					File dest = new File(BaseConstant.EXTERNAL_STORAGE_PATH + "/update.apk");

					// We must delete existing file before downloading another
					// one
					// to avoid appending data
					if (dest.exists()) {
						dest.delete();
					}

					if (dest.createNewFile() && dest.canWrite()) {
						// Now we can create the stream
						FileOutputStream updateFileStream = new FileOutputStream(dest, false);

						// Launch http(s) get request
						HttpURLConnection downloadCX = (HttpURLConnection) (new URL(url)).openConnection();
						downloadCX.setRequestProperty("User-Agent", UA);

						// Use of get method
						downloadCX.setRequestMethod("GET");
						downloadCX.setDoInput(true);

						// Start the connection
						downloadCX.connect();
						InputStream is = downloadCX.getInputStream();

						// static target length to simplify stream loop
						byte[] buffer = new byte[4096];
						int sizeRead;
						// looping to read from
						// input buffer stream
						// and write to file
						// output stream
						while ((sizeRead = is.read(buffer)) > 0) {
							updateFileStream.write(buffer, 0, sizeRead);
						}

						// close file stream
						updateFileStream.close();

						// Url file initialization
						infos.mUpdatePackage = Uri.fromFile(dest);
						infos.mUpdateText = getDocumentString(
									xml,
									XML_TAG_TEXT,
									VVMApplication.getContext()
												.getString(R.string.operator_update_text));

						onUpdateAvailable(infos);
					} else {
						Logger.d(TAG
									+ "|"
									+ Thread.currentThread().getStackTrace()[2]
												.getLineNumber(),
									"VVMC2.1|Could not create update destination file");
					}

				} else {
					Logger.d(TAG
								+ "|"
								+ Thread.currentThread().getStackTrace()[2].getLineNumber(),
								"VVMC2.1|No update package url found");
				}
			}
		} catch (ClientProtocolException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Error during HTTP communication w/ update server\n"
									+ e.getMessage());
		} catch (IllegalStateException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Error while retrieving data from update server\n"
									+ e.getMessage());
		} catch (FileNotFoundException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Could not find update apk on server\n" + e.getMessage());
		} catch (MalformedURLException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Corrupted update server URL\n" + e.getMessage());
		} catch (ProtocolException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Error during communication with update server\n"
									+ e.getMessage());
		} catch (IOException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Error while downloading apk\n" + e.getMessage());
		} catch (SAXException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Error while parsing server xml\n" + e.getMessage());
		} catch (ParserConfigurationException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"VVMC2.1|Error in xml parser setup\n" + e.getMessage());
		}
	}

}
