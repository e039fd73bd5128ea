/*
 * Holds the guide's time span, the earliest air date and latest end date over the whole schedule
 * table, built either from two Calendars or from the single row that QUERY_GUIDE_DATA returns.
 */
package com.brivivik.whs.model.guide.epg.model;

import android.database.Cursor;

import com.brivivik.whs.util.db.ColumnHelper;

import java.util.Calendar;

public class GuideData implements IGuideData {
	public static final String COLUMN_MAX_AIR_DATE = "max_air_date";
	public static final String COLUMN_MIN_AIR_DATE = "min_air_date";
	/**
	 * The column aliased max_air_date holds max(end_date), so it marks when the last showing ends,
	 * not when it starts.
	 */
	public final static String  QUERY_GUIDE_DATA = "select min(air_date) as " + COLUMN_MIN_AIR_DATE + ", " + 
			"max(end_date) as " + COLUMN_MAX_AIR_DATE + " from schedule";
	private Calendar _minAirDate, _maxAirDate;
	
	public GuideData( Calendar minAirDate, Calendar maxAirDate ) {
		_minAirDate = minAirDate;
		_maxAirDate = maxAirDate;
	}

	public GuideData( Cursor result )
	{
		this( ColumnHelper.getCursorCalendar( result, COLUMN_MIN_AIR_DATE, 0L ), ColumnHelper.getCursorCalendar( result, COLUMN_MAX_AIR_DATE, 0L ) );
	}

	public Calendar getMinAirDate()
	{
		// Both getters hand back a clone, so callers can shift the Calendar without moving the
		// stored bound.
		return (Calendar) _minAirDate.clone();
	}

	public Calendar getMaxEndDate()
	{
		return (Calendar) _maxAirDate.clone();
	}
}
