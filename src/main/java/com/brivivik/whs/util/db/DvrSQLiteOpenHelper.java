/*
 * Opens the DVR database, enabling foreign-key enforcement on writable connections and building
 * the program, station, showing, series recording and show recording tables from SQL arrays
 * supplied by the model classes. Any version change, up or down, drops and rebuilds every table in
 * one transaction, so stored DVR rows do not survive a version change.
 */
package com.brivivik.whs.util.db;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brivivik.whs.model.dvr.model.DVRProgram;
import com.brivivik.whs.model.dvr.model.DVRShowing;
import com.brivivik.whs.model.dvr.model.DVRStation;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;

import org.sqlite.database.DatabaseErrorHandler;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper for DVR database.
 * 
 */
public class DvrSQLiteOpenHelper extends SQLiteOpenHelper
{

  private static final String TAG = "DvrSQLiteOpenHelper";

  public DvrSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
  {
    super(context, name, factory, version);
  }

  public DvrSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler)
  {
    super(context, name, factory, version, errorHandler);
  }

  @Override
  public void onOpen(SQLiteDatabase db)
  {
    super.onOpen(db);
    if (!db.isReadOnly())
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      {
        db.execSQL("PRAGMA foreign_keys=ON;"); // for foreign key constraints
      }
    }
  }

  @Override
  public void onConfigure(SQLiteDatabase db)
  {
    super.onConfigure(db);
    if (!db.isReadOnly())
    {
      // onConfigure runs before onCreate, onUpgrade and onOpen, so the constraints already apply
      // while tables are built.
      db.setForeignKeyConstraintsEnabled(true);
    }
  }

  /**
   * Create database tables.
   */
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // Creation runs in the reverse of the drop order in recreateTables, so each table is built
    // before those that reference it.
    executeStrings(db, DVRProgram.getCreateTableDB());
    executeStrings(db, DVRStation.getCreateTableDB());
    executeStrings(db, DVRShowing.getCreateTableDB());
    executeStrings(db, DVRSeriesRecording.getCreateTableDB());
    executeStrings(db, DVRShowRecording.getCreateTableDB());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    Log.i(TAG, "Upgrading database");
    // Both version numbers are ignored; all DVR rows are discarded and the schema is rebuilt.
    recreateTables(db);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    Log.i(TAG, "Downgrading database");
    recreateTables(db);
  }

  public void recreateTables(SQLiteDatabase db)
  {
    try
    {
      // If any drop or create throws, setTransactionSuccessful is skipped and endTransaction rolls
      // everything back, leaving the old tables in place.
      db.beginTransaction();
      // Note: recordings and showings are dropped before the tables they reference
      executeStrings(db, DVRShowRecording.getDropTableDB());
      executeStrings(db, DVRSeriesRecording.getDropTableDB());
      executeStrings(db, DVRShowing.getDropTableDB());
      executeStrings(db, DVRProgram.getDropTableDB());
      executeStrings(db, DVRStation.getDropTableDB());
      onCreate(db);
      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }
  }

  /**
   * Execute strings in DB if string array is not null.
   * 
   * @param db
   * @param stringsToExecute
   */
  private void executeStrings(SQLiteDatabase db, String[] stringsToExecute)
  {
    // A null array is skipped, so a model with no statements adds nothing; statements run in array
    // order.
    if (stringsToExecute != null)
    {
      for (String s : stringsToExecute)
      {
        db.execSQL(s);
      }
    }
  }
}
