/*
 * SQL text for reading, and pruning, the DVR tables: programs, show recordings, series recordings,
 * and the showings, programs and stations they point to. The recording selects join each recording
 * to its showing, program and station. They pull flags from LocalDB.station_major_attribute and
 * LocalDB.station_attribute, so a LocalDB schema must be attached on the connection that runs
 * them. The stale selects and deletes find rows that nothing else references. A showing is stale
 * only when no show recording and no series recording points to it, which is why its two lookups
 * are joined with INTERSECT. Deleting stale showings can leave new orphan programs and stations,
 * so that delete should run before the other two.
 */
package com.brivivik.whs.util.db.query;

/**
 * Every column is aliased with a table prefix (DProgram_, DShowRec_, DShowing_, DStation_, attr_)
 * because several tables share column names such as showing_id and status. The series recording
 * select reuses the DShowRec_ prefix for its own columns, so both recording kinds expose the same
 * names for the fields they share. The INNER JOINs drop any recording whose showing, program or
 * station row is missing. The LEFT OUTER JOINs keep a recording even when its station has no
 * attribute rows, leaving the attr_ columns null. maj_attr is matched on tmsid plus major channel,
 * while attr is matched on tmsid alone. The show recording select also returns recording_id a
 * second time as _id.
 */
public class DVRQuery
{
   // ---------------- Basic SELECT statements

	/**
	 *	Returns only raw programs data from DVR
	 */
	public static final String DB_SELECT_PROGRAMS = 
		"SELECT DVR_Program.program_id AS program_id, " +
			"DVR_Program.title AS DProgram_title, " +
			"DVR_Program.episode_title AS DProgram_episode_title, " +
			"DVR_Program.description AS DProgram_description, " +
			"DVR_Program.episode_number AS DProgram_episode_number, " +
			"DVR_Program.star_rating AS DProgram_star_rating, " +
			"DVR_Program.mpaa_rating AS DProgram_mpaa_rating, " +
			"DVR_Program.release_year AS DProgram_release_year, " +
			"DVR_Program.original_air_date AS DProgram_original_air_date, " +
			"DVR_Program.alt_series_id AS DProgram_alt_series_id, " +
			"DVR_Program.type AS DProgram_type " +
		"FROM DVR_Program";
	
	/**
	 * Returns only raw Show Recording data from DVR
	 */
	public static final String DB_SELECT_SHOW_RECORDINGS = 
		"SELECT recording_id AS _id," +
				"DVR_Show_Recording.recording_id AS DShowRec_recording_id, " +
				"DVR_Show_Recording.showing_id AS DShowRec_showing_id, " +
				"DVR_Show_Recording.status AS DShowRec_status, " +
				"DVR_Show_Recording.update_status AS DShowRec_update_status, " +
				"DVR_Show_Recording.start_offset AS DShowRec_start_offset, " +
				"DVR_Show_Recording.end_offset AS DShowRec_end_offset, " +
				"DVR_Show_Recording.keep AS DShowRec_keep, " +
				"DVR_Show_Recording.series_recording_id AS DShowRec_series_recording_id, " +
				"DVR_Showing.showing_id AS DShowing_showing_id, " +
				"DVR_Showing.start_date AS DShowing_start_date, " +
				"DVR_Showing.end_date AS DShowing_end_date, " +
				"DVR_Showing.station_id AS DShowing_station_id, " +
				"DVR_Showing.program_id AS DShowing_program_id, " +
				"DVR_Showing.tv_rating AS DShowing_tv_rating, " +
				"DVR_Showing.premiere AS DShowing_premiere, " +
				"DVR_Showing.repeat AS DShowing_repeat, " +
				"DVR_Showing.live AS DShowing_live, " +
				"DVR_Showing.flags AS DShowing_flags, " +
				"DVR_Showing.advisory AS DShowing_advisory, " +
				"DVR_Program.program_id AS program_id, " +
				"DVR_Program.title AS DProgram_title, " +
				"DVR_Program.episode_title AS DProgram_episode_title, " +
				"DVR_Program.description AS DProgram_description, " +
				"DVR_Program.episode_number AS DProgram_episode_number, " +
				"DVR_Program.star_rating AS DProgram_star_rating, " +
				"DVR_Program.mpaa_rating AS DProgram_mpaa_rating, " +
				"DVR_Program.release_year AS DProgram_release_year, " +
				"DVR_Program.original_air_date AS DProgram_original_air_date, " +
				"DVR_Program.alt_series_id AS DProgram_alt_series_id, " +
				"DVR_Program.type AS DProgram_type, " +
				"DVR_Station.station_id AS DStation_station_id, " +
				"DVR_Station.tmsid AS DStation_tmsid, " +
				"DVR_Station.major_channel_number AS DStation_major_channel_number, " +
				"DVR_Station.name AS DStation_name, " +
				"DVR_Station.callsign AS DStation_callsign, " +
				
				"maj_attr.blocked as attr_blocked, " +
				"maj_attr.tunable as attr_tunable, " +
				"attr.streamable AS attr_streamable, " +
				"attr.subscribed AS attr_subscribed, " +
				"attr.stream_url AS attr_stream_url, " +
				"attr.platforms AS attr_platforms, " +
				"attr.stream_wan_live AS attr_stream_wan_live, " +
				"attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, " +
				"attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete " +

			"FROM DVR_Show_Recording " +
			"INNER JOIN DVR_Showing USING (showing_id) " +
			"INNER JOIN DVR_Program USING (program_id) " +
			"INNER JOIN DVR_Station USING (station_id) " +
			"LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr " + 
                    "ON DVR_Station.tmsid = maj_attr.station_id AND " +
                    "DVR_Station.major_channel_number = maj_attr.major_channel " +
			"LEFT OUTER JOIN LocalDB.station_attribute attr " +
                    "ON DVR_Station.tmsid = attr.station_id";

	/**
	 * Returns only raw Series Recording data from DVR
	 */
	public static final String DB_SELECT_SERIES_RECORDINGS = 
			"SELECT DVR_Series_Recording.series_recording_id AS DShowRec_series_recording_id, " +
					"DVR_Series_Recording.showing_id AS DShowRec_showing_id, " +
					"DVR_Series_Recording.status AS DShowRec_status, " +
					"DVR_Series_Recording.update_status AS DShowRec_update_status, " +
					"DVR_Series_Recording.start_offset AS DShowRec_start_offset, " +
					"DVR_Series_Recording.end_offset AS DShowRec_end_offset, " +
					"DVR_Series_Recording.keep AS DShowRec_keep, " +
					"DVR_Series_Recording.repeats AS DShowRec_repeats, " +
					"DVR_Series_Recording.timeslot_start AS DShowRec_timeslot_start, " +
					"DVR_Series_Recording.timeslot_end AS DShowRec_timeslot_end, " +
					"DVR_Series_Recording.priority AS DShowRec_priority, " +
					"DVR_Series_Recording.limit_key AS DShowRec_limit_key, " +
					"DVR_Series_Recording.days AS DShowRec_days, " +
					"DVR_Showing.showing_id AS DShowing_showing_id, " +
					"DVR_Showing.start_date AS DShowing_start_date, " +
					"DVR_Showing.end_date AS DShowing_end_date, " +
					"DVR_Showing.station_id AS DShowing_station_id, " +
					"DVR_Showing.program_id AS DShowing_program_id, " +
					"DVR_Showing.tv_rating AS DShowing_tv_rating, " +
					"DVR_Showing.premiere AS DShowing_premiere, " +
					"DVR_Showing.repeat AS DShowing_repeat, " +
					"DVR_Showing.live AS DShowing_live, " +
					"DVR_Showing.flags AS DShowing_flags, " +
					"DVR_Showing.advisory AS DShowing_advisory, " +
					"DVR_Program.program_id AS program_id, " +
					"DVR_Program.title AS DProgram_title, " +
					"DVR_Program.episode_title AS DProgram_episode_title, " +
					"DVR_Program.description AS DProgram_description, " +
					"DVR_Program.episode_number AS DProgram_episode_number, " +
					"DVR_Program.star_rating AS DProgram_star_rating, " +
					"DVR_Program.mpaa_rating AS DProgram_mpaa_rating, " +
					"DVR_Program.release_year AS DProgram_release_year, " +
					"DVR_Program.original_air_date AS DProgram_original_air_date, " +
					"DVR_Program.alt_series_id AS DProgram_alt_series_id, " +
					"DVR_Program.type AS DProgram_type, " +
					"DVR_Station.station_id AS DStation_station_id, " +
					"DVR_Station.tmsid AS DStation_tmsid, " +
					"DVR_Station.major_channel_number AS DStation_major_channel_number, " +
					"DVR_Station.name AS DStation_name, " +
					"DVR_Station.callsign AS DStation_callsign, " +

					"maj_attr.blocked as attr_blocked, " +
					"maj_attr.tunable as attr_tunable, " +
					"attr.streamable AS attr_streamable, " +
					"attr.subscribed AS attr_subscribed, " +
					"attr.stream_url AS attr_stream_url, " +
					"attr.platforms AS attr_platforms, " +
					"attr.stream_wan_live AS attr_stream_wan_live, " +
					"attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, " +
					"attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete " +

					"FROM DVR_Series_Recording " +
					"INNER JOIN DVR_Showing USING (showing_id) " +
					"INNER JOIN DVR_Program USING (program_id) " +
					"INNER JOIN DVR_Station USING (station_id) " +
					"LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr " + 
			                "ON DVR_Station.tmsid = maj_attr.station_id AND " +
			                "DVR_Station.major_channel_number = maj_attr.major_channel " +
					"LEFT OUTER JOIN LocalDB.station_attribute attr " +
			                "ON DVR_Station.tmsid = attr.station_id";

	// ---------------- Basic stale DB Entry SELECT statements
	
	/**
	 * Returns program_id of all stale entries
	 */
	public static final String DB_SELECT_STALE_PROGRAMS = 
			"SELECT DVR_Program.program_id FROM DVR_Program LEFT OUTER JOIN DVR_Showing USING (program_id) WHERE DVR_Showing.showing_id IS NULL";
	/**
	 * Returns showing_id of all stale entries
	 */
	public static final String DB_SELECT_STALE_SHOWINGS = 
			"SELECT DVR_Showing.showing_id FROM DVR_Showing LEFT OUTER JOIN DVR_Show_Recording USING (showing_id) WHERE DVR_Show_Recording.recording_id IS NULL " +
					"INTERSECT " +
					" SELECT DVR_Showing.showing_id FROM DVR_Showing LEFT OUTER JOIN DVR_Series_Recording USING (showing_id) WHERE DVR_Series_Recording.series_recording_id IS NULL";
	/**
	 * Returns station_id of all stale entries
	 */
	public static final String DB_SELECT_STALE_STATIONS = 
			"SELECT DVR_Station.station_id FROM DVR_Station LEFT OUTER JOIN DVR_Showing USING (station_id) WHERE DVR_Showing.showing_id IS NULL";

	// ---------------- Basic stale DB Entry DELETE statements

	/**
	 * Batch deletes all stale entries
	 */
	public static final String DB_DELETE_STALE_PROGRAMS = 
			"DELETE FROM DVR_Program WHERE program_id IN (SELECT DVR_Program.program_id FROM DVR_Program LEFT OUTER JOIN DVR_Showing USING (program_id) WHERE DVR_Showing.showing_id IS NULL)";
	/**
	 * Batch deletes all stale entries
	 */
	public static final String DB_DELETE_STALE_SHOWINGS = 
			"DELETE FROM DVR_Showing WHERE showing_id IN (SELECT DVR_Showing.showing_id FROM DVR_Showing LEFT OUTER JOIN DVR_Show_Recording USING (showing_id) WHERE DVR_Show_Recording.recording_id IS NULL " +
					"INTERSECT " +
					" SELECT DVR_Showing.showing_id FROM DVR_Showing LEFT OUTER JOIN DVR_Series_Recording USING (showing_id) WHERE DVR_Series_Recording.series_recording_id IS NULL)";
	/**
	 * Batch deletes all stale entries
	 */
	public static final String DB_DELETE_STALE_STATIONS = 
			"DELETE FROM DVR_Station WHERE DVR_Station.station_id IN (SELECT DVR_Station.station_id FROM DVR_Station LEFT OUTER JOIN DVR_Showing USING (station_id) WHERE DVR_Showing.showing_id IS NULL)";

}
