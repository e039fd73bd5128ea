/*
 * Cursor loader callbacks plus the parts a windowed loader needs: a position-to-loader-id mapping,
 * a loader cap, a cursor cache, the LoaderManager and a next-load hook.
 */
package com.brivivik.whs.views.guide;

import android.app.LoaderManager;
import android.database.Cursor;

import com.brivivik.whs.views.utils.guide.CursorCache;

public interface IWindowedLoaderManagerHandler extends LoaderManager.LoaderCallbacks<Cursor> {
    int positionToID(int position);

    void calculateNextLoad();

    int getMaxLoaders();

    CursorCache getCursorCache();

    LoaderManager getLoaderManager();
}
