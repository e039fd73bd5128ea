/*
 * Opens the VOD SQLite database through the org.sqlite.database bindings and adds lookup indexes
 * each time it is opened writable. onCreate only logs and onUpgrade does nothing, so the vod_*
 * tables named in onOpen must already exist in the database file.
 */
package com.brivivik.whs.util.db;

import android.content.Context;
import android.util.Log;

import org.sqlite.database.DatabaseErrorHandler;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public class VodSQLiteOpenHelper extends SQLiteOpenHelper {

	// =========================================
	// Constants
	// =========================================

	private static final String TAG = VodSQLiteOpenHelper.class.getSimpleName();

	@SuppressWarnings("unused")
	public VodSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public VodSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	// =========================================
	// Methods
	// =========================================

	@Override
	public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate VOD");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades are not handled
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// Calls the parent first, so its open handling runs before the indexes are added.
		super.onOpen(db);
		// Don't create indexes on readonly databases:
		if (!db.isReadOnly()) {
			Log.i(TAG, "VOD - CREATE INITIAL INDEX");
			// IF NOT EXISTS makes each statement do nothing after the first writable open. The
			// transaction groups the six statements so they commit together at endTransaction.
			db.beginTransaction();
			db.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cat_parent on vod_category (parent_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cat_service on vod_category (service_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_service_type_code on vod_service (type,cmm_service_code)");
			db.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cast_person_person on vod_castperson (person_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cast_credit_person_asset on vod_castcredit (person_id,asset_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_resource_asset on vod_resource (asset_id)");
			db.setTransactionSuccessful();
			db.endTransaction();
			Log.i(TAG, "VOD - CREATE INITIAL INDEX - complete");
		}
	}
}
