/*
 * Time picker that, when a touch gesture starts on it, asks its parent chain to stop intercepting
 * touches so an enclosing scroll container cannot steal the drag.
 */
package com.brivivik.whs.views.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TimePicker;

/**
 * A android.widget.TimePicker that keeps its parent from intercepting
 * touch events once a touch on the picker starts.
 */
public class ArrisTimePicker extends TimePicker {
    public ArrisTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ArrisTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrisTimePicker(Context context) {
        super(context);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        switch (action) {
            // Only the down event needs handling, because the framework clears the disallow flag
            // at the start of each new gesture, so the request is renewed on every touch.
            case MotionEvent.ACTION_DOWN:
                final ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // Returning false means the picker itself never claims the gesture, so its own inner
        // controls still receive every event.
        return false;
    }
}
