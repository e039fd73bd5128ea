/*
 * A string-keyed map of arbitrary configuration values.
 */
package com.brivivik.whs.util.configuration;

import java.util.HashMap;

public class Configuration extends HashMap<String, Object>
{
  private static final long serialVersionUID = 986307137356868179L;
}
