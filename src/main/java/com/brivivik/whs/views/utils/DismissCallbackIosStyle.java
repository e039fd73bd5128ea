/*
 * Swipe-dismiss callbacks that do not remove a row. Instead they show or hide the row's delete
 * button, and a delete is reported only when that button is pressed. Whether a row may be swiped
 * is decided by the supplied CanDismissCallback.
 */
package com.brivivik.whs.views.utils;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brivivik.whs.R;

public class DismissCallbackIosStyle implements SwipeDismissListViewTouchListener.DismissCallbacks {

    public interface DeleteButtonPressedCallback {
        void onDeleteButtonClicked(int position, View v);
    }

    public interface CanDismissCallback {
        /**
         * @return Whether the row at this position can be swiped to reveal the delete button
         */
        boolean canDismiss(int position, View view);
    }

    // To be set via constructor
    DeleteButtonPressedCallback deleteCallback;
    CanDismissCallback canDismissCallback;

    public DismissCallbackIosStyle(DeleteButtonPressedCallback deleteCallback, CanDismissCallback canDismissCallback) {
        this.deleteCallback = deleteCallback;
        this.canDismissCallback = canDismissCallback;
    }


    @Override
    public boolean canDismiss(int position, View view) {
        return canDismissCallback.canDismiss(position, view);
    }

    @Override
    public void onDismiss(ListView listView, final int[] reverseSortedPositions,  final View dismissView, boolean hide) {

        // The row view is expected to contain R.id.deleteButton, since the result is used
        // directly.
        final Button delete = (Button) dismissView.findViewById(R.id.deleteButton);

        if (hide)
            delete.setVisibility(View.GONE);
        else
            delete.setVisibility(View.VISIBLE);

        // The listener is replaced on every call and captures this call's positions and view. A
        // click reports each position to deleteCallback and hides the button.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int position : reverseSortedPositions) {
                    deleteCallback.onDeleteButtonClicked(position, dismissView);
                    delete.setVisibility(View.GONE);
                }
            }
        });
    }
}
