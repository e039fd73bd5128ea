/*
 * Persists DVR stations in the DVR database's DVR_Station table, with all SQL built from the
 * static constants below. upsertDB checks for a row by station_id, then inserts or updates it and
 * caches the returned key, so later calls skip the database. The Cursor constructor reads a
 * station back from a row shaped by DB_SELECT_ALL_COLUMNS plus optional attr_ columns. Equality
 * and hashing depend only on _identity. getCreateTableDB and getDropTableDB return ordered
 * statements: the table is created before its index and dropped after it.
 */
package com.brivivik.whs.model.dvr.model;

import android.database.Cursor;

import com.brivivik.whs.model.guide.protocols.GenericStationChannel;
import com.brivivik.whs.util.StringUtils;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;

public class DVRStation extends GenericStationChannel implements IDVRStation {

    /**
     * Returns false unconditionally, whatever attributes were loaded from the cursor.
     */
    public boolean isRecordable() {
        return false;
    }

    public DVRStation(String tmsid, int majorChannelNumber, int minorChannelNumber) {
        super(tmsid, majorChannelNumber, minorChannelNumber);
    }

    /**
     * Used only by the Cursor constructor; it chains to the public constructor and then applies
     * each attribute through the inherited setters.
     */
    private DVRStation(String tmsid, int majorChannelNumber, int minorChannelNumber, String name, String callsign,
                      boolean isBlocked, int streamable, boolean available, boolean subscribed, String streamUrl, String platforms,
                      int streamWanLive, int streamWanDvrInProgress, int streamWanDvrComplete) {
        this(tmsid, majorChannelNumber, minorChannelNumber);
        setName(name);
        setCallsign(callsign);
        setBlocked(isBlocked);
        setStreamable(streamable);
        setTunable(available);
        setSubscribed(subscribed);
        setStreamUrl(streamUrl);
        setPlatforms(platforms);
        setStreamWanLive(streamWanLive);
        setStreamWanDvrInprogress(streamWanDvrInProgress);
        setStreamWanDvrComplete(streamWanDvrComplete);
    }

    public void setAffiliation(String affiliation){
        _affiliation = affiliation;
    }

    /**
     * Uses only _identity, consistent with equals; a null identity gives 37 * 17 + 0 = 629.
     */
    public int hashCode() {
        int result = 17;
        result = 37 * result + (_identity != null ? _identity.hashCode() : 0);
        return result;
    }

    /**
     * Name, callsign and channel numbers are ignored, so two stations with the same identity but
     * different channels compare equal.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (!(obj instanceof DVRStation)) {
            return false;
        } else {
            DVRStation rhs = (DVRStation) obj;
            if (!StringUtils.equals(this._identity, rhs._identity)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Create the table structure for Station.
     */
    public static String[] getCreateTableDB(){
        // The table must exist before the index on its columns can be created.
        return new String[] {DB_TABLE_CREATE, DB_INDEX_CREATE_TMSID_CHANNEL } ;
    }

    /**
     * Statements to drop the database index and table.
     */
    public static String[] getDropTableDB() {
        // The index is dropped before the table it is built on.
        return new String[] {DB_INDEX_DROP_TMSID_CHANNEL, DB_TABLE_DROP};

    }
    /**
     * Update or insert a row depending on the current state in the database.
     */
    public String upsertDB(ISQLiteManager sqlite) {
        // Once _dbUpdatedKey is set, this returns it without touching the database, so later
        // changes to name or callsign are not written by further calls.
        if (_dbUpdatedKey==null) {
            // check to see if we have to update or insert.
            boolean hasResults = false;
            Cursor cursor = sqlite.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_SELECT_ALL,  new String[] {_identity});
            // A null cursor is treated like an empty result, which leads to an insert.
            if (cursor != null) {
                // moveToFirst returns true only when the query produced at least one row.
                hasResults = cursor.moveToFirst();
                cursor.close();
            }
            if (!hasResults) {
                _dbUpdatedKey = insertDB(sqlite);
            }else{
                _dbUpdatedKey = updateDB(sqlite);
            }
        }
        return _dbUpdatedKey;
    }
    private String insertDB(ISQLiteManager sqlite) {
        // DB_INSERT uses positional VALUES, so this order must match the column order in
        // DB_TABLE_CREATE: station_id, tmsid, major_channel_number, name, callsign. Because of
        // INSERT OR IGNORE, a key clash or a null tmsid makes SQLite skip the row without raising
        // an error.
        sqlite.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_INSERT, new Object[] {
                _identity,
                _tmsidString,
                _majorChannelNumber,
                _name,
                _callsign
        });
        // Returns the identity whether or not the row was actually written.
        return _identity;
    }
    private String updateDB(ISQLiteManager sqlite) {
        // The four SET values come first and station_id comes last, matching the placeholders in
        // DB_UPDATE.
        sqlite.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_UPDATE, new Object[] {
                _tmsidString,
                _majorChannelNumber,
                _name,
                _callsign,
                _identity
        });

        return _identity;
    }


    /**
     * The aliased DStation_ columns must be present in the cursor. The minor channel is always 0
     * because the table stores none. The attr_ columns are not part of DVR_Station, and when
     * missing they fall back to these defaults: blocked false, streamable -1, tunable true,
     * subscribed false, stream URL and platforms null, WAN flags -1. Affiliation is not restored.
     */
    public DVRStation(Cursor cursor) {
        this ((cursor.getString(cursor.getColumnIndex(DB_ALIAS_TMSID))),
                (cursor.getInt(cursor.getColumnIndex(DB_ALIAS_MAJOR_CHANNEL_NUMBER))),
                (0),
                (cursor.getString(cursor.getColumnIndex(DB_ALIAS_NAME))),
                (cursor.getString(cursor.getColumnIndex(DB_ALIAS_CALLSIGN))),
                ColumnHelper.getCursorBoolean(cursor, "attr_blocked", false),
                ColumnHelper.getCursorInteger(cursor, "attr_streamable", -1),
                ColumnHelper.getCursorBoolean(cursor, "attr_tunable", true),
                ColumnHelper.getCursorBoolean(cursor, "attr_subscribed", false),
                ColumnHelper.getCursorString(cursor, "attr_stream_url", null),
                ColumnHelper.getCursorString(cursor, "attr_platforms", null),
                ColumnHelper.getCursorInteger(cursor, "attr_stream_wan_live", -1),
                ColumnHelper.getCursorInteger(cursor, "attr_stream_wan_dvr_inprogress", -1),
                ColumnHelper.getCursorInteger(cursor, "attr_stream_wan_dvr_complete", -1));
    }


    /**
     * Null until the first upsertDB call, then holds the identity that was written.
     */
    private String _dbUpdatedKey;

    public static final String DB_TABLE_NAME = "DVR_Station";

    public static final String DB_INDEX_TMSID_CHANNEL = "dvr_index_tmsid_channel";


    public static final String DB_COLUMN_STATION_ID = "station_id";
    public static final String DB_COLUMN_TMSID = "tmsid";
    public static final String DB_COLUMN_MAJOR_CHANNEL_NUMBER = "major_channel_number";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_CALLSIGN = "callsign";

    /**
     * Deletes a single station; bind its station_id.
     */
    public static final String DB_DELETE = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_STATION_ID + " = ?" ;

    /**
     * Composite index on (major_channel_number, tmsid).
     */
    private static final String DB_INDEX_CREATE_TMSID_CHANNEL =
            "CREATE INDEX IF NOT EXISTS " + DB_INDEX_TMSID_CHANNEL  + " ON " + DB_TABLE_NAME + "(" + DB_COLUMN_MAJOR_CHANNEL_NUMBER + "," + DB_COLUMN_TMSID + ")";
    private static final String DB_INDEX_DROP_TMSID_CHANNEL = "DROP INDEX IF EXISTS " + DB_INDEX_TMSID_CHANNEL ;

    /**
     * Aliases let this table's columns be selected next to other tables' columns without name
     * clashes; the Cursor constructor reads these aliased names.
     */
    public static final String DB_ALIAS_PREFIX = "DStation_";

    public static final String DB_ALIAS_STATION_ID = DB_ALIAS_PREFIX + DB_COLUMN_STATION_ID;
    public static final String DB_ALIAS_TMSID = DB_ALIAS_PREFIX + DB_COLUMN_TMSID;
    public static final String DB_ALIAS_MAJOR_CHANNEL_NUMBER = DB_ALIAS_PREFIX + DB_COLUMN_MAJOR_CHANNEL_NUMBER;
    public static final String DB_ALIAS_NAME = DB_ALIAS_PREFIX + DB_COLUMN_NAME;
    public static final String DB_ALIAS_CALLSIGN = DB_ALIAS_PREFIX + DB_COLUMN_CALLSIGN;

    /**
     * Produces "DVR_Station(station_id)", for use in REFERENCES clauses.
     */
    public static final String DB_FOREIGN_KEY_STATION_ID = DB_TABLE_NAME + "(" + DB_COLUMN_STATION_ID + ")";

    /**
     * Expands to "DVR_Station.station_id AS DStation_station_id, DVR_Station.tmsid AS
     * DStation_tmsid, ..." for all five columns.
     */
    public static final String DB_SELECT_ALL_COLUMNS =
            DB_TABLE_NAME + "." + DB_COLUMN_STATION_ID + " AS " + DB_ALIAS_STATION_ID + ", " +
                    DB_TABLE_NAME + "." + DB_COLUMN_TMSID + " AS " + DB_ALIAS_TMSID + ", " +
                    DB_TABLE_NAME + "." + DB_COLUMN_MAJOR_CHANNEL_NUMBER + " AS " + DB_ALIAS_MAJOR_CHANNEL_NUMBER + ", " +
                    DB_TABLE_NAME + "." + DB_COLUMN_NAME + " AS " + DB_ALIAS_NAME + ", " +
                    DB_TABLE_NAME + "." + DB_COLUMN_CALLSIGN + " AS " + DB_ALIAS_CALLSIGN;


    /**
     * Used by upsertDB only to test whether a row with the given station_id exists.
     */
    public static final String DB_SELECT_ALL = "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_STATION_ID + " = ?";

    public static final String DB_INSERT = "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES (?,?,?,?,?)";

    public static final String DB_UPDATE = "UPDATE " + DB_TABLE_NAME + " SET " +
            DB_COLUMN_TMSID + " = ?, " +
            DB_COLUMN_MAJOR_CHANNEL_NUMBER + " = ?, " +
            DB_COLUMN_NAME + " = ?, " +
            DB_COLUMN_CALLSIGN + " = ? " +
            " WHERE " + DB_COLUMN_STATION_ID + " = ? ";

    private static final String DB_TABLE_DROP = "DROP TABLE IF EXISTS "+ DB_TABLE_NAME;

    /**
     * SQL query string to create the DVR_Station table.
     */
    private static final String DB_TABLE_CREATE =
            "CREATE TABLE " + DB_TABLE_NAME +
                    " (" +
                    DB_COLUMN_STATION_ID + " TEXT PRIMARY KEY," +
                    DB_COLUMN_TMSID + " TEXT NOT NULL," +
                    DB_COLUMN_MAJOR_CHANNEL_NUMBER + " INTEGER NOT NULL," +
                    DB_COLUMN_NAME + " TEXT," +
                    DB_COLUMN_CALLSIGN + " TEXT" +
                    ")";

}
