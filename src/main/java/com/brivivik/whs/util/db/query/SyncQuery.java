/*
 * SQL on moxi_stations keyed by moxi_id: one statement clears favorites, the other reads stations
 * with their attribute flags.
 */
package com.brivivik.whs.util.db.query;

public abstract class SyncQuery
{
	public static final String DB_UPDATE_CLEAR_FAVORITES = "UPDATE moxi_stations SET favorite = 0 WHERE moxi_id = ?";
	
	/**
	 * The %s sits inside quotes, so String.format inserts moxi_id as a SQL string literal.
	 */
	public static final String DB_SELECT_MOXI_STATIONS =
		"SELECT DISTINCT moxi_stations.station_id AS sc_station_id" +
			", moxi_stations.major_channel AS sc_major_channel" +
			", moxi_stations.favorite AS attr_favorite" +
			", moxi_stations.visible AS attr_visible" +
			", attr.user_hidden AS attr_user_hidden" +
			", attr.blocked AS attr_blocked" +
			", attr.suspended AS attr_suspended" +
			", attr.hidden AS attr_hidden" +
			", attr.tunable AS attr_tunable" +
			" FROM moxi_stations" +
			" LEFT OUTER JOIN station_major_attribute attr ON moxi_stations.station_id = attr.station_id" +
			" AND moxi_stations.major_channel = attr.major_channel" +
			"  WHERE moxi_id = '%s'";
}
