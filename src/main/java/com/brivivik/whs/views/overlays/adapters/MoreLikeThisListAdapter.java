/*
 * Supplies fixed-size ProgramImage tiles for similar showings. Each tile is sized and right-padded
 * from dimension resources and stretched to fit. Each bind sets a placeholder image first and then
 * hands the program's tmsid to the image, so a recycled tile starts from the placeholder rather
 * than from its previous program's art.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.widgets.ProgramImage;

import java.util.List;

public class MoreLikeThisListAdapter extends ArrayAdapter<IShowing> {

    public MoreLikeThisListAdapter(Context context, List<IShowing> objects) {
        // Resource id 0 is passed because getView builds its views in code rather than inflating a
        // layout.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProgramImage image;

        if (null == convertView) {
            image = new ProgramImage(getContext());
            image.setLayoutParams(new ViewGroup.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.more_like_this_item_width),
                                                       getContext().getResources().getDimensionPixelSize(R.dimen.more_like_this_item_height)));
            image.setPadding(0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.more_like_this_item_padding), 0);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else {
            image = (ProgramImage) convertView;
        }

        image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.program_noart_fake));
        image.setProgramId(getItem(position).getProgram().getTmsid());

        return image;
    }
}
