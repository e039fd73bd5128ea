// Stand-in for the SQLite Android bindings library: the corruption callback, handed on by
// SQLiteOpenHelper to android.database.DatabaseErrorHandler.
package org.sqlite.database;

import org.sqlite.database.sqlite.SQLiteDatabase;

public interface DatabaseErrorHandler {
	void onCorruption(SQLiteDatabase dbObj);
}
