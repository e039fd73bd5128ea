/*
 * Watches touches on a ListView for horizontal swipes over a row and passes that row to
 * overridable hooks. On ACTION_DOWN it finds the row under the finger and hides visible delete
 * buttons when a different row is touched. It keeps the row only if canSwipe accepts it. On
 * ACTION_UP it compares the X position with the one stored at touch-down and calls the
 * left-to-right or right-to-left hook when the distance exceeds MIN_DISTANCE.
 */
package com.brivivik.whs.views.utils;

import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brivivik.whs.R;

/**
 * A swipe handler.
 */
public class SwipeHandler implements View.OnTouchListener {

	private final static String TAG = "SwipeHandler";

	private ListView _listView;
	/**
	 * The swipe threshold is in pixels, the unit of MotionEvent.getX.
	 */
	private static final int MIN_DISTANCE = 100;
	private float _downX;
	private float _upX;
    private View _selectedView;

    public SwipeHandler(ListView listView) {
        _listView = listView;
    }

    // Override these in order to apply logic if there is a custom use of swipe
    protected boolean canSwipe(View view) {
        // The default refuses every row, so no swipe hook runs until a subclass overrides this.
        return false;
    }

    /**
     * Executed when swiping from left to right
     */
    protected void onSwipeLeftToRight(View view) {
    }

    /**
     * Executed when swiping from right to left
     */
    protected void onSwipeRightToLeft(View view) {
    }

    /**
     * Executed when swipe to other view
     */
    protected void onSwipeOtherView(View view) {
        Log.i(TAG, "onSwipeOtherView");

        if (_listView != null) { // Hide all delete buttons
            for (int i = 0; i < _listView.getChildCount(); i++) {
                // Each visible child is searched for a delete button, and any that is visible is
                // set to GONE.
                Button deleteButton = (Button) _listView.getChildAt(i).findViewById(R.id.deleteButton);
                if (deleteButton != null
                        && deleteButton.getVisibility() == View.VISIBLE) {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Swipe listener.
     */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// Start action.
		case MotionEvent.ACTION_DOWN:
			_downX = event.getX();

            if (_listView != null) {
                int[] location = new int[2];
                _listView.getLocationOnScreen(location);
                // Subtracting the list's screen origin turns screen coordinates into list
                // coordinates, the same space as each child's hit rect.
                int rawX = (int)event.getRawX() - location[0];
                int rawY = (int)event.getRawY() - location[1];
                View touchView = getTouchedView(rawX, rawY);

                if (touchView != null && !touchView.equals(_selectedView)) {
                    onSwipeOtherView(touchView);
                }

                _selectedView = touchView;
                if (_selectedView != null) {
                    // A row that canSwipe refuses is dropped, so a later ACTION_UP cannot fire a
                    // hook for it.
                    if (!canSwipe(_selectedView)) {
                        _selectedView = null;
                    }
                }
            } else {
                _selectedView = null;
            }
			// falls through
		// End action.
		case MotionEvent.ACTION_UP:
			// On the fall-through from ACTION_DOWN, the up X equals the down X, so deltaX is 0 and
			// no swipe fires at touch-down.
			_upX = event.getX();
			// For example, down at 300 and up at 150 give deltaX 150, which is over 100, so this
			// is a right-to-left swipe.
			float deltaX = _downX - _upX;
            if (_selectedView != null && Math.abs(deltaX) > MIN_DISTANCE) {
                // Swipe from left to right.
                if (deltaX < 0) {
                    onSwipeLeftToRight(_selectedView);
                    return true;
                }
                // Swipe from right to left.
                if (deltaX > 0) {
                    onSwipeRightToLeft(_selectedView);
                    return true;
                }
            }
			// Touches that are not swipes return false after performClick, so the list keeps its
			// normal handling.
			v.performClick(); // To keep accessibility.
			return false;
		default:
			return false;
		}

	}

    /**
     * Returns the first child whose hit rect holds the point, or null if none does. Callers must
     * have checked that _listView is not null.
     */
    private View getTouchedView(int x, int y) {
        Rect location = new Rect();

        for (int i = 0; i < _listView.getChildCount(); i++) {
            View child = _listView.getChildAt(i);

            child.getHitRect(location);

            if (location.contains(x, y)) {
                return child;
            }
        }
        return null;
    }
}
