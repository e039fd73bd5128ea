/*
 * Maps a horizontal or vertical scroll offset to the offset it should snap to.
 */
package com.brivivik.whs.views.guide;

public interface SnapController {
    public int getHorizontalSnap(int x);
    public int getVerticalSnap(int y);
}
