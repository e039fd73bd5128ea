/*
 * A list adapter that uses ImageListAdapter's items, icons and selection fields but renders rows
 * with a lock-icon layout. A row is shown checked and brand-colored if it is the selected one, or,
 * when _checkHigherValues is set and the selected index is not 0, if it lies at or after the
 * selected index.
 */
package com.brivivik.whs.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class LockImageListAdapter extends ImageListAdapter {

    public LockImageListAdapter(Context context, int fieldId, CharSequence[] items, CharSequence[] itemValues, Drawable[] itemsIcons, int selectedIndex) {
        super(context, fieldId, items, itemValues, itemsIcons, selectedIndex);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        ItemHolder viewHolder; // view lookup cache stored in tag

        if (convertView==null) {
            // The adapter's context must be an Activity; any other context makes this cast throw.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            viewHolder = new ItemHolder();
            convertView = inflater.inflate(R.layout.list_preference_single_choice_with_lock_icon, parent, false);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.tv_rating_logo);
            viewHolder.checkLogo = (ImageView) convertView.findViewById(R.id.tv_rating_check);
            viewHolder.text= (CheckedTextView) convertView.findViewById(R.id.tv_rating_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemHolder) convertView.getTag();
        }

        viewHolder.text.setText(_items[position]);
        viewHolder.text.setClickable(false);
        // The check drawable is recolored on every bind, so recycled rows also pick up the current
        // brand color.
        Drawable checkImage = ColorImageHelper.colorize(viewHolder.checkLogo.getDrawable(), BaseApplication.getBrandColor());
        viewHolder.checkLogo.setImageDrawable(checkImage);

        // With selected index 2 and _checkHigherValues true, rows 2, 3, 4 and on are checked; with
        // selected index 0 only row 0 is, through this first branch.
        if (_selectedItemIndex == position) {
            viewHolder.text.setTextColor(BaseApplication.getBrandColor());
            viewHolder.checkLogo.setVisibility(View.VISIBLE);
        }
        else if((_selectedItemIndex!=0 && _selectedItemIndex<=position && _checkHigherValues) )
        {
            viewHolder.text.setTextColor(BaseApplication.getBrandColor());
            viewHolder.checkLogo.setVisibility(View.VISIBLE);
        }
        else {
            // Unchecked rows get the enabled text color set explicitly, which resets rows recycled
            // from a checked state.
            viewHolder.text.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.text_enabled));
            viewHolder.checkLogo.setVisibility(View.INVISIBLE);
        }

        if(_itemRecourses!=null)
            viewHolder.logo.setImageDrawable(_itemRecourses[position]);

        return convertView;
    }

}
