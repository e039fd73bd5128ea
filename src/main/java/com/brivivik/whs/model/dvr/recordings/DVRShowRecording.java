/*
 * Stores one single-show DVR recording as a row of a SQLite table, linked to its showing and,
 * optionally, to a parent series recording. Recordings are built from objects by the constructors,
 * or from a query row by the cursor constructor, which reads the aliased columns named in
 * DB_SELECT_ALL_COLUMNS. upsertDB saves the showing first, then any live series, then checks
 * whether a row with this identity exists and either inserts or updates it. The series link is
 * held twice: as an identity string that is written to the database, and as a weak reference used
 * for the live object. The public constructors that take a series register this recording as one
 * of its scheduled episodes, and remove() unregisters it before the parent removal runs.
 */
package com.brivivik.whs.model.dvr.recordings;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRShowing;
import com.brivivik.whs.model.dvr.model.IDVRShowing;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DVRShowRecording extends DVRRecording implements
    IDVRShowRecording
{
    /**************************************************************************
     * Database Interface
     **************************************************************************
     */

    public static final String DB_TABLE_NAME = "DVR_Show_Recording";

    /**
     * Column names in table order. The CREATE TABLE statement and the positional VALUES of
     * DB_INSERT both follow this order: recording, showing, status, update status, start offset,
     * end offset, keep, series.
     */
    public static final String DB_COLUMN_RECORDING_ID = "recording_id";
    public static final String DB_COLUMN_SHOWING_ID = "showing_id";
    public static final String DB_COLUMN_STATUS = "status";
    public static final String DB_COLUMN_UPDATE_STATUS = "update_status";
    public static final String DB_COLUMN_START_OFFSET = "start_offset";
    public static final String DB_COLUMN_END_OFFSET = "end_offset";
    public static final String DB_COLUMN_KEEP = "keep";
    public static final String DB_COLUMN_SERIES_RECORDING_ID = "series_recording_id";

    /**
     * The cursor constructor reads only these prefixed alias names. A cursor passed to it must
     * therefore come from a query that selects the columns under these aliases.
     */
    public static final String DB_ALIAS_PREFIX = "DShowRec_";

    public static final String DB_ALIAS_RECORDING_ID =
        DB_ALIAS_PREFIX + DB_COLUMN_RECORDING_ID;
    public static final String DB_ALIAS_SHOWING_ID =
        DB_ALIAS_PREFIX + DB_COLUMN_SHOWING_ID;
    public static final String DB_ALIAS_STATUS =
        DB_ALIAS_PREFIX + DB_COLUMN_STATUS;
    public static final String DB_ALIAS_UPDATE_STATUS =
        DB_ALIAS_PREFIX + DB_COLUMN_UPDATE_STATUS;
    public static final String DB_ALIAS_START_OFFSET =
        DB_ALIAS_PREFIX + DB_COLUMN_START_OFFSET;
    public static final String DB_ALIAS_END_OFFSET =
        DB_ALIAS_PREFIX + DB_COLUMN_END_OFFSET;
    public static final String DB_ALIAS_KEEP =
        DB_ALIAS_PREFIX + DB_COLUMN_KEEP;
    public static final String DB_ALIAS_SERIES_RECORDING_ID =
        DB_ALIAS_PREFIX + DB_COLUMN_SERIES_RECORDING_ID;

    /**
     * Each column is qualified by the table name and renamed to its alias, for example
     * "DVR_Show_Recording.status AS DShowRec_status".
     */
    public static final String DB_SELECT_ALL_COLUMNS =
        DB_TABLE_NAME + "." + DB_COLUMN_RECORDING_ID + " AS " +
            DB_ALIAS_RECORDING_ID + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_SHOWING_ID + " AS " +
            DB_ALIAS_SHOWING_ID + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_STATUS + " AS " +
            DB_ALIAS_STATUS + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_UPDATE_STATUS + " AS " +
            DB_ALIAS_UPDATE_STATUS + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_START_OFFSET + " AS " +
            DB_ALIAS_START_OFFSET + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_END_OFFSET + " AS " +
            DB_ALIAS_END_OFFSET + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_KEEP + " AS " +
            DB_ALIAS_KEEP + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_SERIES_RECORDING_ID + " AS " +
            DB_ALIAS_SERIES_RECORDING_ID;

    /**
     * upsertDB uses this query only to test whether a row with the recording id exists, so the
     * unaliased column names it returns are never read.
     */
    public static final String DB_SELECT_ALL = "SELECT * " +
            "FROM " + DB_TABLE_NAME + " " +
            "WHERE " + DB_COLUMN_RECORDING_ID + " = ?";

    /**
     * Takes eight parameters: the seven SET values in table order, then the recording id for the
     * WHERE clause. updateDB builds its argument array in exactly this order.
     */
    public static final String DB_UPDATE = "UPDATE " + DB_TABLE_NAME + " " +
            "SET " +
                DB_COLUMN_SHOWING_ID + " = ?, " +
                DB_COLUMN_STATUS + " = ?, " +
                DB_COLUMN_UPDATE_STATUS + " = ?, " +
                DB_COLUMN_START_OFFSET + " = ?, " +
                DB_COLUMN_END_OFFSET + " = ?, " +
                DB_COLUMN_KEEP + " = ?, " +
                DB_COLUMN_SERIES_RECORDING_ID + " = ? " +
            " WHERE " + DB_COLUMN_RECORDING_ID + " = ? ";

    /**
     * recording_id is the primary key, and series_recording_id is the only nullable column. With
     * the ON DELETE CASCADE clauses, deleting a referenced showing or series row also deletes the
     * show recordings that point to it.
     */
    private static final String DB_TABLE_CREATE =
            "CREATE TABLE " + DB_TABLE_NAME + "(" +
            DB_COLUMN_RECORDING_ID + " TEXT PRIMARY KEY," +
            DB_COLUMN_SHOWING_ID + " TEXT NOT NULL," +
            DB_COLUMN_STATUS + " INTEGER NOT NULL," +
            DB_COLUMN_UPDATE_STATUS + " INTEGER NOT NULL," +
            DB_COLUMN_START_OFFSET + " INTEGER NOT NULL," +
            DB_COLUMN_END_OFFSET + " INTEGER NOT NULL," +
            DB_COLUMN_KEEP + " INTEGER NOT NULL," +

            DB_COLUMN_SERIES_RECORDING_ID + " TEXT," +

                "FOREIGN KEY (" + DB_COLUMN_SHOWING_ID + ") REFERENCES " +
                    "DVR_Showing" + "(" +
                        DB_COLUMN_SHOWING_ID + ") ON UPDATE " +
                            "CASCADE ON DELETE CASCADE," +
                "FOREIGN KEY (" + DB_COLUMN_SERIES_RECORDING_ID + ") " +
                    "REFERENCES " +
                        "DVR_Series_Recording" + "(" +
                            DB_COLUMN_SERIES_RECORDING_ID +
                        ") ON UPDATE CASCADE ON DELETE CASCADE" +
                ")";

    /**
     * IF EXISTS lets the drop run even when the table was never created.
     */
    private static final String DB_TABLE_DROP =
            "DROP TABLE IF EXISTS " + DB_TABLE_NAME;

    /**
     * Index on the series column, used when rows are looked up by their parent series. IF NOT
     * EXISTS lets the create statements run again without error.
     */
    public static final String DB_INDEX_SERIES_RECORDING_ID =
            "dvr_index_series_recording_id";
    private static final String DB_INDEX_CREATE_SERIES_RECORDING =
            "CREATE INDEX IF NOT EXISTS " + DB_INDEX_SERIES_RECORDING_ID + " " +
            "ON " + DB_TABLE_NAME + "(" + DB_COLUMN_SERIES_RECORDING_ID + ")";
    private static final String DB_INDEX_DROP_SERIES_RECORDING =
            "DROP INDEX IF EXISTS " + DB_INDEX_SERIES_RECORDING_ID;

    public static final String DB_INDEX_SHOWING_ID = "dvr_index_show_" +
            "showing_id";
    private static final String DB_INDEX_CREATE_SHOWING_ID =
            "CREATE INDEX IF NOT EXISTS " + DB_INDEX_SHOWING_ID + " " +
            "ON " + DB_TABLE_NAME + "(" + DB_COLUMN_SHOWING_ID + ")";
    private static final String DB_INDEX_DROP_SHOWING_ID =
            "DROP INDEX IF EXISTS " + DB_INDEX_SHOWING_ID;

    /**
     * INSERT OR IGNORE does nothing if a row with the same recording_id already exists. The eight
     * placeholders take the columns in table order.
     */
    public static final String DB_INSERT = "INSERT OR IGNORE INTO " +
            DB_TABLE_NAME + " " +
            "VALUES (?,?,?,?,?,?,?,?)";

    public static final String DB_DELETE = "DELETE FROM " + DB_TABLE_NAME +
            " WHERE " + DB_COLUMN_RECORDING_ID + " = ?";

    /**
     * This statement has no WHERE clause, so it sets update_status on every row in the table.
     * DB_DELETE_USTATUS can then remove every row still holding a given update_status value.
     */
    public static final String DB_UPDATE_USTATUS = "UPDATE " + DB_TABLE_NAME
            + " SET " + DB_COLUMN_UPDATE_STATUS + " = ?";

    public static final String DB_DELETE_USTATUS =
            "DELETE FROM " + DB_TABLE_NAME + " WHERE " +
            DB_COLUMN_UPDATE_STATUS + " = ?";

    /**
     * Deletes every row whose status equals the bound value.
     */
    public static final String DB_DELETE_STATUS =
            "DELETE FROM " + DB_TABLE_NAME + " WHERE " +
            DB_COLUMN_STATUS + " = ?";

    /**
     * Identity of the parent series. It is kept even after the weak reference is cleared by
     * collection, so upsertDB can still write the series link.
     */
    private String _seriesId;

    /**
     * Null means no series is attached. When it is set, get() may still return null once the
     * series object has been collected, because this reference does not keep the series alive.
     */
    private WeakReference<IDVRSeriesRecording> _seriesRecording;

    public DVRShowRecording() {}

    /**
     * Shared by constructor #2 and the cursor constructor. It stores the given status directly and
     * fills in default options when none were passed.
     */
    private DVRShowRecording(
            IDVRManager dvr,
            String identity,
            IShowingBase showing,
            IDVRRecordingOptions options,
            DVRShowingStatus status)
    {
        super(dvr, identity, showing, options);
        // Guarantees that options are present, because upsertDB and getShowingStatus read the
        // options without checking for null.
        if (getOptions() == null) {
            this.setOptions(new DVRRecordingOptions());
        }
        _status = status;
    }

    /**************************************************************************
     * Protected pass-through CONSTRUCTOR #0 (see parent class)
     **************************************************************************
     */
    protected DVRShowRecording(IDVRManager dvr, String identity) {
        super(dvr, identity);
    }

    /**************************************************************************
     * Public CONSTRUCTOR #1
     * @param dvr Parent DVR object
     * @param identity Recording identity; this should be NULL if this is to
     * be created (inserted) into the database
     * @param showing Showing description. This should include the showing
     * object metadata in order to generate reports. Note, however, this is
     * not used as the basis of expiring recordings.
     * @param options Recording options
     * @param series Series recording (if applicable)
     **************************************************************************
     */
    public DVRShowRecording(
            DVRManager dvr,
            String identity,
            DVRShowing showing,
            DVRRecordingOptions options,
            DVRSeriesRecording series)
    {
        super(dvr, identity, showing, options);
        if (getOptions() == null) {
            this.setOptions(new DVRRecordingOptions());
        }
        if (series != null) {
            _seriesId = series.getIdentity();
            _seriesRecording = new WeakReference<IDVRSeriesRecording>(series);
            // Registration happens last, after the identity and reference are set, so the series
            // receives a fully linked recording.
            series.addScheduledEpisode(this);
        }
    }

    /**************************************************************************
     * Public CONSTRUCTOR #2.
     * @param identity Recording identity; this should be NULL if this is to
     * be created (inserted) into the database
     * @param showing Showing description. This should include the showing
     * object metadata in order to generate reports. Note, however, this is
     * not used as the basis of expiring recordings.
     * @param options Recording options
     * @param status Recording status. This may need to be updated by the
     * dated recording (in due course).
     * @param series Series recording (if applicable)
     **************************************************************************
     */
    public DVRShowRecording(
            IDVRManager dvr,
            String identity,
            IShowingBase showing,
            IDVRRecordingOptions options,
            DVRShowingStatus status,
            IDVRSeriesRecording series)
    {
        this(dvr, identity, showing, options, status);
        if (getOptions() == null) {
            this.setOptions(new DVRRecordingOptions());
        }
        // Same registration as constructor #1. The cursor constructor attaches its series through
        // setSeriesRecording instead, which does not register.
        if (series != null) {
            _seriesId = series.getIdentity();
            _seriesRecording = new WeakReference<IDVRSeriesRecording>(series);
            series.addScheduledEpisode(this);
        }
    }

    /******************************************************
     * Returns the stored status, or derives it from the
     * showing's air time when no status is stored
     ******************************************************
     */
    @Override
    public DVRShowingStatus getShowingStatus() {

        DVRShowingStatus state = _status;

        // Any stored status other than None is returned unchanged, without checking the clock.
        if (_status != DVRShowingStatus.DVRShowingStatusNone) {
            return state;
        }
        // A recording without an identity reports None instead of a status derived from the clock.
        if (_identity == null) {
            return state;
        }

        GregorianCalendar now = new GregorianCalendar();
        // onAirAt compares now with the showing as adjusted by these options. A result of -1 means
        // the showing is past, 0 means it is on air, and 1 means it is ahead. Any other result
        // leaves the status at None.
        int comp = _showing.onAirAt(now, this.getOptions());
        if (comp == -1) {
            state = DVRShowingStatus.DVRShowingStatusComplete;
        }
        else if (comp == 0) {
            state = DVRShowingStatus.DVRShowingStatusInProgress;
        }
        else if (comp == 1) {
            state = DVRShowingStatus.DVRShowingStatusFuture;
        }

        return state;
    }

    /******************************************************
     * Returns TRUE if this show occupies a better time min
     *  max window than a given alaternative
     *
     ******************************************************
     */
    @Override
    public boolean betterMatchThan(IDVRShowRecording alt, Calendar min,
            Calendar max) {
        // Offsets are measured from min for the start and from max for the end. Example: with min
        // 10:00 and max 11:00, this recording runs 10:05–11:05 (offsets +5, +5) and alt runs
        // 10:00–11:10 (offsets 0, +10). The end test 5 < 10 gives true.
        long minTimeInterval = min.getTimeInMillis();
        long maxTimeInterval = max.getTimeInMillis();
        
        long altStartOffset = alt.getStartTimeInterval() - minTimeInterval;
        long altEndOffset = alt.getEndTimeInterval() - maxTimeInterval;
        long startOffset = this.getStartTimeInterval() - minTimeInterval;
        long endOffset = this.getEndTimeInterval() - maxTimeInterval;
        
        // The two tests are joined by OR. In the example above, calling alt against this also
        // returns true, because 0 < 5 on the start offset.
        if (startOffset < altStartOffset || endOffset < altEndOffset) {
            return true;
        }
        return false;
    }

    /******************************************************
     * Creates a new show recording for the given showing; the
     * default options are used when no options are given
     ******************************************************
     */
    public static IDVRShowRecording showRecordingForShowing(
            IShowingBase showing,
            String seriesIdentity,
            IDVRRecordingOptions options,
            IDVRManager dvr) {

        // Create the IShowing part
        IDVRShowing showingObj =
                (IDVRShowing) DVRShowing.showingForShowing(showing, dvr, null);

        // Assume we are going with the default for now
        DVRShowRecording recording =
                new DVRShowRecording(dvr,null,showingObj,options,
                DVRShowingStatus.DVRShowingStatusNone);

        // With no options given, the recording is created with the private constructor's plain
        // default options. Those are then replaced by series options copied from the shared
        // preferences defaults. Because the identity is null, getShowingStatus reports None for
        // this recording.
        if (options == null) {
            DVRSeriesOptions defOptions = new DVRSeriesOptions();
            defOptions.copyFromOptions(MoxiSharedPreferences.getInstance().
                    getDefaultOptions());
            recording.setOptions(defOptions);
        }
        return recording;
    }

    /**************************************************************************
     * Removes the recording. Additionally, any series parent will be
     * separated.
     **************************************************************************
     */
    @Override
    public void remove() {
        // Unregisters from the series only if the series object is still alive, and drops the
        // reference in either case. _seriesId is left as is, while getRootRecording afterwards
        // returns this.
        if (_seriesRecording != null) {
            if (_seriesRecording.get() != null) {
                _seriesRecording.get().removeScheduledEpisode(this);
            }
            _seriesRecording = null;
        }
        super.remove();
    }

    @Override
    public boolean isPPV() {
        // Show recordings always report false for pay-per-view.
        return false;
    }

    @Override
    public boolean equals(Object o) {

        if(o == null) {
            return false;
        }

        // Same object?
        if(o == this) {
            return true;
        }

        // Same general class?
        if(!(o instanceof DVRShowRecording)) {
            return false;
        }

        // Type, null and identity checks are done here; any further field comparison is left to
        // the parent class.
        boolean superEquals = super.equals(o);
        if (!superEquals) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Delegates to the parent, matching equals, which compares no fields of its own.
        return super.hashCode();
    }

    /**************************************************************************
     * Does nothing; values are read by the cursor constructor
     **************************************************************************
     */
    @Override
    public void bind (Cursor c) {}

    /**************************************************************************
     * Returns the root recording: the series recording if one is attached
     * (this may be NULL if it has been collected), otherwise this recording.
     **************************************************************************
     */
    @Override
    public IDVRRecording getRootRecording() {
        // If a series was attached but has since been collected, this returns null rather than
        // this recording, so callers must allow for null.
        if(_seriesRecording != null) {
            return _seriesRecording.get();
        }
        return this;
    }

    /**************************************************************************
     * 
     * @see com.brivivik.whs.model.dvr.recordings.IDVRShowRecording#
     * isResumable()
     * 
     * @return TRUE if this is resumable
     **************************************************************************
     */
    @Override
    public boolean isResumable() {

        // The cutoff is now plus 60 seconds. Example: with an end time of 20:30 and a current time
        // of 20:29:30, the cutoff is 20:30:30, the end is not later, and the result is false.
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.SECOND, 60);

        // The stored status must be Complete and the showing must end after the cutoff. The DVR
        // manager's recording for the same showing, which may be a different object, must also
        // report Complete.
        if (_status == DVRShowingStatus.DVRShowingStatusComplete &&
            _showing.getEndTimeInterval() > cal.getTimeInMillis()) {
            IDVRRecording activeRecording = getDvr().
                    recordingForShowing(_showing);
            IDVRRecording.DVRShowingStatus activeStatus =
                    activeRecording.getShowingStatus();
            return (activeStatus ==
                IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete);
        }
        return false;
    }

    @Override
    public IDVRSeriesRecording getSeriesRecording()
    {
        // Returns null both when no series is attached and when the attached series has been
        // collected.
        return (_seriesRecording == null ? null : _seriesRecording.get());
    }
    
    @Override
    public void setSeriesRecording(IDVRSeriesRecording series) {
        // Unlike the constructors, this does not call addScheduledEpisode, so the series is not
        // told about the link. Passing null clears both the identity and the reference.
        if (series != null) {
            _seriesId = series.getIdentity();
            _seriesRecording = new WeakReference<IDVRSeriesRecording>(series);
        } else {
            _seriesId = null;
            _seriesRecording = null;
        }
    }

    @Override
    public String getSeriesIdentity() {
        return _seriesId;
    }

    /**************************************************************************
     * Return the lock type that prevents accessing this showing
     * based on parental controls, if any.
     **************************************************************************
     */
    @Override
    public ParentalControls.EPCLockType getLockType() {
        // Delegates the decision to the ParentalControls singleton, passing this recording as the
        // showing.
        return (ParentalControls.getInstance().lockTypeForShowing(this, true));
    }

    /**************************************************************************
     * Returns the table creation strings for the database
     **************************************************************************
     */
    public static String[] getCreateTableDB() {
        // The table is created first, because both indexes are built on it.
        return new String[] {DB_TABLE_CREATE, DB_INDEX_CREATE_SERIES_RECORDING,
                DB_INDEX_CREATE_SHOWING_ID};
    }

    /**************************************************************************
     * Returns the table drop strings for the database
     **************************************************************************
     */
    public static String[] getDropTableDB() {
        // Indexes are dropped before the table that holds them.
        return new String[] {DB_INDEX_DROP_SERIES_RECORDING,
                DB_INDEX_DROP_SHOWING_ID, DB_TABLE_DROP};
    }

    @Override
    public String upsertDB(ISQLiteManager sql) {

        // The showing is saved first, and its returned identity becomes showing_id, so the foreign
        // key target row is written before this row.
        String showingIdentity = _showing.upsertDB(sql);
        
        String seriesIdentity = _seriesId;
        // A collected series is skipped, leaving seriesIdentity as the stored _seriesId, so the
        // row keeps its series link.
        if (_seriesRecording != null) {
            if (_seriesRecording.get() != null) {
                IDVRSeriesRecording series = _seriesRecording.get();
                // For a live series, the identity returned by saving it replaces _seriesId for
                // this write.
                seriesIdentity = series.upsertDB(sql);
            }
        }

        // Existence check by recording id. A null cursor counts as no row and leads to an insert.
        // The cursor is closed before any write.
        Cursor c = sql.query(ISQLiteManager.DatabaseSelector.DatabaseDVR,
                DB_SELECT_ALL, new String[] {_identity});
        boolean exists = c != null && c.moveToFirst();
        if (c != null) {
            c.close();
        }

        if (!exists) {
            return insertDB(sql,showingIdentity,seriesIdentity);
        }
        return updateDB(sql,showingIdentity,seriesIdentity);
    }

    private String insertDB(ISQLiteManager sql,
            String showingId,
            String parentId) {
        // A null status or update status is written as the value of None, which is 0. The options
        // must be non-null here, since their offsets and keep value are read directly.
        sql.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR,
                DB_INSERT,
                new Object[] {
                _identity,
                showingId,
                (_status != null) ? _status.getValue() :
                    DVRShowingStatus.DVRShowingStatusNone.getValue(),
                (_updateStatus != null) ? _updateStatus.getValue() :
                    DVRShowingStatus.DVRShowingStatusNone.getValue(),
                _options.getStartOffset().getValue(),
                _options.getStopOffset().getValue(),
                _options.getKeep().getValue(),
                parentId
            });

        // Returns this recording's own identity; insertDB does not assign one.
        return _identity;
    }

    private String updateDB(ISQLiteManager sql,
            String showingId,
            String parentId) {
        // Values follow the DB_UPDATE placeholder order, with the identity last for the WHERE
        // clause.
        sql.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR,
                DB_UPDATE,
                new Object[] {
                showingId,
                (_status != null) ? _status.getValue() :
                    DVRShowingStatus.DVRShowingStatusNone.getValue(),
                (_updateStatus != null) ? _updateStatus.getValue() :
                    DVRShowingStatus.DVRShowingStatusNone.getValue(),
                _options.getStartOffset().getValue(),
                _options.getStopOffset().getValue(),
                _options.getKeep().getValue(),
                parentId,
                _identity,
            });

        return _identity;
    }

    /**************************************************************************
     * Constructor for cursor data
     *
     * @param c Cursor holding the recording and showing columns
     * @param series Parent series recording; if NULL, it is looked up by the
     * series identity stored in the cursor
     **************************************************************************
     */
    public DVRShowRecording(IDVRManager dvr, Cursor c, IDVRSeriesRecording series) {

        // The showing is built from the same cursor, so the row must also carry the showing's
        // columns. Stored integers outside 1–7 map to None through fromInt's default case.
        this(dvr,c.getString(c.getColumnIndex(DB_ALIAS_RECORDING_ID)),

            new DVRShowing(dvr,c),

            new DVRRecordingOptions(
                IDVRRecordingOptions.DVRRecordingStartOption.fromInt(c.getInt(
                    c.getColumnIndex(DB_ALIAS_START_OFFSET))),
                IDVRRecordingOptions.DVRRecordingStopOption.fromInt(c.getInt(
                    c.getColumnIndex(DB_ALIAS_END_OFFSET))),
                IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(c.getInt(
                    c.getColumnIndex(DB_ALIAS_KEEP)))),

            DVRShowingStatus.fromInt(
                c.getInt(c.getColumnIndex(DB_ALIAS_STATUS)))
            );

        // Read after this(...), because the private constructor takes no update status.
        this._updateStatus = DVRShowingStatus.fromInt(
                c.getInt(c.getColumnIndex(DB_ALIAS_UPDATE_STATUS)));
        
        String sid =
            c.getString(c.getColumnIndex(DB_ALIAS_SERIES_RECORDING_ID));

        // A series passed in by the caller is used as is. Otherwise the series is looked up by the
        // stored identity through the DVR manager. If neither yields a series, _seriesId stays
        // null, and a later upsertDB writes no series link.
        if (sid != null) {
            if (series == null) {
                series = (DVRSeriesRecording)dvr.recordingForIdentity(sid);
            }
            if (series != null) {
                this.setSeriesRecording(series);
            }
        }
    }
}
