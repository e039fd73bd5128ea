/*
 * Builds SQLite query text that lists the TV schedule showings and VOD assets credited to one cast
 * person. buildQuery is the entry point. buildChildUnion unions a showing branch and a VOD branch,
 * and swaps either one for an empty placeholder select when its preference or the VOD database is
 * off. In group mode, GROUP_SELECT wraps that union and collapses rows sharing a grouping_id into
 * one summary row with a _total count. Bind parameters are numbered: ?1 is the showing cast person
 * id, ?2 the VOD person id, and ?3 the grouping id, used only by the non-group listing.
 */
package com.brivivik.whs.util.db.query;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.vod.VODManager;

import java.util.GregorianCalendar;

/**
 * All members are static; being abstract, the class cannot be instantiated directly.
 */
public abstract class ActorQuery
{
    /**
     * Result column names exposed for code reading the query results; _total is produced only by
     * the group query.
     */
    public static final String DB_COLUMN_GROUPING_ID = "grouping_id";
    public static final String DB_COLUMN_ID = "_id";
    public static final String DB_COLUMN_TYPE = "_type";
    public static final String DB_COLUMN_TOTAL = "_total";

    /**
     * The slots are the showing branch, the VOD branch and an ORDER BY clause, which is empty in
     * group mode. UNION drops rows that are identical in every column across the two branches.
     */
    private static final String UNION_SELECT = "SELECT * FROM ( %s UNION %s ) %s ";

    //child 1
    private static final String CHILD_SHOWING_SELECT = "SELECT * FROM ( SELECT DISTINCT Schedule.rowid as _id, 'SHOW' as _type, Program.program_type as program_type, " +
        " CASE WHEN Program.alt_series_id NOT NULL AND Program.program_type in (2,3) THEN Program.alt_series_id ELSE Program_Title.title END as grouping_id, " +
        "Schedule.air_date as sched_start_date, Schedule.end_date as sched_end_date, null AS asset_year, Program.external_identifier as program_tmsid, " +
        "Program_Title.title as program_title, Program.episode_title as ep_title, Schedule.tv_rating as sched_tv_rating, Program.mpaa_rating as mpaa_rating, " +
        "Program.star_rating as star_rating, Station_Channel.station_id as sc_station_id, Station_Channel.major_channel as sc_major_channel, " +
        "CASE WHEN (Schedule.schedule_flags & 256) > 0 THEN 1 ELSE 0 END as sc_highdefinition, maj_attr.favorite as attr_favorite, " +
        "%s as rec_state, %s as rec_keep, %s as rec_start_offset, %s as rec_end_offset " +
        "FROM Program INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id INNER JOIN Castcredit ON CastCredit.program_id = Program.program_id " +
        "INNER JOIN Schedule ON Program.program_id = Schedule.program_id INNER JOIN Station_Channel ON Schedule.station_channel_id = Station_Channel.station_channel_id " +
        "%s " +
        "LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON Station_Channel.station_id = maj_attr.station_id " +
        "AND Station_Channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON maj_attr.station_id = attr.station_id " +
        "WHERE %s (maj_attr.hidden IS NULL OR maj_attr.hidden = 0) AND %s " +
        "AND ( SELECT DVR_Show_Recording.recording_id as _id FROM DVR_Show_Recording INNER JOIN DVR_Showing USING (showing_id) " +
        "INNER JOIN DVR_Program USING (program_id) INNER JOIN DVR_Station USING (station_id) WHERE DVR_Station.tmsid = Station_Channel.station_id " +
        "AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier " +
        "AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ) IS NULL " +		//recording check
        "LIMIT ${limit_value} )";

    /**
     * Returns no rows (WHERE 1 = 2) but has the same columns as the showing branch, so the UNION
     * still lines up. The outer 1 = ?1 keeps parameter ?1 in the statement, so the same argument
     * list can be bound when the showing branch is disabled.
     */
    private static final String CHILD_SHOWING_FAKE_SELECT = "SELECT * FROM ( SELECT DISTINCT null as _id, null as _type, null as program_type, " +
        "null as grouping_id, null as sched_start_date, null as sched_end_date, null as asset_year, null as program_tmsid, null as program_title, " +
        "null as ep_title, null as sched_tv_rating, null as mpaa_rating, null as star_rating, null as sc_station_id, null as sc_major_channel, " +
        "null as sc_highdefinition, null as attr_favorite, null as rec_state, null as rec_keep, null as rec_start_offset, null as rec_end_offset WHERE 1 = 2) WHERE " +
        " 1 = ?1";

    /**
     * Scalar subquery for the recording status of the current row's showing, matched on station,
     * major channel, program id and exact start and end times. Rows with status 3 sort last, then
     * the lowest status comes first, and LIMIT 1 keeps one. The result is null when no recording
     * matches.
     */
    private static final String CHILD_SHOWING_REC_STATUS = "(SELECT DVR_Show_Recording.status FROM DVR_Show_Recording INNER JOIN DVR_Showing ON " +
        "DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id " +
        "WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND " +
        "DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY " +
        "CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";

    /**
     * Same match and ordering as the status subquery, returning the keep value instead.
     */
    private static final String CHILD_SHOWING_REC_KEEP = "(SELECT DVR_Show_Recording.keep FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = " +
        "DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND " +
        "DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = " +
        "Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status " +
        "ASC LIMIT 1)";

    /**
     * Same match and ordering as the status subquery, returning start_offset.
     */
    private static final String CHILD_SHOWING_REC_START_OFFSET = "(SELECT DVR_Show_Recording.start_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON " +
        "DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND " +
        "DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date " +
        "AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";

    /**
     * Same match and ordering as the status subquery, returning end_offset.
     */
    private static final String CHILD_SHOWING_REC_END_OFFSET = "(SELECT DVR_Show_Recording.end_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON " +
        "DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id " +
        "AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date " +
        "AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";


    //child 2
    private static final String CHILD_VOD_SELECT = "SELECT * FROM ( SELECT DISTINCT vod_asset.asset_id as _id, " +
        "'VOD' as _type, null as program_type, vod_asset.title as grouping_id, " +
        "cast(strftime('%%s', vod_asset.year || '-01-01') as int) as sched_start_date, null as sched_end_date, vod_asset.year as asset_year, " +
        "null as program_tmsid, vod_asset.title as program_title, vod_asset.episode_title as ep_title, " +
        "vod_asset.tv_rating as sched_tv_rating, vod_asset.movie_rating as mpaa_rating, 0 as star_rating, " +
        "null as sc_station_id, null as sc_major_channel, " +
        "vod_asset.has_hd as sc_highdefinition, 1 as favorite, null as rec_state, null as rec_keep, " +
        "null as rec_start_offset, null as rec_end_offset " +
        "FROM vod_asset INNER JOIN vod_castcredit ON vod_castcredit.asset_id=vod_asset.asset_id WHERE  %s  " +
        "LIMIT ${limit_value} )";

    /**
     * Empty VOD counterpart of the placeholder showing select; its outer 1 = ?2 keeps parameter ?2
     * present when VOD is off.
     */
    private static final String CHILD_VOD_FAKE_SELECT = "SELECT * FROM ( SELECT DISTINCT null as _id, null as _type, null as program_type, " +
        "null as grouping_id, null as sched_start_date, null as sched_end_date, null as asset_year, null as program_tmsid, null as program_title, " +
        "null as ep_title, null as sched_tv_rating, null as mpaa_rating, null as star_rating, null as sc_station_id, null as sc_major_channel, " +
        "null as sc_highdefinition, null as attr_favorite, null as rec_state, null as rec_keep, null as rec_start_offset, null as rec_end_offset WHERE 1 = 2) WHERE 1 = ?2";

    // actor
    private static final String CHILD_SHOWING_WHERE = "grouping_id = ?3 AND Castcredit.cast_person_id = ?1";
    /**
     * Child-listing filter for VOD: one group (?3) and the VOD person (?2). The showing version
     * above uses ?1 for the person.
     */
    private static final String CHILD_VOD_WHERE = "grouping_id = ?3 AND vod_castcredit.person_id = ?2";

    //parent: group
    private static final String GROUP_SELECT = "SELECT DISTINCT _id, _type, grouping_id, IFNULL( MIN( CASE WHEN " +
        "sched_start_date >= ${date_now} THEN sched_start_date END ), MAX( sched_start_date ) ) as sched_start_date, MAX( sched_end_date ) as sched_end_date, " +
        "asset_year, program_title, ep_title, sched_tv_rating, mpaa_rating, sc_station_id, sc_major_channel, " +
        "(SELECT blocked FROM LocalDB.station_major_attribute attr WHERE attr.station_id = sc_station_id AND " +
        "attr.major_channel = sc_major_channel ) as attr_blocked, " +
        //recording columns are only looked up for groups made of a single SHOW
        " CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + ActorQuery.GROUP_SHOWING_REC_STATUS + " ELSE rec_state END as rec_state, " +
        " CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + ActorQuery.GROUP_SHOWING_REC_KEEP + " ELSE rec_state END as rec_keep, " +
        " CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + ActorQuery.GROUP_SHOWING_REC_START_OFFSET + " ELSE rec_state END as rec_start_offset, " +
        " CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + ActorQuery.GROUP_SHOWING_REC_END_OFFSET + " ELSE rec_state END as rec_end_offset, " +
        "count( * ) as _total " +
        "FROM ( %s ) GROUP BY grouping_id %s LIMIT ${limit_value}";

    /**
     * Group mode filters only on the person, so every group the person appears in is returned and
     * ?3 is not referenced.
     */
    private static final String GROUP_SHOWING_WHERE = "Castcredit.cast_person_id = ?1";
    private static final String GROUP_VOD_WHERE = "vod_castcredit.person_id = ?2";

    /**
     * Same lookup as the per-showing status subquery, but matched through the union's output
     * columns (sc_station_id, program_tmsid, sched_start_date and so on). This is because it runs
     * in the outer grouped select, where the Program, Schedule and Station_Channel tables are not
     * in scope. GROUP_SELECT, declared earlier, reaches these constants through the qualified
     * ActorQuery name, since a simple name would be an illegal forward reference. As constant
     * expressions, they are joined at compile time.
     */
    private static final String GROUP_SHOWING_REC_STATUS = "(SELECT DVR_Show_Recording.status FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id " +
        "= DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id " +
        "AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date " +
        "AND DVR_Showing.end_date = sched_end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";

    /**
     * Same match as the group status lookup, returning keep.
     */
    private static final String GROUP_SHOWING_REC_KEEP = "(SELECT DVR_Show_Recording.keep FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id " +
        "= DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id " +
        "AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date " +
        "AND DVR_Showing.end_date = sched_end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";

    /**
     * Same match as the group status lookup, returning start_offset.
     */
    private static final String GROUP_SHOWING_REC_START_OFFSET = "(SELECT DVR_Show_Recording.start_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id " +
        "= DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id " +
        "AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date " +
        "AND DVR_Showing.end_date = sched_end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";

    /**
     * Same match as the group status lookup, returning end_offset.
     */
    private static final String GROUP_SHOWING_REC_END_OFFSET = "(SELECT DVR_Show_Recording.end_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id " +
        "= DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id " +
        "AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date " +
        "AND DVR_Showing.end_date = sched_end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";




    /**
     * Same CASE as the grouping_id column of the showing select: programs of type 2 or 3 that have
     * an alt_series_id are grouped by that id, and all others by title.
     */
    private static final String SHOW_GROUPING_ID = " CASE WHEN Program.alt_series_id NOT NULL AND Program.program_type in (2,3) THEN Program.alt_series_id ELSE Program_Title.title END";
    //No longer used...

    public static String buildQuery(boolean group)
    {
        // Group mode wraps the union in GROUP_SELECT; child mode returns the union on its own.
        if(group)
        {
            // GROUP_SELECT groups the union by grouping_id and takes its ordering from
            // SearchQuery, placed after GROUP BY. Its sched_start_date is the earliest start at or
            // after ${date_now}, otherwise the latest start. With starts 100, 200 and 300 and a
            // now of 250 it yields 300; with a now of 400 the MIN sees only nulls and IFNULL falls
            // back to MAX, giving 300. Recording columns are looked up only for a group of a
            // single SHOW row; otherwise they take rec_state, which is null from both group-mode
            // branches.
            return String.format(GROUP_SELECT, buildChildUnion(group), SearchQuery.generateOrderBy(SearchQuery.GROUP_ORDERING_START, "program_title"));
        }
        else
        {
            // The child listing is the bare union, already ordered by its own ORDER BY clause.
            return buildChildUnion(group);
        }
    }

    private static String buildChildUnion(boolean group)
    {
        String child1;
        // The showing branch is real only when the mobile_epg_supported preference is true
        // (default false); otherwise the empty placeholder keeps the union's shape and parameter
        // ?1.
        if(MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false))
        {
            child1 = buildChildShow(group);
        }
        else
        {
            child1 = CHILD_SHOWING_FAKE_SELECT;
        }

        // Only child mode orders here, by ep_title through SearchQuery; group mode leaves this
        // empty because its ordering must come after GROUP BY.
        String sort = "";
        if(!group)
        {
            sort = SearchQuery.generateOrderBy(SearchQuery.CHILD_ORDERING_START, "ep_title");
        }

        String child2;
        // The VOD branch needs both the mobile_vod_supported_dev preference and a VOD database
        // reported by VODManager; if either is missing, the empty placeholder is used.
        if(MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false) && VODManager.getInstance().hasVodDb())
        {
            child2 = buildChildVod(group);
        }
        else
        {
            child2 = CHILD_VOD_FAKE_SELECT;
        }

        // The third slot puts the child ORDER BY on the outer select, so it applies to the
        // combined rows rather than to one branch.
        return String.format(UNION_SELECT, child1, child2, sort);
    }

    private static String buildChildShow(boolean group)
    {
        // Group mode leaves out the grouping_id = ?3 filter so that all of the person's groups
        // come back.
        String where = group ? GROUP_SHOWING_WHERE : CHILD_SHOWING_WHERE;

        // When the tunable clause from StationChannelQuery is non-empty, it gets a trailing AND
        // because the template places it directly before the hidden-channel check. When it is
        // empty, the WHERE starts with that check.
        String tunable = StationChannelQuery.getTunableClaus();
        if (tunable.length() > 0)
            tunable += " AND ";

        // The four recording slots are "null" in group mode, where GROUP_SELECT looks them up
        // afterwards for single-show groups. The showing template also requires its own recording
        // lookup to find no row, so showings that already have a matching DVR recording are
        // excluded. Channels with no station_major_attribute row pass the hidden check because of
        // the left join. Bit 256 of schedule_flags becomes sc_highdefinition as 1 or 0.
        return String.format(CHILD_SHOWING_SELECT,
            group ? "null" : CHILD_SHOWING_REC_STATUS,
            group ? "null" : CHILD_SHOWING_REC_KEEP,
            group ? "null" : CHILD_SHOWING_REC_START_OFFSET,
            group ? "null" : CHILD_SHOWING_REC_END_OFFSET,
            "",          //extra join
            tunable,     //tunable filter
            where); //child filter
    }

    private static String buildChildVod(boolean group)
    {
        String where;

        // Current time in whole epoch seconds, compared against the license columns; for example,
        // 1700000000123 ms becomes "1700000000".
        String nowSeconds = String.valueOf(GregorianCalendar.getInstance().getTimeInMillis() / 1000);
        // With the hide-coming-soon preference on, an asset must be inside its license window now.
        // Otherwise only unexpired assets are required, so ones whose license has not started yet
        // still appear.
        if(MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_hide_coming_soon", false))
        {
            where = String.format("vod_asset.license_start<=%s AND vod_asset.license_end>=%s", nowSeconds, nowSeconds);

        }
        else
        {
            where = String.format("vod_asset.license_end>=%s", nowSeconds);
        }

        //actor filter
        where = (group) ? where + " AND " + GROUP_VOD_WHERE :
            where + " AND " + CHILD_VOD_WHERE;

        // In the template, %% survives String.format as %s, so strftime turns the asset year into
        // the epoch seconds of midnight on 1 January. That value fills sched_start_date alongside
        // the schedule times.
        return String.format(CHILD_VOD_SELECT, where);
    }
}
