/*
 * Declares the video-on-demand manager contract: portal info and subscriptions; lookup of
 * categories, assets and services by identity; a per-asset cache; and rental actions such as
 * purchase, bookmark, activity tracking and removal. Purchase and removal each pair with an
 * in-progress query, so callers can check whether such a request for the same asset or rental is
 * still running.
 */
package com.brivivik.whs.model.vod;

import android.content.Context;

import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.IVODCategory;
import com.brivivik.whs.model.vod.model.IVODRental;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODCastCrew;
import com.brivivik.whs.model.vod.model.VODCategory;
import com.brivivik.whs.model.vod.model.VODResource;
import com.brivivik.whs.model.vod.model.VODService;

import java.util.Calendar;
import java.util.List;

public interface IVODManager
{
    /**
     * Seven distinct names for kinds of VOD request, kept as shared constants so every user spells
     * them the same way.
     */
    public static final String VOD_REQUEST_INFO_NAME = "vod_info";
    public static final String VOD_REQUEST_PURCHASE_NAME = "vod_purchase";
    public static final String VOD_REQUEST_BOOKMARK_NAME = "vod_bookmark";
    public static final String VOD_REQUEST_BOOKMARK_INFO_NAME = "vod_bookmark_info";
    public static final String VOD_REQUEST_TRACK_ACTIVITY_NAME = "vod_track_activity";
    public static final String VOD_REQUEST_REMOVE_NAME = "vod_remove";
    public static final String VOD_REQUEST_DOWNLOAD_NAME = "vod_download";
    
    public String getIdentity();
    public boolean hasVodDb();
    
    public Integer getInfoVersion();
    public Calendar getInfoBuildDate();
    public List<String> getSubscriptions();
    
    public List<VODResource> getAssetResources(VODAsset asset);
    public VODCastCrew getAssetCastCrew(VODAsset asset);
    
    /**
     * The cache works on the concrete VODAsset type, both for lookup by asset id and for adding.
     */
    public VODAsset checkCacheForAssetId(String assetId);
    public void addAssetToCache(VODAsset asset);
    
    public List<IVODAsset> getCategoryAssets(VODCategory category, Calendar now);
    public List<IVODCategory> getCategories(Context context, IVODFilter filter);
    
    public IVODCategory getCategory(String categoryIdentity);
    public IVODAsset getAssetForIdentity(String assetIdentity);
    public VODService getServiceForIdentity(String serviceIdentity);
    
    public List<IVODAsset> getMyRentalCategoryAssets(Calendar now);

    public void getVodPortalInfo();
    
    public boolean purchaseVodAsset(VODAsset asset);
    public boolean isVodAssetPurchaseInProgress(VODAsset asset);
    
    /**
     * The bookmark position is given in whole seconds.
     */
    public boolean bookmarkVodRental(IVODRental rental, long bookmarkTimeSeconds);
    
    public boolean updateBookmarkVodRentalInfo(IVODRental rental);
    /**
     * The watch window is passed twice, once as Calendar times and once as second counts.
     */
    public boolean trackActivityForRental(IVODAsset asset, Calendar watchStartTime, Calendar watchExpireTime, long watchStartTimeSeconds, long watchEndTimeSeconds);
    public boolean removeVodRental(IVODRental rental);
    public boolean isVodRentalRemoveInProgress(IVODRental rental);
    
    public void queryPortal();
    
    /**
     * Looks up assets from a list of ids and takes the same time argument as getCategoryAssets.
     */
    public List<IVODAsset> getCategoryAssetsForIds(List<String> assetsIds, Calendar now);
}
