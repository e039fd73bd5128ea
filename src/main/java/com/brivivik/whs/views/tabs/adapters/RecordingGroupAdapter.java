package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.content.Context;

import com.brivivik.whs.R;
import com.brivivik.whs.views.overlays.SearchChildOverlay;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;

/**
 * The Class RecordingGroupAdapter.
 */
public class RecordingGroupAdapter extends SearchGroupAdapter {

    /**
     * Instantiates a new recording group adapter.
     *
     * @param context the context
     * @param p_listener the p_listener
     */
    public RecordingGroupAdapter(Context context, Fragment p_listener) {
        super(context, p_listener);
    }


    @Override
    public SearchChildOverlay createSearchChildfragment(String shortTitle,
                                                            ShowingsQueryInfo showingsQueryInfo,
                                                            String groupId) {
        // Builds the child overlay for one group from this adapter's current search, filter, sort
        // and limit fields, with the given query info and groupId.
        return SearchChildOverlay.newInstance(shortTitle,
                _searchValueBy,
                _showOnlyFavs,
                _showOnlyHD,
                _showOnlyStreamable,
                _searchType,
                _showingfilter,
                _sortAscending,
                _sortByTitle,
                _limit,
                showingsQueryInfo,
                groupId,
                true);
    }

    @Override
    public int getChildBackground() {
        // Recording-specific colors set these rows apart from other search group adapters.
        return R.color.background_recording_child;
    }

    @Override
    public int getGroupBackground() {
        return R.color.background_recording_group;
    }
}
