/*
 * Opens an EPG database whose tables are supplied from elsewhere: onCreate only logs and onUpgrade
 * does nothing, so this helper never builds or migrates the schema. Each writable open makes sure
 * lookup indexes on station_channel and schedule exist, inside one transaction.
 */
package com.brivivik.whs.util.db;

import android.content.Context;
import android.util.Log;

import org.sqlite.database.DatabaseErrorHandler;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper for the EPG database that creates indices on open.
 * 
 */
public class EpgSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "EpgSQLiteOpenHelper";

    public EpgSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public EpgSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
            DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate EPG");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Read-only opens get no indexes. The station_channel and schedule tables must already
        // exist or CREATE INDEX throws, and IF NOT EXISTS turns each later open into a no-op.
        if (!db.isReadOnly()) {
            Log.i(TAG, "CREATE INITIAL INDEX");
            db.beginTransaction();
            db.execSQL("CREATE INDEX IF NOT EXISTS ik_sc_station_channel__id on station_channel (station_channel_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_station_channel_id on schedule (station_channel_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ik_sc_station_id on station_channel (station_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ik_sc_major_channel on station_channel (major_channel)");
            // The composite index serves lookups that filter by station and then major channel,
            // alongside the single-column indexes above.
            db.execSQL("CREATE INDEX IF NOT EXISTS ik_sc_station_id_ch on station_channel (station_id, major_channel)");
            db.setTransactionSuccessful();
            db.endTransaction();
            Log.i(TAG, "CREATE INITIAL INDEX - complete");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
