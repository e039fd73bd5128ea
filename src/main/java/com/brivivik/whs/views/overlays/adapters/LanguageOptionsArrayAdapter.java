/*
 * Renders language choices as checkable rows, each showing a Language's display name. The row
 * whose position matches options_list_selected_pos in shared preferences (default 0) gets the
 * brand color. Other rows get back the text colors first saved in the row's tag. The check mark is
 * a state drawable that shows a brand-colored icon only in the checked state.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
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
import com.brivivik.whs.model.player.Language;
import com.brivivik.whs.util.ColorImageHelper;

import java.util.List;

public class LanguageOptionsArrayAdapter extends ArrayAdapter<Language> {

    public LanguageOptionsArrayAdapter(Context context, int resource, List<Language> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TextView val = (TextView) convertView;

        if (v == null) {
            v = View.inflate(getContext(), R.layout.guide_filter_list_item, null);
        }

        CheckedTextView checked = (CheckedTextView) v.findViewById(R.id.filter_item);
        checked.setText(getItem(position).getDisplayName());
        // The layout's own colors are captured only on the first bind, so a row recolored for
        // selection can be restored when it is reused.
        if (checked.getTag() == null) {
            checked.setTag(checked.getTextColors());
        }

        if (position == MoxiSharedPreferences.getInstance().getInt("options_list_selected_pos", 0)) {
            checked.setTextColor(BaseApplication.getBrandColor());
        } else {
            checked.setTextColor((ColorStateList) checked.getTag());
        }

        // A new check mark drawable is built and colored on every bind.
        Drawable d1 = ColorImageHelper.colorizeStateDrawable(this.getContext(), R.drawable.player_icon_checkmark_base, BaseApplication.getBrandColor());
        StateListDrawable stld = new StateListDrawable();
        stld.addState(new int[]{android.R.attr.state_checked}, d1);

        checked.setCheckMarkDrawable(stld);


        return checked;
    }
}
