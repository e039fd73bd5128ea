/*
 * Holds one guide program row read from a database cursor, on top of the fields that ProgramBase
 * binds. bind first lets the base class read its columns, then reads the runtime, advisory flags
 * and original air time from the same row. Until bind runs, the runtime is 0 and the advisories
 * and air date are null. setOriginalAirDate can replace the air date afterwards, but a later bind
 * overwrites it again. The showing, station, series and version queries return fixed values here
 * instead of data.
 */
package com.brivivik.whs.model.guide.epg.model;

import android.database.Cursor;

import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.guide.protocols.ProgramBase;
import com.brivivik.whs.util.db.ColumnHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class Program extends ProgramBase implements IProgram {
    public static final String DB_COLUMN_RUNTIME = "program_runtime";
    public static final String DB_COLUMN_ADVISORY_FLAGS = "advisory_flags";
    public static final String DB_COLUMN_ORIG_AIRTIME = "original_airtime";

    private int _runtime = 0;
    private SAdvisoryFlags _advisoryFlags = null;
    private Calendar _originalAirtime = null;

    @Override
    public String getAltEpisodeNumber() {
        return null;
    }

    @Override
    public String getRunTime() {
        // Converts the integer runtime to its decimal text, so an unbound program or a row read
        // with the 0 default gives "0".
        return _runtime + "";
    }

    @Override
    public Calendar getOriginalAirDate() {
        return _originalAirtime;
    }
    
    @Override
    public void setOriginalAirDate(Calendar airDate) {
        _originalAirtime = airDate;
    }

    @Override
    public List<IShowing> getShowings() {
        return null;
    }

    @Override
    public List<IStationChannel> getStations() {
        return null;
    }

    @Override
    public ISeries getSeries() {
        return null;
    }

    @Override
    public SAdvisoryFlags getAdvisories() {
        return _advisoryFlags;
    }
    
    @Override
    public boolean isFinalVersion() {
        // Always false, even after setFinalVersion(true), because the setter stores nothing.
        return false;
    }
    
    @Override
    public void setFinalVersion(boolean isFinalVersion) {
        // Ignored
    }

    @Override
    public void bind(Cursor cursor) {
        // The base fields are bound first, so they and this class's fields come from the same
        // cursor row.
        super.bind(cursor);

        _runtime = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_RUNTIME, 0);
        // A new flags object is built on each bind, passing 0 as the default to ColumnHelper, so
        // after bind getAdvisories does not return null.
        _advisoryFlags = new SAdvisoryFlags(ColumnHelper.getCursorInteger(cursor, DB_COLUMN_ADVISORY_FLAGS, 0));
        _originalAirtime = ColumnHelper.getCursorCalendar(cursor, DB_COLUMN_ORIG_AIRTIME, 0L);
    }

    @Override
    public List<IStationChannel> getVisibleStations() {
        return null;
    }

    @Override
    public int getShowingsCount() {
        return 0;
    }

    @Override
    public boolean onAnyStation(Set<IStationBase> stations) {
        return false;
    }

}
