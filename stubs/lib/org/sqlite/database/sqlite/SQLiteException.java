// Stand-in for the SQLite Android bindings library: the bindings' own SQLite error, thrown where
// the platform throws android.database.sqlite.SQLiteException (opening and execSQL).
package org.sqlite.database.sqlite;

public class SQLiteException extends android.database.sqlite.SQLiteException {
	public SQLiteException(String error) {
		super(error);
	}

	public SQLiteException(String error, Throwable cause) {
		super(error, cause);
	}

	/** Gives e itself if it is already one of these, otherwise one wrapping it. */
	static SQLiteException of(android.database.sqlite.SQLiteException e) {
		return e instanceof SQLiteException ? (SQLiteException) e : new SQLiteException(e.getMessage(), e);
	}
}
