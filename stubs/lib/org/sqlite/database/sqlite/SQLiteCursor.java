// Stand-in for the SQLite Android bindings library: a cursor over a query, built on the platform
// android.database.sqlite.SQLiteCursor.
package org.sqlite.database.sqlite;

public class SQLiteCursor extends android.database.sqlite.SQLiteCursor {
	public SQLiteCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
		super(driver._driver, editTable, query._query);
	}
}
