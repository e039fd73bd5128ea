/*
 * Drives an expandable list of search results: subclasses supply the cursors and row views, and
 * this class keeps the search settings, handles group and child taps, and opens detail overlays
 * through the host fragment. setSearchParams reads the filter toggles from shared preferences and
 * the sort, limit and source from an optional saved Bundle. createSearchChildfragment later passes
 * those same values into a SearchChildOverlay. A tapped row's tagged (type, id) pair is resolved
 * to a recording, VOD asset or guide showing. If that item is locked, a PIN is asked for before
 * any overlay opens. On non-phone devices, or when the host cannot load grouped showings, a group
 * tap expands that group and collapses the one opened before.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.SearchChildOverlay;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.utils.FragmentHelper;
import com.brivivik.whs.views.utils.IGroupedShowingsLoader;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;
import com.brivivik.whs.widgets.StationImage;

/**
 * Base CursorTreeAdapter for search results.
 */
public abstract class SearchAdapter extends CursorTreeAdapter implements SectionIndexer, View.OnTouchListener,
        View.OnClickListener {

    /**
     * Section lookups go to this indexer; getSections returns null while it is unset.
     */
    protected SectionIndexer _indexer;
    protected LayoutInflater _inflater;

    protected Showing _showing;

    protected ExpandableListView _expandableListView;
    /**
     * Position of the group this adapter expanded; -1 means none. The group click listener sets it
     * and onGroupCollapsed resets it.
     */
    protected int _lastExpandedGroupPosition = -1;
    protected Fragment _fragment;

    /**
     * These search settings are copied unchanged into each SearchChildOverlay, so a grouped
     * result's children are filtered and sorted the same way as the list.
     */
    protected SearchQuery.SearchSource _searchType = SearchQuery.SearchSource.ALL;
    protected SearchQuery.SearchValueBy _searchValueBy = SearchQuery.SearchValueBy.TITLE;
    protected ShowingFilter _showingfilter = new ShowingFilter();
    protected boolean _showOnlyFavs;
    protected boolean _showOnlyHD;
    /**
     * Only setSearchParams changes the limit, and only from a saved Bundle; otherwise it stays 0.
     */
    protected long _limit;
    protected boolean _sortAscending;
    protected boolean _sortByTitle;
    protected boolean _showOnlyStreamable;

    /**
     * TAG also prefixes KEY_SHOWING_FILTER, so renaming it changes the Bundle key under which the
     * filter is found.
     */
    private static final String TAG = "SearchGroupAdapter";

    private static final String BUNDLE_KEY_SEARCH_LIMIT =
            "key_search_limit";
    private static final String BUNDLE_KEY_SEARCH_TYPE =
            "key_search_type";
    private static final String BUNDLE_KEY_SEARCH_VALUE_BY =
            "key_search_value_by";
    /**
     * The three persistent toggle keys are looked up in shared preferences, not in the saved
     * Bundle.
     */
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS =
            "key_persistent_favs_toggle";
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD =
            "key_persistent_hd_toggle";
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE =
            "key_persistent_streamable_toggle";
    private static final String BUNDLE_KEY_SORT_ASC_BOOL =
            "key_sort_asc";
    private static final String BUNDLE_KEY_SORT_TITLE_BOOL =
            "key_sort_title";
    private final static String KEY_SHOWING_FILTER = TAG + ".showingFilter";

    /**
     * Maps group position to grouping id for phone group taps; SparseArray.get returns null for a
     * position never stored.
     */
    protected final SparseArray<String> _groupMap = new SparseArray<>();

    protected Boolean _bgTransparent = false;

    /**
     * Caches a result row's views; group rows store their holder under the R.id.view_holder tag.
     */
    protected class ChildViewHolder {

        ViewGroup _resultContainer;
        StationImage _channelImageView;
        ImageView _capsuleFlagImageView;
        ImageView _capsuleStatusImageView;
        TextView _titleTextView;
        ViewGroup _episodeTitleContainer;
        TextView _timeView;
        TextView _dateView;
        ImageView _parentalLockImageView;
        View _timeContainer;

    }


    /**
     * Extends the child holder so group rows reuse fields such as the title; the group click
     * listener casts the tag to this type.
     */
    protected class GroupViewHolder extends ChildViewHolder {
        TextView _episodeTextView;
        TextView _countTextView;

    }

    /**
     * Constructor for a cursor-based CursorTreeAdapter.
     *
     * @param cursor  The group cursor.
     * @param context The context.
     */
    public SearchAdapter(Cursor cursor, Context context) {
        super(cursor, context);

    }

    // OnTouchListener
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Records the raw screen point of each touch-down in FragmentHelper's animation start
        // fields. Returning false leaves the event unconsumed, so the click listeners still fire.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            FragmentHelper._animationStartPositionX = event.getRawX();
            FragmentHelper._animationStartPositionY = event.getRawY();
        }
        return false;
    }

    // SectionIndexer; no sections until the first cursor builds the indexer
    @Override
    public Object[] getSections() {
        return _indexer == null ? null : _indexer.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return _indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int packedPosition) {
        // Clamps positions past the last group, e.g. 10 groups and position 12 gives 9, so the
        // indexer is only asked about an existing group.
        int groupCount = getGroupCount();
        int position = packedPosition >= groupCount ? groupCount - 1 : packedPosition;

        return _indexer.getSectionForPosition(position);
    }


    public void setExpandableListView(ExpandableListView listView) {

        _expandableListView = listView;
    }


    /**
     * Moves the shared group cursor to the given row as a side effect, then reads grouping_id with
     * null as the fallback.
     */
    public String getSearchGroupId(int position) {

        Cursor cursor = this.getCursor();
        cursor.moveToPosition(position);
        return ColumnHelper.getCursorString(cursor, "grouping_id", null);
    }

    private class ResultGroupClickListener implements ExpandableListView.OnGroupClickListener {

        protected ResultGroupClickListener() {
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Groups of type 1 act as single results: they open the detail overlay directly
            // instead of expanding.
            if (getGroupType(groupPosition) == 1) {
                onListItemClicked(v);
                return true;
            }
            // On phones whose host fragment can load grouped showings, the group opens as a child
            // overlay built from the host's children query, instead of expanding in place.
            if (MoxiDefaults.defaults().isPhone() && _fragment instanceof IGroupedShowingsLoader) {

                final String groupId = _groupMap.get(groupPosition);

                final ShowingsQueryInfo queryInfo = ((IGroupedShowingsLoader) _fragment).getChildrenQuery(groupId);


                GroupViewHolder holder = (GroupViewHolder) v.getTag(R.id.view_holder);

                // An empty title is used when the title view is hidden.
                String title = "";
                if (holder._titleTextView.getVisibility() == View.VISIBLE) {
                    title = holder._titleTextView.getText().toString();
                }

                final String tit = title;
                // A locked group opens only after a successful PIN entry; a failed entry does
                // nothing.
                if (getItemLockType(v) == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
                    ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                        @Override
                        public void onPINEntryResult(boolean success) {
                            if (success) {
                                openSearchChildOverlay(tit, queryInfo, groupId);
                            }
                        }
                    });
                } else {
                    openSearchChildOverlay(title, queryInfo, groupId);
                }

                return true;
            }

            // Keeps only one group open. With group 2 open, tapping 5 collapses 2, expands 5,
            // records 5 and selects it. Tapping 5 again collapses it, and onGroupCollapsed then
            // resets the record to -1.
            if (groupPosition != _lastExpandedGroupPosition) {
                _expandableListView.collapseGroup(_lastExpandedGroupPosition);
                _expandableListView.expandGroup(groupPosition);
                _lastExpandedGroupPosition = groupPosition;
                _expandableListView.setSelectedGroup(groupPosition);
            } else {
                _expandableListView.collapseGroup(groupPosition);
            }
            return true;
        }

    }


    /**
     * Returns the single listener created with this adapter, for registering on the list view.
     */
    public ResultGroupClickListener getGroupClickListener() {

        return _resultGroupClickListener;

    }

    private class ResultChildClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {
            // Every child tap opens its detail overlay and is reported as handled.
            onListItemClicked(v);
            return true;
        }
    }

    public ResultChildClickListener getChildClickListener() {

        return _resultChildClickListener;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return super.getGroupType(groupPosition);
    }


    @Override
    public int getGroupTypeCount() {
        return 0;
    }


    /**
     * Colour resource ids (not resolved colours) for subclasses to apply to rows.
     */
    public int getChildBackground() {
        return R.color.background_result_child;
    }

    public int getGroupBackground() {
        return R.color.background_result_group;
    }

    /**
     * Default cursor and view hooks that return nothing; concrete adapters supply the real
     * children and rows.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor c) {
        return null;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        return null;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {


    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Besides collapsing, destroys the host's loader whose id equals the group position. Any
        // exception is only logged. If the super call throws, the last-expanded position keeps its
        // old value.
        try {
            super.onGroupCollapsed(groupPosition);
            _lastExpandedGroupPosition = -1;
            _fragment.getLoaderManager().destroyLoader(groupPosition);

        } catch (Exception e) {
            Log.w(TAG, "failed to collapse group at index " + groupPosition);
        }
    }

    public int getLastExpandedGroupPosition() {
        return _lastExpandedGroupPosition;
    }


    @Override
    public void setGroupCursor(Cursor cursor) {
        super.setGroupCursor(cursor);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild,
                                ViewGroup parent) {
        return null;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor,
                                 boolean isLastChild) {


    }

    public void setSortByTitle(boolean sortByTitle) {
        _sortByTitle = sortByTitle;
    }

    public void setSortOrder(boolean sortAscending) {
        _sortAscending = sortAscending;
    }


    public void setSearchParams(Bundle savedInstanceState) {

        // The favourites, HD and streamable toggles come from shared preferences on every call,
        // with or without a saved Bundle.
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        _showOnlyFavs = prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_FAVS, false);
        _showOnlyHD = prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, false);
        _showOnlyStreamable = prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, false);

        // Without a saved Bundle, the sort flags, limit, source and value-by settings keep their
        // current values.
        if (savedInstanceState != null) {

            _sortAscending = savedInstanceState.getBoolean(BUNDLE_KEY_SORT_ASC_BOOL);
            _sortByTitle = savedInstanceState.getBoolean(BUNDLE_KEY_SORT_TITLE_BOOL);
            _limit = savedInstanceState.getLong(BUNDLE_KEY_SEARCH_LIMIT);
            // Enums are stored as ordinals, so a missing key yields 0 and the first constant;
            // reordering either enum changes which value is restored.
            _searchType =
                    SearchQuery.SearchSource.values()[savedInstanceState.getInt(BUNDLE_KEY_SEARCH_TYPE)];
            _searchValueBy =
                    SearchQuery.SearchValueBy.values()[savedInstanceState.getInt(BUNDLE_KEY_SEARCH_VALUE_BY)];

            // The filter is replaced only when one was saved; otherwise the current instance, a
            // new ShowingFilter by default, is kept.
            if (savedInstanceState.containsKey(KEY_SHOWING_FILTER)) {
                _showingfilter = (ShowingFilter) savedInstanceState.getParcelable(KEY_SHOWING_FILTER);
            }
        }
    }

    /**
     * Builds the overlay for one group from the title, the group's query and id, and the adapter's
     * current search settings.
     */
    public SearchChildOverlay createSearchChildfragment(String titleText,
                                                        ShowingsQueryInfo queryInfo, String groupId) {
        return SearchChildOverlay.newInstance(titleText, _searchValueBy, _showOnlyFavs, _showOnlyHD,
                _showOnlyStreamable, _searchType, _showingfilter, _sortAscending, _sortByTitle, _limit,
                queryInfo, groupId);
    }

    /**
     * Inflates without attaching; the parent only supplies layout parameters.
     */
    public View getChildView(ViewGroup parent) {

        return _inflater.inflate(R.layout.search_result, parent, false);

    }

    public View getGroupView(ViewGroup parent) {

        return _inflater.inflate(R.layout.search_grouped, parent, false);

    }

    public void setBacgroundTransparent(Boolean transparent) {

        _bgTransparent = transparent;
    }

    private void openSearchChildOverlay(String title, ShowingsQueryInfo queryInfo, String groupId) {
        addOverlayFragment(createSearchChildfragment(title, queryInfo, groupId));
    }

    /**
     * Resolves the row's lock state the same way onListItemClicked does. It defaults to unlocked
     * when no recording or guide showing matches the id. Ids other than REC and VOD are parsed as
     * integers.
     */
    private ParentalControls.EPCLockType getItemLockType(View view) {

        ParentalControls.EPCLockType lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;

        // The tag holds (type, id), where type is "REC", "VOD" or anything else for a guide
        // showing.
        Pair<String, String> itemInfo = (Pair<String, String>) view.getTag(R.id.showing_info);


        String type = itemInfo.first;
        String id = itemInfo.second;

        if ("REC".equals(type)) {
            IDVRRecording recording = DVRManager.getInstance().recordingForIdentity(String.valueOf(id));
            if (recording != null) {
                lockType = recording.getLockType();
            }
        } else if ("VOD".equals(type)) {
            lockType = VODManager.getInstance().getAssetForIdentity(id).getLockType();
        } else {
            Showing show = GuideManager.getInstance().getShowingDetails(Integer.valueOf(id));
            if (show != null) {
                lockType = show.getLockType();
            }
        }

        return lockType;
    }

    /**
     * Opens the detail overlay matching the row's tagged type, first asking for a PIN when the
     * item is locked.
     */
    private void onListItemClicked(View view) {

        Pair<String, String> itemInfo = (Pair<String, String>) view.getTag(R.id.showing_info);

        ParentalControls.EPCLockType lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;

        final String type = itemInfo.first;
        final String id = itemInfo.second;


        if ("REC".equals(type)) {
            IDVRRecording recording = DVRManager.getInstance().recordingForIdentity(id);
            if (recording != null) {
                lockType = recording.getLockType();
            }
        } else if ("VOD".equals(type)) {
            lockType = VODManager.getInstance().getAssetForIdentity(id).getLockType();
        } else {
            Showing show = GuideManager.getInstance().getShowingDetails(Integer.valueOf(id));
            if (show != null) {
                lockType = show.getLockType();
            }
        }

        // The early return keeps a locked item from opening at once; the overlay is built only
        // inside the PIN callback after success.
        if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
            ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                @Override
                public void onPINEntryResult(boolean success) {
                    if (success) {
                        ShowingDetailsOverlay frag;

                        if ("REC".equals(type)) {
                            frag = ShowingDetailsOverlay.newRecordingInstance(id);
                        } else if ("VOD".equals(type)) {
                            frag = ShowingDetailsOverlay.newAssetInstance(id);
                        } else {
                            // has to be actual tvprogram
                            frag = ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(id));
                        }
                        addOverlayFragment(frag);

                    }
                }
            });

            return;
        }

        // Unlocked path: the type picks the factory, with recordings and assets by string id and
        // guide showings by integer id.
        ShowingDetailsOverlay frag = null;

        if ("REC".equals(type)) {
            frag = ShowingDetailsOverlay.newRecordingInstance(id);
        } else if ("VOD".equals(type)) {
            frag = ShowingDetailsOverlay.newAssetInstance(id);
        } else {
            // has to be actual tvprogram
            frag = ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(id));
        }

        addOverlayFragment(frag);
    }


    /**
     * Overlays are added through the host, which must be a BaseFragment; with no host fragment
     * this does nothing.
     */
    protected void addOverlayFragment(Fragment fragment) {
        if (_fragment != null) {
            ((BaseFragment) _fragment).addOverlayFragment(fragment, true);
        }

    }


    /**
     * Deliberately empty; row clicks go through the group and child click listeners.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Created once per adapter at construction; the getters always return these same instances.
     */
    private ResultGroupClickListener _resultGroupClickListener = new ResultGroupClickListener();
    private ResultChildClickListener _resultChildClickListener = new ResultChildClickListener();


}
