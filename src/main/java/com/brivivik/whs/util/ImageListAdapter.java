/*
 * A single-choice list adapter in which each row shows text, an optional image from a parallel
 * drawable array, and a brand-colored check mark. The selected row gets brand-colored text and a
 * visible check. When _checkHigherValues is set and the selection is not 0, every row from the
 * selected index onward is marked the same way. Row views are reused, with their child views
 * cached in an ItemHolder stored as the row's tag.
 */
package com.brivivik.whs.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class ImageListAdapter extends ArrayAdapter<CharSequence> {

    /**
     * These arrays are indexed by list position alongside _items.
     */
    CharSequence[] _items;
    protected CharSequence[] _itemValues;
    Drawable[] _itemRecourses;
    int _selectedItemIndex;
    private final String TAG = "ImageListAdapter";
    /**
     * Stays false in this class. It is protected, and the constructor calls the overridable
     * setCheckHigherValues, which does nothing here.
     */
    protected boolean _checkHigherValues = false;

    public ImageListAdapter(Context context,int tvResId, CharSequence[] items,  CharSequence[] itemValues, Drawable[] itemRecourses, int selectedItem){
        super(context,tvResId,items);
        _items=items;
        _itemValues=itemValues;
        _itemRecourses=itemRecourses;
        _selectedItemIndex=selectedItem;
        setCheckHigherValues();
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent){

        Log.i(TAG, "position" + pos + " selected=" +_selectedItemIndex);
        if(v==null){
            // The context must be an Activity, otherwise this cast throws.
            LayoutInflater inflater= ((Activity)getContext())
                    .getLayoutInflater();
            ItemHolder holder = new ItemHolder();
            v = inflater.inflate(R.layout.list_preference_single_choice_with_image, parent, false);
            holder.logo=(ImageView)v.findViewById(R.id.tv_rating_logo);
            holder.checkLogo=(ImageView)v.findViewById(R.id.tv_rating_check);
            holder.text=(CheckedTextView)v.findViewById(R.id.tv_rating_text);
            v.setTag(holder);
        }
        ItemHolder holder=(ItemHolder)v.getTag();
        holder.text.setText(_items[pos]);
        holder.text.setClickable(false);
        // colorize returns the same drawable it filtered, so the check image keeps its identity
        // and is tinted again on each bind.
        Drawable checkDrawable = ColorImageHelper.colorize(holder.checkLogo.getDrawable(), BaseApplication.getBrandColor());
        holder.checkLogo.setImageDrawable(checkDrawable);
        // && binds tighter than ||, so this reads: the selected row, or (selection != 0 and
        // selection <= pos and _checkHigherValues). For example, with selection 2 and the flag on,
        // rows 2, 3, 4 and onward are marked; with selection 0, only row 0 is.
        if(_selectedItemIndex==pos || (_selectedItemIndex!=0 && _selectedItemIndex<=pos) &&_checkHigherValues){
            holder.text.setTextColor(BaseApplication.getBrandColor());
            holder.checkLogo.setVisibility(View.VISIBLE);
            Log.i(TAG, "visible");
        }else{
            holder.text.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.text_enabled));
            holder.checkLogo.setVisibility(View.INVISIBLE);
        }
        // When non-null, the drawable array must have at least as many entries as there are items.
        if(_itemRecourses!=null){
            holder.logo.setImageDrawable(_itemRecourses[pos]);
        }
        return v;
    }



    /**
     * Only stores the index; rows already on screen show it the next time getView binds them.
     */
    public void setSelectedItem(int ratingIndex){
        _selectedItemIndex=ratingIndex;
    }

    public void setCheckHigherValues(){
        //if true then select next higher ratings as well
    }

    class ItemHolder{
        ImageView logo=null;
        CheckedTextView text=null;
        ImageView checkLogo=null;

    }
}
