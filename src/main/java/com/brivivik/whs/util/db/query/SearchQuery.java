/*
 * Builds SQLite query text for searching guide showings, DVR recordings and on-demand assets, and
 * for searching cast and crew names. buildQuery is the entry point: it either formats the
 * cast-and-crew union, or wraps buildChildUnion in the grouped GROUP_SELECT or a plain ordered
 * select. buildChildUnion hands each source to buildChildShow, buildChildRec or buildChildVod, and
 * puts the empty CHILD_FAKE_SELECT in place of any source whose preference is off. Each builder
 * joins the clauses from buildWhere, the streamable helpers, the search-by helpers, the
 * ShowingFilter and the parental-control helpers, then fills a template with String.format. The
 * returned text still holds ?1 (search pattern), ?2 (grouping id) and ${date_now}, ${limit_value}
 * and ${asc_desc} tokens that this class never fills in. Preferences, reachability and
 * streaming-service state are read at build time and written into the SQL as literal
 * 'true'/'false' comparisons, so a query reflects the moment it was built.
 */
package com.brivivik.whs.util.db.query;

import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.protocols.IStreamable;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODResource;
import com.brivivik.whs.model.vod.model.IVODService;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.VODFilter;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.Development;

import java.util.GregorianCalendar;

public abstract class SearchQuery {
    private static final String TAG = "SearchQuery";

    /**
     * These names match the column aliases produced by the child and group selects, so code
     * reading the result can look columns up by them; DB_COLUMN_TOTAL is the per-group row count
     * that only GROUP_SELECT produces.
     */
    public static final String DB_COLUMN_ID = "_id";
    public static final String DB_COLUMN_TYPE = "_type";
    public static final String DB_COLUMN_PROG_TYPE = "program_type";
    public static final String DB_COLUMN_GROUPING_ID = "grouping_id";
    public static final String DB_COLUMN_TOTAL = "_total";

    // placeholder select with the child columns that never returns a row
    public static final String CHILD_FAKE_SELECT =  "SELECT * FROM ( "+
            "SELECT DISTINCT" +
            " null as " + SearchQuery.DB_COLUMN_ID + ", "+
            "null as " + SearchQuery.DB_COLUMN_TYPE + ", "+
            "null as " + DB_COLUMN_PROG_TYPE + ", " +
            "null as " + DB_COLUMN_GROUPING_ID + ", "+ // program ID or series ID
            "null as sched_start_date, " +
            "null as sched_end_date, " +
            "null as asset_year, " +
            "null as program_tmsid, " +
            "null as program_title, " +
            "null as ep_title, " +
            "null as sched_tv_rating, " +
            "null as mpaa_rating, " +
            "null as star_rating, " +
            "null as sc_station_id, " +
            "null as sc_major_channel, " +
            "null as sc_highdefinition, " +
            "null as attr_favorite, " +
            "null as rec_state, " +
            "null as rec_keep, " +
            "null as rec_start_offset, " +
            "null as rec_end_offset" +
            " WHERE 1 = 2" +
            ")";

    /**
     * Episodes of a series (program_type 2 or 3 with an alt_series_id) share the series id as
     * their key, and everything else is keyed by its title. Casting to TEXT lets both kinds of key
     * compare as text in one grouping_id column.
     */
    private static final String SHOW_GROUPING_ID = " CAST(CASE WHEN Program.alt_series_id NOT NULL AND Program.program_type in (2,3) THEN Program.alt_series_id ELSE Program.title END AS TEXT)";

    /**
     * The always-true and never-true terms let a helper return a valid condition when a check is
     * disabled or an entitlement is missing. Returning "" instead would leave a dangling " AND "
     * in the caller's clause.
     */
    private static final String WHERE_ALWAYS_MATCH = "(1 = 1)";
    private static final String WHERE_NOT_MATCH = "(1 = 2)";
    private static final String WHERE_HD = "sc_highdefinition = 1";
    /**
     * buildWhere appends this term, and it is evaluated against whatever column named favorite the
     * child select in use exposes.
     */
    private static final String WHERE_FAV = "favorite = 1";

    /**
     * The parental-control templates are filled with an int by String.format and use a strict
     * less-than. A limit of 3 therefore keeps only rows whose rating is 0, 1 or 2, and a NULL
     * rating fails the comparison.
     */
    private static final String WHERE_PC_LOCK_MPAARATING = "Program.mpaa_rating < %s";
    private static final String WHERE_PC_LOCK_TVRATING = "Schedule.tv_rating < %s";
    private static final String WHERE_PC_LOCK_PPV = "(Station_Channel.cl_service_tier <> 4)"; // 4 is PPV
    private static final String WHERE_PC_LOCK_VOD = "(Station_Channel.cl_service_tier <> 1000)";

    private static final String WHERE_PC_LOCK_MPAARATING_REC = "DVR_Program.mpaa_rating < %s";
    private static final String WHERE_PC_LOCK_TVRATING_REC = "DVR_Showing.tv_rating < %s";
    private static final String WHERE_PC_LOCK_CHANNELS_REC = "(maj_attr.blocked = 0 OR maj_attr.blocked IS NULL)"; //if specific channels are blocked
    private static final String WHERE_PC_LOCK_CHANNELS = "(maj_attr.blocked = 0 OR maj_attr.blocked IS NULL)"; //if specific channels are blocked

    /**
     * These two are public, unlike the other parental-control templates; inside this class they
     * are used only by buildParentalControlVODWhere.
     */
    public static final String WHERE_PC_LOCK_MPAARATING_VOD = "vod_asset.movie_rating < %s";
    public static final String WHERE_PC_LOCK_TVRATING_VOD = "vod_asset.tv_rating < %s";

    private static final String GROUP_SHOWING_REC_STATUS = "(SELECT DVR_Show_Recording.status FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date AND DVR_Showing.end_date = sched_end_date AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now} ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";
    private static final String GROUP_SHOWING_REC_KEEP = "(SELECT DVR_Show_Recording.keep FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date AND DVR_Showing.end_date = sched_end_date AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now} ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";
    private static final String GROUP_SHOWING_REC_START_OFFSET = "(SELECT DVR_Show_Recording.start_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date AND DVR_Showing.end_date = sched_end_date AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now} ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";
    private static final String GROUP_SHOWING_REC_END_OFFSET = "(SELECT DVR_Show_Recording.end_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date AND DVR_Showing.end_date = sched_end_date AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now} ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";
    /**
     * Correlated lookup that finds the DVR recording of the same airing by station tmsid, major
     * channel, program external id and exact start and end times. The ORDER BY takes the lowest
     * status other than 3 and returns a status-3 row only when no other row exists. With no match
     * it yields NULL.
     */
    private static final String CHILD_SHOWING_REC_STATUS = "(SELECT DVR_Show_Recording.status FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";
    /**
     * Same lookup and the same row choice as CHILD_SHOWING_REC_STATUS, but it returns the keep
     * value, so all four columns come from one recording row.
     */
    private static final String CHILD_SHOWING_REC_KEEP = "(SELECT DVR_Show_Recording.keep FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";
    /**
     * Same row choice again, returning the start offset. The offsets are multiplied by 60
     * elsewhere before being added to dates, which means they are stored in minutes.
     */
    private static final String CHILD_SHOWING_REC_START_OFFSET = "(SELECT DVR_Show_Recording.start_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";
    private static final String CHILD_SHOWING_REC_END_OFFSET = "(SELECT DVR_Show_Recording.end_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1)";

    // matches a showing against an already started recording of the same airing
    private static final String CHILD_REC_MATCH_SHOW_SELECT = "SELECT DVR_Show_Recording.recording_id as _id FROM DVR_Show_Recording INNER JOIN DVR_Showing USING (showing_id) INNER JOIN DVR_Program USING (program_id) INNER JOIN DVR_Station USING (station_id) WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < ${date_now}";

    /**
     * Each row is one recording. The LEFT OUTER JOIN to the guide program keeps recordings that
     * have no guide entry and exposes Program.program_id, which castNameJoin and CATEGORY_JOIN
     * refer to. The first two %s take those joins, and the last two take the WHERE body and an
     * ORDER BY. The column list must stay in step with CHILD_FAKE_SELECT, CHILD_SHOWING_SELECT and
     * CHILD_VOD_SELECT, because the UNION pairs columns by position.
     */
    private static final String CHILD_RECORDING_SELECT = "SELECT * FROM ( SELECT DISTINCT DVR_Show_Recording.recording_id as _id, 'REC' as _type, DVR_Program.type as program_type,  CAST(CASE WHEN DVR_Program.alt_series_id NOT NULL AND DVR_Program.type in (2,3) THEN DVR_Program.alt_series_id ELSE DVR_Program.title END AS TEXT) as grouping_id, DVR_Showing.start_date as sched_start_date, DVR_Showing.end_date as sched_end_date, null AS asset_year, DVR_Program.program_id as program_tmsid, DVR_Program.title as program_title, DVR_Program.episode_title as ep_title, DVR_Showing.tv_rating as sched_tv_rating, DVR_Program.mpaa_rating as mpaa_rating, DVR_Program.star_rating as star_rating, DVR_Station.tmsid as sc_station_id, DVR_Station.major_channel_number as sc_major_channel, CASE WHEN (DVR_Showing.flags & 256) > 0 THEN 1 ELSE 0 END as sc_highdefinition, maj_attr.favorite as favorite, DVR_Show_Recording.status as rec_state, DVR_Show_Recording.keep as rec_keep, DVR_Show_Recording.start_offset as rec_start_offset, DVR_Show_Recording.end_offset as rec_end_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing USING (showing_id) INNER JOIN DVR_Program USING (program_id) INNER JOIN DVR_Station USING (station_id) LEFT OUTER JOIN program Program ON DVR_Program.program_id = Program.external_identifier %s %s LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON DVR_Station.tmsid = maj_attr.station_id AND DVR_Station.major_channel_number = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON  maj_attr.station_id = attr.station_id  WHERE %s %s )";

    /**
     * The child recording list holds only recordings of the group bound to ?2 whose padded start
     * has passed. For example, start_date 1000 with start_offset -2 starts at 880, so it is
     * included once ${date_now} exceeds 880.
     */
    private static final String CHILD_RECORDING_WHERE =  "grouping_id = ?2 AND ((DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < ${date_now})";

    private static final String CHILD_SHOWING_WHERE =  "grouping_id = ?2 ";

    private static final String CHILD_SHOWING_CC_JOIN = " INNER JOIN (SELECT program_id, (IFNULL(Cast_Person.first_name, '') || ' ' || IFNULL(Cast_Person.last_name, '')) as cast_name FROM Cast_Person INNER JOIN Castcredit USING (cast_person_id) WHERE cast_name LIKE ?1 ESCAPE '\\') as Cast_Person ON Cast_Person.program_id = Program.program_id ";

    /**
     * The inner subquery filters programs before they meet the schedule. Its four %s are the cast
     * join, the category join, the " WHERE ..." body and an ORDER BY on title. The outer WHERE
     * always starts with the hidden-channel test, so the next %s must begin with " AND ". The
     * first four %s pick the recording columns, which are "null" for grouped searches because
     * GROUP_SELECT looks those values up again.
     */
    private static final String CHILD_SHOWING_SELECT = "SELECT * FROM ( SELECT DISTINCT Schedule.rowid as _id, 'SHOW' as _type, Program.program_type as program_type,  CAST(CASE WHEN Program.alt_series_id NOT NULL AND Program.program_type in (2,3) THEN Program.alt_series_id ELSE Program.title END AS TEXT) as grouping_id, Schedule.air_date as sched_start_date, Schedule.end_date as sched_end_date, null AS asset_year, Program.external_identifier as program_tmsid, Program.title as program_title, Program.episode_title as ep_title, Schedule.tv_rating as sched_tv_rating, Program.mpaa_rating as mpaa_rating, Program.star_rating as star_rating, Station_Channel.station_id as sc_station_id, Station_Channel.major_channel as sc_major_channel, CASE WHEN (Schedule.schedule_flags & 256) > 0 THEN 1 ELSE 0 END as sc_highdefinition, maj_attr.favorite as attr_favorite, %s as rec_state, %s as rec_keep, %s as rec_start_offset, %s as rec_end_offset FROM (SELECT distinct Program.*, Program_Title.* FROM Program    INNER JOIN Program_Title USING (program_title_id)    %s     %s     %s     %s ) as Program INNER JOIN Schedule ON Program.program_id = Schedule.program_id INNER JOIN Station_Channel ON Schedule.station_channel_id = Station_Channel.station_channel_id LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON Station_Channel.station_id = maj_attr.station_id AND Station_Channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON maj_attr.station_id = attr.station_id  WHERE (maj_attr.hidden IS NULL OR maj_attr.hidden = 0) %s %s  LIMIT ${limit_value} )";

    /**
     * sched_start_date is built from the year as Unix seconds at 1 January. For example, year 1999
     * gives '1999-01-01', which strftime('%s') turns into 915148800. The %% is there because this
     * template goes through String.format. Assets are grouped by their title alone.
     */
    private static final String CHILD_VOD_SELECT = "SELECT * FROM ( SELECT DISTINCT vod_asset.asset_id as _id, 'VOD' as _type, null as program_type, vod_asset.title as grouping_id, cast(strftime('%%s', vod_asset.year || '-01-01') as int) as sched_start_date, null as sched_end_date, vod_asset.year as asset_year, null as program_tmsid, vod_asset.title as program_title, vod_asset.episode_title as ep_title, vod_asset.tv_rating as sched_tv_rating, vod_asset.movie_rating as mpaa_rating, 0 as star_rating, null as sc_station_id, null as sc_major_channel, vod_asset.has_hd as sc_highdefinition, 0 as favorite, null as rec_state, null as rec_keep, null as rec_start_offset, null as rec_end_offset FROM vod_asset LEFT OUTER JOIN rental ON vod_asset.asset_id=rental.asset_id %s  WHERE  %s  %s)";

    /**
     * Restricts a child on-demand list to assets whose title equals the grouping id bound to ?2.
     */
    public static final String CHILD_VOD_WHERE =  "grouping_id = ?2 ";

    // groups the child rows by grouping_id; a single upcoming showing also gets its recording state
    private static final String GROUP_SELECT = "SELECT DISTINCT _id, _type, grouping_id, IFNULL( MIN( CASE WHEN sched_start_date >= ${date_now} THEN sched_start_date END ), MAX( sched_start_date ) ) as sched_start_date, MAX( sched_end_date ) as sched_end_date, asset_year, program_title, ep_title, sched_tv_rating, mpaa_rating, star_rating, sc_station_id, sc_major_channel,  CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN (SELECT DVR_Show_Recording.status FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date AND DVR_Showing.end_date = sched_end_date AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now} ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) ELSE rec_state END as rec_state,  CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN (SELECT DVR_Show_Recording.keep FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date AND DVR_Showing.end_date = sched_end_date AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now} ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) ELSE rec_keep END as rec_keep,  CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN (SELECT DVR_Show_Recording.start_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date AND DVR_Showing.end_date = sched_end_date AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now} ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) ELSE rec_start_offset END as rec_start_offset,  CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN (SELECT DVR_Show_Recording.end_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = sc_station_id AND DVR_Station.major_channel_number = sc_major_channel AND DVR_Showing.program_id = program_tmsid AND DVR_Showing.start_date = sched_start_date AND DVR_Showing.end_date = sched_end_date AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now} ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) ELSE rec_end_offset END as rec_end_offset, count( * ) as _total FROM ( %s ) GROUP BY grouping_id %s LIMIT ${limit_value}";

    /**
     * Filled with the current time in seconds. It keeps licences that have not yet ended,
     * including those not yet started.
     */
    public static final String GROUP_VOD_LICENSE_WHERE = "vod_asset.license_end>=%s";
    /**
     * Keeps only licences active right now, inclusive at both ends. At now=1000 a licence running
     * 900..2000 passes and one running 1100..2000 does not.
     */
    public static final String GROUP_VOD_LICENSE_HIDE_COMING_SOON_WHERE = "vod_asset.license_start<=%s AND vod_asset.license_end>=%s";
    /**
     * unaccented is not a built-in SQLite function, so the connection running this SQL must
     * provide it. ?1 is compared with LIKE, so the bound pattern carries its own wildcards, and a
     * backslash escapes a literal % or _.
     */
    private static final String GROUP_VOD_TITLE_WHERE = "(unaccented(vod_asset.title) LIKE unaccented(?1) ESCAPE '\\')";
    /**
     * Matches assets that have any credited person whose "first last" name matches ?1.
     */
    private static final String GROUP_VOD_CC_WHERE = " vod_asset.asset_id IN (SELECT vod_castcredit.asset_id FROM vod_castperson INNER JOIN vod_castcredit ON vod_castperson.person_id=vod_castcredit.person_id WHERE unaccented(vod_castperson.name_first || ' ' || vod_castperson.name_last) LIKE unaccented(?1) ESCAPE '\\' COLLATE RTRIM)";
    private static final String GROUP_VOD_DESCRIPTION_WHERE = "(unaccented(vod_asset.description) LIKE unaccented(?1) ESCAPE '\\' OR unaccented(vod_asset.episode_title) LIKE unaccented(?1) ESCAPE '\\')";


    /**
     * Both windows pad the airing by the offsets, which are in minutes. Start 1000 with
     * start_offset -5 begins at 700, and end 4600 with end_offset 10 stops at 5200. At now=3000
     * the recording is in progress; at now=6000 it is completed.
     */
    private static final String RECORDING_IN_PROGRESS = "((DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < ${date_now} AND (DVR_Showing.end_date + (DVR_Show_Recording.end_offset * 60)) > ${date_now} )";
    private static final String RECORDING_COMPLETED = "((DVR_Showing.end_date + (DVR_Show_Recording.end_offset * 60)) < ${date_now} )";

    private static final String REC_GROUPING_ID = " CAST(CASE WHEN DVR_Program.alt_series_id NOT NULL AND DVR_Program.type in (2,3) THEN DVR_Program.alt_series_id ELSE DVR_Program.title END AS TEXT)";
    /**
     * Default recording search on title, description or episode title. Unlike GROUP_SHOWING_WHERE,
     * it has no cast term.
     */
    private static final String GROUP_RECORDING_WHERE = "(unaccented(DVR_Program.title) LIKE unaccented(?1) ESCAPE '\\' OR unaccented(DVR_Program.description) LIKE unaccented(?1) ESCAPE '\\' OR unaccented(DVR_Program.episode_title) LIKE unaccented(?1) ESCAPE '\\')";
    private static final String GROUP_RECORDING_TITLE_WHERE = "(unaccented(DVR_Program.title) LIKE unaccented(?1) ESCAPE '\\')";
    private static final String GROUP_RECORDING_DESCRIPTION_WHERE = "(unaccented(DVR_Program.description) LIKE unaccented(?1) ESCAPE '\\' OR unaccented(DVR_Program.episode_title) LIKE unaccented(?1) ESCAPE '\\')";
    /**
     * Grouped recording searches only count recordings whose padded start has already passed.
     */
    private static final String GROUP_RECORDING_STATE_WHERE = "((DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < ${date_now})";

    /**
     * The bare title column comes from Program_Title.* in CHILD_SHOWING_SELECT's inner subquery.
     * cast_name is non-null only for programs that the outer cast join matched, which lets a
     * search by all also hit on cast names.
     */
    private static final String GROUP_SHOWING_WHERE = "(unaccented(title) LIKE unaccented(?1) ESCAPE '\\' OR unaccented(Program.description) LIKE unaccented(?1) ESCAPE '\\' OR unaccented(Program.episode_title) LIKE unaccented(?1) ESCAPE '\\' OR cast_name not null)";
    private static final String GROUP_SHOWING_TITLE_WHERE = "(unaccented(title) LIKE unaccented(?1) ESCAPE '\\')";
    private static final String GROUP_SHOWING_DESCRIPTION_WHERE = "(unaccented(Program.description) LIKE unaccented(?1) ESCAPE '\\' OR unaccented(Program.episode_title) LIKE unaccented(?1) ESCAPE '\\')";

    public static final String VOD_ACTOR_ID = "vod_actor_id";
    public static final String EPG_ACTOR_ID = "epg_actor_id";
    private static final String SLING_STREAMING_SERVICE = "SlingStreamingService";
    private static final String SECURE_MEDIA_STREAMING_SERVICE = "MSCStreamingService";
    /**
     * These LEFT OUTER JOINs make the vod_resource, vod_category and vod_service columns that
     * getVodStreamableClause tests available. buildChildVod adds them only when streamable-only is
     * requested. Assets without a matching resource get NULLs, which fail those tests.
     */
    private static final String VOD_STREAMABLE_JOIN = " LEFT OUTER JOIN vod_resource on vod_resource.asset_id = vod_asset.asset_id LEFT OUTER JOIN vod_category on vod_category.category_id = vod_asset.ref_category_id LEFT OUTER JOIN vod_service on vod_category.service_id = vod_service.service_id";


    /**
     * Finds on-demand people whose "first last" name matches ?1. It returns one row per person,
     * with all their credit titles joined by group_concat into cast_role, and leaves epg_actor_id
     * null.
     */
    private static final String CAST_CREW_VOD_SELECT = "SELECT  person_id AS _id, null AS epg_actor_id, person_id AS vod_actor_id, name_first AS cast_first_name, name_last AS cast_last_name, name, group_concat(title) AS cast_role FROM (SELECT DISTINCT person_id, name, name_first, name_last, title FROM ((SELECT person_id, name_first, name_last, vod_castperson.name_first || ' ' || vod_castperson.name_last AS name FROM vod_castperson WHERE unaccented(name) LIKE unaccented(?1) ESCAPE '\\' COLLATE RTRIM) INNER JOIN vod_castcredit USING (person_id)))  GROUP BY person_id";

    private static final String CAST_CREW_VOD_FROM = "SELECT DISTINCT person_id, name, name_first, name_last, title FROM ((SELECT person_id, name_first, name_last, vod_castperson.name_first || ' ' || vod_castperson.name_last AS name FROM vod_castperson WHERE unaccented(name) LIKE unaccented(?1) ESCAPE '\\' COLLATE RTRIM) INNER JOIN vod_castcredit USING (person_id))";


    /**
     * Guide counterpart of CAST_CREW_VOD_SELECT. IFNULL keeps a person with a missing first or
     * last name, which leaves a stray space in name that the TRIM in the ordering ignores. It
     * fills epg_actor_id and leaves vod_actor_id null.
     */
    private static final String CAST_CREW_EPG_SELECT = "SELECT  cast_person_id AS _id, cast_person_id AS epg_actor_id, null AS vod_actor_id, first_name AS cast_first_name, last_name AS cast_last_name, name, group_concat(cast_role) AS cast_role FROM (SELECT DISTINCT cast_person_id, name, first_name, last_name, cast_role FROM ((SELECT cast_person_id, first_name, last_name, IFNULL(cast_person.first_name, '') || ' ' || IFNULL(cast_person.last_name, '') AS name FROM cast_person WHERE unaccented(name) LIKE unaccented(?1) ESCAPE '\\' COLLATE RTRIM ORDER BY TRIM(name)) INNER JOIN castcredit USING (cast_person_id) INNER JOIN cast_role USING (cast_role_id))) GROUP BY cast_person_id";

    private static final String CAST_CREW_EPG_FROM = "SELECT DISTINCT cast_person_id, name, first_name, last_name, cast_role FROM ((SELECT cast_person_id, first_name, last_name, IFNULL(cast_person.first_name, '') || ' ' || IFNULL(cast_person.last_name, '') AS name FROM cast_person WHERE unaccented(name) LIKE unaccented(?1) ESCAPE '\\' COLLATE RTRIM ORDER BY TRIM(name)) INNER JOIN castcredit USING (cast_person_id) INNER JOIN cast_role USING (cast_role_id))";


    /**
     * Each source fills one actor id and leaves the other null. Taking the largest with null read
     * as 0 merges EPG and VOD people of the same name into one row carrying both ids.
     */
    private static final String CAST_CREW_SELECT = "SELECT *,"+
            " MAX(CASE WHEN epg_actor_id IS NULL THEN 0 ELSE epg_actor_id END) AS epg_actor_id,"+
            " MAX(CASE WHEN vod_actor_id IS NULL THEN 0 ELSE vod_actor_id END) AS vod_actor_id"+
            " FROM ( %s ) GROUP BY name ORDER BY TRIM(name) ASC LIMIT ${limit_value}";
    /**
     * UNION also drops rows that are identical across both arms before CAST_CREW_SELECT groups by
     * name.
     */
    private static final String UNION_CAST_CREW_SELECT = "SELECT * FROM ( %s UNION %s)";
    /**
     * Has the same seven columns as the real cast selects but never returns a row, so the cast
     * union stays valid when a source is turned off.
     */
    private static final String FAKE_CAST_CREW_SELECT = "SELECT  null AS _id, null AS epg_actor_id, null AS vod_actor_id, null AS cast_first_name, null AS cast_last_name, null AS name, null AS cast_role WHERE 1 = 2";
    
    /**
     * Used as the whole cast-and-crew search term. It only filters when castNameJoin has joined
     * cast names into the query.
     */
    private static final String CAST_FIRST_LAST = "cast_name not null";   
    
    /**
     * Needed whenever a genre filter is set, because the ShowingFilter genre clause refers to
     * Program_Category.
     */
    private static final String CATEGORY_JOIN = "INNER JOIN Program_Category ON Program.program_id = Program_Category.program_id";

    /**
     * Orderings list tie-breakers after the main key. Group orderings use columns GROUP_SELECT
     * exposes, and child orderings add rec_start_offset so two recordings of one airing keep a
     * stable order.
     */
    public static final String[] GROUP_ORDERING_TITLE = new String[] {"program_title", "sched_start_date", "sc_station_id"};
    public static final String[] GROUP_ORDERING_START = new String[] {"sched_start_date", "program_title", "sc_station_id"};

    public static final String[] CHILD_ORDERING_TITLE = new String[] {"ep_title", "sched_start_date", "rec_start_offset", "sc_station_id"};
    public static final String[] CHILD_ORDERING_START = new String[] {"sched_start_date", "rec_start_offset", "ep_title", "sc_station_id"};

    /**
     * The last %s takes a trailing clause, which buildChildUnion passes as "". UNION removes
     * identical rows across the show, recording and on-demand arms.
     */
    private static final String UNION_SELECT = "SELECT * FROM ( %s UNION %s UNION %s ) %s ";
    
    /**
     * searchText is never put into the SQL; it only decides whether search clauses and cast joins
     * are added, and the caller binds the pattern to ?1. For a cast-and-crew search, every
     * argument except searchBy is ignored.
     */
    public static String buildQuery(String searchText,
        SearchValueBy searchBy,
        SearchSource searchSource,
        boolean isFavoriteOnly,
        boolean isHDOnly,
        boolean isStreamableOnly,
        boolean isGroup,
        boolean isOrderTitle,
        String from,
        ShowingFilter filter) {
      String query;
      if(searchBy == SearchValueBy.CAST_AND_CREW) {
          query = String.format(CAST_CREW_SELECT , buildCastAndCrewUnion());
      } else {
          if(isGroup) {
              // The group wrapper sorts on program_title and passes that column through
              // generateOrderBy's article stripping.
              String order = !isOrderTitle ? generateOrderBy(GROUP_ORDERING_START, "program_title") : generateOrderBy(GROUP_ORDERING_TITLE, "program_title");
              query = String.format(GROUP_SELECT,
                      buildChildUnion(searchText, searchBy, searchSource,
                      isFavoriteOnly, isHDOnly, isStreamableOnly,
                      isGroup,
                      isOrderTitle,
                      from, filter),
                      order);
          } else {
              String order = !isOrderTitle ? generateOrderBy(CHILD_ORDERING_START, "ep_title") : generateOrderBy(CHILD_ORDERING_TITLE, "ep_title");
                   // The child list is sorted again outside the union, because each arm's own
                   // ORDER BY only applies inside its subquery.
                   query =  String.format("SELECT * FROM (%s) %s LIMIT ${limit_value}",
                        buildChildUnion(searchText, searchBy, searchSource,
                        isFavoriteOnly, isHDOnly, isStreamableOnly,
                        isGroup,
                        isOrderTitle,
                        from, filter),
                        order);
          }
      }
      return query;
    }

    /**
     * Each side is the real cast select only when its preference is on, and for on-demand only
     * when VODManager reports a VOD database. Otherwise the empty FAKE_CAST_CREW_SELECT keeps the
     * union's shape.
     */
    private static String buildCastAndCrewUnion() {
        return String.format(UNION_CAST_CREW_SELECT,
                MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false) ?
                        CAST_CREW_EPG_SELECT : FAKE_CAST_CREW_SELECT,
                MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false) &&
                        VODManager.getInstance().hasVodDb() ?
                        CAST_CREW_VOD_SELECT : FAKE_CAST_CREW_SELECT);
    }

    private static String buildChildUnion(String searchText,
                                              SearchValueBy searchBy,
                                              SearchSource searchSource,
                                              boolean isFavoriteOnly,
                                              boolean isHDOnly,
                                              boolean isStreamableOnly,
                                              boolean isGroup,
                                              boolean isOrderTitle,
                                              String from,
                                              ShowingFilter filter) {
        // Any source other than RECORDINGS, TV and ON_DEMAND, including ALL, takes the final
        // branch, which unions all three arms. A source switched off by preference becomes
        // CHILD_FAKE_SELECT, so the outer select always sees the same columns.
        String sql = null;
        boolean recording = SearchSource.RECORDINGS.equals(searchSource);
        if(recording) {
            sql = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false) ?
                    buildChildRec(searchText, searchBy, searchSource,
                                  isFavoriteOnly, isHDOnly, isStreamableOnly,
                                  isGroup,
                                  isOrderTitle,
                                  from, filter) : CHILD_FAKE_SELECT;
        } else if(searchSource == SearchSource.TV) {
            sql = MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false) ?
                                              buildChildShow(searchText, searchBy, searchSource,
                                                             isFavoriteOnly, isHDOnly, isStreamableOnly,
                                                             isGroup,
                                                             isOrderTitle,
                                                             from, filter) : CHILD_FAKE_SELECT;
        } else if(SearchSource.ON_DEMAND.equals(searchSource)) {
            sql = MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false) &&
                  VODManager.getInstance().hasVodDb() ?
                                                 buildChildVod(searchText, searchBy, searchSource,
                                                               isFavoriteOnly, isHDOnly, isStreamableOnly,
                                                               isGroup,
                                                               isOrderTitle,
                                                               from, filter) : CHILD_FAKE_SELECT;
        } else {
            sql = String.format(UNION_SELECT, MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false) ?
                                                  buildChildShow(searchText, searchBy, searchSource,
                                                                 isFavoriteOnly, isHDOnly, isStreamableOnly,
                                                                 isGroup,
                                                                 isOrderTitle,
                                                                 from, filter) : CHILD_FAKE_SELECT,
                                              MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false) ?
                                                   buildChildRec(searchText, searchBy, searchSource, 
                                                                 isFavoriteOnly, isHDOnly, isStreamableOnly, 
                                                                 isGroup,
                                                                 isOrderTitle,
                                                                 from, filter) : CHILD_FAKE_SELECT,
                                              MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false) &&
                                              VODManager.getInstance().hasVodDb() ?
                                                   buildChildVod(searchText, searchBy, searchSource,
                                                                 isFavoriteOnly, isHDOnly, isStreamableOnly,
                                                                 isGroup,
                                                                 isOrderTitle,
                                                                 from, filter) : CHILD_FAKE_SELECT,
                                              "");
        }
        return sql;
    }

    private static String buildChildVod(String searchText,
                                                SearchValueBy searchBy,
                                                SearchSource searchSource,
                                                boolean isFavoriteOnly,
                                                boolean isHDOnly,
                                                boolean isStreamableOnly,
                                                boolean isGroup,
                                                boolean isOrderTitle,
                                                String from,
                                                ShowingFilter filter) {
        // A null or empty searchText counts as no search, so no title, keyword or cast term is
        // added.
        boolean isSearch = (searchText != null && searchText.length() != 0);
        // Seconds since the epoch, to match the license_start and license_end values compared
        // against it.
        long timeNow = GregorianCalendar.getInstance().getTimeInMillis() / 1000;
        String licenseDateWhere ;
        // When coming-soon titles are hidden, assets must already be licensed; otherwise any
        // licence that has not ended qualifies.
        if(MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_hide_coming_soon", false)) {
            licenseDateWhere = String.format(SearchQuery.GROUP_VOD_LICENSE_HIDE_COMING_SOON_WHERE, timeNow, timeNow);
        } else{
            licenseDateWhere = String.format(SearchQuery.GROUP_VOD_LICENSE_WHERE, timeNow);
        }
        // whereFirst always starts with the licence clause, so it is never empty. That is why
        // getVodSearchValueWhere can prefix its term with " AND " unconditionally.
        String whereFirst = buildWhere(searchText, // core where
                                      searchSource, isFavoriteOnly, isHDOnly,
                                      licenseDateWhere );
        if(isGroup) {
            if(isSearch) { // group search sql
                whereFirst += getVodSearchValueWhere(searchBy);
            }
        } else {
            whereFirst += " AND ";
            whereFirst += CHILD_VOD_WHERE;
            if(isSearch) { // child search sql
                whereFirst += getVodSearchValueWhere(searchBy);
            }
        }
        if(isStreamableOnly) {
            if (whereFirst.length() > 0)   {
                whereFirst += " AND ";
            }
            // The streamable clause refers to vod_resource and the vod_category/vod_service
            // tables, which exist only because the same flag adds VOD_STREAMABLE_JOIN to the FROM
            // below.
            whereFirst += getVodStreamableClause();
        }
        String orderBy = !isOrderTitle ? generateOrderBy(CHILD_ORDERING_START, "ep_title") : generateOrderBy(CHILD_ORDERING_TITLE, "ep_title");
        // VODFilter is built from the showing filter and rewrites the whole clause. It runs after
        // the search and streamable terms, so it receives them.
        if(filter.hasFilter()) {
            VODFilter vodFilter = new VODFilter(filter);
            whereFirst = vodFilter.where(whereFirst);
        }

        ParentalControls parentalControls = ParentalControls.getInstance();
        String clausePC = whereFirst;
        // For on-demand content, parental controls only add rating limits, with no channel or tier
        // locks.
        if (parentalControls.getStatus()== ParentalControls.EPCStatus.PCSTATUS_ON)
            clausePC = buildParentalControlVODWhere(parentalControls.getMPAARating(), parentalControls.getTvRating(), whereFirst);

        // The ORDER BY is placed after the WHERE body inside the subquery.
        return String.format(CHILD_VOD_SELECT, isStreamableOnly ? VOD_STREAMABLE_JOIN : "",
                                               clausePC,
                                               orderBy);
    }    
    
    private static String buildChildRec(String searchText,
                                                SearchValueBy searchBy,
                                                SearchSource searchSource,
                                                boolean isFavoriteOnly,
                                                boolean isHDOnly,
                                                boolean isStreamableOnly,
                                                boolean isGroup,
                                                boolean isOrderTitle,
                                                String from,
                                                ShowingFilter filter) {
        boolean isSearch = (searchText != null && searchText.length() != 0);
        // Grouped searches keep only started recordings. Child lists also pin the group through ?2
        // and CHILD_RECORDING_WHERE.
        String whereFirst = buildWhere(searchText, searchSource, isFavoriteOnly, isHDOnly,
                                                                   isGroup ?
                                                                   GROUP_RECORDING_STATE_WHERE :
                                                                   CHILD_RECORDING_WHERE );
        if(isStreamableOnly) {
            if (whereFirst.length() > 0)   {
                whereFirst += " AND ";
            }
            whereFirst += getRecStreamableClause();
        }
        if(isSearch) {
            if (whereFirst.length() > 0)   {
                whereFirst += " AND ";
            }
            whereFirst += getRecSearchValueWhere(searchBy);
        }
        String orderBy = !isOrderTitle ? generateOrderBy(CHILD_ORDERING_START, "ep_title") : generateOrderBy(CHILD_ORDERING_TITLE, "ep_title");
        if(filter.hasFilter()) {
            // The true argument is passed only on this recording path; the showing path calls the
            // ShowingFilter helpers with false.
            whereFirst = filter.where(whereFirst, true);
        }

        ParentalControls parentalControls = ParentalControls.getInstance();
        String clausePC = whereFirst;
        // Recordings get rating limits against the DVR tables and the blocked-channel check.
        // buildParentalControlRecWhere does not act on the PPV and VOD flags.
        if (parentalControls.getStatus()== ParentalControls.EPCStatus.PCSTATUS_ON)
            clausePC = buildParentalControlRecWhere(parentalControls.getMPAARating(), parentalControls.getTvRating(), parentalControls.getLockPPV(), parentalControls.getLockVOD(), whereFirst);

        // The cast join and category join both attach to the guide Program that
        // CHILD_RECORDING_SELECT left-joins by external identifier.
        return String.format(CHILD_RECORDING_SELECT, castNameJoin(searchText, searchBy, isSearch),
                                                     (filter.getGenre() != null ? CATEGORY_JOIN : ""),
                                                     clausePC,
                                                     orderBy);
    }

    // join on the cast names, used for a cast and crew search and, as an outer join, for a search by all
    private static String castNameJoin(String text, SearchValueBy searchBy, boolean isSearch) {
        String join = "";
        if(isSearch && (searchBy == SearchValueBy.CAST_AND_CREW || searchBy == SearchValueBy.ALL)) {
            // A search by all uses an outer join, so programs without a matching cast member stay
            // and the cast test becomes one OR term. A cast-and-crew search uses an inner join, so
            // only programs with a matching credit remain.
            join += searchBy == SearchValueBy.ALL ? " LEFT OUTER JOIN (" : " INNER JOIN (";
            // This name match uses a plain LIKE on ?1 without unaccented, unlike the other search
            // terms.
            join += "SELECT program_id, (IFNULL(" +
                                       "Cast_Person.first_name, '') || ' ' || " +
                                       "IFNULL(" +
                                       "Cast_Person.last_name, '')) as cast_name FROM " +
                                       "Cast_Person INNER JOIN Castcredit USING (cast_person_id) " +
                                       "WHERE cast_name LIKE ?1 ESCAPE '\\'";
            join += ") as Cast_Person ON Cast_Person.program_id"+" = "+"Program.program_id";
            join += " ";
        }
        return join;
    }

   private static String buildChildShow(String searchText,
                                                SearchValueBy searchBy,
                                                SearchSource searchSource,
                                                boolean isFavoriteOnly,
                                                boolean isHDOnly,
                                                boolean isStreamableOnly,
                                                boolean isGroup,
                                                boolean isOrderTitle,
                                                String from,
                                                ShowingFilter filter) {
        boolean isSearch = (searchText != null && searchText.length() != 0);

        String orderBy = "";
        String childFrom = "";
        // Starts from the tunable-channel clause supplied by StationChannelQuery, so the channel
        // checks apply to every showing search.
        String childShowWhere = StationChannelQuery.getTunableClaus();
        if(isStreamableOnly) {
            if (childShowWhere.length() > 0)   {
                childShowWhere += " AND ";
            }
            childShowWhere+= getShowStreamableClause();
        }

        // Grouped searches put only the search term into the inner program filter. Child searches
        // also need their own ordering and the grouping_id = ?2 restriction.
        if(isGroup) { // group streamable video search queries for stations and programs
            if(isSearch) {
                childFrom = getShowSearchValueWhere(searchBy);
            }
        } else { // child streamable video search queries for child programs
            orderBy = !isOrderTitle ? generateOrderBy(CHILD_ORDERING_START, "ep_title"): generateOrderBy(CHILD_ORDERING_TITLE, "ep_title");
            if (childShowWhere.length() > 0)    {
                childShowWhere += " AND ";
            }
            childShowWhere += CHILD_SHOWING_WHERE;
            if(isSearch) {
                childFrom = getShowSearchValueWhere(searchBy);
            }
       }

        // Genre, MPAA and star filters apply to program or category columns, so they go into
        // childFrom, the inner program subquery's WHERE. The TV rating filter goes on the outer
        // schedule clause further down.
        if(filter.getGenre() != null || filter.getMpaaRating() > 0 || filter.getStarRating() > 0) {
            childFrom = filter.genreWhere(filter.programWhere(childFrom, false), false);
        }

        String whereFirst = buildWhere(searchText, // core where
                                      searchSource, isFavoriteOnly, isHDOnly,
                                      childShowWhere // child show where
                                       );

        // When all sources are searched, a showing whose recording has already started is left out
        // here, because the recording arm of the union returns it.
        if(searchSource.equals(SearchSource.ALL)) {
            if(whereFirst.length() > 0) {
                whereFirst += " AND ";
            }
            // skip showings that already appear as started recordings
            whereFirst += "( "+CHILD_REC_MATCH_SHOW_SELECT+ " ) IS NULL";
        }

        if(filter.getTvRating() > 0) {
            whereFirst = filter.scheduleWhere(whereFirst, false);
        }

        // logic to build where when PC is on
        ParentalControls parentalControls = ParentalControls.getInstance();
        String clausePC = whereFirst;
        // Parental controls add rating limits, the blocked-channel check and optional PPV and VOD
        // tier locks on Station_Channel.
        if (parentalControls.getStatus()== ParentalControls.EPCStatus.PCSTATUS_ON)
             clausePC = buildParentalControlWhere(parentalControls.getMPAARating(), parentalControls.getTvRating(), parentalControls.getLockPPV(), parentalControls.getLockVOD(), whereFirst);

        // The inner subquery has no WHERE of its own, so a non-empty childFrom needs one. The
        // outer query already starts its WHERE with the hidden-channel test, so clausePC is joined
        // with " AND ".
        childFrom = (childFrom.length() > 0) ? " WHERE "+childFrom : childFrom;
        String where = clausePC.length() > 0 ? " AND "+clausePC : clausePC;

        Log.i(TAG, "WHERE: "+ where);
        Log.i(TAG, "INNER WHERE: "+ childFrom);
        // This ORDER BY sorts programs by title inside the inner program subquery.
        String order = isOrderTitle ? "ORDER BY title  ${asc_desc}" : "ORDER BY title  ASC";
        return String.format(CHILD_SHOWING_SELECT,
                             isGroup ? "null" : CHILD_SHOWING_REC_STATUS,
                             isGroup ? "null" : CHILD_SHOWING_REC_KEEP,
                             isGroup ? "null" : CHILD_SHOWING_REC_START_OFFSET,
                             isGroup ? "null" : CHILD_SHOWING_REC_END_OFFSET,
                             castNameJoin(searchText, searchBy, isSearch),
                             filter.getGenre() != null ? CATEGORY_JOIN : "",
                             childFrom,
                             order,
                             where, orderBy // the WHERE needs to be appended to the end of the WHERE portion inner queries
                             );
    }

     /**
      * Favourite and HD terms are appended to extraWhere with AND. An empty extraWhere gets no
      * leading AND. searchText and searchSource do not affect the result.
      */
     private static String buildWhere(String searchText,
                                          SearchSource searchSource,
                                          boolean isFavoriteOnly,
                                          boolean isHDOnly,
                                          String extraWhere) {
          String where = extraWhere;
          if(isFavoriteOnly) { // filter for favorite channels
              if(where.length() > 0) {
                  where += " AND ";
              }
              where += WHERE_FAV;
          }
          if(isHDOnly) { // filter for high definition shows
              if(where.length() > 0)  {
                  where += " AND ";
              }
               where += WHERE_HD;
          }
          return where;
    }

    public static final String getRecStreamableClause() {
        return getRecStreamableClause(false);
    }
    
    /**
     * escapeFormat only changes the platform pattern. Pass true when the returned clause will
     * itself be used as a String.format pattern.
     */
    public static final String getRecStreamableClause(boolean escapeFormat) {
        String clause = "";
        if(!isRecordedStreamingEntitelmentEnabled()) {
            clause += WHERE_NOT_MATCH;
        } else {
            // Each helper after the first begins with " AND" or returns "", so the pieces join
            // without separators. The service clause goes first because it has no leading AND.
            clause += getRecStreamingServiceStreamableClause();
            clause += getStationPlatformClause(escapeFormat);
            clause += getStationGeoRestrictionClause();
            if(clause.length() > 0) {
                clause += " AND ";
            }
            // Adding the start offset in minutes times 60 gives the padded start in seconds. Only
            // recordings whose padded start has passed can be streamed.
            clause += "((DVR_Showing.start_date + (" +
                      "DVR_Show_Recording.start_offset * 60)) < ${date_now})"; // recording has started
        }
        return clause;
    }
    
    public static final String getShowStreamableClause() {
        return getShowStreamableClause(false);
    }

    public static final String getShowStreamableClause(boolean escapeFormat) {
        String clause = "";
        if(!isLiveStreamingEntitelmentEnabled()) {
            clause += WHERE_NOT_MATCH;
        } else {
			 // Requires both a live streaming service route and the station checks. The station
			 // checks here run with the WAN test off and the tunable test on, because this service
			 // clause already carries its own WAN test.
			 clause += getShowStreamingServiceStreamableClause();
			 clause += " AND ";
			 clause += getShowStationStreamableClause(escapeFormat, false);
		}
        return clause;
    }

    private static String getShowStreamingServiceStreamableClause() {
        // Each Java boolean is written into the SQL as 'true' or 'false' and compared with 'true'.
        // The database therefore sees a constant, and for example "('false' = 'true' AND ...)"
        // disables that arm entirely.
        boolean slingAvailable = StreamingServiceManager.getInstance().hasStreamingService(SLING_STREAMING_SERVICE);
        boolean mscAvailable = StreamingServiceManager.getInstance().hasStreamingService(SECURE_MEDIA_STREAMING_SERVICE);
        boolean mobile_stream_wan_live = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_wan_live", false);
        boolean offMgWiFi = !Reachability.getInstance().isOnMGWiFi();
        boolean sling_for_hhp = getTranscoderId() != null;

        String clause = "";
        clause += "(('" + mscAvailable + "' = 'true'";
        clause += " AND attr.stream_url IS NOT NULL)";
        clause += "OR";
        clause += "( '" + slingAvailable + "' = 'true'";
        clause += " AND '" + sling_for_hhp + "' = 'true'";
        clause += " AND maj_attr.tunable = 1";
        // A station-level stream_wan_live of -1 defers to the mobile_stream_wan_live preference.
        // The arm fails only when the device is off the home Wi-Fi and the resolved value is 0.
        // For example, attr -1 with the preference false gives 0, which is rejected off Wi-Fi but
        // kept on it.
        clause += " AND NOT ('" + offMgWiFi + "' = 'true' AND CASE WHEN attr.stream_wan_live = -1 THEN " + ((mobile_stream_wan_live) ? 1 : 0) + " ELSE attr.stream_wan_live END = 0)";
		clause += "))";
        return clause;
    }
    
    /**
     * Recordings are streamable only through the service named by SLING_STREAMING_SERVICE and only
     * with a transcoder present. In-progress and completed recordings each have their own WAN
     * setting, resolved the same way as stream_wan_live.
     */
    private static String getRecStreamingServiceStreamableClause() {
        boolean slingAvailable = StreamingServiceManager.getInstance().hasStreamingService(SLING_STREAMING_SERVICE);
        MoxiSharedPreferences sp = MoxiSharedPreferences.getInstance();
        boolean mobile_stream_wan_dvr_inprogress = sp.getBoolean("mobile_stream_wan_dvr_inprogress", false);
        boolean mobile_stream_wan_dvr_complete = sp.getBoolean("mobile_stream_wan_dvr_complete", false);
        boolean offMgWiFi = !Reachability.getInstance().isOnMGWiFi();
        boolean sling_for_hhp = getTranscoderId() != null;

        String clause = "";

        clause += "(( '" + slingAvailable + "' = 'true'";
        clause += " AND '" + sling_for_hhp + "' = 'true'";
        clause += " AND NOT ("+RECORDING_IN_PROGRESS;
        clause += " AND '"+ offMgWiFi + "' = 'true'";
        clause += " AND CASE WHEN attr.stream_wan_dvr_inprogress = -1 THEN " + ((mobile_stream_wan_dvr_inprogress) ? 1 : 0) + " ELSE attr.stream_wan_dvr_inprogress END = 0)";
        clause += " AND NOT ("+RECORDING_COMPLETED;
        clause += " AND '"+ offMgWiFi + "' = 'true'";
        clause += " AND CASE WHEN attr.stream_wan_dvr_complete = -1 THEN " + ((mobile_stream_wan_dvr_complete) ? 1 : 0) + " ELSE attr.stream_wan_dvr_complete END = 0)";
        clause += " )) ";
        return clause;
    }
    
    private static final String getShowStationStreamableClause(boolean escapeFormat, boolean checkWan) {
        return getStationStreamableClause(escapeFormat, checkWan, true);
    }

    public static final String getStationStreamableClause() {
        // The public form checks both the WAN setting and tunability.
        return getStationStreamableClause(false, true, true);
    }

    private static final String getStationStreamableClause(boolean escapeFormat, boolean checkWan, boolean checkTunable) {
        String clause = "";
        if(!isStationStreamingEntitelmentEnabled()) {
            clause += WHERE_NOT_MATCH;
        } else {
            // When development mode and the development flag are both set, every station passes.
            // The entitlement preference is still checked first.
            if(isStreamingCheckDisabled()) { // short out the check if disabled is on
                clause += WHERE_ALWAYS_MATCH;
            } else {
                clause += getStationStreamingServiceStreamableClause(checkWan, checkTunable);
                if(checkTunable)   {
                    clause += getStationSubscribedClause();
                }
                clause += getStationPlatformClause(escapeFormat);
                clause += getStationGeoRestrictionClause();
            }
        }
        return clause;
    }
    
    private static String getStationStreamingServiceStreamableClause(boolean checkWan, boolean checkTunable) {
        boolean slingAvailable = StreamingServiceManager.getInstance().hasStreamingService(SLING_STREAMING_SERVICE);
        boolean mscAvailable = StreamingServiceManager.getInstance().hasStreamingService(SECURE_MEDIA_STREAMING_SERVICE);
        boolean mobile_stream_wan_live = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_wan_live", false);
        boolean offMgWiFi = !Reachability.getInstance().isOnMGWiFi();
        boolean sling_for_hhp = getTranscoderId() != null;

        String clause = "";

        // Adding the WAN and tunable conditions only inside the second arm leaves the first arm's
        // stream_url test unaffected by them.
        String wanRestriction = (checkWan) ?  " AND NOT ('" + offMgWiFi + "' = 'true' AND CASE WHEN attr.stream_wan_live = -1 THEN " + ((mobile_stream_wan_live) ? 1 : 0) + " ELSE attr.stream_wan_live END = 0) " : "";
        String tunableRestriction = (checkTunable)? " AND maj_attr.tunable = 1" : "";
        clause += "(('" + mscAvailable + "' = 'true'";
        clause += " AND attr.stream_url IS NOT NULL)";
        clause += "OR";
        clause += "( '" + slingAvailable + "' = 'true'";
        clause += " AND '" + sling_for_hhp + "' = 'true'";
        clause += tunableRestriction;
        clause += wanRestriction;
        clause += "))";
        return clause;
    }

    private static String getStationSubscribedClause() {
        return " AND "+StationChannelQuery.getTunableClaus(true);
    }
    
    /**
     * Returns "" when the on_network_check_disabled preference is set, so callers get no geo term
     * at all. Otherwise a station passes if it streams anywhere, is home-or-network limited while
     * the device is in the home or on the network (or on the home Wi-Fi when mobile_mp_supported
     * is set), or is country limited while in the country.
     */
    private static String getStationGeoRestrictionClause() {
        String clause = "";
        if(!MoxiSharedPreferences.getInstance().getBoolean("on_network_check_disabled", false)) {
            boolean isMpSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false);
            clause += " AND (";
                clause += "attr.streamable = "+IStreamable.EStreamableGeoRestrictions.STREAMABLE_ANYWHERE.getValue();
                clause += " OR (attr.streamable = "+IStreamable.EStreamableGeoRestrictions.STREAMABLE_IN_HOME_OR_ON_NETWORK.getValue();
                clause += " AND ("+"'" + Reachability.getInstance().isInHome() + "' = 'true' OR '" + Reachability.getInstance().isInNetwork() + "' = 'true' OR ( '"+ isMpSupported +"' = 'true' AND '"+ Reachability.getInstance().isOnMGWiFi() +"'= 'true')))";
                clause += "OR (attr.streamable = "+IStreamable.EStreamableGeoRestrictions.STREAMABLE_IN_COUNTRY.getValue();
                clause += " AND '" + Reachability.getInstance().isInCountry() + "' = 'true'))";
        }
        return clause;
    }
       
    private static String getStationPlatformClause(boolean escapeFormat) {
        String currentPlatform = getCurrentPlatform();
        // The stored platform list must have a comma right before the platform name. For example,
        // ",androidphone,androidtablet" matches '%,androidphone%'.
        String platformLike = "%,"+ currentPlatform +"%"; // comma before platform
        // The doubled percent signs become single ones once the clause passes through a later
        // String.format.
        String platformLikeExtra = "%%,"+ currentPlatform +"%%";
        String clause = " AND";
        clause += " attr.platforms LIKE '";
        clause += ( escapeFormat ? platformLikeExtra : platformLike ) +"'";
        return clause;
    }

	private static String getVodStreamableClause() {
		String clause = "";
		if(isVodStreamingEntitelmentEnabled()) {
			// All six parts are joined with AND, so an asset needs a movie resource that passes
			// the service, licence, subscription, platform and geo checks.
			final String typeClause = "(vod_resource.type = "+
					                  IVODResource.EVODResourceType.VOD_RESOURCE_MOVIE.getValue() + ")";
			clause += typeClause;
			clause += " AND ";
			clause += getVodStreamingServiceStreamableClause();
			clause += " AND ";
			clause += geVodLicenseClause();
			clause += " AND ";
			clause += getVodSubscribedClause();
			clause += " AND ";
			clause += geVodPlatformClause();
			clause += " AND ";
			clause += getVodGeoRestrictionClause();
		} else {
			clause += WHERE_NOT_MATCH;
		}
		return clause;
	}

	private static String geVodLicenseClause() {
		long timeNow = GregorianCalendar.getInstance().getTimeInMillis() / 1000;
		return String.format(SearchQuery.GROUP_VOD_LICENSE_HIDE_COMING_SOON_WHERE, timeNow, timeNow);
	}

	private static String geVodPlatformClause() {
		String currentPlatform = getCurrentPlatform();
		String platformLike = "%,"+ currentPlatform +"%"; // comma before platform
		String clause = " vod_resource.platforms LIKE '"+platformLike+"'";
		return clause;
	}

	private static String getVodStreamingServiceStreamableClause() {
		String clause = "";
		// Only the service named by SECURE_MEDIA_STREAMING_SERVICE can play on-demand resources.
		// The resource also needs a non-empty url and drm_type 'SM'; without that service nothing
		// matches.
		boolean mscAvailable = StreamingServiceManager.getInstance().hasStreamingService(SECURE_MEDIA_STREAMING_SERVICE);
		if(mscAvailable) {
			clause += "(";
			clause += "(vod_resource.url IS NOT null AND ";
			clause += "vod_resource.url != ''";
			clause += ")";
			clause += " AND ";
			clause += "vod_resource.drm_type = 'SM'";
			clause += ")";
		} else {
			clause += WHERE_NOT_MATCH;
		}
		return clause;
	}

	/**
	 * Categories not of the SVOD service type always pass. SVOD categories pass only when
	 * LocalDB.rental_subscription has a row whose service_code equals the service's
	 * cmm_service_code.
	 */
	private static String getVodSubscribedClause() {
		String clause = "";
		clause += " ((";
		clause += "vod_category.service_type != ";
		clause += IVODService.EVODServiceType.VOD_SERVICE_TYPE_SVOD.getValue();
		clause += ") OR ";

		clause += "(vod_category.service_type == ";
		clause += IVODService.EVODServiceType.VOD_SERVICE_TYPE_SVOD.getValue() + " AND exists ";
		clause += "(SELECT * FROM LocalDB.rental_subscription WHERE ";
		clause += "LocalDB.rental_subscription.service_code";
		clause += " = ";
		clause += "vod_service.cmm_service_code" + ")" + ")";
		clause += ")";
		return clause;
	}

	private static String getVodGeoRestrictionClause() {
		String clause = "";
		// When the on_network_check_disabled preference is set, this returns the always-true term
		// rather than "", because getVodStreamableClause has already appended " AND " before
		// calling it.
		if(!MoxiSharedPreferences.getInstance().getBoolean("on_network_check_disabled", false)) {

			String currentCountry = Reachability.getInstance().getCountry();
			boolean hasCurrentCountry = (currentCountry != null && currentCountry.length() > 0);
			// Single quotes are doubled so the country code stays inside the SQL string literal.
			String countryLiteral = currentCountry != null ? currentCountry.replace("'", "''") : null;
			boolean isMpSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false);
			clause += "     (vod_resource.geo_restrictions = "+IStreamable.EStreamableGeoRestrictions.STREAMABLE_ANYWHERE.getValue();
			clause += " OR (";
			clause += "vod_resource.geo_restrictions = "+IStreamable.EStreamableGeoRestrictions.STREAMABLE_IN_HOME_OR_ON_NETWORK.getValue();
			clause += " AND ("+"'" + Reachability.getInstance().isInHome() + "' = 'true' OR '" + Reachability.getInstance().isInNetwork() + "' = 'true' OR ( '" + isMpSupported + "' = 'true' AND '" + Reachability.getInstance().isOnMGWiFi() + "'= 'true')))";
			clause += " OR (vod_resource.geo_restrictions = " + IStreamable.EStreamableGeoRestrictions.STREAMABLE_IN_COUNTRY.getValue();
			// A known country must appear after a comma in the resource's list. For example,
			// ",DE,FR" matches '%,FR%'. If the country is unknown, or the list is null or empty,
			// the device's in-country state decides instead.
			clause += " AND (('" + hasCurrentCountry + "' = 'true' AND vod_resource.countries LIKE '%," + countryLiteral + "%')";
			clause += " OR (('" + hasCurrentCountry + "' = 'false' OR vod_resource.countries IS NULL OR vod_resource.countries = '') AND '" + Reachability.getInstance().isInCountry() + "' = 'true')";
			clause += ")))";
		} else {
			clause += WHERE_ALWAYS_MATCH;
		}
		return clause;
	}

	private static String buildParentalControlWhere(int mpaaRating, int tvRating, boolean lockPpv, boolean lockVod, String where) {
        // A rating equal to the resource value filters_movie_ratings_any adds no limit. Any other
        // value caps the rating through WHERE_PC_LOCK_MPAARATING.
        int mpaaValue = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_movie_ratings_any);

        if(mpaaRating != mpaaValue) {
            if(where.length() > 0) {
                where += " AND ";
            }

            where += String.format(WHERE_PC_LOCK_MPAARATING, mpaaRating);
        }
        int tvValue = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_tv_ratings_any);

        if(tvRating != tvValue) {
            if(where.length() > 0)  {
                where += " AND ";
            }

            where += String.format(WHERE_PC_LOCK_TVRATING, tvRating);
        }
        // The blocked-channel check is always added, even when neither rating limit applies.
        if(where.length() > 0)  {
            where += " AND ";
        }
        where += WHERE_PC_LOCK_CHANNELS;
        if(lockPpv) {
            if(where.length() > 0)  {
                where += " AND ";
            }
            where += WHERE_PC_LOCK_PPV;
        }
        if(lockVod) {
            if(where.length() > 0)  {
                where += " AND ";
            }
            where += WHERE_PC_LOCK_VOD;
        }
        return where;
    }

    /**
     * Recording variant of buildParentalControlWhere. It tests the DVR_Program and DVR_Showing
     * ratings and the blocked-channel check, and adds no service-tier locks.
     */
    private static String buildParentalControlRecWhere(int mpaaRating, int tvRating, boolean lockPpv, boolean lockVod, String where) {
        int mpaaValue = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_movie_ratings_any);

        if(mpaaRating != mpaaValue) {
            if(where.length() > 0) {
                where += " AND ";
            }
            where += String.format(WHERE_PC_LOCK_MPAARATING_REC, mpaaRating);
        }
        int tvValue = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_tv_ratings_any);

        if(tvRating != tvValue) {
            if(where.length() > 0)  {
                where += " AND ";
            }
            where += String.format(WHERE_PC_LOCK_TVRATING_REC, tvRating);
        }
        if(where.length() > 0)  {
            where += " AND ";
        }
        where += WHERE_PC_LOCK_CHANNELS_REC;
        return where;
    }

    /**
     * Adds only the rating limits, so the input comes back unchanged when both ratings equal their
     * "any" values.
     */
    private static String buildParentalControlVODWhere(int mpaaRating, int tvRating, String where) {
        int mpaaValue = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_movie_ratings_any);

        if(mpaaRating != mpaaValue) {
            if(where.length() > 0) {
                where += " AND ";
            }
            where += String.format(WHERE_PC_LOCK_MPAARATING_VOD, mpaaRating);
        }
        int tvValue = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_tv_ratings_any);

        if(tvRating != tvValue) {
            if(where.length() > 0)  {
                where += " AND ";
            }
            where += String.format(WHERE_PC_LOCK_TVRATING_VOD, tvRating);
        }
        return where;
    }

    /**
     * Each VOD term starts with " AND " because it is appended to the non-empty licence clause. A
     * search by all falls back to title only.
     */
    private static String getVodSearchValueWhere(SearchValueBy searchBy) {
        switch(searchBy) {
            case TITLE:
               return " AND " + GROUP_VOD_TITLE_WHERE;
            case KEYWORD:
               return " AND " + GROUP_VOD_DESCRIPTION_WHERE;
            case CAST_AND_CREW:
               return " AND " +GROUP_VOD_CC_WHERE;
            default:
               return " AND " +GROUP_VOD_TITLE_WHERE;
        }
    }

    /**
     * CAST_AND_CREW relies on the castNameJoin join for cast_name.
     */
    private static String getRecSearchValueWhere(SearchValueBy searchBy) {
        switch(searchBy) {
            case TITLE:
               return GROUP_RECORDING_TITLE_WHERE;
            case KEYWORD:
               return GROUP_RECORDING_DESCRIPTION_WHERE;
            case CAST_AND_CREW:
               return CAST_FIRST_LAST;
            default:
               return GROUP_RECORDING_WHERE;
        }
    }
    
    /**
     * A search by all matches title, description or episode title, or any matching cast name from
     * the outer cast join.
     */
    private static String getShowSearchValueWhere(SearchValueBy searchBy) {
        switch(searchBy) {
            case TITLE:
               return GROUP_SHOWING_TITLE_WHERE;
            case KEYWORD:
               return GROUP_SHOWING_DESCRIPTION_WHERE;
            case CAST_AND_CREW:
               return CAST_FIRST_LAST;
            default:
               return GROUP_SHOWING_WHERE;
        }
    }
    
    /**
     * Maps by the enum's declared order: 0 gives ALL and 3 gives CAST_AND_CREW. Any index outside
     * 0..3, negative included, throws inside values() and falls back to ALL.
     */
    public static SearchValueBy getSearchValueByInt(int searchValueByIndex) {
        try {
            return SearchValueBy.values()[searchValueByIndex];
        } catch(ArrayIndexOutOfBoundsException e) {
            return SearchValueBy.ALL;
       }
    }

    private static boolean isStreamingCheckDisabled() {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        return prefs.isDevelopment() && Development.getInstance().getDisableStreamingCheck();
    }
    
    private static boolean isStationStreamingEntitelmentEnabled() {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        return prefs.getBoolean("mobile_stream_android", false);
    }

    /**
     * Live, recorded and on-demand streaming each need their own preference plus
     * mobile_stream_android. Station streaming needs only mobile_stream_android.
     */
    private static boolean isLiveStreamingEntitelmentEnabled() {
        boolean value = false;
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        if(prefs.getBoolean("mobile_stream_live", false) && prefs.getBoolean("mobile_stream_android", false)) {
            value = true;
        }
        return value;
    }

    private static boolean isRecordedStreamingEntitelmentEnabled() {
        boolean value = false;
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        if(prefs.getBoolean("mobile_stream_dvr", false) && prefs.getBoolean("mobile_stream_android", false)) {
            value = true;
        }
        return value;
    }

    private static boolean isVodStreamingEntitelmentEnabled() {
            boolean value = false;
            MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            if(prefs.getBoolean("mobile_stream_vod", false) && prefs.getBoolean("mobile_stream_android", false)) {
                value = true;
            }
            return value;
        }


    private static String getCurrentPlatform() {
        return MoxiDefaults.defaults().isPhone() ?  "androidphone" : "androidtablet";
    }
    
    /**
     * Returns null when there is no active account, no DVR-capable account entry, or no
     * transcoder. Callers only test whether the result is non-null.
     */
    private static String getTranscoderId() {
         String trans = null;
         IMoxiAccount account = MoxiAccount.activeAccount();
         if(account != null) {
             IMoxi moxi = account.getMoxiWithDVR();
             if(moxi != null) {
                 trans = moxi.getTranscoder();
             }
         }
         return trans;
    }


    /**
     * Every column gets the same ${asc_desc} direction. {"a", "b"} gives "ORDER BY a ${asc_desc},
     * b ${asc_desc}". Null or empty input gives "".
     */
    public static String generateOrderBy(String[] columns , String stripArticleForColumn) {
        StringBuilder builder = new StringBuilder();

        if(columns != null && columns.length > 0) {
            builder.append("ORDER BY ");
            boolean needsComma = false;
            for(String col : columns) {
                if(needsComma) {
                    builder.append(", ");
                }
                String stripped = col;
                // Only the column equal to stripArticleForColumn goes through
                // QueryHelper.stripArticles; the other columns are appended unchanged.
                if(col.equals(stripArticleForColumn)) {
                    stripped = QueryHelper.stripArticles(stripped);
                }
                builder.append(stripped);
                builder.append(" ${asc_desc}");
                needsComma = true;
            }
        }

        return builder.toString();
    }

    /**
     * getSearchValueByInt maps integers by declaration order, so reordering or inserting values
     * changes what stored indexes mean.
     */
    public enum SearchValueBy {
      ALL,
        TITLE,
        KEYWORD,
        CAST_AND_CREW,
        }

    /**
     * ALL, and any value buildChildUnion does not test for, unions the guide, recording and
     * on-demand arms.
     */
    public enum SearchSource {
            ALL,
            TV,
            ON_DEMAND,
            RECORDINGS
        }
}
