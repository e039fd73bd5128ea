/*
 * Builds and runs one SQL query that returns the schedule rows overlapping a time window, joined
 * to their channel, program and title, with DVR recording columns attached to each row.
 * getShowings adds optional filters to the Schedule, Station_Channel and Program subqueries of
 * FILTERED_SHOWING_QUERY by filling its three %s slots in that order. It can also inner-join a
 * filtered Program_Category table. calcOrderBy supplies the title ordering that callers pass back
 * in as orderBy.
 */
package com.brivivik.whs.views.guide.stacked;

import android.database.Cursor;

import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.query.QueryHelper;

import java.util.Calendar;
import java.util.Locale;

public class StackedQueryHelper {

	/**
	 * Each optional selection is SQL text placed after WHERE; a null or empty one leaves its
	 * subquery unfiltered. programCategorySalection has an effect only when bJoinAliasInCategory
	 * is true.
	 */
	public static Cursor getShowings(Calendar startTime, Calendar endTime, String extraSelection, String programSelection,
			String stationChannelSelection, String programCategorySalection, boolean bJoinAliasInCategory, String orderBy, boolean flaggedOnly) {

		String selection = "";
		
		// The window is exclusive at both ends, so this keeps showings that overlap it. For a
		// window of 8:00 to 9:00, a showing from 7:30 to 8:00 is dropped, while one from 8:59 to
		// 9:30 is kept.
		selection += "WHERE (Schedule.end_date > " + ColumnHelper.getSelectionLong(startTime) + ") AND (Schedule.air_date < "
				+ ColumnHelper.getSelectionLong(endTime) + " )";
		
		// Keeps only rows where bit 256 of schedule_flags is set.
		if (flaggedOnly) {
			selection+= " AND  ( Schedule.schedule_flags & 256 > 0 )";
		}
		
		// A non-null empty extraSelection adds nothing, while a non-empty one is ANDed onto the
		// time test.
		if (extraSelection != null) {
			if (extraSelection.length() > 0) {
				selection += " AND ";
			}
			selection +=  extraSelection;
		}

		String stationWhere = "";
		if (stationChannelSelection != null && stationChannelSelection.length() > 0) {
			stationWhere = "WHERE " + stationChannelSelection;
		}

		String programWhere = "";
		if (programSelection != null && programSelection.length() > 0) {
			programWhere = "WHERE " + programSelection;
		}

		String categoryWhere = "";
		if (programCategorySalection != null && programCategorySalection.length() > 0) {
			categoryWhere = "WHERE " + programCategorySalection;
		}

		// The three arguments fill the %s slots in the order Schedule, Station_Channel, Program.
		// Locale.ROOT keeps the formatting independent of the device locale. The selections are
		// format arguments, so a % inside them is copied through unchanged.
		String query = String.format(
				Locale.ROOT,
				FILTERED_SHOWING_QUERY,
				(Object[]) new String[] { selection, stationWhere, programWhere }
				);

		// The join is appended after the Program_Title join, and it is an inner join. Programs
		// with no matching Program_Category row therefore drop out of the result entirely.
		if (bJoinAliasInCategory) {
			query += " INNER JOIN (SELECT * FROM Program_Category " + categoryWhere + ") as Program_Category ON Program.program_id = Program_Category.program_id";
		}
		// The assembled query goes to the database covering all attached databases, and orderBy is
		// passed through unchanged. The query reads LocalDB tables, so it depends on that
		// selector.
		return SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, query, "", null, orderBy);
	}

	/**
	 * Always returns ascending order on program_title with articles stripped, whatever sortBy is.
	 */
	public static String calcOrderBy(IStationBase.EStationSort sortBy) {

		return QueryHelper.stripArticles("program_title") + " asc ";
	}
	/**
	 * The rows come from Schedule, joined to its Station_Channel and Program and to Program_Title.
	 * Station_Channel is left-joined to the LocalDB attribute tables, so channels without
	 * attributes are kept. The four rec_ subqueries match a DVR showing on station, major channel,
	 * program and exact start and end dates. rec_state sorts status 3 after every other status and
	 * then by ascending status, so statuses {3, 1} yield 1. A row with no DVR match gets NULL in
	 * all four columns.
	 */
	private static final String FILTERED_SHOWING_QUERY =
			"SELECT distinct Schedule.rowid as _id, Schedule.rowid as sched_id, " +
					"Schedule.air_date as sched_start_date, Schedule.end_date as sched_end_date, Schedule.tv_rating as sched_tv_rating, Schedule.schedule_flags as sched_flags, " +
					"Program.external_identifier as program_tmsid, Program_Title.title as program_title, Program.episode_title as ep_title, Program.mpaa_rating as mpaa_rating, " +
					"Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, " +
					"Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, " +
					"Station_Channel.hidden AS attr_hidden, Station_Channel.user_hidden AS attr_user_hidden, " +
					"Station_Channel.favorite AS attr_favorite, Station_Channel.blocked AS attr_blocked, " +
					"Station_Channel.suspended AS attr_suspended, Station_Channel.visible AS attr_visible, " +
					"Station_Channel.tunable AS attr_tunable, " +
					"(SELECT DVR_Show_Recording.status FROM DVR_Show_Recording INNER JOIN DVR_Showing ON " +
					"DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON " +
					"DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND " +
					"DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND " +
					"DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date " +
					"ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_state, " +
					"(SELECT DVR_Show_Recording.keep FROM DVR_Show_Recording INNER JOIN DVR_Showing ON " +
					"DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON " +
					"DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND " +
					"DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND " +
					"DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date) AS rec_keep, " +
					"(SELECT DVR_Show_Recording.start_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON " +
					"DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON " +
					"DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND " +
					"DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND " +
					"DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date) AS rec_start_offset, " +
					"(SELECT DVR_Show_Recording.end_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON " +
					"DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON " +
					"DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND " +
					"DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND " +
					"DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date) AS rec_end_offset " +
					"FROM (SELECT rowid, * FROM Schedule %s) as Schedule " +
					"INNER JOIN (SELECT * FROM Station_Channel " +
					"    LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id " +
					"       AND station_channel.major_channel=maj_attr.major_channel " +
					"    LEFT OUTER JOIN LocalDB.station_attribute attr ON maj_attr.station_id = attr.station_id " +
					"    %s) as Station_Channel " +
					" ON Station_Channel.station_channel_id = Schedule.station_channel_id " +
					"INNER JOIN (SELECT * FROM Program %s) as Program ON Schedule.program_id = Program.program_id " +
					"INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id";
}
