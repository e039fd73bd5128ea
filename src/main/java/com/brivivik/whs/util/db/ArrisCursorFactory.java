/*
 * Makes a database that uses this factory produce ArrisCursor for every query, passing through the
 * driver, edit table and query.
 */
package com.brivivik.whs.util.db;

import android.database.Cursor;

import org.sqlite.database.sqlite.SQLiteCursorDriver;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteQuery;

/**
 * For use with {@link ArrisCursor}.
 * 
 */
public class ArrisCursorFactory implements SQLiteDatabase.CursorFactory
{

  public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query)
  {
    return new ArrisCursor(masterQuery, editTable, query);
  }

}
