/*
 * Builds the option lists for a guide filter pane (genre, star rating, TV rating and movie rating)
 * from preference arrays, binds them to four clickable row views, and keeps a ShowingFilter in
 * step with the user's picks. The constructor loads every list together with its adapter. attach
 * then finds the rows and summary views in a layout, tags each row with its adapter, title and
 * choice mode, and restores any saved filter. A row click tags the row with its current position
 * and passes it to the supplied listener. An item click from one of the four adapters updates the
 * filter, the remembered position and the summary view, then calls the abstract filter(). attach
 * must run before any click, update or reset because those touch the views it looks up, and detach
 * clears the row views again.
 */
package com.brivivik.whs.views.utils.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.filters.GuideFilter;
import com.brivivik.whs.model.guide.filters.ProgramCategoryFilter;
import com.brivivik.whs.model.guide.filters.ProgramMPAARatingFilter;
import com.brivivik.whs.model.guide.filters.ProgramStarRatingFilter;
import com.brivivik.whs.model.guide.filters.ShowingTVRatingFilter;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.ImageTextComponent;
import com.brivivik.whs.util.db.ShowingFilter;

import java.util.ArrayList;

/**
 * Filter controller handles all filter selections in filter pane
 */
public abstract class FilterController implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = FilterController.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores the filter parcel and
     * onRestoreInstanceState reads it back; it is built from the class's simple name.
     */
    public static final String BUNDLE_KEY_FILTER = TAG + ".filter";

    // context used for resources
    private Context _context;

    // the filter we maintain
    protected ShowingFilter _showingFilter;

    // adapter for genre category
    private String[] _genres;
    /**
     * Holds one entry per element of _genres, in the same order, so a list position indexes both.
     */
    private ArrayList<GuideFilter> _genreFilters;
    private FilterItemAdapter _genreTypeAdapter;

    // rating views to display selections
    private TextView _genreSelection;
    private ImageView _starRatingSelection;
    private ImageTextComponent _tvRatingSelection;
    private ImageTextComponent _movieRatingSelection;

    // ratings views in xml
    private View _genreView;
    private View _starRatingView;
    private View _starRatingAnyRatingView;
    private View _starRatingSelectionParent;
    private View _tvRatingView;
    private View _movieRatingView;

    // adapters for rating values
    private ArrayList<GuideFilter> _starRatingFilters;
    private FilterItemAdapter _starRatingAdapter;

    private ArrayList<GuideFilter> _tvRatingFilters;
    /**
     * Holds the numeric rating value for each TV list position, parallel to _tvRatingFilters; the
     * filter stores these values, not positions.
     */
    private ArrayList<Integer> _tvRatingValues;
    private FilterItemAdapter _tvRatingAdapter;

    private ArrayList<GuideFilter> _movieRatingFilters;
    /**
     * Holds the numeric rating value for each movie list position, parallel to
     * _movieRatingFilters.
     */
    private ArrayList<Integer> _movieRatingValues;
    private FilterItemAdapter _movieRatingAdapter;

    // the click listener to pass up
    private View.OnClickListener _clickListener;

    // keep track of selections
    private int _genreSelectedPos = 0;
    /**
     * Current list positions. Position 0 is the first entry of each list, which resetFilter treats
     * as the default and the star rating UI shows as any rating.
     */
    private int _starRatingSelectedPos = 0;
    private int _tvRatingSelectedPos = 0;
    private int _movieRatingSelectedPos = 0;

    /**
     * Constructor
     *
     * @param context
     */
    public FilterController(Context context) {
        Log.i(TAG, "create");

        _context = context;

        // Starts empty; it is replaced by a restored parcel in onRestoreInstanceState and cleared
        // by resetFilter.
        _showingFilter = new ShowingFilter();

        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

        // Genre -----------------------------------------------------
        _genreFilters = new ArrayList<GuideFilter>();
        // Each element is a preference key for a genre's display name. The keys are kept so
        // positions can later be mapped back to genre strings. The array must exist in
        // preferences, since its length is read directly.
        _genres = prefs.getStringArray("filters_root_genres", null);
        for (int i = 0; i < _genres.length; i++) {
            // Genre entries carry no icon (resource id 0); the name is looked up by key and falls
            // back to unknown.
            _genreFilters.add(new ProgramCategoryFilter(prefs.getString(_genres[i],
                    "unknown"), 0));
        }

        _genreTypeAdapter = new FilterItemAdapter(context, android.R.layout.simple_spinner_item,
                _genreFilters);

        // Star Rating --------------------------------------------------
        _starRatingFilters = new ArrayList<GuideFilter>();
        String[] starRatings = prefs.getStringArray("filters_star_ratings", null);
        for (int i = 0; i < starRatings.length; i++) {
            // Each star entry's name and image attributes come from the array. The image name is
            // resolved to a drawable id in this package; getIdentifier gives 0 when nothing
            // matches, and id 0 means no icon is drawn later.
            _starRatingFilters.add(new ProgramStarRatingFilter(
                    prefs.getArrayString(starRatings, i, "name", "unknown"),
                    context.getResources().getIdentifier(
                            prefs.getArrayString(starRatings, i, "image", "unknown"), "drawable",
                            context.getPackageName()), BaseApplication.getBrandColor()));
        }

        _starRatingAdapter = new FilterItemAdapter(context, android.R.layout.simple_spinner_item,
                _starRatingFilters);

        // TV Ratings ---------------------------------------------------
        _tvRatingFilters = new ArrayList<GuideFilter>();
        // The array key depends on the configured rating system; for example, the default us gives
        // filters_tv_us_ratings.
        String[] tvTatings = prefs.getStringArray("filters_tv_"
                + prefs.getString("filters_tv_ratings_system", "us") + "_ratings", null);
        _tvRatingValues = new ArrayList<Integer>();
        for (int i = 0; i < tvTatings.length; i++) {
            // Values and filters are appended together, so index i refers to the same rating in
            // both lists.
            _tvRatingValues.add(prefs.getArrayInteger(tvTatings, i, "rating", 0));
            _tvRatingFilters.add(new ShowingTVRatingFilter(prefs.getArrayString(tvTatings, i,
                    "name", "unknown"), prefs.getArrayString(tvTatings, i, "short_name", "unknown"),
                    context.getResources().getIdentifier(
                            prefs.getArrayString(tvTatings, i, "image", "unknown"), "drawable",
                            context.getPackageName()), BaseApplication.getBrandColor()));
        }
        // Forces the first value to 0 whatever the array says, so a filter TV rating of 0 maps
        // back to position 0. This needs at least one entry in the array.
        _tvRatingValues.set(0, 0); // first entry is translated to 0
        _tvRatingAdapter = new FilterItemAdapter(context, android.R.layout.simple_spinner_item,
                _tvRatingFilters);

        // Movie Ratings --------------------------------------------------
        _movieRatingFilters = new ArrayList<GuideFilter>();
        // Uses the same scheme as the TV ratings, with mpaa as the default system, giving
        // filters_movie_mpaa_ratings.
        String[] movieRatings = prefs.getStringArray("filters_movie_"
                + prefs.getString("filters_movie_ratings_system", "mpaa") + "_ratings", null);
        _movieRatingValues = new ArrayList<Integer>();
        for (int i = 0; i < movieRatings.length; i++) {
            _movieRatingValues.add(prefs.getArrayInteger(movieRatings, i, "rating", 0));
            _movieRatingFilters.add(new ProgramMPAARatingFilter(prefs.getArrayString(movieRatings,
                    i, "name", "unknown"), prefs.getArrayString(movieRatings, i, "short_name",
                    "unknown"), context.getResources().getIdentifier(
                    prefs.getArrayString(movieRatings, i, "image", "unknown"), "drawable",
                    context.getPackageName()), BaseApplication.getBrandColor()));
        }

        _movieRatingAdapter = new FilterItemAdapter(context, android.R.layout.simple_spinner_item,
                _movieRatingFilters);
        // As with TV ratings, forces the first movie value to 0 so that an unset rating maps to
        // position 0.
        _movieRatingValues.set(0, 0);
    }

    /**
     * Attach the controller to the view
     */
    public void attach(Context context, View view, Bundle savedInstanceState,
            View.OnClickListener listener) {
        Log.i(TAG, "attach");

        // Kept so that onClick can forward row clicks after tagging them.
        _clickListener = listener;

        // genre
        _genreView = view.findViewById(R.id.ll_tv_genres);
        // The row carries its adapter and title as tags, so whoever handles the forwarded click
        // can build the option list from the view alone. Genre gets no choice mode tag, unlike the
        // three rating rows.
        _genreView.setTag(R.id.options_adapter_tag, _genreTypeAdapter);
        _genreView.setTag(R.id.options_title_tag, context.getString(R.string.filters_root_genres_title));

        _genreView.setOnClickListener(this);

        // star rating
        _starRatingAnyRatingView = view.findViewById(R.id.tv_any_star_rating);
        _starRatingSelectionParent = view.findViewById(R.id.ll_star_rating_selected);
        _starRatingView = view.findViewById(R.id.ll_star_rating);
        _starRatingView.setTag(R.id.options_adapter_tag, _starRatingAdapter);
        _starRatingView.setTag(R.id.options_title_tag, context.getString(R.string.filters_star_ratings_title));
        // Star ratings are tagged for multiple choice, while the TV and movie ratings below use
        // single choice.
        _starRatingView.setTag(R.id.options_list_selected_mode_tag, ListView.CHOICE_MODE_MULTIPLE);

        _starRatingView.setOnClickListener(this);

        // tv ratings
        _tvRatingView = view.findViewById(R.id.ll_tv_rating);
        _tvRatingView.setTag(R.id.options_adapter_tag, _tvRatingAdapter);
        _tvRatingView.setTag(R.id.options_title_tag, context.getString(R.string.filters_tv_ratings_title));
        _tvRatingView.setTag(R.id.options_list_selected_mode_tag, ListView.CHOICE_MODE_SINGLE);

        _tvRatingView.setOnClickListener(this);

        // movie ratings
        _movieRatingView = view.findViewById(R.id.ll_movie_rating);
        _movieRatingView.setTag(R.id.options_adapter_tag, _movieRatingAdapter);
        _movieRatingView.setTag(R.id.options_title_tag, context.getString(R.string.filters_movie_ratings_title));
        _movieRatingView.setTag(R.id.options_list_selected_mode_tag, ListView.CHOICE_MODE_SINGLE);

        _movieRatingView.setOnClickListener(this);

        // backing text and image views
        _genreSelection = (TextView) view.findViewById(R.id.current_genre);
        _starRatingSelection = (ImageView) view.findViewById(R.id.current_star_rating);
        _tvRatingSelection = (ImageTextComponent) view.findViewById(R.id.current_tv_rating);
        _movieRatingSelection = (ImageTextComponent) view.findViewById(R.id.current_movie_rating);

        // recover state
        onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Clean up listeners
     */
    public void detach() {
        Log.i(TAG, "detach");

        // Removes this controller as the row listener and drops the row references. onClick
        // compares against these views, so it must not run after this.
        _genreView.setOnClickListener(null);
        _starRatingView.setOnClickListener(null);
        _tvRatingView.setOnClickListener(null);
        _movieRatingView.setOnClickListener(null);

        _genreView = null;
        _starRatingView = null;
        _tvRatingView = null;
        _movieRatingView = null;
    }

    /**
     * Restore the filter state
     * 
     * @param savedInstanceState
     *            version of the state to recover
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing bundle or a missing parcel leaves the current filter untouched.
        if (savedInstanceState != null) {
            ShowingFilter f = savedInstanceState.getParcelable(BUNDLE_KEY_FILTER);
            if (f != null) {
                // Adopts the saved filter object itself. updateSelectionsFromFilter then merges it
                // into itself and derives the positions and summary views from it.
                _showingFilter = f;
                updateSelectionsFromFilter(_showingFilter, false);
            }
        }
    }

    /**
     * Updates our positional state based on the {@link ShowingFilter} given to
     * us
     * 
     * @param filter
     *            the filter from which to set the positions.
     * @param doResetIfNotFound
     *            ignored
     */
    public void updateSelectionsFromFilter(ShowingFilter filter, boolean doResetIfNotFound) {
        // Merges the given filter into the controller's own filter through updateFrom, then
        // derives every position from the given filter.
        _showingFilter.updateFrom(filter);

        _genreSelectedPos = getPositionForGenre(filter.getGenre());
        // The star rating is stored as the list position itself, so it is used directly as an
        // index and must be a valid position in the star list.
        _starRatingSelectedPos = filter.getStarRating();
        // Unknown genre strings or rating values fall back to position 0 in the lookups.
        _tvRatingSelectedPos = getPositionForTVAndMpaaRating(filter.getTvRating(), false);
        _movieRatingSelectedPos = getPositionForTVAndMpaaRating(filter.getMpaaRating(), true);

        // genre
        _genreSelection.setText(_genreFilters.get(_genreSelectedPos).getName());

        // star rating
        updateStarRatingSelection(_starRatingSelectedPos,
                _starRatingFilters.get(_starRatingSelectedPos).getColor());

        // movie rating
        _movieRatingSelection.setValue(_movieRatingFilters.get(_movieRatingSelectedPos)
                .getShortName(), _movieRatingFilters.get(_movieRatingSelectedPos)
                .getIconResourceId(), BaseApplication.getBrandColor());

        // tv rating
        _tvRatingSelection.setValue(_tvRatingFilters.get(_tvRatingSelectedPos).getShortName(),
                _tvRatingFilters.get(_tvRatingSelectedPos).getIconResourceId(),
                BaseApplication.getBrandColor());
    }

    /**
     * Translate {@link ShowingFilter}'s string based genre to a position
     */
    private int getPositionForGenre(String genre) {
        int pos = 0;
        if (genre != null) {
            // Stored genres lack the key prefix, so it is added back before matching; for example,
            // genre drama is compared against the key guide_categories_drama. A null genre or no
            // match returns 0.
            genre = "guide_categories_" + genre;
            for (int i = 0; i < _genres.length; i++) {
                if (genre.equals(_genres[i])) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * Translate {@link ShowingFilter}'s int values for TV or movie rating to
     * positions
     */
    private int getPositionForTVAndMpaaRating(int v, Boolean isMovie) {
        int pos = 0;
        // Returns the index of the first list value equal to v; for example, values [0, 10, 20]
        // with v = 20 give 2. A value that is not in the list gives 0, the default entry.
        for (Integer val : (isMovie ? _movieRatingValues : _tvRatingValues)) {
            if (val.intValue() == v) {
                return pos;
            } else {
                pos++;
            }
        }
        return 0; // revert to the default position
    }

    /**
     * Saves the filter state
     * 
     * @param outState
     *            the filter state to save
     */
    public void onSaveInstanceState(Bundle outState) {
        // Stores the live filter object, which onRestoreInstanceState later reads under the same
        // key.
        outState.putParcelable(BUNDLE_KEY_FILTER, getFilter());
    }

    /**
     * click handler
     */
    @Override
    public void onClick(View v) {
        // first set the selected position
        if (v.getId() == _genreView.getId()) {
            // Tags the clicked row with its current position, so the listener receives the
            // selection along with the adapter, title and choice mode set in attach. Views are
            // matched by id, so the four rows need distinct ids.
            v.setTag(R.id.options_list_selected_pos_tag, _genreSelectedPos);
        } else if (v.getId() == _starRatingView.getId()) {
            v.setTag(R.id.options_list_selected_pos_tag, _starRatingSelectedPos);
        } else if (v.getId() == _tvRatingView.getId()) {
            v.setTag(R.id.options_list_selected_pos_tag, _tvRatingSelectedPos);
        } else if (v.getId() == _movieRatingView.getId()) {
            v.setTag(R.id.options_list_selected_pos_tag, _movieRatingSelectedPos);
        }

        // Without a listener, the click only updates the tag.
        if (_clickListener != null) {
            _clickListener.onClick(v);
        }
    }

    /**
     * Filter item click handler
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list is identified by comparing its adapter with the four adapters built in the
        // constructor. A list backed by any other adapter changes nothing but still triggers
        // filter().
        if (parent.getAdapter() == _genreTypeAdapter) {
            // the first entry has no genre, otherwise, strip off the guide_categories_ prefix
            _showingFilter.setGenre(position == 0 ? null : _genres[position].substring(17));
            // 17 is the length of guide_categories_, so a key such as guide_categories_news stores
            // news.
            _genreSelectedPos = position;
            _genreSelection.setText(_genreFilters.get(position).getName());
        } else if (parent.getAdapter() == _starRatingAdapter) {
            // The star position is saved as the rating itself, matching how
            // updateSelectionsFromFilter reads it back.
            _showingFilter.setStarRating(position);
            _starRatingSelectedPos = position;
            updateStarRatingSelection(position, _starRatingFilters.get(position).getColor());
        } else if (parent.getAdapter() == _tvRatingAdapter) {
            // TV and movie picks store the mapped rating value, not the position; position 0
            // stores 0 because the constructor forced that value.
            _showingFilter.setTvRating(_tvRatingValues.get(position).intValue());
            _tvRatingSelectedPos = position;
            _tvRatingSelection
                    .setValue(_tvRatingFilters.get(position).getShortName(), _tvRatingFilters.get(
                            _tvRatingSelectedPos).getIconResourceId(), BaseApplication
                            .getBrandColor());
        } else if (parent.getAdapter() == _movieRatingAdapter) {
            _showingFilter.setMpaaRating(_movieRatingValues.get(position).intValue());
            _movieRatingSelectedPos = position;
            _movieRatingSelection.setValue(_movieRatingFilters.get(position).getShortName(),
                    _movieRatingFilters.get(_movieRatingSelectedPos).getIconResourceId(),
                    BaseApplication.getBrandColor());
        }

        // Runs after every item click, even when the same entry is picked again.
        filter();
    }

    /**
     * Updates UI board with star rating selection
     * 
     * @param position
     *            position of the selected star "option"
     * @param color
     *            color of the selected filter
     */
    private void updateStarRatingSelection(int position, int color) {
        // Position 0 is the any-rating entry: it shows the any-rating label and hides the icon
        // container. Other positions show the entry's icon instead.
        if (position > 0) {
            _starRatingAnyRatingView.setVisibility(View.GONE);
            _starRatingSelectionParent.setVisibility(View.VISIBLE);
            int imageResId = _starRatingFilters.get(position).getIconResourceId();
            // An entry whose image name did not resolve (id 0) leaves the previous image in place.
            if (imageResId != 0) {
                Drawable image = _context.getResources().getDrawable(imageResId);
                // A color of 0 means no tint, so the drawable keeps its own colors.
                if (color != 0) {
                    ColorImageHelper.colorize(image, color);
                }
                _starRatingSelection.setImageDrawable(image);
            }
        } else {
            _starRatingAnyRatingView.setVisibility(View.VISIBLE);
            _starRatingSelectionParent.setVisibility(View.GONE);
        }
    }

    /**
     * Fires off a filter request
     */
    public abstract void filter();

    /**
     * 
     * @return the filter
     */
    public ShowingFilter getFilter() {
        // Returns the live object, so a caller's changes alter the controller's filter directly.
        return _showingFilter;
    }

    /**
     * Position of currently selected genre
     * 
     * @return Position of currently selected genre
     */
    public int getGenreSelection() {
        return _genreSelectedPos;
    }

    /**
     * Position of currently selected star rating
     * 
     * @return Position of currently selected star rating
     */
    public int getStarRatingSelection() {
        return _starRatingSelectedPos;
    }

    /**
     * Position of currently selected movie rating
     * 
     * @return Position of currently selected movie rating
     */
    public int getMPAARatingSelection() {
        return _movieRatingSelectedPos;
    }

    /**
     * Position of currently selected TV rating
     * 
     * @return Position of currently selected TV rating
     */
    public int getTVRatingSelection() {
        return _tvRatingSelectedPos;
    }

    /**
     * Resets all selections and filter parameters to default (e.g. no filter
     * set)
     */
    public void resetFilter() {
        // Fires filter() only when some position actually changed.
        resetFilter(false);
    }

    /**
     * Resets all selections and filter parameters to default (e.g. no filter
     * set)
     * 
     * @param alwaysFilter
     *            if true, always fire the filter event; otherwise only if at
     *            least one option has been reset
     */
    public void resetFilter(boolean alwaysFilter) {
        // Each list goes back to position 0 and its summary view is refreshed. changed records
        // whether any position was not already 0; for example, only TV at position 3 makes it true
        // and fires filter() once at the end.
        boolean changed = false;

        // reset genre to the first entry
        if (_genreSelectedPos != 0) {
            changed = true;
        }
        _genreSelectedPos = 0;
        _genreSelection.setText(_genreFilters.get(_genreSelectedPos).getName());

        // reset movie rating to the first entry
        if (_movieRatingSelectedPos != 0) {
            changed = true;
        }
        _movieRatingSelectedPos = 0;
        _movieRatingSelection.setValue(_movieRatingFilters.get(_movieRatingSelectedPos)
                .getShortName(), _movieRatingFilters.get(_movieRatingSelectedPos)
                .getIconResourceId(), BaseApplication.getBrandColor());

        // reset TV rating to the first entry
        if (_tvRatingSelectedPos != 0) {
            changed = true;
        }
        _tvRatingSelectedPos = 0;
        _tvRatingSelection.setValue(_tvRatingFilters.get(_tvRatingSelectedPos).getShortName(),
                _tvRatingFilters.get(_tvRatingSelectedPos).getIconResourceId(),
                BaseApplication.getBrandColor());

        // reset star rating to "Any"
        if (_starRatingSelectedPos != 0) {
            changed = true;
        }
        _starRatingSelectedPos = 0;
        // Passes color 0 so the any-rating path runs with no tint.
        updateStarRatingSelection(_starRatingSelectedPos, 0);

        // The filter's own values are reset separately from the positions. A filter whose values
        // changed without any position moving is still reset, but does not count as changed.
        _showingFilter.reset();

        if (alwaysFilter || changed) {
            filter();
        }
    }

    /**
     * These getters return the internal array and lists themselves, so changes made by callers
     * affect the position lookups.
     */
    public String[] getGenresValues() {
        return _genres;
    }

    public ArrayList<Integer> getMpaareatingValues() {
        return _movieRatingValues;
    }

    public ArrayList<Integer> getTvRatingValues() {
        return _tvRatingValues;
    }

}
