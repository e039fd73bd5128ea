package com.brivivik.whs.util.logging;

import android.content.Context;
import android.util.Log;

import com.brivivik.whs.app.MoxiDefaults;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LogFileManager is responsible for interacting with the log files
 * in WHS. It keeps track of which log file is currently open, and interacts
 * with the file system to keep the files neatly organized in our logs directory.
 * <p/>
 * Files can be accessed individually by name, or as a collection, ordered by
 * the date they were created.
 * <p/>
 * Important parameters for log files, such as maximum number of files and
 * maximum size of an individual file can be set in this class.
 */
public class LogFileManager
{
	
	private static final String TAG = LogFileManager.class.getSimpleName();
	
	private static final String DEFAULT_LOG_DIR = "/logs";
	private static final String LOG_FILE_PREFIX = "log-";
	private static final String LOG_FILE_EXTENSION = ".txt";
	
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * When the file is set but the writer is null, the next write reopens that file.
	 */
	private FileWriter _currentFileWriter;
	private File _currentLogFile;
	private int _maximumNumberOfLogFiles;
	private long _maximumSizeOfLogFiles;
	private SimpleDateFormat _dateFormatter;
	private Pattern _datePattern;
	private Pattern _logPattern;
	
	/**
	 * Cache for getLogFileDate. The same Calendar instance is refilled for every name parsed.
	 */
	private String _nameOfLastParsedLogFile;
	private GregorianCalendar _lastParsedLogCreationDate;
	
	private File _logsDirectory;
	private Context _context;
	
	/**
	 * Constructor must be called with a parent context and the desired
	 * directory in which to store logs.
	 * If the directory path is null, it will default to context.getFilesDir()
	 * concatenated with logs
	 *
	 * @param context
	 * @param logsDirectoryPath
	 */
	LogFileManager (Context context, String logsDirectoryPath)
	{
		// Must be set before defaultLogsDirectory runs, because that method reads it.
		_context = context;
		
		if(logsDirectoryPath != null)
		{
			_logsDirectory = new File(logsDirectoryPath);
		}
		else
		{
			_logsDirectory = new File(defaultLogsDirectory());
		}
		
		// Names have one-second resolution. Two files created in the same second share a name, and
		// createNewFile then leaves the existing file as it is.
		_dateFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
		// Only the trailing digits-digits.txt part can match, because the single hyphen must be
		// followed by digits and then .txt. Digits inside the UUID do not interfere.
		_datePattern = Pattern.compile("[0-9]*-[0-9]*" + "\\.txt");
		_lastParsedLogCreationDate = new GregorianCalendar();
		
		// Only files carrying the current UUID are listed, rotated or deleted; other files in the
		// directory are left alone.
		_logPattern = Pattern.compile(LOG_FILE_PREFIX + MoxiDefaults.defaults().UUID() + "-[0-9]*-[0-9]*" + "\\.txt");
	}
	
	/**
	 * Deletes the oldest log files from disk until no more than the
	 * maximum number of log files remain.
	 */
	private void deleteOldLogFiles ()
	{
		//Get all logs files, ordered by creation date
		List<File> sortedLogsFiles = getLogFilesByDate();
		
		//If there are more files than the max number of files we want to allow
		//delete the oldest log files
		int i = 0;
		// The list is oldest first, so deletion starts at index 0. The limit is 0 until
		// setMaximumNumberOfLogFiles is called, and a limit of 0 or less deletes every matching
		// file.
		for(int currentNumberOfLogFiles = sortedLogsFiles.size(); currentNumberOfLogFiles > _maximumNumberOfLogFiles; currentNumberOfLogFiles--)
		{
			sortedLogsFiles.get(i).delete();
			i++;
		}
	}
	
	/**
	 * Returns a string path to the logs directory, and creates the directory
	 * if it doesn't exist.
	 *
	 * @return
	 */
	private String defaultLogsDirectory ()
	{
		File logDirectory = new File((_context.getFilesDir().getPath() + DEFAULT_LOG_DIR));
		if(!logDirectory.isDirectory())
		{
			logDirectory.mkdir();
		}
		
		return logDirectory.getAbsolutePath();
	}
	
	/**
	 * Ensures that the log file directory exists, and creates a new
	 * directory if it does not. Returns false if there is a problem
	 * creating the directory.
	 *
	 * @return
	 */
	private boolean checkLogsDirectory ()
	{
		//Create the log directory if it doesn't exist
		if(!_logsDirectory.isDirectory())
		{
			// mkdir creates only the last path segment and fails if the parent is missing.
			if(!_logsDirectory.mkdir())
			{
				Log.e(TAG, "Error creating logs directory");
				return false;
			}
		}
		
		return true;
	}
	
	private boolean isLogFile (File file)
	{
		return _logPattern.matcher(file.getName()).matches();
	}
	
	/**
	 * Returns a new log file named with the device UUID and the current
	 * date and time (log-UUID-yyyyMMdd-HHmmss.txt).
	 *
	 * @return
	 */
	private File createNewLogFile ()
	{
		//Create file with name as current date, to sort them by name and filter old files
		String UUID = MoxiDefaults.defaults().UUID();
		GregorianCalendar currentGregDate = new GregorianCalendar();
		Date currentDate = currentGregDate.getTime();
		String dateText = _dateFormatter.format(currentDate);
		String fileName = new String(LOG_FILE_PREFIX + UUID + "-" + dateText + LOG_FILE_EXTENSION);
		File newLogFile = new File(_logsDirectory + "/" + fileName);
		
		//Create the file
		checkLogsDirectory();
		// Rotation runs after the new file exists, so the new file counts toward the limit and the
		// oldest files go instead. On IOException the uncreated File is still returned, and
		// checkFile tries to create it again.
		try
		{
			newLogFile.createNewFile();
			deleteOldLogFiles();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return newLogFile;
	}
	
	/**
	 * Ensures that the input File is an actual file, can be
	 * written to, and exists in the filesystem.
	 * Creates the file if it does not exist.
	 * Returns true if successful or file exists and is writeable.
	 * Returns false if problematic.
	 *
	 * @param file
	 * @return
	 */
	private boolean checkFile (File file)
	{
		if(!file.exists())
		{
			try
			{
				file.createNewFile();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return file.canWrite() || file.setWritable(true);
	}
	
	/**
	 * Writes a string to the current file, creating and switching to
	 * a new file if necessary.
	 *
	 * @param message
	 */
	public void writeLogToFile (String message)
	{
		//Must have a lock on LogFileManager.this for this operation
		synchronized(LogFileManager.this)
		{
			// Order matters: first get a file and writer, then roll over if the file is a day old
			// or the message would not fit, then write. message.length() counts chars while the
			// size limit is in bytes, and the line separator is not counted.
			if(_currentLogFile == null)
			{
				File foundFile = loadCurrentLogFile();
				setCurrentLogFile(foundFile);
			}
			else if(_currentFileWriter == null)
			{
				//The file writer is gone, create a new filewriter
				//on the last log we were using
				setCurrentLogFile(_currentLogFile);
			}
			
			//Close file if it's not being valid for new logs
			if(!isCurrentLogFileValid(message.length()))
			{
				closeCurrentFile();
				File newFile = createNewLogFile();
				setCurrentLogFile(newFile);
			}
			
			//Write to the log file--finally!
			try
			{
				// Every failure, including a null writer after opening failed, drops the message
				// without trace.
				_currentFileWriter.write(message);
				_currentFileWriter.write(LINE_SEPARATOR);
				_currentFileWriter.flush();
			}
			catch(Exception e) { }
		}
	}
	
	/**
	 * Sets the current log file to the input file and creates a new
	 * file writer to the specified file.
	 *
	 * @param file
	 */
	private void setCurrentLogFile (File file)
	{
		// Monitors are reentrant, so this nested lock on the same object does not deadlock with
		// the caller's lock.
		synchronized(this)
		{
			if(checkFile(file))
			{
				_currentLogFile = file;
				try
				{
					// Append mode, so reopening a file continues it instead of truncating it.
					_currentFileWriter = new FileWriter(_currentLogFile, true);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Log.e(TAG, "Error: Cannot access log file");
			}
		}
	}
	
	/**
	 * Finds the most recent log file that we were writing to
	 * or creates a new file as necessary.
	 */
	private File loadCurrentLogFile ()
	{
		File mostRecentLogFile;
		List<File> logFiles = getLogFilesByDate();
		
		if(logFiles.size() == 0)
		{
			mostRecentLogFile = createNewLogFile();
		}
		else
		{
			// Ascending order puts the newest file last. It may already be old or full;
			// writeLogToFile checks that right after.
			mostRecentLogFile = logFiles.get(logFiles.size() - 1);
		}
		
		return mostRecentLogFile;
	}
	
	/**
	 * Returns true if a log of the argument size can be written
	 * to the current file without exceeding maximum file size or
	 * rolling over to a new date.
	 *
	 * @param newLogSize
	 * @return
	 */
	private boolean isCurrentLogFileValid (long newLogSize)
	{
		//Must have a lock on LogFileManager.this for this operation
		synchronized(LogFileManager.this)
		{
			boolean validFile = false;
			
			if (_currentLogFile != null)
			{
				Calendar currentFileDate = getLogFileDate(_currentLogFile);
				
				//get 24 hours ago
				Calendar oneDayAgo = new GregorianCalendar();
				// 24 × 60 × 60 × 1000 = 86,400,000 ms. The age comes from the timestamp in the
				// name, not from the file's modification time.
				oneDayAgo.add(Calendar.MILLISECOND, -LogManager.LOGMANAGER_ROLLING_FREQUENCY);
				
				//If this log is older than a day, create a new file
				if (currentFileDate.before(oneDayAgo))
				{
					validFile = false;
				}
				
				//If the new log is too large, create a new file
				else if ((_currentLogFile.length() + newLogSize) > _maximumSizeOfLogFiles)
				{
					validFile = false;
				}
				
				//Everything is fine, keep using the same file
				else
				{
					validFile = true;
				}
			}

			return validFile;
		}
	}
	
	/**
	 * Closes the logger file.
	 */
	public void closeCurrentFile ()
	{
		//Must have a lock on LogFileManager.this for this operation
		synchronized(LogFileManager.this)
		{
			if (_currentFileWriter != null)
			{
				Log.i(TAG, "Closing log file");
				
				try
				{
					// If close throws, both fields stay set and the next write reuses them.
					_currentFileWriter.close();
					_currentFileWriter = null;
					_currentLogFile = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns an ArrayList with all log files that have been
	 * generated by our application. If no previous logs have been
	 * made, returns an empty ArrayList.
	 *
	 * @return [List<File>]
	 */
	public List<File> getLogFiles ()
	{
		File[] allFiles = _logsDirectory.listFiles();
		
		//The directory may not exist yet
		if(allFiles == null)
		{
			return new ArrayList<>();
		}
		
		ArrayList<File> logFiles = new ArrayList<>(allFiles.length);
		
		for(int i = 0; i < allFiles.length; i++)
		{
			if(isLogFile(allFiles[i]))
			{
				logFiles.add(allFiles[i]);
			}
		}
		
		logFiles.trimToSize();
		
		return logFiles;
	}
	
	/**
	 * Returns a List of log files as File objects. Files are
	 * sorted ascending based on the date they were created.
	 * The File objects are not open, or otherwise accessible for
	 * writing to without closing the current file that LogFileManager
	 * has open.
	 *
	 * @return
	 */
	private List<File> getLogFilesByDate ()
	{
		List<File> logFiles = getLogFiles();
		
		//sort the logs ascending by the date, index 0 has the oldest date
		Collections.sort(logFiles, new Comparator<File>()
		{
			@Override
			public int compare (File lhs, File rhs)
			{
				// Read the millis at once, because the next getLogFileDate call overwrites the
				// shared Calendar.
				long lhsTime = getLogFileDate(lhs).getTimeInMillis();
				long rhsTime = getLogFileDate(rhs).getTimeInMillis();
				
				if(lhsTime < rhsTime)
				{
					return -1;
				}
				else if(lhsTime > rhsTime)
				{
					return 1;
				}
				else
				{
					return 0;
				}
			}
		});
		
		return logFiles;
	}
	
	/**
	 * Derives a Calendar object that represents the date of creation
	 * for a File that was created by LogFileManager.
	 * If the file name cannot be parsed, returns null.
	 *
	 * @param logfile
	 * @return
	 */
	private Calendar getLogFileDate (File logfile)
	{
		Calendar logFileCreationDate = null;
		
		String logFileName = logfile.getName();
		
		//If this is the same log that was parsed before, return the last date parsed.
		//The returned Calendar is shared and changes with the next parsed file
		if(_nameOfLastParsedLogFile != null && _nameOfLastParsedLogFile.contentEquals(logFileName))
		{
			return _lastParsedLogCreationDate;
		}
		
		
		Matcher mtch = _datePattern.matcher(logFileName);
		
		try
		{
			// For a name without the pattern, group() throws; the catch then returns null and
			// leaves the cache unchanged.
			mtch.find();
			String dateText = mtch.group();
			dateText = dateText.replace(LOG_FILE_EXTENSION, "");
			
			Date currentDate = _dateFormatter.parse(dateText);
			_lastParsedLogCreationDate.setTime(currentDate);
			logFileCreationDate = _lastParsedLogCreationDate;
			_nameOfLastParsedLogFile = logFileName;
		}
		//Something went wrong parsing this log
		catch(Exception e)
		{
			Log.e(TAG, "Could not parse log file: " + logFileName);
		}
		
		return logFileCreationDate;
	}
	
	/**
	 * Returns the file with matching file name in the LogFileManager
	 * directory. If the file doesn't exist, returns null.
	 *
	 * @param fileName
	 * @return
	 */
	public File getLogFile (String fileName)
	{
		File logFile = new File(_logsDirectory.getAbsolutePath() + "/" + fileName);
		// Canonical paths resolve ".." and symbolic links before the comparison, so only files
		// that end up inside the logs directory are returned.
		if(logFile.exists() && isInLogsDirectory(logFile))
		{
			return logFile;
		}
		else
		{
			return null;
		}
	}
	
	private boolean isInLogsDirectory (File file)
	{
		try
		{
			String basePath = _logsDirectory.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops a sibling directory such as logs2 from matching, and it
			// excludes the directory itself.
			return filePath.startsWith(basePath + File.separator);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	public synchronized void setMaximumNumberOfLogFiles (int maximumNumberOfLogFiles)
	{
		_maximumNumberOfLogFiles = maximumNumberOfLogFiles;
		deleteOldLogFiles();
	}
	
	public void setMaximumSizeOfLogFiles (long maximumSizeOfLogFiles)
	{
		this._maximumSizeOfLogFiles = maximumSizeOfLogFiles;
	}
}
