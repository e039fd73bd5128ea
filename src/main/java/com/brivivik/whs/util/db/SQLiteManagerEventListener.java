package com.brivivik.whs.util.db;

/**
 * Interface for objects to receive sqlite manager events.
 */
public interface SQLiteManagerEventListener {
	
	/**
	 * Indicates to the listener that sqlite manager load failed.
	 * Optionally specify a display string.
	 */
	void onSQLiteLoadFailed(String argDisplayString);
	
	/**
	 * Indicates to the listener that sqlite manager load is complete.
	 */
	void onSQLiteLoadComplete();
	
	/**
	 * Indicates to the listener that sqlite manager is closing.
	 */
	boolean onSQLiteClosing();
}
