/*
 * Static helpers that read a named column from the current cursor row and fall back to a caller
 * default when the column is absent or holds SQL NULL. The boolean and calendar readers build on
 * the integer and long readers, and times are stored as whole seconds.
 */
package com.brivivik.whs.util.db;

import android.database.Cursor;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class ColumnHelper
{
  /**
   * Returns the default only when the column is missing; for a present column it tells whether the
   * current row's value is non-null.
   */
  public static boolean exists(Cursor cursor, String columnName, boolean defaultValue)
  {
    boolean result = defaultValue;
    int index = cursor.getColumnIndex(columnName);
    if (index >= 0)
    {
      result = !cursor.isNull(index);
    }
    return result;
  }

  public static String getCursorString(Cursor cursor, String columnName, String defaultValue)
  {
    String rVal = defaultValue;

    int columnIdx = cursor.getColumnIndex(columnName);

    if (columnIdx >= 0)
    {
      rVal = cursor.getString(columnIdx);
      // A null from getString is confirmed with isNull before the default replaces it.
      if (rVal == null && cursor.isNull(columnIdx))
      {
        rVal = defaultValue;
      }
    }

    return rVal;
  }

  public static int getCursorInteger(Cursor cursor, String columnName, int defaultValue)
  {
    int rVal = defaultValue;

    int columnIdx = cursor.getColumnIndex(columnName);

    if (columnIdx >= 0)
    {
      rVal = cursor.getInt(columnIdx);
      // getInt also yields 0 for NULL, so a 0 counts as missing only when isNull confirms it; a
      // stored 0 is kept.
      if (rVal == 0 && cursor.isNull(columnIdx))
      {
        rVal = defaultValue;
      }
    }

    return rVal;
  }

  public static long getCursorLong(Cursor cursor, String columnName, long defaultValue)
  {
    long rVal = defaultValue;

    int columnIdx = cursor.getColumnIndex(columnName);

    if (columnIdx >= 0)
    {
      rVal = cursor.getLong(columnIdx);
      if (rVal == 0 && cursor.isNull(columnIdx))
      {
        rVal = defaultValue;
      }
    }

    return rVal;
  }

  public static boolean getCursorBoolean(Cursor cursor, String columnName, boolean defaultValue)
  {
    // Only a stored 1 is true; 2 or -1 read as false, and a missing or NULL column gives the
    // default.
    int value = getCursorInteger(cursor, columnName, defaultValue ? 1 : 0);
    return value == 1;
  }

  /**
   * Reads a time stored in seconds and returns it as a calendar.
   * 
   * @param cursor
   * @param columnName
   * @param defaultTimeInMS
   */
  public static Calendar getCursorCalendar(Cursor cursor, String columnName, long defaultTimeInMS)
  {
    // The default is truncated to whole seconds, so a default of 1999 ms becomes 1 s and the
    // returned calendar holds 1000 ms.
    long defaultTimeInC = defaultTimeInMS / 1000;
    long rValInC = getCursorLong(cursor, columnName, defaultTimeInC);
    Calendar rVal = new GregorianCalendar();
    rVal.setTimeInMillis(rValInC * 1000);
    return rVal;
  }

  /**
   * Converts a calendar to seconds for use in selections.
   * 
   * @param c
   *          calendar passed in
   * @return time in seconds
   */
  public static long getSelectionLong(Calendar c)
  {
    // Integer division drops sub-second precision, matching the second values stored in the
    // columns.
    return c.getTimeInMillis() / 1000;
  }
}
