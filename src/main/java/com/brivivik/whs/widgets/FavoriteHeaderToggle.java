/*
 * A toggle button whose background swaps between colorized favorite "on" and "off" images as its
 * checked state changes. The two drawables are built lazily, once, and shared by every instance
 * through static fields. onMeasure shrinks the view to the size of the "on" image, bounded by the
 * measured size and, on API 16 and later, by the maximum width and height.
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

public class FavoriteHeaderToggle extends ToggleButton {

	private static Drawable onDrawable;
	private static Drawable offDrawable;

    /**
     * Synchronized on the class, so concurrent first calls build the drawable only once. The image
     * is loaded from the application context because the cached drawable outlives any single view.
     */
    synchronized private static Drawable getOnDrawable() {
        if (onDrawable == null) {
            onDrawable = ColorImageHelper.colorize(BaseApplication.getAppContext().getResources()
                    .getDrawable(R.drawable.header_btn_fav_on), true);
        }
        return onDrawable;
    }
    
    synchronized private static Drawable getOffDrawable() {
        if (offDrawable == null) {
            offDrawable = ColorImageHelper.colorize(BaseApplication.getAppContext().getResources()
                    .getDrawable(R.drawable.header_btn_fav_off), false);
        }
        return offDrawable;
    }
	
	
	public FavoriteHeaderToggle(Context context) {
		this(context, null);
	}

	public FavoriteHeaderToggle(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyleToggle);
	}

	public FavoriteHeaderToggle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
        // Example: an "on" image of 60x40, a measured size of 50x48 and a max height of 30 on API
        // 16+ give a height of 30 and a width of 50, so the view is 50x30.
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
