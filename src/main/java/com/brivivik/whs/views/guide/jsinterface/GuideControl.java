/*
 * Serves guide requests by passing them to GuideInterfaceHelper together with the guide's view and
 * controllers. The activity, view container and fragment controller come from setters. The
 * GuideView and GridGuideController are fetched lazily from the container by _makeGuideAvailable
 * before use. Filters, positioning and the date picker run on the activity's UI thread. The date
 * getters compute on the calling thread and also report their value to the event delegate. List
 * and parental settings go straight to static helper calls.
 */
package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;

import com.brivivik.whs.model.guide.img.StationIconRequestProvider;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.views.guide.grid.GridGuideController;
import com.brivivik.whs.views.guide.grid.GuideView;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.guide.jsinterface.helpers.GuideInterfaceHelper;
import com.brivivik.whs.views.guide.jsinterface.helpers.UrlStationIconRequestFormatter;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class GuideControl implements IGuideControl {

    private IGuideViewContainer _guideViewContainer;
    private GridGuideController _gridGuideController;
    private IGridFragmentController _gridFragmentController;
    private IGuideEventDelegate _guideEventDelegate;
    private Activity _activity;

    /**
     * Filled from the container by _makeGuideAvailable.
     */
    private GuideView _guideView;
    /**
     * A single formatter instance, reconfigured on each setIconProviderUrl call.
     */
    private UrlStationIconRequestFormatter iconRequestFormatter = new UrlStationIconRequestFormatter();

    GuideControl() {}

    public void setActivity(Activity activity) {
        _activity = activity;
    }

    public void setGuideViewContainer(IGuideViewContainer guideViewContainer) {
        _guideViewContainer = guideViewContainer;
    }

    public void setGridFragmentController(IGridFragmentController gridFragmentController) {
        _gridFragmentController = gridFragmentController;
    }

    @Override
    public IGuideEventDelegate getEventDelegate() {
        return _guideEventDelegate;
    }

    @Override
    public void setEventDelegate(IGuideEventDelegate delegate) {
        _guideEventDelegate = delegate;
    }

    /**
     * Clears the delegate only if it is the current one, so an older delegate cannot remove a
     * newer one.
     */
    public void removeEventDelegate(IGuideEventDelegate delegate) {
        if(delegate == _guideEventDelegate) {
            _guideEventDelegate = null;
        }
    }

    /**
     * When setInitalEpgDatabaseName returns false, the database at path is reloaded through the
     * current SQLite manager instead.
     */
    public void loadEPGSQLite(String path) {
        if (!SQLiteManagerFactory.createDreamGallerySQLiteManager(true).setInitalEpgDatabaseName(path)) {
            SQLiteManagerFactory.getSQLiteManager().reloadEPG(path);
        }
    }

    public void reloadEPG() {
        GuideInterfaceHelper.reloadEPG();
    }

    @Override
    public void positionTo(final int position, final int offsetX, final int offsetY) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GuideInterfaceHelper.showGuide(_guideViewContainer, position, offsetX, offsetY);
            }
        });

    }

    /**
     * Validity is checked on the calling thread and returned at once. The scroll is posted to the
     * UI thread whether or not the date is valid, so it may run after this method returns.
     */
    public boolean scrollToDate(final Calendar date) throws Exception {
        _makeGuideAvailable();
        boolean result = GuideInterfaceHelper.isValidDate(_gridGuideController, date.getTimeInMillis());
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GuideInterfaceHelper.scrollToDate(_gridFragmentController, date.getTimeInMillis());
            }
        });
        return result;
    }

    /**
     * Each date getter needs a delegate set with setEventDelegate, because the value is reported
     * to it before being returned.
     */
    public long startDate() {
        _makeGuideAvailable();
        long result = GuideInterfaceHelper.getStartDate(_gridGuideController);
        _guideEventDelegate.guideStartDate(result);
        return result;
    }

    public long endDate() {
        _makeGuideAvailable();
        long result = GuideInterfaceHelper.getEndDate(_gridGuideController);
        _guideEventDelegate.guideEndDate(result);
        return result;
    }

    public long currentDate() {
        _makeGuideAvailable();
        long result = GuideInterfaceHelper.getCurrentDate(_guideView);
        _guideEventDelegate.guideCurrentDate(result);
        return result;
    }

    /**
     * As in each posted request here, _makeGuideAvailable runs inside the runnable, so the view
     * and controller are looked up on the UI thread just before use.
     */
    public void hdFilter(final boolean filter) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _makeGuideAvailable();
                GuideInterfaceHelper.hdFilter(_gridGuideController, _guideView, filter);
            }
        });
    }

    public void favFilter(final boolean filter) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _makeGuideAvailable();
                GuideInterfaceHelper.favFilter(_gridGuideController, _guideView, filter);
            }
        });
    }

    public void genresFilter(final String filter) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _makeGuideAvailable();
                GuideInterfaceHelper.genresFilter(_gridFragmentController, filter);
            }
        });
    }

    public void starsFilter(final int filter) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _makeGuideAvailable();
                GuideInterfaceHelper.starsFilter(_gridFragmentController, filter);
            }
        });
    }

    public void tvRatingFilter(final int filter) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _makeGuideAvailable();
                GuideInterfaceHelper.tvRatingFilter(_gridFragmentController, filter);
            }
        });
    }

    public void movieRatingFilter(final int filter) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _makeGuideAvailable();
                GuideInterfaceHelper.movieRatingFilter(_gridFragmentController, filter);
            }
        });
    }

    public void moveChannelTrayTo(final int state) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _makeGuideAvailable();
                GuideInterfaceHelper.moveChannelTrayTo(_gridGuideController, state);
            }
        });
    }

    /**
     * A null URL is ignored; otherwise the same formatter is installed again with the new URL.
     */
    public void setIconProviderUrl(String iconProviderUrl) {
        if (iconProviderUrl != null) {
            iconRequestFormatter.setUrl(iconProviderUrl);
            StationIconRequestProvider.setFormatter(iconRequestFormatter);
        }
    }

    public void setFavoriteChannels(Map<String, String>[] channels) {
        GuideInterfaceHelper.setFavoriteChannels(channels);
    }

    public void setTunableChannels(Map<String, String>[] channels) {
        GuideInterfaceHelper.setTunableChannels(channels);
    }

    public void setRootCategories(String[] rootCategories) {
        GuideInterfaceHelper.setRootCategories(rootCategories);
    }

    public void setParentalControlState(boolean parentalControlState) {
        GuideInterfaceHelper.setParentalControlState(parentalControlState);
    }

    public void setLockedChannels(Map<String, String>[] lockedChannels) {
        GuideInterfaceHelper.setLockedChannels(lockedChannels);
    }

    /**
     * Adding and removing share one helper; the flag is true to add and false to remove.
     */
    public void addLockedChannel(Map<String, String> lockedChannel) {
        GuideInterfaceHelper.addOrRemoveLockedChannel(lockedChannel, true);
    }

    public void removeLockedChannel(Map<String, String> lockedChannel) {
        GuideInterfaceHelper.addOrRemoveLockedChannel(lockedChannel, false);
    }

    public void setLockTvRating(int tvRatingLevel) {
        GuideInterfaceHelper.setLockTvRating(tvRatingLevel);
    }

    public void setLockMovieRating(int movieRatingLevel) {
        GuideInterfaceHelper.setLockMovieRating(movieRatingLevel);
    }

    @Override
    public void setTimezone(TimeZone sourceTimeZone) {
        GuideInterfaceHelper.setTimezone(sourceTimeZone);
    }

    @Override
    public void showDatePicker() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _makeGuideAvailable();
                GuideInterfaceHelper.showDatePicker(_guideView);
            }
        });
    }

    /**
     * Fetches both objects again if either is missing or the controller has no channel adapter
     * yet, so a call made before the guide was built retries the lookup next time. The container
     * must be set first.
     */
    private void _makeGuideAvailable () {
        if (_guideView == null || _gridGuideController == null
                || _gridGuideController.getChannelAdapter() == null) {
            _guideView = _guideViewContainer.getGuideView();
            _gridGuideController = _guideViewContainer.getGridGuideController();
        }
    }

    /**
     * Reached from DreamGalleryGuideEventDelegate after an EPG database loads without error.
     */
    @Override
    public void epgSQLiteLoaded() {
        GuideInterfaceHelper.updateScheduleHdFlag();
    }
}
