package com.brivivik.whs.views.guide;

import android.content.Loader;
import android.database.Cursor;
import android.util.Log;

import com.brivivik.whs.util.logging.LogManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;

/**
 * Runs cursor loads in a bounded window. Visible positions start before pending ones, and at most
 * getMaxLoaders() loaders run at once.
 */
public abstract class WindowedLoaderManagerHandler implements IWindowedLoaderManagerHandler {
    private static final String TAG = WindowedLoaderManagerHandler.class.getSimpleName();
    /**
     * Both deques are used as stacks, so the most recently queued position loads first.
     */
    protected Deque<LoadData> _pendingLoadQueue = new ArrayDeque<>();
    protected Deque<LoadData> _visibleLoadQueue = new ArrayDeque<>();
    /**
     * Kept equal to the size of _loaderIDSet; addActiveLoader and removeActiveLoader change both
     * together.
     */
    protected int _activeLoaders = 0;
    protected HashSet<Integer> _loaderIDSet = new HashSet<>();
    private boolean _isStopped = false;
    private boolean isDebug = false;

    public WindowedLoaderManagerHandler() {
    }

    public void clear() {
        // Loaders are stopped before the cache is cleared.
        stopLoaders();
        _pendingLoadQueue.clear();
        _visibleLoadQueue.clear();
        getCursorCache().clear();
    }


    public void stopLoaders() {
        // Destroys only loaders counted as active. Queued loads are left for the caller to clear.
        // a copy, since destroying a loader may reset it and remove its id from the set
        for (int id : _loaderIDSet.toArray(new Integer[0])) {
            getLoaderManager().destroyLoader(id);
        }
        _loaderIDSet.clear();
        _activeLoaders = 0;
        getCursorCache().clearPending();
    }

    /**
     * Pairs a loader ID with its position, so the cache can map the ID back to its position.
     */
    public static class LoadData {

        int _id;
        int _position;

        public LoadData(int _id, int _position) {
            this._id = _id;
            this._position = _position;
        }
    }

    /**
     * Marks all cursors as stale
     */
    public void markCursorsStale() {
        getCursorCache().markCursorsStale();
    }

    public void setCursorsNull() {
        getCursorCache().setCursorsNull();
    }


    private boolean isDebug() {
        return isDebug && LogManager.isDebug();
    }

    /**
     * Clear the cursor cache
     */
    public void clearCursorCache() {
        if (isDebug()) Log.d(TAG, "clearCursorCache");
        getCursorCache().clear();
    }

    /**
     * Clear the cursor cache and the data it contains. Update loaders.
     */
    public void clearDataAll() {
        List<Integer> destroyList = getCursorCache().clearDataAll();
        destroyLoaders(destroyList);

    }

    public void destroyLoaders(List<Integer> destroyList) {
        for (int id : destroyList) {
            // IDs still counted as active keep their running loaders.
            if (!_loaderIDSet.contains(id))
                getLoaderManager().destroyLoader(id);
        }
    }

    protected void addVisibleLoad(int position) {
        int id = positionToID(position);
        // if the load is pending or we have a valid cursor, don't add to the load queue
        if (!getCursorCache().isLoadPending(id) && (getCursorCache().getCursor(id) == null || getCursorCache().isCursorStale(id))) {
            LoadData ld = new LoadData(id, position);
            _visibleLoadQueue.push(ld);
        }
    }

    protected void addPendingLoad(int position) {
        int id = positionToID(position);
        // if the load is pending or we have a valid cursor, don't add to the load queue
        if (!getCursorCache().isLoadPending(id) && (getCursorCache().getCursor(id) == null || getCursorCache().isCursorStale(id))) {
            LoadData ld = new LoadData(id, position);
            _pendingLoadQueue.push(ld);
        }
    }

    protected void loadShowings() {
        // While stopped, nothing starts; the queues are kept.
        if (_isStopped) {
            return;
        }

        if (!isActiveLoaderAvailable()) {
            if (isDebug()) Log.d(TAG, "loadShowings No active loader available");
            return;
        }

        // let the implementation queue what to load next
        calculateNextLoad();


        // Pop loads off the visible stack until we run out
        while (!_visibleLoadQueue.isEmpty()) {
            // Peek before pop, so a load that gets no slot stays queued for the next call.
            if (!addActiveLoader(_visibleLoadQueue.peek()._id)) {
                // out of active loaders - stop for now
                return;
            }
            LoadData data = _visibleLoadQueue.pop();
            int id = data._id;
            getCursorCache().putCursorPosition(id, data._position);

            // load cursor if stale
            if (getCursorCache().isCursorStale(id)) {
                if (isDebug()) Log.d(TAG, "loadShowings stale " + id);
                getLoaderManager().restartLoader(id, null, this);
            } else {
                // restart an existing loader that has not been reset, otherwise init one
                Loader<Cursor> loader = getLoaderManager().getLoader(id);
                if (loader == null || loader.isReset()) {
                    getLoaderManager().initLoader(id, null, this);
                } else {
                    getLoaderManager().restartLoader(id, null, this);
                }
            }

            // Marking the ID pending right after starting keeps addVisibleLoad and addPendingLoad
            // from queueing it again.
            getCursorCache().setCursorStale(id, false);
            getCursorCache().setLoadPending(id, true);
        }

        // After visibility loads finish up placeholders until max downloads reached
        while (!_pendingLoadQueue.isEmpty()) {
            // The pending queue is reached only after the visible queue has been emptied.
            if (!addActiveLoader(_pendingLoadQueue.peek()._id)) {
                // out of active loaders - stop for now
                return;
            }
            LoadData data = _pendingLoadQueue.pop();
            int id = data._id;
            getCursorCache().putCursorPosition(id, data._position);

            // load cursor if stale
            if (getCursorCache().isCursorStale(id)) {
                getLoaderManager().restartLoader(id, null, this);
            } else {
                // restart an existing loader that has not been reset, otherwise init one
                Loader<Cursor> loader = getLoaderManager().getLoader(id);
                if (loader == null || loader.isReset()) {
                    getLoaderManager().initLoader(id, null, this);
                } else {
                    getLoaderManager().restartLoader(id, null, this);
                }
            }

            getCursorCache().setCursorStale(id, false);
            getCursorCache().setLoadPending(id, true);
        }

    }

    public boolean isActiveLoaderAvailable() {
        return _activeLoaders < getMaxLoaders();
    }

    public boolean addActiveLoader(int id) {
        if (isDebug()) Log.d(TAG, "addActiveLoader " + _activeLoaders);
        if (_loaderIDSet.contains(id)) {
            return true;
        }
        if (_activeLoaders < getMaxLoaders()) {
            _activeLoaders++;
            _loaderIDSet.add(id);
            return true;
        }
        return false;
    }

    protected void removeActiveLoader(int id) {
        if (_loaderIDSet.remove(id)) {
            // Only known IDs decrement the count. A repeated removal, or one after
            // resetActiveLoaderCount, cannot push it below zero.
            _activeLoaders--;
        }
        if (isDebug()) Log.d(TAG, "removeActiveLoader " + _activeLoaders);
    }

    /**
     * Reset the number of active loaders to show that all of the current tasks have been aborted/replaced
     */
    public void resetActiveLoaderCount() {
        // Like stopLoaders, but running loaders are not destroyed.
        _activeLoaders = 0;
        _loaderIDSet.clear();
        getCursorCache().clearPending();
    }

    public boolean isStopped() {
        return _isStopped;
    }

    public void setStopped(boolean stopped) {
        _isStopped = stopped;
    }
}
