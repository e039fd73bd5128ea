/*
 * A RelativeLayout that passes its constructors straight to the platform and claims every touch in
 * onInterceptTouchEvent. The layout's own touch handling, such as an OnTouchListener set on it,
 * therefore receives whole gestures instead of its child views.
 */
package com.brivivik.whs.views.remote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchRelativeLayout extends RelativeLayout {

    public TouchRelativeLayout(Context context) {
        super(context);
    }

    public TouchRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    // Keeps every touch event for this layout so children never receive them.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }
    
    
}
