/*
 * Builds SQL text for listing DVR recordings, either one row per show recording or rows grouped by
 * series id or title. buildQuery picks the shape: ungrouped requests go straight to
 * buildChildSelect, grouped recorded or scheduled requests wrap that child select in GROUP_SELECT,
 * and grouped series requests nest CHILD_SERIES_SELECT inside GROUP_SERIES_SELECT inside
 * META_GROUP_SERIES_SELECT. The returned text still holds the ${date_now} and ${asc_desc}
 * placeholders, and for ungrouped child queries ${group_id}. Templates are filled by
 * String.format, so the order of %s slots in each constant sets the order of its arguments.
 */
package com.brivivik.whs.util.db.query;

public abstract class RecordingsQuery {

    /**
     * Column aliases produced by the query text, public so result rows can be read by name; _total
     * is the count(*) of each group.
     */
    public static final String DB_COLUMN_ID                         = "_id";
    public static final String DB_COLUMN_TOTAL                      = "_total";
    public static final String DB_COLUMN_GROUPING_ID                = "grouping_id";
    public static final String DB_COLUMN_ALT_REC_TYPE               = "rec_state_alt";
    public static final String DB_COLUMN_TYPE                       = "_type";
    public static final String DB_COLUMN_PROG_TYPE                  = "program_type";
    public static final String DB_COLUMN_COMPLETE_START_DATE        = "completed_start_date";
    public static final String DB_COLUMN_NON_COMPLETE_START_DATE    = "non_completed_start_date";

    /**
     * Put in place of a null sched_tv_rating or mpaa_rating on series rows in
     * META_GROUP_SERIES_SELECT.
     */
    private static final String DEFAULT_LOCKED_TV_RATING    = "9";
    private static final String DEFAULT_LOCKED_MPAA_RATING  = "11";

    /**
     * Prefers the aggregated latest completed start date and falls back to the earliest pending
     * one; e.g. completed 500 and pending 900 gives 500.
     */
    private static final String IF_NULL_START_DATE              = "IFNULL( completed_start_date, non_completed_start_date )";
    /**
     * Correlated lookups keyed on sched_id, the series recording's own showing, used when the
     * outer joins found no show recording and left the station and title columns null.
     */
    private static final String EMPTY_SERIES_STATION_ID         = "( SELECT DISTINCT  DVR_Station.tmsid FROM DVR_Station INNER JOIN DVR_Showing ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Showing.showing_id = sched_id )";
    private static final String EMPTY_SERIES_MAJOR_CHANNEL      = "( SELECT DISTINCT  DVR_Station.major_channel_number FROM DVR_Station INNER JOIN DVR_Showing ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Showing.showing_id = sched_id )";
    private static final String EMPTY_SERIES_PROGRAM_TITLE      = "( SELECT DISTINCT  DVR_Program.title FROM DVR_Program INNER JOIN DVR_Showing ON DVR_Showing.program_id = DVR_Program.program_id WHERE DVR_Showing.showing_id = sched_id )";
    /**
     * Ranks a show recording from 0 to 4 so MAX can pick one state per series: status 0 with now
     * inside the offset-widened window gives 4, status 0 starting later gives 3, status 3 gives 2
     * or 1 by its keep value, anything else 0. Offsets are multiplied by 60 before being added;
     * e.g. start_date 1000 with start_offset -2 begins at 880.
     */
    private static final String SHOW_RECORDING_STATUS           = "CASE WHEN (DVR_Show_Recording.status = 0 AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < (${date_now}) AND (DVR_Showing.end_date + (DVR_Show_Recording.end_offset * 60)) > (${date_now})) THEN 4 WHEN (DVR_Show_Recording.status = 0 AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > (${date_now})) THEN 3 WHEN (DVR_Show_Recording.status = 3 AND DVR_Show_Recording.keep IN (0,1)) THEN 2 WHEN (DVR_Show_Recording.status = 3 AND DVR_Show_Recording.keep IN (-1,2,3,4)) THEN 1 ELSE 0 END";
    /**
     * Maps the ranked rec_state_alt to the rec_state returned for series rows: 4 to 2, 3 to 1, 2
     * to 7, 1 to 3, and anything else, null included, to 0.
     */
    private static final String ALT_REC_STATUS_TYPE             = " CASE WHEN rec_state_alt = 4 THEN 2 WHEN rec_state_alt = 3 THEN 1 WHEN rec_state_alt = 2 THEN 7 WHEN rec_state_alt = 1 THEN 3 ELSE 0 END";
    /**
     * Uses alt_series_id when present, else the title, so showings without a series id group with
     * others of the same title.
     */
    private static final String REC_GROUPING_ID                 = " CASE WHEN DVR_Program.alt_series_id NOT NULL THEN DVR_Program.alt_series_id ELSE DVR_Program.title END";
    /**
     * Classifies by the first two characters of program_id; e.g. a program_id beginning 'EP' gives
     * 3, an unknown prefix gives 0.
     */
    private static final String REC_PROGRAM_TYPE                = " CASE substr(DVR_Showing.program_id,1,2)  WHEN 'MV' THEN 1  WHEN 'SH' THEN 2  WHEN 'EP' THEN 3  WHEN 'SP' THEN 4  ELSE 0 END";

    /**
     * Both compare the offset-adjusted start with ${date_now} strictly, so a recording whose
     * adjusted start equals now falls in neither list.
     */
    private static final String WHERE_RECORDED                  = "((DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < ${date_now})";
    private static final String WHERE_SCHEDULED                 = "((DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now})";

    /**
     * Sorts on program_title as passed through QueryHelper.stripArticles, or on start date first;
     * one ${asc_desc} sets the direction of every key, and sc_station_id breaks remaining ties.
     */
    private static final String GROUP_ORDER_TITLE = "ORDER BY " + QueryHelper.stripArticles( "program_title" ) + " ${asc_desc}, sched_start_date ${asc_desc}, sc_station_id ${asc_desc}";
    private static final String GROUP_ORDER_START = "ORDER BY sched_start_date ${asc_desc}, " + QueryHelper.stripArticles( "program_title" ) + " ${asc_desc}, sc_station_id ${asc_desc}";
    /**
     * Child orders add rec_start_offset so showings with the same start are ordered by their
     * recording offset.
     */
    private static final String CHILD_ORDER_TITLE = "ORDER BY " + QueryHelper.stripArticles( "ep_title" ) + " ${asc_desc}, sched_start_date ${asc_desc}, rec_start_offset ${asc_desc}, sc_station_id ${asc_desc}";
    private static final String CHILD_ORDER_START = "ORDER BY sched_start_date ${asc_desc}, rec_start_offset ${asc_desc}, " + QueryHelper.stripArticles( "ep_title" ) + " ${asc_desc}, sc_station_id ${asc_desc}";
    /**
     * The %s slot takes the date filter; child rows must also match the ${group_id} placeholder,
     * which is quoted as a string literal.
     */
    private static final String GROUP_RECORDING_WHERE = "%s";
    private static final String CHILD_RECORDING_WHERE = "grouping_id = '${group_id}' AND %s";

    /**
     * Inner joins drop any show recording whose showing, program or station row is missing; the
     * outer SELECT adds attr_blocked from the first matching station_major_attribute row. WHERE %s
     * is filled by buildChildSelect.
     */
    private static final String CHILD_RECORDING_SELECT = "SELECT *, (SELECT blocked FROM LocalDB.station_major_attribute attr WHERE attr.station_id = sc_station_id AND attr.major_channel = sc_major_channel LIMIT 1) as attr_blocked FROM ( " +
            "SELECT DVR_Show_Recording.recording_id as _id, 'REC' as _type, " + REC_PROGRAM_TYPE + " as program_type, " + REC_GROUPING_ID +" as grouping_id, " +
            "DVR_Showing.start_date as sched_start_date, DVR_Showing.end_date as sched_end_date, " +
            "DVR_Program.program_id as program_tmsid, DVR_Program.title as program_title, DVR_Program.episode_title as ep_title, " +
            "DVR_Showing.tv_rating as sched_tv_rating, DVR_Program.mpaa_rating as mpaa_rating, " +
            "DVR_Station.tmsid as sc_station_id, DVR_Station.major_channel_number as sc_major_channel, " +
            "DVR_Show_Recording.status as rec_state, DVR_Show_Recording.keep as rec_keep, " +
            "DVR_Show_Recording.start_offset as rec_start_offset, DVR_Show_Recording.end_offset as rec_end_offset " +
            "FROM DVR_Show_Recording " +
            "INNER JOIN DVR_Showing USING (showing_id) " +
            "INNER JOIN DVR_Program USING (program_id) " +
            "INNER JOIN DVR_Station USING (station_id) " +
            "LEFT OUTER JOIN LocalDB.station_attribute attr ON DVR_Station.tmsid = attr.station_id " +
            "LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr " +
            "ON DVR_Station.tmsid = maj_attr.station_id " +
            "AND DVR_Station.major_channel_number = maj_attr.major_channel " +
            "WHERE %s )";

    /**
     * Collapses per-showing series rows to one row per series recording id: MAX of completed
     * dates, MIN of pending dates, MAX of rec_state_alt for the highest ranked state, and count(*)
     * as _total. Because the inner rows come from outer joins, a series with no show recording
     * still yields one row and a total of 1 unless the WHERE clause removes it.
     */
    private static final String GROUP_SERIES_SELECT = "SELECT DISTINCT  _id, grouping_id, MAX( completed_start_date ) AS completed_start_date, " +
            "MIN( non_completed_start_date ) AS non_completed_start_date, MAX( sched_end_date ) AS sched_end_date, " +
            "CASE WHEN program_title IS NULL THEN " + EMPTY_SERIES_PROGRAM_TITLE + " ELSE program_title END AS program_title, " +
            "CASE WHEN sc_station_id IS NULL THEN " + EMPTY_SERIES_STATION_ID + " ELSE sc_station_id END AS sc_station_id, " +
            "CASE WHEN sc_major_channel IS NULL THEN " + EMPTY_SERIES_MAJOR_CHANNEL + " ELSE sc_major_channel END AS sc_major_channel, " +
            "MAX( rec_state_alt )" + DB_COLUMN_ALT_REC_TYPE + ", rec_keep, rec_start_offset, rec_end_offset, MAX(sched_tv_rating) as sched_tv_rating, " +
            "MAX(mpaa_rating) as mpaa_rating, (SELECT blocked FROM LocalDB.station_major_attribute attr WHERE attr.station_id = sc_station_id AND attr.major_channel = sc_major_channel LIMIT 1) as attr_blocked, count( * ) AS " + DB_COLUMN_TOTAL + " FROM " +
            "( %s ) " +
            "GROUP BY _id";

    /**
     * Starts from DVR_Series_Recording and outer-joins every other table so series without
     * showings still appear; the trailing %s takes an optional WHERE clause, and the start date is
     * split by status 3 into completed and non-completed columns for the aggregation above.
     */
    private static final String CHILD_SERIES_SELECT = "SELECT * FROM "+
            "( SELECT DVR_Series_Recording.series_recording_id as _id, DVR_Program.alt_series_id as grouping_id, DVR_Series_Recording.showing_id as sched_id, " +
            "CASE WHEN DVR_Show_Recording.status = 3 THEN DVR_Showing.start_date ELSE NULL END AS completed_start_date, " +
            "CASE WHEN DVR_Show_Recording.status != 3 THEN DVR_Showing.start_date ELSE NULL END AS non_completed_start_date, " +
            "DVR_Showing.end_date as sched_end_date, " +
            "DVR_Program.program_id as program_tmsid, DVR_Program.title as program_title, DVR_Program.episode_title as ep_title, " +
            "DVR_Station.tmsid as sc_station_id, DVR_Station.major_channel_number as sc_major_channel, " +
            "DVR_Show_Recording.status AS rec_state, " + SHOW_RECORDING_STATUS + " AS rec_state_alt, DVR_Show_Recording.keep as rec_keep, " +
            "DVR_Show_Recording.start_offset as rec_start_offset, DVR_Show_Recording.end_offset as rec_end_offset, DVR_Showing.tv_rating as sched_tv_rating, DVR_Program.mpaa_rating as mpaa_rating " +
            "FROM DVR_Series_Recording " +
            "LEFT OUTER JOIN DVR_Show_Recording ON DVR_Show_Recording.series_recording_id = DVR_Series_Recording.series_recording_id " +
            "LEFT OUTER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
            "LEFT OUTER JOIN DVR_Program ON DVR_Program.program_id = DVR_Showing.program_id " +
            "LEFT OUTER JOIN DVR_Station ON DVR_Station.station_id = DVR_Showing.station_id " +
            "LEFT OUTER JOIN LocalDB.station_attribute attr ON DVR_Station.tmsid = attr.station_id " +
            "LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr " +
            "ON DVR_Station.tmsid = maj_attr.station_id " +
            "AND DVR_Station.major_channel_number = maj_attr.major_channel " +
            "%s)";

    /**
     * Outermost series layer: turns rec_state_alt into rec_state, gives sched_start_date 0 when
     * both aggregated dates are null, and fills default ratings; the first %s receives
     * CHILD_SERIES_SELECT and the second the group ORDER BY.
     */
    private static final String META_GROUP_SERIES_SELECT = " SELECT" +
            ALT_REC_STATUS_TYPE + " AS rec_state," +
            " CASE WHEN " + IF_NULL_START_DATE + " IS NULL THEN 0 ELSE " + IF_NULL_START_DATE + " END AS sched_start_date, *, " +
            "(SELECT blocked FROM LocalDB.station_major_attribute attr WHERE attr.station_id = sc_station_id AND attr.major_channel = sc_major_channel LIMIT 1) as attr_blocked," +
            " CASE WHEN sched_tv_rating IS NULL THEN " + DEFAULT_LOCKED_TV_RATING + " ELSE sched_tv_rating END AS sched_tv_rating," +
            " CASE WHEN mpaa_rating IS NULL THEN " + DEFAULT_LOCKED_MPAA_RATING + " ELSE mpaa_rating END AS mpaa_rating" +
            " FROM ( " + GROUP_SERIES_SELECT + " ) %s";

    /**
     * RECORDED and SCHEDULED split rows on ${date_now}; SERIES applies no date filter.
     */
    public enum RecordingType {
        RECORDED,
        SCHEDULED,
        SERIES;
    }

    private static final String GROUP_DATE_MIN = "MIN";
    private static final String GROUP_DATE_MAX = "MAX";
    /**
     * Groups child rows by grouping_id; the two date functions fill the first slots, then the
     * child select, then the ORDER BY.
     */
    private static final String GROUP_SELECT = "SELECT DISTINCT _id, _type, grouping_id, %s( sched_start_date ) as sched_start_date, %s( sched_end_date ) as sched_end_date, "+
            "program_title, ep_title, sc_station_id, sc_major_channel, sched_tv_rating, mpaa_rating, rec_state, rec_keep, rec_start_offset, rec_end_offset, " +
            "(SELECT blocked FROM LocalDB.station_major_attribute attr WHERE attr.station_id = sc_station_id AND attr.major_channel = sc_major_channel LIMIT 1) as attr_blocked, count( * ) as " +
            DB_COLUMN_TOTAL + " FROM ( %s ) GROUP BY grouping_id %s";


    /**
     * filterStreamable adds SearchQuery.getRecStreamableClause(true) to the innermost WHERE of
     * whichever shape is built.
     */
    public static String buildQuery( final RecordingType type, final boolean filterStreamable, boolean grouped, boolean orderByTitle, final String groupID ) {
        if ( grouped ) {
            String groupOrder ;
            if ( orderByTitle ) {
                groupOrder = GROUP_ORDER_TITLE;
            } else {
                groupOrder = GROUP_ORDER_START;
            }
            if ( type == RecordingType.SERIES ) {
                // Series queries never pass through buildChildSelect, so neither the date filter
                // nor ${group_id} applies to them.
                return String.format(META_GROUP_SERIES_SELECT,
                        String.format(CHILD_SERIES_SELECT, filterStreamable ? " WHERE " + SearchQuery.getRecStreamableClause(true) : ""), groupOrder);
            } else {
                // Recorded groups report their latest showing and scheduled groups their earliest,
                // by applying MAX or MIN to both start and end date.
                String dateGroup = type == RecordingType.RECORDED ? GROUP_DATE_MAX : GROUP_DATE_MIN;
                // buildChildSelect gets grouped true, so the inner rows are not limited to one
                // grouping_id and carry the child ORDER BY inside the subquery.
                return String.format(GROUP_SELECT, dateGroup, dateGroup, buildChildSelect(type, filterStreamable, grouped, orderByTitle, groupID), groupOrder);
            }
        } else {
            // Ungrouped results list the rows of a single group, selected through the ${group_id}
            // placeholder.
            return buildChildSelect(type, filterStreamable, grouped, orderByTitle, groupID);
        }
    }

    private static String buildChildSelect( final RecordingType type, final boolean filterStreamable, boolean grouped, boolean orderByTitle, final String groupID ) {

        final String childOrder = orderByTitle ? CHILD_ORDER_TITLE : CHILD_ORDER_START;
        String childFilter = grouped ? GROUP_RECORDING_WHERE : CHILD_RECORDING_WHERE;
        // Both filter templates end in the %s date slot, so the streamable clause follows it
        // joined by AND; e.g. grouped gives '%s AND ' plus the clause.
        if ( filterStreamable ) {
            if ( childFilter.length() > 0 ) {
                childFilter += " AND ";
            }
            childFilter += SearchQuery.getRecStreamableClause( true );
        }

        // A series holds both recorded and scheduled showings, so its rows are not limited by date
        String dateFilter = "1";
        if ( type == RecordingType.RECORDED ) {
            dateFilter = WHERE_RECORDED;
        } else if ( type == RecordingType.SCHEDULED ) {
            dateFilter = WHERE_SCHEDULED;
        }

        // The inner format fills the date slot and the outer puts the whole filter after WHERE;
        // e.g. grouped RECORDED without streaming gives WHERE ((DVR_Showing.start_date + ...) <
        // ${date_now}).
        final String childSelect = String.format( CHILD_RECORDING_SELECT, String.format( childFilter, dateFilter ) );

        // The ORDER BY follows the closing parenthesis, so it sorts the outer SELECT * rows rather
        // than the inner join.
        return String.format( "%s %s", childSelect, childOrder );
    }
}
