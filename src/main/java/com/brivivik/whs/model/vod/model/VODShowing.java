/*
 * Wraps one VOD asset together with one of its resources so that the pair can be used as a single
 * IVODAsset. Almost every call is forwarded to the asset. Platform support, location, geo
 * restrictions, countries, stream URL and DRM type come from the chosen resource instead.
 * isStreamable combines the subscription, entitlement, licence, platform, streaming-service and
 * location checks into one answer. The constructor keeps the resource only when the asset lists
 * it, and every resource-backed method relies on that having happened.
 */
package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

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
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.player.StreamingServiceManager;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class VODShowing implements IVODAsset {
    /**
     * The caller's asset object, not a copy. Every asset-level getter and setter below, as well as
     * close, acts on this same instance, so anything else holding it sees the same object.
     */
    private VODAsset _asset;
    /**
     * Stays null unless the constructor received a non-null asset whose resource list contains the
     * given resource. Every method that calls getResource() dereferences this field directly.
     */
    private VODResource _resource;

    public VODShowing(VODAsset asset, VODResource resource) {
        _asset = asset;

        // Membership is decided by the list's contains, which compares with equals. For example, a
        // resource taken from a different asset is rejected here and leaves _resource null, while
        // the asset is still stored.
        if (_asset != null && _asset.getResources().contains(resource)) {
            _resource = resource;
        }
    }

    /**
     * Returns the accepted resource, or null when the constructor rejected it.
     */
    public VODResource getResource() { return _resource; }

    /**
     * Rental expiry, position and rented state live on the asset, so two wrappers built on the
     * same asset with different resources report identical rental values.
     */
    public Calendar getRentalExpiry() {
        return _asset.getRentalExpiry();
    }

    public int getRentalPosition() {
        return _asset.getRentalPosition();
    }

    public boolean isRented() {
        return _asset.isRented();
    }

    public String getAltEpisodeNumber() {
        return _asset.getAltEpisodeNumber();
    }

    public IProgram.SAdvisoryFlags getAdvisories() {
        return _asset.getAdvisories();
    }

    public List<IShowing> getShowings() {
        return _asset.getShowings();
    }

    public ISeries getSeries() {
        return _asset.getSeries();
    }

    public List<IStationChannel> getStations() {
        return _asset.getStations();
    }

    public List<IStationChannel> getVisibleStations() {
        return _asset.getVisibleStations();
    }

    public boolean isFinalVersion() {
        return _asset.isFinalVersion();
    }

    /**
     * Writes through to the asset. The flag is therefore shared by every wrapper around that
     * asset, not kept per resource.
     */
    public void setFinalVersion(boolean isFinalVersion) {
        _asset.setFinalVersion(isFinalVersion);
    }

    public boolean onAnyStation(Set<IStationBase> stationBaseSet) {
        return _asset.onAnyStation(stationBaseSet);
    }

    public String getTmsid() {
        return _asset.getTmsid();
    }

    public void setTitle(String title) {
        _asset.setTitle(title);

    }

    public void setEpisodeTitle(String episodeTitle) {
        _asset.setEpisodeTitle(episodeTitle);
    }

    public void setDescription(String description) {
        _asset.setDescription(description);
    }

    public String getSearchableDescription() {
        return _asset.getSearchableDescription();
    }

    /**
     * Deliberately ignores its argument. getSeasonNumber still reads from the asset, so calling
     * this has no visible effect through this class.
     */
    public void setSeasonNumber(int seasonNumber) {
        // no-op
    }

    public void setEpisodeNumber(String episodeNumber) {
        _asset.setEpisodeNumber(episodeNumber);
    }

    public boolean isEpisode() {
        return _asset.isEpisode();
    }

    public int getStarRating() {
        return _asset.getStarRating();
    }

    public Calendar getOriginalAirDate() {
        return _asset.getOriginalAirDate();
    }

    public void setOriginalAirDate(Calendar originalAirDate) {
        _asset.setOriginalAirDate(originalAirDate);
    }

    public int getReleaseYear() {
        return _asset.getReleaseYear();
    }

    public void setReleaseYear(int releaseYear) {
        _asset.setReleaseYear(releaseYear);
    }

    public String getPrimaryCategory() {
        return _asset.getPrimaryCategory();
    }

    public List<String> getCategories() {
        return _asset.getCategories();
    }

    public List<String> getGenres() {
        return _asset.getGenres();
    }

    public String getSeriesID() {
        return _asset.getSeriesID();
    }

    public IProgramBase.EProgrammingType getType() {
        return _asset.getType();
    }

    public ICastCrewBase getCastCrew() {
        return _asset.getCastCrew();
    }

    public int compareTitle(IProgramBase program) {
        return _asset.compareTitle(program);
    }

    public boolean matchCategory(String category) {
        return _asset.matchCategory(category);
    }

    /**
     * Persists through the asset's own upsert and returns its result unchanged. The resource held
     * here is not passed along.
     */
    public String upsertDB(ISQLiteManager db) {
        return _asset.upsertDB(db);
    }

    public int compareEpisodeTitle(IProgramBase program) {
        return _asset.compareEpisodeTitle(program);
    }

    public String getSearchableTitle() {
        return _asset.getSearchableTitle();
    }

    public String getSortableTitle() {
        return _asset.getSortableTitle();
    }

    public String getSearchableEpisodeTitle() {
        return _asset.getSearchableEpisodeTitle();
    }

    public String getSortableEpisodeTitle() {
        return _asset.getSortableEpisodeTitle();
    }

    public int getShowingsCount() {
        return _asset.getShowingsCount();
    }

    public long getDuration() {
        return _asset.getDuration();
    }

    public IShowingBase.EScheduleFlags getScheduleFlags() {
        return _asset.getScheduleFlags();
    }

    public IShowingBase.ECaptionFlags getCaptionFlags() {
        return _asset.getCaptionFlags();
    }

    public IShowingBase.ESuitabilityFlags getSuitabilityFlags() {
        return _asset.getSuitabilityFlags();
    }

    public IDVRRecording.DVRShowingStatus getShowingStatus() {
        return _asset.getShowingStatus();
    }

    public int getPosition() {
        return _asset.getPosition();
    }

    public Calendar getStartDate() {
        return _asset.getStartDate();
    }

    public void setStartDate(Calendar startDate) {
        _asset.setStartDate(startDate);
    }

    public Calendar getEndDate() {
        return _asset.getEndDate();
    }

    public void setEndDate(Calendar endDate) {
        _asset.setEndDate(endDate);
    }

    public long getStartTimeInterval() {
        return _asset.getStartTimeInterval();
    }

    public long getEndTimeInterval() {
        return _asset.getEndTimeInterval();
    }

    public IStationBase getStation() {
        return _asset.getStation();
    }

    public void setStation(IStationBase station) {
        _asset.setStation(station);
    }

    public IProgramBase getProgram() {
        return _asset.getProgram();
    }

    public void setProgram(IProgramBase program) {
        _asset.setProgram(program);
    }

    public boolean isSeriesTemplate() {
        return _asset.isSeriesTemplate();
    }

    public void setTvRating(int tvRating) {
        _asset.setTvRating(tvRating);
    }

    public int getPremiere() {
        return _asset.getPremiere();
    }

    public void setPremiere(int premiere) {
        _asset.setPremiere(premiere);
    }

    public boolean isRecordable() {
        return _asset.isRecordable();
    }

    public boolean isLive() {
        return _asset.isLive();
    }

    public boolean isRepeat() {
        return _asset.isRepeat();
    }

    public boolean isHD() {
        return _asset.isHD();
    }

    public boolean isPPV() {
        return _asset.isPPV();
    }

    public int getCost() {
        return _asset.getCost();
    }

    public boolean isImpulse() {
        return _asset.isImpulse();
    }

    public Calendar getPurchaseCutoff() {
        return _asset.getPurchaseCutoff();
    }

    public int getPpvBlock() {
        return _asset.getPpvBlock();
    }

    public List<? extends IShowingBase> getShowingsInBlock() {
        return _asset.getShowingsInBlock();
    }

    public int compare(IShowingBase showingBase) {
        return _asset.compare(showingBase);
    }

    public int compareTime(IShowingBase showingBase) {
        return _asset.compareTime(showingBase);
    }

    public int onAirAt(Calendar calendar, IDVRRecordingOptions dvrRecordingOptions) {
        return _asset.onAirAt(calendar, dvrRecordingOptions);
    }

    public boolean onAirBetween(Calendar startDate, Calendar endDate) {
        return _asset.onAirBetween(startDate, endDate);
    }

    public int compareStationChannel(IShowingBase showingBase) {
        return _asset.compareStationChannel(showingBase);
    }

    public int compareStationChannelByName(IShowingBase showingBase) {
        return _asset.compareStationChannelByName(showingBase);
    }

    public boolean hasRecordings() {
        return _asset.hasRecordings();
    }

    public ParentalControls.EPCLockType getLockType() {
        return _asset.getLockType();
    }

    /**
     * Closes the shared asset itself, which affects any other wrapper that holds the same asset.
     */
    public void close() {
        _asset.close();
    }

    public String getIdentity() {
        return _asset.getIdentity();
    }

    public String getPAID() {
        return _asset.getPAID();
    }

    public String getPID() {
        return _asset.getPID();
    }

    public String getTitle() {
        return _asset.getTitle();
    }

    public String getImageId() {
        return _asset.getImageId();
    }

    public String getDescription() {
        return _asset.getDescription();
    }

    public int getMpaaRating() {
        return _asset.getMpaaRating();
    }

    public int getMovieRatingSystem() {
        return _asset.getMovieRatingSystem();
    }

    public int getTvRating() {
        return _asset.getTvRating();
    }

    public int getTvRatingSystem() {
        return _asset.getTvRatingSystem();
    }

    public boolean isClosedCaptioning() {
        return _asset.isClosedCaptioning();
    }

    public int getRunTimeInt() {
        return _asset.getRunTimeInt();
    }

    public String getRunTime() {
        return _asset.getRunTime();
    }

    public int getYear() {
        return _asset.getYear();
    }

    public int getLicenseStart() {
        return _asset.getLicenseStart();
    }

    public int getLicenseEnd() {
        return _asset.getLicenseEnd();
    }

    public boolean isDispNew() {
        return _asset.isDispNew();
    }

    public boolean isDispLastChance() {
        return _asset.isDispLastChance();
    }

    public String getMovieId() {
        return _asset.getMovieId();
    }

    public String getPreviewId() {
        return _asset.getPreviewId();
    }

    public String getCollectionId() {
        return _asset.getCollectionId();
    }

    public boolean hasHd() {
        return _asset.hasHd();
    }

    public String getNPID() {
        return _asset.getNPID();
    }

    public String getProvider() {
        return _asset.getProvider();
    }

    public boolean isSuspendable() {
        return _asset.isSuspendable();
    }

    public String getLanguages() {
        return _asset.getLanguages();
    }

    public String getSubtitles() {
        return _asset.getSubtitles();
    }

    public int getRentalPeriod() {
        return _asset.getRentalPeriod();
    }

    public int getPrice() {
        return _asset.getPrice();
    }

    public String getEpisodeId() {
        return _asset.getEpisodeId();
    }

    public String getEpisodeTitle() {
        return _asset.getEpisodeTitle();
    }

    public String getEpisodeNumber() {
        return _asset.getEpisodeNumber();
    }

    public int getSeriesId() {
        return _asset.getSeriesId();
    }

    public int getSeasonNumber() {
        return _asset.getSeasonNumber();
    }

    public int getProgramId() {
        return _asset.getProgramId();
    }

    public int getServiceId() {
        return _asset.getServiceId();
    }

    public IVODCategory getRefCategory() {
        return _asset.getRefCategory();
    }

    /**
     * Returns the asset's whole resource list, which may include resources other than the one this
     * wrapper holds.
     */
    public List<VODResource> getResources() { return _asset.getResources(); }

    /**
     * A preview resource always yields false, whatever the asset reports. Any other resource type
     * defers to the asset, so the answer can differ between the movie and preview wrappers of one
     * asset.
     */
    public boolean isSubscribable() {
        // subscribing to a preview doesn't make any sense!
        if (getResource().getType() == IVODResource.EVODResourceType.VOD_RESOURCE_PREVIEW)
            return false;
        else
            return _asset.isSubscribable();
    }

    public boolean isSubscribed() {
        return _asset.isSubscribed();
    }

    public boolean isLicensed() { return _asset.isLicensed(); }

    public boolean isLicensedForPurchase() {
        return _asset.isLicensedForPurchase();
    }

    public boolean hasPreview() {
        return _asset.hasPreview();
    }

    public boolean isPurchaseInProgress() {
        return _asset.isPurchaseInProgress();
    }

    public int getRentalDuration() {
        return _asset.getRentalDuration();
    }

    public boolean isVisible() {
        return _asset.isVisible();
    }

    /**
     * Left empty because the wrapper's state comes from the asset and resource handed to the
     * constructor, not from a database row.
     */
    public void bind(Cursor cursor) {
        // no-op
    }

    public boolean updateRentalBookmark() {
        return _asset.updateRentalBookmark();
    }

    /**
     * Resolved entirely by the asset, not derived from the resource held by this wrapper.
     */
    public VODShowing getMovieShowing() {
        return _asset.getMovieShowing();
    }

    /**
     * Like getMovieShowing, this asks the asset and ignores this wrapper's resource.
     */
    public VODShowing getPreviewShowing() {
        return _asset.getPreviewShowing();
    }

    public boolean isEntitled() {
        return _asset.isEntitled();
    }

    /**
     * The && and || operators short-circuit from left to right. If the asset is subscribable but
     * not subscribed, the result is false and nothing else is checked. A preview resource makes
     * isSubscribable false, so the first clause passes even without a subscription, and the result
     * then depends on entitlement, licence, platform, the streaming-service lookup and finally
     * location.
     */
    public boolean isStreamable() {
        return (isSubscribed() || !isSubscribable()) && isEntitled() && isLicensed() && isPlatformSupported() && hasStreamingService() && isLocationValid();
    }

    /**
     * Platform support is a property of the resource, so a movie and its preview can differ here.
     */
    public boolean isPlatformSupported() {
        return getResource().isPlatformSupported();
    }

    public String getPlatforms() {
        return getResource().getPlatforms();
    }

    /**
     * Performs a full lookup through getStreamingService, so isStreamable followed by
     * getStreamingService runs the manager lookup twice.
     */
    public boolean hasStreamingService() {
        return getStreamingService() != null;
    }

    /**
     * Asks the shared StreamingServiceManager singleton on every call, passing this wrapper so
     * that the manager can inspect both asset and resource data. The result is not cached here.
     */
    public IStreamingService getStreamingService() {
        return StreamingServiceManager.getInstance().serviceForShowing(this);
    }

    /**
     * Delegates to the resource, so a showing can pass every asset-level check and still fail on
     * location in isStreamable.
     */
    public boolean isLocationValid() { return getResource().isLocationValid(); }

    /**
     * Unwraps the resource's geo-restriction object into its boxed Integer value. The return type
     * is Integer rather than int, so a null value can be passed back.
     */
    public Integer getGeoRestrictions() {
        return getResource().getGeoRestrictions().getValue();
    }

    public String getCountries() { return getResource().getCountries(); }

    /**
     * The playback address comes from the chosen resource, which is why a movie wrapper and a
     * preview wrapper of one asset return different URLs.
     */
    public String getStreamUrl() { return getResource().getUrl(); }

    public String getDrmType() {
        return getResource().getDrmType();
    }

    public String getRecommendationId() {
        return _asset.getRecommendationId();
    }

    /**
     * Returns true for every instance, whatever DRM type getDrmType reports for the resource.
     */
    public boolean hasDrmTypeValidation() {
        return true;
    }
}
