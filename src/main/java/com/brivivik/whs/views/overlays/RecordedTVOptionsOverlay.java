/*
 * Shows the recorded TV options screen on top of the shared filter options overlay and adds a
 * choice between sorting by time and by title. Tapping the sort that is already chosen flips its
 * direction. The sort state starts from the fragment arguments, can be overridden by saved state,
 * is kept in step with two radio buttons and their arrow drawables, and is reported to the sort
 * listener when the view is destroyed. On phones the activity supplies both listeners; on tablets
 * the target fragment supplies only the filter listener. The favorites and HD filters are always
 * hidden, and the streaming-only filter is hidden and cleared unless preferences allow it.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.usage.ITrackableView;

public class RecordedTVOptionsOverlay extends FilterOptionsOverlay implements ITrackableView
{
    private static final String TAG = RecordedTVOptionsOverlay.class.getSimpleName();

    //----------------------------------------------------------------------

    public interface ShowTypeOptionsListener
    {
        public void onShowTypeChanged(int show_type);
    }

    //----------------------------------------------------------------------

    public static RecordedTVOptionsOverlay newInstance(boolean initialsSortByTitle,
            boolean initialSortAsc, boolean initialStreamingOnly)
    {
        RecordedTVOptionsOverlay efc  = new RecordedTVOptionsOverlay();

        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_SORT_BY_TITLE, initialsSortByTitle);
        args.putBoolean(BUNDLE_KEY_SORT_ASC, initialSortAsc);
        args.putBoolean(BUNDLE_KEY_STREAMING, initialStreamingOnly);
        efc.setArguments(args);

        return efc;
    }

    //----------------------------------------------------------------------

    private RadioGroup _sortGroup;
    private RadioButton _timeButton, _alphaButton;
    private View.OnClickListener _sortClickListener;

    /**
     * The defaults give a title sort in ascending order whenever the arguments or saved state lack
     * the sort keys.
     */
    protected boolean _sortByTitle = true;
    protected boolean _sortAsc = true;

    //----------------------------------------------------------------------

    public RecordedTVOptionsOverlay()
    {
    }

    //----------------------------------------------------------------------

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    //----------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Hide the "header"
        LinearLayout header = (LinearLayout) view.findViewById(R.id.header_filter);
        if (header != null)
        {
            header.setVisibility(View.GONE);
        }

        Bundle args = getArguments();
        if (args != null)
        {
            // Runs before the buttons are looked up, so setSortType here only stores the values.
            initSortProperties(args);
        }

        _sortGroup = (RadioGroup) view.findViewById(R.id.search_sort_toggleGroup);

        if (_sortGroup != null)
        {
            _sortClickListener = new View.OnClickListener() {
                public void onClick(View v)
                {
                    final int id = v.getId();
                    if (id == R.id.search_sort_time_rb || id == R.id.search_sort_alpha_rb)
                    {
                        boolean currentByTitle = _sortByTitle;

                        // Example: with a time sort in ascending order, tapping time keeps
                        // _sortByTitle false, so it equals the current value and the order becomes
                        // descending. Tapping alpha instead changes the sort and keeps the
                        // ascending direction.
                        _sortByTitle = (id == R.id.search_sort_alpha_rb);

                        // Tapping the already selected sort flips its direction
                        if (_sortByTitle == currentByTitle)
                            _sortAsc = !_sortAsc;

                        // Redraws both buttons, because the checked button and the arrow drawables
                        // depend on both flags.
                        updateSortFilterButtons();
                    }
                }
            };

            _timeButton = (RadioButton) view.findViewById(R.id.search_sort_time_rb);
            _timeButton.setOnClickListener(_sortClickListener);

            _alphaButton = (RadioButton) view.findViewById(R.id.search_sort_alpha_rb);
            _alphaButton.setOnClickListener(_sortClickListener);

            // Applied after the arguments, so saved state wins. Both keys must be present;
            // otherwise the argument values remain.
            if (savedInstanceState != null && 
                    savedInstanceState.containsKey(BUNDLE_KEY_SORT_BY_TITLE) &&
                    savedInstanceState.containsKey(BUNDLE_KEY_SORT_ASC) )
            {
                setSortType(savedInstanceState.getBoolean(BUNDLE_KEY_SORT_BY_TITLE), savedInstanceState.getBoolean(BUNDLE_KEY_SORT_ASC));
            }

            // Called even when nothing was restored, so the initial sort is shown.
            updateSortFilterButtons();
        }

        // The recorded TV options block is shown only on phones.
        _recordedTvOptions.setVisibility(MoxiDefaults.defaults().isPhone()? View.VISIBLE: View.GONE);  //Remove View for Tablets

        // Hide Streaming Only option if device or feature is not enabled
        boolean streamingAllowed = 
                MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false) &&
                MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_dvr", false);
        View streaming = view.findViewById(R.id.streaming_only);
        if (streamingAllowed)
        {
            streaming.setVisibility(View.VISIBLE);
        }
        else
        {
            streaming.setVisibility(View.GONE);
            // Forces the streaming-only filter off so that a hidden option cannot stay in effect.
            _isStreamingOnly = false;
        }
        
        // Hide the favorites and HD filters
        view.findViewById(R.id.favorites_only).setVisibility(View.GONE);
        view.findViewById(R.id.hd_only).setVisibility(View.GONE);
        
        return view;
    }

    //----------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach");
        super.onAttach(activity);

        try
        {
            // On a phone the activity must implement both listeners, or a ClassCastException is
            // thrown.
            if (MoxiDefaults.defaults().isPhone())
            {
                _filterOptionsListener = (FilterOptionsOverlay.FilterOptionsListener) activity;
            }
            else
            {
                // On a tablet, the target fragment, if one is set, becomes the filter listener,
                // and the method returns before the sort listener is assigned.
                Fragment callback = getTargetFragment();
                if (callback != null)
                {
                    _filterOptionsListener = (FilterOptionsOverlay.FilterOptionsListener) callback;
                }
                // Tablets have no sort listener
                return;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FilterOptionsListener");
        }

        try
        {
            _sortOptionsListener = (FilterOptionsOverlay.SortOptionsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SortOptionsListener");
        }
    }

    //----------------------------------------------------------------------

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Both flags are saved so that onCreateView can restore them after recreation.
        outState.putBoolean(BUNDLE_KEY_SORT_BY_TITLE, _sortByTitle);
        outState.putBoolean(BUNDLE_KEY_SORT_ASC, _sortAsc);
    }

    //----------------------------------------------------------------------

    @Override
    public void onDestroyView()
    {
        // The sort is reported once, when the overlay closes, rather than on every tap. The report
        // is skipped when no sort listener was attached.
        if (_sortOptionsListener != null)
        {
            //Notify the listener of the chosen sort on dismiss of the overlay
            _sortOptionsListener.onSort(_sortByTitle, _sortAsc);
        }

        super.onDestroyView();
    }

    //----------------------------------------------------------------------

    private void initSortProperties(Bundle args)
    {
        // Both keys are required. If only one is present, the defaults stay in place.
        if (args.containsKey(BUNDLE_KEY_SORT_BY_TITLE) && args.containsKey(BUNDLE_KEY_SORT_ASC) )
        {
            setSortType(args.getBoolean(BUNDLE_KEY_SORT_BY_TITLE), args.getBoolean(BUNDLE_KEY_SORT_ASC));
        }
    }

    //----------------------------------------------------------------------

    private void updateSortFilterButtons()
    {
        // The checked button shows an up or down arrow for the direction, and the other button
        // shows its plain icon. For example, a title sort in descending order gives alpha checked
        // with sort_btn_a_down, and time with sort_btn_time.
        if (_sortByTitle)
        {
            _sortGroup.check(R.id.search_sort_alpha_rb);
            
            _timeButton.setButtonDrawable(R.drawable.sort_btn_time);
            _alphaButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_a_up : R.drawable.sort_btn_a_down);
        }
        else
        {
            _sortGroup.check(R.id.search_sort_time_rb);

            _alphaButton.setButtonDrawable(R.drawable.sort_btn_a);
            _timeButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_time_up : R.drawable.sort_btn_time_down);
        }
    }

    //----------------------------------------------------------------------

    private void setSortType(boolean sortByTitle, boolean isAsc)
    {
        _sortByTitle = sortByTitle;
        _sortAsc = isAsc;

        // The buttons exist only once the view has been created
        if( _timeButton != null && _alphaButton != null )    
            updateSortFilterButtons();
    }

    //----------------------------------------------------------------------

    @Override
    public String getOverlayTitle() {
        return getString(R.string.recorded_tv_options_title);
    }

    @Override
    public int getLayout() {
        // The layout of the filter options screen, shared with the filter overlay and adjusted
        // above by hiding parts of it.
        return R.layout.options_filter;
    }

    @Override
    public String getTrackerIdentity() {
        // Fixed identity under which usage of this options screen is tracked.
        return "recordings.header.options";
    }

    //----------------------------------------------------------------------

}
