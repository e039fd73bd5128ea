/*
 * Specializes the filter overlay for the program guide. It hides the genre header, offers a link
 * that toggles the lineup editor, and shows the guide row only while no spinner filter is active.
 * The factory packs the starting filter and flags into arguments, which the base class and
 * onCreate read. Listeners come from the target fragment when one is set, otherwise from the host
 * activity. The streaming switch requires two preferences instead of one.
 */
package com.brivivik.whs.views.overlays;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.usage.ITrackableView;

public class GuideOptionsOverlay extends FilterOptionsOverlay implements ITrackableView{

    private static final String TAG = GuideOptionsOverlay.class.getSimpleName();
    private static final String BUNDLE_KEY_EDIT_LINEUP = TAG + ".editLineup";
    private EditLineupListener _editLineupListener;
    private boolean _hasFilter = false;
    private boolean _isEditingLineup = false;

    /**
     * Builds the overlay with its starting state in the arguments bundle, using the base class
     * keys plus the edit-lineup key.
     */
    public static GuideOptionsOverlay newInstance(ShowingFilter filter,
            boolean isEditLineup, boolean isHDOnly, boolean isFavoritesOnly,
            boolean isStreamingOnly) {
        GuideOptionsOverlay f = new GuideOptionsOverlay();
        // Parameters are read onCreate and onCreateView
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_EDIT_LINEUP, isEditLineup);
        args.putParcelable(BUNDLE_KEY_FILTER, filter);
        args.putBoolean(BUNDLE_KEY_HD, isHDOnly);
        args.putBoolean(BUNDLE_KEY_FAV, isFavoritesOnly);
        args.putBoolean(BUNDLE_KEY_STREAMING, isStreamingOnly);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called to do initial creation of a fragment
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            if (arguments.containsKey(BUNDLE_KEY_EDIT_LINEUP)) {
                // The editing state stays false when the argument is absent.
                this._isEditingLineup = arguments.getBoolean(BUNDLE_KEY_EDIT_LINEUP);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creates and returns the view hierarchy associated with the fragment
        Log.i(TAG, "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Remove the header portion of the genre spinner
        LinearLayout header = (LinearLayout)view.findViewById(R.id.header_filter);
        // The header is hidden only after the base class found it, so the filter controller is
        // still attached and its filter is still reported.
        if (header != null) {
            header.setVisibility(View.GONE);
        }

        // The label shows the hide action while editing and the edit action otherwise.
        this._editLineupTv.setText(this.getResources().getString(
                _isEditingLineup ? R.string.options_overlay_hide_lineup_editor :R.string.options_overlay_edit_lineup));
        this._editLineupTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_editLineupListener != null) {
                    // Asks the listener to switch to the opposite of the current editing state,
                    // then closes the overlay whether or not a listener exists.
                    _editLineupListener.onEditLineup(!_isEditingLineup);
                }
                dismissOptions();
            }
        });

        // The guide row is visible only when there is no active spinner filter. This is computed
        // once here and refreshed in filterChanged.
        this._hasFilter = this._filterController != null && this._filterController.getFilter() != null ? this._filterController.getFilter().hasFilter() : false;
        this._guideView.setVisibility(this._hasFilter ? View.GONE : View.VISIBLE);

        // streaming only filter
        boolean streamingAllowed = MoxiSharedPreferences.getInstance().getBoolean(
                "mobile_stream_android", false) &&
                MoxiSharedPreferences.getInstance().getBoolean(
                        "mobile_stream_live", false);
        // This check is stricter than the base class, requiring both mobile_stream_android and
        // mobile_stream_live. It runs after the base, so the flag is forced to false if either
        // preference is off.
        View streamingOnlyView = view.findViewById(R.id.streaming_only);
        if (streamingAllowed) {
            streamingOnlyView.setVisibility(View.VISIBLE);
        } else {
            streamingOnlyView.setVisibility(View.GONE);
            this._isStreamingOnly = false;
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach");
        super.onAttach(activity);

        // This makes sure that the host activity has implemented the callback
        // interface. If not, it throws an exception.
        Fragment target = this.getTargetFragment();

        // Prefers the target fragment over the activity for each listener. Whichever one is chosen
        // must implement both interfaces, or attaching fails with a ClassCastException.
        try {
            if (target != null) {
                this._filterOptionsListener = (FilterOptionsListener)target;
            } else {
                this._filterOptionsListener = (FilterOptionsListener)activity;
            }
        } catch (ClassCastException e) {
            // The message names the activity even when the failing cast was against the target
            // fragment.
            throw new ClassCastException(activity.toString() + " must implement FilterOptionsListener");
        }

        try {
            if (target != null) {
                this._editLineupListener = (EditLineupListener)target;
            } else {
                this._editLineupListener = (EditLineupListener)activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EditLineupListener");
        }

    }

    @Override
    protected void filterChanged() {
        super.filterChanged();
        // After the base class reports, the guide row is shown or hidden to match the new filter
        // state.
        this._hasFilter = this.hasFilter();
        this._guideView.setVisibility(this._hasFilter ? View.GONE : View.VISIBLE);
    }

    public interface EditLineupListener {
        /**
         * Receives the requested editing state, which is the opposite of the current one.
         */
        public void onEditLineup(boolean isEdiling);
    }

    @Override
    public String getOverlayTitle() {
        return getString(R.string.guide_options_title);
    }

    @Override
    public int getLayout() {
        // Uses the options_filter layout, which the base class inflates.
        return R.layout.options_filter;
    }

    @Override
    public String getTrackerIdentity() {
        // Fixed identity used for usage tracking of this overlay.
        return "guide.header.options";
    }
}
