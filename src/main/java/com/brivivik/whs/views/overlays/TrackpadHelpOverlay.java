/*
 * Shows the trackpad gesture help screen, filling a grid in the layout with the gesture entries
 * supplied by GestureGridAdapter.
 */
package com.brivivik.whs.views.overlays;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.brivivik.whs.R;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.remote.GestureGridAdapter;

public class TrackpadHelpOverlay extends BaseOverlay implements ITrackableView {
    @Override
    public String getTitle() {
        return getString(R.string.trackpad_gesture_help_label);
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_trackpad_help;
    }

    @Override
    public String getTrackerIdentity() {
        // No tracker identity is reported for this overlay.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retval = super.onCreateView(inflater, container, savedInstanceState);

        // fill the gesture grid with the gesture directions
        GridView trackPadGestureGrid = (GridView) retval.findViewById(R.id.gesture_grid);
        // The grid is filled only when the layout contains it, so a layout without the grid still
        // inflates without error.
        if (trackPadGestureGrid != null) {
            trackPadGestureGrid.setAdapter(new GestureGridAdapter(trackPadGestureGrid.getContext()));
        }

        return retval;
    }
}
