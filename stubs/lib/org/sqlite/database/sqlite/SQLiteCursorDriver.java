// Stand-in for the SQLite Android bindings library: wraps the platform
// android.database.sqlite.SQLiteCursorDriver handed to a CursorFactory.
package org.sqlite.database.sqlite;

public final class SQLiteCursorDriver {
	final android.database.sqlite.SQLiteCursorDriver _driver;

	SQLiteCursorDriver(android.database.sqlite.SQLiteCursorDriver driver) {
		_driver = driver;
	}
}
