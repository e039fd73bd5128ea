/*
 * Shows the filter options for on-demand content by reusing the shared filter options layout.
 * Options that do not apply are hidden, and the streaming-only option is shown only when two
 * streaming preferences are both on. onAttach chooses whether filter results go to the activity or
 * to the target fragment, depending on whether the device is a phone.
 */
package com.brivivik.whs.views.overlays;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.usage.ITrackableView;

public class VODOptionsOverlay extends FilterOptionsOverlay implements ITrackableView, AdapterView.OnItemClickListener{

    private static final String TAG = "VODOptionsOverlay";

    /**
     * Stores the initial filter, HD flag and streaming flag under keys defined by
     * FilterOptionsOverlay, which are read back there.
     */
    public static VODOptionsOverlay newInstance(ShowingFilter showingfilter, boolean showOnlyHD, boolean showOnlyStreamable) {
        VODOptionsOverlay retval = new VODOptionsOverlay();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_KEY_FILTER, showingfilter);
        args.putBoolean(BUNDLE_KEY_HD, showOnlyHD);
        args.putBoolean(BUNDLE_KEY_STREAMING, showOnlyStreamable);

        retval.setArguments(args);
        return retval;
    }


    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach");
        super.onAttach(activity);

        try {
            MoxiDefaults defaults = MoxiDefaults.defaults();
            if (defaults.isPhone()) {
                _filterOptionsListener = (FilterOptionsListener) activity;
            } else {
                Fragment fragment = getTargetFragment();
                if (fragment != null) {
                    _filterOptionsListener = (FilterOptionsListener) fragment;
                }
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FilterOptionsListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View retval = super.onCreateView(inflater, container, savedInstanceState);
        // source, star rating and favorites options are not used for VOD
        retval.findViewById(R.id.ll_source).setVisibility(View.GONE);
        retval.findViewById(R.id.ll_star_rating).setVisibility(View.GONE);
        retval.findViewById(R.id.favorites_only).setVisibility(View.GONE);

        // show the streaming filter only when mobile and VOD streaming are enabled
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        // Both preferences default to false when unset, so the streaming option shows only when
        // both are explicitly true. For example, true and false hides it.
        boolean isLocalStreaming = prefs.getBoolean("mobile_stream_android", false);
        boolean isVodStreaming = prefs.getBoolean("mobile_stream_vod", false);
        boolean showHideOptionSTREAMING = isLocalStreaming && isVodStreaming;

        View ll = retval.findViewById(R.id.streaming_only);
        if (showHideOptionSTREAMING) {
            ll.setVisibility(View.VISIBLE);
        } else {
            ll.setVisibility(View.GONE);
            // clear the streaming-only flag when the option is hidden
            _isStreamingOnly = false;
        }

        return retval;
    }

    @Override
    public String getOverlayTitle() {
        return getString(R.string.vod_options_title);
    }

    @Override
    public int getLayout() {
        return R.layout.options_filter;
    }

    @Override
    public String getTrackerIdentity() {
        return "guide.header.options";
    }

}
