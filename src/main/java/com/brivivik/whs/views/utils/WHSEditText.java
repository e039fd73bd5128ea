package com.brivivik.whs.views.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;

/**
 * This EditText has a couple of purposes:
 * 1 - Colorize the background upon focus to give better ux
 * 2 - Restore the original background if we ever enable/disable this element.
 */
public class WHSEditText extends EditText implements View.OnFocusChangeListener {
    /**
     * Captured once by init(), then reapplied on focus loss and after every enable state change.
     */
    private Drawable _oldBg;
    private View.OnFocusChangeListener _externalListener;

    public WHSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WHSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WHSEditText(Context context) {
        super(context);
        init();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Set the background drawable.
        setBackground(_oldBg);
    }

    private void init() {
        _oldBg = getBackground();

        // Register this view as its own focus listener.
        setOnFocusChangeListener(this);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener focusChangeListener) {

        // This view always stays the registered listener so it can colorize the background.
        super.setOnFocusChangeListener(this);

        // Override the setter to save off the listener when we set it. We will fire this in
        // our implementation of onFocusChange() after we colorize the background.
        if (!(focusChangeListener instanceof WHSEditText)) {
            // WHSEditText listeners, including the self-registration from init(), are never
            // stored. Storing this view would make onFocusChange call itself without end.
            _externalListener = focusChangeListener;
        }
    }

    /**
     * Called when focus changes on this WHSEditText. Colorizes the background on focus and
     * restores the original background when focus is lost.
     *
     * @param v        the calling View object.
     * @param hasFocus whether the focus is on this View.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Drawable bg = v.getBackground().getConstantState().newDrawable().mutate();
        if (hasFocus) {
            ColorImageHelper.colorizeWithFilter(bg, BaseApplication.getAppContext().getResources().getColor(R.color.color_light_gray_3));
            setBackground(bg);
        } else {
            setBackground(_oldBg);
        }

        // If set, fire the external listener.
        if (_externalListener != null) {
            // Runs after the background is updated, so the external listener sees the new look.
            _externalListener.onFocusChange(v, hasFocus);
        }
    }
}
