/*
 * Resolves a resource id to a showing by content type. Recordings come from the DVR manager, guide
 * showings come from the guide manager using the id parsed as an integer, and VOD items are
 * wrapped as a VODShowing of the asset and one of its resources. The two getShowing overloads
 * differ only in how that resource is picked. NONE or a null type falls through every branch and
 * returns null.
 */
package com.brivivik.whs.player;

import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODResource;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODResource;
import com.brivivik.whs.model.vod.model.VODShowing;

public class ShowingHelper {
    public static IShowingBase getShowing(String resourceId, IStreamingService.VideoContentType videoType) {
        IShowingBase showing = null;
        if (videoType == IStreamingService.VideoContentType.RECORDING) {
            showing = DVRManager.getInstance().recordingForIdentity(resourceId);
        } else if (videoType == IStreamingService.VideoContentType.SHOWING) {
            // Integer.valueOf throws NumberFormatException when the id is not a decimal integer,
            // for example "12a".
            showing = GuideManager.getInstance().getShowingDetails(Integer.valueOf(resourceId));
        } else if (videoType == IStreamingService.VideoContentType.VOD) {

            // The cast expects the manager to return a VODAsset, and the loop below needs it to be
            // non-null.
            VODAsset asset = (VODAsset) VODManager.getInstance().getAssetForIdentity(resourceId);

            // Find VODResource object from Asset object
            VODResource resource = null;
            // Takes the first resource of movie type; if none matches, resource stays null and is
            // passed to VODShowing as null.
            for (VODResource res : asset.getResources()) {
                if (res.getType() == IVODResource.EVODResourceType.VOD_RESOURCE_MOVIE) {
                    resource = res;
                    break;
                }
            }

            showing = new VODShowing(asset, resource);
        }

        return showing;
    }

    public static IShowingBase getShowing(String resourceId, IStreamingService.VideoContentType videoType, String optionalIdentity) {
        IShowingBase showing = null;
        if (videoType == IStreamingService.VideoContentType.RECORDING) {
            showing = DVRManager.getInstance().recordingForIdentity(resourceId);
        } else if (videoType == IStreamingService.VideoContentType.SHOWING) {
            showing = GuideManager.getInstance().getShowingDetails(Integer.valueOf(resourceId));
        } else if (videoType == IStreamingService.VideoContentType.VOD) {

            VODAsset asset = (VODAsset) VODManager.getInstance().getAssetForIdentity(resourceId);

            // Find VODResource object from Asset object
            VODResource resource = null;
            for (VODResource res : asset.getResources()) {
                // Matches on suffix, so an optionalIdentity of "42" picks the first resource whose
                // identity ends in 42, such as "x42" or "142".
                if (res.getIdentity().endsWith(optionalIdentity)) {
                    resource = res;
                    break;
                }
            }

            showing = new VODShowing(asset, resource);
        }

        return showing;
    }

    // Ask the Guide for the showing currently on the channel
    public static IShowingBase checkCurrentShowing(int majorChannel, long currentOffset) {
        // Integer division drops the remainder, so an offset of 1234567 becomes 1234 before the
        // guide lookup.
        int scheduledAt = (int) (currentOffset / 1000);
        return GuideManager.getInstance().getCurrentShowingWithChannelId(majorChannel, scheduledAt);
    }
}
