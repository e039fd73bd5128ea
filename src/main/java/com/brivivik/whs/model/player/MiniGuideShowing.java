/*
 * Holds a flat, lightweight copy of one guide showing for a mini guide list. It is filled either
 * from an IShowing through the first constructor or from a database cursor row through bind. Both
 * paths copy program, station and schedule fields into plain fields, so the getters need no
 * lookups, and both keep an IShowing reference for callers that need the full object. Only bind
 * sets the row position and the category text; after the IShowing constructor these stay 0 and
 * null.
 */
package com.brivivik.whs.model.player;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.img.StationIconRequestProvider;
import com.brivivik.whs.util.db.ColumnHelper;

public class MiniGuideShowing {
	String _identity;
	String _programIdentity;
    String _tmsId;//program tmsid
    String _stationId;
	int _majorChannelNumber;
	int _stationChannelId;
	int    _position;
	String _title;
	String _episodeTitle;
	boolean _favorite;
	boolean _isHd;
	boolean _tuneable;
	boolean _streamable;
	/**
	 * End of the showing; in the bind path these are epoch milliseconds taken from the
	 * sched_end_date column.
	 */
	long    _endTimeInterval;
	int     _mpaaRating;
	int     _tvRating;

	/**
	 * Raw category text from the program_bind_cat column; only bind sets it.
	 */
	private String _categories;

	private IShowing _showingReference;
	
	/**
	 * The showing must have a non-null program and station, since each is dereferenced for several
	 * fields.
	 */
	public MiniGuideShowing(IShowing showing) {
		_identity = showing.getIdentity();
		_programIdentity = showing.getProgram().getIdentity();
		_tmsId = showing.getProgram().getTmsid();
		_title = showing.getProgram().getTitle();
		_episodeTitle = showing.getProgram().getEpisodeTitle();
        _stationId = showing.getStation().getTmsidString();
		_majorChannelNumber = showing.getStation().getMajorChannelNumber();
		_stationChannelId = showing.getStation().getStationChannelId();
		_favorite = showing.getStation().isFavorite();
		_isHd = showing.getStation().isHD();
		_tuneable = showing.getStation().isTunable();
		_streamable = showing.isStreamable();
		_endTimeInterval = showing.getEndTimeInterval();
        _mpaaRating = showing.getProgram().getMpaaRating();
        _tvRating = showing.getTvRating();
        _showingReference = showing;
	}
	
	/**
	 * Leaves every field at its Java default until bind runs.
	 */
	public MiniGuideShowing() {
	}
	
	public String getIdentity() {
		return _identity;
	}

	public String getProgramIdentity() {
		return _programIdentity;
	}
	
	public String getTmsId() {
		return _tmsId;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public String getEpisodeTitle() {
		return _episodeTitle;
	}

	public int getMajorChannelNumber() {
		return _majorChannelNumber;
	}

	public int getStationChannelId() {
		return _stationChannelId;
	}

	public int getPosition() {
		return _position;
	}

	public boolean isFavorite() {
		return _favorite;
	}
	
	public boolean isHD() {
		return _isHd;
	}
	
	public boolean isTuneable() {
		return _tuneable;
	}
	
	public boolean isStreamable() {
		return _streamable;
	}
	
	/**
	 * Only the tuneable flag has a setter; the other fields change only through bind or
	 * construction.
	 */
	public void setTuneable(boolean value) {
	    _tuneable = value;
	}
	
	public long getEndTimeInterval() {
	    return _endTimeInterval;
	}
	
	/**
	 * Reads one row at the cursor's current position; missing values fall back to null for text,
	 * -1 for channel numbers, false for flags and 0 for ratings.
	 */
	public void bind(Cursor cursor) {
        _identity = ColumnHelper.getCursorString(cursor, "sched_id", null);
        _programIdentity = ColumnHelper.getCursorString(cursor, "program_id", null);
        _tmsId = ColumnHelper.getCursorString(cursor, "program_tmsid", null);
        _title = ColumnHelper.getCursorString(cursor, "program_title", null);
        _episodeTitle = ColumnHelper.getCursorString(cursor, "ep_title", null);
        _stationId = ColumnHelper.getCursorString(cursor, "sc_station_id", null);
        _majorChannelNumber = ColumnHelper.getCursorInteger(cursor, "sc_major_channel", -1);
        _stationChannelId = ColumnHelper.getCursorInteger(cursor, "sc_id", -1);
        _favorite = ColumnHelper.getCursorBoolean(cursor, "attr_favorite", false);
        _isHd = ColumnHelper.getCursorBoolean(cursor, "sc_highdefinition", false);
        _tuneable = ColumnHelper.getCursorBoolean(cursor, "attr_tunable", false);
        // A missing end date defaults to the current time, so the showing reads as ending now.
        _endTimeInterval = ColumnHelper.getCursorCalendar(cursor, "sched_end_date", System.currentTimeMillis()).getTimeInMillis();
        _mpaaRating = ColumnHelper.getCursorInteger(cursor, "mpaa_rating", 0);
        _tvRating = ColumnHelper.getCursorInteger(cursor, "sched_tv_rating", 0);
        // Row index within the cursor, e.g. 0 for the first row; this is the only place the value
        // behind getPosition is set.
        _position = cursor.getPosition();
        // A full Showing is bound from the same row, and the streamable flag is read from it
        // afterwards, so this must come before the isStreamable call below.
        _showingReference = new Showing();
        _showingReference.bind(cursor);
        _categories = ColumnHelper.getCursorString(cursor, "program_bind_cat", null);
        _streamable = _showingReference.isStreamable();
	}

	public IShowing getShowingRefrence(){
        return _showingReference;
    }
    /**
     * The cache key comes from _stationId and the major channel number as text, for example channel 7
     * gives "7".
     */
    public Bitmap getStationLogo() {
        return ImageCache.getInstance().getBitmap(StationIconRequestProvider.getStationIconId(_stationId, String.valueOf(_majorChannelNumber)), ImageCache.ImageType.STATION);
    }


    public String getStationId() {
        return _stationId;
    }

    public int getMpaaRating(){
        return _mpaaRating;
    }
    public int getTvRating(){
        return _tvRating;

    }

    public String getCategories() {
        return _categories;
    }

}
