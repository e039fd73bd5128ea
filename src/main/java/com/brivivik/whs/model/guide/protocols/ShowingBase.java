/*
 * Represents one scheduled airing that ties a station and a program to a start and end time. bind
 * reads its own schedule columns and hands the same cursor row to the station and the program, so
 * a single joined row must carry the columns for all three. Time helpers treat a null date as 0
 * ms. Several interface members return fixed defaults (false, 0 or null). The static
 * showWatchButton combines player preferences with a streaming service lookup.
 */
package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.guide.epg.model.Program;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.player.StreamingServiceManager;

import java.util.Calendar;
import java.util.List;

/**
 * Abstract base class of showing implementations
 * 
 */
public abstract class ShowingBase implements IShowingBase
{
	public static final String DB_COLUMN_SCHED_ID = "sched_id";
	public static final String DB_COLUMN_SCHED_START = "sched_start_date";
	public static final String DB_COLUMN_SCHED_END = "sched_end_date";
	public static final String DB_COLUMN_SCHED_TV_RATING = "sched_tv_rating";
	public static final String DB_COLUMN_SCHED_PREMIERE = "sched_premiere";
	public static final String DB_COLUMN_SCHED_LIVE = "sched_live";
	
	protected String _identity;
	protected Calendar _startDate;
	protected Calendar _endDate;
	protected IStationBase _station;
	protected IProgramBase _program;
	protected int _tvRating;
	protected int _premiere;
	protected int _live;

	
	/**
	 * Creates an empty station and program so that bind can fill them in place; bind calls into
	 * both without null checks.
	 */
	protected ShowingBase()
	{
		_identity = null;
		_startDate = null;
		_endDate = null;
		_station = new StationChannel();
		_program = new Program();
		_tvRating = -1;
		_premiere = 0;
		_live = 0;
	}

	/**
	 * Stores the given references as they are, including nulls.
	 */
	protected ShowingBase(String identity, Calendar startDate, Calendar endDate, IStationBase station, IProgramBase program, int tvRating, int premiere, int live)
	{
		_identity = identity;
		_startDate =  startDate;
		_endDate =  endDate;
		_station =  station;
		_program =  program;
		_tvRating = tvRating;
		_premiere = premiere;
		_live = live;
	}
	
	// IShowingBase
	@Override
	public String getIdentity()
	{
		return _identity;
	}
	
	@Override
	public Calendar getStartDate()
	{
		return _startDate;
	}

	@Override
	public void setStartDate(Calendar time)
	{
		_startDate = time;
	}

	@Override
	public Calendar getEndDate()
	{
		return _endDate;
	}
	
	@Override
	public void setEndDate(Calendar time)
	{
		_endDate = time;
	}

	/**
	 * A missing start gives 0, so such a showing compares as starting at the epoch.
	 */
	@Override
	public long getStartTimeInterval()
	{
		return (_startDate == null) ? 0 : _startDate.getTimeInMillis();
	}
	
	
	@Override
	public long getEndTimeInterval()
	{
		return (_endDate == null) ? 0 : _endDate.getTimeInMillis();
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

	@Override
	public int getTvRating()
	{
		return _tvRating;
	}

	@Override
	public void setTvRating(int rating)
	{
		_tvRating = rating;
	}

	@Override
	public int getPremiere()
	{
		return _premiere;
	}

	@Override
	public void setPremiere(int prim)
	{
		_premiere = prim;
	}
	
	
	/**
	 * 60000 * 5 = 300000 ms. A showing that ends 4 minutes from now is not recordable, and the
	 * station must also allow recording.
	 */
	@Override
	public boolean isRecordable()
	{
		// Must end more than five minutes from now
		return _station.isRecordable() && getEndTimeInterval() > (System.currentTimeMillis() + 60000 * 5);
	}	

	@Override
	public boolean isEpisode()
	{
		return _program.isEpisode();
	}

	@Override
	public boolean isSeriesTemplate()
	{
		return false;
	}

	@Override
	public int getPpvBlock()
	{
		return 0;
	}



	@Override
	public boolean isImpulse()
	{
		return false;
	}

	/**
	 * Compares the stored integer with the enum ordinal, so the database values must follow the
	 * enum's declaration order.
	 */
	@Override
	public boolean isLive()
	{
		return _live == EShowingLiveTape.LIVETAPE_LIVE.ordinal();
	}

	@Override
	public boolean isPPV()
	{
		return _station.isPPV();
	}


	@Override
	public int getCost()
	{
		return 0;
	}
	

	@Override
	public List<? extends IShowingBase> getShowingsInBlock()
	{
		return null;
	}

	@Override
	public Calendar getPurchaseCutoff()
	{
		return null;
	}
	
	
	@Override
	public String getTitle()
	{
		return _program.getTitle();
	}

	@Override
	public String getSortableTitle()
	{
		return _program.getSortableTitle();
	}

	@Override
	public String getSortableEpisodeTitle()
	{
		return _program.getSortableEpisodeTitle();
	}
	
	@Override
	public IProgramBase.EProgrammingType getType()
	{
		return _program.getType();
	}
	
	
	/**
	 * Orders by time first and uses the program title only to break exact time ties.
	 */
	@Override
	public int compare(IShowingBase rhs)
	{
		int compResult = compareTime(rhs);
		
		if(compResult == 0)
		{
			compResult = _program.compareTitle(rhs.getProgram());
		}
		
		return compResult;
	}
	
	/**
	 * Reads this showing's dates directly, so both must be non-null, while rhs goes through
	 * getters that turn nulls into 0. Example: equal starts, ending 10:30 versus 11:00, gives -1.
	 */
	@Override
	public int compareTime(IShowingBase rhs)
	{
		int compResult = 0;
		
		if(_startDate.getTimeInMillis() < rhs.getStartTimeInterval())
		{
			compResult = -1;
		}
		else if(_startDate.getTimeInMillis() > rhs.getStartTimeInterval())
		{
			compResult = 1;
		}
		else if(_endDate.getTimeInMillis() < rhs.getEndTimeInterval())
		{
			compResult = -1;
		}
		else if(_endDate.getTimeInMillis() > rhs.getEndTimeInterval())
		{
			compResult = 1;
		}
		else
		{
			compResult = 0;
		}

		return compResult;
	}




	/**
	 * The program's own bind may run further queries if the row carries its bind flags.
	 */
	@Override
	public void bind(Cursor c)
	{
		_identity = ColumnHelper.getCursorString(c, DB_COLUMN_SCHED_ID, null);
		_startDate = ColumnHelper.getCursorCalendar(c, DB_COLUMN_SCHED_START, 0L);
		_endDate = ColumnHelper.getCursorCalendar(c, DB_COLUMN_SCHED_END, 0L);
		_station.bind(c);
		_program.bind(c);
		_tvRating = ColumnHelper.getCursorInteger(c, DB_COLUMN_SCHED_TV_RATING, 0);
		_premiere = ColumnHelper.getCursorInteger(c, DB_COLUMN_SCHED_PREMIERE, 0);
		_live = ColumnHelper.getCursorInteger(c, DB_COLUMN_SCHED_LIVE, 0);
	}
	
	@Override
	public String upsertDB(ISQLiteManager manager)
	{
		return null;
	}	
	
	
	@Override
	public int compareStationChannel(IShowingBase rhs)
	{
		return 0;
	}
	@Override
	public int compareStationChannelByName(IShowingBase rhs)
	{
		return 0;
	}	
	
	/**
	 * Offsets are minutes scaled to ms and added to both ends: a start offset of 2 adds 120000 ms.
	 * Null options leave the window unshifted.
	 */
	@Override
	public int onAirAt(Calendar time, IDVRRecordingOptions options)
	{
		// Recording offsets are given in minutes
		long startOffset = 0;
		long endOffset = 0;
		if(options != null)
		{
			startOffset = options.getStartOffset().getValue()*60000;
			endOffset = options.getStopOffset().getValue()*60000;
		}
		return DateExtensions.compareStartInterval(time, getStartTimeInMillis() + startOffset, getEndTimeInMillis()+endOffset);
	}	

	/**
	 * Requires strict containment, with the start after the range start and the end before the
	 * range end. A null end date always gives false.
	 */
	@Override
	public boolean onAirBetween(Calendar start, Calendar end)
	{
		return (getStartTimeInMillis() > start.getTimeInMillis() && _endDate != null && _endDate.getTimeInMillis() < end.getTimeInMillis());
	}
	
	private long getStartTimeInMillis()
	{
		return (_startDate == null) ? 0 : _startDate.getTimeInMillis();
	}	

	private long getEndTimeInMillis()
	{
		return (_endDate == null) ? 0 : _endDate.getTimeInMillis();
	}		

	/**
	 * The player must be enabled, then the live or DVR preference is checked depending on whether
	 * the showing is a recording. The button also needs a streaming service for the showing, which
	 * is looked up even when the preferences already say no.
	 */
	public static boolean showWatchButton(IShowingBase show)
	{
		boolean showButton = false;
		// the player must be enabled in the shared prefs
		MoxiSharedPreferences moxiPrefs = MoxiSharedPreferences.getInstance();
		boolean watchButtonEnabled = false;
		if(moxiPrefs.isPlayerEnabled())
		{
			if(show instanceof IDVRRecording)
			{
				// if recording, check DVR prefs
				if(MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_dvr", false))
				{
					watchButtonEnabled = true;
				}
			}
			else
			{
				// if live check Live prefs
				if(MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_live", false))
				{
					watchButtonEnabled = true;
				}				
			}
		}
		
		boolean hasService = StreamingServiceManager.getInstance().serviceForShowing(show) != null;
		if(watchButtonEnabled && hasService)
		{
			showButton = true;
		}
		return showButton;		
	}

	/**
	 * Only a premiere value of 0 counts as a repeat; any other value does not.
	 */
	@Override
	public boolean isRepeat()
	{
		return _premiere == 0;
	}
	
	
}
