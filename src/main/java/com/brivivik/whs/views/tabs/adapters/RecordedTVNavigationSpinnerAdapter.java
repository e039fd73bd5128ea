/*
 * Spinner adapter over a string array that draws the closed spinner's text in the brand colour. In
 * the dropdown it colours only the current selection in the brand colour and the rest black.
 * setCurrentSelection must be kept in step with the spinner for the highlight to match the chosen
 * item.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class RecordedTVNavigationSpinnerAdapter extends ArrayAdapter<CharSequence> {

    /**
     * Loads the string array and uses textViewResId as the row layout for the closed view and for
     * the dropdown.
     */
    public static RecordedTVNavigationSpinnerAdapter createFromResource(Context context, int textArrayResId, int textViewResId) {
        String [] stringValues = context.getResources().getStringArray(textArrayResId);
        return new RecordedTVNavigationSpinnerAdapter(context, textViewResId, stringValues);
    }

    /**
     * The current selection
     */
    private int _currentSelection;

    public RecordedTVNavigationSpinnerAdapter(Context context, int resource, CharSequence[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        if (view != null) {
            // Assumes the row layout holds a TextView with id android.R.id.text1.
            TextView tv = (TextView) view.findViewById(android.R.id.text1);

            // _currentSelection starts at 0, so the first item is highlighted until
            // setCurrentSelection is called.
            if (_currentSelection == position) {
                tv.setTextColor(BaseApplication.getBrandColor());
            } else {
                tv.setTextColor(getContext().getResources().getColor(R.color.black));
            }
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);
        if (view != null) {
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            // The closed spinner uses the brand colour at every position.
            tv.setTextColor(BaseApplication.getBrandColor());
        }
        return view;
    }

    /**
     * Sets the current selection
     * @param currentSelection
     */
    public void setCurrentSelection(int currentSelection) {
        this._currentSelection = currentSelection;
    }

}
