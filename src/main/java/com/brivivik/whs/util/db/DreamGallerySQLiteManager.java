/*
 * Manages the DVR, local, EPG and main SQLite databases, where the main database is opened with
 * the paths of the other three. Nothing opens until an EPG name is set, either by
 * setInitalEpgDatabaseName or by reloadEPG when no EPG is loaded. Later EPG reloads run on an
 * AsyncTask that swaps in and attaches the new file. Resets, first loads and reloads hold the
 * write side of _sqliteFileLock while they close and reopen handles, and the guide event delegate
 * is told of EPG load results.
 */
package com.brivivik.whs.util.db;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DreamGallerySQLiteManager extends SQLiteManager
{

  /**
   * The running reload task, if any; a new reloadEPG cancels it while isLoadingEPG reports true.
   */
  protected ReloadDBTask _reloadDB;

  @Override
  public boolean setInitalEpgDatabaseName(String epgDatabaseName)
  {
    // Only the first call takes effect: it stores the name, opens everything with a signal and
    // returns true. Later calls return false and change nothing.
    if (_epgDatabaseName == null)
    {
      _epgDatabaseName = epgDatabaseName;
      openDatabasesAll(true);
      return true;
    }
    return false;
  }

  public DreamGallerySQLiteManager()
  {
    _epgDatabaseName = null; // Must be set on first EPG load
    // With no name yet this opens nothing; the databases open once a name is set.
    openDatabasesAll(true);
  }

  void openDatabasesAll(boolean withSignal)
  {
    // A null EPG name makes the whole method a no-op.
    if (_epgDatabaseName != null)
    {
      // DVR and local handles are reused if already open, while the EPG handle is reopened on
      // every call.
      if (_dvrDb == null)
        _dvrDb = openDvr(BaseApplication.getAppContext());
      if (_localDb == null)
        _localDb = openLocal(BaseApplication.getAppContext());
      Exception epgError = null;
      try
      {
        _epgDb = openEpg(BaseApplication.getAppContext());
      }
      catch (Exception ex)
      {
        epgError = ex;
        Log.i(TAG, "open EPG DB error=" + epgError.getMessage());
        if (!withSignal)
          epgError = null; // just a start up thing. do not signal
      }
      // The main database is always closed and reopened so it picks up the current paths; any
      // handle that failed to open is passed as a null path.
      if (_mainDb != null)
        _mainDb.close();
      _mainDb = openMain(BaseApplication.getAppContext(), (_dvrDb != null) ? _dvrDb.getPath() : null,
              (_localDb != null) ? _localDb.getPath() : null, (_epgDb != null) ? _epgDb.getPath() : null, null);
      if (withSignal)
      {
        if (epgError != null)
          GuideEventDelegateFactory.getGuideEventDelegate().epgSQLiteLoaded(_epgDatabaseName, epgError);
        else
          GuideEventDelegateFactory.getGuideEventDelegate().epgSQLiteLoaded(_epgDatabaseName, null);
      }
    }
  }

  /**
   * reset all the databases, remove and re-open
   */
  @Override
  public void resetDatabasesAll(String identity)
  {

    // Held across close, delete and reopen so no other holder of the lock sees half-removed files.
    _sqliteFileLock.writeLock().lock();
    try
    {
      if (_mainDb != null)
      {
        _mainDb.close();
        _mainDb = null;
      }
      if (_epgDb != null)
      {
        _epgDb.close();
        _epgDb = null;
      }
      if (_dvrDb != null)
      {
        _dvrDb.close();
        _dvrDb = null;
      }
      if (_localDb != null)
      {
        _localDb.close();
        _localDb = null;
      }

      setEpgLastModifiedDate(null, identity);

      Context context = BaseApplication.getAppContext();

      // Every EPG file matching the name pattern is deleted along with the fixed DVR and local
      // files. The reopen afterwards sends no signal, so an EPG open failure here is only logged.
      File[] files = getSortedEPGFiles(context);
      for (File file : files)
      {
        context.deleteDatabase(file.getName());
      }
      context.deleteDatabase("dvr.sqlite");
      context.deleteDatabase("local.sqlite");
      openDatabasesAll(false);
    }
    finally
    {
      _sqliteFileLock.writeLock().unlock();
    }
  }

  @Override
  protected SQLiteDatabase openEpg(Context context) throws SQLException
  {
    SQLiteDatabase db = null;
    // With the debug preference set, the file name comes from getRealEPGName, and a null result
    // leaves the EPG unopened with null returned; otherwise the stored name is opened.
    if (MoxiSharedPreferences.getInstance().getBoolean("use_debug_epg", false))
    {
      String debugEPG = getRealEPGName(context);
      if (debugEPG != null)
        db = openEpg(context, debugEPG);
    }
    else
    {
      db = openEpg(context, this._epgDatabaseName);
    }
    return db;
  }

  protected File[] getSortedEPGFiles(Context context)
  {
    if (LogManager.isDebug())
      Log.d(TAG, "getSortedEPGFiles");

    File dbPath = null;
    // The EPG name is used as a regex prefix, so regex characters in it, such as a dot, match
    // loosely.
    String regex = this._epgDatabaseName;

    if (MoxiSharedPreferences.getInstance().getBoolean("use_debug_epg", false))
    {
      File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      dbPath = new File(directory, regex);
      // In debug the digit suffix is optional, so the bare name in Downloads matches too. Normally
      // at least one digit is needed, so for a name "epg" the file "epg12" matches and "epg" does
      // not.
      regex = this._epgDatabaseName + "(\\d*)";
    }
    else
    {
      Context ctx = context.getApplicationContext();
      dbPath = ctx.getDatabasePath(regex);
      regex = this._epgDatabaseName + "(\\d+)";
    }

    final Pattern pattern = Pattern.compile(regex);
    File[] files = dbPath.getParentFile().listFiles(new FilenameFilter()
    {
      @Override
      public boolean accept(File dir, String name)
      {
        Matcher matcher = pattern.matcher(name);
        if (matcher.matches())
        {
          return true;
        }
        return false;
      }
    });

    // listFiles returns null when the directory is missing or unreadable; an empty array lets
    // callers loop without a null check.
    if (files == null)
      files = new File[0];
    // Sorted by modification time, newest first, so index 0 is the most recent file.
    Arrays.sort(files, new Comparator<File>()
    {
      public int compare(File f1, File f2)
      {
        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
      } // newest first
    });
    
    if (LogManager.isDebug())
    {
      for (File file : files)
      {
        Log.d(TAG, "EPG db files: " + file.getName() + ", size: " + file.length());
      }
    }

    // read from external storage
    if (MoxiSharedPreferences.getInstance().getBoolean("use_debug_epg", false) && files.length > 0)
    {
      File fExternal = files[0];
      files[0] = context.getApplicationContext().getDatabasePath("epg.sqlite");
      try
      {
        copyFile(fExternal, files[0]);
      }
      catch (IOException e)
      {
        Log.e(TAG, "loadEPG ", e);
      }
    }

    return files;
  }

  @Override
  public void reloadEPG(String newEpgName)
  {
    // A loaded EPG is swapped in the background; otherwise the first load runs synchronously on
    // the caller's thread.
    if (_epgDb != null)
    {
      if (_reloadDB != null && isLoadingEPG())
      {
        // Only a task that is still loading is cancelled, with interruption allowed; the flag is
        // then raised again for the new task.
        _reloadDB.cancel(true);
      }
      _isLoadingEPG = true;
      _reloadDB = new ReloadDBTask(newEpgName);
      _reloadDB.execute();
    }
    else
    {
      // There is no EPG currently loaded, so give this a permanent load; the write lock is held
      // since the open main database is closed and reopened
      _sqliteFileLock.writeLock().lock();
      try
      {
        _epgDatabaseName = newEpgName;
        openDatabasesAll(true);
      }
      finally
      {
        _sqliteFileLock.writeLock().unlock();
      }
    }
  }

  class ReloadDBTask extends AsyncTask<Void, Void, Void>
  {
    private String _name;

    public ReloadDBTask(String name)
    {
      _name = name;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
      // The lock is taken before the try, and the finally releases it and clears the loading flag
      // on both success and failure.
      _sqliteFileLock.writeLock().lock();
      String currentDbPath = null;
      if (_epgDb != null)
      {
        currentDbPath = _epgDb.getPath();
        Log.d(TAG, "currentDbPath: " + currentDbPath);
        _epgDb.close();
      }
      _epgDatabaseName = _name;
      try
      {
        _epgDb = openEpg(BaseApplication.getAppContext(), _name);
        if (LogManager.isDebug())
        {
          Log.d(TAG, "Reattaching EPG: " + _epgDb.getPath());
        }
        // ATTACH is skipped when the newly opened EPG path equals the one just closed.
        if (currentDbPath == null || !currentDbPath.equals(_epgDb.getPath()))
        {
          _mainDb.execSQL("ATTACH DATABASE ? as ?", new String[] { _epgDb.getPath(), getAttachEPGName(_epgDb.getPath()) });
        }
        // Adds a zeroed attribute row for each station and major channel from station_channel, but
        // only when station_major_attribute already holds at least one row; OR IGNORE skips rows
        // that conflict with existing keys.
        execSQL(ISQLiteManager.DatabaseSelector.DatabaseAll,
                "INSERT OR IGNORE INTO station_major_attribute " + "( station_id, major_channel, hidden, user_hidden, favorite, blocked, suspended, visible, tunable ) "
                        + "SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 FROM station_channel  "
                        + "WHERE EXISTS (SELECT * FROM station_major_attribute)", new Object[0]);
        _epgDatabaseName = _name;
        // Success and failure are each reported twice: by a broadcast intent and by the guide
        // delegate callback, which receives the exception on failure.
        BaseApplication.sendNotification(new Intent("epg_load_complete"));
        GuideEventDelegateFactory.getGuideEventDelegate().epgSQLiteLoaded(_name, null);
      }
      catch (Exception e)
      {
        BaseApplication.sendNotification(new Intent("epg_load_failed"));
        GuideEventDelegateFactory.getGuideEventDelegate().epgSQLiteLoaded(_name, e);
      }
      finally
      {
        _isLoadingEPG = false;
        _sqliteFileLock.writeLock().unlock();
      }

      return null;
    }
  }

}
