/*
 * Opens the local database and switches on foreign keys for writable connections. It builds the
 * schema from SQL arrays supplied by four model classes. On any version change, upgrade or
 * downgrade, it rebuilds every table but keeps the station attribute rows. migrateFrom copies nine
 * station columns into a temporary table, recreateTables drops and re-creates everything, and
 * migrateTo copies the rows back. Version 3 decides the table name: station_attribute below 3,
 * station_major_attribute from 3 on.
 */
package com.brivivik.whs.util.db;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.protocols.GenericStationChannel;
import com.brivivik.whs.model.vod.VODManager;

import org.sqlite.database.DatabaseErrorHandler;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public class LocalSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "LocalSQLiteOpenHelper";
	private static final String DB_MIGRATE_TABLE = "migrate_stations_tmp";
	private static final String DB_MIGRATE_STATION_COLUMNS = "station_id, major_channel, hidden, user_hidden, favorite, blocked, suspended, visible, tunable";

	// These constructors are just overloads of the SQLiteOpenHelper functions

	public LocalSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public LocalSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	@Override
	public void onOpen(SQLiteDatabase db) { // for older versions
		super.onOpen(db);

		// Read-only connections cannot change this setting, so they are left alone.
		if (!db.isReadOnly()) {
			if (Build.VERSION.SDK_INT < 16) {
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
		}
	}

	@Override
	public void onConfigure(SQLiteDatabase db) { // for newer versions
		super.onConfigure(db);

		if (!db.isReadOnly()) {
			db.setForeignKeyConstraintsEnabled(true);
		}
	}

	/**
	 * Create the tables within the database
	 * @param db application database
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		executeStrings(db, GenericStationChannel.getCreateTableDB());
		executeStrings(db, Moxi.getCreateTableDB());
		executeStrings(db, MoxiAccount.getCreateTableDB());
		executeStrings(db, VODManager.getCreateTableDB());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrading database from "+oldVersion+" to "+newVersion);

		// The order is required. Station rows must be saved before recreateTables drops their
		// table, and copied back only after the new table exists. For example, going from 2 to 4
		// reads station_attribute, rebuilds, then inserts into station_major_attribute.
		migrateFrom(db, oldVersion);
		recreateTables(db);
		migrateTo(db, newVersion);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Downgrading database from "+oldVersion+" to "+newVersion);
		migrateFrom(db, oldVersion);
		recreateTables(db);
		migrateTo(db, newVersion);
	}

	/**
	 * Drop and re-create the database tables
	 * @param db application database
	 */
	public void recreateTables(SQLiteDatabase db) {

		// Drops and creates run in one transaction. If any statement throws, endTransaction in the
		// finally block rolls back to the old tables, because setTransactionSuccessful was never
		// reached.
		try {
			db.beginTransaction();

			executeStrings(db, GenericStationChannel.getDropTableDB());
			executeStrings(db, Moxi.getDropTableDB());
			executeStrings(db, MoxiAccount.getDropTableDB());
			executeStrings(db, VODManager.getDropTableDB());

			onCreate(db);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Runs each statement of the array in order and skips a null array. The first failing
	 * statement throws and stops the rest.
	 */
	private void executeStrings(SQLiteDatabase db, String[] array) {
		if (array != null) {
			for (String string : array) {
				db.execSQL(string);
			}
		}
	}

	private void migrateFrom(SQLiteDatabase db, int oldVersion) {
		Log.i(TAG, "migrating from "+oldVersion);

		// Clears any temporary table left behind by an earlier interrupted migration, so the
		// CREATE below does not fail. The columns are created without types.
		db.execSQL("DROP TABLE IF EXISTS "+DB_MIGRATE_TABLE);
		db.execSQL("CREATE TABLE "+DB_MIGRATE_TABLE+" ("+DB_MIGRATE_STATION_COLUMNS+")");

		// The source table depends on the old schema version. Versions 1 and 2 read
		// station_attribute, and 3 or higher read station_major_attribute.
		if (oldVersion < 3) {
			db.execSQL("INSERT INTO "+DB_MIGRATE_TABLE+" SELECT "+DB_MIGRATE_STATION_COLUMNS+" FROM station_attribute");
		} else {
			db.execSQL("INSERT INTO "+DB_MIGRATE_TABLE+" SELECT "+DB_MIGRATE_STATION_COLUMNS+" FROM station_major_attribute");
		}
	}

	private void migrateTo(SQLiteDatabase db, int newVersion) {
		Log.i(TAG, "migrating to "+newVersion);

		if (newVersion < 3) {
			db.execSQL("INSERT INTO station_attribute SELECT "+DB_MIGRATE_STATION_COLUMNS+" FROM "+DB_MIGRATE_TABLE);
		} else {
			db.execSQL("INSERT INTO station_major_attribute SELECT "+DB_MIGRATE_STATION_COLUMNS+" FROM "+DB_MIGRATE_TABLE);
		}
		// The temporary table is dropped only after the rows are copied into the rebuilt table.
		db.execSQL("DROP TABLE IF EXISTS "+DB_MIGRATE_TABLE);
	}
}
