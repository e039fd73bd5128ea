/*
 * Builds a list preference whose entries come from rating definitions held in
 * MoxiSharedPreferences rather than from XML arrays. init reads the rating type attribute and
 * forms a key from the type and the stored rating system. It then fills entry names, numeric
 * values, short-name summaries and drawables. onPrepareDialogBuilder shows these through a
 * LockImageListAdapter, with the stored value preselected. A tapped choice is offered to the
 * change listener and, if accepted, committed to SharedPreferences and set as the value.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.LockImageListAdapter;

public class RatingsListPreference extends DescriptiveListPreference {

    /**
     * The lowercase text from toString is part of the preference keys built in init.
     */
    public enum RatingType {
        MOVIE("movie"),
        TV("tv");

        private final String text;

        private RatingType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    private RatingType mRatingType;

    private final String TAG = "RatingsListPreference";

    public RatingsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingsListPreference(Context context) {
        super(context);
    }

    /**
     * Replaces the entry arrays from the base class with values read from MoxiSharedPreferences.
     * It also fills the summary map that links each name to its short name.
     */
    @Override
    protected void init(AttributeSet attrs) {
        MoxiSharedPreferences msp;

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RatingListPreference);
        String ratingType = ta.getString(0);
        ta.recycle();

        // Any attribute value other than "movie", including null when the attribute is missing,
        // selects TV.
        mRatingType = RatingType.MOVIE.toString().equals(ratingType) ? RatingType.MOVIE : RatingType.TV;

        msp = MoxiSharedPreferences.getInstance();
        // The prefix uses mRatingType. For example, "movie"
        // with the stored system "mpaa" gives the key "filters_movie_mpaa_ratings".
        String prefix = "filters_" + mRatingType + "_";
        // The systems default to "mpaa" and "us" when none are stored, so a TV preference with
        // nothing stored reads "filters_tv_us_ratings".
        String suffix = (mRatingType == RatingType.MOVIE) ?
						msp.getString("filters_movie_ratings_system", "mpaa") :
		    			msp.getString("filters_tv_ratings_system", "us");

		String ratingCodesKey = prefix + suffix + "_ratings";
		Log.i(TAG, "rating key: " + ratingCodesKey);

		// Each code is an index whose fields, such as name, rating, short_name and image, are read
		// by position in the loop below.
		String[] ratingCodes = msp.getStringArray(ratingCodesKey, null);

        String[] newEntries = new String[ratingCodes.length];
        String[] newEntryValues = new String[ratingCodes.length];
        String[] newEntrySummaries = new String[ratingCodes.length];
        Drawable[] newImages = new Drawable[ratingCodes.length];

        for (int i = 0; i < ratingCodes.length; i++) {
            // Rating name
            newEntries[i] = msp.getArrayString(ratingCodes, i, "name", "unknown");
            // Only the first entry can be renamed with a stored unlock-all label. When none is
            // stored, it keeps its own name.
            if (i == 0) {
                    String unlockAllKey = (mRatingType == RatingType.TV) ? "filters_tv_ratings_unlockall" : "filters_movie_ratings_unlockall";
                    newEntries[i] = msp.getString(unlockAllKey, newEntries[i]);
            }

            // Values are the integer "rating" field as strings, with "0" when the field is
            // missing.
            newEntryValues[i] = String.valueOf(msp.getArrayInteger(ratingCodes, i, "rating", 0));

            //Rating short name
            newEntrySummaries[i] = msp.getArrayString(ratingCodes, i, "short_name", "unknown");
            if (i == 0) {
                // For both types this builds the same key as unlockAllKey above: "filters_tv_" +
                // "ratings_unlockall" gives "filters_tv_ratings_unlockall". So the first name and
                // the first summary come from one stored label.
                String unlockAllKey = prefix + "ratings_unlockall";
                newEntrySummaries[i] = msp.getString(unlockAllKey, newEntrySummaries[i]);
            }

            // getIdentifier returns 0 when no drawable has that name, and the check below then
            // leaves that image null.
            int resId = getContext().getResources().getIdentifier(
                    msp.getArrayString(ratingCodes, i, "image", "unknown"),
                    "drawable",
                    getContext().getPackageName());

            if (resId > 0) {
                newImages[i] = getContext().getResources().getDrawable(resId);
            }
        }

        setEntries(newEntries);
        setEntryValues(newEntryValues);
        _entrySummaries = newEntrySummaries;
        _entryImages = newImages;

        // Maps each display name to its short name for lookup by name.
        if (_entrySummaries != null) {
            for (int i = 0; i < newEntries.length; i++) {
                _mapEntriesSummary.put(newEntries[i], _entrySummaries[i]);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // When the key is unset, the stored value defaults to the "any" integer for this type, so
        // that entry is preselected.
        int anyValue = (mRatingType == RatingType.MOVIE) ?
                getContext().getResources().getInteger(R.integer.filters_movie_ratings_any):
                getContext().getResources().getInteger(R.integer.filters_tv_ratings_any);

        String prevValue = Integer.toString(anyValue);

        SharedPreferences sp = getSharedPreferences();
        String selectedItemValue = sp.getString(getKey(), prevValue);
        // findIndexOfValue gives -1 when the stored value is not among the entry values, so no
        // item starts checked.
        final int selectedItem = findIndexOfValue(selectedItemValue);

        final LockImageListAdapter listAdapter = new LockImageListAdapter(getContext(),
                R.layout.list_preference_single_choice_with_lock_icon,
                getEntries(),
                getEntryValues(),
                _entryImages,
                selectedItem) {
            @Override
            public void setSelectedItem(int position) {
                super.setSelectedItem(position);

                // The key is committed synchronously after the change listener accepts the value.
                // When the listener rejects it, nothing is written and setValue is skipped.
                if (callChangeListener(_itemValues[position].toString())) {
                    getSharedPreferences().edit()
                            .putString(getKey(), _itemValues[position].toString()).commit();
                    setValue(_itemValues[position].toString());
                }
            }

            @Override
            public void setCheckHigherValues() {
                super.setCheckHigherValues();
                // Higher values are checked only when this preference's title equals one of the
                // two rating title strings. Other titles keep the base behavior.
                if(RatingsListPreference.this.getTitle() != null){
                    if(RatingsListPreference.this.getTitle().equals(getContext().getResources().getString(R.string.filters_tv_ratings_title)) ||
                            RatingsListPreference.this.getTitle().equals(getContext().getResources().getString(R.string.filters_movie_ratings_title))) {
                        _checkHigherValues = true;
                    }
                }
            }

        };

        // A tap applies the choice and closes the dialog right away.
        builder.setSingleChoiceItems(listAdapter,
                selectedItem,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listAdapter.setSelectedItem(which);
                        dialog.dismiss();
                    }
                });
    }

}
