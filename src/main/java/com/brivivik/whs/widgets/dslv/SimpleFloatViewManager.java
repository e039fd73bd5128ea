/*
 * Makes a float view from a bitmap snapshot of the on-screen row, and frees that one bitmap when
 * DragSortListView destroys the float. The manager holds the bitmap between the create and destroy
 * calls.
 */
package com.brivivik.whs.widgets.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Floats a picture of the dragged row: an ImageView over a bitmap copy, freed when the drag ends.
 */
public class SimpleFloatViewManager implements DragSortListView.FloatViewManager {

    private final ListView _listView;
    private Bitmap _bitmap;

    public SimpleFloatViewManager(ListView listView) {
        _listView = listView;
    }

    /**
     * Null when the row is not on screen.
     */
    @Override
    public View onCreateFloatView(int position) {
        // The adapter position plus the header count, minus the first visible position, gives the
        // child index of the row.
        View row = _listView.getChildAt(position + _listView.getHeaderViewsCount() - _listView.getFirstVisiblePosition());
        if (row == null) {
            return null;
        }
        // Clearing the pressed state keeps the touch highlight out of the snapshot.
        row.setPressed(false);
        _bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(_bitmap));
        ImageView image = new ImageView(_listView.getContext());
        image.setImageBitmap(_bitmap);
        return image;
    }

    @Override
    public void onDragFloatView(View floatView, Point location, Point touch) {
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
        if (_bitmap != null) {
            _bitmap.recycle();
            _bitmap = null;
        }
    }
}
