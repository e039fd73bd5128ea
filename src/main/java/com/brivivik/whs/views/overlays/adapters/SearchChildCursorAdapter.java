/*
 * Reuses the station showings adapter for search results, turning on episode titles and drawing
 * each row with the series airings layout.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.database.Cursor;

import com.brivivik.whs.R;

/**
 * A cursor adapter customized to show episode titles
 */
public class SearchChildCursorAdapter extends StationShowingsCursorAdapter {
    public SearchChildCursorAdapter(Context inContext, Cursor inCursor) {
        super(inContext, inCursor, 0);
        _showEpisodeTitle = true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.series_airings_overlay_list_item;
    }
}
