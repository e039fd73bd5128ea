package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;

/**
 * Basic adapter that can be used in place of {@link ArrayAdapter} for spinners who want a more
 * customized UI.
 *
 * Creates views with resources loaded from XML, and overrides {@link ArrayAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)}
 * and {@link ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)} to display custom
 * options.
 *
 */
public class RecordingOptionsSpinnerAdapter extends ArrayAdapter<CharSequence> {
    /**
     * Both selections start at 0, so isInitialSelectionSelected returns true until either setter
     * changes one of them.
     */
    private int _initialSelection;
    private int _currentSelection;

    private class ViewHolder {
        TextView _textView;
    }

    /**
     * Creates a new RecordingOptionsSpinnerAdapter from the context and locations of resources provided
     *
     * @param inContext Context for context specific resource information.
     * @param inTextArrayResId Resource Id in XML layout defining the options that should be displayed in the dropdown menu
     * @param inTextViewResId Resource id in XML layout defining the views for each option
     *
     * @return A RecordingOptionsSpinnerAdapter configured with the provided resources
     */
    public static RecordingOptionsSpinnerAdapter createFromResource(Context inContext, int inTextArrayResId, int inTextViewResId) {
        Resources res = inContext.getResources();
        CharSequence[] strings = res.getStringArray(inTextArrayResId);
        return new RecordingOptionsSpinnerAdapter(inContext, inTextViewResId, strings);
    }

    /**
     * Standard constructor to create a new instance
     * @param inContext Context used for context specific resource information.
     * @param inTextViewResId Resource Id in XML layout defining the views for each option
     * @param inObjects The objects to represent in the ListView.
     */
    public RecordingOptionsSpinnerAdapter(Context inContext, int inTextViewResId, CharSequence[] inObjects) {
        super(inContext, inTextViewResId, inObjects);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(int inPosition, View inConvertView, ViewGroup inParent) {
        // Drop-down rows are recycled, so the colour and checkmark are set on every call rather
        // than only for new rows.
        View rowView = super.getDropDownView(inPosition, inConvertView, inParent);
        if(rowView!=null) {
            // The inflated item layout must contain a CheckedTextView with id android.R.id.text1,
            // or this cast fails.
            CheckedTextView textView = (CheckedTextView) rowView.findViewById(android.R.id.text1);
            int color = BaseApplication.getAppContext().getResources().getColor(R.color.overlay_tab_season_text_color);
            Drawable checkmark = null;
            // Only the row whose index equals _currentSelection gets the brand colour and a
            // checkmark tinted to match.
            if (_currentSelection == inPosition) {
                color = BaseApplication.getBrandColor();
                checkmark = ColorImageHelper.colorize(getContext().getResources().getDrawable(R.drawable.ic_checkmark), color);
            }
            else {
                // Other rows get a transparent drawable instead of null, so a recycled row loses
                // the previous checkmark.
                checkmark = BaseApplication.getAppContext().getResources().getDrawable(R.drawable.transparent_background_preference);
            }
            textView.setCheckMarkDrawable(checkmark);
            textView.setTextColor(color);
        }
        return rowView;
    }

    @Override
    public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
        View rowView = super.getView(inPosition, inConvertView, inParent);

        if (rowView != null) {
            // The holder is stored under the R.id.view_holder key, which leaves the default tag
            // free.
            ViewHolder viewHolder = (ViewHolder) rowView.getTag(R.id.view_holder);

            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder._textView = (TextView) rowView.findViewById(android.R.id.text1);
                rowView.setTag(R.id.view_holder, viewHolder);
            }

            // The closed spinner always shows the season text colour, whichever option is
            // selected.
            viewHolder._textView.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.overlay_tab_season_text_color));
        }

        return rowView;
    }

    /**
     * Sets the default selected option index when the adapter is loaded
     *
     * @param inInitialSelection Zero based index of the initial selection
     */
    public void setInitialSelection(int inInitialSelection) {
        _initialSelection = inInitialSelection;
    }



    /**
     * Sets the current selected option index after the adapter is loaded
     *
     * @param inCurrentSelection Zero based index of the current selection
     */
    public void setCurrentSelection(int inCurrentSelection) {
        // The drop-down only reflects this value on the next getDropDownView call.
        _currentSelection = inCurrentSelection;
    }

    /**
     * Indicates if the Initial Selection option is selected in the Spinner
     *
     * @return <code>true</code> if {@link RecordingOptionsSpinnerAdapter#setInitialSelection(int)}
     * will match {@link RecordingOptionsSpinnerAdapter#setCurrentSelection(int)}
     */
    public boolean isInitialSelectionSelected() {
        // This compares the stored indices only. It does not read the spinner's actual selection.
        return _initialSelection == _currentSelection;
    }
}
