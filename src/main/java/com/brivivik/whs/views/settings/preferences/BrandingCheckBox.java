/*
 * A CheckBox that replaces its button drawable on each setChecked call: a checkmark tinted with
 * the brand color, or gray when disabled, for checked, and a styled box for unchecked. On phones,
 * as reported by MoxiDefaults, it also shifts itself by changing its left margin, so the checked
 * and unchecked drawables can sit at different offsets.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.util.ColorImageHelper;

public class BrandingCheckBox extends CheckBox {

    /**
     * Left margins in pixels, as setMargins takes them: 35 when checked, 10 when unchecked.
     */
    private final int MARGIN_LEFT_CHECKMARK_CHECKED = 35;
    private final int MARGIN_LEFT_CHECKMARK_UNCHECKED = 10;

    public BrandingCheckBox(Context context) {
        super(context);
    }

    public BrandingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private final String TAG = BrandingCheckBox.class.getSimpleName();

    @Override
    public void setChecked(boolean checked) {
        Log.d(TAG, "setChecked:" + checked);
        Drawable drawable = getCorrectDrawable(checked);
        if(MoxiDefaults.defaults().isPhone()){
            updateLayoutParams(checked);
        }
        // The drawable is replaced before the state change reaches the base class, so the new
        // state is drawn with the matching image.
        setButtonDrawable(drawable);
        super.setChecked(checked);
    }

    private Drawable getCorrectDrawable(Boolean checked) {
        Log.d(TAG, "getCorrectDrawable");

        Drawable drawable;
        if (checked) {
            drawable = getContext().getResources().getDrawable(R.drawable.ic_checkmark);
            // Enabled state is read only here; toggling enabled later does not recolor the
            // checkmark until the next setChecked.
            if (isEnabled()) {
                drawable = ColorImageHelper.colorize(drawable, BaseApplication.getBrandColor());
            } else {
                drawable = ColorImageHelper.colorize(drawable, BaseApplication.getAppContext().getResources().getColor(R.color.gray));
            }
        } else {
            drawable = getContext().getResources().getDrawable(R.drawable.branding_check_box_style);
        }
        return drawable;
    }

    private void updateLayoutParams(Boolean checked) {
        Log.d(TAG, "updateLayoutParams");

        // Layout params are null before the view has a parent, and then the margin is left
        // untouched. The cast assumes the parent uses margin-capable params.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
        if(layoutParams!=null){
            if (checked) {
                layoutParams.setMargins(MARGIN_LEFT_CHECKMARK_CHECKED, 0, 0, 0);
            } else {
                layoutParams.setMargins(MARGIN_LEFT_CHECKMARK_UNCHECKED, 0, 0, 0);
            }
            Log.d(TAG, "updateLayoutParams-->set params");
            this.setLayoutParams(layoutParams);
        }
    }
}
