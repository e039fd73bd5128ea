/*
 * An ArrayAdapter for a multiple-choice list where each row shows a label, an optional icon and a
 * check mark. Selection lives in a boolean array indexed by position: setSelectedItem flips one
 * entry, getView reads it to show or hide the check, and getItemMap pairs an entry's value with
 * its flag. Callers toggle and then refresh the list themselves, since setSelectedItem does not
 * notify the adapter.
 */
package com.brivivik.whs.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class MultiImageListAdapter extends ArrayAdapter<CharSequence> {
    private final String TAG = "ImageListAdapter";
    CharSequence[] _items;
    /**
     * Parallel to _items; getItemMap casts its entries to String.
     */
    protected CharSequence[] _itemValues;
    boolean[]  _selectedItems;
    Drawable[] _itemRecourses;
    private boolean _highLightColorEnable = false;

    public MultiImageListAdapter(Context context, int fieldId, CharSequence[] items, CharSequence[] itemValues, Drawable[] itemsIcons, boolean[] selectedIndex)
    {
        super(context, fieldId, items);
        _items = items;
        _itemValues = itemValues;
        _itemRecourses = itemsIcons;
        // A passed array is kept by reference, so toggles made here are seen by the caller; null
        // starts with every item unselected.
        if(selectedIndex!=null)
        {
            _selectedItems = selectedIndex;
        }
        else
        {
            _selectedItems = new boolean[_items.length];
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        ItemHolder viewHolder; // view lookup cache stored in tag
        Log.i(TAG, "position" + position + " selected=" +  _selectedItems);

        if (convertView==null) {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            viewHolder = new ItemHolder();
            convertView = inflater.inflate(R.layout.list_preference_single_choice_with_image, parent, false);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.tv_rating_logo);
            viewHolder.checkLogo = (ImageView) convertView.findViewById(R.id.tv_rating_check);
            viewHolder.text= (CheckedTextView) convertView.findViewById(R.id.tv_rating_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemHolder) convertView.getTag();
        }

        viewHolder.text.setText(_items[position]);
        viewHolder.text.setClickable(false);
        Drawable checkImage = ColorImageHelper.colorize(viewHolder.checkLogo.getDrawable(), BaseApplication.getBrandColor());
        viewHolder.checkLogo.setImageDrawable(checkImage);

        if (_selectedItems[position]) {

            // With highlighting off the text color is left untouched, so rows keep whatever color
            // the layout or an earlier bind gave them.
            if (_highLightColorEnable)
                viewHolder.text.setTextColor(BaseApplication.getBrandColor());

            viewHolder.checkLogo.setVisibility(View.VISIBLE);
            Log.i(TAG, "visible");
        }
        else {
            if (_highLightColorEnable)
                viewHolder.text.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.text_enabled));
            viewHolder.checkLogo.setVisibility(View.INVISIBLE);
        }

        if(_itemRecourses!=null)
            viewHolder.logo.setImageDrawable(_itemRecourses[position]);

        return convertView;
    }

    public void setSelectedItem(int pos)
    {
        // Toggles rather than sets: calling it twice for the same position restores the earlier
        // state.
        _selectedItems[pos] = !_selectedItems[pos];
    }

    public Pair<String, Boolean> getItemMap(int pos)
    {
        return new Pair<String, Boolean>((String)_itemValues[pos], _selectedItems[pos]);
    }

    public void setItemTextHighlightColor(boolean c)
    {
        _highLightColorEnable = c;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    class ItemHolder{
        ImageView logo = null;
        CheckedTextView text= null;
        ImageView checkLogo = null;
    }

}
