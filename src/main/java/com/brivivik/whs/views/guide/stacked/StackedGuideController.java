/*
 * Binds the stacked guide to a horizontal scroller and feeds it showings loaded per time slot,
 * converting between scroll pixels and guide times. attach wires the adapter view, the scroll
 * listener and the loader handler; each scroll or date jump maps the visible pixel range to
 * adapter positions and dates and asks the handler to load them. The filter values last used for a
 * search are kept in fields, so performSearch() can tell whether cached cursors and list positions
 * must be thrown away first. detach clears the view references and the handler's back-reference,
 * so attach must run again before the view-touching methods are used.
 */
package com.brivivik.whs.views.guide.stacked;

import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.HorizontalScrollListener;
import com.brivivik.whs.views.guide.SnapController;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.tabs.GuideTab;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class StackedGuideController implements SnapController {

    protected static final String TAG = StackedGuideController.class.getSimpleName();

    private FrameLayout _stackedLayout;
    private StackedTimeAdapterView _stackedAdapterView;
    private GuideHorizontalView _horizontalScroll;

    private IGridFragmentController _guideFragment;
    /**
     * Scale read from the defaults in attach; calendarToPixels divides by two hours of
     * milliseconds, so this many pixels cover two hours of guide time.
     */
    private int _pixelsPerHour;

    private StackedTimeAdapter _adapter;
    private StackedLoaderManagerHandler _loaderManagerHandler = new StackedLoaderManagerHandler();
    private StackedListViewState _listViewState = new StackedListViewState();

    /**
     * Filter values from the last performSearch(int, int), compared with the live ShowingFilter by
     * performSearch() to decide whether to clear data.
     */
    private String _genre = null;
    private int _mpaaRating = 0;
    private int _starRating = 0;
    private int _tvRating = 0;
    /**
     * Set by the first user scroll or scrollTo; until then a search at scroll position 0 is
     * skipped.
     */
    private boolean _hasScrolled = false;

    public void saveState() {
        if (_stackedAdapterView != null) {
            _stackedAdapterView.saveState();
        }
    }

    public void detach() {
        Log.i(TAG, "detach");
        // With a null controller, the handler's onLoadFinished still caches the cursor but skips
        // the view update and the next load.
        _loaderManagerHandler.setStackedGuideController(null);

        _stackedLayout = null;
        _stackedAdapterView = null;
        _horizontalScroll = null;
        _adapter = null;
        _guideFragment = null;

        // _hasScrolled, _pixelsPerHour and the saved list positions are not reset here and carry
        // over into the next attach.
        _genre = null;
        _mpaaRating = 0;
        _starRating = 0;
        _tvRating = 0;
    }

    public void attach(IGridFragmentController fragment, View view, Bundle savedInstanceState) {
        Log.i(TAG, "attach");

        // Must be set before the adapter is built, because getStartTime reads the start time
        // through this fragment's grid controller.
        _guideFragment = fragment;

        Context context = view.getContext();

        _pixelsPerHour = MoxiDefaults.defaults().getGuideStackedPixelsPerHour();

        if (LogManager.isDebug()) {
            Log.d(TAG, "_pixelsPerHour=" + _pixelsPerHour);
        }

        _stackedLayout = (FrameLayout) view.findViewById(R.id.StackedGuideView);

        _stackedAdapterView = new StackedTimeAdapterView(context, null);
        _adapter = new StackedTimeAdapter(_pixelsPerHour, getStartTime());

        _stackedAdapterView.setAdapter(_adapter);

        _stackedLayout.addView(_stackedAdapterView);

        // The adapter view is created, given its adapter and added to the layout before the scroll
        // listener below can forward scrolls to it.
        _stackedAdapterView.setGuideTab(fragment);

        _horizontalScroll = (GuideHorizontalView) view.findViewById(R.id.StackedGuideHorizontalScroll);
        _horizontalScroll.addHorizontalScrollListener(new HorizontalScrollListener() {
            @Override
            public void onHorizontalScroll(int x, int y, int oldX) {
                // Scrolls that arrive before the adapter view has measured itself are ignored
                // entirely, including the date update.
                if (_stackedAdapterView.hasMadeFirstMeasure()) {
                    _hasScrolled = true;
                    _stackedAdapterView.onHorizontalScroll(x, y, oldX);

                    // The listener's x and y are passed straight through as the start and end
                    // pixels of the search range.
                    performSearch(x, y);

                    // move the selected date as the user scrolls horizontally.
                    int position = _adapter.getPosition(x);
                    Calendar currDate = _adapter.getDateAtPosition(position);
                    _guideFragment.setNewDate(currDate, false, true);

                }
            }
        });
        _horizontalScroll.setSnapController(this);
        // Gives the loader handler its way back for positions, filters, the LoaderManager and
        // cursor swaps; detach undoes this.
        _loaderManagerHandler.setStackedGuideController(this);

        if (savedInstanceState != null) {
            // Restores the per-list first visible positions saved under
            // GuideTab.KEY_LIST_POSITIONS, merged into any already held.
            SparseArray<StackedListViewState.State> listPositions = savedInstanceState.getSparseParcelableArray(GuideTab.KEY_LIST_POSITIONS);
            if (listPositions != null) {
                putFirstVisiblePositons(listPositions);
            }
        }
    }

    public int getPixelsPerHour() {
        return _pixelsPerHour;
    }

    /**
     * Call this to scroll grid to the new date.
     *
     * @param dateToScrollTo New date to scroll the grid to.
     */
    public void scrollTo(Calendar dateToScrollTo) {
        if (_horizontalScroll != null) {
            _hasScrolled = true;
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(dateToScrollTo.getTimeInMillis());
            // Minutes are zeroed before snapping, so the target always lands on an hour boundary,
            // e.g. 14:45 scrolls to 14:00 rather than rounding up to 15:00.
            cal.set(Calendar.MINUTE, 0);
            int x = getHorizontalSnap(calendarToPixels(cal));

            _horizontalScroll.scrollTo(x, 0);

            // refresh single visible screen
            if (_stackedAdapterView.hasMadeFirstMeasure()) {
                // Searches from the new left edge to one view width further, the single screen now
                // shown.
                performSearch(x, x + _horizontalScroll.getWidth());
            }

        }
    }

    /**
     * Determines x axis offset based on provided time.
     *
     * @param value Time used to determine X offset.
     * @return Offset measured in pixels, points to the same time as provided value.
     */
    public int calendarToPixels(Calendar value) {
        long diffFromStart = 0;
        Calendar start = _guideFragment.getGridController().getStartTime();

        diffFromStart = value.getTimeInMillis() - start.getTimeInMillis();
        // Worked example with 300 pixels per hour: a time 3 hours after the start is 10,800,000
        // ms, times 300, divided by 7,200,000 gives x = 450. Times before the start give negative
        // x.
        long x = ((diffFromStart * getPixelsPerHour()) / (1000 * 60 * 60 * 2));
        return (int) x;
    }

    public Calendar getScrollTime() {
        int x = _horizontalScroll.getScrollX();
        return pixelsToCalendar(x);
    }

    private GregorianCalendar pixelsToCalendar(long pixels) {
        // Inverse of calendarToPixels: 450 pixels at 300 per hour gives 450 * 7,200,000 / 300 =
        // 10,800,000 ms, three hours after the grid start; integer division truncates toward zero.
        long time = ((pixels * 3600 * 1000) * 2) / getPixelsPerHour();
        time += _guideFragment.getGridController().getStartTime().getTime().getTime();

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date(time));

        return cal;
    }

    public Context getContext() {
        return _stackedLayout.getContext();
    }

    public StackedDateRange getDateRange(int position) {
        return _adapter.getDateRange(position);
    }

    public String getFilter() {
        String filter = _guideFragment.getGuideView().getFilter();
        // Combines the guide view's filter with the showing filter's where clause.
        filter = _guideFragment.getShowingFilter().where(filter, false);

        return filter;
    }

    public String getStationFilter() {
        return _guideFragment.getGuideView().getStationFilter();
    }

    public ShowingFilter getScheduleFilter() {
        return _guideFragment.getShowingFilter();
    }

    public boolean hasGenreFilter() {
        return _guideFragment.getShowingFilter().getGenre() != null;
    }

    public boolean showHDOnly() {
        return _guideFragment.getGuideView().getFilterTypes(false)
                .contains(IStationBase.EFilterTypes.FILTER_HIGH_DEFINITION);
    }

    public int getPosition(Calendar calendar) {
        return _adapter.getPositionOfCalendar(calendar);
    }

    public LoaderManager getLoaderManager() {
        return _guideFragment.getLoaderManager();
    }

    public void swapCursor(int position, Cursor cursor) {
        _stackedAdapterView.swapCursor(position, cursor);
    }

    public Cursor getCursor(int position) {
        return _loaderManagerHandler.getCursor(position);
    }

    public void performSearch() {
        ShowingFilter filter = _guideFragment.getShowingFilter();
        boolean isClearData = false;

        if (_genre != null) {
            // A genre change in either direction, set, cleared or switched, counts as a filter
            // change, as does any rating that differs from the last search.
            if (filter.getGenre() == null || !_genre.equals(filter.getGenre())) {
                isClearData = true;
            }
        } else if (filter.getGenre() != null) {
            isClearData = true;
        }

        if (_mpaaRating != filter.getMpaaRating()) {
            isClearData = true;
        }

        if (_tvRating != filter.getTvRating()) {
            isClearData = true;
        }

        if (_starRating != filter.getStarRating()) {
            isClearData = true;
        }

        performSearch(isClearData);
    }

    public void performSearch(boolean isClearData) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "performSearch isClearData=" + isClearData + " _genre=" + _genre + " _tvRating=" + _tvRating + " _starRating=" + _starRating + " _mpaaRating=" + _mpaaRating);
            ShowingFilter filter = _guideFragment.getShowingFilter();
            Log.d(TAG, "performSearch filter." + filter.getGenre() + " filter.getTvRating()=" + filter.getTvRating() + " filter.getStarRating()=" + filter.getStarRating() + " filter.getTvRating()=" + filter.getTvRating() + " filter.getMpaaRating()=" + filter.getMpaaRating());
        }

        // Clearing drops every cursor, marks cached ones stale, stops running loaders, forgets
        // list positions and recycles all child views before the progress indicator is shown.
        if (isClearData) {
            /* CLEAR ALL CURSORS */
            _loaderManagerHandler.setCursorsNull();

            _loaderManagerHandler.markCursorsStale();
            _loaderManagerHandler.stopLoaders();
            _listViewState.clear();
            _stackedAdapterView.removeAndCacheViews(0, _stackedAdapterView.getChildCount());
            progressLoading();
        }

        // The search range is the visible strip, from the current scroll offset to one view width
        // to the right.
        int x = _horizontalScroll.getScrollX();
        int y = x + _horizontalScroll.getWidth();

        // Nothing is requested at scroll position 0 until a scroll has happened.
        if (x > 0 || _hasScrolled) {
            performSearch(x, y);
        }
    }

    /**
     * Unlike performSearch(true), this empties the shared cursor cache via clearDataAll and shows
     * no progress indicator.
     */
    public void clearData() {
        _loaderManagerHandler.clearDataAll();
        _loaderManagerHandler.stopLoaders();
        _listViewState.clear();
        _stackedAdapterView.removeAndCacheViews(0, _stackedAdapterView.getChildCount());
    }

    protected void performSearch(int x, int y) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "performSearch " + x + ", " + y);
        }
        ShowingFilter filter = _guideFragment.getShowingFilter();
        // Records the filter used for this search so a later performSearch() can detect changes.
        _genre = filter.getGenre();
        _mpaaRating = filter.getMpaaRating();
        _starRating = filter.getStarRating();
        _tvRating = filter.getTvRating();

        // calculate the date range for the current x and y range.
        int startPosition = _adapter.getPosition(x);
        int endPosition = _adapter.getPosition(y);

        Calendar calStart = _adapter.getDateAtPosition(startPosition);
        Calendar calEnd = _adapter.getDateAtPosition(endPosition);


        // load showings only when the filter has criteria set
        if (filter.hasFilter()) {
            if (LogManager.isDebug()) {
                Log.d(TAG, " performSearch loadShowings");
            }
            _loaderManagerHandler.loadShowings(calStart, calEnd);
        }
    }

    public void reload() {
        if (LogManager.isDebug()) {
            Log.d(TAG, "reload _horizontalScroll=" + _horizontalScroll);
        }

        if (_stackedAdapterView != null) {
            _stackedAdapterView.onReload();
        }

        // Cached cursors are marked stale and the active loader count reset before any new search
        // is issued.
        _loaderManagerHandler.markCursorsStale();
        _loaderManagerHandler.resetActiveLoaderCount();

        // Reload only searches while the stacked view is showing and attached, and under the same
        // scrolled-or-nonzero rule as performSearch.
        if (_guideFragment != null && _guideFragment.isStackedVisible() && _horizontalScroll != null) {
            int x = _horizontalScroll.getScrollX();
            int y = x + _horizontalScroll.getWidth();
            if (x > 0 || _hasScrolled) {
                performSearch(x, y);
            }
        }
    }

    public void onStop() {
        Log.i(TAG, "onStop");
        _loaderManagerHandler.onStop();
        saveState();
    }

    public void onStart() {
        Log.i(TAG, "onStart");
        _loaderManagerHandler.onStart();
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    @Override
    public int getVerticalSnap(int y) {
        // No vertical snapping: every y snaps to 0.
        return 0;
    }

    @Override
    public int getHorizontalSnap(int x) {
        GregorianCalendar date = pixelsToCalendar(x);

        long hours = 0;
        // Rounds to the nearest hour with ties going down: 1:31 snaps to 2:00, 1:30 snaps to 1:00.
        if (date.get(Calendar.MINUTE) > 30) {
            hours = 1;
        }

        date.set(Calendar.MINUTE, 0);
        if (hours != 0) {
            date.add(Calendar.HOUR_OF_DAY, (int)hours);
        }

        return calendarToPixels(date);
    }

    public void progressLoading() {
        _guideFragment.progressLoading();
    }

    public void dismissLoadingProgress() {
        _guideFragment.dismissLoadingProgress();
    }

    public void onOrientationChanged() {
        // The view's handler is null when the view is not attached to a window, in which case
        // nothing is scheduled.
        if (_stackedAdapterView != null && _stackedAdapterView.getHandler() != null) {
            _stackedAdapterView.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view may have been detached during the 200 ms delay, so the reference is
                    // checked again before use.
                    if (_stackedAdapterView == null) return;

                    _stackedAdapterView.removeAndCacheViews(0, _stackedAdapterView.getChildCount());
                    _stackedAdapterView.requestLayout();
                }

            }, 200);
        }
    }

    public void putFirstVisiblePositon(int index, int firstVisiblePosition) {
        _listViewState.putFirstVisiblePosition(index, firstVisiblePosition);
    }

    public int getFirstVisiblePosition(int index) {
        return _listViewState.getFirstVisiblePosition(index);
    }

    public SparseArray<StackedListViewState.State> getFirstVisiblePositions() {
        return _listViewState.getFirstVisiblePositions();
    }

    public void putFirstVisiblePositons(SparseArray<StackedListViewState.State> listState) {
        _listViewState.putFirstVisiblePositions(listState);
    }

    public String getGenre() {
        return _genre;
    }

    public void setGenre(String genre) {
        _genre = genre;
    }

    public int getMpaaRating() {
        return _mpaaRating;
    }

    public void setMpaaRating(int mpaaRating) {
        _mpaaRating = mpaaRating;
    }

    public int getStarRating() {
        return _starRating;
    }

    public void setStarRating(int starRating) {
        _starRating = starRating;
    }

    public int getTvRating() {
        return _tvRating;
    }

    public void setTvRating(int tvRating) {
        _tvRating = tvRating;
    }

    public void stopLoaders() {
        _loaderManagerHandler.stopLoaders();
    }

    public void resetActiveLoaderCount() {
        _loaderManagerHandler.resetActiveLoaderCount();
    }

    public Calendar getStartTime() {
        return _guideFragment.getGridController().getStartTime();
    }
}
