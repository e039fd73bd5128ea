// Stand-in for the SQLite Android bindings library: the open helper, handing each call on to a
// platform android.database.sqlite.SQLiteOpenHelper whose callbacks come back here with the
// wrapping SQLiteDatabase. Every database it opens gets the SQL function unaccented(text).
package org.sqlite.database.sqlite;

import android.content.Context;
import android.database.Cursor;

import org.sqlite.database.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper {
	private final android.database.sqlite.SQLiteOpenHelper _helper;
	/** Wraps the platform database currently open, so every callback and cursor sees one object. */
	private SQLiteDatabase _db;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		this(context, name, factory, version, null);
	}

	public SQLiteOpenHelper(Context context, String name, final SQLiteDatabase.CursorFactory factory, int version,
			final DatabaseErrorHandler errorHandler) {
		_helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory == null ? null
				: new android.database.sqlite.SQLiteDatabase.CursorFactory() {
					public Cursor newCursor(android.database.sqlite.SQLiteDatabase db,
							android.database.sqlite.SQLiteCursorDriver masterQuery, String editTable,
							android.database.sqlite.SQLiteQuery query) {
						return factory.newCursor(wrap(db), new SQLiteCursorDriver(masterQuery), editTable, new SQLiteQuery(query));
					}
				}, version, errorHandler == null ? null : new android.database.DatabaseErrorHandler() {
					public void onCorruption(android.database.sqlite.SQLiteDatabase db) {
						errorHandler.onCorruption(wrap(db));
					}
				}) {
			@Override
			public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
				// Registered here, before the subclass's onConfigure runs, so that callback and
				// every later statement can already call unaccented; the real bindings get it from
				// their native build instead.
				SQLiteDatabase.addUnaccented(db);
				SQLiteOpenHelper.this.onConfigure(wrap(db));
			}

			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}

			@Override
			public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onDowngrade(wrap(db), oldVersion, newVersion);
			}

			@Override
			public void onOpen(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onOpen(wrap(db));
			}
		};
	}

	private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (_db == null || _db._db != db) {
			_db = new SQLiteDatabase(db);
		}
		return _db;
	}

	public SQLiteDatabase getWritableDatabase() {
		try {
			return wrap(_helper.getWritableDatabase());
		} catch (android.database.sqlite.SQLiteException e) {
			throw SQLiteException.of(e);
		}
	}

	public void onConfigure(SQLiteDatabase db) {
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
	}

	public void onOpen(SQLiteDatabase db) {
	}
}
