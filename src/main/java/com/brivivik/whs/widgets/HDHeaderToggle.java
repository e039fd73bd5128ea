/*
 * A toggle button for the HD header that swaps between colorized "on" and "off" background images
 * as it is checked. The two drawables are created lazily, once, and shared by every instance
 * through static fields. Its constructors call superclass constructors directly, so the
 * two-argument form uses ToggleButton's own default style. onMeasure sizes the view to the "on"
 * image, capped by the measured size and, from API 16, by the maximum width and height.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;

public class HDHeaderToggle extends ToggleButton {

	private static Drawable onDrawable;
	private static Drawable offDrawable;

    /**
     * Class-level synchronization ensures concurrent first calls create the drawable only once. It
     * is loaded through the application context because the static cache outlives any view.
     */
    synchronized private static Drawable getOnDrawable() {
        if (onDrawable == null) {
            onDrawable = ColorImageHelper.colorize(BaseApplication.getAppContext().getResources()
                    .getDrawable(R.drawable.header_btn_hd_on), true);
        }
        return onDrawable;
    }
    
    synchronized private static Drawable getOffDrawable() {
        if (offDrawable == null) {
            offDrawable = ColorImageHelper.colorize(BaseApplication.getAppContext().getResources()
                    .getDrawable(R.drawable.header_btn_hd_off), false);
        }
        return offDrawable;
    }
    
    public HDHeaderToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HDHeaderToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HDHeaderToggle(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        if (checked) {
            setBackgroundDrawable(getOnDrawable());
        } else {
            setBackgroundDrawable(getOffDrawable());
        }
        super.setChecked(checked);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: an "on" image of 80x36, a measured size of 70x40 and a max width of 64 on API
        // 16+ give a width of 64 and a height of 36, so the view is 64x36.
        int drawableWidth = getOnDrawable().getMinimumWidth();
        int drawableHeight = getOnDrawable().getMinimumHeight();
        if (Build.VERSION.SDK_INT >= 16) {
            if (drawableHeight > getMaxHeight())
                drawableHeight = getMaxHeight();
            if (drawableWidth > getMaxWidth())
                drawableWidth = getMaxWidth();
        }
        
        if (drawableWidth > getMeasuredWidth())
            drawableWidth = getMeasuredWidth();
        if (drawableHeight > getMeasuredHeight())
            drawableHeight = getMeasuredHeight();
        
        setMeasuredDimension(drawableWidth, drawableHeight);
    }

}
