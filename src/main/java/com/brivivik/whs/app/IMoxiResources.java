/*
 * Declares typed lookups of resource items chosen by their position in a names array plus a key
 * suffix, returning integers, booleans, strings, string arrays or the composed item name.
 */
package com.brivivik.whs.app;

/**
 * Positional array lookups: the item named values[valueIndex] + "_" + key.
 */
public interface IMoxiResources {

  public int getArrayInteger( String[] values, int valueIndex, String key );
  public boolean getArrayBool( String[] values, int valueIndex, String key );
  public String getArrayString( String[] values, int valueIndex, String key );
  public String[] getArrayStrings( String[] values, String key );
  public String getArrayKey( String[] values, int valueIndex, String key );
}
