/*
 * Open helper whose create and upgrade hooks are empty. It opens the named file at the given
 * version but never creates tables or changes the schema, and only the stored version number
 * moves.
 */
package com.brivivik.whs.util.db;

import android.content.Context;

import org.sqlite.database.DatabaseErrorHandler;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public class MainSQLiteOpenHelper extends SQLiteOpenHelper {

	public MainSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public MainSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	/**
	 * Left empty, so a new file starts with no tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}


}
