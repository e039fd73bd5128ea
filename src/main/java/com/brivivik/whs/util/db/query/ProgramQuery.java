/*
 * SQL templates for one program's detail row, looked up by internal id or by external identifier,
 * with the title joined from Program_Title. The column list and both queries are mutable statics.
 * setup() rewrites them to add or remove the recommendation column, so it must run before the
 * queries are used.
 */
package com.brivivik.whs.util.db.query;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.ProgramBase;

public class ProgramQuery
{
	/**
	 * Shared column list that both detail queries embed verbatim. setup() finds it inside them by
	 * exact text.
	 */
	public static String DB_DETAILS_QUERY_COLS =
		"Program.program_id AS program_id, " +
		"Program.external_identifier AS program_tmsid, " +
		"Program_Title.title AS program_title, " +
		"Program.program_type AS program_type, " +
		"Program.description AS program_descr, " +
		"Program.advisory_flags AS advisory_flags, " +
		"Program.year AS release_year, " +
		"Program.mpaa_rating AS mpaa_rating, " +
		"Program.star_rating AS star_rating, " +
		"Program.run_time AS program_runtime, " +
		"Program.season_episode_number AS episode_number, " +
		"Program.season_number AS season_number, " +
		"Program.alt_series_id AS alt_series_id, " +
		"Program.episode_title AS ep_title, " +
		"Program.original_air_date AS original_airtime, " +
		"1 AS program_bind_castcrew, " +
		"1 AS program_bind_cat, " +
		"1 AS program_bind_genre";

	/**
	 * The template is filled with String.format. %1$d takes the program id as an integer.
	 */
	public static String DB_DETAILS_QUERY =
		"SELECT DISTINCT Program.program_id AS _id, " +
			ProgramQuery.DB_DETAILS_QUERY_COLS + ", " + 
			"Program.external_identifier AS program_tmsid " +
			"FROM Program " + 
			"INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id " +
			"WHERE (Program.program_id = %1$d)";

	/**
	 * The %s placeholder lands inside single quotes, so the formatted value becomes a SQL string
	 * literal.
	 */
	public static String DB_DETAILS_EXTERNAL_ID_QUERY =
		"SELECT DISTINCT Program.program_id AS _id, " +
			ProgramQuery.DB_DETAILS_QUERY_COLS + ", " +
			"Program.external_identifier AS program_tmsid " +
			"FROM Program " + 
			"INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id " +
			"WHERE (Program.external_identifier = '%s')";

   public static void setup()
   {
      boolean recommendationSupport =
            MoxiSharedPreferences.getInstance()
                  .getBoolean( "mobile_recommendation_supported", false );

      ProgramBase.setRecommendationSupported( recommendationSupport );
      String recommendationColumn = ", Program.recommendation_id AS recommendation_id";
      String previousCols = DB_DETAILS_QUERY_COLS;
      // The column is stripped before it is appended, so repeated calls never add it twice. For
      // example, a call with support on adds ", Program.recommendation_id AS recommendation_id",
      // and a later call with support off removes it.
      DB_DETAILS_QUERY_COLS = previousCols.replace( recommendationColumn, "" ) + ( recommendationSupport ? recommendationColumn : "" );
      // The old list followed by ", " appears verbatim in each query because the queries were
      // built by concatenating it, so this swaps in the new list in place.
      DB_DETAILS_QUERY = DB_DETAILS_QUERY.replace( previousCols + ", ", DB_DETAILS_QUERY_COLS + ", " );
      DB_DETAILS_EXTERNAL_ID_QUERY = DB_DETAILS_EXTERNAL_ID_QUERY.replace( previousCols + ", ", DB_DETAILS_QUERY_COLS + ", " );
   }
}
