/*
 * Loads showings for the stacked guide one time position at a time through the platform
 * LoaderManager, storing each result in a shared cursor cache and handing it to the controller's
 * view. loadShowings(calStart, calEnd) records the visible positions and a load window 10
 * positions wider on each side; calculateNextLoad turns that window into visible and pending
 * queues for the base class. Each position maps to loader id 10000 plus the position, and
 * onLoadFinished stores the cursor, updates the view and starts the next load. The controller must
 * be set before any callback or load runs.
 */
package com.brivivik.whs.views.guide.stacked;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideLoaderManager;
import com.brivivik.whs.views.guide.SnapController;
import com.brivivik.whs.views.guide.WindowedLoaderManagerHandler;
import com.brivivik.whs.views.utils.guide.CursorCache;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.Calendar;

public class StackedLoaderManagerHandler extends WindowedLoaderManagerHandler implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = StackedLoaderManagerHandler.class.getSimpleName();

    private StackedGuideController _stackedGuideController;

    /**
     * Key of this handler's cursor cache in the GuideLoaderManager singleton; the constructor
     * makes sure a cache exists under it.
     */
    private static final int STACKED_CURSOR_CACHE_ID = 2;

    /**
     * Reported to the base class through getMaxLoaders.
     */
    static final int MAX_LOADERS = 1;
    static final int FIRST_LOADER_ID = 10000;
    static final int MAX_WINDOW = 20;

    private int _startPosition = 0;
    private int _endPosition = 0;

    /**
     * While this is -1, calculateNextLoad does nothing, so no queue is built before a window is
     * set.
     */
    private int _visibleStart = -1; // -1 until loadShowings(calStart, calEnd) sets a window; 0 is the first hour
    private int _visibleEnd = 0;

    public StackedLoaderManagerHandler() {
        CursorCache cache = GuideLoaderManager.getInstance().getCursorCache(STACKED_CURSOR_CACHE_ID);

        if (LogManager.isDebug()) {
            Log.d(TAG, "cursorCache=" + cache);
        }

        if (cache == null) {
            cache = new CursorCache();
            GuideLoaderManager.getInstance().putCursorCache(STACKED_CURSOR_CACHE_ID, cache);
        }
    }

    private Context getContext() {
        return _stackedGuideController.getContext();
    }

    @Override
    public LoaderManager getLoaderManager() {
        return _stackedGuideController.getLoaderManager();
    }

    /**
     * Widens the visible range by 10 positions on each side, clamped to 0..335. E.g. visible
     * 50..53 loads 40..63.
     */
    public void loadShowings(Calendar calStart, Calendar calEnd) {
        _startPosition = _stackedGuideController.getPosition(calStart);
        _endPosition = _stackedGuideController.getPosition(calEnd);

        _visibleStart = _startPosition;
        _visibleEnd = _endPosition;

        // The visible bounds are clamped below at 0 only, while the wider load window is clamped
        // to 0..335.
        if (_visibleStart < 0) {
            _visibleStart = 0;
        }
        if (_visibleEnd < 0) {
            _visibleEnd = 0;
        }

        _startPosition -= 10;
        if (_startPosition < 0) {
            _startPosition = 0;
        }
        _endPosition += 10;
        if (_endPosition > 335) {
            _endPosition = 335;
        }

        // If no loader slot is free, the new window is still recorded; a later loadShowings call,
        // such as the one after each finished load, will use it.
        if (isActiveLoaderAvailable()) {
            loadShowings();
        } else {
            if (LogManager.isDebug()) {
                Log.d(TAG, "loadShowings No active loader available");
            }
        }
    }

    @Override
    public void calculateNextLoad() {
        if (_visibleStart < 0) {
            return;
        }

        Log.d(TAG, "calculateNextLoad _startPosition=" + _startPosition + " _endPosition=" + _endPosition + " _visibleStart=" + _visibleStart + " _visibleEnd=" + _visibleEnd);
        // Both queues are rebuilt from scratch for the current window on every call.
        _visibleLoadQueue.clear();
        _pendingLoadQueue.clear();

        // Cached data outside the load window is cleared and the loaders returned by the cache for
        // those ids are destroyed.
        destroyLoaders(getCursorCache().clearDataAfter(positionToID(_endPosition)));
        destroyLoaders(getCursorCache().clearDataBefore(positionToID(_startPosition)));

        // Pending order: first the positions left of the visible range in ascending order, then
        // those right of it from the far end inward. For visible 50..53 and window 40..63 this
        // queues 40..49, then 63 down to 54.
        for (int i = _startPosition; i < _visibleStart; i++) {
            addPendingLoad(i);
        }
        for (int i = _endPosition; i > _visibleEnd; i--) {
            addPendingLoad(i);
        }
        // Visible positions are queued from right to left, e.g. 53, 52, 51, 50.
        for (int i = _visibleEnd; i >= _visibleStart; i--) {
            addVisibleLoad(i);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "onCreateLoader " + id);
        }
        IStationBase.EStationSort sortMethod = GuideHelper.getStationSort(getContext());
        int position = idToPosition(id);
        // All filter values are read here on the calling thread and captured as finals, so
        // loadInBackground never reads the controller.
        final StackedDateRange dateRange = _stackedGuideController.getDateRange(position);

        final String stationFilter = _stackedGuideController.getStationFilter();
        final ShowingFilter showingFilter = _stackedGuideController.getScheduleFilter();
        final String programFilter = showingFilter.programWhere("", false);
        final String scheduleFilter = showingFilter.scheduleWhere("", false);
        final String genreFilter = showingFilter.genreWhere("", false);
        final boolean hasGenreFilter = _stackedGuideController.hasGenreFilter();
        final String orderBy = StackedQueryHelper.calcOrderBy(sortMethod);
        final boolean isHD = _stackedGuideController.showHDOnly();

        return new CursorLoader(getContext()) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    cursor = StackedQueryHelper.getShowings(dateRange.start, dateRange.end, scheduleFilter, programFilter, stationFilter, genreFilter, hasGenreFilter, orderBy, isHD);
                    if (cursor != null) {
                        // The cursor is moved to its first row before being handed back.
                        cursor.moveToFirst();
                    }
                    return cursor;
                } catch (Exception ex) {
                    // Any query error is logged, the partly opened cursor closed, and null
                    // returned as the result.
                    Log.w(TAG, "Error in loadInBackground.  Probably loading EPG data.");

                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception ignore) {
                        }
                    }

                    return null;
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "onLoadFinished " + (loader != null ? loader.getId() : null));
        }
        final int id = loader.getId();
        // The loader is no longer counted as active and its position is no longer marked pending,
        // whether or not a view is attached.
        removeActiveLoader(id);
        getCursorCache().putCursor(id, data);
        getCursorCache().setLoadPending(id, false);

        if (_stackedGuideController != null) {
            int position = idToPosition(id);

            _stackedGuideController.swapCursor(position, data);
            _stackedGuideController.dismissLoadingProgress();

            // Each finished load starts another loadShowings call, so queued positions keep
            // loading after each one completes.
            loadShowings();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "onLoaderReset " + (loader != null ? loader.getId() : null));
        }
        int id = loader.getId();
        removeActiveLoader(id);
        int position = idToPosition(id);
        // Clears the cached cursor and the view's cursor for this position.
        getCursorCache().putCursor(id, null);

        _stackedGuideController.swapCursor(position, null);
    }

    public SnapController getStackedGuideController() {
        return _stackedGuideController;
    }

    public void setStackedGuideController(StackedGuideController stackedGuideController) {
        this._stackedGuideController = stackedGuideController;
    }

    @Override
    public CursorCache getCursorCache() {
        // Looks up the shared cache on each call rather than holding a field, so all handlers see
        // the same cache.
        return GuideLoaderManager.getInstance().getCursorCache(STACKED_CURSOR_CACHE_ID);
    }

    public Cursor getCursor(int position) {
        int id = positionToID(position);
        return getCursorCache().getCursor(id);
    }

    @Override
    public int getMaxLoaders() {
        return MAX_LOADERS;
    }

    @Override
    public int positionToID(int position) {
        // Position 5 maps to loader id 10005; idToPosition reverses this.
        return FIRST_LOADER_ID + position;
    }

    public int idToPosition(int id) {
        return id - FIRST_LOADER_ID;
    }

    public void onStop() {
        setStopped(true);
        stopLoaders();
    }

    public void onDestroy() {
        clear();
    }

    public void onStart() {
        setStopped(false);
        // Loading resumes only when the filter has criteria, the same condition performSearch(int,
        // int) uses.
        if (_stackedGuideController.getScheduleFilter().hasFilter()) {
            loadShowings();
        }
    }

}
