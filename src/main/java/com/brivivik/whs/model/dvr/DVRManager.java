/*
 * Keeps a local SQLite copy of DVR recordings and forwards scheduling, update, delete, cancel and
 * stop requests to a remote DVR object. Read methods run joined queries and build show and series
 * recording objects from each cursor row; some of them overlay recordings queued in
 * `_updateRecordings` that are not yet saved. The forwarding methods queue the recording locally
 * and hand an action to the remote; they return false when no remote exists. `processRecordings`
 * applies queued series replacements and commits queued recordings in one transaction. It then
 * deletes rows left marked deleted by `setFullReload(true)`, renumbers duplicate series
 * priorities, prunes orphaned showings, programs and stations, and broadcasts update intents.
 * Runnables passed to `addWrite` run one at a time, in post order, on a dedicated looper thread.
 */
package com.brivivik.whs.model.dvr;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.model.DVRProgram;
import com.brivivik.whs.model.dvr.model.DVRStation;
import com.brivivik.whs.model.dvr.model.IDVRProgram;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording.DVRShowingStatus;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.dvr.remote.DVRPriorityAction;
import com.brivivik.whs.model.dvr.remote.DVRScheduleAction;
import com.brivivik.whs.model.dvr.remote.DVRUpdateAction;
import com.brivivik.whs.model.dvr.remote.IDVRAction;
import com.brivivik.whs.model.dvr.remote.IDVRAction.EDVRAction;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.dvr.remote.IDVRUpdateAction;
import com.brivivik.whs.model.dvr.remote.IRemoteDVR;
import com.brivivik.whs.model.dvr.remote.RemoteCCV1;
import com.brivivik.whs.model.guide.filters.IGuideFilter;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase.EProgrammingType;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.message.IOutgoingMessage;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.util.ListExtensions;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.logging.LogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * `getInstance` creates one instance on its first call and returns that same instance afterwards.
 */
public class DVRManager implements IDVRManager {
    /**
     * Mutable boolean holder, so `createProgramForIdentity` can report whether it built a new
     * program; `programForProgram` reads it to decide whether to copy fields.
     */
    public class BooleanRef {
        private boolean _value;
        public BooleanRef(boolean b) {
            _value = b;
        }
        public boolean getValue() { return _value; }
        public void setValue(boolean b) { _value = b; }
    }

    /**
     * Set only through `setFullReload`; switching it on marks every recording row deleted, and
     * `processRecordings` sets it back to false when it ends.
     */
    private boolean _fullReload;
    /**
     * Becomes true at the end of each `processRecordings` run, or through `setHasRecordings`.
     */
    private boolean _hasRecordings;

    /**
     * Runs a Looper on its own thread. Runnables posted to its Handler execute there one at a time
     * in post order. getHander waits until the thread has created the Handler.
     */
    private class DvrOperationHandler implements Runnable {
        /**
         * Written on the operations thread and read in `getHander`, both under this object's
         * monitor, so a waiter sees the Handler once `notifyAll` wakes it.
         */
        private Handler _handler;
        public synchronized Handler getHander() {
            // A loop rather than a single `wait` re-checks the field after every wakeup; an
            // interrupt does not end the wait.
            while (_handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            return _handler;
        }
        @Override
        public void run() {
            try {
                // `prepare` must come first so the new `Handler` binds to this thread's looper
                // instead of failing for lack of one.
                Looper.prepare();
                synchronized (this) {
                    // The Handler is published and waiters are woken in the same synchronized
                    // block, so no waiter can miss the notification.
                    _handler = new Handler();
                    notifyAll();
                }
                // Blocks for the life of the thread, running each posted runnable in turn.
                Looper.loop();
            }
            catch (Throwable t) {
                // Any throwable escaping a posted runnable ends the loop and the thread; it is
                // only logged here.
                Log.e(TAG, "halted due to an error", t);
            }
        }
    }

    private static final String TAG = "DVRManager";
    /**
     * Static and created on first use by `getXmlFormatter`, so every caller shares one formatter.
     */
    private static SimpleDateFormat _xmlFormatter = null;

    /**
     * Program columns get the `DProgram_` prefix so they stay distinct from showing and recording
     * columns in the same joined row; `programForIdentity` uses this list on its own.
     */
    private static final String PROGRAM_COLUMNS = "DVR_Program.program_id AS program_id, DVR_Program.title AS DProgram_title, DVR_Program.episode_title AS DProgram_episode_title, DVR_Program.description AS DProgram_description, DVR_Program.episode_number AS DProgram_episode_number, DVR_Program.star_rating AS DProgram_star_rating, DVR_Program.mpaa_rating AS DProgram_mpaa_rating, DVR_Program.release_year AS DProgram_release_year, DVR_Program.original_air_date AS DProgram_original_air_date, DVR_Program.alt_series_id AS DProgram_alt_series_id, DVR_Program.type AS DProgram_type";

    // showing, program, station and station attribute columns shared by the recording queries
    private static final String SHOWING_COLUMNS = "DVR_Showing.showing_id AS DShowing_showing_id, DVR_Showing.start_date AS DShowing_start_date, DVR_Showing.end_date AS DShowing_end_date, DVR_Showing.station_id AS DShowing_station_id, DVR_Showing.program_id AS DShowing_program_id, DVR_Showing.tv_rating AS DShowing_tv_rating, DVR_Showing.premiere AS DShowing_premiere, DVR_Showing.repeat AS DShowing_repeat, DVR_Showing.live AS DShowing_live, DVR_Showing.flags AS DShowing_flags, DVR_Showing.advisory AS DShowing_advisory, "
            + PROGRAM_COLUMNS
            + ", DVR_Station.station_id AS DStation_station_id, DVR_Station.tmsid AS DStation_tmsid, DVR_Station.major_channel_number AS DStation_major_channel_number, DVR_Station.name AS DStation_name, DVR_Station.callsign AS DStation_callsign, maj_attr.blocked as attr_blocked, maj_attr.tunable as attr_tunable, attr.streamable AS attr_streamable, attr.subscribed AS attr_subscribed, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete";

    /**
     * The inner joins drop any recording whose showing, program or station row is missing. The
     * outer joins keep recordings that have no attribute row, leaving the `attr_` columns NULL.
     * The major attribute is matched on both tmsid and major channel.
     */
    private static final String JOIN_CLAUSE = " INNER JOIN DVR_Showing USING (showing_id) INNER JOIN DVR_Program USING (program_id) INNER JOIN DVR_Station USING (station_id) LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON DVR_Station.tmsid = maj_attr.station_id AND DVR_Station.major_channel_number = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON DVR_Station.tmsid = attr.station_id";

    /**
     * The `_id` alias supplies the column that Android cursor adapters require. The `DShowRec_`
     * aliases match those of the series query, so the same filter names work on both.
     */
    private static final String SHOW_RECORDING_QUERY = "SELECT recording_id AS _id,DVR_Show_Recording.recording_id AS DShowRec_recording_id, DVR_Show_Recording.showing_id AS DShowRec_showing_id, DVR_Show_Recording.status AS DShowRec_status, DVR_Show_Recording.update_status AS DShowRec_update_status, DVR_Show_Recording.start_offset AS DShowRec_start_offset, DVR_Show_Recording.end_offset AS DShowRec_end_offset, DVR_Show_Recording.keep AS DShowRec_keep, DVR_Show_Recording.series_recording_id AS DShowRec_series_recording_id, "
            + SHOWING_COLUMNS + " FROM DVR_Show_Recording" + JOIN_CLAUSE;

    /**
     * Shares the `DShowRec_` alias names for the common fields with the show query, and adds the
     * series-only columns for repeats, timeslot, priority, limit and days.
     */
    private static final String SERIES_RECORDING_QUERY = "SELECT DVR_Series_Recording.series_recording_id AS DShowRec_series_recording_id, DVR_Series_Recording.showing_id AS DShowRec_showing_id, DVR_Series_Recording.status AS DShowRec_status, DVR_Series_Recording.update_status AS DShowRec_update_status, DVR_Series_Recording.start_offset AS DShowRec_start_offset, DVR_Series_Recording.end_offset AS DShowRec_end_offset, DVR_Series_Recording.keep AS DShowRec_keep, DVR_Series_Recording.repeats AS DShowRec_repeats, DVR_Series_Recording.timeslot_start AS DShowRec_timeslot_start, DVR_Series_Recording.timeslot_end AS DShowRec_timeslot_end, DVR_Series_Recording.priority AS DShowRec_priority, DVR_Series_Recording.limit_key AS DShowRec_limit_key, DVR_Series_Recording.days AS DShowRec_days, "
            + SHOWING_COLUMNS + " FROM DVR_Series_Recording" + JOIN_CLAUSE;

    private static DVRManager s_manager;
    private ISQLiteManager _sqliteManager;
    private IRemoteDVR _remoteDVR;
    /**
     * Recordings waiting to be committed, keyed by identity. `getEpisodesForSeries` and
     * `recordingForIdentity` return these in place of database rows until `processRecordings`
     * commits them and clears the map.
     */
    private Map<String, IDVRRecording> _updateRecordings;
    /**
     * Maps the identity of a series being replaced to its replacement; `processRecordings` applies
     * each pair and then clears the map.
     */
    private Map<String, IDVRSeriesRecording> _replacementSeries;
    private DvrOperationHandler _dvrRunnable;
    private Thread _operations;

    /**
     * The operations thread starts here. Its Handler may not exist yet when the constructor
     * returns; getHander waits for it.
     */
    private DVRManager() {
        // The same manager instance from the factory serves every query in this class except
        // `writeToArchive`, which fetches its own.
        _sqliteManager = SQLiteManagerFactory.getSQLiteManager();
        _updateRecordings = new ConcurrentHashMap<String, IDVRRecording>();
        _replacementSeries = new HashMap<String, IDVRSeriesRecording>();

        // The runnable exists before the thread starts, so `getHander` can block on its monitor
        // until the looper is ready.
        _dvrRunnable = new DvrOperationHandler();
        _operations = new Thread(_dvrRunnable);
        _operations.start();
    }

    public static IDVRManager getInstance() {
        // The check and the assignment are not synchronized; the first call creates the instance
        // and later calls reuse it.
        if (s_manager == null) {
            s_manager = new DVRManager();
        }

        return s_manager;
    }

    @Override
    public void activateCC() {
        // Creates the remote only once; until this or `setRemoteDVR` runs, every forwarding method
        // returns false or does nothing.
        if (_remoteDVR == null) {
            _remoteDVR = new RemoteCCV1(this);
        }
    }

    public static void moxiActivation(IMoxi moxi) {
        // The preference defaults to false when absent, so remote control is activated only when
        // support is explicitly recorded.
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false)) {
            getInstance().activateCC();
        }
    }

    public static IDVRManager getDvr() {
        // Returns the DVR of the active device, which need not be this instance; `refresh`
        // compares the two.
        IMoxi moxi = Moxi.activeMoxi();
        if (moxi != null) {
            return moxi.getDvr();
        }
        return null;
    }

    /**
     * Posts the runnable to the operations thread, once the thread has created its Handler.
     */
    @Override
    public void addWrite(final boolean forceDispatch, final Runnable runnable) {
        // Posting happens under the manager's lock, so a caller waits while `processRecordings` or
        // another synchronized section holds it, and also until the Handler exists.
        synchronized(this) {
            _dvrRunnable.getHander().post(runnable);
        }
    }

    @Override
    public void operationCompleted(final Runnable r) {
        synchronized(this) {
        }
    }

    public void cancelOperations(boolean waitForFinish) {
        // Removes every pending runnable and message from the queue; a runnable already running is
        // not stopped.
        _dvrRunnable.getHander().removeCallbacksAndMessages(null);
    }

    @Override
    public IMoxi getMoxi() {
        // The active account is preferred; the pending account is used only when there is no
        // active one.
        if (MoxiAccount.activeAccount() != null) {
            return MoxiAccount.activeAccount().getMoxiWithDVR();
        }
        if (MoxiAccount.pendingAccount() != null) {
            return MoxiAccount.pendingAccount().getMoxiWithDVR();
        }
        Log.w(TAG, "getMoxi: returning null");
        return null;
    }

    @Override
    public SimpleDateFormat getXmlFormatter() {
        // Created on first call and then reused; the pattern gives a compact date and time with no
        // separators except the literal `T`.
        if (_xmlFormatter == null) {
            _xmlFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            // UTC keeps the formatted text independent of the device time zone.
            _xmlFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return _xmlFormatter;
    }

    @Override
    public Cursor getAllRecordingsDB() {
        // Returns the open cursor to the caller, who must close it.
        return _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, SHOW_RECORDING_QUERY);
    }

    /**
     * A null key returns an empty list. With futureOnly set, only episodes whose start, in epoch seconds,
     * is later than now are returned. For example, 90,000 ms becomes 90 s.
     */
    @Override
    public List<IDVRShowRecording> getEpisodesForSeries(String key, IDVRSeriesRecording series, boolean futureOnly) {// futureOnly: only episodes that have not started yet
        final List<IDVRShowRecording> recordings = new ArrayList<IDVRShowRecording>();
        if (key == null) {
            return recordings;
        }

        final String selector;
        if (futureOnly) {
            // The key is quoted by `sqlEscapeString`. `start_date` holds epoch seconds, so the
            // current time is divided down before the comparison.
            selector = "series_recording_id" + "=" + DatabaseUtils.sqlEscapeString(key) + " AND " + "DVR_Showing" + ".start_date > " + (System.currentTimeMillis()/1000);
        }
        else {
            selector = "series_recording_id" + "=" + DatabaseUtils.sqlEscapeString(key);
        }

        // The default ascending order lists the earliest episode first.
        final String query = String.format("%s WHERE %s ORDER BY %s", SHOW_RECORDING_QUERY, selector, "start_date");
        final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Passing `series` gives each episode a link to the caller's series object.
                    final IDVRShowRecording recording = new DVRShowRecording(this, cursor, series);
                    // A queued copy with the same identity replaces the database row, so callers
                    // see edits that are not yet committed.
                    if (_updateRecordings.containsKey(recording.getIdentity())) {
                        recordings.add((IDVRShowRecording)_updateRecordings.get(recording.getIdentity()));
                    }
                    else {
                        recordings.add(recording);
                    }
                }
            }
            catch (Exception e) {
            }
            finally {
                try {
                    cursor.close();
                }
                catch (Exception e) {
                }
            }
        }

        return recordings;
    }

    @Override
    public List<IDVRRecording> getAllRecordings() {
        // Show rows come first, including episodes that belong to a series, followed by every
        // series row. Unlike `getEpisodesForSeries`, queued recordings are not overlaid here.
        final List<IDVRRecording> recordings = new ArrayList<IDVRRecording>();
        // read shows
        {
            final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, SHOW_RECORDING_QUERY);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // No series object is passed, so these show recordings carry no series
                        // link from this call.
                        recordings.add(new DVRShowRecording(this, cursor, null));
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // read series
        {
            final String query = SERIES_RECORDING_QUERY;

            final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        final IDVRSeriesRecording series = new DVRSeriesRecording(this, cursor);
                        recordings.add(series);
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return recordings;
    }

    @Override
    public List<IDVRRecording> getInProgressRecordings() {
        // Reads every show and series recording and keeps those whose own status reports in
        // progress.
        final List<IDVRRecording> inprogress = new ArrayList<IDVRRecording>();

        for (IDVRRecording rec : getAllRecordings()) {
            if (rec.getShowingStatus() == DVRShowingStatus.DVRShowingStatusInProgress) {
                inprogress.add(rec);
            }
        }

        return inprogress;
    }

    @Override
    public List<IDVRRecording> updatedRecordings() {
        // Returns a copy, so later puts or the clear in `processRecordings` do not change the
        // caller's list.
        return new ArrayList<IDVRRecording>(_updateRecordings.values());
    }

    /**
     * Reads the show recordings that are in no series, followed by every series.
     */
    @Override
    public List<IDVRRecording> getRootRecordings() {
        final List<IDVRRecording> recordings = new ArrayList<IDVRRecording>();
        // read shows
        {
            // Uses `IS NULL` because an `=` comparison with NULL never matches in SQL.
            final String query = String.format("%s WHERE %s IS NULL", SHOW_RECORDING_QUERY, "series_recording_id");
            final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        recordings.add(new DVRShowRecording(this, cursor, null));
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // read series
        {
            final String query = SERIES_RECORDING_QUERY;

            final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        final IDVRSeriesRecording series = new DVRSeriesRecording(this, cursor);
                        recordings.add(series);
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return recordings;
    }

    @Override
    public List<IDVRSeriesRecording> getActiveSeries() {
        final List<IDVRSeriesRecording> recordings = new ArrayList<IDVRSeriesRecording>();
        // Filters on the status alias and excludes only completed series; `Locale.US` keeps the
        // digits of `%d` in ASCII.
        final String query = String.format(Locale.US, "%s WHERE %s!=%d", SERIES_RECORDING_QUERY, "DShowRec_status", DVRShowingStatus.DVRShowingStatusComplete.getValue());
        final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final IDVRSeriesRecording series = new DVRSeriesRecording(this, cursor);
                    recordings.add(series);
                }
            } catch (Exception e) {
            } finally {
                try {
                    cursor.close();
                }
                catch (Exception e) {
                }
            }
        }

        return recordings;
    }

    @Override
    public List<IDVRSeriesRecording> getAllSeries() {
        // Includes completed series, unlike `getActiveSeries`.
        final List<IDVRSeriesRecording> recordings = new ArrayList<IDVRSeriesRecording>();

        final String query = SERIES_RECORDING_QUERY;
        final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final IDVRSeriesRecording series = new DVRSeriesRecording(this, cursor);
                    recordings.add(series);
                }
            } catch (Exception e) {
            } finally {
                try {
                    cursor.close();
                }
                catch (Exception e) {
                }
            }
        }

        return recordings;
    }

    @Override
    public List<IDVRSeriesRecording> getAllSeriesInPriorityOrder() {
        final List<IDVRSeriesRecording> recordings = new ArrayList<IDVRSeriesRecording>();

        // Sorted by ascending priority with completed series excluded; `validateSeriesPriorities`
        // relies on this order so that equal priorities sit next to each other.
        final String query = String.format(Locale.US, "%s WHERE %s!=%d ORDER BY %s ASC",
                SERIES_RECORDING_QUERY,
                "DShowRec_status", DVRShowingStatus.DVRShowingStatusComplete.getValue(), "priority");
        Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final IDVRSeriesRecording series = new DVRSeriesRecording(this, cursor);
                    recordings.add(series);
                }
            } catch (Exception e) {
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }

        return recordings;
    }

    @Override
    public IDVRProgram createProgramForIdentity(BooleanRef newItem, String tmsid, EProgrammingType type, String seriesId) {
        synchronized(this) {
            IDVRProgram program = (DVRProgram)programForIdentity(tmsid);
            if (program == null) {
                program = new DVRProgram(this, tmsid, seriesId, type);
                if (newItem != null) {
                    newItem.setValue(true);
                }
            }
            else {
                if (newItem != null) {
                    newItem.setValue(false);
                }
            }
            return program;
        }
    }

    @Override
    public IProgramBase programForProgram(IProgramBase program) {
        if (program == null) {
            return null;
        }
        synchronized(this) {
            IDVRProgram dvrProgram = null;
            // programs that already belong to this DVR are used as they are
            if (program instanceof DVRProgram) {
                // A program owned by another manager falls through and is rebuilt or loaded for
                // this one.
                if (((DVRProgram)program).getDvr() == this) {
                    return program;
                }
            }
            // create a local instance and use it
            BooleanRef isNew = new BooleanRef(false);
            // Lookup is by tmsid, so two inputs with the same tmsid resolve to the same stored
            // program.
            dvrProgram = createProgramForIdentity(isNew, program.getTmsid(), program.getType(), program.getSeriesID());

            // Fields are copied only onto a new program, so a stored program keeps its existing
            // data.
            if (isNew.getValue()) {
                dvrProgram.setTitle(program.getTitle());
                dvrProgram.setSortableTitle(program.getSortableTitle());
                dvrProgram.setSearchableTitle(program.getSearchableTitle());
                dvrProgram.setDescription(program.getDescription());
                dvrProgram.setSearchableDescription(program.getSearchableDescription());
                dvrProgram.setEpisodeTitle(program.getEpisodeTitle());
                dvrProgram.setSortableEpisodeTitle(program.getSortableEpisodeTitle());
                dvrProgram.setSearchableEpisodeTitle(program.getSearchableEpisodeTitle());
                dvrProgram.setCastCrew(program.getCastCrew());
                dvrProgram.setEpisodeNumber(program.getEpisodeNumber());
                dvrProgram.setReleaseYear(program.getReleaseYear());
                dvrProgram.setOriginalAirDate(program.getOriginalAirDate());
                dvrProgram.setMpaaRating(program.getMpaaRating());
                dvrProgram.setStarRating(program.getStarRating());
                dvrProgram.setSeriesID(program.getSeriesID());
                dvrProgram.setType(program.getType());
            }
            return dvrProgram;
        }
    }

    @Override
    public IStationBase station(String tmsid, String majorChannel, String name, String callsign) {
        synchronized(this) {
            final int channel = Integer.parseInt(majorChannel);
            DVRStation station = null;
            station = new DVRStation(tmsid, channel, 0);
            station.setName(name);
            station.setCallsign(callsign);
            return station;
        }
    }

    /**
     * Unlike `getEpisodesForSeries`, rows are not overlaid with queued recordings; a null tmsid
     * becomes NULL and matches no row.
     */
    public List<IDVRShowRecording> recordingsForProgram(IProgramBase program) {
        final List<IDVRShowRecording> recordings = new ArrayList<IDVRShowRecording>();
        final String query = String.format("%s WHERE %s.%s=%s", SHOW_RECORDING_QUERY, "DVR_Program", "program_id", sqlValue(program.getTmsid()));
        final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final IDVRShowRecording recording = new DVRShowRecording(this, cursor, null);
                    recordings.add(recording);
                }
            }
            catch (Exception e) {
            }
            finally {
                try {
                    cursor.close();
                }
                catch (Exception e) {
                }
            }
        }

        return recordings;
    }

    @Override
    public IDVRProgram programForIdentity(String program_id) {
        DVRProgram dvrprogram = null;
        // Reads only the program table, with no joins, so a program that has no showing is still
        // found.
        String query = String.format("%s WHERE %s=%s", "SELECT " + PROGRAM_COLUMNS + " FROM DVR_Program", "program_id", sqlValue(program_id));
        final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);
        if (cursor != null) {
            try {
                // Requires exactly one row: no match or several matches both return null.
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    dvrprogram = new DVRProgram(this, cursor);
                }
            }
            catch (Exception e) {
            }
            finally {
                try {
                    cursor.close();
                }
                catch (Exception e) {
                }
            }
        }

        return dvrprogram;
    }

    @Override
    public IDVRRecording recordingForIdentity(String identity) {
        IDVRRecording recording = null;
        if (identity != null) {
            recording = _updateRecordings.get(identity);
        }

        if (recording == null) {
            // try finding a show
            {
                final String where = "DShowRec_recording_id" + "=?";
                // The identity is passed as a bound parameter rather than being placed in the SQL
                // text.
                final String[] params = new String[] { identity };

                final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, SHOW_RECORDING_QUERY, where, params, null);
                if (cursor != null) {
                    try {
                        // Only the first matching row is used.
                        if (cursor.moveToFirst()) {
                            recording = new DVRShowRecording(this, cursor, null);
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        if (recording == null) {
            // then a series
            final String where = "DShowRec_series_recording_id" + "=?";
            final String[] params = new String[] { identity };

            final String query = SERIES_RECORDING_QUERY;
            final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query, where, params, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        recording = new DVRSeriesRecording(this, cursor);
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return recording;
    }

    @Override
    public IDVRRecording recordingForIdentity(String identity, boolean makeNew) {
        // the flag is ignored
        return recordingForIdentity(identity);
    }

    public List<IDVRShowRecording> recordingsForProgramId(String identity) {
        // Matches every show recording of the program, with the id bound as a parameter; queued
        // recordings are not overlaid.
        final List<IDVRShowRecording> recordings = new ArrayList<IDVRShowRecording>();

        final String query = SHOW_RECORDING_QUERY;
        final String where = "program_id" + "=?";
        final String[] params = new String[] { identity };

        final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query, where, params, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final IDVRShowRecording showRec = new DVRShowRecording(this, cursor, null);
                    recordings.add(showRec);
                }
            } catch (Exception e) {
            } finally {
                try {
                    cursor.close();
                }
                catch (Exception e) {
                }
            }
        }

        return recordings;
    }

    @Override
    public void addRecording(IDVRRecording recording) {
        // The identity is the map key, so recordings without one cannot be queued and are skipped.
        if (recording == null || recording.getIdentity() == null) {
            return;
        }

        // A later recording with the same identity replaces the earlier queued one.
        _updateRecordings.put(recording.getIdentity(), recording);
    }

    @Override
    public void addReplacementForSeries(IDVRSeriesRecording replacement, IDVRSeriesRecording series) {
        Log.d(TAG, "Add replacement");
        _replacementSeries.put(series.getIdentity(), replacement);
        addRecording(series);
        for (IDVRShowRecording show : series.getAllEpisodes().values()) {
            addRecording(show);
        }
    }

    @Override
    public Pair<DVRShowingStatus, IDVRShowRecording> statusForShowing(IShowingBase item)
    {
        // define the status of a specific showing to the dvr
        DVRShowingStatus status = DVRShowingStatus.DVRShowingStatusNone;

        if (item == null) {
            return null;
        }

        IDVRShowRecording recording = null;

        // A show recording reports its own status and is returned as the matching recording.
        if (item instanceof IDVRShowRecording) {
            recording = (IDVRShowRecording)item;
            status = recording.getShowingStatus();
        }
        else if (item instanceof IDVRSeriesRecording) {
            IDVRSeriesRecording series = (IDVRSeriesRecording)item;
            DVRShowingStatus seriesStatus = series.getShowingStatus();
            // turn into a scheduleable status
            if (seriesStatus == DVRShowingStatus.DVRShowingStatusScheduling) {
                status = DVRShowingStatus.DVRShowingStatusScheduling;
            }
            else {
                status = DVRShowingStatus.DVRShowingStatusNone;
            }
        }
        else if (item instanceof IVODAsset) {
            // Video-on-demand assets cannot be recorded, so they report no status.
            status = DVRShowingStatus.DVRShowingStatusNone;
        }
        else {
            // Times are converted from milliseconds to the seconds stored in the database; a start
            // of 3,600,000 ms is matched against 3600.
            final String query = String.format(Locale.US, "%s WHERE DStation_tmsid = %s AND DStation_major_channel_number = %d AND DShowing_program_id = %s AND DShowing_start_date = %d AND DShowing_end_date = %d", SHOW_RECORDING_QUERY, sqlValue(item.getStation().getTmsidString()), item.getStation().getMajorChannelNumber(), sqlValue(item.getProgram().getTmsid()), item.getStartTimeInterval() / 1000, item.getEndTimeInterval() / 1000);

            final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);
            if (cursor != null) {
                IDVRShowRecording found = null;
                try {
                    final int count = cursor.getCount();
                    // Any matching row first marks the showing a duplicate; the status is refined
                    // below only when a row passes the station and time checks.
                    if (count > 0) {
                        status = DVRShowingStatus.DVRShowingStatusDuplicate;
                    }
                    while (cursor.moveToNext()) {
                        final IDVRShowRecording rec = new DVRShowRecording(this, cursor, null);
                        // The SQL matched whole seconds; this comparison uses the full station and
                        // time values returned by both objects.
                        if (!item.getStation().isEqualToStation(rec.getStation())) {
                            continue;
                        }
                        // compare the showings
                        if (rec.getStartTimeInterval() != item.getStartTimeInterval() || rec.getEndTimeInterval() != item.getEndTimeInterval()) {
                            continue;
                        }
                        // A completed match is kept, but the search continues. The first match
                        // that is not complete wins; if every match is complete, the last one is
                        // kept.
                        found = rec;
                        // keep looking past completed recordings for one that is not complete
                        if (!rec.getShowingStatus().equals(DVRShowingStatus.DVRShowingStatusComplete)) {
                            break;
                        }
                    }
                }
                catch (Exception e) {
                }
                finally {
                    try {
                        cursor.close();
                    }
                    catch (Exception e) {
                    }
                }

                if (found != null) {
                    if (found.getShowingStatus() == DVRShowingStatus.DVRShowingStatusComplete) {
                        status = DVRShowingStatus.DVRShowingStatusComplete;
                    }
                    else {
                        // in progress or future
                        GregorianCalendar now = new GregorianCalendar();
                        // check the range of now inside the showing offset range
                        switch (item.onAirAt(now, found.getOptions())) {
                            case -1: // occurred in the past
                                status = DVRShowingStatus.DVRShowingStatusComplete;
                                break;
                            case 0: // currently on
                                status = DVRShowingStatus.DVRShowingStatusInProgress;
                                break;
                            case 1: // scheduled in the future
                                status = DVRShowingStatus.DVRShowingStatusFuture;
                                break;
                        }
                    }
                    recording = found;
                }
            }
        }

        return new Pair<DVRShowingStatus, IDVRShowRecording>(status, recording);
    }

    @Override
    public IDVRShowRecording recordingForShowing(IShowingBase item)
    {
        IDVRShowRecording recording = null;

        if (item instanceof IDVRShowRecording) {
            return (IDVRShowRecording)item;
        }
        if (item instanceof IDVRSeriesRecording) {
            // Series items have no single matching show recording.
            return null;
        }

        final String query = String.format(Locale.US, "%s WHERE DVR_Station.tmsid = %s AND DVR_Station.major_channel_number = %d AND DVR_Showing.program_id = %s AND DVR_Showing.start_date = %d AND DVR_Showing.end_date = %d", SHOW_RECORDING_QUERY, sqlValue(item.getStation().getTmsidString()), item.getStation().getMajorChannelNumber(), sqlValue(item.getProgram().getTmsid()), item.getStartTimeInterval() / 1000, item.getEndTimeInterval() / 1000);

        final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    recording = new DVRShowRecording(this, cursor, null);
                    // stop at the first recording that is not complete
                    if (!recording.getShowingStatus().equals(DVRShowingStatus.DVRShowingStatusComplete)) {
                        break;
                    }
                }
            }
            catch (Exception e) {
            }
            finally {
                try {
                    cursor.close();
                }
                catch (Exception e) {
                }
            }
        }

        return recording;
    }

    @Override
    public void removeRecording(IDVRRecording recording) {
        String identity = recording.getIdentity();
        if (recording instanceof DVRShowRecording) {
            String delete = "DELETE FROM DVR_Show_Recording WHERE recording_id = ?";
            _sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, delete, new Object[] { identity });
        }
        else if (recording instanceof DVRSeriesRecording) {
            String delete = "DELETE FROM DVR_Series_Recording WHERE series_recording_id = ?";
            _sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, delete, new Object[]{identity});
        }
    }

    @Override
    public IDVRSeriesRecording seriesForShowing(IShowingBase showing) {
        IDVRSeriesRecording series = null;
        if (showing instanceof IDVRSeriesRecording) {
            return null;
        }
        if (showing instanceof IDVRShowRecording) {
            IDVRShowRecording show = (IDVRShowRecording)showing;
            series = show.getSeriesRecording();
            if (series == null) {
                String seriesId = show.getSeriesIdentity();
                if (seriesId != null) {
                    series = (IDVRSeriesRecording) recordingForIdentity(seriesId);
                }
            }
        }
        if (series == null) {
            series = activeSeriesForProgramID(showing.getProgram(), showing.getStation());
        }
        return series;
    }

    @Override
    public IDVRSeriesRecording activeSeriesForProgramID(IProgramBase program, IStationBase station) {
        if (station == null || program == null) {
            return null;
        }
        IDVRSeriesRecording series = null;
        // `seriesIDForProgramID` yields null for any type other than episode or show, which
        // becomes NULL and matches no series.
        String where = "DProgram_alt_series_id" + "=" + sqlValue(seriesIDForProgramID(program, null))
                + " AND " + "DStation_tmsid" + "=" + sqlValue(station.getTmsidString())
                + " AND " + "DStation_major_channel_number" + "='" + station.getMajorChannelNumber() + "'"
                + " AND " + "DShowRec_status" + "<>" + DVRShowingStatus.DVRShowingStatusComplete.getValue();

        String query = SERIES_RECORDING_QUERY + " WHERE " + where;
        final Cursor cursor = _sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    series = new DVRSeriesRecording(this, cursor);
                }
            }
            catch (Exception e) {
            }
            finally {
                try {
                    cursor.close();
                }
                catch (Exception e) {
                }
            }
        }
        return series;
    }

    @Override
    public void replace(IDVRRecording current, IDVRRecording replacement) {
        removeRecording(current);
        current.updateFrom(replacement);
        commitRecording(current);
        _updateRecordings.remove(replacement.getIdentity());
    }

    @Override
    public void deactivate() {
        // Only clears the pending operations; the thread, the remote and the queued recordings
        // remain.
        cancelOperations(true);
    }

    @Override
    public void setFullReload(boolean reload) {
        if (_fullReload != reload) {
            _fullReload = reload;
            if (reload) {
                // flag all as deleted until we receive their info
                String update = "UPDATE DVR_Show_Recording SET update_status = ?";
                _sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, update, new Object[]{DVRShowingStatus.DVRShowingStatusDeleted.getValue()});

                update = "UPDATE DVR_Series_Recording SET update_status = ?";
                _sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, update, new Object[]{DVRShowingStatus.DVRShowingStatusDeleted.getValue()});
            }
        }
    }

	@Override
	public boolean getMakeRoom() {
		// The preference is stored as text: only "1" means true, and an absent value falls back to
		// "0".
		String value = MoxiSharedPreferences.getInstance().getString("dvr_makes_space", "0");
		return ("1".equals(value));
	}

	@Override
	public boolean getUsesDefaults() {
		String value = MoxiSharedPreferences.getInstance().getString("dvr_uses_defaults", "0");
		return ("1".equals(value));
	}
	
	@Override
	public boolean record(IDVRRecording item, boolean userInitiated) {
		boolean didRecord = false;
		if (_remoteDVR != null) {
			addRecording(item);
			IDVRScheduleAction action = new DVRScheduleAction(item);
			action.setMakeRoom(userInitiated);
			didRecord = _remoteDVR.schedule(action);
		}
		return didRecord;
	}

    @Override
    public boolean recordShow(IShowingBase showing, boolean makeRoom, IDVRRecordingOptions options) {
        // The `makeRoom` argument becomes `record`'s `userInitiated` and so sets the action's
        // make-room flag.
        IDVRShowRecording show = DVRShowRecording.showRecordingForShowing(showing, null, options, this);
        return record(show, makeRoom);
    }

    @Override
    public boolean recordSeries(IShowingBase showing, boolean makeRoom, IDVRSeriesOptions options) {
        IDVRSeriesRecording series = DVRSeriesRecording.seriesRecordingForShowing(showing, null, options, this);
        return record(series, makeRoom);
    }

    @Override
	public boolean update(IDVRRecording recording, IDVRRecordingOptions options, boolean userInitiated) {
		boolean didUpdate = false;
		if (_remoteDVR != null) {
			addRecording(recording);
            recording.setOptions(options, true);
			IDVRUpdateAction action = new DVRUpdateAction(recording);
			action.setMakeRoom(userInitiated);
			didUpdate = _remoteDVR.schedule(action) ;
		}
		return didUpdate;
	}
	@Override
	public boolean update(IDVRRecording recording, IDVRRecordingOptions options, boolean userInitiated, String groupName) {
		boolean didUpdate = false;
		if (_remoteDVR != null) {
			addRecording(recording);
            recording.setOptions(options, true);
			IDVRUpdateAction action = new DVRUpdateAction(recording);
			action.setActionGroup(groupName);
			action.setMakeRoom(userInitiated);
			didUpdate = _remoteDVR.schedule(action);
		}
		return didUpdate;
	}

	@Override
	public boolean schedule(IDVRScheduleAction action) {
		boolean didUpdate = false;
		if (_remoteDVR != null) {
			didUpdate = _remoteDVR.schedule(action);
		}
		return didUpdate;
	}

    @Override
	public void requestRecordings(boolean userInitiated) {
		if (_remoteDVR != null) {
			_remoteDVR.getRecordings(false, userInitiated);
		}
	}
	@Override
	public boolean deleteRecording(IDVRRecording recording) {
		boolean doDelete = false;
		if (_remoteDVR != null) {
			addRecording(recording);
			doDelete = _remoteDVR.deleteRecording(recording);
		}
		return doDelete;
	}
	@Override
	public boolean deleteRecordings(List<IDVRRecording> recordings) {
		boolean doDelete = false;
		if (_remoteDVR != null) {
			doDelete = _remoteDVR.deleteRecordings(recordings);				
		}
		return doDelete;
	}

	@Override
	public boolean cancelRecording(IDVRRecording recording) {
		boolean doCancel = false;
		if (_remoteDVR != null) {
			addRecording(recording);
			doCancel = _remoteDVR.cancelRecording(recording);
		}
		return doCancel;
	}
	@Override
	public boolean cancelRecordings(List<IDVRRecording> recordings) {
		boolean doCancel = false;
		if (_remoteDVR != null) {
			doCancel = _remoteDVR.cancelRecordings(recordings);				
		}
		return doCancel;
	}

	@Override
	public boolean stopRecording(IDVRRecording recording) {
		boolean doStop = false;
		if (_remoteDVR != null) {
			doStop = _remoteDVR.stopRecording(recording);
		}
		return doStop;
	}
	@Override
	public boolean stopRecordings(List<IDVRRecording> recordings) {
		boolean doStop = false;
		if (_remoteDVR != null) {
			doStop = _remoteDVR.stopRecordings(recordings);				
		}
		return doStop;
	}

	@Override
	public void refresh() {
		if (_remoteDVR != null) {
			_remoteDVR.getRecordings(false, true);
			
            if (Moxi.activeMoxi() != null && Moxi.activeMoxi().getDvr() == this) {
                BaseApplication.sendNotification(new Intent("dvr_refreshing"));
            }
		}
	}
	@Override
	public boolean hasRecordingsRequest() {
		boolean hasPending = false;
		if (_remoteDVR != null) {
			hasPending = _remoteDVR.hasRecordingsRequest();
		}
		return hasPending;
	}
	@Override
	public boolean hasSchedulingRequest() {
		boolean hasPending = false;
		if (_remoteDVR != null) {
			hasPending = _remoteDVR.hasSchedulingRequest();
		}
		return hasPending;
	}
	
	@Override
	public EDVRAction actionForShowing(IShowingBase show) {
		EDVRAction action = EDVRAction.DVR_ACTION_NONE;
		if (getMoxi() != null) {
			Iterable<IOutgoingMessage> outboundQueue = getMoxi().getAccount().getMoxiWithDVR().getMessageQueue().getQueue();
			for (IOutgoingMessage outgoing : outboundQueue) {
				if (outgoing instanceof IRCCOutgoingMessage) {
					IRCCOutgoingMessage msg = (IRCCOutgoingMessage)outgoing;
					if (msg.getAction() instanceof IDVRAction) {
						IDVRAction dvrAction = (IDVRAction)(msg.getAction());
						action = dvrAction.getActionForShowing(show);
						if (action != EDVRAction.DVR_ACTION_NONE) {
							break;
						}
					}
				}
			}
		}
		return action;
	}

	@Override
	public List<EDVRAction> actionsForShowing(IShowingBase show) {
		List<EDVRAction> actions = new ArrayList<EDVRAction> ();
		if (getMoxi() != null) {
			Iterable<IOutgoingMessage> outboundQueue = getMoxi().getAccount().getMoxiWithDVR().getMessageQueue().getQueue();
			for(IOutgoingMessage outgoing : outboundQueue) {
				if (outgoing instanceof IRCCOutgoingMessage) {
					IRCCOutgoingMessage msg = (IRCCOutgoingMessage)outgoing;
					if (msg.getAction() instanceof IDVRAction) {
						IDVRAction dvrAction = (IDVRAction)(msg.getAction());
						EDVRAction action = dvrAction.getActionForShowing(show);
						if (action != EDVRAction.DVR_ACTION_NONE) {
							actions.add(action);
						}
					}
				}
			}
		}
		return actions;
	}

    @Override
    public void processRecordings() {
        Log.i(TAG, "Processing recordings");
        long start = System.currentTimeMillis();
        synchronized(this) {
            // apply pending series replacements
            for (String key : _replacementSeries.keySet()) {
                // Resolves the old series through `recordingForIdentity`, so a queued copy is
                // preferred over the database row.
                IDVRSeriesRecording current = (IDVRSeriesRecording) recordingForIdentity(key);
                IDVRSeriesRecording replacement = _replacementSeries.get(key);
                if (LogManager.isDebug()) {
                    Log.d(TAG, "Series replacement:" + current.getIdentity() + " with " + replacement.getIdentity());
                }
                replace(current, replacement);
            }
            // Replacements are applied once; clearing after the loop keeps the map unchanged while
            // it is being iterated.
            _replacementSeries.clear();

            // All queued recordings are committed in one transaction; `endTransaction` in the
            // finally block rolls back if any commit throws.
            _sqliteManager.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseDVR);
            try {
                for (IDVRRecording recording : _updateRecordings.values()) {
                    commitRecording(recording);
                }
                _sqliteManager.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseDVR);
            } finally {
                _sqliteManager.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseDVR);
                Log.d(TAG, "processRecordings endTransaction");
            }
            // Cleared only after the transaction ends, so a failed commit throws before the queue
            // is emptied.
            _updateRecordings.clear();
        }

        // drop the recordings still flagged as deleted
        _sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, "DELETE FROM DVR_Series_Recording WHERE update_status = ?", new Object[]{DVRShowingStatus.DVRShowingStatusDeleted.getValue()});
        _sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, "DELETE FROM DVR_Show_Recording WHERE update_status = ?", new Object[]{DVRShowingStatus.DVRShowingStatusDeleted.getValue()});

        validateSeriesPriorities();
        _hasRecordings = true;
        mapStations();
        refreshContent();
        cleanUpDatabase();

        if (LogManager.isDebug()) {
            // Using a double keeps fractions, so 1,250 ms is logged as 1.25 seconds.
            double elapsed = System.currentTimeMillis() - start;
            Log.d(TAG, "total time to process recordings: " + elapsed / 1000.0);
        }
        BaseApplication.sendNotification(new Intent("dvr_update"));
        BaseApplication.sendNotification(new Intent("dvr_request_update"));
        // Resetting the flag lets the next `setFullReload(true)` mark every row again.
        _fullReload = false;
    }

    private void refreshContent() {
    }

    private boolean mapStations() {
        return false;
    }

    private void cleanUpDatabase() {
        Log.d(TAG, "Cleaning up Database");
        // remove showings w/o recordings
        String delete = "DELETE FROM DVR_Showing WHERE showing_id IN (SELECT DVR_Showing.showing_id FROM DVR_Showing LEFT OUTER JOIN DVR_Show_Recording USING (showing_id) WHERE DVR_Show_Recording.recording_id IS NULL INTERSECT  SELECT DVR_Showing.showing_id FROM DVR_Showing LEFT OUTER JOIN DVR_Series_Recording USING (showing_id) WHERE DVR_Series_Recording.series_recording_id IS NULL)";
        _sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, delete, new Object[]{});

        // remove programs w/o showings
        delete = "DELETE FROM DVR_Program WHERE program_id IN (SELECT DVR_Program.program_id FROM DVR_Program LEFT OUTER JOIN DVR_Showing USING (program_id) WHERE DVR_Showing.showing_id IS NULL)";
        _sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, delete, new Object[]{});

        // remove stations without associations
        delete = "DELETE FROM DVR_Station WHERE DVR_Station.station_id IN (SELECT DVR_Station.station_id FROM DVR_Station LEFT OUTER JOIN DVR_Showing USING (station_id) WHERE DVR_Showing.showing_id IS NULL)";
        _sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, delete, new Object[]{});
    }

    /**
     * `commitUpdate` always runs, but only a recording that is not invalid is written to the
     * database.
     */
    private void commitRecording(IDVRRecording rec) {
        rec.commitUpdate();
        if (!rec.isInvalid()) {
            rec.upsertDB(_sqliteManager);
        }
    }

    /**
     * The list is in ascending priority with completed series excluded, so any duplicate appears
     * as two equal neighbours; the first such pair sets the flag.
     */
    private void validateSeriesPriorities() {
        List<IDVRSeriesRecording> active = getAllSeriesInPriorityOrder();
        boolean duplicate = false;
        int last = -1;
        for(IDVRSeriesRecording series : active) {
            if (last == series.getSeriesOptions().getPriority().getValue()) {
                duplicate = true;
                break;
            }
            last = series.getSeriesOptions().getPriority().getValue();
        }

        if (duplicate) {
            // renumber the priorities, sorting series that share a priority
            List<IDVRSeriesRecording> _ordered = new ArrayList<IDVRSeriesRecording>();
            int current = -1;
            int order = 0;
            for(IDVRSeriesRecording series : active) {
                // `current` stays -1 until the first series starts a group.
                if (current < 0) {
                    current = series.getSeriesOptions().getPriority().getValue();
                    _ordered.add(series);
                }
                else {
                    // append to list
                    if (series.getSeriesOptions().getPriority().getValue() == current) {
                        _ordered.add(series);
                    }
                    else {
                        // do the ordering
                        if (_ordered.size() > 0) {
                            Collections.sort(_ordered, DVRSeriesRecording.SeriesComparator);

                            // update the sorted priorities
                            for(IDVRSeriesRecording ord : _ordered) {
                                ord.getSeriesOptions().setPriority(IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(order));
                                order++;
                            }
                        }
                        _ordered.clear();

                        current = series.getSeriesOptions().getPriority().getValue();
                        _ordered.add(series);
                    }
                }
            }
            // The last group is never flushed inside the loop, so it is sorted and numbered here.
            Collections.sort(_ordered, DVRSeriesRecording.SeriesComparator);
            // update the sorted priorities
            for(IDVRSeriesRecording ord : _ordered) {
                ord.getSeriesOptions().setPriority(IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(order));
                order++;
            }

            Log.w(TAG, "got duplicated series priority, refresh dvr");
            // Requests a fresh recording list from the remote.
            refresh();

            // update the local records
            writeToArchive(active);
        }
    }

    @Override
    public synchronized void setSeriesPriorities(List<IDVRSeriesRecording> old, List<IDVRSeriesRecording> expected) {
        if (_remoteDVR == null) {
            return;
        }
        // no work needed
        if (Arrays.equals(expected.toArray(), old.toArray())) {
            return;
        }

        // add items from old that are missing in expected
        List<IDVRSeriesRecording> current = new ArrayList<IDVRSeriesRecording>(old);
        List<IDVRSeriesRecording> target = new ArrayList<IDVRSeriesRecording>(expected);
        for(IDVRSeriesRecording o : current) {
            if (!target.contains(o)) {
                target.add(o);
            }
        }

        // collect the moves needed to reach the target order
        List<Integer> changes = new ArrayList<Integer>();
        IDVRSeriesRecording cp;
        IDVRSeriesRecording te;
        SparseArray<IDVRSeriesRecording> ops = new SparseArray<IDVRSeriesRecording>();
        // At each mismatch, two candidate moves are compared. One moves the current item to its
        // index in the target; the other brings the target's item from its current index to `i`.
        // Each counts the positions that then match the target.
        for(int i=0;i<current.size();i++) {
            cp = current.get(i);
            te = target.get(i);

            // series is equal, don't anything
            // if series no longer at pos, find it
            if (!cp.equals(te)) {
                // try both moves and keep the one that leaves more items in place
                List<IDVRSeriesRecording> testOne = new ArrayList<IDVRSeriesRecording>(current);
                List<IDVRSeriesRecording> testTwo = new ArrayList<IDVRSeriesRecording>(current);

                int preserveCountOne = 0;
                int preserveCountTwo = 0;

                int indexOne = target.indexOf(cp);
                ListExtensions.moveObjectAtIndex(testOne, i, indexOne);
                for(int w=i;w<indexOne;w++) {
                    if (testOne.get(w) == target.get(w)) {
                        preserveCountOne++;
                    }
                }

                int indexTwo = current.indexOf(te);
                ListExtensions.moveObjectAtIndex(testTwo, indexTwo, i);
                // already matched i
                preserveCountTwo++;
                for (int w = i + 1; w < indexTwo; w++) {
                    if (testTwo.get(w) == target.get(w)) {
                        preserveCountTwo++;
                    }
                }

                // The first move wins only with a strictly higher count: 2 against 1 picks it,
                // while 1 against 1 picks the second move.
                if (preserveCountOne > preserveCountTwo) {
                    ops.put(indexOne, cp);
                    changes.add(indexOne);
                    current = testOne;
                }
                else {
                    ops.put(i, te);
                    changes.add(i);
                    current = testTwo;
                }
                // Revisits the same position after the move, since a different item may now sit
                // there.
                i--;
            }
        }

        // Every action built in this call carries the same group name, taken from the current time
        // in milliseconds.
        String actionGroup = String.valueOf(GregorianCalendar.getInstance().getTimeInMillis());

        // execute the operations
        List<DVRPriorityAction> actions = new ArrayList<DVRPriorityAction>(changes.size());
        for(Integer pos : changes) {
            int index = pos;

            // Each action receives its destination index, the series looked up for that index in
            // `ops`, and the original order.
            final DVRPriorityAction action = new DVRPriorityAction(index, ops.get(index), old);
            action.setActionGroup(actionGroup);
            action.setMakeRoom(getMakeRoom());
            actions.add(action);
        }

        // The original order is written to the database before any move is sent to the remote.
        writeToArchive(old);

        for(DVRPriorityAction action : actions) {
            _remoteDVR.schedule(action);
        }
    }

    /**
     * Returns null for any type other than episode or show. With a station, the station tmsid is
     * prefixed, so tmsid "123" and series "SH1" give "123 - SH1".
     */
    public static String seriesIDForProgramID(IProgramBase program, IStationBase station) {
        String ret = null;
        EProgrammingType type = program.getType();
        if (type == EProgrammingType.PROGRAMMINGTYPE_EPISODE || type == EProgrammingType.PROGRAMMINGTYPE_SHOW) {
            if (station != null) {
                ret = station.getTmsidString() + " - " + program.getSeriesID();
            }
            else {
                ret = program.getSeriesID();
            }
        }
        return ret;
    }

    @Override
    public IRemoteDVR getRemoteDVR() {
        return _remoteDVR;
    }

    @Override
    public void setRemoteDVR(IRemoteDVR remoteDVR) {
        _remoteDVR = remoteDVR;
    }

    @Override
    public boolean hasRecordings() {
        return _hasRecordings;
    }

    @Override
    public void setHasRecordings(boolean flag) {
        _hasRecordings = flag;
    }
    
    @Override
	public boolean isFullReload() {
		return _fullReload;
	}

    @Override
    public void writeToArchive(List<? extends IDVRRecording> recordings) {
        // Fetches its own manager from the factory. Unlike `commitRecording`, every recording is
        // written whether or not it is invalid, and a null list writes nothing.
        ISQLiteManager sqliteManager = SQLiteManagerFactory.getSQLiteManager();
        if (recordings != null) {
            sqliteManager.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseDVR);
            try {
                for (IDVRRecording recording : recordings) {
                    recording.commitUpdate();
                    recording.upsertDB(sqliteManager);
                }
                sqliteManager.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseDVR);
            } finally {
                sqliteManager.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseDVR);
            }
        }
    }

    @Override
    public List<IDVRRecording> filter(IGuideFilter guideFilter, boolean series) {
        return null;
    }

    @Override
    public Set<IDVRRecording> getStreamableRecordings() {
        return null;
    }

    @Override
    public void toggleRecordingStreamability(IDVRRecording recording) {
    }

    // quoted SQL literal for a value; null matches no row
    private static String sqlValue(String value) {
        return value != null ? DatabaseUtils.sqlEscapeString(value) : "NULL";
    }
}
