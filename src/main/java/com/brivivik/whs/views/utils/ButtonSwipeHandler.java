/*
 * Swipe handling for list rows: a right-to-left swipe shows the row's delete button and a
 * left-to-right swipe hides it. Whether a row may be swiped, and what a delete does, are left to
 * the two constructor callbacks. Both callbacks are called without null checks, so neither may be
 * null.
 */
package com.brivivik.whs.views.utils;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brivivik.whs.R;

public class ButtonSwipeHandler extends SwipeHandler {

    public interface DeleteButtonPressedCallback {
        void onDeleteButtonClicked(View swipedView);
    }

    public interface CanDismissCallback {
        /**
         * @return Whether this row can be swiped to reveal the delete button
         */
        boolean canDismiss(View swipedView);
    }

    // To be set via constructor
    DeleteButtonPressedCallback deleteCallback;
    CanDismissCallback canDismissCallback;

    public ButtonSwipeHandler(ListView listView,
                              DeleteButtonPressedCallback deleteCallback,
                              CanDismissCallback canDismissCallback) {

        super(listView);
        this.deleteCallback = deleteCallback;
        this.canDismissCallback = canDismissCallback;
    }

    @Override
    public boolean canSwipe(View swipedView) {
        return canDismissCallback.canDismiss(swipedView);
    }

    @Override
    public void onSwipeLeftToRight(View swipedView) {
        final Button delete = (Button)swipedView.findViewById(R.id.deleteButton);
        if (delete != null) {
            delete.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSwipeRightToLeft(final View swipedView) {
        final Button delete = (Button)swipedView.findViewById(R.id.deleteButton);

        // Rows without R.id.deleteButton are ignored. A new click listener is attached on each
        // reveal, so it refers to the view swiped this time.
        if (delete != null) {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is hidden before the callback runs, so the row is back to its
                    // unswiped look when the delete is handled.
                    delete.setVisibility(View.GONE);

                    deleteCallback.onDeleteButtonClicked(swipedView);
                }
            });
        }
    }
}
