/*
 * Static logger that sends messages to logcat and, in the beta stage, also appends them to a file
 * on external storage. Setup is lazy: the first logging or tag call runs initLogging, which needs
 * a context from setContext, reads the level from a string resource and opens the log file. Each
 * level method drops empty messages and checks that logging is enabled and that the configured
 * level is at least as verbose as its own. It then chooses outputs by currentStage. All state
 * lives in static fields shared by every caller.
 */
package com.dormeren.vvmclient.android.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dormeren.vvmclient.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
	private static Context mContext;
	private static String TAG;
	private static String APP_NAME;
	private static final int DEVELOP = 0;
	private static final int DEBUG = 1;
	private static final int BETA = 2;
	private static final int RELEASE = 3;

	private static void initLogging() {
		// Without a context, mInitialized stays false, so every later call retries initialization.
		if (mContext != null) {
			String level = mContext.getResources().getString(
					R.string.application_log_level);
			APP_NAME = mContext.getResources().getString(R.string.app_name);

			// retrieve log level from application resources
			if (level != null) {
				LogLevel logLevel;
				// Matching is case-sensitive; any other string, such as "VERBOSE" or "debug",
				// falls back to DEFAULT_LOG_LEVEL, which is NONE.
				if (level.equals("TRACE")) {
					logLevel = LogLevel.TRACE;
				} else if (level.equals("DEBUG")) {
					logLevel = LogLevel.DEBUG;
				} else if (level.equals("INFO")) {
					logLevel = LogLevel.INFO;
				} else if (level.equals("WARNING")) {
					logLevel = LogLevel.WARNING;
				} else if (level.equals("ERROR")) {
					logLevel = LogLevel.ERROR;
				} else {
					logLevel = DEFAULT_LOG_LEVEL;
				}

				mLogLevel = logLevel;
				// Only NONE has index 0, so any named level enables logging; nothing in this class
				// sets mLogEnabled back to false.
				if (mLogLevel.getIndex() > 0) {
					mLogEnabled = true;
				}
			}
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File sdFile = Environment.getExternalStorageDirectory();
				// The directory is created if missing, so the file ends up in a "vvmc" folder at
				// the root of external storage.
				path = sdFile.getAbsolutePath() + "/vvmc/";

				File pathfile = new File(path);
				if (!pathfile.exists()) {
					pathfile.mkdirs();
				}
				file = new File(new File(path), "log.txt");
				Log.i("SDCAEDTAG", file.getPath());
				try {
					// Append mode keeps entries across runs; if opening fails, mOutputStream stays
					// null and logToFile only reports that to logcat.
					mOutputStream = new FileOutputStream(file, true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// mInitialized must be set before getTagForClass, which calls initialize while it is
			// false; in the other order initLogging would recurse without end.
			mInitialized = true;
			TAG = Logger.getTagForClass(Logger.class);
		}
	}

	public static void setContext(Context context) {
		// Only the first context is kept; later calls are ignored.
		if (mContext == null) {
			mContext = context;
		}
	}

	private final static String LOG_DATA_UNKNOWN = "UNKNOWN";
	private final static String LOG_STRING_SEPARATOR = "|";

	public static void initialize() {
		if (!mInitialized) {
			initLogging();
		}
	}

	/**
	 * Returns the simple class name, e.g. "PhoneStatus" for PhoneStatus.class, and initializes the
	 * logger as a side effect; a null class throws RuntimeException.
	 */
	public static String getTagForClass(Class<?> clazz) {
		StringBuilder tag = new StringBuilder();

		if (!mInitialized) {
			initialize();
		}

		if (clazz != null) {
			tag.append(clazz.getSimpleName());
		} else {
			throw new RuntimeException("Class is null");
		}

		return tag.toString();
	}
	public static String getCallerClassAndMethod () {
        try
        {
            throw new Exception("Who called me?");
        }
        catch (Exception e)
        {
            // Element 0 of the trace is this method and element 1 is its caller, so element 2
            // names the method that called the caller.
            return e.getStackTrace()[2].getClassName() + "." + e.getStackTrace()[2].getMethodName();
        }        
    }

	public enum LogLevel {
		/**
		 * Higher indexes mean more output. A configured level admits every message whose own index
		 * is lower or equal, so DEBUG (0x20) admits DEBUG, INFO, WARNING and ERROR but not TRACE
		 * (0x40).
		 */
		TRACE("TRACE", 0x40), DEBUG("DEBUG", 0x20), INFO("INFO", 0x10), WARNING(
				"WARNING", 0x08), ERROR("ERROR", 0x04), NONE("NONE", 0x00);

		private LogLevel(String name, int idx) {
			mName = name;
			mIndex = idx;
		}

		public String getName() {
			return mName;
		}

		public int getIndex() {
			return mIndex;
		}

		private String mName;
		private int mIndex;
	}

	private static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.NONE;

	private static boolean mLogEnabled = false;
	private static boolean mInitialized = false;
	/**
	 * Starts as NONE and is changed only in initLogging.
	 */
	private static LogLevel mLogLevel = DEFAULT_LOG_LEVEL;

	public static boolean isLoggingEnabled() {
		return mLogEnabled;
	}

	public static LogLevel getLevel() {
		return mLogLevel;
	}

	/**
	 * Unlike isLevelEqualOrGreaterThan, this also requires logging to be enabled, and it returns
	 * false rather than throwing for a null level.
	 */
	public static boolean isEnabledAboveLevel(LogLevel level) {
		return isLoggingEnabled()
				&& ((level != null) && (level.getIndex() <= mLogLevel
						.getIndex()));
	}

	// Used heap memory in MB
	private static long getMemorySize() {
		// Example: totalMemory 48 MB and freeMemory 16 MB give 32; integer division drops any
		// fraction below 1 MB.
		long used = Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
		return used / (1024 * 1024);
	}

	public static void i(String tag, String msg, Throwable tr) {
		// Rejected messages return before initialization, so they never cause resources to be
		// read.
		if (StringUtil.isEmpty(msg)) {
			return;
		}

		if (!mInitialized) {
			initialize();
		}

		// With a configured level of DEBUG, 0x20 >= 0x10 passes; with WARNING, 0x08 fails and the
		// message is dropped.
		if (mLogEnabled && (mLogLevel.getIndex() >= LogLevel.INFO.getIndex())) {
			// DEVELOP and DEBUG break out to the logcat call below. BETA writes to the file and
			// then also reaches logcat. RELEASE falls through into default and returns without
			// logging.
			switch (currentStage) {
			case DEVELOP:
			case DEBUG:
				break;
			case BETA:
				logToFile(LogLevel.INFO, APP_NAME + LOG_STRING_SEPARATOR
						+ "  INFO " + LOG_STRING_SEPARATOR + getMemorySize()
						+ " MB" + LOG_STRING_SEPARATOR + tag, msg, tr);
				break;
			case RELEASE:
				// do nothing, log should not be performed on release version
			default:
				return;
			}
			if (tr != null) {
				// The logcat tag joins app name, level label, used heap and caller tag with "|",
				// e.g. "App|  INFO |32 MB|PhoneStatus".
				Log.i(APP_NAME + LOG_STRING_SEPARATOR + "  INFO "
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg, tr);
			} else {
				Log.i(APP_NAME + LOG_STRING_SEPARATOR + "  INFO "
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg);
			}
		}
	}
	
	public static void infoNetwork(String tag, String msg) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}
		infonet(tag, msg, null);
	}

	private static void infonet(String tag, String msg, Throwable tr) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}

		if (!mInitialized) {
			initialize();
		}

		// Network info uses the INFO threshold, the same as i().
		if (mLogEnabled && (mLogLevel.getIndex() >= LogLevel.INFO.getIndex())) {
			switch (currentStage) {
			case DEVELOP:
			case DEBUG:
				break;
			case BETA:
				// The entry is passed to logToFile as WARNING, but logToFile does not write the
				// priority, so only the NETWORK label marks it in the file.
				logToFile(LogLevel.WARNING, APP_NAME + LOG_STRING_SEPARATOR
						+ "NETWORK" + LOG_STRING_SEPARATOR + getMemorySize()
						+ " MB" + LOG_STRING_SEPARATOR + tag, msg, tr);
				break;
			case RELEASE:
				// do nothing, log should not be performed on release version
			default:
				return;
			}
			if (tr != null) {
				Log.i(APP_NAME + LOG_STRING_SEPARATOR + "NETWORK"
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg, tr);
			} else {
				Log.i(APP_NAME + LOG_STRING_SEPARATOR + "NETWORK"
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg);
			}
		}
	}
	
	public static void debugNetwork(String tag, String msg) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}
		debugnet(tag, msg, null);
	}

	private static void debugnet(String tag, String msg, Throwable tr) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}

		if (!mInitialized) {
			initialize();
		}

		// Network debug entries need a configured level of DEBUG or TRACE, the same threshold as
		// d().
		if (mLogEnabled && (mLogLevel.getIndex() >= LogLevel.DEBUG.getIndex())) {
			switch (currentStage) {
			case DEVELOP:
			case DEBUG:
				break;
			case BETA:
				logToFile(LogLevel.WARNING, APP_NAME + LOG_STRING_SEPARATOR
						+ "NETWORK" + LOG_STRING_SEPARATOR + getMemorySize()
						+ " MB" + LOG_STRING_SEPARATOR + tag, msg, tr);
				break;
			case RELEASE:
				// do nothing, log should not be performed on release version
			default:
				return;
			}
			if (tr != null) {
				Log.d(APP_NAME + LOG_STRING_SEPARATOR + "NETWORK"
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg, tr);
			} else {
				Log.d(APP_NAME + LOG_STRING_SEPARATOR + "NETWORK"
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg);
			}
		}
	}

	public static void i(String tag, String msg) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}
		i(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}

		if (!mInitialized) {
			initialize();
		}

		if (mLogEnabled && (mLogLevel.getIndex() >= LogLevel.DEBUG.getIndex())) {
			switch (currentStage) {
			case DEVELOP:
			case DEBUG:
				break;
			case BETA:
				logToFile(LogLevel.DEBUG, APP_NAME + LOG_STRING_SEPARATOR
						+ " DEBUG " + LOG_STRING_SEPARATOR + getMemorySize()
						+ " MB" + LOG_STRING_SEPARATOR + tag, msg, tr);
				break;
			case RELEASE:
				// do nothing, log should not be performed on release version
			default:
				return;
			}
			if (tr != null) {
				Log.d(APP_NAME + LOG_STRING_SEPARATOR + " DEBUG "
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg, tr);
			} else {
				Log.d(APP_NAME + LOG_STRING_SEPARATOR + " DEBUG "
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg);
			}

		}
	}

	public static void d(String tag, String msg) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}
		d(tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}

		if (!mInitialized) {
			initialize();
		}

		if (mLogEnabled && (mLogLevel.getIndex() >= LogLevel.WARNING.getIndex())) {
			switch (currentStage) {
			case DEVELOP:
			case DEBUG:
				break;
			case BETA:
				logToFile(LogLevel.WARNING, APP_NAME + LOG_STRING_SEPARATOR
						+ "WARNING" + LOG_STRING_SEPARATOR + getMemorySize()
						+ " MB" + LOG_STRING_SEPARATOR + tag, msg, tr);
				break;
			case RELEASE:
				// do nothing, log should not be performed on release version
			default:
				return;
			}
			if (tr != null) {
				Log.w(APP_NAME + LOG_STRING_SEPARATOR + "WARNING"
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg, tr);
			} else {
				Log.w(APP_NAME + LOG_STRING_SEPARATOR + "WARNING"
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg);
			}
		}
	}

	public static void w(String tag, String msg) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}
		w(tag, msg, null);
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}

		if (!mInitialized) {
			initialize();
		}

		// Only a configured TRACE level (0x40) passes this check, so verbose output is the most
		// restricted.
		if (mLogEnabled && (mLogLevel.getIndex() >= LogLevel.TRACE.getIndex())) {
			switch (currentStage) {
			case DEVELOP:
			case DEBUG:
				break;
			case BETA:
				logToFile(LogLevel.TRACE, APP_NAME + LOG_STRING_SEPARATOR
						+ "VERBOSE" + LOG_STRING_SEPARATOR + getMemorySize()
						+ " MB" + LOG_STRING_SEPARATOR + tag, msg, tr);
				break;
			case RELEASE:
				// do nothing, log should not be performed on release version
			default:
				return;
			}
			if (tr != null) {
				Log.v(APP_NAME + LOG_STRING_SEPARATOR + "VERBOSE"
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg, tr);
			} else {
				Log.d(APP_NAME + LOG_STRING_SEPARATOR + "VERBOSE"
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg);
			}

		}
	}

	public static void v(String tag, String msg) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}
		v(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}

		if (!mInitialized) {
			initialize();
		}

		// ERROR has the lowest non-zero index, so any enabled level lets errors through.
		if (mLogEnabled && (mLogLevel.getIndex() >= LogLevel.ERROR.getIndex())) {
			switch (currentStage) {
			case DEVELOP:
			case DEBUG:
				break;
			case BETA:
				logToFile(LogLevel.ERROR, APP_NAME + LOG_STRING_SEPARATOR
						+ " ERROR " + LOG_STRING_SEPARATOR + getMemorySize()
						+ " MB" + LOG_STRING_SEPARATOR + tag, msg, tr);
				break;
			case RELEASE:
				// do nothing, log should not be performed on release version
			default:
				return;
			}
			if (tr != null) {
				Log.e(APP_NAME + LOG_STRING_SEPARATOR + " ERROR "
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg, tr);
			} else {
				Log.e(APP_NAME + LOG_STRING_SEPARATOR + " ERROR "
						+ LOG_STRING_SEPARATOR + getMemorySize() + " MB"
						+ LOG_STRING_SEPARATOR + tag, msg);
			}

		}
	}

	public static void e(String tag, String msg) {
		if (StringUtil.isEmpty(msg)) {
			return;
		}
		e(tag, msg, null);
	}

	/**
	 * Every level method switches on this value; with DEBUG, entries go to logcat only and
	 * logToFile is not reached.
	 */
	private static int currentStage = DEBUG;
	private static String path;
	private static File file;
	private static FileOutputStream mOutputStream;
	/**
	 * logToFile builds a new SimpleDateFormat from this pattern on each call, so no formatter
	 * instance is shared between threads.
	 */
	private static String pattern = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Each entry is written as date|pid|tag|message, then an optional stack trace and CRLF, then
	 * flushed. The priority argument is not written; the level appears only inside tag.
	 */
	private static void logToFile(LogLevel priority, String tag, String msg,
			Throwable tr) {
		// Protect from threads that log null strings
		tag = (tag != null) ? tag : LOG_DATA_UNKNOWN;
		msg = (msg != null) ? msg : "";

		String date_s;
		Date date = new Date();
		SimpleDateFormat formater = new SimpleDateFormat(pattern, Locale.US);
		date_s = formater.format(date);

		int pid;

		// The storage state is checked on each write because external storage can be unmounted
		// after initLogging opened the stream.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (mOutputStream != null) {
				try {
					mOutputStream.write((date_s + LOG_STRING_SEPARATOR)
							.getBytes());

					pid = android.os.Process.myPid();
					mOutputStream.write((pid + LOG_STRING_SEPARATOR).getBytes());
					mOutputStream
							.write((tag + LOG_STRING_SEPARATOR).getBytes());

					mOutputStream.write(msg.getBytes());
					if (tr != null) {
						// add the stacktrace on the file
						PrintStream ps = new PrintStream(mOutputStream);
						tr.printStackTrace(ps);
					}
					mOutputStream.write("\r\n".getBytes());
					mOutputStream.flush();
				} catch (IOException e) {
					Log.i(TAG, "file is null");
				}
			} else {
				Log.i(TAG, "file is null");
			}
		}
	}

	/**
	 * Compares only the configured level with the argument and ignores mLogEnabled. For example, a
	 * NONE configuration returns true only for NONE. A null level throws.
	 */
	public static boolean isLevelEqualOrGreaterThan(final LogLevel level) {
		if (level == null) {
			throw new IllegalArgumentException("level is mandatory");
		}

		if (!mInitialized) {
			initialize();
		}

		return mLogLevel.getIndex() >= level.getIndex();
	}
}
