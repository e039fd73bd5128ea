package com.brivivik.whs.util.db;

public final class QueryEscapeUtil
{
  private QueryEscapeUtil()
  {
  }

  /**
   * Escapes the LIKE wildcards for a pattern used with ESCAPE '\', e.g. "50%_off" gives "50\%\_off".
   * The backslash itself is escaped first.
   */
  public static String escapeLIKE(String s)
  {
    return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }
}
