package com.brivivik.whs.views.guide.grid;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideLoaderManager;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.WindowedLoaderManagerHandler;
import com.brivivik.whs.views.utils.guide.CursorCache;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.ArrayList;

/**
 * LoaderManagerHandler loads the program data for the grid.
 */
public class GridLoaderManagerHandler extends WindowedLoaderManagerHandler implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = GridLoaderManagerHandler.class.getSimpleName();

	// Caches channel and showings cursors.
	public static final int GRID_CURSOR_CACHE_ID = 1; // cursors
	private CursorCache _cursorCache = null;
	private int _unFilteredChannelCount = 0;

	static final int MAX_LOADERS = 1;
	
	// _startPosition and _endPosition are the positions up to the next
	// calculation.
	// We get a little larger window to lessen between calculations.
	private int _startPosition = 0, _endPosition = 0;
	static final int MAX_WINDOW = 200;
	
	// The visible range on screen.
	private int _visibleStart = 0, _visibleEnd = 0;
	
	private int _prevStartPosition = 0, _prevEndPosition = 0;
	private int _rowCount; 
	private boolean _isDebug = false;
	
	private GridGuideController _gridGuideController;


	/**
	 * Create a new LoaderManagerHandler.
	 * 
	 * @param gridGuideController the controller providing context and LoaderManager.
	 */
	public GridLoaderManagerHandler(GridGuideController gridGuideController) {
		_gridGuideController = gridGuideController;
		// The cache lives in the GuideLoaderManager singleton under GRID_CURSOR_CACHE_ID, so a new
		// handler reuses cursors loaded by an earlier one. An empty cache is created and
		// registered only when none exists.
		_cursorCache = GuideLoaderManager.getInstance().getCursorCache(GRID_CURSOR_CACHE_ID);
		if( LogManager.isDebug()) {
			Log.d(TAG, "cursorCache=" + _cursorCache);
		}
        if( _cursorCache == null) {
        	_cursorCache = new CursorCache();
    		GuideLoaderManager.getInstance().putCursorCache(GRID_CURSOR_CACHE_ID, _cursorCache);
        }
	}
	
	/**
	 * internal var to prevent excess logging and only act upon logging if in
	 * debug mode. Set to false for release.
	 * 
	 * @return
	 */
	private boolean isDebug() {
		return _isDebug && LogManager.isDebug();
	}
	
	/**
	 * getGridCursor for channel (0) or station (>0)
	 */
	public Cursor getGridCursor(int id) {
		// Looks the cache up through the singleton on every call instead of reading _cursorCache.
		return GuideLoaderManager.getInstance().getCursorCache(GRID_CURSOR_CACHE_ID).getCursor(id);
	}
	
	/**
	 * Return the LoaderManager provided by _gridGuideController
	 */
	@Override
	public LoaderManager getLoaderManager() {
		return _gridGuideController.getLoaderManager();
	}
	
	/**
	 * Return the Context provided by _gridGuideController
	 * @return Context
	 */
	private Context getContext() {
		return _gridGuideController.getContext();
	}
	
	/**
	 * Mark the cursors stale so the cursorCache will update them as necessary
	 */
	@Override
	public void markCursorsStale() {
		_cursorCache.markCursorsStale();
	}
	/**
	 * Set the cursors to null so the cursorCache will update them as necessary
	 */
	@Override
	public void setCursorsNull() {
		_cursorCache.setCursorsNull();
	}
	
	/**
	 * clearCursorCache
	 */
	@Override
	public void clearCursorCache() {
		if( isDebug()) {
			Log.d(TAG, "clearCursorCache");
		}
		_cursorCache.clear();
	}

	/**
	 * onCreateLoader for both channel and show db queries.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int id, Bundle bundle) {
		if( isDebug()) {
			Log.d(TAG, "onCreateLoader " + id);
		}
		Loader<Cursor> loader;

		// Id 0 loads the station list. Any other id is taken as the channel id whose showings are
		// loaded.
		if (id == 0) {
			loader = new CursorLoader(getContext()) {
				@Override
				public Cursor loadInBackground() {
					Cursor cursor = null;
					try {
						cursor = GuideManager.getInstance().getAllStations(_gridGuideController.getFilterTypes(), GuideHelper.getChannelTypes(), 
								GuideHelper.getStationSort(getContext()));
						if (cursor != null) {
							cursor.moveToFirst();
						}

						// Get the count without filtering for later reference.
						if (_unFilteredChannelCount == 0) {
							// With no filters active, the filtered cursor already gives the
							// unfiltered count, so no second query is needed.
							if (_gridGuideController.getFilterTypes().size() == 0) {
								_unFilteredChannelCount = cursor.getCount();
							} else {
								// An empty filter list asks GuideManager for every station, which
								// gives the unfiltered count.
								ArrayList<IStationBase.EFilterTypes> filters = new ArrayList<IStationBase.EFilterTypes>();
								Cursor countCursor = GuideManager.getInstance().getAllStations(filters, GuideHelper.getChannelTypes(), 
										GuideHelper.getStationSort(getContext()));
								if (countCursor != null) {
									_unFilteredChannelCount = countCursor.getCount();
									countCursor.close();
								}
							}
						}
						return cursor;
					} catch (Exception ex) {
						// On failure the partly built cursor is closed and the loader delivers
						// null. onLoadFinished then stores null for this id.
						Log.w(TAG, "Exception in loadInBackground.  Probably geting new EPG data");
						if (cursor != null) {
							try {
								cursor.close();
							} catch (Exception ex2) {
							}
						}
					}
					
					return null;
				}
			};
		} else {
			loader = new CursorLoader(getContext()) {
				@Override
				public Cursor loadInBackground() {
					Cursor cursor = null;
					try {
						cursor = GuideManager.getInstance().getShowingsWithChannelID(id);
						if (cursor != null) {
							cursor.moveToFirst();
						}
						
						return cursor;
					} catch (Exception ex) {
						Log.w(TAG, "Exception in loadInBackground.  Probably geting new EPG data");
						if (cursor != null) {
							try {
								cursor.close();
							} catch (Exception ex2) {
							}
						}
					}
					
					return null;
				}
			};
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if( isDebug()) {
			Log.d(TAG, "onLoadFinished " + (loader != null ? loader.getId() : null));
		}
		
		final int loaderId = loader.getId(); 

		// _rowCount is set only by the channel cursor. calculatePositions clamps against it, so it
		// must be updated before loadShowings runs below.
		if( loaderId == 0) { // Channel cursor. Set _rowCount:
			if( cursor != null) {
				_rowCount = cursor.getCount();
			} else {
				_rowCount = 0;
			}
		}
		// The loader slot is freed and the pending flag cleared before loadShowings, so the next
		// queued row can start loading.
		removeActiveLoader(loaderId);
		_cursorCache.putCursor(loaderId, cursor);
		getCursorCache().setLoadPending( loaderId, false);
		
		_gridGuideController.onLoadFinished(loader.getId(), cursor);
		
		// Each finished load chains the next one, which keeps the queue draining one loader at a
		// time.
		loadShowings();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if( isDebug()) {
			Log.d(TAG, "onLoaderReset " + (loader != null ? loader.getId() : null));
		}
		_gridGuideController.onLoaderReset(loader.getId());
	}

	public void initLoader(final int loaderId) {
		if( isDebug()) {
			Log.d(TAG, "initLoader id=" + loaderId + " cursor=" + _cursorCache.getCursor(loaderId));
		}
		// A cached cursor is not reloaded. Use restartLoader to force a fresh query.
		if ( _cursorCache.getCursor(loaderId) != null) {
			return;
		}
		// Start the loader cursor
		getLoaderManager().initLoader(loaderId, null, this);
	}

	public void restartLoader(final int loaderId ) {
		getLoaderManager().restartLoader(loaderId, null, this);
	}
	
	/**
	 * Cursor is keyed by id. id 0 is channel cursor, id 1-n are program
	 * cursors. param id: 0 is channel cursor, id 1-n are program cursors.
	 */
	public Cursor getCursor(int id) {
		return _cursorCache.getCursor(id);
	}
	
	/**
	 * _cursorCache is keyed by id. id 0 is channel cursor, id 1-n are program
	 * cursors
	 */
	@Override
	public CursorCache getCursorCache() {
		return _cursorCache;
	}
	
	/**
	 * Get the unfiltered channel count.
	 */
	public int getUnFilteredChannelCount() {
		return _unFilteredChannelCount;
	}
	
	/**
	 * Convert a cursor channel position to an id at that same position.
	 * 
	 * @param position
	 * @return id at that location
	 */
	@Override
	public int positionToID(int position) {
		Cursor channelCursor = getCursorCache().getCursor(0);

		// Returns -1 if there is no channel cursor or the position is outside it.
		int id = -1;

		if (channelCursor != null) {
			if (channelCursor.moveToPosition(position)) {
				// Column 0 of the channel cursor holds the id that keys the showings cursors and
				// their loaders.
				id = channelCursor.getInt(0);
			} else {
				Log.e(TAG, "Error channelCursor move false.");
			}
		} else {
			Log.e(TAG, "Error channelCursor is null.");
		}
		return id;
	}

	/**
	 * Calculate position information based on the current scroll position and
	 * then load new cursors
	 * 
	 * @param visibleStart
	 *            the start item in the grid view
	 * @param visibleEnd
	 *            the end item in the grid view
	 */
	public void loadShowings(int visibleStart, int visibleEnd) {
		calculatePositions(visibleStart, visibleEnd);
		// If we have a cursor then we fetch more data.
		if( isActiveLoaderAvailable()) {
			loadShowings();
		} 
		else {
			if ( isDebug()) {
				Log.d(TAG, "loadShowings No active loader available");
			}
		}
	}
	
	/**
	 * Calculate visible positions and window positions for the guideView items and sets _visibleStart, _visibleEnd, 
	 * _startPosition, _endPosition. This routine gets a max window of 200 stations. The window should be
	 * more compatible with rendering speeds.
	 */

	public void calculatePositions(int visibleStart, int visibleEnd) {
		// Saves the previous window so calculateNextLoad can drop rows that have left it.
		_prevStartPosition = _startPosition;
		_prevEndPosition = _endPosition;

		_visibleStart = visibleStart;
		_visibleEnd = visibleEnd;

		_startPosition = visibleStart;
		_endPosition = visibleEnd;

		// The window adds MAX_WINDOW rows, split around the visible range. For example, with
		// visibleStart=300 and visibleEnd=310 the window is 200..410. With visibleStart=30,
		// remainder is 100-70=30, giving a start of 0 and an end of visibleEnd+170.
		int remainder = MAX_WINDOW / 2;
		if (remainder > visibleStart) {
			remainder = remainder - Math.abs(visibleStart - (MAX_WINDOW / 2));
		}
		_startPosition = _startPosition - remainder;
		if (_startPosition < 0) {
			_startPosition = 0;
		}
		_endPosition = _endPosition + (MAX_WINDOW - remainder);
		// With _rowCount 0 both ends become -1, so no position loops run.
		if (_endPosition >= _rowCount) {
			_endPosition = _rowCount - 1;
		}
		if (_visibleEnd >= _rowCount) {
			_visibleEnd = _rowCount - 1;
		}
	}
	
	/**
	 * Check for channel cursor. If NULL initialize the loader. If the cursor is
	 * not NULL then load showings.
	 */
	@Override
	protected void loadShowings() {
		// Showings need the channel cursor to map positions to ids. Without it, only the channel
		// loader is started, and only if no loader with id 0 exists yet.
		if( getCursorCache().getCursor(0) != null) {
			super.loadShowings();
		} else {
			Loader<Cursor> loader = getLoaderManager().getLoader(0);
			if ( loader == null) {
				initLoader(0);
			}
		}
	}
	
	/**
	 * If _startPosition and/or _endPosition have changed then clear old data and add items
	 * moving into _startPosition or _endPosition into the pendingLoadQueue and set
	 * the instance lists _visibleStart _visibleEnd.
	 */
	@Override
	public void calculateNextLoad() {
		GuideView guideView = _gridGuideController.getGuideView();
		GuideVerticalScrollView verticalScrollView = guideView.getVerticalScroll();
		int visibleTop = guideView.getVerticalScroll().getScrollY();
		// getBottom() is used as the visible height, so the end position assumes the scroll view
		// starts at the top of its parent.
		int visibleHeight = guideView.getVerticalScroll().getBottom();
		
		// Converts pixel offsets into channel row positions.
		_visibleStart = guideView.getChannelList().pixelsToPosition(visibleTop);
		_visibleEnd = guideView.getChannelList().pixelsToPosition(visibleTop + visibleHeight);
		calculatePositions(_visibleStart, _visibleEnd);
		if( isDebug()) {
			Log.d(TAG, "calculateNextLoad _visibleStart=" + _visibleStart
					+ " _visibleEnd=" + _visibleEnd
					+ " _startPosition=" + _startPosition
					+ " _endPosition=" + _endPosition);
		}

		// Both queues are rebuilt from scratch on every calculation.
		_visibleLoadQueue.clear();
		_pendingLoadQueue.clear();

		Cursor channelCursor = getCursorCache().getCursor(0);
		// Clear prefetched row data that has moved out of range.
		// End:
		if (_prevEndPosition >= channelCursor.getCount()) {
			_prevEndPosition = channelCursor.getCount() - 1;
		}

		for (int i = _endPosition + 1; i <= _prevEndPosition; i++) {
			int id = positionToID(i);
			if (getCursorCache().getCursor(id) != null) {
				if( isDebug()) {
					Log.d(TAG, "calcNextLoad delete past end i=" + i + " id=" + id);
				}
				getCursorCache().clearData(id);
				// Destroying the loader as well as clearing the data stops a late result from
				// refilling the dropped row.
				getLoaderManager().destroyLoader(id);
			}
		}

		// Start:
		for (int i = _startPosition - 1; i >= _prevStartPosition; i--) {
			int id = positionToID(i);
			if (getCursorCache().getCursor(id) != null) {
				if( isDebug()) {
					Log.d(TAG, "calcNextLoad delete before start i=" + i + " id=" + id);
				}
				getCursorCache().clearData(id);
				getLoaderManager().destroyLoader(id);
			}
		}

		// While dragging, loading is posted to the scroll view's handler instead.
		if (!verticalScrollView.isBeingDragged()) {
			// added start- and end- loads up to their visible begin and end:
			for (int i = _startPosition; i < _visibleStart; i++) {
				addPendingLoad(i);
			}
			// Rows outside the visible range are queued from the window edges inward.
			for (int i = _endPosition; i > _visibleEnd; i--) {
				addPendingLoad(i);
			}
		} else {
			// While dragging, off-screen rows are not queued. A load is posted to the scroll
			// view's handler so it runs after this pass.
			verticalScrollView.getHandler().post(new Runnable() {
				@Override
				public void run() {
					loadShowings();
				}
			});
		}

		// load visible items first to line them up and add them last to
		// pendingQueue so they get popped first when "nextInLine"
		for (int i = _visibleEnd; i >= _visibleStart; i--) {
			addVisibleLoad(i);
		}		
	}
	
	/**
	 * Called in the guideView  onStart. Check for a channelcursor and if it exists then load showings.
	 * If a channel cursor doesn't exist then load one first.
	 */
	public void onStart( ) {
		// Cleared before loading so the base handler does not ignore the loads.
		setStopped(false);
		if( getCursorCache().getCursor(0) == null) {
			initLoader(0);
		} else {
			loadShowings();
		}
	}
	
	
	@Override
	public int getMaxLoaders() {
		return MAX_LOADERS;
	}
}
