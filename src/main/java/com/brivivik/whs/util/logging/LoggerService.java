package com.brivivik.whs.util.logging;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a background thread that copies this process's logcat output into the files of the
 * LogFileManager.
 */
public class LoggerService extends Service {

	/*
	 * Static characteristics
	 */
	private static final String TAG = LoggerService.class.getSimpleName();
	/**
	 * Static, so the running thread and a pending stop outlive a single service instance. A
	 * recreated service finds and reuses them.
	 */
	private static LoggerRunnable s_loggerRunnable;
	private static ScheduledExecutorService _cancelExecutor = Executors
			.newSingleThreadScheduledExecutor();
	private static ScheduledFuture<?> s_cancelRunnable;

	/*
	 * Member Data
	 */
	private LoggerBinder _binder = new LoggerBinder();
	/**
	 * Same singleton used by the logging thread for its level and file manager.
	 */
	private LogManager _logManager = LogManager.getInstance();

	/**
	 * @see android.app.Service#onCreate()
	 */

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		// Prepared before start() so the first logcat launch uses the current preferences.
		LogManager.getInstance().prepare(this);
		start();
		super.onCreate();
	}

	/**
	 * @see android.app.Service#onBind(Intent)
	 */

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		return _binder;
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Delayed, so a service recreated within 15 seconds cancels the stop in start() and
		// logging continues without a gap.
		scheduleStop();
		LogManager.getInstance().release();
		super.onDestroy();
	}

	/**
	 * Start the logging thread
	 */

	public void start() {
		if (s_cancelRunnable != null) {
			Log.i(TAG, "Cancelling stop");
			// false: a stop already running is not interrupted.
			s_cancelRunnable.cancel(false);
			s_cancelRunnable = null;
		}
		// At most one logging thread is started through this reference.
		if (s_loggerRunnable == null) {
			Log.i(TAG, "Starting logging");
			s_loggerRunnable = new LoggerRunnable();
			new Thread(s_loggerRunnable).start();
		}
	}

	/**
	 * Stop the logging thread
	 */

	public void stop() {
		if (s_loggerRunnable != null) {
			Log.i(TAG, "Stopping logging");
			s_loggerRunnable.cancel();
			// Only sets a flag. The thread exits after its current readLine or sleep returns.
			s_loggerRunnable = null;
		}
	}

	/**
	 * Stop the logging thread on a delayed schedule
	 */

	public void scheduleStop() {
		Log.i(TAG, "Scheduling logging thread stop");
		s_cancelRunnable = _cancelExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					// Null when start() has already cancelled this stop.
					if (s_cancelRunnable != null) {
						stop();
						s_cancelRunnable = null;
					}
				}
				return;
			}
		}, 15, TimeUnit.SECONDS);
	}

	/**
	 * Stop and then restart the logging thread
	 */

	public void restart() {
		Log.i(TAG, "restart");
		// Relaunches logcat so it uses the current logging level.
		stop();
		start();
	}

	/**
	 * Tell the caller if the logging thread is currently running or not
	 */

	public boolean isRunning() {
		return s_loggerRunnable != null;
	}

	/**
	 * getDefaultLoggingLevel ()
	 */

	public String getDefaultLoggingLevel() {
		return _logManager.getDefaultLevel();
	}

	/**
	 * getDefaultMaxNumberFiles ()
	 */

	public int getDefaultMaxNumberFiles() {
		return _logManager.getDefaultMaxNumberFiles();
	}
	
	/**
	 * getLogFileManager ()
	 */
	
	public LogFileManager getLogFileManager() {
		return _logManager.getLogFileManager();
	}

	/**
	 * Reads the logcat output of this process and writes it to the log files
	 */

	private class LoggerRunnable implements Runnable {

		/*
		 * Possible run state values
		 */
		private static final int NORMAL = 0;
		private static final int CANCELLED = 1;
		private static final int FAILED = 2;

		/*
		 * Member data
		 */
		private volatile int _runState;

		/**
		 * Sets the run state unless the thread has been cancelled
		 */
		private synchronized void setRunState(int state) {
			if (_runState != CANCELLED) {
				_runState = state;
			}
		}

		/**
		 * Called to initiate the logging thread running
		 */
		@Override
		public void run() {
			LogFileManager fileManager = null;					// A reference to the log file manager
			setRunState(NORMAL);								// Set the initial state
			
			// Get a reference to the file manager
			
			fileManager = _logManager.getLogFileManager();

			// Until the thread is cancelled
			
			while (_runState != CANCELLED) {
				BufferedReader bufferedReader = null;			// A buffered reader to read lines from the process
				Process process = null;
				Matcher m = null;

				// Read on every pass, so each relaunch of logcat uses the current level.
				String logcatLevel = LogManager.getLogcatLevel(_logManager.getLoggingLevel());
				// Clears FAILED from a previous pass, so a failed logcat is relaunched rather than
				// ending the thread.
				setRunState(NORMAL);

				try {
					// E.g. level 2 gives "logcat -v time -s *:W": time-stamped lines, everything
					// below warning silenced.
					String[] args = { "logcat", "-v", "time", "-s",
							"*:" + logcatLevel };
					
					process = Runtime.getRuntime().exec(args);
					bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 32 * 1024);

					// Only keep lines of this process or of the DEBUG tag
					int pid = android.os.Process.myPid();
					StringBuilder sb = new StringBuilder();
					// E.g. pid 1234 gives ".*(1234\):|/DEBUG).*", which matches "W/Tag( 1234):
					// msg" as well as any line with a DEBUG tag.
					sb.append(".*(").append(Integer.toString(pid)).append("\\):|/DEBUG).*");
					String regex = sb.toString();
					Pattern p = Pattern.compile(regex);

					// While we are still running and are still able to read
					
					while (_runState == NORMAL) {
						// Read a line
						
						String line = bufferedReader.readLine();

						// If the line is not null then save it, else sleep for a little while
						
						if (line != null) {
							// One Matcher is reused for all lines instead of allocating one per
							// line.
							if (m != null) {
								m.reset(line);
							} else {
								m = p.matcher(line);
							}

							boolean result = m.matches();
							if (result) {
								fileManager.writeLogToFile(line);
							}
						} else {
							// readLine returns null only at end of stream, once logcat has exited.
							// After a second the inner loop ends and the outer loop relaunches logcat.
							Thread.sleep(1000);
							setRunState(FAILED);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Ends the inner loop. The outer loop then relaunches logcat unless the thread
					// is cancelled.
					setRunState(FAILED);
				} catch (InterruptedException e) {
					// Would only occur if the thread is cancelled during the sleep
				} finally {
					// If we have a process reader, disconnect it
					if (bufferedReader != null) {
						try {
							bufferedReader.close();
						} catch (Exception e) {
							// Don't care
						}
						bufferedReader = null;
					}
					if (process != null) {
						try {
							process.getErrorStream().close();
						} catch (IOException e) {
							// Don't care
						}
						process.destroy();
					}
				}

				// Close out the current file if there is one

				if (s_loggerRunnable == this || s_loggerRunnable == null) {
					fileManager.closeCurrentFile();
				}
			}

			// Thread is ending so make sure that there is no reference to it anywhere
			
			if (s_loggerRunnable == this) {
				s_loggerRunnable = null;
			}
		}
		
		/**
		 * Only sets a flag read by the loops in run().
		 */
		public synchronized void cancel() {
			_runState = CANCELLED;
		}	
	}

	/**
	 * Provides the mechanism to bind this service
	 * 
	 */
	public class LoggerBinder extends Binder {

		/**
		 * Allows the binder to retrieve this service
		 * 
		 * @return The logger service that is bound
		 */
		public LoggerService getService() {
			return LoggerService.this;
		}
	}
}
