// Stand-in for the SQLite Android bindings library: a database handle that hands each call on to
// a platform android.database.sqlite.SQLiteDatabase. The bindings' native build added the SQL
// function unaccented(text), which SQLiteOpenHelper registers on every database it opens.
package org.sqlite.database.sqlite;

import android.database.Cursor;

import java.text.Normalizer;

public final class SQLiteDatabase {
	final android.database.sqlite.SQLiteDatabase _db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		_db = db;
	}

	/** Makes the cursors of a query; factory.newCursor gives the database it was opened with. */
	public interface CursorFactory {
		Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query);
	}

	/** unaccented(text): the text with its accents folded away, e.g. 'Café' gives 'Cafe'; NULL stays NULL. */
	static void addUnaccented(android.database.sqlite.SQLiteDatabase db) {
		db.setCustomScalarFunction("unaccented", text -> text == null ? null
				: Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", ""));
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return _db.rawQuery(sql, selectionArgs);
	}

	public void execSQL(String sql) {
		try {
			_db.execSQL(sql);
		} catch (android.database.sqlite.SQLiteException e) {
			throw SQLiteException.of(e);
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		try {
			_db.execSQL(sql, bindArgs);
		} catch (android.database.sqlite.SQLiteException e) {
			throw SQLiteException.of(e);
		}
	}

	public void beginTransaction() {
		_db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		_db.setTransactionSuccessful();
	}

	public void endTransaction() {
		_db.endTransaction();
	}

	public boolean inTransaction() {
		return _db.inTransaction();
	}

	public boolean isReadOnly() {
		return _db.isReadOnly();
	}

	public void setForeignKeyConstraintsEnabled(boolean enable) {
		_db.setForeignKeyConstraintsEnabled(enable);
	}

	public String getPath() {
		return _db.getPath();
	}

	public void close() {
		_db.close();
	}
}
