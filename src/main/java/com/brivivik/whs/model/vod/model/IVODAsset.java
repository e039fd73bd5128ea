/*
 * Contract for a VOD asset that is also a rental, a program and a showing, so one object can be
 * passed wherever guide code expects those types. It exposes catalog metadata, the licensing
 * window and rental terms, price, preview and movie showings, and the playable resources.
 * Implementations hold open database cursors, so close must be called once an asset is no longer
 * used; VODAssetCache does this when it drops an entry.
 */
package com.brivivik.whs.model.vod.model;

import com.brivivik.whs.model.guide.epg.model.IProgram;
import com.brivivik.whs.model.guide.epg.model.IShowing;

import java.util.List;

public interface IVODAsset extends IVODRental, IProgram, IShowing {
	
	public String getIdentity();
	public String getPAID();
	public String getPID();
	public int getProgramId();
	public int getSeriesId();
	public String getTitle();
	public String getDescription();
	public String getEpisodeTitle();
	public String getEpisodeId();
	public String getEpisodeNumber();
	public int getTvRating();
	public boolean isLicensed();
	public int getTvRatingSystem();
	public String getProvider();
	public String getSubtitles();
	public String getLanguages();
	public boolean isClosedCaptioning();
	public int getMpaaRating();
	public int getMovieRatingSystem();
	public String getMovieId();
	public int getSeasonNumber();
	public String getPreviewId();
	public String getCollectionId();
	public String getImageId();
	
	public int getLicenseStart();
	public int getLicenseEnd();
	public int getRentalDuration();
	public int getRentalPeriod();
	public boolean hasHd();
	public boolean hasPreview();
	
	public int getPrice();
	public int getServiceId();
	public String getNPID();
	
	public int getYear();
	
	public String getRunTime();
	public int getRunTimeInt();
	
	public VODShowing getPreviewShowing();
	public VODShowing getMovieShowing();
	public boolean isVisible();
	
	public boolean isDispLastChance();
	public boolean isDispNew();
	public boolean isSuspendable();
	
	/*
	 * Close the underlying database cursors
	 */
	public void close();
	public IVODCategory getRefCategory();
	public boolean updateRentalBookmark();
	public boolean isLicensedForPurchase();
	public boolean isPurchaseInProgress();
	
	public List<VODResource> getResources();

}
