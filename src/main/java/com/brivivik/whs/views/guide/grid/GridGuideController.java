/*
 * Coordinates the grid TV guide: it owns the channel-list and channel-bar cursor adapters, wires
 * up the grid, time bar, channel bar and slider views when a view is attached, and sends loader
 * results into them. Loader 0 delivers the master channel cursor. Other loader ids each deliver
 * one channel's showings, which are cached in the CursorCache owned by GridLoaderManagerHandler
 * and started through initLoader(LoaderManager, Cursor) as rows scroll into view. Calls are
 * expected in the order onCreate, attach, initLoader. onDetach drops the view references but keeps
 * the channel bar state, and onDestroy drops the tab and the adapters.
 */
package com.brivivik.whs.views.guide.grid;

import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.VerticalScrollListener;
import com.brivivik.whs.views.tabs.GuideTab;
import com.brivivik.whs.views.utils.guide.CursorCache;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Registered as a vertical scroll listener so that each scroll step requests showings for the rows
 * now visible.
 */
public class GridGuideController implements VerticalScrollListener {
    private static final String TAG = "GridGuideController";
    protected IGridFragmentController _guideTab;
    protected ChannelListCursorAdapter _channelAdapter;
    protected ChannelBarCursorAdapter _channelBarCursorAdapter;

    /**
     * Survives detach and re-attach: onDetach and onCreate write it, and attach applies it. It
     * stays FullCollapse until some state is saved.
     */
    protected ChannelBarLayout.State _savedChannelBarState = ChannelBarLayout.State.FullCollapse;
    private GuideView _guideView;

    private View _guideRoot;

    private ChannelBarLayout _channelBarLayout;
    private View _channelBarSlideBtn;

    /**
     * Read from the defaults in attach, so it is zero until attach has run.
     */
    private int _pixelsPerHour;
    private boolean _showHidden = false;
    private boolean _showOnlyHD = false;
    private boolean _showOnlyFavs = false;
    private boolean _showOnlyStreaming = false;

    private int _scrollY = 0;
    /**
     * Filled lazily by getStartTime. reloadAll replaces it with the guide's current first
     * date-time.
     */
    private Calendar _startTime = null;
    /**
     * Cached result of calcFilterTypes. Null means it must be rebuilt, and every filter setter
     * resets it to null.
     */
    private List<IStationBase.EFilterTypes> _filterTypes = null;

    private TimeBarGrid _timeBarGrid;

    private ChannelBarGrid _channelBarGrid;
    /**
     * Created in the constructor and never cleared, so it and its cursor cache outlive onDestroy.
     */
    protected GridLoaderManagerHandler _gridLoaderManagerHandler;

    /**
     * Passes the channel bar controller on to the channel bar adapter.
     *
     * @param channelBarController controller handed to the ChannelBarCursorAdapter
     */
    public void setChannelBarController(IChannelBarController channelBarController) {
        // Works only between onCreate and onDestroy, because the adapter field is null outside
        // that window.
        _channelBarCursorAdapter.setChannelBarController(channelBarController);
    }

    public GridGuideController() {
            if (LogManager.isDebug()) {
                Log.d(TAG, "GridGuideControler");
            }
            // The handler keeps a back-reference to this controller, which receives its load
            // callbacks.
            _gridLoaderManagerHandler = new GridLoaderManagerHandler(this);
    }
    /**
     * Builds both adapters with no cursor yet. The tab must already have an activity, since each
     * adapter takes it as its context.
     */
    public void onCreate(IGridFragmentController tab, Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");
        _guideTab = tab;

        // The start time is resolved once here and handed to the channel-list adapter. reload
        // later pushes any newer value to it.
        final Calendar time = getStartTime();

        //create the ChannelList Adapter
        _channelAdapter = new ChannelListCursorAdapter(_guideTab.getActivity(), this, null, 0, time);

        //create the Channel Bar Adapter
        _channelBarCursorAdapter = new ChannelBarCursorAdapter(_guideTab.getActivity(), null, 0);

            //reuse an already loaded grid cursor, if there is one
            Cursor cursor = _gridLoaderManagerHandler.getGridCursor(0);

            // Both adapters share one cursor. If nothing is loaded yet, they stay empty until
            // loader 0 finishes in onLoadFinished.
            if (cursor != null) {
                _channelBarCursorAdapter.swapCursor(cursor);
                _channelAdapter.swapCursor(cursor);
            }

            //restore the saved channel bar state
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(GuideTab.KEY_CHANNELBAR_STATE)) {
                    // The cast expects the value that saveState wrote under this key.
                    _savedChannelBarState = (ChannelBarLayout.State)savedInstanceState.getSerializable(GuideTab.KEY_CHANNELBAR_STATE);
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "onCreate _channelBarState=" + _savedChannelBarState.toString());
                    }
                }
            }
    }

    /**
     * Only drops references. The loader handler and its cached cursors remain, so a later onCreate
     * can reuse the grid cursor.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        _guideTab = null;
        _channelAdapter = null;
        _channelBarCursorAdapter = null;
    }

    public void attach(final View v) {
        Log.i(TAG, "attach");
        // Relies on onCreate having set _guideTab, because the time bar and channel bar are given
        // the tab here.
        _pixelsPerHour = MoxiDefaults.defaults().getGuideGridPixelsPerHour();
         _guideView = (GuideView)v.findViewById(R.id.GridView);
        _guideRoot = v.findViewById(R.id.GuideRoot);

        _timeBarGrid = (TimeBarGrid) v.findViewById(R.id.TimeBarGrid);
        _timeBarGrid.onCreate(_guideTab, v);

        _channelBarGrid = (ChannelBarGrid) v.findViewById(R.id.GuideChannelBarGrid);
        _channelBarGrid.attach(_guideTab, v);

        _channelBarLayout = (ChannelBarLayout) v.findViewById(R.id.GuideChannelLayout);
        // Restores the state captured by the last onDetach, or the one read from
        // savedInstanceState in onCreate.
        _channelBarLayout.setState(_savedChannelBarState);

        _channelBarSlideBtn = v.findViewById(R.id.GuideChannelBarSlider);
        _channelBarSlideBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Forwards slider touches to the layout, so dragging the slider drags the channel
                // bar. The layout's handled flag is returned as-is.
                return getChannelBarLayout().onTouchEvent(event);
            }
        });

        // The guide view is created last, after the time bar and the channel bar grid have been
        // attached to the same root.
        getGuideView().onCreateView(_guideTab, v);
    }

    public void onDetach() {
        Log.i(TAG, "onDetach");
        // Expects attach to have run, because _guideView is dereferenced without a null check.
        _guideView.onDestroyView();
        _guideView = null;

        if( _timeBarGrid != null ) {
            _timeBarGrid.detach();
            _timeBarGrid = null;
        }

        if( _channelBarGrid != null) {
            _channelBarGrid.detach();
        }
        _channelBarGrid = null;

        if( _channelBarLayout != null ) {
            // The state is captured before the layout reference is dropped, so the next attach can
            // restore it.
            _savedChannelBarState = _channelBarLayout.getState();
        }
        _channelBarLayout = null;
    }

    /**
     * Hides the no-result text before the loaders start, so it does not linger from an earlier
     * empty load.
     */
    public void initLoader() {
        Log.i(TAG, "initLoader");
        hideNoResult();
        _gridLoaderManagerHandler.onStart();
    }

    private void hideNoResult() {
        if(_guideView != null)
            _guideView.getNoResultText().setVisibility(View.GONE);
    }

    private void showNoResult() {
        if(_guideView != null)
            _guideView.getNoResultText().setVisibility(View.VISIBLE);
    }

    /**
     * Returns null once onDestroy has cleared the tab, so callers must allow for null.
     */
    public LoaderManager getLoaderManager() {
        if( _guideTab != null) {
            return _guideTab.getLoaderManager();
        }
        return null;
    }

    /**
     * Also null after onDestroy. getStationSort in reload receives whatever this returns.
     */
    public Context getContext() {
        if( _guideTab != null) {
            return _guideTab.getActivity();
        }
        return null;
    }


    /**
     * Built on first use after any filter setter, then reused until a setter changes a flag.
     */
    public List<IStationBase.EFilterTypes> getFilterTypes() {
        if(_filterTypes == null)
            calcFilterTypes();
        return _filterTypes;
    }

    /**
     * Showing hidden stations turns off every filter and leaves the list empty. Otherwise, with HD
     * and favourites on, the list is [FILTER_HIGH_DEFINITION, FILTER_FAVORITE, FILTER_VISIBLE],
     * and FILTER_VISIBLE always comes last.
     */
    private void calcFilterTypes() {
        _filterTypes = new ArrayList<IStationBase.EFilterTypes>();
        if(isShowHidden())
            return;
        if(isShowOnlyHD()) {
            _filterTypes.add(IStationBase.EFilterTypes.FILTER_HIGH_DEFINITION);
        }
        if(isShowOnlyFavs()) {
            _filterTypes.add(IStationBase.EFilterTypes.FILTER_FAVORITE);
        }
        if(isShowOnlyStreaming()) {
            _filterTypes.add(IStationBase.EFilterTypes.FILTER_STREAMING_ONLY);
        }
        if(!isShowHidden()) {
            _filterTypes.add(IStationBase.EFilterTypes.FILTER_VISIBLE);
        }

    }
    /**
     * Pushes the current start time and station sort to the adapter and resets the time bar. It
     * then defers a restart of the master loader.
     */
    public void reload() {
        if (LogManager.isDebug()) {
            Log.d(TAG, "reload 0");
        }

        final ChannelListCursorAdapter channelAdapter = _channelAdapter;
        if (channelAdapter != null) {
            channelAdapter.setStartTime(getStartTime());
            channelAdapter.setSortOrder(GuideHelper.getStationSort(getContext()));
        }

        final GuideView guideView = _guideView;
        if( guideView != null ) {
            // The time bar is looked up again from the view's root here, rather than taken from
            // the _timeBarGrid field.
            final TimeBarGrid timeBarGrid = (TimeBarGrid) guideView.getRootView().findViewById(R.id.TimeBarGrid);
            timeBarGrid.onReload();
            hideNoResult();
        }
        // The Handler is bound to the calling thread's looper, so the stop and restart run after
        // reload returns. Any exception is logged, not thrown.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    final GridLoaderManagerHandler gridLoaderManagerHandler = _gridLoaderManagerHandler;
                    // All loaders are stopped before master loader 0 restarts, so per-channel
                    // loads for the old channel list do not keep running alongside the new query.
                    gridLoaderManagerHandler.stopLoaders();
                    gridLoaderManagerHandler.restartLoader(0);
                } catch(Exception ex) {
                    Log.w(TAG, "failed to restart loader 0", ex);
                }
            }
        });
    }

    public void reloadAll() {
        // Marking every cached cursor stale makes the per-channel path in
        // initLoader(LoaderManager, Cursor) restart each channel when it is next requested.
        _startTime = GuideManager.getInstance().getFirstDateTime();
        getCursorCache().markCursorsStale();
        reload();
    }

    public boolean isShowHidden() {
        return _showHidden;
    }

    public void setShowHidden(boolean showHidden) {
        _showHidden = showHidden;
        // Invalidates the cached filter list. Each of the four setters does the same.
        _filterTypes = null;
    }

    public boolean isShowOnlyHD() {
        return _showOnlyHD;
    }

    public void setShowOnlyHD(boolean showOnlyHD) {
        _showOnlyHD = showOnlyHD;
        _filterTypes = null;
    }

    public boolean isShowOnlyFavs() {
        return _showOnlyFavs;
    }

    public void setShowOnlyFavs(boolean showOnlyFavs) {
        _showOnlyFavs = showOnlyFavs;
        _filterTypes = null;
    }
    public boolean isShowOnlyStreaming() {
        return _showOnlyStreaming;
    }

    public void setShowOnlyStreaming(boolean showOnlyStreaming) {
        _showOnlyStreaming = showOnlyStreaming;
        _filterTypes = null;
    }
    public int getScrollY() {
        return _scrollY;
    }

    public void setScrollY(int scrollY) {
        _scrollY = scrollY;
    }
    /**
     * Loader 0 brings the channel list, and any other id brings one channel's showings. Both paths
     * clear the loading progress on the tab when content or emptiness is known.
     */
    public void onLoadFinished(int loaderId, Cursor cursor) {

        int unFilteredChannelCount;

        if (LogManager.isDebug()) {
            Log.d(TAG, "onLoadFinished " + loaderId + " _guideTab=" + _guideTab);
        }
        // With no tab, or a detached one, only the loader 0 cursor goes to the adapters so it is
        // ready on return. Results from other loaders are dropped.
        if (_guideTab == null || _guideTab.isDetached()  ) {
            Log.d(TAG, "onLoadFinished " + loaderId + " isDetached=" + (_guideTab == null ? "null" : _guideTab.isDetached()));
            if (loaderId == 0) {
                if( _channelAdapter != null)
                    _channelAdapter.swapCursor(cursor);
                if( _channelBarCursorAdapter != null )
                    _channelBarCursorAdapter.swapCursor(cursor);
            }
            return;
        }
        if (loaderId == 0) { //master channel
            // While the view is detached, loader 0 still feeds the adapters but none of the layout
            // or scroll work below runs.
            if( _guideView == null) {
                if( LogManager.isDebug() ) {
                    Log.d(TAG, "onLoadFinished _guideView is null" + loaderId);
                }
                if( loaderId == 0)
                {
                    if(_channelAdapter != null)
                        _channelAdapter.swapCursor(cursor);
                    if( _channelBarCursorAdapter != null )
                        _channelBarCursorAdapter.swapCursor(cursor);
                }
                return;
            }
            if( LogManager.isDebug() ) {
                Log.d(TAG, "onLoadFinished really loading..." + loaderId + " cursor.count=" + (cursor == null ? null : cursor.getCount()));
            }

            // Both lists get the same unfiltered channel count, which the handler takes from the
            // load.
            unFilteredChannelCount = _gridLoaderManagerHandler.getUnFilteredChannelCount();
            _guideView.getChannelList().setUnfilteredRowCount(unFilteredChannelCount);
            _guideView.getChannelBarList().getChannelBarList().setUnfilteredRowCount(unFilteredChannelCount);

            ChannelList channelList = _guideView.getChannelList();
            ChannelBarGrid channelBarGrid = _guideView.getChannelBarList();

            GuideVerticalScrollView verticalScrollView = _guideView.getVerticalScroll();
            GuideVerticalScrollView channelBarVerticalScrollView = _guideView.getVerticalChannelBarScroll();

            // The visible channel IDs are taken before the swap, so the scroll position can be
            // recomputed for the same channels afterwards.
            final List<Integer> channelBarVisibleChannels = channelList.getVisibleIDs();
            // The old cursor that swapCursor returns tells a first load (null) apart from a
            // refresh.
            Cursor oldCursor = channelList.swapCursor(cursor, null, GuideHelper.getStationSort(getContext()));
            channelBarGrid.getChannelBarList().swapCursor(cursor, null);

            //the max scroll is taken from the channel list after the cursor swap
            final int maxScroll = channelList.getMaxScroll();
            // Both scroll views share the channel list's max scroll, which keeps the grid and the
            // channel bar the same height.
            verticalScrollView.setMaxScroll(maxScroll);
            channelBarVerticalScrollView.setMaxScroll(maxScroll);


            //clear existing views after the cursor change
            channelList.clearViews();
            channelBarGrid.getChannelBarList().clearViews();

            channelList.requestLayout();
            channelBarGrid.requestLayout();
            channelBarGrid.getChannelBarList().requestLayout();
            channelList.invalidate();
            channelBarGrid.getChannelBarList().invalidate();

            int scrollY = 0;
            verticalScrollView.requestLayout();

            // An empty result ends the loading progress and shows the no-result text. Scrolling
            // then falls to the else branch and resets to 0.
            if( cursor != null && cursor.getCount() == 0) {
                _guideTab.dismissLoadingProgress();
                showNoResult();
            }

            if( cursor != null && cursor.getCount() > 0) {
                // A first load restores the scroll saved on the tab. A refresh finds the new
                // offset of the channels that were visible before.
                if( oldCursor == null) {
                    scrollY = _guideTab.getScrollY();
                } else {
                    scrollY = channelList.calcScrollY(channelBarVisibleChannels);
                }
                // The target is checked against the current scroll range, child height minus
                // viewport height. With a 2000 px child and an 800 px viewport the range is 1200,
                // so a target of 1500 is deferred until the lists are measured.
                if( scrollY > verticalScrollView.getChildAt(0).getHeight() - verticalScrollView.getHeight()) {

                    //the content is not tall enough yet; scroll the lists once they are measured
                    verticalScrollView.scrollTo(0, scrollY);
                    channelList.scrollAfterMeasure(scrollY);

                    channelBarGrid.getChannelBarList().scrollAfterMeasure(scrollY);
                }
                else {
                    verticalScrollView.scrollTo(0, scrollY);
                    channelBarVerticalScrollView.scrollTo(0, scrollY);

                }

            } else {
                // A null or empty cursor returns both scroll views to the top.
                verticalScrollView.scrollTo(0, 0);
                channelBarVerticalScrollView.scrollTo(0, 0);
            }

            _guideTab.isStackedVisible();
        }
        else {
            // A nonzero id is a channel's showings loader, and the channel list builds that
            // channel's row from its cached data.
            if (_guideView != null)
                _guideView.getChannelList().createChannel(loaderId);
            _guideTab.isStackedVisible();
            _guideTab.dismissLoadingProgress();
        }
    }

    /**
     * The cursor must sit on a channel row whose column 0 is that channel's loader id. A false
     * return means the handler refused another active loader, so the caller stops and retries
     * later. True means it may go on to the next row.
     */
    protected boolean initLoader(LoaderManager lm, Cursor cursor) {
        int loaderId = cursor.getInt(0);
        CursorCache cursorCache = _gridLoaderManagerHandler.getCursorCache();
        int pos = cursorCache.getCursorPosition(loaderId);

        // Position -1 means this channel has no recorded position yet. Its cached cursor is reused
        // if present, or else a first load starts.
        if (pos == -1) {
            if (cursorCache.getCursor(loaderId) != null) {
                // cursor already cached; record its position
                cursorCache.putCursorPosition(loaderId, cursor.getPosition());
            } else if (!_gridLoaderManagerHandler.addActiveLoader(loaderId)) {
                // need to load; too busy... return and call us back later
                return false;
            } else {
                cursorCache.putCursorPosition(loaderId, cursor.getPosition());
                if (LogManager.isDebug()) { Log.d(TAG, "loadShowings initLoader" + loaderId); }
                _gridLoaderManagerHandler.initLoader(loaderId);
            }
        }
        else {
            // The channel is already known, so it is restarted only when its cursor is stale or
            // missing. A fresh cached cursor needs no action.
            if (cursorCache.isCursorStale(loaderId) || (cursorCache.getCursor(loaderId) == null)) {
                // need to load; too busy... return and call us back later
                if (!_gridLoaderManagerHandler.addActiveLoader(loaderId)) {
                    return false;
                }
                _gridLoaderManagerHandler.restartLoader(loaderId);
            }
        }
        return true; // ready to load more
    }
    /**
     * The cache entry is nulled for every id. Loader 0 also empties both adapters, and other ids
     * clear that channel's data only while the view exists.
     */
    public void onLoaderReset(int loaderId) {
        if (LogManager.isDebug()) { Log.d(TAG, "onLoaderReset " + loaderId); }
        // clear prior loader data
        CursorCache cursorCache = _gridLoaderManagerHandler.getCursorCache();
        cursorCache.putCursor(loaderId, null);
        if (loaderId == 0) {
            if( _channelAdapter != null)
                _channelAdapter.swapCursor(null);
            if( _channelBarCursorAdapter != null )
                _channelBarCursorAdapter.swapCursor(null);

        } else if (_guideView != null) {
            cursorCache.clearData(loaderId);
        }
    }
    public ChannelListCursorAdapter getChannelAdapter() {
        return _channelAdapter;
    }

    public ChannelBarCursorAdapter getChannelBarCursorAdapter() {
        return _channelBarCursorAdapter;
    }

    public boolean isStopped() {
        return _gridLoaderManagerHandler.isStopped();
    }

    /**
     * Stopping halts the loaders and detaches the cursor from both adapters. Resuming reattaches
     * the cached loader 0 cursor and requests the visible showings, so onCreate must have run.
     */
    public void setStopped(boolean stopped) {
        _gridLoaderManagerHandler.setStopped(stopped);
        if (stopped) {
            _gridLoaderManagerHandler.stopLoaders();
            _channelBarCursorAdapter.swapCursor(null);
            _channelAdapter.swapCursor(null);

        } else {
            Cursor gridCursor = _gridLoaderManagerHandler.getCursorCache().getCursor(0);
            _channelBarCursorAdapter.swapCursor(gridCursor);
            _channelAdapter.swapCursor(gridCursor);
            loadShowings();
        }
    }
    /**
     * Does nothing while detached. Otherwise it turns the vertical scroll view's top and bottom
     * pixels into channel row positions for the handler.
     */
    public void loadShowings() {
        if (_guideView == null) {
            return;
        }

        int visibleChannelMinPos;
        int visibleChannelMaxPos;
        GuideVerticalScrollView vScroll = _guideView.getVerticalScroll();

        // getTop and getBottom are the scroll view's bounds inside its parent, which the channel
        // list's pixelsToPosition turns into row indexes.
        visibleChannelMinPos = vScroll.getTop();
        visibleChannelMaxPos = vScroll.getBottom();
        visibleChannelMinPos = _guideView.getChannelList().pixelsToPosition(visibleChannelMinPos);
        visibleChannelMaxPos = _guideView.getChannelList().pixelsToPosition(visibleChannelMaxPos);

        // The handler decides which channel loaders in this row range to start or restart.
        _gridLoaderManagerHandler.loadShowings(visibleChannelMinPos, visibleChannelMaxPos);
    }

    public void reloadChannels() {
        // Marks every channel stale, so loadShowings restarts the visible ones through the stale
        // check in initLoader(LoaderManager, Cursor).
        _gridLoaderManagerHandler.getCursorCache().markCursorsStale();
        loadShowings();
    }

    public void reloadChannel(int loaderId) {
        // Only this channel is marked stale, so only its loader restarts when it is in the visible
        // range.
        _gridLoaderManagerHandler.getCursorCache().setCursorStale(loaderId, true);
        loadShowings();
    }
    public CursorCache getCursorCache() {
        return _gridLoaderManagerHandler.getCursorCache();
    }

    public void resetActiveLoaderCount() {
        _gridLoaderManagerHandler.resetActiveLoaderCount();
    }

    public int getPixelsPerHour() {
        return _pixelsPerHour;
    }

    /**
     * Cached after the first call. reloadAll is the only method here that refreshes it.
     */
    public Calendar getStartTime() {
        if( _startTime == null) {
            _startTime = GuideManager.getInstance().getFirstDateTime();
        }
        return _startTime;
    }

    /**
     * Not cached: each call asks GuideManager again.
     */
    public Calendar getEndTime() {
        return GuideManager.getInstance().getLastDateTime();
    }

    /**
     * Shows loading progress only while no master cursor is cached and the EPG database is still
     * loading. It then reloads everything.
     */
    public void activate() {
        Cursor cursor = getCursorCache().getCursor(0);
        if( cursor == null && SQLiteManagerFactory.getSQLiteManager().isLoadingEPG()) {
            _guideTab.progressLoading();
        }
        reloadAll();
    }

    /**
     * Keeps the loader 0 channel cursor, so the adapters still have channels, and drops every
     * per-channel entry.
     */
    public void clearData() {
        _gridLoaderManagerHandler.stopLoaders();
        _gridLoaderManagerHandler.getCursorCache().clearDataOtherThan(0);
    }

    @Override
    public void onVerticalScroll(int y, int bottom) {
        loadShowings();

        ChannelList cl = _guideView.getChannelList();
        GuideFastScroll fastScroll = _guideView.getGuideFastScroll();

        // update the channel list and the fast scroller as we scroll
        if (cl.isPaintDisabled() == false) {
            if (cl != null) {
                cl.onVerticalScroll(y, bottom);
                cl.onScroll();
            }
            if (fastScroll != null) {
                fastScroll.setVisibility(View.VISIBLE);
                fastScroll.invalidate();
            }
        }

        final IGridFragmentController tab = _guideTab;
        if( tab != null )
            tab.setScrollY(y);
    }
    public GuideView getGuideView() {
        return _guideView;
    }

    public View getGuideRoot() {
        return _guideRoot;
    }

    /**
     * Writes nothing while detached, and onCreate then keeps its default or earlier state.
     */
    public void saveState(Bundle outState) {
        if (_channelBarLayout != null) {
            outState.putSerializable(GuideTab.KEY_CHANNELBAR_STATE, _channelBarLayout.getState());
        }
    }

    public ChannelBarLayout getChannelBarLayout() {
        return _channelBarLayout;
    }

    public void setChannelBarState(ChannelBarLayout.State state) {
        if( _channelBarLayout != null )
            _channelBarLayout.setState(state);
    }

    public ChannelBarLayout.State getChannelBarState() {

        if( _channelBarLayout != null )
            return _channelBarLayout.getState();
        // Reports FullCollapse while detached, which matches the field's initial default.
        return ChannelBarLayout.State.FullCollapse;
    }

    public void updateChannelBarLayoutState() {
        // Applies only on phones, where a fully collapsed bar hides the slider and turns off
        // dragging.
        if (MoxiDefaults.defaults().isPhone()) {
            updateChannelBarStatus(_channelBarLayout.getState() == ChannelBarLayout.State.FullCollapse);
        }
    }

    /**
     * Needs attach to have run, because both the slider and the layout are used directly.
     */
    public void updateChannelBarStatus(boolean collapsed) {
        // hide channel bar slider button when the user isn't allowed to slide
        _channelBarSlideBtn.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        _channelBarLayout.setDragEnabled(!collapsed);
    }

    public TimeBarGrid getTimeBarGrid() {
        return _timeBarGrid;
    }
}
