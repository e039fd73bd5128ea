/*
 * Renders each GuideFilter of a list as a checkable row for the option lists that FilterController
 * builds. getView inflates or reuses a row and shows the name and, except at position 0, the
 * filter's icon sized by type. setBrandingColor then colors the text and star icons relative to a
 * selected position read from preferences rather than from the list. getPosition maps a display
 * name back to its index.
 */
package com.brivivik.whs.views.utils.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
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

import java.util.ArrayList;

/**
 * FilterItemAdapter takes care of rendering the filter values nicely.
 */
public class FilterItemAdapter extends ArrayAdapter<GuideFilter> {
    protected static final String TAG = FilterItemAdapter.class.getSimpleName();
    /**
     * The same list passed to the superclass, kept for direct lookups by position and by name.
     */
    private ArrayList<GuideFilter> mFilters;
    private boolean changeColor;// whether the text gets the brand color

    public FilterItemAdapter(Context context, int textViewResourceId,
            ArrayList<GuideFilter> filters) {
        super(context, textViewResourceId, filters);

        mFilters = filters;
    }

    /**
     * Linear search by display name that returns the index of the first match, or -1 when none
     * matches; for example, an empty list gives -1.
     */
    public int getPosition(String name) {
        int i = 0;
        for (GuideFilter filter : mFilters) {
            if (filter.getName().equals(name)) {
                break;
            } else {
                i++;
            }
        }

        return i == mFilters.size() ? -1 : i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = (TextView) convertView;

        Context context = getContext();

        // set up view
        if (null == view) {
            // Fresh rows come from the filter item layout, which must contain a CheckedTextView
            // with id filter_item.
            view = View.inflate(context, R.layout.guide_filter_list_item, null);
        }
        CheckedTextView filterText = (CheckedTextView) view.findViewById(R.id.filter_item);

        // first, create the string
        GuideFilter item = mFilters.get(position);
        String text = item.getName();

        Drawable drawable = null;
        int imageResourceId = 0;
        // Position 0, the first entry in each list, never gets an icon.
        if (position > 0) {
            imageResourceId = item.getIconResourceId();
            if (imageResourceId != 0) {
                drawable = getContext().getResources().getDrawable(imageResourceId);
                if (item instanceof ProgramStarRatingFilter) {
                    // show only the drawable, without text
                    text = "";
                    ColorImageHelper.colorize(drawable, getContext().getResources().getColor(
                            R.color.text_enabled));

                } else if (item instanceof ProgramCategoryFilter) {
                    // Category icons are scaled to a square as tall as a list item. Because their
                    // bounds are set here, categories use setCompoundDrawables below instead of
                    // the intrinsic-bounds variant.
                    int reqHeight = context.getResources().getDimensionPixelSize(
                            R.dimen.guide_filter_item_height);
                    drawable.setBounds(0, 0, reqHeight, reqHeight);
                }
            }
        }

        filterText.setText(text);
        if (item instanceof ProgramCategoryFilter) {
            filterText.setCompoundDrawables(drawable, null, null, null);
        } else {
            filterText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        MoxiSharedPreferences moxiSharedPreferences = MoxiSharedPreferences.getInstance();
        // The highlighted row comes from a shared preference, not from the view tags that
        // FilterController sets, and defaults to 0.
        int optionsListSelectedPos = moxiSharedPreferences.getInt("options_list_selected_pos", 0);

        //branding the selected Item
        setBrandingColor(position, filterText, drawable, item, optionsListSelectedPos);

        // branding the checkmark
        drawable = ColorImageHelper.colorizeStateDrawable(getContext(), R.drawable.player_icon_checkmark_base, BaseApplication.getBrandColor());
        // Only the checked state is given a drawable, so unchecked rows show no check mark.
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int []{android.R.attr.state_checked}, drawable);
        filterText.setCheckMarkDrawable(stateList);

        return filterText;
    }

    /**
     * Chooses the text color and star icon tint relative to the selected position s. The row at s
     * gets brand-colored text, and a star row there is tinted with its own color. When s and the
     * row are both above 0, star rows at or after s are tinted and TV or movie rows up to s get
     * brand text. For example, s = 2 gives TV rows 1 and 2 brand text, while rows 0 and 3 stay
     * white.
     */
    private void setBrandingColor(int position, CheckedTextView filterText, Drawable drawable, GuideFilter item, int optionsListSelectedPos) {
        changeColor = false;
        if (position == optionsListSelectedPos) {
            changeColor = true;
            if (item instanceof ProgramStarRatingFilter) {
                int color = item.getColor();
                if (color != 0 && drawable != null) {
                    ColorImageHelper.colorize(drawable, color);
                }
            }
        } else if (position == optionsListSelectedPos && item instanceof ProgramCategoryFilter) {
            changeColor = true;
        } else if (optionsListSelectedPos > 0 && position > 0) {
            if (position >= optionsListSelectedPos && item instanceof ProgramStarRatingFilter) {
                int color = item.getColor();
                if (color != 0 && drawable != null) {
                    ColorImageHelper.colorize(drawable, color);
                }
            } else if (position <= optionsListSelectedPos && (item instanceof ShowingTVRatingFilter || item instanceof ProgramMPAARatingFilter)) {
                changeColor = true;
            }
        }

        // changeColor is recomputed on each call, so its value reflects only the last row drawn.
        if (changeColor) {
            filterText.setTextColor(BaseApplication.getBrandColor());
        } else {
            filterText.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.white));
        }
    }

}
