/*
 * Manages the DVR, EPG, local, VOD and main SQLite files and serves them all through one main
 * connection that attaches the others by alias, so every query, statement and transaction runs on
 * the main connection. Reads, statements and transactions hold the read side of _sqliteFileLock,
 * while closing, reopening, renaming and attach/detach swaps hold the write side. A VOD load
 * downloads into a temporary file in the background; handleResponse then passes it to reOpenVOD,
 * which indexes and renames it and attaches it in place of the previous file, with older files
 * deleted a minute later. Each download's Last-Modified value is stored per account and sent back
 * as If-Modified-Since on the next load.
 */
package com.brivivik.whs.util.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.IURLSQLFileDelegate;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;
import com.brivivik.whs.util.network.URLSQLFileDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;

public abstract class SQLiteManager implements ISQLiteManager, IURLResponseDelegate {
	/**
	 * This and the four version constants below are the schema versions handed to the matching
	 * open helper each time that file is opened.
	 */
	private static final int DVR_DATABASE_VERSION = 1;
	
	private static final int LOCAL_DATABASE_VERSION = 10;
	private static final int EPG_DATABASE_VERSION = 1;
	private static final int VOD_DATABASE_VERSION = 1;
	private static final int MAIN_DATABASE_VERSION = 1;
	/**
	 * File name of the main database, which holds the attachments of all the other files.
	 */
	public static String MAIN_DATABASE_NAME = "main.sqlite";
	public static final String DATABASE_LOCALE_COLLATOR = "LOCALE_COLLATOR";
	/**
	 * DVR and local files attach under these exact aliases, while the EPG and VOD aliases get the
	 * file name appended by getAttachEPGName and getAttachVODName, so an old and a new file can be
	 * attached at the same time during a swap.
	 */
	public static final String DVR_ATTACH_NAME = "dvrDb";
	public static final String DVR_DATABASE_NAME = "dvr.sqlite";
	public static final String EPG_ATTACH_NAME = "epgDb";
	/**
	 * Prefix of a download still in progress; reOpenEPG and reOpenVOD strip it when the file goes
	 * live, e.g. "tmp.vod.sqlite1700" becomes "vod.sqlite1700".
	 */
	public static final String EPG_TMP_PREFIX = "tmp.";
	public static final String LOCAL_ATTACH_NAME = "localDB";
	public static final String LOCAL_DATABASE_NAME = "local.sqlite";
	public static final String VOD_ATTACH_NAME = "vodDb";
	public static final String VOD_DATABASE_NAME = "vod.sqlite";
	public static final String VOD_TMP_PREFIX = "tmp.";
	public static final String TAG = "SQLiteManager";

	/**
	 * One cursor factory shared by every open helper this class creates.
	 */
	private ArrisCursorFactory _cursorFactory;
	/**
	 * Base name of the EPG files, used as the getSortedFiles pattern, the cleanUpDbFiles prefix
	 * and the getAttachEPGName search string; it starts out null.
	 */
	protected String _epgDatabaseName = null;
	/**
	 * Error of the last EPG load, returned by getLoadEPGError.
	 */
	protected IMoxiError _errorEPGLoading;
	/**
	 * Error of the last VOD load; loadVOD clears it and handleResponse sets it from a failed
	 * request or from reOpenVOD.
	 */
	protected IMoxiError _errorVODLoading;
	/**
	 * Every executor here is single-threaded, so the tasks queued on one of them never overlap and
	 * run one after another.
	 */
	private ScheduledExecutorService _executorEPGFileCleanup;
	protected ScheduledExecutorService _executorEPGDownload;
	protected ScheduledExecutorService _executorEPGCancel;
	private ScheduledExecutorService _executorVODFileCleanup;
	protected ScheduledExecutorService _executorVODDownload;
	protected ScheduledExecutorService _executorVODCancel;
	protected IURLRequest _epgRequest;
	protected IURLRequest _vodRequest;

	protected SQLiteDatabase _dvrDb = null;
	protected SQLiteDatabase _epgDb = null;
	protected SQLiteDatabase _localDb = null;
	protected SQLiteDatabase _vodDb = null;
	protected SQLiteDatabase _mainDb = null;
	/**
	 * The read side is held by queries, execSQL, transactions and on-disk file checks. The write
	 * side is held while connections are closed, files renamed and aliases attached or detached.
	 * Because the lock is reentrant, a thread holding the write side can also take the read side,
	 * as reOpenEPG does when it calls execSQL.
	 */
	protected final ReentrantReadWriteLock _sqliteFileLock = new ReentrantReadWriteLock();
	/**
	 * Blocks a second concurrent VOD load; loadVOD sets it and handleResponse clears it, and both
	 * synchronize on this instance.
	 */
	protected boolean _isLoadingEPG = false;
	/**
	 * Volatile so that a flag set by cancelLoadVOD, which takes no monitor, is seen by the thread
	 * that later runs handleResponse.
	 */
	protected volatile boolean _cancelLoadingEPG = false;
	protected boolean _isLoadingVOD = false;
	protected volatile boolean _cancelLoadingVOD = false;
	
	/**
	 * Only sets up executors and the receiver; no database is opened until openDatabasesAll is
	 * called.
	 */
	protected SQLiteManager() {
		init();
	}
	
	/**
	 * Creates the six single-thread executors and registers a receiver that calls cancelLoadEPG
	 * whenever the "account.deauthorize" broadcast arrives. Each instance registers its own
	 * receiver.
	 */
	private void init() {
		Log.i(TAG, "init");
		_cursorFactory = new ArrisCursorFactory();

		_executorEPGFileCleanup = Executors.newSingleThreadScheduledExecutor();
		_executorEPGDownload = Executors.newSingleThreadScheduledExecutor();
		_executorEPGCancel = Executors.newSingleThreadScheduledExecutor();
		
		_executorVODFileCleanup = Executors.newSingleThreadScheduledExecutor();
		_executorVODDownload = Executors.newSingleThreadScheduledExecutor();
		_executorVODCancel = Executors.newSingleThreadScheduledExecutor();
		
		BaseApplication.registerNotificationReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "onReceive: " + intent.getAction());
				cancelLoadEPG();
			}
		}, new IntentFilter("account.deauthorize"));
	}
	
	/**
	 * Opens each file on its own connection and then the main one; a file that fails to open stays
	 * null and is simply not attached. Failures are only logged, never thrown.
	 */
	protected void openDatabasesAll() {
		File base_dir = BaseApplication.getAppContext().getDatabasePath("tmp");
		// mkdirs on a path inside the databases directory also creates that directory, and
		// isDirectory covers the case where it already existed.
		boolean success = base_dir.mkdirs() || base_dir.isDirectory();
		if (!success) {
			Log.w(TAG, "Unable to create base database directories");
		}
		
		_dvrDb = openDvr(BaseApplication.getAppContext());
		_epgDb = openEpg(BaseApplication.getAppContext());
		_localDb = openLocal(BaseApplication.getAppContext());
		_vodDb = openVod(BaseApplication.getAppContext());
		// Main must be opened last because it needs the paths of the connections opened above in
		// order to attach them.
		_mainDb = openMain(BaseApplication.getAppContext(), _dvrDb != null ? _dvrDb.getPath() : null, _localDb != null ? _localDb.getPath() : null, _epgDb != null ? _epgDb.getPath() : null, _vodDb != null ? _vodDb.getPath() : null);
		if (LogManager.isDebug()) { Log.d(TAG, "openDatabasesAll"); }
	}

	/**
	 * Closes the main connection, which holds the attachments, before the individual connections,
	 * and nulls each field so getDBFromType returns null afterwards. Both callers hold the write
	 * lock.
	 */
	private void closeDatabasesAll() {
		if (_mainDb != null) {
			_mainDb.close();
			_mainDb = null;
		}
		if (_vodDb != null) {
			_vodDb.close();
			_vodDb = null;
		}
		if (_localDb != null) {
			_localDb.close();
			_localDb = null;
		}
		if (_epgDb != null) {
			_epgDb.close();
			_epgDb = null;
		}
		if (_dvrDb != null) {
			_dvrDb.close();
			_dvrDb = null;
		}
	}

	/**
	 * Under the write lock: closes everything, clears the stored last-modified values for the
	 * given identity so the next downloads are unconditional, deletes every EPG and VOD file that
	 * getSortedFiles matches plus the DVR and local files, and reopens through openDatabasesAll.
	 * The main file itself is not deleted here.
	 */
	@Override
	public void resetDatabasesAll(String identity) {
		Log.i(TAG, "resetDatabasesAll");
		
		_sqliteFileLock.writeLock().lock();
		try {
			closeDatabasesAll();
			
			setEpgLastModifiedDate(null, identity);
		    setVodLastModifiedDate(null, identity);
			
		    Context context = BaseApplication.getAppContext();
		    
			for (File file : getSortedFiles(context, _epgDatabaseName)) {
				context.deleteDatabase(file.getName());
			}
			for (File file : getSortedFiles(context, VOD_DATABASE_NAME)) {
				context.deleteDatabase(file.getName());
			}
			context.deleteDatabase(DVR_DATABASE_NAME);
			context.deleteDatabase(LOCAL_DATABASE_NAME);
			
			openDatabasesAll();
		} finally {
			_sqliteFileLock.writeLock().unlock();
		}
	}

	/**
	 * The selected connection is only checked for being open; the method always returns _mainDb,
	 * because the other files are reached through their attach aliases. The EPG case checks
	 * _epgDb, and any selector not listed uses _mainDb itself. Example: DatabaseVOD with _vodDb
	 * null returns null, so query returns null even though the main connection is open.
	 */
	private SQLiteDatabase getDBFromType(DatabaseSelector type) {
		SQLiteDatabase db = null;
		if (type == DatabaseSelector.DatabaseDVR) {
			db = _dvrDb;
		} else if(type == DatabaseSelector.DatabaseEPG) {
			db = _epgDb != null ? _mainDb : null;
		} else if(type == DatabaseSelector.DatabaseLocal) {
			db = _localDb;
		} else if(type == DatabaseSelector.DatabaseVOD) {
			db = _vodDb;
		} else {
			db = _mainDb;
		}
		return (db != null ? _mainDb : null);
	}
	
	/**
	 * SQLiteManager.exists(DatabaseSelector type)
	 * @param type
	 * @return true if the db exists, otherwise false
	 */
	@Override
	public boolean exists(DatabaseSelector type) {
		// DVR, local and VOD report whether their connection is open, and every other selector
		// checks the disk under the read lock, because EPG file names change only under the write
		// lock.
		boolean retval = false;
		if (type == DatabaseSelector.DatabaseDVR) {
			retval =  _dvrDb != null;
		} else if(type == DatabaseSelector.DatabaseLocal) {
			retval =  _localDb != null;
		} else if(type == DatabaseSelector.DatabaseVOD) {
			retval =  _vodDb != null;
		} else {
			// any other selector reports whether an EPG file is present
			_sqliteFileLock.readLock().lock();
			try {
				retval = getRealEPGName(BaseApplication.getAppContext()) != null;
			} finally {
				_sqliteFileLock.readLock().unlock();
			}
		}
		return retval;
	}
	
	/**
	 * A failure is logged and null returned; unlike the EPG and VOD opens, the DVR file is kept on
	 * disk.
	 */
	protected SQLiteDatabase openDvr(Context context) {
		SQLiteDatabase retval = null;
		Log.i(TAG, "open DVR db=" + DVR_DATABASE_NAME);
		DvrSQLiteOpenHelper dvrDbOpenHelper = new DvrSQLiteOpenHelper(context, DVR_DATABASE_NAME, _cursorFactory, DVR_DATABASE_VERSION);
		try {
			retval = dvrDbOpenHelper.getWritableDatabase();
		} catch (SQLException e) {
			Log.e(TAG, "open DVR ERROR db=" + DVR_DATABASE_NAME, e);
		}
		return retval;
	}
	
	/**
	 * Any failure deletes the file and returns null, so the next open or download starts from
	 * scratch instead of reusing a file that would not open. Every exception is caught despite the
	 * throws clause.
	 */
	protected SQLiteDatabase openEpg(Context context, String dbName) throws SQLException {
		SQLiteDatabase retval = null;
		Log.i(TAG, "open epg db=" + dbName);
		try {
			EpgSQLiteOpenHelper epgDbOpenHelper = new EpgSQLiteOpenHelper(context, dbName, _cursorFactory, EPG_DATABASE_VERSION);
			retval = epgDbOpenHelper.getWritableDatabase();
			Log.d(TAG, "open WR SUCCESS db=" + dbName);
		} catch (SQLiteException sqle) {
			Log.d(TAG, "open SQLiteException db=" + dbName);
			context.deleteDatabase(dbName);
		} catch (Exception e) {
			Log.e(TAG, "open ERROR db=" + dbName, e);
			context.deleteDatabase(dbName);
		}
		return retval;
	}
	
	/**
	 * Runs the persist-file migration first, so the helper opens the migrated data.
	 */
	protected SQLiteDatabase openLocal(Context context) {
		SQLiteDatabase db = null;
		Log.i(TAG, "open Local db=" + LOCAL_DATABASE_NAME);
		upgradeOldLocalFile(context, LOCAL_DATABASE_NAME);
		LocalSQLiteOpenHelper localDbOpenHelper = new LocalSQLiteOpenHelper(context, LOCAL_DATABASE_NAME, _cursorFactory, LOCAL_DATABASE_VERSION);
		try {
			db = localDbOpenHelper.getWritableDatabase();
		} catch (SQLException e) {
			Log.e(TAG, "open Local ERROR db=" + LOCAL_DATABASE_NAME, e);
		}

		return db;
	}
	
	// moves the old persist.sqlite file to the local db name if that does not exist yet
	private void upgradeOldLocalFile(Context context, String localDbName) {

	    // The rename happens only when the local file does not exist yet; the delete below runs in
	    // every case, so if a local file already existed, the old file's contents are dropped
	    // rather than merged.
	    try {
	    	File oldPersistTable = context.getDatabasePath("persist.sqlite");
            if (oldPersistTable != null && oldPersistTable.exists()) {
		    	File localDbFile = context.getDatabasePath(localDbName);
		    	if (localDbFile != null && !localDbFile.exists()) {
		    		Log.i(TAG, "upgrading older Local db");
		    		oldPersistTable.renameTo(localDbFile);
		    	}
		    	
                Log.i(TAG, "removing older Local db");
                oldPersistTable.delete();
            }
	    } catch (Exception e) {
	    	Log.e(TAG, "difficulty upgrading old local database.  Persisted values lost");
	    }
	}
	
	/**
	 * Opens the newest VOD file by modification time; with no file on disk the name is null, so
	 * _vodDb stays null and no VOD alias is attached.
	 */
	protected SQLiteDatabase openVod(Context context) throws SQLException {
		return openVod(context, getRealVODName(context));
	}
	
	/**
	 * A null name returns null without touching the disk; a failed open deletes the file, exactly
	 * as in openEpg.
	 */
	protected SQLiteDatabase openVod(Context context, String dbName) throws SQLException {
		SQLiteDatabase retval = null;
		if (dbName != null) {
			Log.i(TAG, "open vod db=" + dbName);
			try {
				VodSQLiteOpenHelper vodDbOpenHelper = new VodSQLiteOpenHelper(context, dbName, _cursorFactory, VOD_DATABASE_VERSION);
				retval = vodDbOpenHelper.getWritableDatabase();
				Log.d(TAG, "open WR SUCCESS db=" + dbName);
			} catch (SQLiteException sqle) {
				Log.d(TAG, "open SQLiteException db=" + dbName);
				context.deleteDatabase(dbName);
			} catch (Exception e) {
				Log.e(TAG, "open ERROR db=" + dbName, e);
				context.deleteDatabase(dbName);
			}
		}
		return retval;
	}
	
	/**
	 * Opens main and attaches each non-null path, binding both the path and the alias as
	 * parameters. Any failure, including a failed attach, deletes the main file and returns null,
	 * leaving _mainDb null so that every query returns null until the next successful open.
	 */
	protected SQLiteDatabase openMain(Context context, String dvr_db_file_path, String local_db_file_path, String epg_db_file_path, String vod_db_file_path) throws SQLException {
		SQLiteDatabase retval = null;
        try {
        	MainSQLiteOpenHelper mainDbOpenHelper = new MainSQLiteOpenHelper(context, MAIN_DATABASE_NAME, _cursorFactory, MAIN_DATABASE_VERSION);

        	retval = mainDbOpenHelper.getWritableDatabase();
        	Log.i(TAG, "open WR SUCCESS db=" + MAIN_DATABASE_NAME);
            if (dvr_db_file_path != null ) {
                retval.execSQL("ATTACH DATABASE ? as ?" , new String[]{dvr_db_file_path, DVR_ATTACH_NAME});
            }
            if (epg_db_file_path != null ) {
                retval.execSQL("ATTACH DATABASE ? as ?" , new String[]{epg_db_file_path,  getAttachEPGName(epg_db_file_path)});
            }
            if (local_db_file_path != null ) {
                retval.execSQL("ATTACH DATABASE ? as ?" , new String[]{local_db_file_path, LOCAL_ATTACH_NAME});
            }
            if (vod_db_file_path != null ) {
                // Example: path ".../vod.sqlite1700" is attached as "vodDbvod.sqlite1700".
                retval.execSQL("ATTACH DATABASE ? as ?" , new String[]{vod_db_file_path, getAttachVODName(vod_db_file_path)});
            }
            return retval;
        } catch (SQLiteException sqle) {
        	Log.e(TAG, "open SQLiteException db=" + MAIN_DATABASE_NAME);
        	context.deleteDatabase(MAIN_DATABASE_NAME);
        } catch (Exception e) {
			Log.e(TAG, "open ERROR db=" + MAIN_DATABASE_NAME, e);
        	context.deleteDatabase(MAIN_DATABASE_NAME);
        }
        return null;

	}

	/**
	 * The write lock is taken first, and the reentrant lock then also grants the read side to the
	 * same thread; both are released in reverse order. Afterwards it broadcasts the same two
	 * completion intents that finished downloads send.
	 */
	@Override
	public void onLocaleChanged() {
		Log.i(TAG, "onLocaleChanged");
		_sqliteFileLock.writeLock().lock();
		_sqliteFileLock.readLock().lock();
		closeDatabasesAll();
		openDatabasesAll();
		_sqliteFileLock.readLock().unlock();
		_sqliteFileLock.writeLock().unlock();
		BaseApplication.sendNotification(new Intent("epg_load_complete"));
		BaseApplication.sendNotification(new Intent("vod_load_complete"));
	}

	/**
	 * Runs the statement unchanged with no bind arguments; a closed database or any exception
	 * gives null, and the exception is only logged.
	 */
	@Override
	public Cursor query(DatabaseSelector db_selector, String sql) {
		_sqliteFileLock.readLock().lock();
		try {
			SQLiteDatabase database = getDBFromType(db_selector);
			if (database == null) {
				return null;
			}
			try {				
			    return database.rawQuery(sql, null);
			} catch (Exception e) {
				Log.e(TAG, "failed to execute raw query", e);
			}
		} finally {
			_sqliteFileLock.readLock().unlock();
		}
		return null;
	}
	
	/**
	 * ISQLiteManager.query(DatabaseSelector db_selector, String table, String[] selectionArgs)
	 * @param db_selector db type
	 * @param table the select statement to run
	 * @param selectionArgs arguments bound to the statement
	 * @return cursor or null
	 */
	@Override
	public Cursor query(DatabaseSelector db_selector, String table, String[] selectionArgs) {
		return query(db_selector, table, null, selectionArgs, null);
	}
	
	/**
	 * Runs a raw query built from a base select statement with optional WHERE and ORDER BY clauses
	 * @param db_selector the database selector
	 * @param table the base select statement
	 * @param where the where clause in sql prepared statement form
	 * @param selectionArgs arguments bound to the statement
	 * @param orderBy the order by clause, or null
	 * @return the cursor or null
	 */
	@Override
	public Cursor query(DatabaseSelector db_selector, String table, String where, String[] selectionArgs, String orderBy) {
		// Example: table "SELECT * FROM t", where "a = ?" and orderBy "b" give "SELECT * FROM t
		// WHERE a = ? ORDER BY b". A null or empty where is skipped, but for orderBy only null is
		// skipped.
		_sqliteFileLock.readLock().lock();
		try {
			SQLiteDatabase database = getDBFromType(db_selector);
			if (database == null) {
				return null;
			}
			try {	
				StringBuilder sql = null;
				if (where != null && where.length() > 0) {
					sql = new StringBuilder(table);
					sql.append(" WHERE ").append(where);
				}
				if (orderBy != null) {
					if (sql == null) {
						sql = new StringBuilder(table);
					}
					sql.append(" ORDER BY ").append(orderBy);
				}
			    return database.rawQuery((sql != null ? sql.toString() : table), selectionArgs);
			} catch (Exception e) {
				Log.e(TAG, "failed to execute raw query", e);
			}
		} finally {
			_sqliteFileLock.readLock().unlock();
		}
		return null;
	}
	
	/**
	 * Does nothing when the database is not open, and logs errors without reporting them, so the
	 * caller cannot tell whether the statement ran.
	 */
	@Override
	public void execSQL(DatabaseSelector db_selector, String sql, Object[] bindArgs) {
		_sqliteFileLock.readLock().lock();
		try {
			SQLiteDatabase database = getDBFromType(db_selector);
			if (database != null) {
				try {
					database.execSQL(sql, bindArgs);
				} catch (Exception e) {
					Log.e(TAG, "failed to execute sql", e);
				}
			}
		} finally {
			_sqliteFileLock.readLock().unlock();
		}
	}
	
	/**
	 * Acquires the read lock even when no database is open and leaves it held; only endTransaction
	 * releases it. Each call must therefore be paired with endTransaction on the same thread,
	 * since a reentrant read lock cannot be released by another thread. Until then, any swap
	 * waiting for the write lock is held back.
	 */
	@Override
	public void beginTransaction(DatabaseSelector db_selector) {
		_sqliteFileLock.readLock().lock();
		SQLiteDatabase database = getDBFromType(db_selector);
		if (database != null) {
			database.beginTransaction();
		}
	}

	/**
	 * Takes no lock of its own and relies on the read lock held since beginTransaction.
	 */
	@Override
	public void setTransactionSuccessful(DatabaseSelector db_selector) {
		SQLiteDatabase database = getDBFromType(db_selector);
		if (database != null) {
			database.setTransactionSuccessful();
		}
	}
	
	/**
	 * The finally block releases the read lock taken by beginTransaction even if endTransaction
	 * throws or no database is open.
	 */
	@Override
	public void endTransaction(DatabaseSelector db_selector) {
		try {
			SQLiteDatabase database = getDBFromType(db_selector);
			if (database != null) {
				database.endTransaction();
			}
		} finally {
			_sqliteFileLock.readLock().unlock();
		}
	}
	
	/**
	 * Example: type "vod_download" with identity "abc" gives "vod_download_abc". A null identity
	 * falls back to the active account's portal identity, and the result is null when there is no
	 * active account or account.
	 */
	private String getLastModifiedKey(String type, String identity) {
		if (identity != null) {
			return type + "_" + identity;
		}
		if (Moxi.activeMoxi() == null) {
			return null;
		} else if (Moxi.activeMoxi().getAccount() == null) {
			return null;
		} else {
			return type + "_" + Moxi.activeMoxi().getAccount().getPortalIdentity();
		}
	}

    /**
     * Copy source file to destination dest_file
     * @param src
     * @param dest_file
     * @throws IOException 
     */
    public static void copyFile(File src, File dest_file) throws IOException {
    	// The destination is created if missing and then truncated by FileOutputStream, and
    	// transferFrom copies inChannel.size() bytes starting at position 0. Closing each channel
    	// also closes its stream.
    	Log.d(TAG, "copyFile " + dest_file.getAbsolutePath());
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        if (!dest_file.exists()) {
        	dest_file.createNewFile();
        }
        
        try {
        	inChannel = new FileInputStream(src).getChannel();
        	outChannel = new FileOutputStream(dest_file).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
        }
    	Log.d(TAG, "copyFile destFile exists=" + dest_file.exists() + " length=" + dest_file.length());
    }
	
	//Returns the database files named sqLite followed by digits, most recently modified first
	protected File[] getSortedFiles(Context context,final String sqLite) {
		// matches() requires the whole name to be the base followed by one or more digits. Example
		// with base "vod.sqlite": "vod.sqlite1700" matches, but "vod.sqlite", "tmp.vod.sqlite1700"
		// and "vod.sqlite1700-journal" do not. Newest-first order makes index 0 the file that
		// getRealEPGFile and getRealVODFile treat as live.
		if (LogManager.isDebug()) { Log.d(TAG, "getSortedFiles"); }
		final Pattern pattern = Pattern.compile(sqLite + "(\\d+)");
		Context appContext = context.getApplicationContext();
		File []files = appContext.getDatabasePath(sqLite).getParentFile().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (pattern.matcher(name).matches()) {
					return true;
				}
				return false;
			}
		});
		Arrays.sort(files, new Comparator<File>(){ 
			public int compare(File first, File second) { 
				return Long.valueOf(second.lastModified()).compareTo(first.lastModified()); 
			} 
		});
		
		if (LogManager.isDebug()) {
			for (File file : files) {
				Log.d(TAG, "db files: " + file.getName() + ", size: " + file.length());
			}
		}
		return files;
	}
	
	/**
	 * Deletes the db files with the given prefix that are older than the given time stamp
	 * @return the number of files with the prefix that are left
	 */
	private int cleanUpDbFiles(final long currentFileTimeStamp, final String prefixName) {
		// Unlike getSortedFiles, this uses startsWith, so any file whose name begins with the
		// prefix counts, and only files strictly older than the timestamp are deleted. Example:
		// files modified at T and T-5 with timestamp T leave one file and return 1. A file that
		// was just renamed keeps its modification time, so it equals the timestamp and survives.
		if (LogManager.isDebug()) { Log.d(TAG, "Delete old DB files:" + prefixName); }

		//Just keep deleting all expired files
		int total_files = 0;
		Context appContext = BaseApplication.getAppContext();
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.startsWith(prefixName)) {
					return true;
				}
				return false;
			}
		};
		File []files = appContext.getDatabasePath(prefixName).getParentFile().listFiles(filter);
		total_files = files.length;
		for(File file: files){
			if(file.lastModified() < currentFileTimeStamp){
				Log.i(TAG, "Deleting DB file: " + file.getName());
				file.delete();
				total_files--;
			}
		}
		
		return total_files;
	}
	
	//***************************************************
	// -----------Start EPG DB Section---------------------
	//***************************************************
	
	String getAttachEPGName(String file_name) {
		// Appends the path from the last occurrence of the EPG base name to its end, so the path
		// must contain _epgDatabaseName. Distinct file names give distinct aliases, which lets the
		// new file attach before the old one detaches.
		StringBuilder sb = new StringBuilder(30);
		sb.append(EPG_ATTACH_NAME);
		if (file_name != null) {
			int start = file_name.lastIndexOf(_epgDatabaseName);
			int end = file_name.length();
			sb.append(file_name.substring(start, end));
		}
		return sb.toString();
	}

	/**
	 * Base of the stored last-modified key for EPG downloads.
	 */
	protected String getEpgRequestName() {
		return "epg.download";
	}
	
	/**
	 * Returns null here, so openDatabasesAll leaves _epgDb null and openMain attaches no EPG file.
	 */
	protected SQLiteDatabase openEpg(Context context) throws SQLException {
		return null;
	}

	protected String getRealEPGName(Context context) {
		File file = getRealEPGFile(context);
		return (file != null ? file.getName() : null);
	}
	
	/**
	 * Newest matching EPG file on disk, or null when there is none.
	 */
	protected File getRealEPGFile(Context context) {
		File[] files = getSortedFiles(context, _epgDatabaseName);
		return (files != null && files.length > 0 ? files[0] : null);
	}

	/**
	 * Storing a null string clears the saved date; with no key, because there is no account and no
	 * identity, nothing is written.
	 */
	protected void setEpgLastModifiedDate(String lastModifiedStr, String identity) {
		String prefKey = getLastModifiedKey(getEpgRequestName(), identity);
		if (prefKey != null) {
			MoxiSharedPreferences.getInstance().putString(prefKey, lastModifiedStr);
		}
	}
	
	/**
	 * Null when there is no key or nothing has been stored under it.
	 */
	protected String getEpgLastModifiedDate() {
		String prefKey = getLastModifiedKey(getEpgRequestName(), null);
		return (prefKey == null ? null : MoxiSharedPreferences.getInstance().getString(prefKey, null));
	}
	
	/**
	 * When no EPG file remains, the stored date is cleared so the next request carries no
	 * If-Modified-Since; then temporary EPG files older than the timestamp are removed as well.
	 */
	private void cleanUpEPG(long currentEpgFileTimeStamp) {
		if (cleanUpDbFiles(currentEpgFileTimeStamp, _epgDatabaseName) == 0) {
			setEpgLastModifiedDate(null, null);
		}
		cleanUpDbFiles(currentEpgFileTimeStamp, EPG_TMP_PREFIX + _epgDatabaseName);
	}

	@Override
	public IMoxiError getLoadEPGError() {
		return _errorEPGLoading;
	}
	
	@Override
	public boolean isLoadingEPG() {
		return _isLoadingEPG;
	}
	
	@Override
	public void cancelLoadEPG() {
	}
	
	@Override
	public synchronized void loadEPG(URL epg_url) {
	}
	
	/**
	 * On a later download, the temporary file is indexed, renamed to its stripped name and swapped
	 * in. On the first download, with no previous EPG, it is copied to the plain base name and
	 * attached unindexed; a background task then indexes the still-present temporary file and
	 * calls reOpenEPG again. Because _epgDb is set by then, that second call renames the indexed
	 * file and swaps it in for the unindexed copy.
	 */
	protected IMoxiError reOpenEPG(final File newDbPath) {
		Log.i(TAG, "epg.reopen");
		final SQLiteDatabase oldEpgDb = _epgDb;
		Context context = BaseApplication.getAppContext(); 
		SQLiteDatabase newEpgDb = openEpg(context, newDbPath.getName());
		if (newEpgDb != null) {
			if (oldEpgDb != null) {
				indexEPG(newEpgDb);
			}
			
			newEpgDb.close();
			// The timestamp is read after close, so it includes the writes made while indexing;
			// cleanup later deletes only files older than this.
			final long newEpgFileTimeStamp = newDbPath.lastModified();
			
			//Change the name of the copied file back to the original one
			String newDbPathName = oldEpgDb != null ? newDbPath.getName().substring(EPG_TMP_PREFIX.length()) : _epgDatabaseName;
			File dbPath = new File(newDbPath.getParent(), newDbPathName);
			// Removes any file already at the target name so the renamed or copied file replaces
			// it.
			if (dbPath.exists()) {
				Log.d(TAG, "Deleting new DB file, it already exists:" + dbPath.getName());
				dbPath.delete();
			}

			//Now we remove the temp db from Main db and attach the new one that was downloaded
			_sqliteFileLock.writeLock().lock();
			try {
				
				if (oldEpgDb != null) {
					newDbPath.renameTo(dbPath);
					if (LogManager.isDebug()) { Log.d(TAG, "renamed TMP DB"); }
				} else {
					try {
						copyFile(newDbPath, dbPath);
						if (LogManager.isDebug()) { Log.d(TAG, "copied TMP DB"); }
					} catch (IOException e) {
						// If the copy fails, the file is renamed instead, which removes the
						// temporary file, so the first-run branch below takes its fallback path.
						newDbPath.renameTo(dbPath);
						if (LogManager.isDebug()) { Log.d(TAG, "renamed TMP DB (failed copy)"); }
					}
				}
				
				_epgDb = openEpg(context, dbPath.getName());

				//ATTACHING NEW DB TO MAIN
				if (LogManager.isDebug()) { Log.d(TAG, "Reattaching EPG"); }
				// The new file is attached before the old one is detached; their aliases differ by
				// file name, so both can be attached at once.
				_mainDb.execSQL("ATTACH DATABASE ? as ?", new String[]{_epgDb.getPath(), getAttachEPGName(_epgDb.getPath())} );

				if (oldEpgDb != null) {
					if (LogManager.isDebug()) { Log.d(TAG, "Detaching EPG"); }
					_mainDb.execSQL("DETACH DATABASE ?", new String[]{getAttachEPGName(oldEpgDb.getPath())} );
					oldEpgDb.close();
				}
				
				// Seeds station_major_attribute with one all-zero row per station_channel row, and
				// OR IGNORE keeps rows that already exist. With mobile_mp_supported true, the
				// WHERE EXISTS clause adds nothing while the table is still empty. execSQL takes
				// the read lock, which this thread may do while it holds the write lock.
				if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
					String sql = "INSERT OR IGNORE INTO station_major_attribute ( station_id, major_channel, hidden, user_hidden, favorite, blocked, suspended, visible, tunable ) SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 FROM station_channel "
							
							//-- Insert rows that were added for the new EPG, should not fail
							+ " WHERE EXISTS (SELECT * FROM station_major_attribute)";
					
					execSQL(DatabaseSelector.DatabaseAll, sql, new Object[] {});
				} else {
					String sql = "INSERT OR IGNORE INTO station_major_attribute ( station_id, major_channel, hidden, user_hidden, favorite, blocked, suspended, visible, tunable ) SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 FROM station_channel ";
					execSQL(DatabaseSelector.DatabaseAll, sql, new Object[] {});
				}

				//First EPG: index the temp copy in the background and reopen from it
				if (oldEpgDb == null) {
					// The temporary file still exists only when the copy succeeded.
					if (newDbPath.exists()) {
						// Runs on the single cleanup thread; the nested reOpenEPG call waits for
						// the write lock until this call has released it.
						_executorEPGFileCleanup.execute(new Runnable() {
							public void run() {
								SQLiteDatabase tempEpgDb = openEpg(BaseApplication.getAppContext(), newDbPath.getName());
								indexEPG(tempEpgDb);
								tempEpgDb.close();
								reOpenEPG(newDbPath);
							}
						});
					} else {
						//Copy failed and the temp file was renamed, index the opened db directly
						Log.d(TAG, "Fallback indexing of first run EPG");
						indexEPG(_epgDb);
					}
				}
				
				//Clean up the old files
				_executorEPGFileCleanup.schedule(new Runnable() {
					public void run() {
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
						cleanUpEPG(newEpgFileTimeStamp);
					}
				}, 1, TimeUnit.MINUTES);

			} finally {
				_sqliteFileLock.writeLock().unlock();
			}
					
			//Signal to the UI we have completed
			BaseApplication.sendNotification(new Intent("epg_load_complete"));
		}
		// Returns null on every path, including when the new file could not be opened.
		return null;
	}
	
	/**
	 * All indexes are created in one transaction, so a failure ends it without success and none of
	 * them are kept; IF NOT EXISTS makes a second run on an already indexed file do nothing. A
	 * null database is ignored.
	 */
	private void indexEPG(SQLiteDatabase db) {
		//Add indexes to the newly downloaded db
		if (db != null) {
			try {
				Log.i(TAG, "CREATE INDEX EPG");
				db.beginTransaction(); 
            	
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_air_date on schedule (air_date)");
				Log.i(TAG, "CREATE INDEX ik_sch_air_date");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_end_date on schedule (end_date)");
				Log.i(TAG, "CREATE INDEX ik_sch_end_date");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_station_channel_id on schedule (station_channel_id)");
				Log.i(TAG, "CREATE INDEX ik_sch_station_channel_id");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_program_id on schedule (program_id)");
				Log.i(TAG, "CREATE INDEX ik_sch_program_id");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_air_end_date on schedule (air_date, end_date)");
				Log.i(TAG, "CREATE INDEX ik_sch_air_end_date");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_air_end_date_pid on schedule (air_date, end_date, program_id)");
				Log.i(TAG, "CREATE INDEX ik_sch_air_end_date_pid");
				
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_prog_program_title_id on program (program_title_id)");
				Log.i(TAG, "CREATE INDEX ik_prog_program_title_id");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_prog_external_identifier on program (external_identifier)");
				Log.i(TAG, "CREATE INDEX ik_prog_external_identifier");
				
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_prti_title on program_title (title)");
				Log.i(TAG, "CREATE INDEX ik_prti_title");
				
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_cc_program_id on castcredit (program_id)");
				Log.i(TAG, "CREATE INDEX ik_cc_program_id");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_cc_cast_person_id on castcredit (cast_person_id)");
				Log.i(TAG, "CREATE INDEX ik_cc_cast_person_id");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_cc_cast_role_id on castcredit (cast_role_id)");
				Log.i(TAG, "CREATE INDEX ik_cc_cast_role_id");

				db.execSQL("CREATE INDEX IF NOT EXISTS ik_cp_first_name on cast_person (first_name)");
				Log.i(TAG, "CREATE INDEX ik_cp_first_name");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_cp_last_name on cast_person (last_name)");
				Log.i(TAG, "CREATE INDEX ik_cp_last_name");

				db.execSQL("CREATE INDEX IF NOT EXISTS ik_pc_category_id on program_category (category_id)");
				Log.i(TAG, "CREATE INDEX ik_pc_category_id");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_pc_program_id on program_category (program_id)");
				Log.i(TAG, "CREATE INDEX ik_pc_program_id");

				db.execSQL("CREATE INDEX IF NOT EXISTS ik_sc_station_id on station_channel (station_id)");
				Log.i(TAG, "CREATE INDEX ik_sc_station_id");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_sc_major_channel on station_channel (major_channel)");
				Log.i(TAG, "CREATE INDEX ik_sc_major_channel");
				
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_sc_station_id_ch on station_channel (station_id, major_channel)");
				Log.i(TAG, "CREATE INDEX ik_sc_station_id_ch");
				
				db.setTransactionSuccessful();
				db.endTransaction();
				
				Log.i(TAG, "CREATE INDEX EPG - complete");
				
			} catch (Exception e) {
				Log.e(TAG, "failed to execute sql", e);
				if (db.inTransaction()) {
					db.endTransaction();
				}
			}
		}
	}
	
	//***************************************************
	// -----------End EPG DB Section---------------------
	//***************************************************

	
	//***************************************************
	// -----------Start VOD DB Section---------------------
	//***************************************************
	
	String getAttachVODName(String file_name) {
		// Example: ".../databases/vod.sqlite1700" gives "vodDbvod.sqlite1700"; the path must
		// contain VOD_DATABASE_NAME.
		StringBuilder sb = new StringBuilder(30);
		sb.append(VOD_ATTACH_NAME);
		if (file_name != null) {
			int start = file_name.lastIndexOf(VOD_DATABASE_NAME);
			int end = file_name.length();
			sb.append(file_name.substring(start, end));
		}
		return sb.toString();
	}

	protected String getRealVODName(Context context) {
		File file = getRealVODFile(context);
		return (file != null ? file.getName() : null);
	}
	
	/**
	 * Newest matching VOD file on disk, or null when there is none.
	 */
	protected File getRealVODFile(Context context) {
		File[] files = getSortedFiles(context, VOD_DATABASE_NAME);
		return (files != null && files.length > 0 ? files[0] : null);
	}

	@Override
	public IMoxiError getLoadVODError() {
		return _errorVODLoading;
	}
	
	@Override
	public boolean isLoadingVOD() {
		return _isLoadingVOD;
	}

	/**
	 * Synchronized on the same monitor as handleResponse, so starting a load and handling its
	 * result never interleave. It needs an active account, because the account is dereferenced
	 * below without a check. The method returns once the request has been queued on the download
	 * executor.
	 */
	@Override
	public synchronized void loadVOD(URL vod_url) {
		Log.i(TAG, "loadVOD " + vod_url.toExternalForm());
		if (_isLoadingVOD) {
			Log.d(TAG, "Already loading");
			return;
		}
		
		_cancelLoadingVOD = false;
		_isLoadingVOD = true;

		Context context = BaseApplication.getAppContext();
		// Example: "tmp.vod.sqlite1700000000000"; after reOpenVOD strips the prefix, the name
		// matches the getSortedFiles pattern, and the newest file becomes the live one.
		final File newDbPath = context.getDatabasePath(VOD_TMP_PREFIX + VOD_DATABASE_NAME + System.currentTimeMillis());
		Log.i(TAG, "newDbPath=" + newDbPath);
	
		// This object is passed as the response delegate, so the finished request comes back
		// through handleResponse, and the body is written to newDbPath.
		IURLSQLFileDelegate delegate = new URLSQLFileDelegate(this, null, "vodmetadata.sqlite", newDbPath);
		delegate.setEncryptionKeys(MoxiAccount.activeAccount().getEncryptionKeys());
		_vodRequest = new URLRequest(getVodRequestName(), vod_url.toString(), null, null, delegate, 
			new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear));
		MoxiAccount.activeAccount().addAuthentication(_vodRequest.getRequest(), false);

		// The read lock keeps a swap from renaming files while the check below runs.
		_sqliteFileLock.readLock().lock();
		try {
			// The conditional header is sent only while a VOD file exists on disk; without one, a
			// full download is requested even if a date is stored.
			if (getRealVODFile(context) != null) {
				String last_modified_str = getVodLastModifiedDate();
				if (last_modified_str != null) {
					if (LogManager.isDebug()) { Log.d(TAG, "if-modified-since:" + last_modified_str); }
					_vodRequest.getRequest().addHeader("If-Modified-Since", last_modified_str);
				}
			}
		} finally {
			_sqliteFileLock.readLock().unlock();
		}
		// Cleared before the request starts, so getLoadVODError reflects only this load.
		_errorVODLoading = null;
		_executorVODDownload.execute(new Runnable() {
			public void run() {
				// With a VOD db already open the download runs at minimum priority
				if (_vodDb != null) {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				}
				_vodRequest.start();
			}
		});
	}
	
	@Override
	public void cancelLoadVOD() {
		if (LogManager.isDebug()) { Log.d(TAG, "Cancelling VOD Load _isLoadingVOD=" + _isLoadingVOD + " _vodRequest=" + _vodRequest); }
		// Only acts while a load is in progress; the flag is checked first in handleResponse,
		// which then drops the result without sending any notification.
		if (_isLoadingVOD) {
			_cancelLoadingVOD = true;
			final IURLRequest request = _vodRequest;
			if (request != null) {
				_executorVODCancel.execute(new Runnable() {
					public void run() {
						// Uses the request captured above because handleResponse may clear the
						// field in the meantime.
						if (LogManager.isDebug()) { Log.d(TAG, "Cancelling VOD Request"); }
						request.cancel();
					}
				});
			}
		}
	}
	
	@Override
	public void handleResponse(IURLRequestDelegate request) {
		final IURLRequestDelegate requestFinal = request;
		// Only the VOD request is handled; any other request name is ignored.
		if (request.getRequest().getName().contentEquals(getVodRequestName())) {
			synchronized (SQLiteManager.this) {
				Log.i(TAG, "handleResponse " + request.getStatusCode() + " _isLoadingVOD=" + _isLoadingVOD + " _vodRequest=" + _vodRequest);
				
				try {
					IURLSQLFileDelegate delegate = (IURLSQLFileDelegate)requestFinal;
					// Cancellation takes precedence over both error and success: the downloaded
					// file is not applied and no intent is sent.
					if (_cancelLoadingVOD) {
						_isLoadingVOD = false;
						_vodRequest = null;
					} else if (requestFinal.getError() != null) {
						_errorVODLoading = requestFinal.getError();
						Log.e(TAG, "handleResponse " + _errorVODLoading.getErrorString());
						// While the request will retry, the loading flags stay set, so loadVOD
						// keeps rejecting new loads.
						if (!requestFinal.getRequest().willRetry()) {
							_isLoadingVOD = false;
							_vodRequest = null;
							BaseApplication.sendNotification(new Intent("vod_load_complete"));
						}
					} else if (requestFinal.getStatusCode() == 200) {
						Log.i(TAG, "VOD SQLite downloaded");
						// Cleared before the file is applied; if no account is active, the load
						// ends without reopening or notifying.
						_vodRequest = null;
						_isLoadingVOD = false;
						//Only apply the download while an account is logged in
						if (Moxi.activeMoxi() != null && Moxi.activeMoxi().getAccount() != null) {
							//Check if it actually updated something or if the values remained the same
							if (delegate.hasUpdated()) {
								// When hasUpdated is false, the current file stays live, but the
								// stored date is still refreshed.
								_errorVODLoading = reOpenVOD(delegate.getSavedFile());
							}
							//Update success - set the date in the account store
							setVodLastModifiedDate(requestFinal.getHttpResponse().getFirstHeader("last-modified").getValue(), null);
							BaseApplication.sendNotification(new Intent("vod_load_complete"));
						}
					} else {
						// Any other status that arrives without an error object ends the load and
						// broadcasts "vod_load_failed".
						_isLoadingVOD = false;
						_vodRequest = null;
						BaseApplication.sendNotification(new Intent("vod_load_failed"));
					}
				} catch (Exception e) {
					// Exceptions are logged here and not rethrown to the request.
					Log.e(TAG, "handleResponse ", e);
				}
			}
		}
	}
	
	/**
	 * Compared against the finished request's name in handleResponse, and used as the key base,
	 * e.g. "vod_download_<identity>".
	 */
	protected String getVodRequestName() {
		return "vod_download";
	}
	
	/**
	 * Same swap as reOpenEPG, except that the temporary file is always renamed, never copied. The
	 * first VOD file is attached unindexed and indexed a minute later, while later files are
	 * indexed before they are swapped in.
	 */
	protected IMoxiError reOpenVOD(final File newDbPath) {	
		Log.i(TAG, "vod.reopen");
		final SQLiteDatabase oldDb = _vodDb;
		Context context = BaseApplication.getAppContext(); 
		SQLiteDatabase newDb = openVod(context, newDbPath.getName());
		if (newDb != null) {
			if (oldDb != null) {
				indexVOD(newDb);
			}
			
			newDb.close();
			final long newVodFileTimeStamp = newDbPath.lastModified();
			
			//Change the name of the copied file back to the original one
			File dbPath = new File(newDbPath.getParent(), newDbPath.getName().substring(VOD_TMP_PREFIX.length()));

			//Now we remove the temp db from Main db and attach the new one that was downloaded
			_sqliteFileLock.writeLock().lock();
			try {
				
				newDbPath.renameTo(dbPath);
				if (LogManager.isDebug()) { Log.d(TAG, "renamed TMP DB"); }
				
				_vodDb = openVod(context, dbPath.getName());

				//ATTACHING NEW DB TO MAIN
				if (LogManager.isDebug()) { Log.d(TAG, "Reattaching VOD"); }
				// Attaching before detaching works because the two aliases differ by file name.
				_mainDb.execSQL("ATTACH DATABASE ? as ?", new String[]{_vodDb.getPath(), getAttachVODName(_vodDb.getPath())} );

				if (oldDb != null) {
					if (LogManager.isDebug()) { Log.d(TAG, "Detaching VOD"); }
					_mainDb.execSQL("DETACH DATABASE ?", new String[]{getAttachVODName(oldDb.getPath())} );
					oldDb.close();
				}

				//First VOD: index the opened db later in the background
				if (oldDb == null) {
					// Indexing runs under the write lock because the file is already live and
					// attached; queries wait until it finishes.
					_executorVODFileCleanup.schedule(new Runnable() {
						public void run() {
							Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
							_sqliteFileLock.writeLock().lock();
							try {
								indexVOD(_vodDb);
							} finally {
								_sqliteFileLock.writeLock().unlock();
							}
						}
					}, 1, TimeUnit.MINUTES);
				}
				
				//Clean up the old files
				_executorVODFileCleanup.schedule(new Runnable() {
					public void run() {
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
						cleanUpVOD(newVodFileTimeStamp);
					}
				}, 1, TimeUnit.MINUTES);

			} finally {
				_sqliteFileLock.writeLock().unlock();
			}
					
			//Signal to the UI we have completed
			BaseApplication.sendNotification(new Intent("vod_load_complete"));
		}
		// Returns null on every path, so handleResponse leaves _errorVODLoading null after a swap.
		return null;
	}
	
	protected void setVodLastModifiedDate(String lastModifiedStr, String identity) {
		String prefKey = getLastModifiedKey(getVodRequestName(), identity);
		if (prefKey != null) {
			MoxiSharedPreferences.getInstance().putString(prefKey, lastModifiedStr);
		}
	}
	
	/**
	 * The key can be null when there is no account; it is passed to getString unchecked.
	 */
	protected String getVodLastModifiedDate() {
		return MoxiSharedPreferences.getInstance().getString(getLastModifiedKey(getVodRequestName(), null), null);
	}

	private void cleanUpVOD(long currentFileTimeStamp) {
		// When no VOD file remains, the stored date is cleared so the next load is unconditional.
		if (cleanUpDbFiles(currentFileTimeStamp, VOD_DATABASE_NAME) == 0) {
			setVodLastModifiedDate(null, null);
		}
	}

	/**
	 * One transaction for all indexes, so a failure keeps none of them; IF NOT EXISTS makes a
	 * repeat run do nothing, and a null database is ignored.
	 */
	private void indexVOD(SQLiteDatabase db) {
		//Add indexes to the newly downloaded db
		if (db != null) {
			try {
				Log.i(TAG, "CREATE INDEX VOD");
				db.beginTransaction(); 
            	
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cat_parent on vod_category (parent_id)");
				Log.i(TAG, "CREATE INDEX ik_vod_cat_parent");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cat_service on vod_category (service_id)");
				Log.i(TAG, "CREATE INDEX ik_vod_cat_service");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_service_type_code on vod_service (type,cmm_service_code)");
				Log.i(TAG, "CREATE INDEX ik_vod_service_type_code");

				db.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cast_person_person on vod_castperson (person_id)");
				Log.i(TAG, "CREATE INDEX ik_vod_cast_person_person");
				db.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cast_credit_person_asset on vod_castcredit (person_id,asset_id)");
				Log.i(TAG, "CREATE INDEX ik_vod_cast_credit_person_asset");
				
				db.setTransactionSuccessful();
				db.endTransaction();
				
				Log.i(TAG, "CREATE INDEX VOD - complete");
				
			} catch (Exception e) {
				Log.e(TAG, "failed to execute sql", e);
				if (db.inTransaction()) {
					db.endTransaction();
				}
			}
		}
	}
	
	//***************************************************
	// -----------End VOD DB Section---------------------
	//***************************************************

}
