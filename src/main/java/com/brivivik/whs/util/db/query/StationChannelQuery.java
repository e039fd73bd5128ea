/*
 * SQL for reading station channels with their attribute flags, plus matching ORDER BY and WHERE
 * fragments. Each select outer-joins station_channel to LocalDB.station_major_attribute (maj_attr,
 * keyed on station and major channel) and LocalDB.station_attribute (attr, keyed on station),
 * renaming columns with sc_ and attr_ prefixes. The ordering strings name those result aliases and
 * the tunable clause names the table aliases, so both fit only these selects. Strings containing
 * %d must go through String.format before use.
 */
package com.brivivik.whs.util.db.query;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.IStationBase;

public class StationChannelQuery
{
	public static final String COLUMN_CUR_ID = "_id";
	
	/**
	 * Shared column list; the channel id comes out both as sc_id here and as _id, the
	 * COLUMN_CUR_ID name, in each select.
	 */
	public static final String DB_DETAILS_QUERY_COLS =
		"Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked";
	
	/**
	 * Format with station id then major channel, e.g. String.format(QUERY_STATION_DETAILS, 12, 4)
	 * ends in station_id = 12 AND major_channel = 4; a channel lacking attribute rows is still
	 * returned, with null attr_ columns.
	 */
	public static final String QUERY_STATION_DETAILS =
		"SELECT DISTINCT  Station_channel.station_channel_id as _id, " + DB_DETAILS_QUERY_COLS +
			", maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, " +
			"maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, " +
			"maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, " +
			"attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, " +
			"attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete " +
			"FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id " +
			"AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON " +
			"station_channel.station_id = attr.station_id WHERE ( " +
			"Station_channel.station_id = %d AND Station_channel.major_channel = %d )";
			
	/**
	 * Same columns and joins, matched on station_channel_id through a single %d.
	 */
	public static final String QUERY_STATION_CHANNEL_DETAILS =
		"SELECT DISTINCT  Station_channel.station_channel_id as _id, " + DB_DETAILS_QUERY_COLS +
			", maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, " +
			"maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, " +
			"maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, " +
			"attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, " +
			"attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete " +
			"FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id " +
			"AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON " +
			"station_channel.station_id = attr.station_id WHERE " +
			"Station_channel.station_channel_id = %d";
	
	/**
	 * No WHERE clause, so every channel row is returned.
	 */
	public static final String QUERY_ALL =
		"SELECT DISTINCT  Station_channel.station_channel_id as _id, " +
			DB_DETAILS_QUERY_COLS +
			", maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, " +
			"maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, " +
			"maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, " +
			"attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, " +
			"attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete " +
			"FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id " +
			"AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON " +
			"station_channel.station_id = attr.station_id";
			
	/**
	 * Filters on attr.hidden from station_attribute, not the maj_attr.hidden returned as
	 * attr_hidden; a channel with no station_attribute row yields null there and is kept.
	 */
	public static final String QUERY_VISIBLE =
		"SELECT DISTINCT  Station_channel.station_channel_id as _id, " +
			DB_DETAILS_QUERY_COLS +
			", maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, " +
			"maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, " +
			"maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, " +
			"attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, " +
			"attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete " +
			"FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id " +
			"AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON " +
			"station_channel.station_id = attr.station_id WHERE attr.hidden is null OR attr.hidden=0";
	
	/**
	 * No WHERE clause: the one bound value sets cl_service_tier on every station_channel row.
	 */
	public static final String DB_UPDATE_SERVICE_TIER = "UPDATE station_channel SET cl_service_tier = ?";
	
	/**
	 * Each ordering adds a second key so ties within the first are sorted too; they name select
	 * aliases, not table columns.
	 */
	public static final String ORDER_STATIONS_BY_NAME = "sc_channel_name asc, sc_major_channel asc ";
	public static final String ORDER_STATIONS_BY_NUMBER = "sc_major_channel asc, sc_channel_name asc ";
	public static final String ORDER_STATIONS_LIKE_MOXI = "sc_major_channel desc, sc_channel_name desc ";
	
	public static final String ORDER_BY = "sc_major_channel asc, sc_station_id asc ";
	
	/**
	 * Any sort other than name or like-moxi falls to number order; a null sort throws
	 * NullPointerException at the switch.
	 */
	public static String calcOrderBy(IStationBase.EStationSort sort)
	{
		String ret_val;
		
		switch(sort)
		{
			case SORT_STATIONS_BY_NAME:
				ret_val = ORDER_STATIONS_BY_NAME;
				break;
			case SORT_STATIONS_LIKE_MOXI:
				ret_val = ORDER_STATIONS_LIKE_MOXI;
				break;
			default:
				ret_val = ORDER_STATIONS_BY_NUMBER;
		}
		
		return ret_val;
	}
	
	public static final String getTunableClaus() { return getTunableClaus(false); }
	
	public static final String getTunableClaus(boolean showAll)
	{
		// The preference defaults to true when unset, so the filter applies unless it is stored as
		// false; showAll true applies it regardless.
		if(MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true) || showAll)
		{
			// A row where both subscribed and tunable are null, because neither join matched,
			// gives a null condition and is dropped.
			return "( (attr.subscribed = 1) OR (maj_attr.tunable = 1)) ";
		}
		else
		{
			// Always true, so it leaves a WHERE clause unchanged.
			return "(1 = 1) ";
		}
	}
}
