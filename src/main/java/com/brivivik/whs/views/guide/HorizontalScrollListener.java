package com.brivivik.whs.views.guide;

/**
 * Callback for horizontal scrolling with l, r and oldX from the scroller.
 */
public interface HorizontalScrollListener {
    void onHorizontalScroll(int l, int r, int oldX);
}
