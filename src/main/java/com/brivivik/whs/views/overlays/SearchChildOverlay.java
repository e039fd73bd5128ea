/*
 * Shows the results of one search as a list of showings inside an overlay, loading the rows on a
 * background task. newInstance packs every search setting, plus a prebuilt ShowingsQueryInfo, into
 * the fragment arguments, and onCreate copies them back into fields through readInstanceState.
 * Once the activity exists, LoadShowingsAsync runs the query and hands its cursor to setShowings,
 * which either swaps it into the list adapter or removes the overlay when nothing matched. DVR
 * updates rerun the stored query, while parental-control changes first rebuild it from the stored
 * settings with buildQuery. When enabled, swiping a recording row deletes or cancels it through
 * DVRManager.
 */
package com.brivivik.whs.views.overlays;

import android.app.ActionBar;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.util.NamedFormatter;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.QueryEscapeUtil;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.adapters.SearchChildCursorAdapter;
import com.brivivik.whs.views.utils.ButtonSwipeHandler;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;

import java.util.HashMap;
import java.util.Map;

public class SearchChildOverlay extends ShowingsBaseOverlay implements ITrackableView, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "SearchChildOverlay";

    private static final String BUNDLE_KEY_TITLE = "key_title";
    private static final String BUNDLE_KEY_SEARCH_VALUE_BY = "key_search_value_by";
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS = "key_persistent_favs_toggle";
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD = "key_persistent_hd_toggle";
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE = "key_persistent_streamable_toggle";
    private static final String BUNDLE_KEY_QUERY = "key_query";
    private static final String BUNDLE_KEY_SORT_ASC_BOOL = "key_sort_asc";
    private static final String BUNDLE_KEY_SORT_TITLE_BOOL = "key_sort_title";
    private static final String BUNDLE_KEY_SEARCH_TYPE = "key_search_type";
    private static final String BUNDLE_KEY_SEARCH_LIMIT = "key_search_limit";
    private static final String BUNDLE_KEY_GROUP_ID = TAG + ".group_id";
    private static final String BUNDLE_KEY_ENABLE_SWIPE_TO_DELETE = "key_enable_swipe_to_delete";

    private static final String KEY_SHOWING_FILTER = TAG + ".showingFilter";

    private String _title;
    /**
     * Holds the SearchValueBy ordinal from the arguments; buildQuery turns it back into the enum
     * with SearchQuery.getSearchValueByInt.
     */
    private int _searchValueBy;
    private boolean _showOnlyFavs;
    private boolean _showOnlyStreamable;
    private boolean _showOnlyHD;
    private SearchQuery.SearchSource _searchType;
    private boolean _sortAscending;
    private boolean _sortByTitle;
    /**
     * Substituted into the query template as limit_value by buildQuery.
     */
    private long _limit;
    /**
     * Bound as the second positional query parameter, after the title pattern.
     */
    private String _groupId;

    protected ListView _showingsList;
    /**
     * Cursor currently shown by the adapter; this fragment closes it when a newer cursor replaces
     * it and in onDestroy.
     */
    private Cursor _showings;
    /**
     * Query the load task runs; it comes from the arguments and is replaced only by
     * heedParentalControlsStatus.
     */
    private ShowingsQueryInfo _sqi;
    /**
     * Null until the first load; loadData treats a non-null task as a sign that data was already
     * requested.
     */
    private LoadShowingsAsync _loadShowingsTask;
    private LinearLayout _loadingProgressBar;

    /**
     * Set when an empty result arrives while the overlay is hidden, so onHiddenChanged can remove
     * it once it is shown.
     */
    private boolean _shouldRemove = false;
    private ShowingFilter _showingfilter;
    private boolean _enableSwipeToDelete;


    /**
     * @param title - title to use for searching
     * @param value_by - search by value
     * @param showOnlyFavs - show only Favs
     * @param showOnlyHD - Show only HD
     * @param showingfilter - Filter options
     * @param sorttitle - Sort by title
     * @param sortasc - Sort ascending
     * @param limit - limit the number of results
     */
    public static SearchChildOverlay newInstance(String title, SearchQuery.SearchValueBy value_by, boolean showOnlyFavs, boolean showOnlyHD, boolean showOnlyStreamable,
                                                 SearchQuery.SearchSource searchtype, ShowingFilter showingfilter, boolean sortasc, boolean sorttitle, long limit, ShowingsQueryInfo showSQI, String groupId) {

        // Same as the full factory, with swipe-to-delete turned off.
        return newInstance(title, value_by, showOnlyFavs, showOnlyHD, showOnlyStreamable, searchtype, showingfilter, sortasc, sorttitle, limit, showSQI, groupId, false);
    }

    public static SearchChildOverlay newInstance(String title, SearchQuery.SearchValueBy value_by, boolean showOnlyFavs, boolean showOnlyHD, boolean showOnlyStreamable,
                                                 SearchQuery.SearchSource searchtype, ShowingFilter showingfilter, boolean sortasc, boolean sorttitle,
                                                 long limit, ShowingsQueryInfo showSQI, String groupId, boolean enableSwipeToDelete) {

        final SearchChildOverlay overlay = new SearchChildOverlay();
        final Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, title);
        // Enums are stored as ordinals; readInstanceState indexes SearchSource.values() with the
        // stored number, so reordering enum constants changes what saved arguments mean.
        args.putInt(BUNDLE_KEY_SEARCH_VALUE_BY, value_by.ordinal());
        args.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS, showOnlyFavs);
        args.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, showOnlyHD);
        args.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, showOnlyStreamable);
        args.putString(BUNDLE_KEY_GROUP_ID, groupId);
        // The prebuilt query is stored alongside the raw search settings, which buildQuery needs
        // to rebuild it later.
        args.putParcelable(BUNDLE_KEY_QUERY, showSQI);
        args.putInt(BUNDLE_KEY_SEARCH_TYPE, searchtype.ordinal());
        args.putParcelable(KEY_SHOWING_FILTER, showingfilter);
        args.putBoolean(BUNDLE_KEY_SORT_ASC_BOOL, sortasc);
        args.putBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, sorttitle);
        args.putLong(BUNDLE_KEY_SEARCH_LIMIT, limit);
        args.putBoolean(BUNDLE_KEY_ENABLE_SWIPE_TO_DELETE, enableSwipeToDelete);

        overlay.setArguments(args);
        return overlay;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are filled from the arguments rather than the saved state bundle, so every
        // recreation starts from the factory values.
        readInstanceState(getArguments());
        // The fragment instance survives activity recreation, so _showings and _loadShowingsTask
        // keep their values when the view is rebuilt after rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View view = super.onCreateView(inflater, container, savedInstanceState);
        
        _loadingProgressBar = (LinearLayout) view.findViewById(R.id.progress);
        _showingsList = (ListView) view.findViewById(R.id.fragment_search_showings_lv);

        // _showings is null on first creation and holds the already loaded cursor when the view is
        // rebuilt for a retained fragment, so the list refills without a new query.
        final SearchChildCursorAdapter adapter = new SearchChildCursorAdapter(getActivity(), _showings);
        _showingsList.setAdapter(adapter);


        // Only rows whose R.id.showing_info tag pair has "REC" as its first element may be swiped;
        // a null view is never dismissable.
        final ButtonSwipeHandler.CanDismissCallback canDismissCallback = new ButtonSwipeHandler.CanDismissCallback() {
          @Override
          public boolean canDismiss(View deleteItemView) {
              boolean bCanDismiss = false;

              if(deleteItemView != null){
                  final String assetType = ((Pair<String, String>) deleteItemView.getTag(R.id.showing_info)).first;
                  if(assetType.equals("REC")){
                      bCanDismiss = true;
                  }
              }

              return bCanDismiss;
          }
        };

        // Looks the recording up by the identity in the tag's second element: complete,
        // in-progress and forever recordings are deleted, future ones are cancelled, and any other
        // status is left alone.
        final ButtonSwipeHandler.DeleteButtonPressedCallback deleteButtonPressedCallback = new ButtonSwipeHandler.DeleteButtonPressedCallback() {
            @Override
            public void onDeleteButtonClicked(View deleteItemView) {

                if(deleteItemView != null){
                    final String assetType = ((Pair<String, String>) deleteItemView.getTag(R.id.showing_info)).first;
                    final String showingIdentity = ((Pair<String, String>) deleteItemView.getTag(R.id.showing_info)).second;

                    if(assetType.equals("REC")){
                        final IDVRShowRecording showingRecording = (IDVRShowRecording)DVRManager.getInstance().recordingForIdentity(showingIdentity);
                        final IDVRRecording.DVRShowingStatus rec_status =showingRecording.getShowingStatus();

                        if(rec_status == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete ||
                           rec_status == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress ||
                           rec_status == IDVRRecording.DVRShowingStatus.DVRShowStatusForever){

                            DVRManager.getInstance().deleteRecording(showingRecording);

                        }else if(rec_status == IDVRRecording.DVRShowingStatus.DVRShowingStatusFuture){
                            DVRManager.getInstance().cancelRecording(showingRecording);
                        }
                    }
                }
            }
        };

        // The handler is always built, but only attached as the touch listener when
        // swipe-to-delete was requested.
        final ButtonSwipeHandler touchListener = new ButtonSwipeHandler(_showingsList, deleteButtonPressedCallback, canDismissCallback);

        if (_enableSwipeToDelete) {
            _showingsList.setOnTouchListener(touchListener);
        }

        // Registers the list and adapter with ShowingsBaseOverlay before the click setup calls
        // that follow.
        setShowingsList(_showingsList);
        setShowingsListAdapter(adapter);
        setOnStationLogoClickable();
        setOnItemClickable();
        setupPhoneActionBar();
        
        return view;
    }
    
    /**
     * Replaces the action bar content with a header holding a back button and this overlay's
     * title; onHiddenChanged calls it again whenever the overlay is shown after being hidden.
     */
    private void setupPhoneActionBar() {
        ActionBar bar = getActivity().getActionBar();
        bar.setDisplayShowHomeEnabled(false);
        ColorDrawable backgroundColor = new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.options_overlay_header_color));
        bar.setBackgroundDrawable(backgroundColor);
        
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_action_bar_layout, null);
        TextView backButton = (TextView) customView.findViewById(R.id.overlay_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logic to remove the overlay...
               SearchChildOverlay.this.popBackStack(true);
            }
        });
        TextView titleView = (TextView) customView.findViewById(R.id.overlay_title);
        titleView.setText(getTitle());
        
        
        bar.setCustomView(customView);
        bar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts here, after onCreateView has found the progress bar that loadData shows.
        loadData();
    }

    /**
     * After a rotation the retained task is not null and its cursor is already in the adapter, so
     * only the progress bar is hidden and no second query runs.
     */
    private void loadData() {
        //  Start the background query unless a task already exists
        if (_loadShowingsTask == null) {
            _loadingProgressBar.setVisibility(View.VISIBLE);
            _loadShowingsTask = new LoadShowingsAsync();
            // The integer argument is not read by doInBackground.
            _loadShowingsTask.execute(1);
        } else
            _loadingProgressBar.setVisibility(View.GONE);
    }

    private class LoadShowingsAsync extends AsyncTask<Integer, Void, Cursor> {
        public LoadShowingsAsync() {
        }

        @Override
        protected Cursor doInBackground(Integer... params) {
            //
            // Execute the query
            //
            Cursor showings = SQLiteManagerFactory.getSQLiteManager().query(_sqi._dbType, _sqi._query, null, _sqi._params, null);
            if (showings != null) {
                //
                // Throw the number of records into the log file
                //
                showings.getCount();
                Log.d(TAG, "SearchChildOverlay count=" + showings.getCount());

                //
                // Throw the query to the log file as well...
                // But split it up on smaller chunks giving to the log to limit on the
                // length of a single log entry.    Sadly some queries get very long...
                //
                String query_dump;
                int offset_start = 0;
                // A 9000-character query logs
                // chunks 0–4000, 4000–8000 and 8000–9000.
                int chunk_length = 4000;
                // An empty query string skips the loop, so nothing is logged for it.
                int query_length = _sqi._query.length();
                while (offset_start < query_length) {
                    // Only the last chunk is shortened; the loop ends right after it, so the
                    // reduced chunk_length is never reused.
                    if ((offset_start + chunk_length) > _sqi._query.length()) {
                        chunk_length = _sqi._query.length() - offset_start;
                    }
                    query_dump = _sqi._query.substring(offset_start, offset_start + chunk_length);
                    Log.d(TAG, "SearchChildOverlay query=" + query_dump);
                    offset_start = offset_start + chunk_length;
                }
            }
            return showings;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            //  Let the UI know were done!!!
            _loadingProgressBar.setVisibility(View.GONE);
            getShowingsList().setVisibility(View.VISIBLE);

            // setShowings decides whether the result is shown or the overlay is removed.
            setShowings(result);
        }

        @Override
        protected void onCancelled(Cursor result) {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Builds the SQL template from the stored settings, fills its named placeholders with
     * NamedFormatter and pairs it with positional parameters.
     */
    private ShowingsQueryInfo buildQuery() {
        // A null title becomes empty, giving the pattern "%%", which LIKE matches against any
        // non-null text.
        String title = (_title != null) ? _title : "";
        String asc_desc = (_sortAscending) ? "ASC" : "DESC";

        //
        // Build the query and substitue in the variable values.
        //
        String query_build = SearchQuery.buildQuery(title, SearchQuery.getSearchValueByInt(_searchValueBy), _searchType, _showOnlyFavs, _showOnlyHD, _showOnlyStreamable, false, _sortByTitle, asc_desc, _showingfilter);
        Map<String, String> variables = new HashMap<String, String>();
        // Current time in whole seconds, for example 12345678 ms becomes "12345".
        variables.put("date_now", String.valueOf(System.currentTimeMillis() / 1000));
        variables.put("asc_desc", asc_desc);
        variables.put("limit_value", String.valueOf(_limit));
        final String query = NamedFormatter.format(query_build, variables);
        // The escaped title is wrapped in % on both sides, so "news" becomes "%news%" and matches
        // anywhere in the column.
        final String[] params = {"%" + QueryEscapeUtil.escapeLIKE(title) + "%", _groupId};

        return new ShowingsQueryInfo(ISQLiteManager.DatabaseSelector.DatabaseAll, query, params);
    }

    /**
     * A non-empty cursor replaces the shown one; a null or empty one is closed and the overlay
     * removes itself, at once if visible or later through _shouldRemove.
     */
    private void setShowings(Cursor showings) {
        if (showings != null && showings.getCount() > 0) {
            final Cursor oldShowings = _showings;
            _showings = showings;
            getShowingsListAdapter().swapCursor(_showings);
            // The old cursor is closed only after the adapter has switched, and never when the
            // same cursor is passed again.
            if (oldShowings != null && oldShowings != showings) {
                oldShowings.close();
            }
        } else {
            if (showings != null) {
                showings.close();
            }
            if (isVisible()) {
                removeOverlay(true);

                // Reset to false in case we switch between landscape & portrait mode
                _shouldRemove = false;
            } else {
                // If we're not visible we need remember to remove this overlay when it becomes visible
                _shouldRemove = true;
            }
        }
    }

    /**
     * Each field is set only when its key is present; a missing key leaves the field's current
     * value in place.
     */
    private void readInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_TITLE))
                _title = savedInstanceState.getString(BUNDLE_KEY_TITLE);

            if (savedInstanceState.containsKey(BUNDLE_KEY_SEARCH_VALUE_BY))
                _searchValueBy = savedInstanceState.getInt(BUNDLE_KEY_SEARCH_VALUE_BY);

            if (savedInstanceState.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS))
                _showOnlyFavs = savedInstanceState.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS);

            if (savedInstanceState.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD))
                _showOnlyHD = savedInstanceState.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD);

            if (savedInstanceState.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE))
                _showOnlyStreamable = savedInstanceState.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE);

            if (savedInstanceState.containsKey(BUNDLE_KEY_SORT_ASC_BOOL))
                _sortAscending = savedInstanceState.getBoolean(BUNDLE_KEY_SORT_ASC_BOOL);

            if (savedInstanceState.containsKey(BUNDLE_KEY_SORT_TITLE_BOOL))
                _sortByTitle = savedInstanceState.getBoolean(BUNDLE_KEY_SORT_TITLE_BOOL);

            if (savedInstanceState.containsKey(BUNDLE_KEY_SEARCH_TYPE))
                _searchType = SearchQuery.SearchSource.values()[savedInstanceState.getInt(BUNDLE_KEY_SEARCH_TYPE)];

            if (savedInstanceState.containsKey(KEY_SHOWING_FILTER)) {
                _showingfilter = savedInstanceState.getParcelable(KEY_SHOWING_FILTER);
            }

            if (savedInstanceState.containsKey(BUNDLE_KEY_SEARCH_LIMIT)) {
                _limit = savedInstanceState.getLong(BUNDLE_KEY_SEARCH_LIMIT);
            }

            if (savedInstanceState.containsKey(BUNDLE_KEY_QUERY)) {
                _sqi = savedInstanceState.getParcelable(BUNDLE_KEY_QUERY);
            }

            if (savedInstanceState.containsKey(BUNDLE_KEY_GROUP_ID)) {
                _groupId = savedInstanceState.getString(BUNDLE_KEY_GROUP_ID);
            }

            if(savedInstanceState.containsKey(BUNDLE_KEY_ENABLE_SWIPE_TO_DELETE)){
                _enableSwipeToDelete = savedInstanceState.getBoolean(BUNDLE_KEY_ENABLE_SWIPE_TO_DELETE);
            }
        }
    }

    /**
     * Access our Title
     *
     * @return our title String
     */
    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public void onDestroy() {
        // Cancelling the task also closes any cursor it still returns, through onCancelled.
        super.onDestroy();

        if (_loadShowingsTask != null) {
            _loadShowingsTask.cancel(true);
            _loadShowingsTask = null;
        }

        if (_showings != null) {
            _showings.close();
            _showings = null;
        }
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_search_child_showings;
    }

    @Override
    public void heedDVRUpdate() {
        // Reruns the stored query unchanged so recording status changes appear in the list.
        reloadData();
    }

    @Override
    public void heedParentalControlsStatus() {
        // Must rebuild Query if PC State changes for when reloadData query happens
        // below. This must happen first otherwise you could reload using an old
        // query with old PC sets.
        _sqi = buildQuery();
        reloadData();
    }
    @Override
    public String getTrackerIdentity() {
        return "showings.overlay";
    }

    /**
     * Unlike loadData this always starts a new task and does not show the progress bar; a
     * cancelled earlier task never reaches onPostExecute, so its older result cannot overwrite the
     * new one.
     */
    private void reloadData() {
        //  Need to use new query.
        if (_loadShowingsTask != null) {
            _loadShowingsTask.cancel(true);
        }
        _loadShowingsTask = new LoadShowingsAsync();
        _loadShowingsTask.execute(1);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Restore the action bar to our state
        if (!hidden) {
            setupPhoneActionBar();
        }

        // Carries out a removal that setShowings deferred while the overlay was hidden.
        if (_shouldRemove) {
            removeOverlay(true);
        }
    }
}
