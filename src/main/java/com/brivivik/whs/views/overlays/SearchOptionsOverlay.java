/*
 * Search options overlay: the filter options screen plus a visible source selector. onCreate
 * installs a SearchFilterController whose filter() forwards to filterChanged, and registers a
 * broadcast receiver that raises the static flagToClose when the app goes to the background; the
 * next onResume then dismisses the options. onAttach takes the listeners from the activity on
 * phones, or the filter listener from the target fragment otherwise. isFilterChanged adds a source
 * comparison against _initialSource, which setSpinnerSelectionsFromFilter records.
 */
package com.brivivik.whs.views.overlays;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.utils.tabs.SearchFilterController;
import com.brivivik.whs.widgets.SearchView;

public class SearchOptionsOverlay extends FilterOptionsOverlay implements ITrackableView, AdapterView.OnItemClickListener {

    private static final String TAG = "SearchOptionsOverlay";
    /**
     * Source selection the current filter started with; stays ALL until
     * setSpinnerSelectionsFromFilter records one.
     */
    private SearchQuery.SearchSource _initialSource = SearchQuery.SearchSource.ALL;
    private BroadcastReceiver _receiver;

    public static SearchOptionsOverlay newInstance(ShowingFilter showingfilter, SearchView searchview, boolean hd, boolean favs, boolean streaming) {
        final SearchOptionsOverlay options = new SearchOptionsOverlay();
        final Bundle args = new Bundle();

        // The filter and the HD, favourites and streaming toggles go under FilterOptionsOverlay's
        // own keys.
        args.putParcelable(FilterOptionsOverlay.BUNDLE_KEY_FILTER, showingfilter);
        args.putBoolean(FilterOptionsOverlay.BUNDLE_KEY_HD, hd);
        args.putBoolean(FilterOptionsOverlay.BUNDLE_KEY_FAV, favs);
        args.putBoolean(FilterOptionsOverlay.BUNDLE_KEY_STREAMING, streaming);
        options.setArguments(args);

        return options;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _filterController = new SearchFilterController(getActivity()) {
            @Override
            public void filter() {
                SearchOptionsOverlay.this.filterChanged();
            }
        };
        _receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Ignores broadcasts once onDestroy has cleared _receiver.
                if(_receiver == null)
                    return;
                
                Log.i(TAG, "onReceive: " + intent.getAction());
                // app on background.
                if ("enter.background".equals(intent.getAction())) {
                    flagToClose = true;
                }
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction("enter.background");
        BaseApplication.registerNotificationReceiver(_receiver, filter);
        // The flag is static, so it is reset here to stop a background event seen by an earlier
        // instance from closing this one.
        flagToClose = false;
    }

    /**
     * Static, so it is shared by all instances and outlives each one.
     */
    private static Boolean flagToClose = false;

    @Override
    public void onResume() {
        // Dismisses before super.onResume when the app went to the background while these options
        // were open.
        if (flagToClose) {
            dismissOptions();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(_receiver != null){
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach");
    	
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        
        try {
        	// On phones the activity must implement all three listeners; otherwise only the target
        	// fragment's filter listener is taken and the method returns early, leaving the sort
        	// and station listeners unset, and with no target fragment none is set.
        	if (MoxiDefaults.defaults().isPhone()) {
        		_filterOptionsListener = (FilterOptionsListener) activity;
            }else {
            	Fragment target = getTargetFragment();
            	if (target != null)
            		_filterOptionsListener = (FilterOptionsListener) target;
            	return;
            }
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString()
                    + " must implement FilterOptionsListener");
        }
        
        try {
            _sortOptionsListener = (SortOptionsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SortOptionsListener");
        }

        try {
            _stationOptionsListener = (StationOptionsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StationOptionsListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	Log.i(TAG, "onCreateView");
    	
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // Shows the source row, the one control this overlay adds to the base filter options.
        view.findViewById(R.id.ll_source).setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public String getOverlayTitle() {
        return getString(R.string.search_options_title);
    }

    @Override
    protected void setSpinnerSelectionsFromFilter(ShowingFilter filter, ShowingFilter savedFilter) {
        super.setSpinnerSelectionsFromFilter(filter, savedFilter);
        if (_filterController != null) {
            if (savedFilter == null) {
                // this is the first filter building
                _initialSource = ((SearchFilterController) _filterController).getSourceSelection();
            } else {
                // we have to include the source spinner selection because
                // _filterController.getSourceSelection() will
                // return the reverted source even if they have selected something else.
                _initialSource = filter.getSource();
            }
        }
    }

    @Override
    public boolean isFilterChanged() {
        boolean result = super.isFilterChanged();
        if (_filterController != null
                && _filterController instanceof SearchFilterController
                && ((SearchFilterController) _filterController).getSourceSelection() != _initialSource) {
            result = true;
        }
        return result;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_search_options;
    }

    @Override
    public String getTrackerIdentity() {
        return "search.header.options";
    }
}
