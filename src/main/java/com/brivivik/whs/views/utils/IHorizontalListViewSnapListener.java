package com.brivivik.whs.views.utils;

/**
 * Told by HorizontalListViewSnap when an item settles in the centre and when scrolling moves it
 * away.
 */
public interface IHorizontalListViewSnapListener {
    public void onItemSelected();

    public void onItemUnSelected();
}
