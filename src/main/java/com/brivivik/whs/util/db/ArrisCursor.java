/*
 * Wraps the SQLite cursor so that, while debug logging is on, a process-wide atomic counter rises
 * on each construction and falls on each close, logging multiples of twenty together with the
 * query text. Count and move failures are logged and turned into empty or failed results instead
 * of exceptions.
 */
package com.brivivik.whs.util.db;

import android.util.Log;

import com.brivivik.whs.util.logging.LogManager;

import java.util.concurrent.atomic.AtomicLong;

import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteCursorDriver;
import org.sqlite.database.sqlite.SQLiteQuery;

/**
 * An extension to the database cursor. This class overrides the constructor and close method to log a cursor count
 * to look for a cursor leak.
 * 
 */
public class ArrisCursor extends SQLiteCursor
{
  private static final boolean _isDebug = false;
  private static final int OUTPUT_MOD = 20;
  private static final String TAG = "ArrisCursor";
  private String m_shortQuery;
  private static AtomicLong s_cursorCount = new AtomicLong(0);

  /**
   * See {@link SQLiteCursor#SQLiteCursor(SQLiteCursorDriver, String, SQLiteQuery)}
   * 
   * @param driver
   * @param editTable
   * @param query
   */
  public ArrisCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query)
  {
    super(driver, editTable, query);
    // query.toString() is kept as the label printed in the count log.
    init(query.toString());
  }

  private void init(String query)
  {
    m_shortQuery = query;
    if (LogManager.isDebug())
      logCursorCount(true);
  }

  @Override
  public void close()
  {
    // The decrement runs after the parent close and only when debug logging is on, matching the
    // increment in init.
    super.close();
    if (LogManager.isDebug())
      logCursorCount(false);
  }

  @Override
  public int getCount()
  {
    // Any exception from the parent count is logged and reported as 0 rows, so callers see an
    // empty cursor instead of an exception.
    int count = 0;
    try
    {
      count = super.getCount();
    }
    catch (Exception e)
    {
      Log.e(TAG, "failed to get count due to closed cursor window");
    }
    return count;
  }

  @Override
  public boolean onMove(int oldPosition, int newPosition)
  {
    // A failed move is logged and returned as false, so moveToPosition reports failure rather than
    // throwing.
    boolean didMove = false;
    try
    {
      didMove = super.onMove(oldPosition, newPosition);
    }
    catch (Exception e)
    {
      Log.e(TAG, "failed to move position due to closed cursor window");
    }
    return didMove;
  }

  private void logCursorCount(boolean increment)
  {
    long count = increment ? s_cursorCount.incrementAndGet() : s_cursorCount.decrementAndGet();

    // Only multiples of OUTPUT_MOD are logged: reaching 20 open cursors logs "inc number=20", and
    // closing back from 21 to 20 logs "dec number=20".
    if (count % OUTPUT_MOD == 0)
    {
      String op = increment ? "inc" : "dec";

      String logString = String.format("cursors: op=%s number=%d query=%s", op, count,
              m_shortQuery);
      Log.d(TAG, logString);
    }
  }
}
