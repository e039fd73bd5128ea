/*
 * Shows the showings that match a search as a list, with a loading indicator and a "no results"
 * message. The search settings come from the fragment arguments. They are unpacked in onCreate and
 * used to run a query on a background task. The resulting cursor is checked for parental locks and
 * then handed to the list adapter. The fragment owns the current cursor and the in-flight task,
 * closing or cancelling both in onDestroy. A parental-controls change rebuilds the SQL from the
 * stored settings and refetches, while DVR and logo updates only redraw the existing rows.
 */
package com.brivivik.whs.views.overlays;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.util.NamedFormatter;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.QueryEscapeUtil;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.adapters.SeriesShowingsCursorAdapter;
import com.brivivik.whs.views.utils.ListViewRefresher;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;

import java.util.HashMap;
import java.util.Map;

public class ShowingsOverlay extends ShowingsBaseOverlay implements ITrackableView {

    /**
     * Packs every search setting into the argument bundle, which onCreate reads back under the
     * same keys. Enums are stored by ordinal, so reordering SearchValueBy or SearchSource changes
     * what a saved bundle decodes to. queryInfo is the query actually run when the view is first
     * created.
     */
    public static ShowingsOverlay newInstance(String title, SearchQuery.SearchValueBy searchValue, boolean onlyFavs, boolean onlyHD, boolean onlyStreamable, SearchQuery.SearchSource sType, ShowingFilter showingfilter, boolean sortAscending, boolean sortTitle, long limit, ShowingsQueryInfo queryInfo, String groupId) {
        ShowingsOverlay fragment = new ShowingsOverlay();

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putInt(BUNDLE_KEY_SEARCH_VALUE_BY, searchValue.ordinal());
        args.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS, onlyFavs);
        args.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, onlyHD);
        args.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, onlyStreamable);
        args.putString(BUNDLE_KEY_GROUP_ID, groupId);
        args.putParcelable(BUNDLE_KEY_QUERY, queryInfo);

        args.putInt(BUNDLE_KEY_SEARCH_TYPE, sType.ordinal());
        args.putParcelable(KEY_SHOWING_FILTER, showingfilter);
        args.putBoolean(BUNDLE_KEY_SORT_ASC_BOOL, sortAscending);
        args.putBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, sortTitle);
        args.putLong(BUNDLE_KEY_SEARCH_LIMIT, limit);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public String getTrackerIdentity() {
        return "showings.overlay";
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_series_overview;
    }

    private static final String TAG = "ShowingsOverlay";

    // bundle keys
    private static final String BUNDLE_KEY_TITLE = TAG + ".title";
    private static final String BUNDLE_KEY_SEARCH_VALUE_BY = TAG + ".search_value_by";
    private static final String BUNDLE_KEY_SEARCH_TYPE = "key_search_type";
    private static final String BUNDLE_KEY_GROUP_ID = TAG + ".group_id";
    private static final String BUNDLE_KEY_QUERY = TAG + ".query";
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD = "key_persistent_hd_toggle";
    private static final String BUNDLE_KEY_SORT_ASC_BOOL = "key_sort_asc";
    private static final String BUNDLE_KEY_SORT_TITLE_BOOL = "key_sort_title";
    private static final String BUNDLE_KEY_SEARCH_LIMIT = "key_search_limit";


    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS = "key_persistent_favs_toggle";
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE = "key_persistent_streamable_toggle";
    private static final String KEY_SHOWING_FILTER = TAG + ".showingFilter";

    /**
     * These search settings are filled from the arguments in onCreate and combined by buildQuery
     * into new SQL.
     */
    private SearchQuery.SearchSource _searchType;
    private String _title;
    /**
     * This holds an ordinal, which buildQuery converts back through
     * SearchQuery.getSearchValueByInt.
     */
    private int _searchValueBy;
    private long _limit;
    private String _groupId;
    private ShowingFilter _showingfilter;
    private boolean _sortAscending;
    private boolean _sortByTitle;
    private boolean _showOnlyFavs;
    private boolean _showOnlyHD;

    private boolean _showOnlyStreamable;
    /**
     * This cursor is owned by the fragment and closed in onDestroy; it is null until the first
     * load finishes.
     */
    private Cursor _showings;
    /**
     * This is the most recently started load; fetchData cancels it before starting another.
     */
    private LoadShowingsAsync _loadShowingsTask;
    /**
     * This query is rerun on pull-to-refresh and replaced on parental-controls changes.
     */
    private ShowingsQueryInfo _queryInfo;

    private ListViewRefresher _listViewRefresher;
    private TextView _noMatchesTextView;
    private LinearLayout _loadingProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _showings = null;

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(BUNDLE_KEY_TITLE)) {
                _title = args.getString(BUNDLE_KEY_TITLE);
            }
            if (args.containsKey(BUNDLE_KEY_SEARCH_VALUE_BY)) {
                _searchValueBy = args.getInt(BUNDLE_KEY_SEARCH_VALUE_BY);
            }
            if (args.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS)) {
                _showOnlyFavs = args.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS);
            }
            if (args.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD)) {
                _showOnlyHD = args.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD);
            }
            if (args.containsKey(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE)) {
                _showOnlyStreamable = args.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE);
            }
            if (args.containsKey(BUNDLE_KEY_SORT_ASC_BOOL)) {
                _sortAscending = args.getBoolean(BUNDLE_KEY_SORT_ASC_BOOL);
            }
            if (args.containsKey(BUNDLE_KEY_SORT_TITLE_BOOL)) {
                _sortByTitle = args.getBoolean(BUNDLE_KEY_SORT_TITLE_BOOL);
            }

            if (args.containsKey(BUNDLE_KEY_SEARCH_TYPE)) {
                // Turns the stored ordinal back into the enum; an ordinal outside the current
                // values would throw here.
                _searchType = SearchQuery.SearchSource.values()[args.getInt(BUNDLE_KEY_SEARCH_TYPE)];
            }
            if (args.containsKey(KEY_SHOWING_FILTER)) {
                _showingfilter = args.getParcelable(KEY_SHOWING_FILTER);
            }

            if (args.containsKey(BUNDLE_KEY_SEARCH_LIMIT)) {
                _limit = args.getLong(BUNDLE_KEY_SEARCH_LIMIT);
            }

            if (args.containsKey(BUNDLE_KEY_QUERY)) {
                _queryInfo = args.getParcelable(BUNDLE_KEY_QUERY);
            }
            if (args.containsKey(BUNDLE_KEY_GROUP_ID)) {
                _groupId = args.getString(BUNDLE_KEY_GROUP_ID);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list, progress bar and no-match text must exist in the inflated layout, because each
        // is dereferenced without a null check.
        View retval = super.onCreateView(inflater, container, savedInstanceState);

        _loadingProgressBar = (LinearLayout) retval.findViewById(R.id.progress);
        _loadingProgressBar.setVisibility(View.VISIBLE);

        _noMatchesTextView = (TextView) retval.findViewById(R.id.series_overview_no_result);
        _noMatchesTextView.setVisibility(View.GONE);
        //Setup the list view
        ListView showingsList = (ListView) retval.findViewById(R.id.fragment_series_showings_lv);
        setShowingsList(showingsList);
        // The adapter starts with a null cursor because no load has finished yet; setShowings
        // swaps one in later.
        SeriesShowingsCursorAdapter adapter = new SeriesShowingsCursorAdapter(getActivity(), _showings);
        setShowingsListAdapter(adapter);
        showingsList.setAdapter(adapter);
        setOnItemClickable();
        showingsList.setVisibility(View.GONE);
        setOnStationLogoClickable();

        _listViewRefresher = new ListViewRefresher(showingsList);
        // Refreshing the list reruns whatever _queryInfo holds at that moment, not the arguments
        // passed in newInstance.
        _listViewRefresher.setReloadDataRunnable(new Runnable() {
            public void run() {
                fetchData(_queryInfo);
            }
        });

        _noMatchesTextView.setVisibility(View.GONE);
        showingsList.setVisibility(View.GONE);
        _loadingProgressBar.setVisibility(View.VISIBLE);

        // The first load runs while the progress bar is showing; onPostExecute later reveals
        // either the list or the no-match text.
        fetchData(_queryInfo);

        return retval;
    }

    /**
     * Only one load is live at a time, so a slow earlier query cannot overwrite a newer result.
     */
    private void fetchData(ShowingsQueryInfo qInfo) {
        //cancel existing task
        if (_loadShowingsTask != null) {
            _loadShowingsTask.cancel(true);
        }
        // A fresh task is created on every call because an AsyncTask instance can be executed only
        // once.
        _loadShowingsTask = new LoadShowingsAsync();
        _loadShowingsTask.execute(qInfo);
    }

    /**
     * Hides the title when any row is parental-locked, then gives the cursor to the adapter and
     * keeps it for closing in onDestroy.
     */
    private void setShowings(Cursor showings) {
        ParentalControls.EPCLockType lockType = getLockTypeForShowings(showings);
        if (lockType != ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
            setTitle("");
        }
        _showings = showings;
        getShowingsListAdapter().changeCursor(_showings);
    }

    /**
     * Runs the query off the UI thread and delivers the cursor on the UI thread.
     */
    private class LoadShowingsAsync extends AsyncTask<Object, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Object... params) {
            ShowingsQueryInfo qInfo = (ShowingsQueryInfo) params[0];
            // The first and last nulls are passed through unchanged to the database manager,
            // alongside the query's own database selector and bind arguments.
            Cursor retval = SQLiteManagerFactory.getSQLiteManager()
                    .query(qInfo._dbType, qInfo._query, null, qInfo._params, null);
            if (retval != null) {
                // force the cursor to load its rows in the background
                retval.getCount();
            }
            return retval;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // When the query returns null, nothing changes, so the progress bar stays visible.
            if (result != null) {
                if (result.getCount() > 0) {
                    hideNoMatches();
                } else {
                    showNoMatches();
                }
                setShowings(result);
            }
        }

        /**
         * A cancelled task never reaches onPostExecute, so its cursor is closed here instead of
         * being leaked.
         */
        @Override
        protected void onCancelled(Cursor result) {
            if (result != null) {
                result.close();
            }
        }

    }

    /**
     * Binds each row into one reusable Showing and stops at the first locked row. For example,
     * with rows unlocked, unlocked, locked, it returns the third row's lock type. An empty or
     * all-unlocked cursor returns PCLOCK_UNLOCKED.
     */
    private ParentalControls.EPCLockType getLockTypeForShowings(final Cursor showings) {
        ParentalControls.EPCLockType lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
        IShowing tempShowing = new Showing();
        while (showings.moveToNext()) {
            tempShowing.bind(showings);
            lockType = tempShowing.getLockType();
            if (lockType != ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
                break;
            }
        }
        // Rewinds the cursor after the scan so later readers start from the first row; on an empty
        // cursor this simply returns false.
        showings.moveToFirst();
        return lockType;
    }

    /**
     * DVR and logo changes affect only how the cached rows look, so the cells are redrawn without
     * querying again.
     */
    @Override
    public void heedDVRUpdate() {
        _listViewRefresher.refreshCells(false);
    }

    @Override
    public void heedLogosUpdate(String stationId) {
        _listViewRefresher.refreshCells(false);
    }

    /**
     * The query is rebuilt from the stored settings and the current time rather than reusing the
     * one from the arguments.
     */
    @Override
    public void heedParentalControlsStatus() {
        _queryInfo = buildQuery();
        fetchData(_queryInfo);
    }

    /**
     * Cancelling first means an unfinished load ends in onCancelled and closes its own cursor,
     * while the cursor already held is closed here.
     */
    @Override
    public void onDestroy() {
        if (_loadShowingsTask != null) {
            _loadShowingsTask.cancel(true);
        }
        if (_showings != null) {
            _showings.close();
            _showings = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the SQL template from the stored settings, fills its named placeholders and pairs it
     * with bind arguments for every database. A null title is treated as empty.
     */
    private ShowingsQueryInfo buildQuery() {
        final String title = (_title == null) ? "" : _title;
        final String sortOrder = (_sortAscending) ? "ASC" : "DESC";


        String query = SearchQuery.buildQuery(title, SearchQuery.getSearchValueByInt(_searchValueBy), _searchType, _showOnlyFavs, _showOnlyHD, _showOnlyStreamable, false, _sortByTitle, sortOrder, _showingfilter);


        // date_now is the current time in whole seconds, so 5500 ms becomes "5"; asc_desc and
        // limit_value fill the sort direction and row limit.
        Map<String, String> substitutions = new HashMap<>();

        substitutions.put("date_now", String.valueOf(System.currentTimeMillis() / 1000));
        substitutions.put("asc_desc", sortOrder);
        substitutions.put("limit_value", String.valueOf(_limit));

        query = NamedFormatter.format(query, substitutions);

        // Wraps the escaped title in % signs for a contains match, so "news" becomes "%news%". The
        // group id is passed as given, including null.
        final String[] params = {"%" + QueryEscapeUtil.escapeLIKE(title) + "%", _groupId};

        return new ShowingsQueryInfo(ISQLiteManager.DatabaseSelector.DatabaseAll, query, params);
    }

    /**
     * Both result states hide the progress bar; they differ only in whether the list or the
     * no-match text is shown.
     */
    private void hideNoMatches() {
        _loadingProgressBar.setVisibility(View.GONE);
        _noMatchesTextView.setVisibility(View.GONE);
        getShowingsList().setVisibility(View.VISIBLE);
    }

    private void showNoMatches() {
        _loadingProgressBar.setVisibility(View.GONE);
        _noMatchesTextView.setVisibility(View.VISIBLE);
        getShowingsList().setVisibility(View.GONE);
    }
}
