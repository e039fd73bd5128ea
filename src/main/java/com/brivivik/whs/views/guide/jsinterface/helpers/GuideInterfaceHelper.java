/*
 * Static entry points that turn guide commands into calls on the guide container, grid controller,
 * guide view, the GuideManager singleton and shared preferences. It keeps no state of its own:
 * each method works on the objects passed in or on app-wide singletons. The showing-filter setters
 * change one criterion and then call handleFilterChanged so the grid re-filters. The station-list
 * setters clear the flag on all stations before flagging only the entries given, so each call
 * replaces the previous set instead of adding to it.
 */
package com.brivivik.whs.views.guide.jsinterface.helpers;

import android.content.Intent;
import android.database.Cursor;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.AccountFactory;
import com.brivivik.whs.model.account.DreamGalleryAccount;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.guide.grid.ChannelBarLayout;
import com.brivivik.whs.views.guide.grid.GridGuideController;
import com.brivivik.whs.views.guide.grid.GuideView;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.guide.jsinterface.IGuideViewContainer;
import com.brivivik.whs.views.tabs.GuideTab;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class GuideInterfaceHelper {

    /**
     * Broadcasts the same "epg_load_complete" intent used when loading finishes, so components
     * that listen for it reload guide data.
     */
    public static void reloadEPG() {
        BaseApplication.sendNotification(new Intent("epg_load_complete"));
    }

    /**
     * A null container, or any position other than 1, 0 or -1, does nothing; the offsets are used
     * only when bringing the guide to the front.
     */
    public static void showGuide(IGuideViewContainer guideViewContainer, int position, int offsetX, int offsetY) {
        // Position Map: 1:Front 0:Back -1:Hide
        if (null != guideViewContainer) {
            if (1 == position) {
                guideViewContainer.positionToFront(offsetX, offsetY);
            } else if (0 == position) {
                guideViewContainer.positionToBack();
            } else if (-1 == position) {
                guideViewContainer.hide();
            }
        }
    }

    /**
     * The epoch millis become a Calendar in the device's default time zone before the controller
     * jumps to that date.
     */
    public static void scrollToDate(IGridFragmentController guideController, long date) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(date);
        guideController.setNewDate(startDate, true, true);
    }

    /**
     * Both bounds are inclusive: a date equal to the controller's end time counts as valid.
     */
    public static boolean isValidDate(GridGuideController guideController, long date) {
        Calendar checkDate = Calendar.getInstance();
        checkDate.setTimeInMillis(date);

        return date >= getStartDate(guideController) && date <= getEndDate(guideController);
    }

    public static long getStartDate(GridGuideController guideController) {
        return guideController.getStartTime().getTimeInMillis();
    }

    public static long getEndDate(GridGuideController guideController) {
        return guideController.getEndTime().getTimeInMillis();
    }

    /**
     * The current date is where the view is scrolled to, not the wall clock.
     */
    public static long getCurrentDate(GuideView guideView) {
        return guideView.getScrollTime().getTimeInMillis();
    }

    /**
     * The controller flag is saved under GuideTab.KEY_HD so the choice persists. Both filters are
     * then reapplied, reading the favorites flag from the controller so it is not reset.
     */
    public static void hdFilter(GridGuideController guideController, GuideView guideView, boolean showHDOnly) {
        guideController.setShowOnlyHD(showHDOnly);
        MoxiSharedPreferences.getInstance().putBoolean(GuideTab.KEY_HD, showHDOnly);
        guideView.applyFilters(guideController.isShowOnlyFavs(), showHDOnly);
    }

    /**
     * Mirrors hdFilter: the HD flag is read back from the controller so that only favorites
     * change.
     */
    public static void favFilter(GridGuideController guideController, GuideView guideView, boolean showFavsOnly) {
        guideController.setShowOnlyFavs(showFavsOnly);
        MoxiSharedPreferences.getInstance().putBoolean(GuideTab.KEY_FAVORITE, showFavsOnly);
        guideView.applyFilters(showFavsOnly, guideController.isShowOnlyHD());
    }

    public static void genresFilter(IGridFragmentController guideController, String genre) {
        // The text "0", in any case, means no genre and is turned into null before it reaches the
        // filter; a null genre argument would throw here.
        if (genre.equalsIgnoreCase("0")) {
            genre = null;
        }

        guideController.getShowingFilter().setGenre(genre);
        guideController.handleFilterChanged();
    }

    /**
     * Like the other rating filters, this sets one criterion on the shared showing filter and then
     * asks the controller to refresh.
     */
    public static void starsFilter(IGridFragmentController guideController, int stars) {
        guideController.getShowingFilter().setStarRating(stars);
        guideController.handleFilterChanged();
    }

    public static void tvRatingFilter(IGridFragmentController guideController, int rating) {
        guideController.getShowingFilter().setTvRating(rating);
        guideController.handleFilterChanged();
    }

    public static void movieRatingFilter(IGridFragmentController guideController, int rating) {
        guideController.getShowingFilter().setMpaaRating(rating);
        guideController.handleFilterChanged();
    }

    /**
     * Codes other than 0, 1 or 2, or a request for the state the tray is already in, do nothing.
     * On phones, updateChannelBarStatus gets true only for full collapse and false for the other
     * two states.
     */
    public static void moveChannelTrayTo(GridGuideController guideController, int state) {
        // State Map: 0:FullCollapse 1:SemiCollapse 2:Expand
        // 0 ==> Collapsed.
        // 1 ==> Semi-Collapsed (with toggle arrow).
        // 2 ==> Expand.
        if (state == 0 && guideController.getChannelBarLayout().getState() != ChannelBarLayout.State.FullCollapse) {
            guideController.setChannelBarState(ChannelBarLayout.State.FullCollapse);

			    if (MoxiDefaults.defaults().isPhone())
				    guideController.updateChannelBarStatus(true);
        } else if (state == 1 && guideController.getChannelBarLayout().getState() != ChannelBarLayout.State.SemiCollapse) {
            guideController.setChannelBarState(ChannelBarLayout.State.SemiCollapse);

			    if (MoxiDefaults.defaults().isPhone())
				    guideController.updateChannelBarStatus(false);
        } else if (state == 2 && guideController.getChannelBarLayout().getState() != ChannelBarLayout.State.Expand) {
            guideController.setChannelBarState(ChannelBarLayout.State.Expand);

			    if (MoxiDefaults.defaults().isPhone())
				    guideController.updateChannelBarStatus(false);
        }

    }

    /**
     * Each entry must carry a numeric "tmsidKey"; a missing or non-numeric value makes parseInt
     * throw partway through, after favorites were already cleared. One usage event, tagged with
     * the stored "active_tab", is sent per station.
     */
    public static void setFavoriteChannels(Map<String, String>[] stations) {
        /* Clear all the favorite channels before setting the new ones */
        GuideManager.getInstance().updateUserAllFavoriteStations(0);
        for (Map<String, String> station : stations) {
            int tmsid = Integer.parseInt(station.get("tmsidKey"));
            IStationBase aStationBase = GuideManager.getInstance().getStationChannelDetails(tmsid);
            aStationBase.setFavorite(true);
            aStationBase.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "set.favorite", null, null);
        }
    }

    /**
     * Stations whose identity is null are skipped. The service tier is set to basic after the
     * loop, whatever the list holds.
     */
    public static void setTunableChannels(Map<String, String>[] stations) {
        /* Clear all previous tunable channels before changing them*/
        GuideManager.getInstance().updateUserAllTunableStations(0);
        for (Map<String, String> station : stations) {
            int tmsid = Integer.parseInt(station.get("tmsidKey"));
            IStationBase aStationBase = GuideManager.getInstance().getStationChannelDetails(tmsid);
            if (null != aStationBase.getIdentity()) {
                aStationBase.setTunable(true);
                // A tunable channel is also marked as subscribed.
                aStationBase.setSubscribed(true);
                aStationBase.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());
            }
        }
        GuideManager.getInstance().setStationServiceTier(IStationBase.EStationServiceTier.STATION_SERVICETIER_BASIC);
    }

    public static void setRootCategories(String[] rootCategories) {
        GuideManager.getInstance().setRootCategories(rootCategories);
    }

    /**
     * The in-memory status is updated first; the boolean is also saved under the account-prefixed
     * key for later reads.
     */
    public static void setParentalControlState(boolean state) {
        if (state) {
            ParentalControls.getInstance().internalStatusUpdate(ParentalControls.EPCStatus.PCSTATUS_ON);
        } else {
            ParentalControls.getInstance().internalStatusUpdate(ParentalControls.EPCStatus.PCSTATUS_OFF);
        }
        MoxiSharedPreferences.getInstance().putBoolean("%%prefix:account%%parental_controls_status", state);
    }

    /**
     * After all locks are cleared, each listed station is locked through addOrRemoveLockedChannel.
     */
    public static void setLockedChannels(Map<String, String>[] stations) {
        /* Clear all the locked channels before setting the new ones */
        GuideManager.getInstance().updateUserAllLockedStations(0);
        for (Map<String, String> station : stations) {
            addOrRemoveLockedChannel(station, true);
        }
    }

    /**
     * Passing true locks the station and false unlocks it; only the parental-control status is
     * written, through updatePCStatusDB, not a full upsert.
     */
    public static void addOrRemoveLockedChannel(Map<String, String> station, boolean block) {
        int tmsid = Integer.parseInt(station.get("tmsidKey"));
        IStationBase aStationBase = GuideManager.getInstance().getStationChannelDetails(tmsid);
        aStationBase.setBlocked(block);
        aStationBase.updatePCStatusDB(SQLiteManagerFactory.getSQLiteManager());

    }

    /**
     * Saves the rating, then broadcasts the settings-changed intent so listeners re-read it.
     */
    public static void setLockTvRating(int rating) {
        MoxiSharedPreferences.getInstance().putInt("%%prefix:account%%parental_controls_tvrating", rating);
        BaseApplication.sendNotification(new Intent("parental_controls_settings_changed"));
    }

    public static void setLockMovieRating(int rating) {
        MoxiSharedPreferences.getInstance().putInt("%%prefix:account%%parental_controls_mpaa_rating", rating);
        BaseApplication.sendNotification(new Intent("parental_controls_settings_changed"));
    }

    /**
     * The cast needs the active account to be a DreamGalleryAccount; any other type throws
     * ClassCastException.
     */
    public static void setTimezone(TimeZone timezone) {
        DreamGalleryAccount account = (DreamGalleryAccount) AccountFactory.activeAccount();
        account.setTimezone(timezone);
    }

    /**
     * The picker opens at the time the guide is scrolled to.
     */
    public static void showDatePicker(GuideView guideView) {
        guideView.showDatePicker(guideView.getScrollTime());
    }

    /**
     * The first column of the first row holds a 1-based bit position as text; for "3" the HD mask
     * becomes 1 << 2 = 4. An empty cursor leaves the mask unchanged, and the finally block always
     * closes the cursor.
     */
    public static void updateScheduleHdFlag() {
        Cursor hdSchedFlagsMaskCursor = GuideManager.getInstance().selectScheduleHdMask();
        try {
            if (hdSchedFlagsMaskCursor.moveToFirst()) {
                IShowingBase.EScheduleFlags.setHdMask(bitPositionToInt(Integer.parseInt(hdSchedFlagsMaskCursor.getString(0))));
            }
        } finally {
            hdSchedFlagsMaskCursor.close();
        }
    }

    // Converts a 1-based bit position into its mask value.
    private static int bitPositionToInt(int n) {
        // For n = 1 this gives 1 and for n = 5 it gives 16; Java masks the shift count, so n = 0
        // gives 1 << 31.
        return 1 << (n - 1);
    }

}
