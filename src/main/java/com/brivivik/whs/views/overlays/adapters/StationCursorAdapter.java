package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.database.Cursor;

import com.brivivik.whs.R;

/**
 * A cursor adapter for station showings that hides the station logo and shows episode titles
 */
public class StationCursorAdapter extends OverlayShowingsCursorAdapter {

    public StationCursorAdapter(Context inContext, Cursor inCursor) {
        // Flags of 0 are passed to the base adapter. Rows show episode titles, and the station
        // logo is hidden because all rows belong to one station.
        super(inContext, inCursor, 0);
        _showStationLogo = false;
        _showEpisodeTitle = true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.station_showings_overlay_list_item;
    }
}
