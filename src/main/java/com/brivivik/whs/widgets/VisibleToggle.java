/*
 * Toggle button whose background switches between a visible icon and a hidden icon each time
 * setChecked runs, with the checked state choosing which one. Both icons are colorized once, on
 * first request. The resulting drawables are kept in static fields that every instance shares.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;

/**
 * ToggleButton whose background shows a visible or hidden icon depending on its checked state.
 */
public class VisibleToggle extends ToggleButton {

    private static Drawable onDrawable;
    private static Drawable offDrawable;

    /**
     * Synchronized so that concurrent first calls build the drawable only once. Later calls return
     * the cached instance.
     */
    public static synchronized Drawable getOnDrawable() {
        if(onDrawable == null) {
            Drawable visible = BaseApplication.getAppContext().getResources().getDrawable(R.drawable.grid_btn_visible_on);
            onDrawable = ColorImageHelper.colorize(visible, true);
        }

        return onDrawable;
    }

    public static synchronized Drawable getOffDrawable() {
        if(offDrawable == null) {
            Drawable hidden = BaseApplication.getAppContext().getResources().getDrawable(R.drawable.grid_btn_visible_off);
            offDrawable = ColorImageHelper.colorize(hidden, BaseApplication.getAppContext().getResources().getColor(R.color.icon_not_selected));
        }
        return offDrawable;
    }

    public VisibleToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VisibleToggle(Context context, AttributeSet attrs) {
        // Passing the platform toggle button style attribute as the default style keeps the
        // standard toggle look when the button is inflated from XML.
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public VisibleToggle(Context context) {
        this(context, null);
    }

    @Override
    public void setChecked(boolean checked){

        if(checked) {
            setBackgroundDrawable(getOnDrawable());
        } else {
            setBackgroundDrawable(getOffDrawable());
        }

        super.setChecked(checked);
    }
}
