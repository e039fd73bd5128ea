/*
 * Holds the app's logging settings in one lazily created shared instance. It merges a local level
 * and file count with remote level, count and size values, all read from MoxiSharedPreferences.
 * The constructor and prepare both load every setting. prepare also stores the LoggerService and
 * registers a receiver, so later preference broadcasts reload the matching setting. The effective
 * level comes from getLoggingLevel, and a change to it restarts the service; count and size limits
 * are pushed into the single LogFileManager.
 */
package com.brivivik.whs.util.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class LogManager {

	/**
	 * Constants : Log Manager 
	 */
	public static final String TAG = LogManager.class.getSimpleName();
	/**
	 * Means "no explicit level"; getLevelValue returns it for "D", null or any unrecognised
	 * string.
	 */
	public static final int LOG_LEVEL_DEFAULT = -1;
	public static final int LOG_LEVEL_OFF = 0;
	public static final int LOG_LEVEL_ERROR = 1;
	public static final int LOG_LEVEL_WARN = 2;
	public static final int LOG_LEVEL_INFO = 3;
	public static final int LOG_LEVEL_VERBOSE = 4;
	/**
	 * Equals 86,400,000 milliseconds, one day.
	 */
	public static final int LOGMANAGER_ROLLING_FREQUENCY = 1000 * 60 * 60 * 24;
	public static final int LOGMANAGER_REMOTE_LOG_FILES_MAXIMUM_COUNT_DEFAULT = 3;
	public static final int LOGMANAGER_REMOTE_LOG_FILES_MAXIMUM_SIZE_DEFAULT = 1024 * 1024;
	public static final int LOGMANAGER_REMOTE_LOG_LEVEL_DEFAULT = LOG_LEVEL_OFF;
	public static final int LOGMANAGER_REMOTE_LOG_LEVEL_DEFAULT_DEBUG = LOG_LEVEL_INFO;
	/**
	 * A local file count equal to this value (0) means the remote count is used instead, see
	 * updateMaximumNumberLogFiles.
	 */
	public static final int LOGMANAGER_LOCAL_LOG_FILES_MAXIMUM_COUNT_DEFAULT_CODE = LOG_LEVEL_OFF;

	/**
	 * singleton instance
	 */
	private static LogManager s_instance = null;

	/**
	 * instance variables
	 */
	private LoggerService _loggerService;
	private int _loggingLevelRemote;
	private int _loggingLevelLocal;
	private int _maximumNumberLogFilesRemote;
	private int _maximumNumberLogFilesLocal;
	private long _maximumFileSizeRemote;
	/**
	 * Field initialisers run before the constructor body, so the null checks in the update methods
	 * pass during construction.
	 */
	private LogFileManager _logFileManager = new LogFileManager(
			BaseApplication.getAppContext(), null);
	private BroadcastReceiver _logPrefReceiver;

	/**
	 * getInstance()
	 */
	public static synchronized LogManager getInstance() {
		// The method is synchronized, so concurrent first calls cannot create two instances.
		if (s_instance == null) {
			s_instance = new LogManager();
		}
		return s_instance;
	}

	/**
	 * constructor
	 */
	protected LogManager() {

		// retrieve settings from preferences
		updateRemoteLogSettings();
		// The remote settings are loaded before the local level, so the old-level check in
		// updateRemoteLogSettings sees the initial 0. No service is set yet, so restartService
		// does nothing here.
		updateMaximumNumberLogFilesLocal();
		updateLoggingLevelLocal();
	}

	/**
	 * prepare the logger service
	 */
	public void prepare(LoggerService service) {

		// The service is stored before the updates below, so a level change found there can
		// restart it.
		_loggerService = service;

		// Set up the preference-update listener
		_logPrefReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// if we're still registered for notification
				if (_logPrefReceiver != null) {
					// get the incoming action
					String action = intent.getAction();

					// A local level change restarts the service so logcat is relaunched with the
					// new filter. A count change only updates the file limit, and account
					// activation reloads all remote values.
					if (action.contentEquals(context
							.getString(R.string.logs_level_notification))) {
						updateLoggingLevelLocal();
						restartService();
					} else if (action.contentEquals(context
							.getString(R.string.logs_count_notification))) {
						updateMaximumNumberLogFilesLocal();
					} else if (action
							.equals("account.activate")) {
						Log.i(TAG, "onReceive: " + intent.getAction());
						updateRemoteLogSettings();
					}
				}
			}
		};

		// register for the settings change notification
		IntentFilter filter = new IntentFilter(
				service.getString(R.string.logs_level_notification));
		filter.addAction(service.getString(R.string.logs_count_notification));
		filter.addAction("account.activate");
		// The filter listens for the same three actions that onReceive distinguishes.
		BaseApplication.registerNotificationReceiver(_logPrefReceiver, filter);

		// retrieve settings from preferences
		updateRemoteLogSettings();
		updateMaximumNumberLogFilesLocal();
		updateLoggingLevelLocal();
	}

	/**
	 * release all resources
	 */
	public void release() {
		// deregister for the settings change notification
		BaseApplication.unregisterNotificationReceiver(_logPrefReceiver);
		// onReceive checks this field, so a broadcast delivered after release is ignored.
		_logPrefReceiver = null;
		// dereference the service
		_loggerService = null;
	}

	/**
	 * restart the log service
	 */
	private void restartService() {
		if (_loggerService != null) {
			_loggerService.restart();
		}
	}

	/**
	 * getRemoteDefaultLevel(): return the default remote logging level, depending on whether this
	 * is a debug build.
	 */
	private int getRemoteDefaultLevel() {
		// isDebug returns false, so this yields LOG_LEVEL_OFF (0).
		return isDebug() ? LOGMANAGER_REMOTE_LOG_LEVEL_DEFAULT_DEBUG : LOGMANAGER_REMOTE_LOG_LEVEL_DEFAULT;
	}

	/**
	 * getDefaultLevel(): return the Default logging level from remote preference or null if it
	 * cannot be obtained.
	 */
	public String getDefaultLevel() {
		String defaultLevel;
		defaultLevel = MoxiSharedPreferences.getInstance().getString("mobile_log_level",null);
		return defaultLevel;
	}

	/**
	 * getLevelValue(): return the integer value of string log level.
	 */
	private int getLevelValue(String strLogLevel) {
		// set logging level for file
		int level = LOG_LEVEL_DEFAULT;
		if (strLogLevel != null) {
			// "E", "W", "I" and "V" map to 1 through 4; anything else, such as "X", keeps -1.
			if (strLogLevel.equals("E"))
				level = LOG_LEVEL_ERROR;
			else if (strLogLevel.equals("W"))
				level = LOG_LEVEL_WARN;
			else if (strLogLevel.equals("I"))
				level = LOG_LEVEL_INFO;
			else if (strLogLevel.equals("V"))
				level = LOG_LEVEL_VERBOSE;
			else if (strLogLevel.equals("D"))
				// "D" selects the default level
				level = LOG_LEVEL_DEFAULT;
		}
		return level;
	}

	/**
	 * updateMaximumNumberLogFilesLocal
	 */
	private void updateMaximumNumberLogFilesLocal() {
		// An absent "logs_count" reads as 0, the code meaning the local count is unset.
		_maximumNumberLogFilesLocal = MoxiSharedPreferences.getInstance().getInt("logs_count",LOGMANAGER_LOCAL_LOG_FILES_MAXIMUM_COUNT_DEFAULT_CODE);
		updateMaximumNumberLogFiles();
	}

	/**
	 * setMaximumNumberLogFilesRemote
	 */
	private void setMaximumNumberLogFilesRemote(int maximumNumberLogFiles) {
		_maximumNumberLogFilesRemote = maximumNumberLogFiles;
		updateMaximumNumberLogFiles();
	}

	/**
	 * getDefaultMaxNumberFiles(): return the Default number of files from remote preference.
	 */
	public int getDefaultMaxNumberFiles() {
		return _maximumNumberLogFilesRemote;
	}

	/**
	 * updateMaximumNumberLogFiles
	 */
	private void updateMaximumNumberLogFiles() {
		if (_logFileManager != null) {
			// Example: local 0 with remote 3 gives 3 files, while local 5 gives 5 whatever the
			// remote value is.
			if (_maximumNumberLogFilesLocal == LOGMANAGER_LOCAL_LOG_FILES_MAXIMUM_COUNT_DEFAULT_CODE) {
				_logFileManager.setMaximumNumberOfLogFiles(_maximumNumberLogFilesRemote);
			} else {
				_logFileManager.setMaximumNumberOfLogFiles(_maximumNumberLogFilesLocal);
			}
		}
	}

	/**
	 * updateLoggingLevelLocal
	 */
	public void updateLoggingLevelLocal() {
		// The "D" default maps to LOG_LEVEL_DEFAULT, so getLoggingLevel falls back to the remote
		// level.
		String levelName = MoxiSharedPreferences.getInstance().getString("logs_level","D"); // use "D" is default.

		_loggingLevelLocal = getLevelValue(levelName);
	}

	/**
	 * setLoggingLevelRemote
	 */
	private void setLoggingLevelRemote(String levelName) {
		_loggingLevelRemote = getLevelValue(levelName);
		// The remote level is never left at -1, so getLoggingLevel returns a concrete level when
		// the local one is unset; with isDebug false, "D" becomes OFF (0).
		if (_loggingLevelRemote == LOG_LEVEL_DEFAULT) {
			_loggingLevelRemote = getRemoteDefaultLevel();
		}
	}

	/**
	 * getLoggingLevel
	 */
	public int getLoggingLevel() {

		int levelToUse = _loggingLevelLocal;

		// if no local level is set
		if (_loggingLevelLocal == LOG_LEVEL_DEFAULT) {
			// Example: local "D" (-1) with remote "W" gives 2.
			levelToUse = _loggingLevelRemote;
		}

		return levelToUse;
	}

	/**
	 * setMaximumFileSizeRemote
	 */
	private void setMaximumFileSizeRemote(long size) {
		_maximumFileSizeRemote = size;
		updateMaximumFileSize();
	}

	/**
	 * updateMaximumFileSize
	 */
	private void updateMaximumFileSize() {
		if (_logFileManager != null) {
			_logFileManager.setMaximumSizeOfLogFiles(_maximumFileSizeRemote);
		}
	}

	/**
	 * updateRemoteLogSettings
	 */
	private void updateRemoteLogSettings() {
		String maxNbrFiles = MoxiSharedPreferences.getInstance().getString(
				"mobile_log_count", null);
		if (maxNbrFiles != null) {
			// A non-numeric value makes parseInt throw NumberFormatException, which is not caught
			// here. The same holds for parseLong below.
			setMaximumNumberLogFilesRemote(Integer.parseInt(maxNbrFiles));
		} else {
			setMaximumNumberLogFilesRemote(LOGMANAGER_REMOTE_LOG_FILES_MAXIMUM_COUNT_DEFAULT);
		}

		String maxFileSize = MoxiSharedPreferences.getInstance().getString(
				"mobile_log_size", null);
		if (maxFileSize != null) {
			setMaximumFileSizeRemote(Long.parseLong(maxFileSize));
		} else {
			setMaximumFileSizeRemote(LOGMANAGER_REMOTE_LOG_FILES_MAXIMUM_SIZE_DEFAULT);
		}

		// The effective level is captured before the remote level changes, so the service restarts
		// only when the level actually in use differs. Example: with local "I" set, changing the
		// remote level leaves it at 3 and causes no restart.
		int oldLevel = getLoggingLevel();
		String level = MoxiSharedPreferences.getInstance().getString("mobile_log_level", null);
		if (level != null) {
			setLoggingLevelRemote(level);
		} else {
			setLoggingLevelRemote("D");
		}

		if (oldLevel != getLoggingLevel()) {
			restartService();
		}
	}

	/**
	 * getLogFileManager
	 */
	public LogFileManager getLogFileManager() {
		return _logFileManager;
	}

	/**
	 * getLogcatLevel
	 */
	public static String getLogcatLevel(int level) {
		// Inverse of getLevelValue for logcat's filter. Example: 3 gives "I", while OFF (0),
		// DEFAULT (-1) or any other value gives "S", logcat's silent priority.
		return level == LOG_LEVEL_ERROR ? "E"
				: (level == LOG_LEVEL_WARN ? "W"
						: (level == LOG_LEVEL_INFO ? "I"
								: (level == LOG_LEVEL_VERBOSE ? "V" : "S")));
	}

	/**
	 * isDebug
	 */
	public static boolean isDebug() {
		return false;
	}
}
