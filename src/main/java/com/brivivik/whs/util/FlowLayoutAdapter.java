/*
 * Arranges a fixed array of child views into rows inside a parent LinearLayout, putting as many
 * children in each row as fit the parent's width. queueLayoutUpdate first adds all children
 * directly to the parent so they get laid out and have widths. It then waits for a global layout
 * pass in which the parent's width differs from the last recorded width. At that point it removes
 * its listener and rebuilds the parent as horizontal row layouts, filled left to right. The
 * setters replace the context, parent or children used by the next queueLayoutUpdate.
 */
package com.brivivik.whs.util;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 *
 * Helper class for Flow layouts
 * Add this to activity to fill LinearLayout with views as 'flow'
 */
public class FlowLayoutAdapter {
    /**
     * -1 can never equal a real width, so the first layout pass after queueing always triggers the
     * rebuild.
     */
    private int _lastParentWidth = -1;
    private View[] _childViews;
    private Context _context;
    private LinearLayout _parentLL;

    public FlowLayoutAdapter(LinearLayout layout, View[] childViews, Context context) {
        _context = context;
        _parentLL = layout;
        _childViews = childViews;
    }

    public void queueLayoutUpdate() {
        prepareLayout();

        ViewTreeObserver viewTreeObserver = _parentLL.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener stays registered through passes where the width has not
                    // changed. Once it rebuilds, it removes itself, so a later width change needs
                    // another queueLayoutUpdate call.
                    if (_lastParentWidth != _parentLL.getWidth()) {
                        _lastParentWidth = _parentLL.getWidth();
                        removeOnGlobalLayoutListener(_parentLL, this);
                        fillFlowingLayout();
                    }
                }

            });
        }
    }

    @SuppressWarnings("deprecation")
    private void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // API 16 renamed this method; older versions only have the old name.
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Greedy fill. For example, with a parent 300 wide and children 120, 120, 120, the running sum
     * goes 120, 240, then 360 > 300. That gives rows [120, 120] and [120], and the new row's sum
     * restarts at the width of its first child.
     */
    private void fillFlowingLayout() {

        emptyViewGroup(_parentLL);

        int parentWidth = _parentLL.getWidth();
        int currentRowWith = 0;

        LinearLayout currentLL = getNewRow();
        for (int i = 0; i < _childViews.length; i++) {
            currentRowWith += _childViews[i].getWidth();
            if (currentRowWith > parentWidth) {
                _parentLL.addView(currentLL);
                currentLL = getNewRow();
                currentLL.addView(_childViews[i]);
                currentRowWith = _childViews[i].getMeasuredWidth();
            } else {
                currentLL.addView(_childViews[i]);
            }
        }
        _parentLL.addView(currentLL);
    }

    private LinearLayout getNewRow() {
        LinearLayout rowLL = new LinearLayout(_context);
        // MATCH_PARENT width makes each row span the whole parent, and WRAP_CONTENT height makes
        // each row as tall as its tallest child.
        rowLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLL.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        rowLL.setOrientation(LinearLayout.HORIZONTAL);
        return rowLL;
    }

    /**
     * Children must be attached and laid out before fillFlowingLayout can read their widths.
     * Adding them straight to the parent gives that layout pass something to measure.
     */
    private void prepareLayout() {
        emptyViewGroup(_parentLL);
        for (int i = 0; i < _childViews.length; i++) {
            _parentLL.addView(_childViews[i]);
        }
    }

    /**
     * Row groups are emptied before the parent so every child view is detached. A view that
     * still has a parent cannot be added to a new row.
     */
    private void emptyViewGroup(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            // The contains check keeps any child view that is itself a ViewGroup intact, so only
            // the row containers are emptied.
            if (viewGroup.getChildAt(i) instanceof ViewGroup && !Arrays.asList(_childViews).contains(viewGroup.getChildAt(i))) {
                this.emptyViewGroup((ViewGroup) viewGroup.getChildAt(i));
            }
        }
        viewGroup.removeAllViews();
    }

    public void setContext(Context context) {
        this._context = context;
    }

    public void setParentLayout(LinearLayout parentLL) {
        this._parentLL = parentLL;
    }

    public void setChildViews(View[] childViews) {
        this._childViews = childViews;
    }
}
