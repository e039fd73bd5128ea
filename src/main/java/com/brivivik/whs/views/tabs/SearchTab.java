/*
 * Runs a search over showings in the local database and shows the results in an expandable list of
 * groups with child rows, loaded through the LoaderManager. The loader with the negative id
 * LOADER_ID loads the group cursor. Loaders with ids of 0 or more load the children of the group
 * at that adapter position, using the query from getChildrenQuery. The search text, search-by
 * mode, sort, favourites/HD/streaming toggles and ShowingFilter live in fields.
 * SearchChangeListener and the filter overlay callbacks change them, and performSearch then starts
 * or restarts the group loader. The state is read from shared preferences in onCreate and written
 * back in onDestroy, and a broadcast receiver re-runs the search when data notifications arrive.
 */
package com.brivivik.whs.views.tabs;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.R;
import com.brivivik.whs.app.AlertHandler;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.NamedFormatter;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.QueryEscapeUtil;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.SearchOptionsOverlay;
import com.brivivik.whs.views.tabs.adapters.CastCrewAdapter;
import com.brivivik.whs.views.tabs.adapters.ParentalControlCursorWrapper;
import com.brivivik.whs.views.tabs.adapters.SearchGroupAdapter;
import com.brivivik.whs.views.utils.IGroupedShowingsLoader;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;
import com.brivivik.whs.widgets.OptionsHeaderToggle;
import com.brivivik.whs.widgets.SearchView;

import java.util.HashMap;
import java.util.Map;

/**
 * The Fragment which holds the search view which handles all the sort and searching.
 *
 */
public class SearchTab extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                       FilterOptionsOverlay.FilterOptionsListener, FilterOptionsOverlay.SortOptionsListener, FilterOptionsOverlay.StationOptionsListener,
                                                       IGroupedShowingsLoader {

    /**
     * Also the prefix of the filter preference keys below, so changing it changes the keys under
     * which filter state is stored.
     */
    static private final String TAG = "SearchTab";
    /**
     * Must stay negative: onCreateLoader, onLoadFinished and onLoaderReset treat negative ids as
     * the group loader and ids of 0 or more as child loaders for that group position.
     */
    static private final int LOADER_ID = -1;

    /**
     * Written by saveInstanceState and read back by readInstanceState only on phones;
     * saveParamsToGroupAdapter also uses them as Bundle keys.
     */
    private static final String BUNDLE_KEY_MENU_SHOW_ONLY_FAVS = "key_menu_favs";
    private static final String BUNDLE_KEY_MENU_SHOW_ONLY_HD = "key_menu_hd";
    private static final String BUNDLE_KEY_MENU_SHOW_ONLY_STREAMABLE = "key_menu_streamable";

    /**
     * Written whenever an overlay toggle changes in onShowOptionsFilter, and read back by
     * readInstanceState only when the device is not a phone.
     */
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS = "key_persistent_favs_toggle";
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD = "key_persistent_hd_toggle";
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE = "key_persistent_streamable_toggle";

    /**
     * Used both as preference keys in saveInstanceState/readInstanceState and as Bundle keys in
     * the bundle handed to the adapters.
     */
    private static final String BUNDLE_KEY_SEARCH_VALUE = "key_search_value";
    private static final String BUNDLE_KEY_SEARCH_VALUE_BY = "key_search_value_by";
    private static final String BUNDLE_KEY_SEARCH_LIMIT = "key_search_limit";
    private static final String BUNDLE_KEY_SORT_TITLE_BOOL = "key_sort_title";
    private static final String BUNDLE_KEY_SORT_ASC_BOOL = "key_sort_asc";

    /**
     * Loader argument telling onCreateLoader whether to start the progress indicator;
     * performSearch sets it to the negation of its background flag.
     */
    private static final String LOADER_BUNDLE_KEY_FOREGROUND = "loader_key_foreground";

    /**
     * Key for the parcelable filter in the adapter bundle, and the prefix of the preference keys;
     * for example the genre key becomes "SearchTab.showingFilter.genre".
     */
    private static final String KEY_SHOWING_FILTER = TAG + ".showingFilter";
    public static final String KEY_SHOWING_FILTER_SOURCE = KEY_SHOWING_FILTER + ".source";
    public static final String KEY_SHOWING_FILTER_GENRE = KEY_SHOWING_FILTER + ".genre";
    public static final String KEY_SHOWING_FILTER_TV_RATING = KEY_SHOWING_FILTER + ".tvrating";
    public static final String KEY_SHOWING_FILTER_MPAA_RATING = KEY_SHOWING_FILTER + ".mpaarating";
    public static final String KEY_SHOWING_FILTER_STAR_RATING = KEY_SHOWING_FILTER + ".starrating";

    private SearchView _searchView;
    private String _searchValue;
    /**
     * Held as an enum ordinal and turned back into the enum with SearchQuery.getSearchValueByInt;
     * the ordinal is also what gets persisted.
     */
    private int _searchValueBy = SearchQuery.SearchValueBy.TITLE.ordinal();
    private boolean _showOnlyHD = false;
    private boolean _showOnlyStreaming;
    private boolean _showOnlyFavs = false;
    private boolean _sortByTitle;
	private boolean _sortAsc;
    private ShowingFilter _showingFilter;
    /**
     * Row cap: passed to the query as limit_value, used to cap the total in totalResults, and
     * compared against the total to report that the limit was reached.
     */
    private long _limit = 5000L;
    /**
     * Last expanded group position for each search source, -1 meaning none; stored in
     * SearchChangeListener.searchSource and applied in expandGroup after a group load.
     */
    private int _expandedGroupAllPos = -1;
    private int _expandedGroupTvPos = -1;
    private int _expandedGroupMoviesPos = -1;
    private int _expandedGroupRecordingsPos = -1;

    private CastCrewAdapter _castAndCrewAdapter;
    private SearchGroupAdapter _groupAdapter;

    private SearchChangeListener _changeListener;
    /**
     * Also serves as an "alive" flag: onReceive and the expand runnable in onLoadFinished do
     * nothing once onDestroy has set it to null.
     */
    private BroadcastReceiver _receiver;

    private MenuItem _optionsItem;
    private OptionsHeaderToggle _optionToggle;

    /**
     * Only set on the HONEYCOMB-and-later path, where it is placed in the action bar and handed to
     * the search view as alternate search text.
     */
    private View _phoneSearchView;

    private Handler _handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Defaults for a fresh start; readInstanceState below overwrites each of them from
        // preferences.
        _showOnlyHD = false;
        _showOnlyFavs = false;
        _sortByTitle = true;
        _showOnlyStreaming = false;
        _searchValueBy = SearchQuery.SearchValueBy.TITLE.ordinal();
        _sortAsc = true;
        _limit = this.getResources().getInteger(R.integer.search_limit_results);
        // Must exist before readInstanceState, which writes the stored source, genre and ratings
        // into it.
        _showingFilter = new ShowingFilter();

        // Runs before the adapters are created, so the restored sort settings are the ones applied
        // to _groupAdapter.
        readInstanceState();

        setHasOptionsMenu(true);

        // Both adapters receive this fragment as their IGroupedShowingsLoader, the interface
        // through which getChildrenQuery supplies the per-group child query.
        _groupAdapter = new SearchGroupAdapter(getActivity(), this);
        _groupAdapter.setSortByTitle(_sortByTitle);
        _groupAdapter.setSortOrder(_sortAsc);

        _castAndCrewAdapter = new CastCrewAdapter(getActivity(), this);

        _changeListener = new SearchChangeListener();

        // register for notifications
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast delivered after onDestroy has cleared _receiver is ignored, so no
                // search is started on a destroyed fragment.
                if (_receiver != null) {
                    Log.i(TAG, "onReceive: " + intent.getAction());
                    // Going to the background finishes the hosting activity instead of refreshing
                    // the results.
                    if ("enter.background".equals(intent.getAction())) {
                        getActivity().finish();
                        return;
                    }

                    // Every other registered action re-runs the search quietly: background (no
                    // progress start), forced (the loader is restarted), and without resetting the
                    // progress view first.
                    performSearch(true, true, false);
                }
            }
        };
        // The receiver is only told about these six actions: data, recording, lineup,
        // parental-control and channel changes, plus the background transition.
        IntentFilter filter = new IntentFilter();
        filter.addAction("epg_load_complete");
        filter.addAction("dvr_update");
        filter.addAction("moxi_lineup_update");
        filter.addAction("parental_controls_status");
        filter.addAction("channel_attribute_changed");
        filter.addAction("enter.background");

        // Registered through BaseApplication and unregistered in onDestroy, which also nulls the
        // field that onReceive checks.
        BaseApplication.registerNotificationReceiver(_receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        View myView = inflater.inflate(R.layout.fragment_search, container, false);

        // The text and mode are reset each time the view is created, replacing the values
        // readInstanceState restored, so a new view starts with an empty title search.
        _searchValue = "";
        _searchValueBy = SearchQuery.SearchValueBy.TITLE.ordinal();

        // Before Honeycomb only the search view in the layout is used; later versions also put a
        // separate search text view into the action bar before the same setup.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            setupSearchView(myView);
        } else {
            setupCustomSearchView(myView);
        }

        return myView;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");

        super.onDestroyView();

        // Detaches the listener so the dying view can no longer call into the fragment; the null
        // field makes later null checks skip the view.
        if (_searchView != null) {
            _searchView.setChangeListener(null);
        }
        _searchView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState");

        // Nothing is put into the Bundle; search state is persisted to shared preferences in
        // onDestroy instead.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        super.onDestroy();

        if (_receiver != null) {
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
        // The filter is reset before saveInstanceState runs, so whatever reset leaves in the
        // filter is what gets persisted for the next onCreate.
        _showingFilter.reset();

        saveInstanceState();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.actions_search, menu);

        MenuItem helpItem = menu.findItem(R.id.help);
        if(helpItem != null) {
            // The help item is visible only when the help URL is non-null and non-empty.
            helpItem.setVisible(AlertHandler.getHelpUrl() != null && !AlertHandler.getHelpUrl().isEmpty());
        }

        MenuItem options = menu.findItem(R.id.options);
        // Kept so onConfigurationChanged can rebuild the toggle action view on the same item.
        _optionsItem = options;

        if (options != null) {
            setupOptionsItem(options);
            updateMenuItemViews(options);
        }
    }

    private void setupOptionsItem(MenuItem options)
    {
        // Below Jelly Bean the options item is replaced by a toggle action view; the item is
        // stored as its tag so a click can be forwarded to onOptionsItemSelected as if the item
        // were chosen.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            options.setActionView(R.layout.options_toggle);

            View actionView = options.getActionView();
            OptionsHeaderToggle optionsToggle = (OptionsHeaderToggle) actionView.findViewById(R.id.id_options_toggle);
            _optionToggle = optionsToggle;
            // The toggle starts checked when any filter or the favourites, HD or streaming toggle
            // is active.
            boolean isOptOn = getOptionsState();
            optionsToggle.setChecked(isOptOn);
            optionsToggle.setTag(options);
            optionsToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuItem item = (MenuItem) v.getTag();
                    onOptionsItemSelected(item);
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu");

        // Recolours every item; invalidateOptionsMenu calls in handleFilterChanged and
        // onStationFilter lead here to refresh the filter icon.
        for(int idx=0; idx<menu.size(); idx++) {
            updateMenuItemViews(menu.getItem(idx));
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        Log.d(TAG, "onPrepareOptionsMenu");
        if(item.getItemId() == R.id.options) {
            // The overlay gets the current filter and toggle values; this fragment, which
            // implements the overlay's listener interfaces, is set as its target.
            SearchOptionsOverlay searchOptions = SearchOptionsOverlay.newInstance(_showingFilter, _searchView, _showOnlyHD, _showOnlyFavs, _showOnlyStreaming);
            searchOptions.setTargetFragment(this, 0);
            addOptionsFragment(searchOptions);
            updateMenuItemViews(item);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupSearchView(View myView) {
        // Get ref to Layout View
        _searchView = (SearchView) myView.findViewById(R.id.search_view);
        // Only non-null when setupCustomSearchView has just inflated the action bar text view
        // before calling this method.
        if (_phoneSearchView != null) {
            _searchView.setAlternateSearchText(_phoneSearchView);
        }
        _searchView.setAdapter(_groupAdapter);
        _searchView.setSearchValue(_searchValue);
        _searchView.setSort(_sortByTitle, _sortAsc);
        // Converts the stored ordinal back to the SearchValueBy enum the view expects.
        _searchView.setSearchValueBy(SearchQuery.getSearchValueByInt(_searchValueBy));
        _searchView.setChangeListener(_changeListener);
    }

    private void setupCustomSearchView(View myView) {
        // Inflated without a parent because the view is handed to the action bar as its custom
        // view rather than added to the layout.
        _phoneSearchView = LayoutInflater.from(getActivity().getApplicationContext())
                .inflate(R.layout.search_text, null);

        getActivity().getActionBar().show();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(Gravity.CENTER);
        getActivity().getActionBar().setCustomView(_phoneSearchView, layoutParams);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        getActivity().getActionBar().setDisplayShowHomeEnabled(false);
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        String myTitle = this.getResources().getString(R.string.showing_overlay_back_button);
        getActivity().getActionBar().setTitle(myTitle);

        setupSearchView(myView);
    }

    /*
     * Return the query to retrieve the children Showings data
     */
    @Override
    public ShowingsQueryInfo getChildrenQuery(final String groupId) {

        ShowingsQueryInfo dbQuery = null;

        // Need a name to search for
        String searchWord = _searchValue;
        if(searchWord == null)
            searchWord = "";

        // The same direction string goes into buildQuery and into the asc_desc named parameter.
        final String ascDesc = _sortAsc ? "ASC" : "DESC";

        // Built the same way as the group query in onCreateLoader except for the seventh argument,
        // which is false here and true there.
        String query = SearchQuery.buildQuery(searchWord, SearchQuery.getSearchValueByInt(_searchValueBy),
                                                    _showingFilter.getSource(), _showOnlyFavs, _showOnlyHD, _showOnlyStreaming,
                                                    false, _sortByTitle, ascDesc, _showingFilter);

        // Named placeholders in the query text are filled by NamedFormatter; date_now is whole
        // seconds, so 90500 ms becomes "90".
        Map<String, String> params = new HashMap<String, String>();
        params.put("date_now", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("asc_desc", ascDesc);
        params.put("limit_value", String.valueOf(_limit));

        query = NamedFormatter.format(query, params);

        // Wrap the search word in '%' for a LIKE match
        searchWord = "%" + QueryEscapeUtil.escapeLIKE(searchWord) + "%";
        // Two arguments in this order, the pattern then the group id, are bound to the query's
        // placeholders positionally.
        String[] selectionArg = {searchWord, groupId};

        dbQuery = new ShowingsQueryInfo(ISQLiteManager.DatabaseSelector.DatabaseAll, query, selectionArg);

        return dbQuery;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        if(LogManager.isDebug()) {
            Log.d(TAG, "onCreateLoader " + id);
        }

        CursorLoader loader = null;

        if(id >= 0) {
            // The group id is resolved on the calling thread when the loader is created and
            // captured, so the background load does not touch the adapter.
            final String groupId = _groupAdapter.getSearchGroupId(id);
            //load children cursor
            loader = new CursorLoader(getActivity()) {
                @Override
                public Cursor loadInBackground() {
                    if(LogManager.isDebug()) {
                        Log.d(TAG, "loadInBackground child: " + groupId);
                    }

                    // The query is built at load time, so it uses whatever search fields hold when
                    // the background thread runs, not when the loader was created.
                    ShowingsQueryInfo dbQuery = getChildrenQuery(groupId);

                    ISQLiteManager.DatabaseSelector db = dbQuery._dbType;
                    // The child query's arguments are passed as the selection arguments; the
                    // projection and sort arguments are left null because the query text is
                    // complete.
                    Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(db, dbQuery._query, null, dbQuery._params, null);

                    // Recording results are returned unwrapped; every other source gets the
                    // parental-control wrapper.
                    if (cursor != null && _showingFilter.getSource() != SearchQuery.SearchSource.RECORDINGS) {
                        // Need to wrap the cursor to indicate whether the showings could be blocked
                        cursor = new ParentalControlCursorWrapper(cursor);
                    }

                    return cursor;
                }
            };
        }
        else
        {
            // The progress indicator starts only for foreground loads; background refreshes from
            // broadcasts leave it alone.
            if (_searchView != null) {
                if(args != null && args.getBoolean(LOADER_BUNDLE_KEY_FOREGROUND)) {
                    _searchView.progressStart(true);
                }
            }

            loader = new CursorLoader(getActivity()) {
                @Override
                public Cursor loadInBackground() {
                    try {
                        if(LogManager.isDebug()) {
                            Log.d(TAG, "loadInBackground group");
                        }

                        // Need a name to search for
                        String words = null;
                        if(_searchValue == null)
                            words = "";
                        else
                            words = _searchValue;

                        // A search counts as filtered when the ShowingFilter reports a filter or
                        // any of the three toggles is on.
                        boolean filtered = _showingFilter.hasFilter();

                        filtered = filtered || _showOnlyFavs;
                        filtered = filtered || _showOnlyHD;
                        filtered = filtered || _showOnlyStreaming;

                        if (filtered) {
                            if (words == null) {
                                words = "";
                            }
                        }
                        else if (words == null || words.length() <= 0) {
                            return null;
                        }

                        final String ascDesc = _sortAsc ? "ASC" : "DESC";

                        String query = SearchQuery.buildQuery(words, SearchQuery.getSearchValueByInt(_searchValueBy),
                                                                    _showingFilter.getSource(), _showOnlyFavs, _showOnlyHD, _showOnlyStreaming,
                                                                    true, _sortByTitle, ascDesc, _showingFilter);

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("date_now", String.valueOf(System.currentTimeMillis() / 1000));
                        params.put("asc_desc", ascDesc);
                        params.put("limit_value", String.valueOf(_limit));

                        query = NamedFormatter.format(query, params);

                        // If the search word is not empty, wrap it in '%' for a LIKE match
                        String[] stringArg = null;
                        // The argument array stays null when there is no text, so the query built
                        // for empty words runs without selection arguments.
                        if (words != null && words.length() > 0) {
                            words = "%" + QueryEscapeUtil.escapeLIKE(words) + "%";
                            stringArg = new String[1];
                            stringArg[0] = words;
                        }

                        Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, query, null, stringArg, null);

                        // Same wrapping rule as for child cursors: everything except recordings is
                        // wrapped.
                        if (cursor != null && _showingFilter.getSource() != SearchQuery.SearchSource.RECORDINGS) {
                            // Need to wrap the cursor to indicate whether the showings could be blocked
                            cursor = new ParentalControlCursorWrapper(cursor);
                        }

                        return cursor;
                    } catch (Exception e) {
                        // may throw exception while loading EPG data
                        Log.w(TAG, "Exception in loadInBackground.  Probably loading EPG data.");
                    }

                    // Reached only after an exception; the caller treats it the same as an empty
                    // search.
                    return null;
                }
            };
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(LogManager.isDebug()) {
            Log.d(TAG, "onLoaderReset");
        }

        int id = loader.getId();
        // A child loader reset clears only its group's children; the group loader reset clears the
        // group cursor, and only on _groupAdapter.
        if(id >= 0) {
            try {
                _groupAdapter.setChildrenCursor(id, null);
            } catch (NullPointerException e) {
                // could be that the adapter data is now stale;
                // will be fine the next time a search query occurs
                Log.w("TAG", "Adapter expired, try again on the next query: " + e.getMessage());
            }
        } else {
            _groupAdapter.setGroupCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(LogManager.isDebug()) {
            Log.d(TAG, "onLoadFinished " + (loader != null ? loader.getId() : null));
        }

        int id = loader.getId();
        if(id >= 0) {
            try {
                // A closed cursor is not installed; a null child cursor throws on isClosed and
                // ends in the catch below, leaving that group's children unchanged.
                if (!cursor.isClosed()) {
                    if(LogManager.isDebug()) {
                        Log.d(TAG, "onLoadFinished set child cursor: " + id);
                    }

                    _groupAdapter.setChildrenCursor(id, cursor);
                }
            } catch (NullPointerException e) {
                Log.w("TAG", "failed to finish cursor load", e);
            }
        } else {
            // Installs the cursor on the adapter for the current search mode and gets the count
            // used for the progress view.
            final long totalCount = setAdapter(_searchValueBy, cursor);

            if (_searchView != null) {
                if(LogManager.isDebug()) {
                    Log.d(TAG, "onLoadFinished group total: " + totalCount);
                }

                // Reports whether there are results, whether the cap was hit, and whether a query
                // ran; with _limit 5000 a capped total of 5000 sets the second flag.
                _searchView.progressEnd(totalCount > 0, totalCount >= _limit, cursor != null, totalCount);
            }

            // Expansion is posted to the main looper so it runs after the adapter swap; the
            // _receiver check skips it once the fragment is destroyed.
            Handler handler = getHandler();
            if (handler != null) {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            if (_receiver != null) {
                                expandGroup();
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "failed to expand group", e);
                        }
                    }
                });
            }
        }
    }

    private Handler getHandler() {
        if (_handler == null) {
            // Created lazily on the application's main looper, so posted work runs on the UI
            // thread whichever thread calls this.
            _handler = new Handler(BaseApplication.getAppContext().getMainLooper());
        }
        return _handler;
    }

    /*
     * Puts the group cursor on the adapter matching the search mode and returns the result count.
     */
    private long setAdapter(int searchValueBy, Cursor cursor) {
        long totalCount = 0;
        // Cast-and-crew results use their own adapter and the raw row count; every other mode uses
        // the group adapter and the summed "_total" column.
        if (searchValueBy == SearchQuery.SearchValueBy.CAST_AND_CREW.ordinal()) {
            _castAndCrewAdapter.setGroupCursor(cursor);
            // The search view's adapter is reset on every load, so switching search mode between
            // loads swaps the list's adapter.
            _searchView.setAdapter(_castAndCrewAdapter);

            if (cursor != null) {
                totalCount = cursor.getCount();
            }
        } else {
            _groupAdapter.setGroupCursor(cursor);
            _searchView.setAdapter(_groupAdapter);

            totalCount = totalResults(cursor);
        }

        return totalCount;
    }

    private void expandGroup() {
        int expandedGroupPos;
        // Picks the position remembered for the current source; any source without its own field
        // gets -1 and nothing is expanded.
        switch (_showingFilter.getSource()) {
            case RECORDINGS:
                expandedGroupPos = _expandedGroupRecordingsPos;
                break;
            case ALL:
                expandedGroupPos = _expandedGroupAllPos;
                break;
            case ON_DEMAND:
                expandedGroupPos = _expandedGroupMoviesPos;
                break;
            case TV:
                expandedGroupPos = _expandedGroupTvPos;
                break;
            default:
                expandedGroupPos = -1;
                break;
        }
        // collapse the current expanded group first
        int currentExpandedGroupPos = _groupAdapter.getLastExpandedGroupPosition();
        if (currentExpandedGroupPos >= 0) {
            _searchView.collapseGroup(currentExpandedGroupPos);
        }
        if (expandedGroupPos >= 0) {
            _searchView.expandGroup(expandedGroupPos);
        }
    }

    private void updateMenuItemViews(MenuItem item)
    {
        // The help icon is always coloured as not enabled; the options icon is coloured by
        // getOptionsState, and the pre-Jelly-Bean toggle is synced to match.
        if(item.getItemId() == R.id.help) {
            Drawable icon = item.getIcon();
            ColorImageHelper.colorize(icon, false);

        } else if (item.getItemId() == R.id.options) {
            boolean isEnabled = getOptionsState();
            Drawable icon = item.getIcon();
            ColorImageHelper.colorize(icon, isEnabled);
            if(_optionToggle != null) {
                _optionToggle.setChecked(isEnabled);
            }
        }
    }

    /**
     * True when the filter reports a filter or any toggle is on; the null check covers calls made
     * before onCreate creates the filter.
     */
    private boolean getOptionsState()
    {
        boolean isEnabled = false;
        if (_showingFilter != null) {
            isEnabled = _showingFilter.hasFilter();
        }
        isEnabled = isEnabled || _showOnlyFavs;
        isEnabled = isEnabled || _showOnlyHD;
        isEnabled = isEnabled || _showOnlyStreaming;
        return isEnabled;
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);

        // Rebuilds the toggle action view after a configuration change; setupOptionsItem does
        // nothing from Jelly Bean on.
        if(_optionsItem != null) {
            setupOptionsItem(_optionsItem);
        }
    }

    /**
     * Receives the search view's callbacks; most of them only update fields, and a search runs
     * only through searchValueClear or reload.
     */
    private class SearchChangeListener implements SearchView.ChangeListener {

        @Override
        public void sortByTitle(boolean isTitleBool) {
            _sortByTitle = isTitleBool;
            // The sort is pushed to the adapter, but no new load is started here; the query picks
            // up the new order on the next search.
            _groupAdapter.setSortByTitle(_sortByTitle);
        }

        @Override
        public void searchValueBy(SearchQuery.SearchValueBy by) {
            // Only the field changes; the next search or the next reload uses the new mode.
            _searchValueBy = by.ordinal();
        }

        @Override
        public void sortAsc(boolean isAscBool) {
            // Set sortOrder
            _sortAsc = isAscBool;
            _groupAdapter.setSortOrder(_sortAsc);
        }

        @Override
        public void searchValueClear() {
            // Clearing runs a forced search at once; with empty text it only reaches the loader if
            // a filter or toggle is active.
            _searchValue = "";
            performSearch(false, true, true);
        }

        @Override
        public void searchValue(String searchVal) {
            _searchValue = searchVal;
        }

        @Override
        public void searchSource(SearchQuery.SearchSource source, String iPadGATag)
        {
            // remember the expanded group position for the current search source
            if (_groupAdapter != null) {
                // The position is stored under the source still held in _showingFilter, the one in
                // effect when the callback arrives; the source argument itself is not applied
                // here.
                switch (_showingFilter.getSource()) {
                    case ALL:
                        _expandedGroupAllPos = _groupAdapter.getLastExpandedGroupPosition();
                        break;
                    case TV:
                        _expandedGroupTvPos = _groupAdapter.getLastExpandedGroupPosition();
                        break;
                    case ON_DEMAND:
                        _expandedGroupMoviesPos = _groupAdapter.getLastExpandedGroupPosition();
                        break;
                    case RECORDINGS:
                        _expandedGroupRecordingsPos = _groupAdapter.getLastExpandedGroupPosition();
                        break;
                }
            }

            // Usage events are reported under the category stored as "active_tab", which may be
            // null.
            String category = MoxiSharedPreferences.getInstance().getString("active_tab", null);
            UsageTracker.getSharedTracker().sendEventWithCategory(category, iPadGATag, null, null);
        }

        @Override
        public void reload(boolean force)
        {
            // A forced reload restarts the loader; otherwise an existing loader is reused with its
            // data.
            performSearch(false, force, true);

            // Only forced reloads are counted as an executed search in usage tracking.
            if (force)
            {
                String category = MoxiSharedPreferences.getInstance().getString("active_tab", null);
                UsageTracker.getSharedTracker().sendEventWithCategory(category, "search.execute", null, null);
            }
        }
    }

    private long totalResults(Cursor cursor) {
        long totalResults = 0;

        if (cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    // Adds up the "_total" column across group rows, defaulting to 0; with _limit
                    // 5000 and groups of 3000 and 2500, the sum reaches 5500, is cut to 5000 and
                    // the loop stops.
                    totalResults += ColumnHelper.getCursorInteger(cursor, "_total", 0);
                    if(totalResults > _limit) {
                        totalResults = _limit;
                        break;
                    }
                } while (cursor.moveToNext());
            }

            // Rewinds the cursor so the adapter starts reading from the first row after the count
            // loop moved it.
            cursor.moveToFirst();
        }

        return totalResults;
    }

    private void performSearch(boolean background, boolean force, boolean end) {
        // When asked, the progress view is reset to "no results" before a new load starts.
        if (end && _searchView != null) {
            _searchView.progressEnd(false, false, false, 0);
        }

        // Counts genre and the three ratings field by field and adds the toggles; the source alone
        // does not make the search filtered here.
        boolean filtered = !TextUtils.isEmpty(_showingFilter.getGenre());
        filtered = filtered || _showingFilter.getStarRating() != 0;
        filtered = filtered || _showingFilter.getTvRating() != 0;
        filtered = filtered || _showingFilter.getMpaaRating() != 0;
        filtered = filtered || _showOnlyFavs;
        filtered = filtered || _showOnlyHD;
        filtered = filtered || _showOnlyStreaming;

        // In cast-and-crew mode filters never start a search; only non-empty text does.
        filtered = _searchValueBy == SearchQuery.SearchValueBy.CAST_AND_CREW.ordinal() ? false : filtered;

        if (!TextUtils.isEmpty(_searchValue) || filtered) {
            try {
                android.app.LoaderManager loaderManager = getLoaderManager();
                Loader<Object> loader = (Loader<Object>) loaderManager.getLoader(LOADER_ID);

                Bundle args = new Bundle();
                args.putBoolean(LOADER_BUNDLE_KEY_FOREGROUND, !background);

                // Binds as null loader OR (not reset AND not forced): initLoader is used when
                // there is no loader yet or an unreset one may be reused; a forced search or a
                // reset loader goes to restartLoader.
                if (loader == null || !loader.isReset() && !force) {
                    loaderManager.initLoader(LOADER_ID, args, this);
                } else {
                    loaderManager.restartLoader(LOADER_ID, args, this);
                }
            } catch (Exception e){
                Log.w(TAG, "cannot get loader manager, fragment not attached");
            }
        }
    }

    /**
     * Notification that the filter changed.
     * Update the UI and perfom a search if requested.
     *
     */
    private void handleFilterChanged(){
        // invalidate menu to update filter icon
        getActivity().invalidateOptionsMenu();

        // Cast-and-crew searches ignore filters, so a filter change there only refreshes the menu.
        if(_searchValueBy != SearchQuery.SearchValueBy.CAST_AND_CREW.ordinal())
            performSearch(false, true, true);
    }

    /**
     * Save the instance state of this screen.
     */
    private void saveInstanceState() {
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        // The source is stored as its enum ordinal; readInstanceState indexes
        // SearchSource.values() with it.
        prefs.putInt(KEY_SHOWING_FILTER_SOURCE, _showingFilter.getSource().ordinal());
        prefs.putString(KEY_SHOWING_FILTER_GENRE, _showingFilter.getGenre());
        prefs.putInt(KEY_SHOWING_FILTER_TV_RATING, _showingFilter.getTvRating());
        prefs.putInt(KEY_SHOWING_FILTER_MPAA_RATING, _showingFilter.getMpaaRating());
        prefs.putInt(KEY_SHOWING_FILTER_STAR_RATING, _showingFilter.getStarRating());

        prefs.putString(BUNDLE_KEY_SEARCH_VALUE, _searchValue);
        prefs.putInt(BUNDLE_KEY_SEARCH_VALUE_BY, _searchValueBy);
        prefs.putLong(BUNDLE_KEY_SEARCH_LIMIT, _limit);
        prefs.putBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, _sortByTitle);
        prefs.putBoolean(BUNDLE_KEY_SORT_ASC_BOOL, _sortAsc);
        prefs.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_FAVS, _showOnlyFavs);
        prefs.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_HD, _showOnlyHD);
        prefs.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);

        // The same values are pushed to both adapters through a Bundle.
        saveParamsToGroupAdapter();
    }

    /*
     * Save our search parameters into a Bundle and set it on the adapter.
     */
    private void saveParamsToGroupAdapter() {
        Bundle args = new Bundle();
        // Unlike the preferences, the bundle carries the whole filter as one parcelable under
        // KEY_SHOWING_FILTER.
        args.putParcelable(KEY_SHOWING_FILTER, _showingFilter);
        args.putString(BUNDLE_KEY_SEARCH_VALUE, _searchValue);
        args.putInt(BUNDLE_KEY_SEARCH_VALUE_BY, _searchValueBy);
        args.putLong(BUNDLE_KEY_SEARCH_LIMIT, _limit);
        args.putBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, _sortByTitle);
        args.putBoolean(BUNDLE_KEY_SORT_ASC_BOOL, _sortAsc);
        args.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_FAVS, _showOnlyFavs);
        args.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_HD, _showOnlyHD);
        args.putBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);
        _groupAdapter.setSearchParams(args);
        _castAndCrewAdapter.setSearchParams(args);
    }

    private void readInstanceState() {
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        // Phones restore the toggles saved in onDestroy; other devices restore the toggles written
        // whenever an overlay changed them.
        boolean isPhone = MoxiDefaults.defaults().isPhone();
        _showOnlyFavs = isPhone ? prefs.getBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_FAVS, false) : prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS, false);
        _showOnlyHD = isPhone ? prefs.getBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_HD, false) : prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, false);
        _showOnlyStreaming = isPhone ? prefs.getBoolean(BUNDLE_KEY_MENU_SHOW_ONLY_STREAMABLE, false) : prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, false);
        _sortAsc = prefs.getBoolean(BUNDLE_KEY_SORT_ASC_BOOL, true);
        _sortByTitle = prefs.getBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, true);
        // Falls back to the same resource value onCreate uses when no limit was saved.
        _limit = prefs.getLong(BUNDLE_KEY_SEARCH_LIMIT, getResources().getInteger(R.integer.search_limit_results));
        _searchValue = prefs.getString(BUNDLE_KEY_SEARCH_VALUE, "");
        _searchValueBy = prefs.getInt(BUNDLE_KEY_SEARCH_VALUE_BY, SearchQuery.SearchValueBy.TITLE.ordinal());
        // Default 0 selects the first SearchSource constant when nothing is stored.
        _showingFilter.setSource(SearchQuery.SearchSource.values()[prefs.getInt(KEY_SHOWING_FILTER_SOURCE, 0)]);
        _showingFilter.setGenre(prefs.getString(KEY_SHOWING_FILTER_GENRE, null));
        _showingFilter.setTvRating(prefs.getInt(KEY_SHOWING_FILTER_TV_RATING, 0));
        _showingFilter.setMpaaRating(prefs.getInt(KEY_SHOWING_FILTER_MPAA_RATING, 0));
        _showingFilter.setStarRating(prefs.getInt(KEY_SHOWING_FILTER_STAR_RATING, 0));
    }

    @Override
    public void onSort(boolean isTitleBool, boolean isAscBool) {
        // Only updates the search view; _sortByTitle and _sortAsc are changed only through the
        // SearchChangeListener callbacks.
        if (_searchView != null) {
            _searchView.setSort(isTitleBool, isAscBool);
        }
    }

    @Override
    public void onStationFilter(boolean isHDOnly, boolean isFavoritesOnly) {
        // Ignored while there is no view; otherwise the new values are applied, the menu icon
        // refreshed and a forced search run without resetting progress first.
        if (_searchView != null) {
            _showOnlyHD = isHDOnly;
            _showOnlyFavs = isFavoritesOnly;
            getActivity().invalidateOptionsMenu();
            performSearch(false, true, false);
        }
    }

    @Override
    public void onFilter(ShowingFilter showingFilter)
    {
        Log.i(TAG, "onFilter");
        // An equal filter causes no work; a different one is copied into the held filter instance
        // instead of replacing it.
        if (!_showingFilter.equals(showingFilter)) {
            Log.i(TAG, "onFilter--> Update search");
            _showingFilter.updateFrom(showingFilter);
            // Takes the text currently in the search view, so the new search uses it.
            _searchValue = _searchView.getSearchString();
            handleFilterChanged();
        }
    }

    @Override
    public void onShowOptionsFilter(FilterOptionsOverlay.ShowOptionsFilter optionsFilter) {
        // Each toggle that differs is flipped to the overlay's value, persisted under its
        // persistent key and followed by its own handleFilterChanged, so changing two toggles runs
        // two searches.
        if (optionsFilter.get_isFavoritesOnly() != _showOnlyFavs) {
            _showOnlyFavs = !_showOnlyFavs;
            MoxiSharedPreferences.getInstance().putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS, _showOnlyFavs);
            handleFilterChanged();
        }

        if (optionsFilter.get_isHDOnly() != _showOnlyHD) {
            _showOnlyHD = !_showOnlyHD;
            MoxiSharedPreferences.getInstance().putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, _showOnlyHD);
            handleFilterChanged();
        } 

        if (optionsFilter.get_isStreamingOnly() != _showOnlyStreaming) {
            _showOnlyStreaming = !_showOnlyStreaming;
            MoxiSharedPreferences.getInstance().putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);
            handleFilterChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every time the activity is created, the group loader is restarted in the foreground;
        // with empty text and no filter it loads nothing and clears the list.
        Bundle bundle = new Bundle();
        bundle.putBoolean(LOADER_BUNDLE_KEY_FOREGROUND, true);

        getLoaderManager().restartLoader(LOADER_ID, bundle, this);
    }

}
