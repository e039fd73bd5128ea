/*
 * Builds a dashboard screen of horizontal rows (most popular, rentals, recent recordings,
 * scheduled recordings, movies, kids), each added only when its feature flag in
 * MoxiSharedPreferences is true. onCreateView inflates the rows and records them in an enum map.
 * onResume registers a broadcast receiver and calls updateSections, which starts one background
 * task per enabled section. Each task shows its row's spinner in onPreExecute, fetches and sorts
 * data in doInBackground, then binds an adapter through populateCategory, hides the spinner and
 * clears its own task field in onPostExecute. Most popular data arrives by broadcast instead.
 * Movie and kids results are kept in static lists and refetched only once a stored refresh time
 * passes or a list is empty. onPause undoes registration and cancels pending tasks.
 */
package com.brivivik.whs.views.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.player.MiniGuideShowing;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.recommendations.MostPopularRequest;
import com.brivivik.whs.views.loadingspinner.LoadingSpinner;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.tabs.adapters.DashboardRecordingsAdapter;
import com.brivivik.whs.views.tabs.adapters.DashboardShowingAdapter;
import com.brivivik.whs.views.utils.HorizontalListView;
import com.brivivik.whs.views.vod.VODAssetListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.List;

public class DashboardTab extends BaseFragment {
    private static final String TAG = DashboardTab.class.getSimpleName();

    // Key in MoxiSharedPreferences holding the time at which the movies and kids items must be refreshed.
    // This is set to the movie/kid refresh time if it is less than the current saved value.
    private static final String TIME_TO_REFRESH_EPG_DASHBOARD_ITEMS = "time_to_refresh_dashboard_items";

    /**
     * The DVR and EPG tasks stop adding to a row after this many items, and the same count is
     * passed to MostPopularRequest; the rentals row is not capped here.
     */
    private static final int MAX_ITEMS_PER_TAB = 25;

    /**
     * Keys for _categoryViewMap; the category passed to populateCategory also decides which type
     * each clicked item is cast to.
     */
    private enum EDashboardCategory {
         MostPopular,
         MyRentals,
         MyRecordings,
         ScheduledToRecord,
         Movies,
         Kids
    }

    /**
     * Holds only the rows whose feature flag was true in onCreateView, so setLoadingSpinner and
     * populateCategory do nothing for a category that has no entry.
     */
    private EnumMap<EDashboardCategory, View> _categoryViewMap = new EnumMap<EDashboardCategory, View>(EDashboardCategory.class);

    /**
     * Static, so these lists are shared by every instance and outlive fragment recreation;
     * updateSections reuses _movies and _kids across resumes. _vodAssets starts null, while the
     * other lists start empty.
     */
    private static List<IVODAsset> _vodAssets;
    private static List<IDVRRecording> _myRecordings = new ArrayList<IDVRRecording>();
    private static List<IDVRRecording> _scheduledToRecord = new ArrayList<IDVRRecording>();
    private static List<IShowing> _movies = new ArrayList<IShowing>();
    private static List<IShowing> _kids = new ArrayList<IShowing>();

    /**
     * Each task field is non-null only while that task is pending: updateSections skips starting a
     * second task when it is set, and onPostExecute or onPause sets it back to null.
     */
    private DashboardVodContentRequestTask _dashboardVodContentRequestTask;
    private DashboardDvrContentRequestTask _dashboardDvrContentRequestTask;
    private DashboardEpgContentRequestTask _dashboardEpgContentRequestTask;
    private DashboardBroadcastReceiver _broadcastReceiver;
    private ViewGroup _mainContentView;
    /**
     * Kept so mostPopularUpdated can read the showings when the "most_popular_updated" broadcast
     * arrives.
     */
    private MostPopularRequest _mostPopularRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // Rows are appended to this container by addCategory, so the order of the addCategory
        // calls below is the on-screen order.
        _mainContentView = (ViewGroup)rootView.findViewById(R.id.content_layout);

        // Each flag defaults to false, so a missing preference leaves its row out entirely.
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_recommendation_supported",
                false) == true)
        {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The most popular header has no click action.
                }
            };
            addCategory(inflater, EDashboardCategory.MostPopular, R.string.dashboard_tab_most_popular,
                    clickListener);
        }

        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev",
                false) == true) {
            // The header listeners cast getActivity() to MainActivity, so this fragment must be
            // hosted by that activity.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).openVodTab();
                }
            };
            addCategory(inflater, EDashboardCategory.MyRentals, R.string.dashboard_tab_my_rentals, clickListener);
        }

        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported",
                false) == true) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).openDvrTab();
                }
            };
            // Both recording rows share one listener, so either header opens the DVR tab.
            addCategory(inflater, EDashboardCategory.MyRecordings, R.string.dashboard_tab_recent_recordings,
                    clickListener);
            addCategory(inflater, EDashboardCategory.ScheduledToRecord, R.string.dashboard_tab_upcoming_recordings,
                    clickListener);
        }

        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported",
                false) == true) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).openGuideTab();
                }
            };
            // Movies and kids share one listener that opens the guide tab.
            addCategory(inflater, EDashboardCategory.Movies, R.string.dashboard_tab_movies, clickListener);
            addCategory(inflater, EDashboardCategory.Kids, R.string.dashboard_tab_kids, clickListener);
        }

        getActivity().getActionBar().show();
        getActivity().getActionBar().setHomeButtonEnabled(false);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh receiver is registered on each resume and unregistered in onPause, so broadcasts
        // are handled only while the fragment is resumed.
        _broadcastReceiver = new DashboardBroadcastReceiver();
        BaseApplication.registerNotificationReceiver(_broadcastReceiver, _broadcastReceiver.getFilter());

        // Runs on every resume: most popular is always reloaded, while the other sections start a
        // task only if none is pending.
        updateSections();
    }

    /**
     * Reloads every enabled section; also called when the parental controls status broadcast
     * arrives, so it must cope with tasks already running, which the null checks on the task
     * fields do.
     */
    private void updateSections() {

        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_recommendation_supported",
                false) == true) {
            Log.i(TAG, "Request Most Popular dashboard data.");

            // The spinner shown here is hidden only in mostPopularUpdated, once the broadcast
            // arrives.
            setLoadingSpinner(EDashboardCategory.MostPopular, true);
            // loadData does not return the showings; they are read later from this request in
            // mostPopularUpdated.
            _mostPopularRequest = MostPopularRequest.getInstance(Reachability.getInstance().getCountry(),
                    MAX_ITEMS_PER_TAB);
            _mostPopularRequest.loadData();
        }

        // VOD rentals are reloaded on every resume unless a task is still pending; unlike the EPG
        // rows there is no cached reuse.
        if ((_dashboardVodContentRequestTask == null) && (MoxiSharedPreferences.getInstance().getBoolean(
                "mobile_vod_supported_dev",
                false) == true))
        {
            Log.i(TAG, "Request dashboard VOD data.");

            _dashboardVodContentRequestTask = new DashboardVodContentRequestTask();
            _dashboardVodContentRequestTask.execute();
        }

        if ((_dashboardDvrContentRequestTask == null) && (MoxiSharedPreferences.getInstance().getBoolean(
                "mobile_dvr_supported",
                false) == true)) {
            Log.i(TAG, "Request dashboard DVR data.");

            _dashboardDvrContentRequestTask = new DashboardDvrContentRequestTask();
            _dashboardDvrContentRequestTask.execute();
        }

        if ((_dashboardEpgContentRequestTask == null) && MoxiSharedPreferences.getInstance().getBoolean(
                "mobile_epg_supported",
                false) == true) {

            long currentTime = new Date().getTime();
            // Example: with a stored refresh time of 10,000 ms, a current time of 9,000 ms and
            // both lists non-empty, the cached lists are shown; at 11,000 ms, or with either list
            // empty, a new EPG task starts.
            long timeToRefreshItems = MoxiSharedPreferences.getInstance().getLong(TIME_TO_REFRESH_EPG_DASHBOARD_ITEMS,
                    0);

            // Check if we need to refresh.
            if ((currentTime > timeToRefreshItems) || (_movies == null || _movies.isEmpty()) ||
                    (_kids == null || _kids.isEmpty())) {
                Log.i(TAG, "Request dashboard EPG data.");

                _dashboardEpgContentRequestTask = new DashboardEpgContentRequestTask();
                _dashboardEpgContentRequestTask.execute();
            }
            else { // Populate the lists through our array adapters.
                // The cached static lists are bound again without a fetch; populateEpgSections
                // also hides the spinners.
                populateEpgSections();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering before the view goes idle keeps later broadcasts from rebuilding rows of a
        // paused fragment.
        if(_broadcastReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
        }

        // cancel(true) means onPostExecute will not run, so a cancelled task never clears its own
        // field; it is nulled here so updateSections can start a new one on the next resume.
        if(_dashboardVodContentRequestTask != null) {
            _dashboardVodContentRequestTask.cancel(true);
            _dashboardVodContentRequestTask = null;
        }

        if(_dashboardDvrContentRequestTask != null) {
            _dashboardDvrContentRequestTask.cancel(true);
            _dashboardDvrContentRequestTask = null;
        }

        // Because onPreExecute already cleared _movies and _kids, a cancelled EPG task leaves them
        // empty and the next resume refetches.
        if (_dashboardEpgContentRequestTask != null) {
            _dashboardEpgContentRequestTask.cancel(true);
            _dashboardEpgContentRequestTask = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the dashboard actions, including the search item whose icon onPrepareOptionsMenu
        // recolors.
        inflater.inflate(R.menu.actions_dashboard, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each item is checked every time the menu is prepared; only the search item is changed.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            updateMenuItemViews(menuItem);
        }
        super.onPrepareOptionsMenu(menu);
    }

    private void updateMenuItemViews(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();

        if (menuItemId == R.id.search) {
            Drawable icon = menuItem.getIcon();
            // The icon drawable is recolored in place through ColorImageHelper each time the menu
            // is prepared.
            ColorImageHelper.colorize(icon, false);
        }
    }

    /**
     * Each row reuses the vod_leaf_item layout, which holds the header, the horizontal list, the
     * loading spinner and the empty-row label that the other methods look up by id.
     */
    private void addCategory(LayoutInflater inflater, EDashboardCategory category, int titleResId,
                             View.OnClickListener clickListener) {
        View categoryView = inflater.inflate(R.layout.vod_leaf_item, null);
        TextView headerView = (TextView) categoryView.findViewById(R.id.asset_header);
        // Header text takes the brand color and carries the section's click listener.
        headerView.setTextColor(BaseApplication.getBrandColor());
        headerView.setText(getActivity().getString(titleResId));
        headerView.setOnClickListener(clickListener);

        _mainContentView.addView(categoryView);

        // Registering the row here is what lets setLoadingSpinner and populateCategory find it
        // later by category.
        _categoryViewMap.put(category, categoryView);
    }

    /**
     * Turning the spinner on hides both the list and the empty label; turning it off only hides
     * the spinner and leaves whatever populateCategory chose, so callers populate a row first and
     * switch its spinner off afterwards.
     */
    private void setLoadingSpinner(EDashboardCategory category, boolean enableSpinner) {
        View categoryView = _categoryViewMap.get(category);

        if ( categoryView != null ) {
            LoadingSpinner loadingSpinner = (LoadingSpinner) categoryView.findViewById(R.id.loadingSpinner);
            HorizontalListView listView = (HorizontalListView) categoryView.findViewById(R.id.assets);
            TextView noAssetsLabel = (TextView) categoryView.findViewById(R.id.no_assets_label);

            if ( enableSpinner ) {
                listView.setVisibility(View.INVISIBLE);
                noAssetsLabel.setVisibility(View.INVISIBLE);

                loadingSpinner.setVisibility(View.VISIBLE);
            }
            else {
                loadingSpinner.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A null adapter stands for an empty row: callers pass null rather than an empty adapter, and
     * the no-assets label is shown instead of the list.
     */
    private void populateCategory(final EDashboardCategory type, ListAdapter adapter) {
        View categoryView = _categoryViewMap.get(type);

        if ( categoryView != null ) {
            HorizontalListView listView = (HorizontalListView) categoryView.findViewById(R.id.assets);
            TextView noAssetsLabel = (TextView) categoryView.findViewById(R.id.no_assets_label);

            if ( adapter != null ) {
                noAssetsLabel.setVisibility(View.GONE);
                // The listener captures the row's category so a tap knows how to cast and open the
                // item; it is replaced on each populate.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        final Object item = adapterView.getItemAtPosition(i);

                        // Only rentals and recordings report a lock type; showings from the
                        // movies, kids and most popular rows stay unlocked and open without a PIN.
                        ParentalControls.EPCLockType itemLockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;

                        if ( type == EDashboardCategory.MyRentals ) {
                            IVODAsset iVODAsset = (IVODAsset)item;
                            itemLockType = iVODAsset.getLockType();
                        } else if ( type == EDashboardCategory.MyRecordings ||
                                (type == EDashboardCategory.ScheduledToRecord) ) {
                            IDVRRecording iDVRRecording = (IDVRRecording)item;
                            itemLockType =iDVRRecording.getLockType();
                        }

                        if ( itemLockType != ParentalControls.EPCLockType.PCLOCK_UNLOCKED ) {
                            // The item opens only when the listener reports the PIN was entered;
                            // otherwise the tap does nothing.
                            ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                                @Override
                                public void onPINEntryResult(boolean didUserEnter) {
                                    if ( didUserEnter ) {
                                        handleItemClicked(type, item);
                                    }
                                }
                            });
                        }
                        else {
                            handleItemClicked(type, item);
                        }
                    }
                });
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.INVISIBLE);
                noAssetsLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens a details overlay only when none is already showing, so repeated taps do not stack
     * overlays; the overlay factory is chosen by category, and the cast assumes the row's adapter
     * holds that category's type.
     */
    private void handleItemClicked(EDashboardCategory type, Object item) {
        ShowingDetailsOverlay fragment = null;

        if (ShowingDetailsOverlay.getCurrentShowingInstance() == null) {
            if (type == EDashboardCategory.MyRentals) {
                IVODAsset iVODAsset = (IVODAsset) item;
                fragment = ShowingDetailsOverlay.newAssetInstance(iVODAsset.getIdentity());
            } else if (type == EDashboardCategory.MyRecordings ||
                    (type == EDashboardCategory.ScheduledToRecord)) {
                IDVRRecording iDVRRecording = (IDVRRecording) item;
                fragment = ShowingDetailsOverlay.newRecordingInstance(iDVRRecording.getIdentity());
            } else if (type == EDashboardCategory.Movies || type == EDashboardCategory.Kids ||
                    type == EDashboardCategory.MostPopular) {
                IShowing iShowing = (IShowing) item;
                // The showing identity is passed through Integer.valueOf before building the
                // overlay.
                fragment = ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(iShowing.getIdentity()));
            }

            if (fragment != null) {
                addOverlayFragment(fragment, true);
            }
        }

    }

    private void mostPopularUpdated(Intent intent) {
        // The country code is only logged; the showings come from _mostPopularRequest, not from
        // the intent.
        String countryCode = intent.getStringExtra("most_popular_country_code");

        Log.i(TAG, "mostPopularUpdated " + countryCode);

        // A null request or zero showings gives a null adapter, so the row shows its no-assets
        // label.
        if ( _mostPopularRequest != null && _mostPopularRequest.getShowings().size() > 0) {
            List<IShowing> showings = _mostPopularRequest.getShowings();
            DashboardShowingAdapter adapter = new DashboardShowingAdapter(getActivity(), showings);
            populateCategory(EDashboardCategory.MostPopular, adapter);
        } else {
            populateCategory(EDashboardCategory.MostPopular, null);
        }

        // Switched off after populating so the list or label chosen above stays visible.
        setLoadingSpinner(EDashboardCategory.MostPopular, false);
    }

    /**
     * Shared by the cached path in updateSections and by the EPG task, binding whatever the static
     * lists hold and then hiding both spinners.
     */
    private void populateEpgSections() {
        if ( _movies != null && !_movies.isEmpty() ) {
            DashboardShowingAdapter movieAdapter = new DashboardShowingAdapter(getActivity(), _movies);
            populateCategory(EDashboardCategory.Movies, movieAdapter);
        } else {
            populateCategory(EDashboardCategory.Movies, null);
        }
        setLoadingSpinner(EDashboardCategory.Movies, false);

        if ( _kids != null && !_kids.isEmpty() ) {
            DashboardShowingAdapter kidsAdapter = new DashboardShowingAdapter(getActivity(), _kids);
            populateCategory(EDashboardCategory.Kids, kidsAdapter);
        } else {
            populateCategory(EDashboardCategory.Kids, null);
        }
        setLoadingSpinner(EDashboardCategory.Kids, false);
    }

    /**
     * Loads the rental assets for the rentals row on a background thread.
     */
    private class DashboardVodContentRequestTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Clears the static list before the fetch; doInBackground then replaces the reference
            // with a new list.
            if (_vodAssets != null) {
                _vodAssets.clear();
            }
            setLoadingSpinner(EDashboardCategory.MyRentals, true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Calendar calendar = GregorianCalendar.getInstance();
            // The current calendar is passed to the manager; a null result is kept as null and
            // shown as an empty row.
            _vodAssets = VODManager.getInstance().getMyRentalCategoryAssets(calendar);
            if (_vodAssets != null) {
                _vodAssets = sortMyRentalsVodAssets(_vodAssets);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Zero assets are treated like null, giving the empty-row label.
            if ( _vodAssets != null && _vodAssets.size() > 0 ) {
                ListAdapter adapter = new VODAssetListAdapter(getActivity(), _vodAssets, null, true);
                populateCategory(EDashboardCategory.MyRentals, adapter);
            } else {
                populateCategory(EDashboardCategory.MyRentals, null);
            }

            setLoadingSpinner(EDashboardCategory.MyRentals, false);

            // Lets the next updateSections start a new VOD task.
            _dashboardVodContentRequestTask = null;
        }

        /**
         * Copies into a new list and sorts ascending by start time; Collections.sort is stable, so
         * equal times keep their order. Example: start times 300, 100, 200 become 100, 200, 300.
         */
        private ArrayList<IVODAsset> sortMyRentalsVodAssets(List<IVODAsset> vodAssets) {
            ArrayList<IVODAsset> assetArrayList = new ArrayList<IVODAsset>();
            assetArrayList.addAll(vodAssets);
            Comparator<IVODAsset> comp = new Comparator<IVODAsset>() {
                @Override
                public int compare(IVODAsset s1, IVODAsset s2) {
                    //"smaller" will be first in list
                    long calendar1 = s1.getStartTimeInterval();
                    long calendar2 = s2.getStartTimeInterval();

                    if(calendar1 > calendar2) {
                        return 1;
                    } else if(calendar1 < calendar2) {
                        return -1;
                    }

                    return 0;
                }
            };

            Collections.sort(assetArrayList, comp);
            return assetArrayList;
        }
    }

    /**
     * Builds new recording lists in task fields off the UI thread and only swaps them into the
     * static lists in onPostExecute on the UI thread.
     */
    private class DashboardDvrContentRequestTask extends AsyncTask<Void, Void, Void> {
        private List<IDVRRecording> _newMyRecordings = new ArrayList<IDVRRecording>();
        private List<IDVRRecording> _newScheduledToRecord = new ArrayList<IDVRRecording>();

        @Override
        protected void onPreExecute() {
            // The static lists are emptied while the spinners show; if the task is cancelled they
            // stay empty until a later task finishes.
            if(_myRecordings != null) {
                _myRecordings.clear();
            }

            setLoadingSpinner(EDashboardCategory.MyRecordings, true);

            if (_scheduledToRecord != null) {
                _scheduledToRecord.clear();
            }

            setLoadingSpinner(EDashboardCategory.ScheduledToRecord, true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Walks every recording the manager returns and splits them between the two rows.
            List<IDVRRecording> dvrRecordings = DVRManager.getInstance().getAllRecordings();
            int addedMyRecordings = 0;
            int addedScheduledToRecord = 0;

            for( IDVRRecording recording : dvrRecordings ) {

                if ( recording.isSeriesTemplate() ) {
                    // Don't show series templates, only actual listed recordings.
                    continue;
                }

                // Complete or in-progress recordings go to the recent row, future ones to the
                // scheduled row, and any other status is dropped.
                IDVRRecording.DVRShowingStatus dvrShowingStatus = recording.getDisplayStatus();

                if ( dvrShowingStatus == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete ||
                        dvrShowingStatus == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress) {
                    // The cap is applied in the manager's iteration order before sorting. Example:
                    // with 30 completed recordings, the first 25 returned are kept and then
                    // sorted, whatever their start times.
                    if ( addedMyRecordings < MAX_ITEMS_PER_TAB ) {
                        _newMyRecordings.add(recording);
                        addedMyRecordings++;
                    }
                }
                else if ( dvrShowingStatus == IDVRRecording.DVRShowingStatus.DVRShowingStatusFuture ) {
                    if ( addedScheduledToRecord < MAX_ITEMS_PER_TAB ){
                        _newScheduledToRecord.add(recording);
                        addedScheduledToRecord++;
                    }
                }
            }

            if (_newMyRecordings != null) {
                _newMyRecordings = sortMyRecordingsList(_newMyRecordings);
            }

            if (_newScheduledToRecord != null) {
                _newScheduledToRecord = sortScheduledToRecordList(_newScheduledToRecord);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Swapping here keeps the background thread from writing the static lists while the UI
            // may read them.
            _myRecordings = _newMyRecordings;
            _scheduledToRecord = _newScheduledToRecord;
            if ( _myRecordings != null && _myRecordings.size() > 0 ) {
                ListAdapter adapter = new DashboardRecordingsAdapter(getActivity(), _myRecordings);
                populateCategory(EDashboardCategory.MyRecordings, adapter);
            } else {
                populateCategory(EDashboardCategory.MyRecordings, null);
            }

            setLoadingSpinner(EDashboardCategory.MyRecordings, false);

            if ( _scheduledToRecord != null && _scheduledToRecord.size() > 0 ) {
                ListAdapter adapter = new DashboardRecordingsAdapter(getActivity(), _scheduledToRecord);
                populateCategory(EDashboardCategory.ScheduledToRecord, adapter);
            } else {
                populateCategory(EDashboardCategory.ScheduledToRecord, null);
            }

            setLoadingSpinner(EDashboardCategory.ScheduledToRecord, false);

            _dashboardDvrContentRequestTask = null;
        }

        // The list is shown descending by start time, latest recording first.
        private ArrayList<IDVRRecording> sortMyRecordingsList(List<IDVRRecording> recordingsList) {
            // Example: start times 100, 300, 200 sort to 300, 200, 100.
            ArrayList<IDVRRecording> recordingArrayList = new ArrayList<IDVRRecording>();
            recordingArrayList.addAll(recordingsList);
            Comparator<IDVRRecording> comp = new Comparator<IDVRRecording>() {
                @Override
                public int compare(IDVRRecording s1, IDVRRecording s2) {
                    //"larger" will be first in list
                    long calendar1 = s1.getStartTimeInterval();
                    long calendar2 = s2.getStartTimeInterval();

                    if(calendar1 > calendar2) {
                        return -1;
                    } else if(calendar1 < calendar2) {
                        return 1;
                    }

                    return 0;
                }
            };

            Collections.sort(recordingArrayList, comp);
            return recordingArrayList;
        }

        // The list is shown ascending by start time.  Today and tomorrow are two recordings shown in list with today
        // first and tomorrow second.
        private ArrayList<IDVRRecording> sortScheduledToRecordList(List<IDVRRecording> recordingsList) {
            // Example: start times 300, 100, 200 sort to 100, 200, 300.
            ArrayList<IDVRRecording> recordingArrayList = new ArrayList<IDVRRecording>();
            recordingArrayList.addAll(recordingsList);
            Comparator<IDVRRecording> comp = new Comparator<IDVRRecording>() {
                @Override
                public int compare(IDVRRecording s1, IDVRRecording s2) {
                    //"smaller" will be first in list
                    long calendar1 = s1.getStartTimeInterval();
                    long calendar2 = s2.getStartTimeInterval();

                    if(calendar1 > calendar2) {
                        return 1;
                    } else if(calendar1 < calendar2) {
                        return -1;
                    }

                    return 0;
                }
            };

            Collections.sort(recordingArrayList, comp);
            return recordingArrayList;
        }
    }

    /**
     * Loads current showings from the guide, sorts movie and children's categories into two rows
     * and records when the cached rows must be refreshed.
     */
    private class DashboardEpgContentRequestTask extends AsyncTask <Void, Void, Void> {
        private List<IShowing> _newMovies = new ArrayList<IShowing>();
        private List<IShowing> _newKids = new ArrayList<IShowing>();

        @Override
        protected void onPreExecute() {
            if ( _movies != null ) {
                _movies.clear();
            }

            setLoadingSpinner(EDashboardCategory.Movies, true);

            if (_kids != null) {
                _kids.clear();
            }

            setLoadingSpinner(EDashboardCategory.Kids, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Current time in whole seconds, cast to int, is what the guide cursor query is given.
            int currentTime = (int) (new Date().getTime() / 1000);
            Cursor cursor = GuideManager.getInstance().getCurrentShowingsCursor(currentTime);
            int addedMovies = 0;
            int addedKids = 0;

            // Reset to 0 before the loop so updateEpgRefreshTime recomputes the minimum from this
            // fetch alone.
            MoxiSharedPreferences.getInstance().putLong(TIME_TO_REFRESH_EPG_DASHBOARD_ITEMS, 0);

            if(cursor != null){
                while(cursor.moveToNext()){
                    // Matching is a case-insensitive substring test; movies is checked first, so a
                    // category containing both words lands only in the movies row.
                    String category = ColumnHelper.getCursorString(cursor, "program_bind_cat", null);

                    // A missing end date falls back to the current time, which makes that showing
                    // trigger a refetch on the next resume.
                    long showingEndDateTimeInMilliseconds = ColumnHelper.getCursorCalendar(cursor,
                            "sched_end_date", System.currentTimeMillis()).getTimeInMillis();

                    if ( category != null && category.toLowerCase().contains("movies") )
                    {
                        // The refresh time is updated before the cap check, so matching showings
                        // beyond the 25 shown still pull the refresh time earlier.
                        updateEpgRefreshTime(showingEndDateTimeInMilliseconds);

                        if ( addedMovies < MAX_ITEMS_PER_TAB ) {
                            // A new MiniGuideShowing is bound to the cursor's current row for each
                            // kept showing.
                            MiniGuideShowing mgs = new MiniGuideShowing();
                            mgs.bind(cursor);
                            _newMovies.add(mgs.getShowingRefrence());

                            addedMovies++;
                        }
                    }
                    else if ( category != null && category.toLowerCase().contains("children") )
                    {
                        updateEpgRefreshTime(showingEndDateTimeInMilliseconds);

                        if( addedKids < MAX_ITEMS_PER_TAB ) {
                            MiniGuideShowing mgs = new MiniGuideShowing();
                            mgs.bind(cursor);
                            _newKids.add(mgs.getShowingRefrence());

                            addedKids++;
                        }
                    }
                }

                // With a null cursor nothing is added and the refresh time stays 0, so both rows
                // show empty and the next resume refetches.
                cursor.close();

                if ( _newMovies != null ) {
                    _newMovies = sortByChannelLeastToGreatest(_newMovies);
                }

                if ( _newKids != null ) {
                    _newKids = sortByChannelLeastToGreatest(_newKids);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Swapped in on the UI thread before populateEpgSections binds them.
            _movies = _newMovies;
            _kids = _newKids;
            populateEpgSections();

            _dashboardEpgContentRequestTask = null;
        }

        /**
         * Copies and sorts ascending by the station's major channel number; equal channels keep
         * cursor order. Example: channels 7, 2, 12 become 2, 7, 12.
         */
        private ArrayList<IShowing> sortByChannelLeastToGreatest(List<IShowing> showingList) {
            ArrayList<IShowing> sortedList = new ArrayList<IShowing>();
            sortedList.addAll(showingList);
            Comparator<IShowing> comp = new Comparator<IShowing>() {
                @Override
                public int compare(IShowing s1, IShowing s2) {
                    int channelNumber1 = s1.getStation().getMajorChannelNumber();
                    int channelNumber2 = s2.getStation().getMajorChannelNumber();

                    if(channelNumber1 > channelNumber2) {
                        return 1;
                    } else if(channelNumber1 < channelNumber2) {
                        return -1;
                    }

                    return 0;
                }
            };

            Collections.sort(sortedList, comp);
            return sortedList;
        }

        // Store the earliest end time of movie and kids items to determine when fetch new movies and kids items.  Note
        // that TIME_TO_REFRESH_EPG_DASHBOARD_ITEMS is 0 if we have not updated it and is set
        // to the earliest item in both the movie and kids categories.
        private void updateEpgRefreshTime(long showingEndDateTimeInMilliseconds) {
            // Example: after the reset to 0, end times 5,000 then 3,000 then 4,000 ms store 5,000,
            // then 3,000, and leave 3,000 unchanged.
            long timeToRefreshItems = MoxiSharedPreferences.getInstance().getLong(TIME_TO_REFRESH_EPG_DASHBOARD_ITEMS,
                    0);

            if ((timeToRefreshItems == 0) || (showingEndDateTimeInMilliseconds < timeToRefreshItems)) {
                // Save the earliest end time that new items will need to be fetched.
                MoxiSharedPreferences.getInstance().putLong(TIME_TO_REFRESH_EPG_DASHBOARD_ITEMS,
                        showingEndDateTimeInMilliseconds);
            }
        }
    }

    /**
     * Receives the two actions in getFilter while registered between onResume and onPause.
     */
    public class DashboardBroadcastReceiver extends BroadcastReceiver {

        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("most_popular_updated");
            filter.addAction("parental_controls_status");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: " + intent.getAction());

            // A most popular update rebuilds only that row; a parental controls change reruns
            // updateSections for all enabled rows.
            if (intent.getAction().equals("most_popular_updated")) {
                Log.i(TAG, "broadcast recieved " + intent.getAction());

                if (intent.getAction().equals("most_popular_updated")) {
                    mostPopularUpdated(intent);
                }
            } else if (intent.getAction().equals("parental_controls_status")) {
                // Parental controls changed, so reload the sections.
                updateSections();
            }
        }
    }
}
