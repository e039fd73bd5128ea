/*
 * Provides the base options overlay, where the user narrows a listing with genre and rating
 * spinners and with HD-only, favorites-only and streaming-only switches, and the choice is
 * reported to a FilterOptionsListener. Starting values come from the fragment arguments, and saved
 * instance state then overrides the three switches. A FilterController owns the spinners and calls
 * back into filterChanged. On phones nothing is reported until onDestroyView, which sends the
 * switch values and, only if a spinner moved from its starting position, the spinner filter. On
 * other devices each change is sent at once. The listener fields are left for subclasses to
 * assign.
 */
package com.brivivik.whs.views.overlays;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.AlertHandler;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.ColorizeBrandColorHelper;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.utils.tabs.FilterController;

public abstract class FilterOptionsOverlay extends BaseOptionsOverlay {
    
    private static final String TAG = FilterOptionsOverlay.class.getSimpleName();

    /**
     * Keys are prefixed with the class's simple name so they stay distinct from other entries in
     * the same arguments or saved-state bundle.
     */
    protected static final String BUNDLE_KEY_FILTER = TAG + ".filter";
    protected static final String BUNDLE_KEY_HD = TAG + ".hdOnly";
    protected static final String BUNDLE_KEY_FAV = TAG + ".favOnly";
    protected static final String BUNDLE_KEY_STREAMING = TAG + ".streamingOnly";
    protected static final String BUNDLE_KEY_SORT_BY_TITLE = TAG + ".sort_by_title";
    protected static final String BUNDLE_KEY_SORT_ASC = TAG + ".sort_asc";

    /**
     * Created in onCreate but set to null in onCreateView when the layout has no header_filter, so
     * every use below checks for null first.
     */
    protected FilterController _filterController;
    /**
     * Spinner positions recorded by setSpinnerSelectionsFromFilter and compared against in
     * isFilterChanged. They stay 0 when no filter argument was passed.
     */
    private int _initialGenre = 0;
    private int _initialStarRating = 0;
    private int _initialMPAARating = 0;
    private int _initialTVRating = 0;
    /**
     * Switch states, written by arguments, saved state and the switch listeners, and read whenever
     * a filter is reported or saved.
     */
    private boolean _isHDOnly = false;
    private boolean _isFavoritesOnly = false;
    protected boolean _isStreamingOnly = false;
    private Switch _hdOnlyButton;
    protected Switch _favOnlyButton;
    private Switch _streamingOnlyButton;
    protected TextView _editLineupTv;

    protected View _guideView;

    protected ViewGroup _recordedTvOptions;

    private View _helpView;
    private View.OnClickListener _helpClickListener;
    private View _clearButton;
    
    protected StationOptionsListener _stationOptionsListener;
    protected SortOptionsListener _sortOptionsListener;
    protected FilterOptionsListener _filterOptionsListener;

    /**
     * Snapshot filled on phones in onSaveInstanceState and dropped in onDestroy, so it only
     * carries values when the view is rebuilt within the same fragment instance. When present, it
     * takes priority over the arguments.
     */
    private FilterOptionsValue _filtersValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes the controller's filter() callback to filterChanged, so spinner changes follow
        // the same reporting path as the switches.
        this._filterController = new FilterController(this.getActivity()) {
            @Override
            public void filter() {
                FilterOptionsOverlay.this.filterChanged();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // FilterController
        if (view.findViewById(R.id.header_filter) != null) {
            // The controller is attached only when the layout has the filter header, and it also
            // receives item clicks from the overlay.
            this._filterController.attach(this.getActivity(), view, savedInstanceState, this);

            // Hook up genre spinner
            this.setOnItemClickListener(this._filterController);
        } else {
            // There is no filter in the view so don't attach the filter controller. 
            // But we still want to initialize the filters and show
            this._filterController = null;
        }

        // Set initial selections from passed arguments
        Bundle arguments = this.getArguments();
        // Arguments are applied first, so the saved-state checks below can override the switch
        // values on recreation.
        if (arguments != null) {
            this.initFilters(arguments);
            this.initShowFilterProperties(arguments);
        }

        // Create HD only swtich
        this._hdOnlyButton = (Switch) view.findViewById(R.id.hd_only_switch);
        // find the only previous value
        if(_hdOnlyButton != null){
            ColorizeBrandColorHelper.setSwitchThumbDrawable(this._hdOnlyButton);
            // The containsKey check keeps the argument value when the bundle lacks the key, for
            // example on first creation when savedInstanceState is null.
            if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_HD)) {
                this._isHDOnly = savedInstanceState.getBoolean(BUNDLE_KEY_HD);
            }
            // The checked state is set before the listener is installed, so restoring it does not
            // trigger filterChanged.
            this._hdOnlyButton.setChecked(this._isHDOnly);

            this._hdOnlyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FilterOptionsOverlay.this._isHDOnly = isChecked;
                    FilterOptionsOverlay.this.filterChanged();
                }
            });
        }

        // Create Favorites only button
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported",
                false)) {
            // Favorites filtering is offered only when the mobile_epg_supported preference is
            // true. The layout may still lack the switch, hence the null check.
            this._favOnlyButton = (Switch) view.findViewById(R.id.favorites_only_switch);
            if(this._favOnlyButton != null){
                ColorizeBrandColorHelper.setSwitchThumbDrawable(this._favOnlyButton);
                if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_FAV)) {
                    this._isFavoritesOnly = savedInstanceState.getBoolean(BUNDLE_KEY_FAV);
                }
                this._favOnlyButton.setChecked(this._isFavoritesOnly);

                this._favOnlyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Sends a usage event under the active tab name, with action
                        // favorites.filter.activate or favorites.filter.deactivate, before the
                        // flag is updated.
                        UsageTracker.getSharedTracker().sendEventWithCategory(
                                MoxiSharedPreferences.getInstance().getString("active_tab", null),
                                String.format("favorites.filter.%s", isChecked ? "activate" : "deactivate"), null, null);
                        FilterOptionsOverlay.this._isFavoritesOnly = isChecked;
                        FilterOptionsOverlay.this.filterChanged();
                    }
                });
            }
        } else {
            // The row is hidden and _favOnlyButton is not looked up, but _isFavoritesOnly keeps
            // whatever the arguments set.
            view.findViewById(R.id.favorites_only).setVisibility(View.GONE);
        }

        // Create Streaming only switch
        this._streamingOnlyButton = (Switch) view.findViewById(R.id.streaming_only_switch);
        if(this._streamingOnlyButton != null){
            ColorizeBrandColorHelper.setSwitchThumbDrawable(this._streamingOnlyButton);
            if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_STREAMING)) {
                this._isStreamingOnly = savedInstanceState.getBoolean(BUNDLE_KEY_STREAMING);
            }
            this._streamingOnlyButton.setChecked(this._isStreamingOnly);
            this._streamingOnlyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FilterOptionsOverlay.this._isStreamingOnly = isChecked;
                    FilterOptionsOverlay.this.filterChanged();
                }
            });
        }

        // The preference is checked after the saved state is restored, so turning streaming off
        // also forces the flag to false. This stops a hidden switch from keeping a stale filter.
        boolean streamingAllowed = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false);
        View streamingOnlyView = view.findViewById(R.id.streaming_only);
        if (streamingAllowed) {
            streamingOnlyView.setVisibility(View.VISIBLE);
        } else {
            streamingOnlyView.setVisibility(View.GONE);
            this._isStreamingOnly = false;
        }

        // Help button
        if ((this._helpView = view.findViewById(R.id.help_rl)) != null) {
            this._helpClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handle new help URL
                    AlertHandler.handleHelp(FilterOptionsOverlay.this.getView().getContext());
                }
            };
            this._helpView.setOnClickListener(this._helpClickListener);
            this._helpView.setVisibility(AlertHandler.getHelpUrl() == null || AlertHandler.getHelpUrl().isEmpty() ? View.GONE : View.VISIBLE);
        }

        if ((this._clearButton = view.findViewById(R.id.btn_clear_filter)) != null){
            // Clear resets the controller's selections and closes the overlay, as implemented in
            // clearAll.
            this._clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FilterOptionsOverlay.this.clearAll();
                }
            });
        }

        // Colorize the clear all close icon if it exists
        ImageView closeIcon = (ImageView) view.findViewById(R.id.clear_all_close_icon);
        if (closeIcon != null){
            closeIcon.setImageDrawable(ColorImageHelper.colorize(closeIcon.getDrawable(), BaseApplication.getAppContext().getResources().getColor(R.color.gray)));
        }

        // The guide row starts hidden here. Subclasses decide when to show it.
        this._guideView = view.findViewById(R.id.guide_rl);
        if (this._guideView != null) {
            this._guideView.setVisibility(View.GONE);
        }

        this._editLineupTv = (TextView) view.findViewById(R.id.edit_lineup_tv);

        this._recordedTvOptions = (ViewGroup) view.findViewById(R.id.recorded_tv_options);
        // The recorded-TV options are always hidden by this base class.
        this._recordedTvOptions.setVisibility(View.GONE);

        // Title views get the brand text color. Ids missing from the current layout are skipped by
        // setCorrectBrandColor.
        setCorrectBrandColor(view, R.id.guide);
        setCorrectBrandColor(view, R.id.filtering);
        setCorrectBrandColor(view, R.id.show);
        setCorrectBrandColor(view, R.id.current_source);
        setCorrectBrandColor(view, R.id.current_genre);
        setCorrectBrandColor(view,R.id.tv_any_star_rating);
        setCorrectBrandColor(view,R.id.current_source);

        return view;
    }

    /**
     * Colors the TextView with the given id using the brand color, and does nothing when the
     * layout has no such view.
     */
    private void setCorrectBrandColor(View view, int id){
        TextView title = (TextView )view.findViewById(id);
        if (title == null){
            return;
        }
        title.setTextColor(BaseApplication.getBrandColor());
    }

    /**
     * Applies the argument filter to the spinners. When a saved snapshot exists, its filter is
     * passed as well, so the spinners show the snapshot while the starting positions still come
     * from the argument filter.
     */
    private void initFilters(Bundle arguments) {
        if (arguments != null) {
            // FilterController
            if (arguments.containsKey(BUNDLE_KEY_FILTER)) {
                ShowingFilter filter = arguments.getParcelable(BUNDLE_KEY_FILTER);
                setSpinnerSelectionsFromFilter(filter, this._filtersValues == null ? null : this._filtersValues.get_filter());
            }
        }
    }

    /**
     * A saved snapshot replaces all three flags. Otherwise each flag is taken from the arguments
     * only when its key is present, leaving false as the default.
     */
    private void initShowFilterProperties(Bundle arguments) {
        if (this._filtersValues != null) {
            this._isHDOnly = this._filtersValues.get_isHDOnly();
            this._isFavoritesOnly = this._filtersValues.get_isFavoritesOnly();
            this._isStreamingOnly = this._filtersValues.get_isStreamingOnly();

        } else {
            if (arguments != null && arguments.containsKey(BUNDLE_KEY_HD)) {
                this._isHDOnly = arguments.getBoolean(BUNDLE_KEY_HD);
            }

            if (arguments != null && arguments.containsKey(BUNDLE_KEY_FAV)) {
                this._isFavoritesOnly = arguments.getBoolean(BUNDLE_KEY_FAV);
            }
            if (arguments != null && arguments.containsKey(BUNDLE_KEY_STREAMING)) {
                this._isStreamingOnly = arguments.getBoolean(BUNDLE_KEY_STREAMING);
            }
        }

    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        // On phones this is the only point where results go out. The switch flags are sent
        // whenever a listener exists, while the spinner filter is sent only if isFilterChanged
        // reports a move.
        if (MoxiDefaults.defaults().isPhone()) {
            if (this._filterOptionsListener != null) {
                ShowOptionsFilter showFilter = new ShowOptionsFilter(this._isHDOnly,
                        this._isFavoritesOnly, this._isStreamingOnly);
                this._filterOptionsListener.onShowOptionsFilter(showFilter);

                if (this._filterController != null && this.isFilterChanged()) {
                    this._filterOptionsListener.onFilter(this._filterController.getFilter());
                }
            }
        }

        if (this._filterController != null) {
            // The controller is detached after its filter has been read above, since getFilter is
            // needed before the view goes away.
            this._filterController.detach();
        }
        super.onDestroyView();
    }

    /**
     * Returns true if any of the genre, star, MPAA or TV selections differs from its recorded
     * starting position, and false when there is no controller. Example: starting genre 0 and the
     * user picks position 3, so the result is true.
     */
    public boolean isFilterChanged() {
        boolean isChanged = false;

        if (this._filterController != null) {
            int genreSelection = this._filterController.getGenreSelection();
            if (genreSelection != this._initialGenre) {
                isChanged = true;
            }

            int starRatingSelection = this._filterController.getStarRatingSelection();
            if (starRatingSelection != this._initialStarRating) {
                isChanged = true;
            }

            int MPAARatingSelection = this._filterController.getMPAARatingSelection();
            if (MPAARatingSelection != this._initialMPAARating) {
                isChanged = true;
            }

            int TVRatingSelection = this._filterController.getTVRatingSelection();
            if (TVRatingSelection != this._initialTVRating) {
                isChanged = true;
            }

        }

        return isChanged;
    }

    /**
     * Delegates to the controller's current filter, and returns false when the layout had no
     * filter header.
     */
    public boolean hasFilter() {
        return this._filterController != null ? this._filterController.getFilter().hasFilter() : false;
    }

    /**
     * Without a saved filter, the starting positions are read back from the controller after
     * applying the filter. With one, the controller shows the saved filter while the starting
     * positions are computed from the original filter, so a restored choice still counts as a
     * change.
     */
    protected void setSpinnerSelectionsFromFilter(ShowingFilter filter, ShowingFilter savedFilter) {
        if (this._filterController != null) {
            if (savedFilter == null) {
                this._filterController.updateSelectionsFromFilter(filter, true);
                this._initialGenre = this._filterController.getGenreSelection();
                this._initialStarRating = this._filterController.getStarRatingSelection();
                this._initialMPAARating = this._filterController.getMPAARatingSelection();
                this._initialTVRating = this._filterController.getTVRatingSelection();
            } else {
                this._filterController.updateSelectionsFromFilter(savedFilter, true);
                this._initialGenre = this.getPositionForGenre(filter.getGenre());
                this._initialStarRating = filter.getStarRating();
                this._initialMPAARating = this.getPositionForTVAndMpaaRating(filter.getMpaaRating(), true);
                this._initialTVRating = this.getPositionForTVAndMpaaRating(filter.getMpaaRating(), false);
            }
        }
    }

    /**
     * Prefixes the genre with guide_categories_ and returns its index in the controller's genre
     * values. For example, genre movies matches guide_categories_movies at index 2 and returns 2.
     * A null genre, a missing controller or no match all return 0.
     */
    private int getPositionForGenre(String filter) {
        if (filter != null && this._filterController != null) {
            String[] genresValues = this._filterController.getGenresValues();
            filter = "guide_categories_" + filter;

            for (int i = 0 ; i < genresValues.length ; i++) {
                if (filter.equals(genresValues[i])) {
                    return i;
                }                
            }
        }
        return 0;
    }

    /**
     * Returns the index of the rating in the MPAA list when ismpaa is true, or in the TV list
     * otherwise. For example, values [0, 3, 5] with filter 5 return 2. No match or no controller
     * returns 0.
     */
    private int getPositionForTVAndMpaaRating(int filter, Boolean ismpaa) {
        if (this._filterController != null) {
            int position = 0;
            for (Integer rating : ismpaa ? this._filterController.getMpaareatingValues() : this._filterController.getTvRatingValues()) {
                // rating is unboxed to int for the comparison, because filter is a primitive int.
                if (rating == filter) {
                    return position;
                }
                position++;
            }
        }
        return 0;
    }

    /**
     * Reports immediately only on non-phone devices. Phones wait for onDestroyView. The spinner
     * filter is sent only when a controller exists.
     */
    protected void filterChanged() {
        if (!MoxiDefaults.defaults().isPhone()) {
            if (this._filterOptionsListener != null) {
                ShowOptionsFilter showFilter = new ShowOptionsFilter(this._isHDOnly,
                        this._isFavoritesOnly, this._isStreamingOnly);
                this._filterOptionsListener.onShowOptionsFilter(showFilter);
            }
    
            if (this._filterOptionsListener != null && this._filterController != null) {
                this._filterOptionsListener.onFilter(this._filterController.getFilter());
            }
        }
    }

    protected void clearAll() {
        if (this._filterController != null) {
            this._filterController.resetFilter();
        }
        // The overlay is dismissed after the reset, so the cleared selections are what any later
        // report sees.
        this.dismissOptions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");

        // The controller writes its filter into outState first. On phones, that filter is read
        // back from FilterController.BUNDLE_KEY_FILTER into the snapshot.
        if (this._filterController != null) {
            this._filterController.onSaveInstanceState(outState);
            if (MoxiDefaults.defaults().isPhone()) {
                ShowingFilter filter = outState.getParcelable(FilterController.BUNDLE_KEY_FILTER);
                if (this._filtersValues == null) {
                    this._filtersValues = new FilterOptionsValue();
                }
                this._filtersValues.set_filter(filter);
            }
        }
        if (MoxiDefaults.defaults().isPhone()) {
            if (this._filtersValues == null) {
                this._filtersValues = new FilterOptionsValue();
            }
            this._filtersValues.set_isFavoritesOnly(this._isFavoritesOnly);
            this._filtersValues.set_isHDOnly(this._isHDOnly);
            this._filtersValues.set_isStreamingOnly(this._isStreamingOnly);
        }

        // The switch flags are saved on every device type. onCreateView reads them back to
        // override the argument values.
        outState.putBoolean(BUNDLE_KEY_HD, this._isHDOnly);
        outState.putBoolean(BUNDLE_KEY_FAV, this._isFavoritesOnly);
        outState.putBoolean(BUNDLE_KEY_STREAMING, this._isStreamingOnly);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The snapshot lives only for this fragment instance.
        this._filtersValues = null;

        super.onDestroy();
    }

    /**
     * Callback for station-level filtering by HD and favorites.
     */
    public interface StationOptionsListener {
        public void onStationFilter(boolean isHDOnly, boolean isFavoritesOnly);
    }

    /**
     * Receives the switch flags as one ShowOptionsFilter and the spinner selections as a
     * ShowingFilter.
     */
    public interface FilterOptionsListener {
        public void onShowOptionsFilter(ShowOptionsFilter showFilter);
        public void onFilter(ShowingFilter filter);
    }

    /**
     * Callback for sorting by title or otherwise, ascending or descending.
     */
    public interface SortOptionsListener {
        public void onSort(boolean sortByTitle, boolean sortAscending);
    }

    /**
     * Value object carrying the three switch flags. The class implements Parcelable so it can
     * travel in a Bundle or Parcel.
     */
    public static class ShowOptionsFilter implements Parcelable {
        private boolean isHDOnly = false;
        private boolean isFavoritesOnly = false;
        private boolean isStreamingOnly = false;

        public ShowOptionsFilter(boolean isHD, boolean isFavorites, boolean isStreaming) {
            this.isHDOnly = isHD;
            this.isFavoritesOnly = isFavorites;
            this.isStreamingOnly = isStreaming;
        }

        public ShowOptionsFilter(Parcel in) {
            // Reads the flags in the same order writeToParcel wrote them: HD, favorites,
            // streaming. Changing one side without the other would swap the flags.
            boolean[] values = in.createBooleanArray();
            this.isHDOnly = values[0];
            this.isFavoritesOnly = values[1];
            this.isStreamingOnly = values[2];
        }

        public boolean get_isHDOnly() {
            return this.isHDOnly;
        }

        public boolean get_isFavoritesOnly() {
            return this.isFavoritesOnly;
        }

        public boolean get_isStreamingOnly() {
            return this.isStreamingOnly;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBooleanArray(new boolean[] { this.isHDOnly, this.isFavoritesOnly, this.isStreamingOnly });
        }

        /**
         * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator<ShowOptionsFilter> CREATOR =
                new Parcelable.Creator<ShowOptionsFilter>() {
                    @Override
                    public ShowOptionsFilter createFromParcel(Parcel in) {
                        return new ShowOptionsFilter(in);
                    }

                    @Override
                    public ShowOptionsFilter[] newArray(int size) {
                        return new ShowOptionsFilter[size];
                    }

        };
    }
}
