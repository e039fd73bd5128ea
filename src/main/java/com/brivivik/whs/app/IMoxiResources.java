package com.brivivik.whs.app;

/**
 * Positional array lookups; every result type takes its fallback as a String.
 */
public interface IMoxiResources {

  public int getArrayInteger( String[] values, int valueIndex, String defaultValue );
  public boolean getArrayBool( String[] values, int valueIndex, String defaultValue );
  public String getArrayString( String[] values, int valueIndex, String defaultValue );
  public String[] getArrayStrings( String[] values, String defaultValue );
  public String getArrayKey( String[] values, int valueIndex, String defaultValue );
}
