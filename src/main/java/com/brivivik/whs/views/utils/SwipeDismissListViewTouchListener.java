package com.brivivik.whs.views.utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A SwipeHandler that reports swipes as dismisses by list position. Right to left reports
 * hide=false, left to right hide=true; the callbacks decide what a dismiss shows.
 */
public class SwipeDismissListViewTouchListener extends SwipeHandler {

    public interface DismissCallbacks {
        boolean canDismiss(int position, View view);

        void onDismiss(ListView listView, int[] reverseSortedPositions, View dismissView, boolean hide);
    }

    private ListView _listView;
    private DismissCallbacks _callbacks;
    private boolean _paused;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        super(listView);
        _listView = listView;
        _callbacks = callbacks;
    }

    /**
     * For the list's OnScrollListener: swipes are ignored while the user drags the list.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                _paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return !_paused && super.onTouch(v, event);
    }

    @Override
    protected boolean canSwipe(View view) {
        return _callbacks.canDismiss(_listView.getPositionForView(view), view);
    }

    @Override
    protected void onSwipeRightToLeft(View view) {
        _callbacks.onDismiss(_listView, new int[] { _listView.getPositionForView(view) }, view, false);
    }

    @Override
    protected void onSwipeLeftToRight(View view) {
        _callbacks.onDismiss(_listView, new int[] { _listView.getPositionForView(view) }, view, true);
    }
}
