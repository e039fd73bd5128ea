/*
 * A toggle button for the options header whose background alternates between colorized "on" and
 * "off" images according to its checked state. Both drawables are built on first use and held in
 * static fields, so every instance shares them. Its constructors go straight to superclass
 * constructors, so the two-argument form keeps ToggleButton's default style. onMeasure shrinks the
 * view to the "on" image's minimum size, limited by the measured size and, on API 16 or later, by
 * the maximum width and height.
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

public class OptionsHeaderToggle extends ToggleButton {
    
    private static Drawable onDrawable;
    private static Drawable offDrawable;
    
    public OptionsHeaderToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OptionsHeaderToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptionsHeaderToggle(Context context) {
        super(context);
    }

    /**
     * Synchronized on the class, so concurrent first callers cannot each build a copy. The
     * application context's resources are used since the cached drawable outlives individual
     * views.
     */
    synchronized private static Drawable getOnDrawable() {
        if (onDrawable == null) {
            onDrawable = ColorImageHelper.colorize(BaseApplication.getAppContext()
                    .getResources()
                    .getDrawable(R.drawable.header_btn_options_on),
                true);
        }
        return onDrawable;
    }

    synchronized private static Drawable getOffDrawable() {
        if (offDrawable == null) {
            offDrawable = ColorImageHelper.colorize(BaseApplication.getAppContext()
                    .getResources()
                    .getDrawable(R.drawable.header_btn_options_off),
                false);
        }
        return offDrawable;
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
        // Only the "on" image's size matters. Example: an image of 48x48 with a measured size of
        // 40x56 gives a width of 40 and a height of 48, assuming the maximums are larger.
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
