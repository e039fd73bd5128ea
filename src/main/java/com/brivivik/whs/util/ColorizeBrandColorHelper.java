/*
 * Applies the brand color from BaseApplication to text, view backgrounds, a switch thumb, and the
 * first layer of layer-list resources. The layer-based methods expect layer 0 to be a
 * GradientDrawable and cast it without checking.
 */
package com.brivivik.whs.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

/**
 * Helper class which colorizes texts, switches, backgrounds and drawables with the brand color
 */
public class ColorizeBrandColorHelper {

    /**
     * If no view with that id is found under rootView, nothing happens.
     */
    public static void setBrandColorText(int textViewId, View rootView ){
        TextView textView = (TextView) rootView.findViewById(textViewId);
        if(textView != null){
            textView.setTextColor(BaseApplication.getBrandColor());
        }
    }

    /**
     * The checked state shows switch_on with its first layer recolored, and the unchecked state
     * shows switch_off unchanged. The two state specs exclude each other, so the order they are
     * added in does not matter.
     */
    public static void setSwitchThumbDrawable(Switch switchView) {
        // target colors will be set on this
        LayerDrawable switchDrawable = (LayerDrawable)BaseApplication.getAppContext().getResources().
                getDrawable(R.drawable.switch_on);

        GradientDrawable shape = (GradientDrawable)switchDrawable.getDrawable(0);
        shape.setColor(BaseApplication.getBrandColor());


        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked},
                switchDrawable);
        Drawable drawable = BaseApplication.getAppContext().getResources().getDrawable(R.drawable.switch_off);

        states.addState(new int[]{-android.R.attr.state_checked},
                drawable );

        switchView.setThumbDrawable(states);
    }


    public static void setBackgroundColor(View view){
        view.setBackgroundColor(BaseApplication.getBrandColor());
    }

    /**
     * The resource must be a layer list whose layer 0 is a GradientDrawable, otherwise the cast
     * throws. The caller receives the recolored layer list.
     */
    public static LayerDrawable getLayerDrawableWithBrandColor(int layerListId ){
        LayerDrawable shapeDrawable = (LayerDrawable)BaseApplication.getAppContext().getResources().
                getDrawable(layerListId);
        GradientDrawable shape = (GradientDrawable) shapeDrawable.getDrawable(0);
        shape.setColor(BaseApplication.getBrandColor());

        return shapeDrawable;

    }
}
