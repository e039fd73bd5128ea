// Stand-in for the SQLite Android bindings library: wraps the platform
// android.database.sqlite.SQLiteQuery handed to a CursorFactory.
package org.sqlite.database.sqlite;

public final class SQLiteQuery {
	final android.database.sqlite.SQLiteQuery _query;

	SQLiteQuery(android.database.sqlite.SQLiteQuery query) {
		_query = query;
	}

	@Override
	public String toString() {
		return _query.toString();
	}
}
