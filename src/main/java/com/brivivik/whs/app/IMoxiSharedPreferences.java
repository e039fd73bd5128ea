/*
 * Extends the platform SharedPreferences with the app's preference keys, resource-based typed
 * readers, positional array lookups with defaults, single-call writers and storage for default DVR
 * series options.
 */
package com.brivivik.whs.app;

import android.content.SharedPreferences;

import com.brivivik.whs.model.dvr.recordings.DVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;

public interface IMoxiSharedPreferences extends SharedPreferences {

  /**
   * One key for each station category in the visible-stations settings.
   */
  public static final String PREF_VISIBLE_STATIONS_TYPE_LOCAL_ACCESS = "visible_stations_type_local_access";
  public static final String PREF_VISIBLE_STATIONS_TYPE_GOVERNMENT_ACCESS = "visible_stations_type_government_access";
  public static final String PREF_VISIBLE_STATIONS_TYPE_EDUCATIONAL_ACCESS = "visible_stations_type_educational_access";
  public static final String PREF_VISIBLE_STATIONS_TYPE_VOD = "visible_stations_type_vod";
  public static final String PREF_VISIBLE_STATIONS_TYPE_PPV = "visible_stations_type_ppv";
  public static final String PREF_VISIBLE_STATIONS_TYPE_MUSIC = "visible_stations_type_music";

  public static final String PREF_SERIES_REC_OVERLAY_PHONE_IS_FILTERED_BY_TITLE = "key_series_rec_overlay_is_filtered_by_title";
  public static final String PREF_SERIES_REC_OVERLAY_PHONE_SORT_ASC = "key_series_rec_overlay_sort_asc";
  public static final String PREF_SERIES_REC_OVERLAY_LAST_SORT_ID = "key_series_rec_overlay_last_sort_type";
  public static final String PREF_SERIES_REC_OVERLAY_LAST_SEARCH_ID = "key_series_rec_overlay_last_search_type";
  public static final String PREF_SERIES_REC_OVERLAY_LAST_SORT_ASC_BOOL = "key_series_rec_overlay_last_sort_asc";
  /**
   * Device and account keys; LoginActivity reads PREF_MSO and treats a missing or empty value as
   * permission to use its developer login toggle.
   */
  public static final String PREF_UUID = "device_uuid";
  public static final String PREF_ENVIRONMENT = "default_environment";
  public static final String PREF_MSO = "default_mso";
  public static final String PREF_ENVIRONMENTS = "environments";


  boolean isDevelopment();
  boolean isPlayerEnabled();
  boolean showDevelopmentFeatures();

  String buildVersionText();
  String versionText();

  int getIntResId(String resourceName, int defaultValueId);
  float getFloatResId(String resourceName, int defaultValueId);
  long getLongResId(String resourceName, int defaultValueId);
  boolean getBooleanResId(String resourceName, int defaultValueId);
  String getStringResId(String resourceName,
                        int defaultValueResourceId);
  String[] getStringArray(String key,
                                 String[] defaultValue);

  /**
   * The same positional lookups as IMoxiResources, each with an extra default argument.
   */
  int getArrayInteger( String[] values, int valueIndex, String key, int defaultValue );
  boolean getArrayBool( String[] values, int valueIndex, String key, boolean defaultValue );
  String getArrayString( String[] values, int valueIndex, String key, String defaultValue );
  /**
   * The argument order differs from IMoxiResources.getArrayStrings: the default comes before the
   * key, and it is a single String even though an array is returned.
   */
  String[] getArrayStrings( String[] values, String defaultValue, String key );
  String getArrayKey( String[] values, int valueIndex, String key );

  /**
   * Writers that return a boolean result directly; DreamGalleryBaseActivity stores the active tab
   * through putString, while LoginActivity writes through edit() and apply() instead.
   */
  boolean putString(String key, String value);
  boolean putBoolean( String key, boolean val );
  boolean putInt( String key, int val );
  boolean putFloat( String key, float val );
  boolean putLong( String key, long val );
  boolean remove( String key );


  /**
   * The setter takes the concrete DVRSeriesOptions, while the getter returns the IDVRSeriesOptions
   * interface.
   */
  void setDefaultOptions( DVRSeriesOptions defaults );
  IDVRSeriesOptions getDefaultOptions();
}
