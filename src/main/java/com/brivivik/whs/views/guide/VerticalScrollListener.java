/*
 * Callback for vertical scrolling, with the top and bottom pixel edges of the visible range.
 */
package com.brivivik.whs.views.guide;

public interface VerticalScrollListener {
    void onVerticalScroll(int t, int b);
}
