/*
 * The on and off background images are colorized once and kept in static fields shared by every
 * instance. The on image goes through the boolean form of colorize. The off image is tinted with
 * the icon_not_selected color resource instead. Both getters are public, so other code receives
 * these same drawable objects.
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
 * A ToggleButton that shows a favorite image.
 * Setting the checked state sets the appropriate icon.
 */
public class FavoriteToggle extends ToggleButton {
    private static Drawable onDrawable;
    private static Drawable offDrawable;

    /**
     * Synchronized on the class, so concurrent first calls build the drawable only once. The image
     * is loaded from the application context, not a view's, because the cache outlives views.
     */
    public static synchronized Drawable getOnDrawable() {
        if (onDrawable == null) {
            onDrawable = ColorImageHelper.colorize(BaseApplication.getAppContext().getResources()
                    .getDrawable(R.drawable.header_btn_fav_on),
                    true);
        }
        
        return onDrawable;
    }
    
    public static synchronized Drawable getOffDrawable() {
        if (offDrawable == null) {
            offDrawable = ColorImageHelper.colorize(BaseApplication.getAppContext().getResources()
                    .getDrawable(R.drawable.header_btn_fav_off),
                    BaseApplication.getAppContext().getResources().getColor(R.color.icon_not_selected));
        }
        return offDrawable;
    }
    
    public FavoriteToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FavoriteToggle(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public FavoriteToggle(Context context) {
        this(context, null);
    }
    
    /**
     * The background is set before super, so it is already in place when super notifies its
     * checked-change listener. The superclass constructor also routes the initial checked
     * attribute through here.
     */
    @Override
    public void setChecked(boolean checked) {
        if (checked) {
            setBackgroundDrawable(getOnDrawable());
            
        } else {
            setBackgroundDrawable(getOffDrawable());
        }
        super.setChecked(checked);
    }
}
