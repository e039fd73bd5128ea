package com.brivivik.whs.views.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * HorizontalListView that, when snapping, settles the item nearest the centre into the centre
 * after every scroll and selects it. Selection is kept here, because AdapterView's setters are
 * not open to subclasses.
 */
public class HorizontalListViewSnap extends HorizontalListView {

    private boolean _snapping;
    private int _selected = INVALID_POSITION;
    private IHorizontalListViewSnapListener _snapListener;

    public HorizontalListViewSnap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSnappingToCenter(boolean snapping) {
        _snapping = snapping;
        setCentered(snapping);
    }

    public void setSnapListener(IHorizontalListViewSnapListener listener) {
        _snapListener = listener;
    }

    @Override
    public int getSelectedItemPosition() {
        return _selected;
    }

    /**
     * Centres the item at the next layout and selects it there.
     */
    @Override
    public void setSelection(int position) {
        unselect();
        super.setSelection(position);
    }

    @Override
    protected void onScrollStarted() {
        unselect();
    }

    @Override
    protected void onScrollStopped() {
        if (!_snapping || getChildCount() == 0) {
            return;
        }
        int centre = getScrollX() + getWidth() / 2, nearest = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (Math.abs(centreOf(getChildAt(i)) - centre) < Math.abs(centreOf(getChildAt(nearest)) - centre)) {
                nearest = i;
            }
        }
        int x = scrollXFor(getChildAt(nearest));
        if (x != getScrollX()) {
            // Comes back here when the scroll ends.
            smoothScrollTo(x);
            return;
        }
        _selected = _first + nearest;
        if (_snapListener != null) {
            _snapListener.onItemSelected();
        }
    }

    private void unselect() {
        _selected = INVALID_POSITION;
        if (_snapListener != null) {
            _snapListener.onItemUnSelected();
        }
    }

    private static int centreOf(View child) {
        return (child.getLeft() + child.getRight()) / 2;
    }
}
