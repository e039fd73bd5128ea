/*
 * Models one scheduled airing held by the DVR (start and end, station, program, rating and flag
 * bits) and maps it to the DVR_Showing SQLite table. Guide showings come in through
 * showingForShowing or the guide-copy constructor. Stored rows come back through the cursor
 * constructor. upsertDB writes the station and program first and uses the IDs they return as this
 * row's foreign keys. Start and end are kept both as Calendars and as cached millisecond values,
 * and the comparison and on-air methods read the cached values. Streaming and purchase queries
 * mostly return fixed answers or defer to the station, preferences and singleton services.
 */
package com.brivivik.whs.model.dvr.model;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.Development;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DVRShowing extends DVRRoot implements IDVRShowing
{
	public static final String DB_TABLE_NAME			= "DVR_Showing";
	public static final String DB_COLUMN_SHOWING_ID		= "showing_id";
    public static final String DB_COLUMN_START_DATE		= "start_date";
	public static final String DB_COLUMN_END_DATE		= "end_date";
    public static final String DB_COLUMN_STATION_ID		= "station_id";
    public static final String DB_COLUMN_PROGRAM_ID		= "program_id";
	public static final String DB_COLUMN_TV_RATING		= "tv_rating";	
	public static final String DB_COLUMN_PREMIERE		= "premiere";
	public static final String DB_COLUMN_REPEAT			= "repeat";	
	public static final String DB_COLUMN_LIVE			= "live";
	public static final String DB_COLUMN_FLAGS			= "flags";
	public static final String DB_COLUMN_ADVISORY		= "advisory";
	

	/**
	 * Each alias is the column name with this prefix, so a join that also selects station and
	 * program columns yields unambiguous names; the cursor constructor reads its own columns only
	 * by these aliases.
	 */
	public static final String DB_ALIAS_PREFIX			= "DShowing_";
	public static final String DB_ALIAS_SHOWING_ID		= "DShowing_showing_id";
    public static final String DB_ALIAS_START_DATE		= "DShowing_start_date";
	public static final String DB_ALIAS_END_DATE		= "DShowing_end_date";
    public static final String DB_ALIAS_STATION_ID		= "DShowing_station_id";
    public static final String DB_ALIAS_PROGRAM_ID		= "DShowing_program_id";
	public static final String DB_ALIAS_TV_RATING		= "DShowing_tv_rating";	
	public static final String DB_ALIAS_PREMIERE		= "DShowing_premiere";
	public static final String DB_ALIAS_REPEAT			= "DShowing_repeat";	
	public static final String DB_ALIAS_LIVE			= "DShowing_live";
	public static final String DB_ALIAS_FLAGS			= "DShowing_flags";
	public static final String DB_ALIAS_ADVISORY		= "DShowing_advisory";
	

	/**
	 * Qualifies every column with the table name and renames it to its alias; a query feeding the
	 * cursor constructor must select these, plus the columns DVRStation and DVRProgram read from
	 * the same row.
	 */
	public static final String DB_SELECT_ALL_COLUMNS	= DB_TABLE_NAME + "." + DB_COLUMN_SHOWING_ID + " AS " + DB_ALIAS_SHOWING_ID + ", " +
														     DB_TABLE_NAME + "." + DB_COLUMN_START_DATE + " AS " + DB_ALIAS_START_DATE + ", " +
														     DB_TABLE_NAME + "." + DB_COLUMN_END_DATE + " AS " + DB_ALIAS_END_DATE + ", " +
														     DB_TABLE_NAME + "." + DB_COLUMN_STATION_ID + " AS " + DB_ALIAS_STATION_ID + ", " +
														     DB_TABLE_NAME + "." + DB_COLUMN_PROGRAM_ID + " AS " + DB_ALIAS_PROGRAM_ID + ", " +
														     DB_TABLE_NAME + "." + DB_COLUMN_TV_RATING + " AS " + DB_ALIAS_TV_RATING + ", " +
														     DB_TABLE_NAME + "." + DB_COLUMN_PREMIERE + " AS " + DB_ALIAS_PREMIERE + ", " +
														     DB_TABLE_NAME + "." + DB_COLUMN_REPEAT + " AS " + DB_ALIAS_REPEAT + ", " +
														     DB_TABLE_NAME + "." + DB_COLUMN_LIVE + " AS " + DB_ALIAS_LIVE + ", " +
														     DB_TABLE_NAME + "." + DB_COLUMN_FLAGS + " AS " + DB_ALIAS_FLAGS + ", " +
														     DB_TABLE_NAME + "." + DB_COLUMN_ADVISORY + " AS " + DB_ALIAS_ADVISORY;



	/**
	 * Reference target in table(column) form for tables that point at a showing.
	 */
	public static final String DB_FOREIGN_KEY_SHOWING_ID	= DB_TABLE_NAME + "(" + DB_COLUMN_SHOWING_ID + ")";	


	private static final String DB_INDEX_STATION_ID				= "dvr_index_station_id";
	private static final String DB_INDEX_PROGRAM_DATE_STATION	= "dvr_index_program_date_station";

	
	private static final String DB_INDEX_CREATE_STATION_ID = 
			"CREATE INDEX " + DB_INDEX_STATION_ID + " ON " + DB_TABLE_NAME + "(" + DB_COLUMN_STATION_ID + ")";

	private static final String DB_INDEX_DROP_STATION_ID = 
			"DROP INDEX IF EXISTS " + DB_INDEX_STATION_ID;

	/**
	 * Composite index in program, start date, station order, so it serves lookups filtering on
	 * program alone or on program and start date together.
	 */
	private static final String DB_INDEX_CREATE_PROGRAM_DATE_STATION = 
			"CREATE INDEX " + DB_INDEX_PROGRAM_DATE_STATION + " ON " + DB_TABLE_NAME + "(" + DB_COLUMN_PROGRAM_ID + "," + DB_COLUMN_START_DATE + "," + DB_COLUMN_STATION_ID + ")";

	private static final String DB_INDEX_DROP_PROGRAM_DATE_STATION = 
			"DROP INDEX IF EXISTS " + DB_INDEX_PROGRAM_DATE_STATION;

	
	
	/**
	 * upsertDB uses this only to test whether a row with this showing ID exists; the columns of
	 * the result are never read.
	 */
	public static final String DB_SELECT_ALL	= "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_SHOWING_ID + " = ?";

	/**
	 * The eleven placeholders follow the column order of DB_TABLE_CREATE, which insertDB must
	 * match; OR IGNORE turns an insert of an existing showing ID into a silent no-op instead of a
	 * constraint error.
	 */
	public static final String DB_INSERT	= "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES (?,?,?,?,?,?,?,?,?,?,?)";

	public static final String DB_DELETE	= "DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_SHOWING_ID + " = ?";

	/**
	 * Ten SET placeholders in column order, then the showing ID for the WHERE clause as the
	 * eleventh parameter.
	 */
	public static final String DB_UPDATE	= "UPDATE " + DB_TABLE_NAME + " SET " +	
											  DB_COLUMN_START_DATE + " = ?, " +	
											  DB_COLUMN_END_DATE + " = ?, " +
											  DB_COLUMN_STATION_ID + " = ?, " +
											  DB_COLUMN_PROGRAM_ID + " = ?, " +
											  DB_COLUMN_TV_RATING + " = ?, " +
											  DB_COLUMN_PREMIERE + " = ?, " +
											  DB_COLUMN_REPEAT + " = ?, " +
											  DB_COLUMN_LIVE + " = ?, " +
											  DB_COLUMN_FLAGS + " = ?, " +
											  DB_COLUMN_ADVISORY + " = ? " +
											  "WHERE " + DB_COLUMN_SHOWING_ID + " = ? ";	
	

	/**
	 * Dates are stored as whole seconds since the epoch and booleans as 0 or 1; deleting or
	 * rekeying a station or program row cascades to its showings.
	 */
	private static final String DB_TABLE_CREATE	= "CREATE TABLE " + DB_TABLE_NAME + "(" + 
													DB_COLUMN_SHOWING_ID	+	" TEXT PRIMARY KEY," +
													DB_COLUMN_START_DATE	+	" INTEGER NOT NULL," +
													DB_COLUMN_END_DATE		+	" INTEGER NOT NULL," +
                                                    DB_COLUMN_STATION_ID	+	" TEXT NOT NULL," +
                                                    DB_COLUMN_PROGRAM_ID	+	" TEXT NOT NULL," +
                                                    DB_COLUMN_TV_RATING  	+	" INTEGER NOT NULL," +
													DB_COLUMN_PREMIERE   	+	" INTEGER NOT NULL," +
													DB_COLUMN_REPEAT     	+	" INTEGER NOT NULL," +
													DB_COLUMN_LIVE       	+	" INTEGER NOT NULL," +
	                                                DB_COLUMN_FLAGS      	+	" INTEGER NOT NULL," +
													DB_COLUMN_ADVISORY   	+	" INTEGER NOT NULL," +

													"FOREIGN KEY (" + DB_COLUMN_STATION_ID + ") REFERENCES DVR_Station(station_id) ON UPDATE CASCADE ON DELETE CASCADE," +
													"FOREIGN KEY (" + DB_COLUMN_PROGRAM_ID + ") REFERENCES DVR_Program(program_id) ON UPDATE CASCADE ON DELETE CASCADE" + 
												 ")";

	private static final String DB_TABLE_DROP	= "DROP TABLE IF EXISTS " + DB_TABLE_NAME;
	
	
	/**
	 * This constructor leaves every field at its default. isHD and isRepeat dereference _flags,
	 * which only the 12-argument and cursor constructors set, and the copy of a guide showing.
	 */
	protected DVRShowing(IDVRManager manager, String showingID)
	{
		super(manager, showingID);
	}



	/**
	 * Dates go through the setters so the cached millisecond intervals get filled; rating,
	 * premiere, live and both flag sets stay at their defaults.
	 */
	public DVRShowing(IDVRManager manager, String showingID, Calendar startDate, Calendar endDate, IStationBase station, IProgramBase program)
	{
		this(manager, showingID);

		setStartDate(startDate);
		setEndDate(endDate);
		setStation(station);
		setProgram(program);
	}
	
	
	/**
	 * The station is kept as passed, while the program is converted by manager.programForProgram.
	 * Schedule and suitability flags are copied only when the source is an IShowing; otherwise
	 * both stay null.
	 */
	public DVRShowing(IShowingBase showing, IDVRManager manager, String showingID)
	{
		this(manager, 
			 showingID, 		
			 showing.getStartDate(), 
			 showing.getEndDate(), 
			 showing.getStation(), 
             manager.programForProgram(showing.getProgram()));
			 		
		setTvRating(showing.getTvRating());
		setPremiere(showing.getPremiere());
		setLive(showing.isLive());
		// Set on the field directly; isRepeat derives its answer from the flags and program
		// instead, so this value is only written to the database.
		_repeat = showing.isRepeat();		
		if (showing instanceof IShowing)
		{
			setFlags(((IShowing) showing).getScheduleFlags());
			setAdvisoryFlags(((IShowing) showing).getSuitabilityFlags());
		}
	}


	/**
	 * Takes raw column values. The two flag ints are wrapped as EScheduleFlags and
	 * ESuitabilityFlags, so _flags and _advisoryFlags are non-null after this constructor.
	 */
	public DVRShowing(IDVRManager manager, String showingID, Calendar startDate, Calendar endDate, DVRStation station, DVRProgram program, int tvRating, int premiere, boolean repeat, boolean live, int flags, int advisory)
	{
		this(manager, 
			 showingID, 		
			 startDate, 
			 endDate, 
			 station, 
             program);
			 		
		setTvRating(tvRating);
		setPremiere(premiere);
		_repeat = repeat;
		setLive(live);

		setFlags(new IShowingBase.EScheduleFlags(flags));
		setAdvisoryFlags(new IShowingBase.ESuitabilityFlags(advisory));
	}


	
	/**
	 * Returns null and existing DVRShowing instances unchanged, and wraps any other showing in a
	 * new DVRShowing with the given manager and ID.
	 */
	public static IShowingBase showingForShowing(IShowingBase showing, IDVRManager manager, String showingID)
	{
		if (showing != null && !(showing instanceof DVRShowing))
		{
			showing = new DVRShowing(showing, manager, showingID);
		}

		return showing;
	}
	
	

	@Override
	public boolean isLive()
	{
		return _live;
	}


	
	@Override
	public int compare(IShowingBase showing)
	{
		// Orders by time first. Only when start and end both match does the program title decide,
		// and a showing with no program is placed after one that has a program.
		int result = compareTime(showing);
		
		if (result == 0)
		{
			if (_program == null && showing.getProgram() == null)
			{
				result = 0;
			}
			else if (_program == null)
			{
				result = 1;
			}
			else if (showing.getProgram() == null)
			{
				result = -1;
			}
			else
			{
				result = _program.compareTitle(showing.getProgram());
			}
		}
		
		return result;
	}
	
	

	
	@Override
	public int compareTime(IShowingBase showing)
	{
		int result = 0;
		
		// Compares the cached millisecond values, not the Calendars. Example: starts 1000 and 1000
		// with ends 2000 and 3000 fall through to the end comparison and give -1.
		if (_startTimeInterval < showing.getStartTimeInterval())
		{
			result = -1;
		}
		else if (_startTimeInterval > showing.getStartTimeInterval())
		{
			result = 1;
		}
		else
		{
			if (_endTimeInterval < showing.getEndTimeInterval())
			{
				result = -1;
			}
			else if (_endTimeInterval > showing.getEndTimeInterval())
			{
				result = 1;
			}
			else
			{
				result = 0;
			}
		}
		
		return result;
	}
	
	
	
	@Override
	public int compareStationChannel(IShowingBase showing)
	{
		int result = 0;
		
		// A missing station sorts after a present one. Station order otherwise comes from
		// IStationBase.compare, and ties fall back to compareTime.
		if (_station == null && showing.getStation() == null)
		{
			result = 0;
		}
		else if (_station == null )
		{
			result = 1;
		}
		else if (showing.getStation() == null)
		{
			result = -1;
		}
		else
		{
			result = _station.compare(showing.getStation());
		}
		
		if (result == 0)
		{
			result = compareTime(showing);
		}
		
		return result;
	}
	
	
	
	
	@Override
	public int compareStationChannelByName(IShowingBase showing)
	{
		int result = 0;
		
		// Same null handling and time tiebreak as compareStationChannel, but stations are ordered
		// by compareByName.
		if (_station == null && showing.getStation() == null)
		{
			result = 0;
		}
		else if (_station == null )
		{
			result = 1;
		}
		else if (showing.getStation() == null)
		{
			result = -1;
		}
		else
		{
			result = _station.compareByName(showing.getStation());
		}
		
		if (result == 0)
		{
			result = compareTime(showing);
		}
		
		return result;
	}






	@Override
	public int onAirAt(Calendar date, IDVRRecordingOptions options) 
	{
		// Offsets default to zero when no recording options are given, which makes the result
		// match onAirAt(date).
		long startOffset = 0;
		long stopOffset  = 0;
		
		if (options != null)
		{
			startOffset = options.getStartOffset().getValue() * 60000;		// convert minutes to milliseconds
			stopOffset  = options.getStopOffset().getValue() * 60000;
		}
		
		// Each offset shifts its own bound. Example: a start offset value of 2 adds 120,000 ms to
		// the start interval, and a stop offset value of 5 adds 300,000 ms to the end interval.
		return DateExtensions.compareStartInterval(date, _startTimeInterval + startOffset, _endTimeInterval + stopOffset);		
	}



	@Override
	public Calendar getStartDate() 
	{
		return _startDate;
	}



	@Override
	public Calendar getEndDate() 
	{
		return _endDate;
	}

	
	@Override
	public long getStartTimeInterval()
	{
		return _startTimeInterval;
	}
	
	
	@Override
	public long getEndTimeInterval()
	{
		return _endTimeInterval;
	}
	
	
	
	@Override
	public IStationBase getStation()
	{
		return _station;
	}
	
	
	
	@Override
	public void setStation(IStationBase station)
	{
		_station = station;
	}
	
	
	@Override
	public IProgramBase getProgram()
	{
		return _program;
	}
	
	

	@Override
	public void setProgram(IProgramBase program)
	{
		_program = program;
	}
	
	
	
	
	/**
	 * Bare schedule window with no recording padding.
	 */
	public int onAirAt(Calendar date)
	{
		return DateExtensions.compareStartInterval(date, _startTimeInterval, _endTimeInterval);		
	}
	
	
	
	
	@Override
	public boolean onAirBetween(Calendar startDate, Calendar endDate)
	{
		boolean result = false;
		
		// Overlap test: the showing must start strictly before endDate and end at or after
		// startDate. Example: a 10:00–11:00 showing overlaps an 11:00–12:00 window because 11:00
		// >= 11:00, but not a 9:00–10:00 window because 10:00 < 10:00 is false. A null end date
		// yields false.
		if ( _startTimeInterval < endDate.getTimeInMillis() && _endDate != null && _endTimeInterval >= startDate.getTimeInMillis() )
		{
			result = true;
		}
		
		return result;
	}
	
	
	

	@Override
	public boolean isEpisode()
	{
		// Unlike the title getters there is no null check here, so a program must be set.
		return _program.isEpisode();
	}
	
	
	@Override
	public boolean isHD()
	{
		return _flags.isHDTV();
	}
	
	
	// an episode counts as a repeat once it airs more than a week after its original air date
	@Override
	public boolean isRepeat()
	{
		// Requires non-null _flags and program. Example: an episode starting 8 days after its
		// original air date differs by 691,200,000 ms, above 604,800,000, so it counts as a repeat
		// unless flagged new; at 6 days it does not.
		return !_flags.isNew() &&
				(
				getProgram().getType() != IProgramBase.EProgrammingType.PROGRAMMINGTYPE_EPISODE ||
				getProgram().getOriginalAirDate() == null ||
				getStartDate().getTimeInMillis() - getProgram().getOriginalAirDate().getTimeInMillis() > 604800000L 
				);
	}
	
	
	@Override
	public String getTitle()
	{
		// Returns null instead of failing when no program is set; getSortableTitle,
		// getSortableEpisodeTitle and getType follow the same rule.
		String result = null;

		if (_program != null)
		{
			result = _program.getTitle();
		}

		return result;
	}
	
	

	@Override
	public String getSortableTitle()
	{
		String result = null;

		if (_program != null)
		{
			result = _program.getSortableTitle();
		}

		return result;
	}



	@Override
	public String getSortableEpisodeTitle()
	{
		String result = null;

		if (_program != null)
		{
			result = _program.getSortableEpisodeTitle();
		}
		
		return result;
	}
	
	
	
	@Override
	public IProgramBase.EProgrammingType getType()
	{
		return _program != null ? _program.getType() : null;
	}
	

	@Override
	public int getTvRating() 
	{
		return _tvRating;
	}
	


	@Override
	public void setTvRating(int tvRating) 
	{
		_tvRating = tvRating;
	}



	@Override
	public int getPremiere()
	{
		return _premiere;
	}


	@Override
	public void setPremiere(int premiere)
	{
		_premiere = premiere;
	}



	@Override
	public IShowingBase.EScheduleFlags getFlags() 
	{
	    return _flags;
	}



	@Override
	public void setFlags(IShowingBase.EScheduleFlags flags) 
	{
		_flags = flags;
	}
	
	
	
	@Override
	public IShowingBase.ESuitabilityFlags getAdvisoryFlags()
	{
		return _advisoryFlags;
	}


	
	@Override
	public void setAdvisoryFlags(IShowingBase.ESuitabilityFlags advisoryFlags)
	{
		_advisoryFlags = advisoryFlags;
	}
	
	


	@Override
	public void setStartDate(Calendar startDate)
	{
		// The millisecond value is cached for the comparison and on-air methods. Changing the
		// passed Calendar afterwards leaves the cached value out of step, so new times must go
		// through this setter. A null date caches 0.
		_startDate = startDate;
		
		if (startDate != null)
		{
			_startTimeInterval = startDate.getTimeInMillis();
		}
		else
		{
			_startTimeInterval = 0;
		}
	}
	
	
	
	
	@Override
	public void setEndDate(Calendar endDate)
	{
		// Same caching as setStartDate; a null end date caches 0 and also makes onAirBetween
		// return false.
		_endDate = endDate;
		
		if (endDate != null)
		{
			_endTimeInterval = endDate.getTimeInMillis();
		}
		else
		{
			_endTimeInterval = 0;
		}
	}
	
	
	

	
	@Override
	public void setLive(boolean live)
	{
		_live = live;
	}
	
	
	

	public static String[] getCreateTableDB()
	{
		// Table first, then its indexes, because an index needs its table; the statements must run
		// in array order.
		return new String[] {DB_TABLE_CREATE, 
				DB_INDEX_CREATE_PROGRAM_DATE_STATION, 
				DB_INDEX_CREATE_STATION_ID};
	}



	public static String[] getDropTableDB()
	{
		// Reverse of creation, with indexes dropped before the table. Every statement uses IF
		// EXISTS, so running these against a database without the table does not fail.
		return new String[] { DB_INDEX_DROP_PROGRAM_DATE_STATION,
				DB_INDEX_DROP_STATION_ID, DB_TABLE_DROP };
	}


	
	@Override
	public String upsertDB(ISQLiteManager database)
	{
		// The first call stores the key, and later calls return it without touching the database,
		// so changes made after that are not written by this method.
		if (_dbUpdatedKey == null)
		{
			// Station and program are written first and their returned IDs become this row's
			// foreign keys; both must be non-null here.
			String stationID    = _station.upsertDB(database);	
			String programID    = _program.upsertDB(database);
				
			boolean exists = false;
						
			// Existence check by showing ID; a null cursor counts as no row, which leads to an
			// insert.
			Cursor cursor = database.query(ISQLiteManager.DatabaseSelector.DatabaseDVR,
											DB_SELECT_ALL,
											new String[] { _identity });
	
			if (cursor != null)
			{
				exists = cursor.moveToFirst();
				
				cursor.close();
			}
			
			if (exists == false)
			{
				_dbUpdatedKey = insertDB(database, stationID, programID);
			}
	
			// Runs whether or not an insert happened, so an existing row receives the current
			// values; after a fresh insert it writes the same values again.
			_dbUpdatedKey = updateDB(database, stationID, programID);
		}
		
		return _dbUpdatedKey;
	}
	
	
	private String insertDB(ISQLiteManager database, String stationID, String programID)
	{
		// Values are in table column order. Dates are divided down to whole seconds, dropping the
		// millisecond part, and a null date or flag set is written as 0. Example:
		// 1,500,000,000,123 ms is stored as 1,500,000,000.
		database.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_INSERT, new Object[] { _identity,
																					_startDate   != null ? _startDate.getTimeInMillis()   / 1000 : 0,
																					_endDate     != null ? _endDate.getTimeInMillis()     / 1000 : 0,
																					stationID,
																					programID,
																					_tvRating,
																					_premiere,
																					_repeat  ? 1 : 0,
																					_live  ? 1 : 0,																						
																					_flags   != null ? _flags.getValue() : 0,
																					_advisoryFlags   != null ? _advisoryFlags.getValue() : 0 });

		return _identity;
	}



	private String updateDB(ISQLiteManager database, String stationID, String programID)
	{		
		// Same encoding as insertDB, but with the showing ID last to fill the WHERE placeholder.
		database.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_UPDATE, new Object[] { _startDate   != null ? _startDate.getTimeInMillis()   / 1000 : 0L,
																				_endDate     != null ? _endDate.getTimeInMillis()     / 1000 : 0L,
																				stationID,
																				programID,
																				_tvRating,
																				_premiere,
																				_repeat  ? 1 : 0,
																				_live ? 1 : 0,																						
																				_flags != null ? _flags.getValue() : 0,
																				_advisoryFlags != null ? _advisoryFlags.getValue() : 0,
																				_identity });
		
	
		return _identity;
	}
	
	
	
	
	/**
	 * Builds the station and program from the same cursor row, so that row must carry their
	 * columns too. Stored integers become booleans by testing > 0, and stored seconds become
	 * Calendars through calendarFromSec.
	 */
	public DVRShowing(IDVRManager manager, Cursor cursor)
	{
		this(manager, 
			 cursor.getString(cursor.getColumnIndex(DB_ALIAS_SHOWING_ID)), 		
			 calendarFromSec(cursor.getLong(cursor.getColumnIndex(DB_ALIAS_START_DATE))), 
			 calendarFromSec(cursor.getLong(cursor.getColumnIndex(DB_ALIAS_END_DATE))), 
			 new DVRStation(cursor), 
			 new DVRProgram(manager, cursor),
			 cursor.getInt(cursor.getColumnIndex(DB_ALIAS_TV_RATING)),
			 cursor.getInt(cursor.getColumnIndex(DB_ALIAS_PREMIERE)),
			 cursor.getInt(cursor.getColumnIndex(DB_ALIAS_REPEAT)) > 0,
			 cursor.getInt(cursor.getColumnIndex(DB_ALIAS_LIVE)) > 0,
			 cursor.getInt(cursor.getColumnIndex(DB_ALIAS_FLAGS)),
			 cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ADVISORY)));
	}
	
	
	private static Calendar calendarFromSec(long timeSec)
	{
		// The instant depends only on timeSec, and the account time zone sets only how the
		// Calendar fields read. Example: 1,500,000,000 s becomes 1,500,000,000,000 ms; a stored 0
		// becomes the epoch, not null.
		Calendar calendar = new GregorianCalendar(MoxiAccount.getTimeZone());
		
		calendar.setTimeInMillis(timeSec * 1000);
		
		return calendar;
	}
	


	/**
	 * Does nothing; this class reads cursor rows only through its cursor constructor.
	 */
	@Override
	public void bind(Cursor cursor)
	{
	}


	@Override
	public boolean isRecordable()
	{
		return false;
	}


	@Override
	public boolean isEntitled()
	{
        // Both preference flags must be true; a flag that is absent reads as false and denies
        // entitlement.
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        boolean mobileOnPhone = prefs.getBoolean("mobile_stream_android", false);
        boolean mobileDVR = prefs.getBoolean("mobile_stream_dvr", false);

		return mobileOnPhone && mobileDVR;
	}


	@Override
	public ParentalControls.EPCLockType getLockType()
	{
		return ParentalControls.getInstance().lockTypeForShowing(this, true);
	}


	@Override
	public boolean hasRecordings()
	{
		return true;
	}


	@Override
	public boolean isStreamable()
	{
		// Entitlement and a streaming service are always required. isSubscribable returns false
		// here, so the subscription term is always true. The development override, when both
		// settings are on, replaces only the platform and location checks.
		boolean streamable = isEntitled() &&
			(! isSubscribable() || isSubscribed()) &&
			hasStreamingService() &&
			(
				(
					MoxiSharedPreferences.getInstance().isDevelopment() &&
					Development.getInstance().getDisableStreamingCheck()
				)
				||
				(
					isPlatformSupported() &&
					isLocationValid()
				)
			);

		return streamable;
	}


	@Override
	public boolean hasStreamingService()
	{
		return getStreamingService() != null;
	}


	@Override
	public boolean isPlatformSupported()
	{
		// This and the other methods that call getStation need a non-null station.
		return getStation().isPlatformSupported();
	}


	@Override
	public IStreamingService getStreamingService()
	{
		return StreamingServiceManager.getInstance().serviceForShowing(this);
	}


	@Override
	public String getStreamUrl()
	{
		return null;
	}


	@Override
	public boolean isLicensed() {
		return true;
	}


	@Override
	public String getPlatforms() {
		return getStation().getPlatforms();
	}


	@Override
	public boolean isPPV() {
		return false;
	}


	@Override
	public boolean isSubscribable() {
		return false;
	}


	@Override
	public int getCost() {
		return 0;
	}


	@Override
	public Calendar getPurchaseCutoff() {
		return null;
	}


	@Override
	public int getPpvBlock() {
		return 0;
	}


	@Override
	public String getDrmType() {
		return null;
	}


	@Override
	public boolean hasDrmTypeValidation() {
		return false;
	}


	@Override
	public boolean isLocationValid() {
		return getStation().isLocationValid();
	}


	@Override
	public Integer getGeoRestrictions() {
		return getStation().getGeoRestrictions();
	}


	@Override
	public String getCountries() {
		return getStation().getCountries();
	}


	@Override
	public boolean isImpulse() {
		return false;
	}



	@Override
	public boolean isSubscribed() {
		return getStation().isSubscribed();
	}


	@Override
	public List<? extends IShowingBase> getShowingsInBlock()
	{
		return null;
	}


	@Override
	public boolean isSeriesTemplate()
	{
		return true;
	}
	


		
    private String						 _dbUpdatedKey;    // temp only used to avoid dup writes

	private Calendar                     _startDate;
	private Calendar                     _endDate;
	private int							 _tvRating;
	private int							 _premiere;
	private boolean						 _repeat;
	private boolean						 _live;
	private IShowingBase.ESuitabilityFlags	 _advisoryFlags;
	private IStationBase				 _station;
	private IProgramBase				 _program;
	/**
	 * These two hold the millisecond values of _startDate and _endDate, or 0 when a date is null,
	 * and only the date setters update them.
	 */
	private long						 _startTimeInterval;
	private long						 _endTimeInterval;
	private IShowingBase.EScheduleFlags	 _flags;
}
