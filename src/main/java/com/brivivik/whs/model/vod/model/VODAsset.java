/*
 * Represents one video-on-demand asset read from a SQLite row of vod_asset left-joined with
 * rental, and exposes it through the program and showing interfaces used by guide code. Most
 * guide-only members of those interfaces return fixed empty values. Instances come from
 * assetFromCursor, which either reuses a VODManager-cached instance for the same asset_id or
 * builds a new one; the constructor registers a broadcast receiver, then bind copies every column
 * into fields. When a "vod_asset_change" or "vod_bookmark_change" notification names this asset,
 * or names none, the receiver runs an AsyncTask that re-queries the row off the main thread,
 * rebinds it on the main thread and broadcasts a matching update notification. Resources and
 * cast/crew load lazily from VODManager, and close must be called to unregister the receiver and
 * cancel a pending reload.
 */
package com.brivivik.whs.model.vod.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.guide.epg.model.IProgram;
import com.brivivik.whs.model.guide.epg.model.ISeries;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.protocols.ICastCrewBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.guide.protocols.ProgramBase;
import com.brivivik.whs.model.vod.IVODManager;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class VODAsset implements IVODAsset {
    private static final String TAG = "VODAsset";
    /**
     * Column aliases that bind reads by name; the SELECT in AssetUpdateTask produces exactly these
     * aliases, so renaming one here requires renaming it in that query as well.
     */
    public static final String DB_ALIAS_ASSET_ID = "asset_id";
    public static final String DB_ALIAS_ASSET_PAID = "asset_provider_asset_id";
    public static final String DB_ALIAS_ASSET_PID = "asset_provider_id";
    public static final String DB_ALIAS_ASSET_TITLE = "asset_title";
    public static final String DB_ALIAS_ASSET_IMAGE_ID = "asset_image_id";
    public static final String DB_ALIAS_ASSET_DESCRIPTION = "asset_description";
    public static final String DB_ALIAS_ASSET_MOVIE_RATING = "asset_movie_rating";
    public static final String DB_ALIAS_ASSET_MOVIE_RATING_SYSTEM = "asset_movie_rating_system";
    public static final String DB_ALIAS_ASSET_TV_RATING = "asset_tv_rating";
    public static final String DB_ALIAS_ASSET_TV_RATING_SYSTEM = "asset_tv_rating_system";
    public static final String DB_ALIAS_ASSET_CLOSED_CAPTIONING = "asset_closed_captioning";
    public static final String DB_ALIAS_ASSET_RUN_TIME = "asset_run_time";
    public static final String DB_ALIAS_ASSET_YEAR = "asset_year";
    public static final String DB_ALIAS_ASSET_LICENSE_START = "asset_license_start";
    public static final String DB_ALIAS_ASSET_LICENSE_END = "asset_license_end";
    public static final String DB_ALIAS_ASSET_DISP_NEW = "asset_disp_new";
    public static final String DB_ALIAS_ASSET_DISP_LAST_CHANCE = "asset_disp_last_chance";
    public static final String DB_ALIAS_ASSET_MOVIE_ID = "asset_movie_id";
    public static final String DB_ALIAS_ASSET_PREVIEW_ID = "asset_preview_id";
    public static final String DB_ALIAS_ASSET_COLLLECTION_ID = "asset_collection_id";
    public static final String DB_ALIAS_ASSET_HAS_HD = "asset_has_hd";
    public static final String DB_ALIAS_ASSET_NPID = "asset_npid";
    public static final String DB_ALIAS_ASSET_PROVIDER = "asset_provider";
    public static final String DB_ALIAS_ASSET_SUSPENDABLE = "asset_suspendable";
    public static final String DB_ALIAS_ASSET_LANGUAGES = "asset_languages";
    public static final String DB_ALIAS_ASSET_SUBTITLES = "asset_subtitles";
    public static final String DB_ALIAS_ASSET_RENTAL_PERIOD = "asset_rental_period";
    public static final String DB_ALIAS_ASSET_PRICE = "asset_price";
    public static final String DB_ALIAS_ASSET_EPISODE_ID = "asset_episode_id";
    public static final String DB_ALIAS_ASSET_EPISODE_NUMBER = "asset_episode_number";
    public static final String DB_ALIAS_ASSET_EPISODE_TITLE = "asset_episode_title";
    public static final String DB_ALIAS_ASSET_SERIES_ID = "asset_series_id";
    public static final String DB_ALIAS_ASSET_SEASON_NUMBER = "asset_season_number";
    public static final String DB_ALIAS_ASSET_PROGRAM_ID = "asset_program_id";
    public static final String DB_ALIAS_ASSET_SERVICE_ID = "asset_service_id";
    public static final String DB_ALIAS_ASSET_REF_CATEGORY_ID = "asset_ref_category_id";
    public static final String DB_ALIAS_ASSET_GENRES = "asset_genres";

    /**
     * Maps the numeric genre ids stored as comma-separated text in the genres column to display
     * names; bind drops any id not present here, and getGenreIdForGenre searches it in reverse.
     */
    private static Map<String, String> s_genresMapping = new HashMap<String, String>();
    static {
        s_genresMapping.put("0", "Unknown");
        s_genresMapping.put("1", "Action and Adventure");
        s_genresMapping.put("6", "Arts");
        s_genresMapping.put("16", "Living");
        s_genresMapping.put("38", "Children");
        s_genresMapping.put("45", "Comedy");
        s_genresMapping.put("53", "Documentary");
        s_genresMapping.put("60", "Drama");
        s_genresMapping.put("74", "Educational");
        s_genresMapping.put("86", "Movies");
        s_genresMapping.put("103", "News and Business");
        s_genresMapping.put("111", "Reality");
        s_genresMapping.put("117", "Sports");
        s_genresMapping.put("149", "Talk Show");
    }

    /**
     * Per-year cache of the millisecond value computed for January 1 of that year, keyed by the
     * year itself; created lazily on the first call to getYearTimeInterval.
     */
    private static SparseArray<Long> s_yearEpochCache;

    private String _identity;
    private String _PAID;
    private String _PID;
    private String _title;
    private String _imageId;
    private String _description;
    /**
     * Rating codes and rating systems are kept as the raw integers from the row; their
     * interpretation is left to callers such as the parental controls lookup.
     */
    private int _mpaaRating;
    private int _movieRatingSystem;
    private int _tvRating;
    private int _tvRatingSystem;
    private boolean _closedCaptioning;
    /**
     * Both run time fields come from the same asset_run_time column, one read as an integer and
     * one as the raw text.
     */
    private int _runTimeInt;
    private String _runTime;
    private int _year;
    /**
     * License start and end are compared against the current time divided by 1000, so they hold
     * seconds since the epoch.
     */
    private int _licenseStart;
    private int _licenseEnd;
    private boolean _dispNew;
    private boolean _dispLastChance;
    private String _movieId;
    private String _previewId;
    private String _collectionId;
    private boolean _hasHd;
    private String _NPID;
    private String _provider;
    private boolean _suspendable;
    private String _languages;
    private String _subtitles;
    /**
     * Rental period is subtracted from license end and compared against seconds remaining, so it
     * is a span in seconds.
     */
    private int _rentalPeriod;
    private int _price;

    private String _episodeId;
    private String _episodeNumber;
    private String _episodeTitle;
    private int _seriesId;
    private int _seasonNumber;
    private int _programId;
    private int _serviceId;
    /**
     * Resolved by id through VODManager during bind; null when the manager has no category for
     * that id, which also leaves the asset neither subscribable nor subscribed.
     */
    private IVODCategory _refCategory;
    /**
     * Lazily filled by getResources and then kept for the lifetime of the instance; a rebind does
     * not reset it.
     */
    private List<VODResource> _resources;
    private ICastCrewBase _castCrew;
    private boolean _subscribable;
    private boolean _subscribed;

    /**
     * Rental state comes from the joined rental columns and is refreshed each time bind runs.
     */
    private boolean _rented;
    private Calendar _rentalExpiry;
    private int _rentalPosition;
    /**
     * At most one reload is tracked at a time; the receiver cancels the current one before
     * starting another, and onPostExecute clears this field when the reload finishes.
     */
    private AssetUpdateTask _assetUpdateTask;
    private AssetBroadcastReceiver _broadcastReceiver;

    private String _sortableTitle;
    private String _searchableTitle;
    private String _searchableDescription;
    /**
     * Millisecond value derived from the release year by getYearTimeInterval, so assets can be
     * ordered by time alongside guide showings.
     */
    private long _startTimeInterval;
    private List<String> _genres;
    private String _sortableEpisodeTitle;
    private String _searchableEpisodeTitle;
    private String _recommendationId;

    /**
     * Looks up the cache by the row's asset_id and, on a hit, returns the cached instance without
     * rebinding it from this cursor, so a stale cached copy keeps its old values. On a miss, a new
     * asset is bound from the cursor and added to the cache. With a null manager no cache is
     * consulted and a fresh uncached asset is returned every time.
     */
    public static VODAsset assetFromCursor(Cursor cursor, IVODManager vodManager) {
        VODAsset asset = null;
        String assetId;

        if (vodManager != null) {
            assetId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_ID));
            asset = vodManager.checkCacheForAssetId(assetId);
        }

        if (asset == null) {
            asset = new VODAsset(cursor);
            if (vodManager != null) {
                vodManager.addAssetToCache(asset);
            }
        }

        return asset;
    }

    /**
     * On the first call, fills the cache for every year from 1970 through the current year; any
     * other year, for example 1965 or a year of 0 from an empty column, is computed once on demand
     * and stored. Each value is taken from a GregorianCalendar built for January 1 with its zone
     * set to GMT.
     */
    private static long getYearTimeInterval(int year) {
        if (s_yearEpochCache == null) {
            s_yearEpochCache = new SparseArray<>(50);
            Calendar end = new GregorianCalendar();
            for (int i = 1970; i < end.get(Calendar.YEAR) + 1; ++i) {
                Calendar c = new GregorianCalendar(i, 0, 1);
                c.setTimeZone(TimeZone.getTimeZone("GMT"));
                s_yearEpochCache.put(i, c.getTimeInMillis());
            }
        }

        // SparseArray.get returns null for a missing key, which is what routes years outside the
        // prefilled range into the on-demand branch.
        Long i = s_yearEpochCache.get(year);
        if (i == null) {
            Calendar c = new GregorianCalendar(year, 0, 1);
            c.setTimeZone(TimeZone.getTimeZone("GMT"));
            s_yearEpochCache.put(year, c.getTimeInMillis());
            i = s_yearEpochCache.get(year);
        }

        return i;
    }

    // ==========================================================
    // SQLite support
    // ==========================================================

    public VODAsset(Cursor cursor) {
        // Chaining to the private constructor registers the broadcast receiver before any field is
        // bound.
        this();

        // bind
        bind(cursor);
    }

    @Override
    public void bind(Cursor cursor) {
        _identity = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_ID));
        _PAID = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_PAID));
        _PID = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_PID));
        _title = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_TITLE));
        _imageId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_IMAGE_ID));
        _description = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_DESCRIPTION));
        _mpaaRating = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_MOVIE_RATING));
        _movieRatingSystem = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_MOVIE_RATING_SYSTEM));
        _tvRating = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_TV_RATING));
        _tvRatingSystem = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_TV_RATING_SYSTEM));
        _closedCaptioning = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_CLOSED_CAPTIONING)) != 0;
        _runTimeInt = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_RUN_TIME));
        _runTime = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_RUN_TIME));
        _year = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_YEAR));
        _licenseStart = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_LICENSE_START));
        _licenseEnd = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_LICENSE_END));
        _dispNew = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_DISP_NEW)) != 0;
        _dispLastChance = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_DISP_LAST_CHANCE)) != 0;
        _movieId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_MOVIE_ID));
        _previewId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_PREVIEW_ID));
        _collectionId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_COLLLECTION_ID));
        _hasHd = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_HAS_HD)) != 0;
        _NPID = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_NPID));
        _provider = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_PROVIDER));
        _suspendable = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_SUSPENDABLE)) != 0;
        _languages = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_LANGUAGES));
        _subtitles = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_SUBTITLES));
        _rentalPeriod = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_RENTAL_PERIOD));
        _price = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_PRICE));

        _episodeId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_EPISODE_ID));
        _episodeNumber = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_EPISODE_NUMBER));
        _episodeTitle = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_EPISODE_TITLE));
        _seriesId = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_SERIES_ID));
        _seasonNumber = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_SEASON_NUMBER));
        _programId = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_PROGRAM_ID));
        _serviceId = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_SERVICE_ID));
        String refCategoryId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_REF_CATEGORY_ID));
        _refCategory = VODManager.getInstance().getCategory(refCategoryId);
        // Both flags are reset first so a rebind after a category or subscription change cannot
        // leave a stale true value behind.
        _subscribable = _subscribed = false;
        if (_refCategory != null) {
            // Only an SVOD service makes the asset subscribable; it counts as subscribed when the
            // service code appears in the manager's subscription list, and a null list means not
            // subscribed.
            if (_refCategory.getService().getType() == IVODService.EVODServiceType.VOD_SERVICE_TYPE_SVOD) {
                _subscribable = true;

                List<String> subscriptions = VODManager.getInstance().getSubscriptions();
                if (subscriptions != null) {
                    if (subscriptions.contains(_refCategory.getService().getCode())) {
                        _subscribed = true;
                    }
                }
            }
        }

        // Turns the comma-separated id list into display names, skipping empty pieces and unknown
        // ids; for example "45,999,,60" becomes ["Comedy", "Drama"], while "0" is kept as
        // "Unknown".
        List<String> genresMapped = new ArrayList<>();
        String genresIds = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_GENRES));
        if (genresIds != null) {
            String[] genreIds = genresIds.split(",");
            for (String genreId : genreIds) {
                if (!TextUtils.isEmpty(genreId)) {
                    String genreMapped = s_genresMapping.get(genreId);
                    if (!TextUtils.isEmpty(genreMapped)) {
                        genresMapped.add(genreMapped);
                    }
                }
            }
        }
        _genres = genresMapped;

        // Sortable titles have leading articles removed by StringFormatters, while searchable
        // copies keep the text exactly as stored.
        _sortableTitle = StringFormatters.stripArticles(_title);
        _sortableEpisodeTitle = StringFormatters.stripArticles(_episodeTitle);
        _searchableTitle = _title;
        _searchableEpisodeTitle = _episodeTitle;
        _searchableDescription = _description;

        String rentalProviderId = cursor.getString(cursor.getColumnIndex("rental_provider_id"));
        String rentalProviderAssetId = cursor.getString(cursor.getColumnIndex("rental_provider_asset_id"));
        // The rental table is left-outer-joined, so both rental key columns are null when no
        // rental row matched; the asset is treated as rented only when both are present.
        _rented = (rentalProviderId != null && rentalProviderAssetId != null);
        String rentalExpiry = null;
        _rentalExpiry = null;
        rentalExpiry = cursor.getString(cursor.getColumnIndex("rental_expiry"));
        // The expiry text is parsed with the portal date format; a missing value or a
        // ParseException leaves _rentalExpiry null rather than failing the bind.
        if (rentalExpiry != null) {
            SimpleDateFormat sdf = VODManager.getPortalDateFormatter();
            try {
                Date d = sdf.parse(rentalExpiry);
                if (d != null) {
                    _rentalExpiry = GregorianCalendar.getInstance();
                    _rentalExpiry.setTime(d);
                }
            } catch (ParseException ignored) {
            }
        }
        _rentalPosition = cursor.getInt(cursor.getColumnIndex("rental_position"));
        _startTimeInterval = getYearTimeInterval(_year);
    }

    // ==========================================================
    // IVODAsset
    // ==========================================================

    private VODAsset() {
        // Each instance listens for both change actions from construction until close is called,
        // so an asset that is never closed keeps receiving notifications.
        IntentFilter filter = new IntentFilter("vod_asset_change");
        filter.addAction("vod_bookmark_change");
        _broadcastReceiver = new AssetBroadcastReceiver();
        BaseApplication.registerNotificationReceiver(_broadcastReceiver, filter);
    }

    @Override
    public void close() {
        // Unregisters first so no new reload can be started, then cancels any reload in flight so
        // it will not rebind this instance.
        BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
        if (_assetUpdateTask != null) {
            _assetUpdateTask.cancel(true);
            _assetUpdateTask = null;
        }
    }

    @Override
    public String getPAID() {
        return _PAID;
    }

    @Override
    public String getPID() {
        return _PID;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public void setTitle(String title) {
       _title =  title;
    }

    @Override
    public String getImageId() {
        return _imageId;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public void setDescription(String description) {
        _description = description;
    }

    @Override
    public int getMpaaRating() {
        return _mpaaRating;
    }

    @Override
    public int getMovieRatingSystem() {
        return _movieRatingSystem;
    }

    @Override
    public int getTvRating() {
        return _tvRating;
    }

    @Override
    public void setTvRating(int tvRating) {
        _tvRating =  tvRating;
    }

    @Override
    public int getTvRatingSystem() {
        return _tvRatingSystem;
    }

    @Override
    public boolean isClosedCaptioning() {
        return _closedCaptioning;
    }

    @Override
    public int getRunTimeInt() {
        return _runTimeInt;
    }

    @Override
    public String getRunTime() {
        return _runTime;
    }

    @Override
    public int getYear() {
        return _year;
    }

    @Override
    public int getLicenseStart() {
        return _licenseStart;
    }

    @Override
    public int getLicenseEnd() {
        return _licenseEnd;
    }

    @Override
    public boolean isDispNew() {
        return _dispNew;
    }

    @Override
    public boolean isDispLastChance() {
        return _dispLastChance;
    }

    @Override
    public String getMovieId() {
        return _movieId;
    }

    @Override
    public String getPreviewId() {
        return _previewId;
    }

    @Override
    public String getCollectionId() {
        return _collectionId;
    }

    @Override
    public boolean hasHd() {
        return _hasHd;
    }

    @Override
    public String getNPID() {
        return _NPID;
    }

    @Override
    public String getProvider() {
        return _provider;
    }

    @Override
    public boolean isSuspendable() {
        return _suspendable;
    }

    @Override
    public String getLanguages() {
        return _languages;
    }

    @Override
    public String getSubtitles() {
        return _subtitles;
    }

    @Override
    public int getRentalPeriod() {
        return _rentalPeriod;
    }

    @Override
    public int getPrice() {
        return _price;
    }

    @Override
    public String getEpisodeId() {
        return _episodeId;
    }

    @Override
    public String getEpisodeTitle() {
        return _episodeTitle;
    }

    @Override
    public void setEpisodeTitle(String episodeTitle) {
        _episodeTitle = episodeTitle;
    }

    @Override
    public String getEpisodeNumber() {
        return _episodeNumber;
    }

    @Override
    public void setEpisodeNumber(String episodeNumber) {
        _episodeNumber = episodeNumber;
    }

    @Override
    public int getSeriesId() {
        return _seriesId;
    }

    @Override
    public void setSeasonNumber(int seasonNumber) {
        _seasonNumber = seasonNumber;
    }

    @Override
    public int getSeasonNumber() {
        return _seasonNumber;
    }

    @Override
    public int getProgramId() {
        return _programId;
    }

    @Override
    public int getServiceId() {
        return _serviceId;
    }

    @Override
    public IVODCategory getRefCategory() {
        return _refCategory;
    }

    @Override
    public List<VODResource> getResources() {
        if (_resources == null) {
            _resources = VODManager.getInstance().getAssetResources(this);
        }
        return _resources;
    }

    @Override
    public boolean isSubscribable() {
        return _subscribable;
    }

    @Override
    public boolean isSubscribed() {
        return _subscribed;
    }

    @Override
    public boolean isLicensedForPurchase() {
        boolean licensed = false;

        MoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
        if (!preferences.getBoolean("mobile_vod_allow_last_minute_purchase", false)) {
            long currentTimeInterval = Calendar.getInstance().getTimeInMillis() / 1000;
            // Both bounds are strict, so at exactly the start second the asset is not yet
            // purchasable.
            if (currentTimeInterval > _licenseStart) {
                licensed = (currentTimeInterval < (_licenseEnd - _rentalPeriod));
            }
        } else {
            licensed = isLicensed();
        }

        return licensed;
    }

    /**
     * Playable when rented, when subscribed, or when the asset belongs to a non-SVOD category and
     * costs nothing; a null category therefore requires a rental or subscription.
     */
    public boolean isPlayable() {
        return isRented() || isSubscribed()
                || ((getRefCategory() != null)
                // if there's a ref category and
                && (getRefCategory().getServiceType() != IVODService.EVODServiceType.VOD_SERVICE_TYPE_SVOD)
                // service is not SVOD and
                && (getPrice() == 0));
    }

    @Override
    public boolean hasPreview() {
        boolean hasPreview = false;
        List<VODResource> vodResources = getResources();
        for (VODResource resource : vodResources) {
            if (resource.getType() == IVODResource.EVODResourceType.VOD_RESOURCE_PREVIEW) {
                hasPreview = true;
                break;
            }
        }

        return hasPreview;
    }

    @Override
    public boolean isPurchaseInProgress() {
        return VODManager.getInstance().isVodAssetPurchaseInProgress(this);
    }

    @Override
    public int getRentalDuration() {
        long timeToExpire = _licenseEnd - (GregorianCalendar.getInstance().getTimeInMillis() / 1000);
        timeToExpire = (timeToExpire > _rentalPeriod ? _rentalPeriod : timeToExpire);
        return (int) timeToExpire;
    }

    @Override
    public boolean isVisible() {
        return isLicensed();
    }

    @Override
    public String getIdentity() {
        return _identity;
    }

    @Override
    public boolean isRented() {
        return _rented;
    }

    @Override
    public Calendar getRentalExpiry() {
        return _rentalExpiry;
    }

    @Override
    public int getRentalPosition() {
        return _rentalPosition;
    }

    @Override
    public String getSortableTitle() {
        return _sortableTitle;
    }

    @Override
    public String getSearchableTitle() {
        return _searchableTitle;
    }

    @Override
    public String getSearchableEpisodeTitle() {
        return _searchableEpisodeTitle;
    }

    @Override
    public String getSortableEpisodeTitle() {
        return _sortableEpisodeTitle;
    }

    @Override
    public IProgramBase.EProgrammingType getType() {
        return IProgramBase.EProgrammingType.PROGRAMMINGTYPE_MOVIE;
    }

    @Override
    public ParentalControls.EPCLockType getLockType() {
        return ParentalControls.getInstance().lockTypeForVODAsset(this);
    }

    @Override
    public long getDuration() {
        return getRunTimeInt();
    }

    @Override
    public int compare(IShowingBase other) {
        return 0;
    }

    @Override
    public int compareTitle(IProgramBase other) {
        return ProgramBase.compareTitle(this, other);
    }

    @Override
    public int compareEpisodeTitle(IProgramBase other) {
        return ProgramBase.compareEpisodeTitle(this, other);
    }

    @Override
    public int compareTime(IShowingBase other) {
        return 0;
    }

    @Override
    public int compareStationChannel(IShowingBase other) {
        return 0;
    }

    @Override
    public int compareStationChannelByName(IShowingBase other) {
        return 0;
    }

    @Override
    public String getDrmType() {
        return null;
    }

    @Override
    public IProgramBase getProgram() {
        return this;
    }

    @Override
    public List<String> getCategories() {
        return null;
    }

    @Override
    public Calendar getStartDate() {
        return null;
    }

    @Override
    public void setStartDate(Calendar startDate) {

    }

    @Override
    public void setOriginalAirDate(Calendar originalAirDate) {

    }

    @Override
    public Calendar getPurchaseCutoff() {
        return null;
    }

    @Override
    public String getTmsid() {
        return _identity;
    }

    @Override
    public int getPremiere() {
        return 0;
    }

    @Override
    public long getStartTimeInterval() {
        return _startTimeInterval;
    }

    @Override
    public String getSearchableDescription() {
        return _searchableDescription;
    }

    @Override
    public int getReleaseYear() {
        return _year;
    }

    @Override
    public void setReleaseYear(int year) {
        _year = year;
    }

    @Override
    public List<String> getGenres() {
        return _genres;
    }

    @Override
    public String getRecommendationId() {
        return _recommendationId;
    }

    @Override
    public String getStreamUrl() {
        return null;
    }

    @Override
    public boolean isFinalVersion() {
        return true;
    }

    @Override
    public ICastCrewBase getCastCrew() {
        if (_castCrew == null) {
            _castCrew = VODManager.getInstance().getAssetCastCrew(this);
        }
        return _castCrew;
    }

    @Override
    public boolean isImpulse() {
        return false;
    }

    @Override
    public IStationBase getStation() {
        return null;
    }

    @Override
    public long getEndTimeInterval() {
        return 0;
    }

    @Override
    public Calendar getEndDate() {
        return null;
    }

    @Override
    public Calendar getOriginalAirDate() {
        return null;
    }

    @Override
    public IShowingBase.ESuitabilityFlags getSuitabilityFlags() {
        return null;
    }

    @Override
    public IShowingBase.EScheduleFlags getScheduleFlags() {
        return null;
    }

    @Override
    public Integer getGeoRestrictions() {
        return null;
    }

    @Override
    public IShowingBase.ECaptionFlags getCaptionFlags() {
        return null;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public boolean isHD() {
        return _hasHd;
    }

    @Override
    public int getStarRating() {
        return 0;
    }

    @Override
    public IProgram.SAdvisoryFlags getAdvisories() {
        return null;
    }

    @Override
    public String getCountries() {
        return null;
    }

    @Override
    public boolean isEpisode() {
        return false;
    }

    @Override
    public String getAltEpisodeNumber() {
        return null;
    }

    @Override
    public List<? extends IShowingBase> getShowingsInBlock() {
        return null;
    }

    @Override
    public List<IShowing> getShowings() {
        return null;
    }

    @Override
    public int getShowingsCount() {
        return 0;
    }

    @Override
    public String getSeriesID() {
        return null;
    }

    @Override
    public String getPrimaryCategory() {
        return null;
    }

    @Override
    public boolean updateRentalBookmark() {
        return VODManager.getInstance().updateBookmarkVodRentalInfo(this);
    }

    @Override
    public VODShowing getMovieShowing() {
        VODShowing showing = null;
        List<VODResource> resources = getResources();
        for (VODResource resource : resources) {
            if (resource.getType() == IVODResource.EVODResourceType.VOD_RESOURCE_MOVIE) {
                VODShowing testShowing = new VODShowing(this, resource);
                if (testShowing.isStreamable()) {
                    showing = testShowing;
                    break;
                } else if (showing == null) {
                    showing = testShowing;
                }
            }
        }
        return showing;
    }

    @Override
    public VODShowing getPreviewShowing() {
        VODShowing showing = null;
        List<VODResource> resources = getResources();
        for (VODResource resource : resources) {
            if (resource.getType() == IVODResource.EVODResourceType.VOD_RESOURCE_PREVIEW) {
                VODShowing testShowing = new VODShowing(this, resource);
                if (testShowing.isStreamable()) {
                    showing = testShowing;
                    break;
                } else if (showing == null) {
                    showing = testShowing;
                }
            }
        }
        return showing;
    }

    @Override
    public boolean isStreamable() {
        if (isEntitled() && (getMovieShowing() != null)) {
            return getMovieShowing().isStreamable();
        }

        return false;
    }

    @Override
    public boolean isEntitled() {
        boolean entitled = false;
        MoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
        if (preferences.getBoolean("mobile_stream_android", false)) {
            if (preferences.getBoolean("mobile_stream_vod", false)) {
                entitled = true;
            }
        }
        return entitled;
    }

    @Override
    public boolean isLicensed() {
        boolean licensed = false;
        long currentTimeInterval = Calendar.getInstance().getTimeInMillis() / 1000;
        if (currentTimeInterval > _licenseStart) {
            licensed = (currentTimeInterval < _licenseEnd);
        }
        return licensed;
    }

    @Override
    public boolean onAnyStation(Set<IStationBase> stations) {
        return false;
    }

    @Override
    public boolean onAirBetween(Calendar startTime, Calendar endTime) {
        return false;
    }

    @Override
    public int onAirAt(Calendar now, IDVRRecordingOptions options) {
        return 0;
    }

    @Override
    public void setProgram(IProgramBase program) {
    }

    @Override
    public void setStation(IStationBase station) {
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public int getCost() {
        return 0;
    }

    @Override
    public ISeries getSeries() {
        return null;
    }

    @Override
    public List<IStationChannel> getStations() {
        return null;
    }

    @Override
    public List<IStationChannel> getVisibleStations() {
        return null;
    }

    @Override
    public void setEndDate(Calendar endDate) {

    }

    @Override
    public void setFinalVersion(boolean finalVersion) {
    }

    @Override
    public boolean matchCategory(String searchCategory) {
        return false;
    }

    @Override
    public String getPlatforms() {
        return null;
    }

    @Override
    public boolean hasRecordings() {
        return false;
    }

    @Override
    public boolean hasStreamingService() {
        return false;
    }

    @Override
    public boolean isRepeat() {
        return false;
    }

    @Override
    public boolean isSeriesTemplate() {
        return false;
    }

    @Override
    public IDVRRecording.DVRShowingStatus getShowingStatus() {
        return null;
    }

    @Override
    public IStreamingService getStreamingService() {
        return null;
    }

    @Override
    public boolean isLocationValid() {
        return false;
    }

    @Override
    public boolean isPlatformSupported() {
        return false;
    }

    @Override
    public boolean isRecordable() {
        return false;
    }

    @Override
    public boolean hasDrmTypeValidation() {
        return false;
    }

    @Override
    public int getPpvBlock() {
        return 0;
    }

    @Override
    public void setPremiere(int premiere) {

    }

    @Override
    public boolean isPPV() {
        return false;
    }

    @Override
    public String upsertDB(ISQLiteManager manager) {
        return null;
    }

    // ==========================================================
    // Genre info
    // ==========================================================

    public static String getGenreIdForGenre(String genre) {
        String genreId = null;
        genre = genre.replace("_", " ");

        Set<String> ids = s_genresMapping.keySet();
        for (String id : ids) {
            String value = s_genresMapping.get(id);
            if (genre.equalsIgnoreCase(value)) {
                genreId = id;
                break;
            }
        }

        return genreId;
    }

    // ==========================================================
    // Notification handler
    // ==========================================================

    private class AssetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String vodAssetId = intent.getStringExtra("vod_asset_id");
            Log.i(TAG, "VODAsset onRecieve " + action + ", id=" + vodAssetId + ", " + _identity);
            if (TextUtils.isEmpty(vodAssetId) || vodAssetId.contentEquals(_identity)) {
                // Any reload already running is cancelled so only the newest notification's reload
                // rebinds this instance.
                if (_assetUpdateTask != null) {
                    _assetUpdateTask.cancel(true);
                    _assetUpdateTask = null;
                }
                if (action.contentEquals("vod_asset_change")) {
                    // The second parameter is the action broadcast after the reload; its names
                    // differ from the two actions this receiver listens for, so the outgoing
                    // notification does not trigger another reload.
                    String[] params = new String[2];
                    params[0] = vodAssetId;
                    params[1] = "vod_asset_update";
                    _assetUpdateTask = new AssetUpdateTask();
                    _assetUpdateTask.execute(params);
                } else if (action.contentEquals("vod_bookmark_change")) {
                    String[] params = new String[2];
                    params[0] = vodAssetId;
                    params[1] = "vod_bookmark_update";
                    _assetUpdateTask = new AssetUpdateTask();
                    _assetUpdateTask.execute(params);
                }
            }
        }
    }

    /**
     * Reloads this asset's row in the background and rebinds it on the main thread; the two string
     * parameters are the asset id from the notification and the action to broadcast afterwards.
     */
    private class AssetUpdateTask extends AsyncTask<String, Void, Cursor> {
        private String _vodAssetId;
        private String _action;

        @Override
        protected Cursor doInBackground(String... params) {
            _vodAssetId = params[0];
            _action = params[1];
            Cursor cursor;

            // The query always uses this instance's own id, not the id from the notification. The
            // rental join matches either on the provider and provider-asset id pair or on the
            // asset id, and its aliases are the rental_* columns that bind reads.
            cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
                    "SELECT vod_asset.asset_id AS asset_id, " +
                            "vod_asset.adi_provider_asset_id AS asset_provider_asset_id, " +
                            "vod_asset.adi_provider_id AS asset_provider_id, " +
                            "vod_asset.title AS asset_title, " +
                            "vod_asset.image_id AS asset_image_id, " +
                            "vod_asset.description AS asset_description, " +
                            "vod_asset.movie_rating AS asset_movie_rating, " +
                            "vod_asset.movie_rating_system AS asset_movie_rating_system, " +
                            "vod_asset.tv_rating AS asset_tv_rating, " +
                            "vod_asset.tv_rating_system AS asset_tv_rating_system, " +
                            "vod_asset.closed_captioning AS asset_closed_captioning, " +
                            "vod_asset.run_time AS asset_run_time, " +
                            "vod_asset.year AS asset_year, " +
                            "vod_asset.license_start AS asset_license_start, " +
                            "vod_asset.license_end AS asset_license_end, " +
                            "vod_asset.disp_new AS asset_disp_new, " +
                            "vod_asset.disp_last_chance AS asset_disp_last_chance, " +
                            "vod_asset.cmm_movie_id AS asset_movie_id, " +
                            "vod_asset.cmm_preview_id AS asset_preview_id, " +
                            "vod_asset.cmm_collection_id AS asset_collection_id, " +
                            "vod_asset.has_hd AS asset_has_hd, " +
                            "vod_asset.cmm_npid AS asset_npid, " +
                            "vod_asset.cmm_provider AS asset_provider, " +
                            "vod_asset.seachange_suspendable AS asset_suspendable, " +
                            "vod_asset.languages AS asset_languages, " +
                            "vod_asset.subtitle_languages AS asset_subtitles, " +
                            "vod_asset.rental_period AS asset_rental_period, " +
                            "vod_asset.price AS asset_price, " +
                            "vod_asset.adi_episode_id AS asset_episode_id, " +
                            "vod_asset.episode_number AS asset_episode_number, " +
                            "vod_asset.episode_title AS asset_episode_title, " +
                            "vod_asset.series_id AS asset_series_id, " +
                            "vod_asset.season_number AS asset_season_number, " +
                            "vod_asset.program_id AS asset_program_id, " +
                            "vod_asset.service_id AS asset_service_id, " +
                            "vod_asset.ref_category_id AS asset_ref_category_id, " +
                            "vod_asset.genres AS asset_genres," +
                            "rental.asset_id AS rental_asset_id, " +
                            "rental.paid AS rental_provider_asset_id, " +
                            "rental.pid AS rental_provider_id, " +
                            "rental.expires AS rental_expiry, " +
                            "rental.position AS rental_position " +
                            "FROM vod_asset " +
                            "LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND " +
                            "vod_asset.adi_provider_asset_id=rental.paid)" +
                            " OR (vod_asset.asset_id=rental.asset_id)" +
                            " WHERE vod_asset.asset_id=?",
                           new String[] {_identity});
            if (cursor != null) {
                // only the first row is bound
                if (!cursor.moveToNext()) {
                    cursor.close();
                    cursor = null;
                }
            }

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // Once the task completes, its result cursor holds at most one positioned row, or is
            // null when the query returned nothing.
            super.onPostExecute(cursor);

            if (cursor != null) {
                // bind runs here on the main thread and overwrites every field it sets.
                VODAsset.this.bind(cursor);
                cursor.close();
            }

            // The update notification is sent even when no row was found, carrying the original
            // notification's id, which may be empty.
            Log.i(TAG, "VODAsset AssetUpdateTask sending " + _action);
            Intent notification = new Intent(_action);
            notification.putExtra("vod_asset_id", _vodAssetId);
            BaseApplication.sendNotification(notification);

            // Clearing the field lets close and the receiver see that no reload is pending.
            _assetUpdateTask = null;
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
