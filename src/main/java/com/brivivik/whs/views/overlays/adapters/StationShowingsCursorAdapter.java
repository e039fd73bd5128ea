/*
 * Base for station showing adapters that remembers which station's logo was tapped and runs an
 * optional callback. Callers register a Runnable, then read the station from getClickedStation
 * inside it.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.database.Cursor;

import com.brivivik.whs.model.guide.protocols.IStationBase;

public abstract class StationShowingsCursorAdapter extends OverlayShowingsCursorAdapter {
    private Runnable _onStationLogoClickedRunnable;
    private IStationBase _clickedStation;

    public StationShowingsCursorAdapter(Context inContext, Cursor inCursor, int inFlags) {
        super(inContext, inCursor, inFlags);
    }

    @Override
    public void onStationLogoClicked(IStationBase inStation){
        // Stored before the callback runs so the Runnable sees this station; it stays set until
        // the next tap.
        _clickedStation = inStation;
        if (_onStationLogoClickedRunnable != null) {
            _onStationLogoClickedRunnable.run();
        }
    }


    public void setOnStationLogoClickedRunnable(Runnable inRunnable) {
        _onStationLogoClickedRunnable = inRunnable;
    }

    public IStationBase getClickedStation() {
        return _clickedStation;
    }
}
