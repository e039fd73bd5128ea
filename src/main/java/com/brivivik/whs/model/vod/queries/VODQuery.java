/*
 * Holds the SQL text for a video-on-demand database: column lists with prefixed aliases, SELECT
 * statements built from them, and one method that rewrites a category's stored query into an asset
 * query. Each asset statement selects the asset columns plus the rental columns through a left
 * outer join, so an asset row comes back whether or not a rental exists. Statements take
 * positional ? parameters, and callers must bind them in the order they appear in the text. The
 * license condition and the title ordering are shared by the constants and by
 * convertVirtualAssetQuery.
 */
package com.brivivik.whs.model.vod.queries;

import java.util.Locale;

public class VODQuery {
    /**
     * License filter with one ? parameter. Every statement that uses it places it after the other
     * conditions, so its value is bound last.
     */
    private static final String CONDITIONS_ASSETS_FOR_CATEGORY_BASE = "vod_asset.license_end>=?";
    /**
     * The leading space is required because this is concatenated straight after a condition, with
     * no separator in between.
     */
    private static final String ORDER_BY_ASSETS_FOR_CATEGORY = " ORDER BY vod_asset.title";
    
    /**
     * Each column gets an asset_ alias, so it cannot collide with the rental_ aliases when both
     * lists share one SELECT.
     */
    public final static String  COLS_ASSET_DETAILS = 
        "vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, vod_asset.adi_provider_id AS asset_provider_id, " +
        "vod_asset.title AS asset_title, vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, " +
        "vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, vod_asset.tv_rating AS asset_tv_rating, " +
        "vod_asset.tv_rating_system AS asset_tv_rating_system, vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, vod_asset.year AS asset_year, " + 
        "vod_asset.license_start AS asset_license_start, vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, " + 
        "vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, vod_asset.cmm_preview_id AS asset_preview_id, " + 
        "vod_asset.cmm_collection_id AS asset_collection_id, vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, " + 
        "vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, vod_asset.languages AS asset_languages, "+
        "vod_asset.subtitle_languages AS asset_subtitles, vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, " + 
        "vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, vod_asset.episode_title AS asset_episode_title, " + 
        "vod_asset.series_id AS asset_series_id, vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, " + 
        "vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, vod_asset.genres AS asset_genres";
    
    /**
     * Note the mapping: rental.paid is aliased rental_provider_asset_id and rental.pid is aliased
     * rental_provider_id.
     */
    public final static String  COLS_RENTAL_DETAILS = 
        "rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, rental.pid AS rental_provider_id, " +
        "rental.expires AS rental_expiry, rental.position AS rental_position";
    
    public final static String  COLS_CATEGORY_DETAILS =
        "vod_category.category_id AS cat_id, vod_category.name AS cat_name, vod_category.is_leaf AS cat_is_leaf, " + 
        "vod_category.service_id AS cat_service_id, vod_category.parent_id AS cat_parent_id, " + 
        "vod_category.channel_number AS cat_channel_number, vod_category.icon_small AS cat_icon_small, " + 
        "vod_category.icon_medium AS cat_icon_medium, vod_category.full_path AS cat_full_path, " + 
        "vod_category.type AS cat_type, vod_category.query AS cat_query, " + 
        "vod_category.number_assets AS cat_number_assets, vod_category.number_categories AS cat_number_categories, " + 
        "vod_category.seachange_context_id AS cat_seachange_context_id, vod_category.service_type AS cat_service_type, " + 
        "vod_category.ordinal AS cat_ordinal, vod_category.promotion AS cat_promotion";
    
    public final static String  COLS_CAST_CREW_DETAILS =
        "vod_castcredit.appearance_id AS credit_appearance_id, vod_castcredit.title AS credit_title, vod_castcredit.character AS credit_character, " +
        "vod_castperson.person_id AS person_id, vod_castperson.celebrity_id AS person_celebrity_id, " + 
        "vod_castperson.name_first AS person_name_first, vod_castperson.name_last AS person_name_last";

    public final static String  COLS_RESOURCE_DETAILS =
        "vod_resource.resource_id AS rsc_id, vod_resource.asset_id AS rsc_asset_id, vod_resource.type AS rsc_type, " +
        "vod_resource.url AS rsc_url, vod_resource.is_hd AS rsc_is_hd, vod_resource.cmm_request_encrypted AS rsc_encrypted, " + 
        "vod_resource.trick_mode_restrict AS rsc_trick_mode_restrict, vod_resource.platforms AS rsc_platforms, " + 
        "vod_resource.audio_type AS rsc_audio_type, vod_resource.bitrate AS rsc_bitrate, " + 
        "vod_resource.geo_restrictions AS rsc_geo_restrict, vod_resource.countries AS rsc_countries, " +
        "vod_resource.drm_type AS rsc_drum_type";
    
    public final static String  COLS_SERVICE_DETAILS =
        "vod_service.service_id AS svc_id, vod_service.type AS svc_type, vod_service.title AS svc_title, " +
        "vod_service.description AS svc_descr, vod_service.cmm_service_code AS svc_code";
    
    /**
     * A rental matches either by the provider id plus provider asset id pair or by asset id.
     * Without a matching rental the rental_ columns are null. One parameter: the asset id.
     */
    public static final String  QUERY_ASSET_FOR_ID = 
        "SELECT " + COLS_ASSET_DETAILS +
        "," + COLS_RENTAL_DETAILS +
        " FROM vod_asset LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) "+
        "OR (vod_asset.asset_id=rental.asset_id) WHERE vod_asset.asset_id=?";
    
    /**
     * Two parameters, in order: the provider id, then the provider asset id.
     */
    public static final String  QUERY_ASSET_FOR_PID_PAID = 
        "SELECT " + COLS_ASSET_DETAILS +
        "," + COLS_RENTAL_DETAILS +
        " FROM vod_asset LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) "+
        "OR (vod_asset.asset_id=rental.asset_id) WHERE vod_asset.adi_provider_id=? AND vod_asset.adi_provider_asset_id=?";
    
    public static final String  QUERY_SERVICE_ALL = 
        "SELECT " + COLS_SERVICE_DETAILS +
        " FROM vod_service";
    
    public static final String  QUERY_SERVICE_DETAILS =
        "SELECT " + COLS_SERVICE_DETAILS +
        " FROM vod_service WHERE vod_service.service_id=?";
    
    /**
     * Categories come back sorted by ordinal ascending, not by id or name.
     */
    public static final String  QUERY_CATEGORY_ALL =
        "SELECT " + COLS_CATEGORY_DETAILS +
        " FROM vod_category ORDER BY vod_category.ordinal ASC";
    
    public static final String  QUERY_CATEGORY_DETAILS =
        "SELECT " + COLS_CATEGORY_DETAILS +
        " FROM vod_category WHERE vod_category.category_id=?";
    
    /**
     * The inner join returns only persons that have a credit on the given asset. One parameter:
     * the asset id.
     */
    public static final String  QUERY_CAST_CREW_FOR_ASSET = 
        "SELECT "  + COLS_CAST_CREW_DETAILS +
        " FROM vod_castperson INNER JOIN vod_castcredit ON vod_castperson.person_id=vod_castcredit.person_id " + 
        "WHERE vod_castcredit.asset_id=?";
    
    /**
     * One parameter: the asset id. The resource rows carry no asset columns.
     */
    public static final String  QUERY_RESOURCES_FOR_ASSET = 
        "SELECT " + COLS_RESOURCE_DETAILS + 
        " FROM vod_resource WHERE vod_resource.asset_id=?";
    
    /**
     * The rental table drives this join. A row is returned when its expiry is set and below the
     * parameter, or when no asset matches it by either key, which makes vod_asset.asset_id null.
     */
    public static final String  QUERY_RENTALS_INVALID_EXPIRED =
        "SELECT " + COLS_RENTAL_DETAILS + 
        " FROM rental LEFT OUTER JOIN vod_asset ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) "+
        "OR (vod_asset.asset_id=rental.asset_id) WHERE (rental.expires IS NOT NULL AND rental.expires<?) OR vod_asset.asset_id IS NULL";
    
    /**
     * Rentals with a null or zero expiry are skipped, and the rest come back earliest expiry
     * first. No parameters.
     */
    public static final String  QUERY_RENTALS_EXPIRED_ORDER =
        "SELECT " + COLS_RENTAL_DETAILS + 
        " FROM rental WHERE rental.expires IS NOT NULL AND rental.expires<>0 ORDER BY rental.expires ASC";
    
    /**
     * Two parameters: the category id for the vod_category_asset_map subquery, then the
     * license-end bound.
     */
    public static final String  QUERY_ASSETS_FOR_CATEGORY = 
        "SELECT " + COLS_ASSET_DETAILS + "," + COLS_RENTAL_DETAILS +
        " FROM vod_asset LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) "+
        "OR (vod_asset.asset_id=rental.asset_id) WHERE vod_asset.asset_id IN (SELECT asset_id FROM vod_category_asset_map WHERE category_id=?) AND " +
        CONDITIONS_ASSETS_FOR_CATEGORY_BASE + ORDER_BY_ASSETS_FOR_CATEGORY;
    
    /**
     * The null checks on paid and pid keep only assets that have a rental. A rental counts when
     * its expiry is later than the first parameter, or is null or empty. The second parameter is
     * the license-end bound. The inner joins drop assets whose ref_category_id or category
     * service_id has no match. Assets of service type 2 are kept only when their service code is
     * listed in rental_subscription.
     */
    public static final String  QUERY_ASSETS_FOR_MY_RENTAL = 
        "SELECT " + COLS_ASSET_DETAILS + "," + COLS_RENTAL_DETAILS +
        " FROM vod_asset "
        + "LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) OR (vod_asset.asset_id=rental.asset_id) " 
        + "INNER JOIN vod_category ON vod_asset.ref_category_id=vod_category.category_id " 
        + "INNER JOIN vod_service ON vod_category.service_id=vod_service.service_id "
        + "WHERE (rental.paid IS NOT NULL AND rental.pid IS NOT NULL) AND (rental.expires>? OR rental.expires IS NULL OR rental.expires='') AND " +
        "vod_asset.license_end>=? AND (vod_service.type<>2 OR vod_service.cmm_service_code IN (SELECT service_code from rental_subscription))" + 
        ORDER_BY_ASSETS_FOR_CATEGORY;
    
    /**
     * ${assetIds} is plain text, not a parameter. The caller must replace it with an id list
     * before the statement is prepared, which leaves one ? for the license bound.
     */
    public static final String  QUERY_ASSETS_FOR_IDS = 
        "SELECT " + COLS_ASSET_DETAILS + "," + COLS_RENTAL_DETAILS +
        " FROM vod_asset LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) "+
        "OR (vod_asset.asset_id=rental.asset_id) WHERE vod_asset.asset_id IN (${assetIds}) AND " +
        CONDITIONS_ASSETS_FOR_CATEGORY_BASE + ORDER_BY_ASSETS_FOR_CATEGORY;
    
    /**
     * Has no WHERE clause, because convertVirtualAssetQuery always appends one.
     */
    public static final String  QUERY_ASSETS_FOR_CATEGORY_BASE = 
        "SELECT " + COLS_ASSET_DETAILS + "," + COLS_RENTAL_DETAILS +
        " FROM vod_asset LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) "+
        "OR (vod_asset.asset_id=rental.asset_id)";
    
    // Builds an asset query from a category's query: keeps its WHERE part, adds the license check and a default order
    public static String convertVirtualAssetQuery(String query) {
        // Null input returns null rather than an unfiltered base query.
        if (query == null)
            return null;
        StringBuilder builder = new StringBuilder(QUERY_ASSETS_FOR_CATEGORY_BASE);
        // Locale.US makes the keyword search independent of the default locale. The indices found
        // here are then used to cut the original query, so its case is preserved.
        String upper = query.toUpperCase(Locale.US);
        // Both indexOf calls find the first occurrence anywhere in the text. Only the part after
        // WHERE is reused, and the caller's select list and FROM are discarded.
        int whereIndex = upper.indexOf("WHERE");
        int orderByIndex = upper.indexOf("ORDER BY");
        
        if (whereIndex >= 0) {
            // The condition ends at ORDER BY when that comes after WHERE, otherwise at the end of
            // the string. Example: "SELECT * FROM x WHERE genres LIKE '%a%' ORDER BY year" yields
            // " WHERE ( genres LIKE '%a%' ) AND vod_asset.license_end>=? ORDER BY year".
            int whereEnd = (orderByIndex > whereIndex) ? orderByIndex : query.length();
            // The parentheses stop an OR in the copied condition from binding around the license
            // check. Without them, "a OR b AND license" would filter only b.
            builder.append(" WHERE (");
            builder.append(query.substring(whereIndex + "WHERE".length(), whereEnd));
            builder.append(") AND ");
            builder.append(CONDITIONS_ASSETS_FOR_CATEGORY_BASE);
            // The tail from ORDER BY onward is copied verbatim after the license condition, so the
            // caller's own ordering is kept.
            if (whereEnd < query.length()) {
                builder.append(" ");
                builder.append(query.substring(whereEnd));
            }
        }
        else {
            // Without a WHERE clause only the license filter applies, so every licensed asset
            // matches.
            builder.append(" WHERE ");
            builder.append(CONDITIONS_ASSETS_FOR_CATEGORY_BASE);
        }
        
        // Title order is added only when the input contained no ORDER BY. The result's ?
        // parameters are those in the copied condition, followed by the license bound.
        if (orderByIndex == -1) {
            builder.append(ORDER_BY_ASSETS_FOR_CATEGORY);
        }
        return builder.toString();
    }
}
