/*
 * Touch input reaches a drag in two ways: dispatchTouchEvent feeds the long-press detector, and
 * onInterceptTouchEvent starts a drag when a press lands on a drag handle. Once a float view
 * exists, the list claims the rest of the gesture, and onTouchEvent sends moves to drag and a
 * release or cancel to stopDrag. A non-null _floatView is the one sign that a drag is running:
 * startDrag sets it and stopDrag clears it. drag updates the float's place and the target _to, and
 * dispatchDraw reads _from, _to and _rowHeight to hide and shift rows before it paints the float
 * on top.
 */
package com.brivivik.whs.widgets.dslv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivivik.whs.R;

/**
 * ListView whose rows can be dragged to a new place: a long press on a row, or a touch on its
 * drag handle (app:drag_handle_id), lifts a float view made by the FloatViewManager. While it
 * follows the finger the rows between the old and new place move aside; on release the adapter,
 * if it is a DropListener, gets drop(from, to) in adapter positions. Near the top or bottom edge
 * the list scrolls.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        public void drop(int from, int to);
    }

    public interface FloatViewManager {
        public View onCreateFloatView(int position);

        public void onDragFloatView(View floatView, Point location, Point touch);

        public void onDestroyFloatView(View floatView);
    }

    private FloatViewManager _floatViewManager;
    private DropListener _dropListener;
    private boolean _dragEnabled;
    private final int _dragHandleId;
    private View _floatView;
    /**
     * _from and _to are adapter positions with header rows left out. The touch offsets keep the
     * finger's place inside the row, so the float keeps the point it was picked up by.
     */
    private int _from, _to, _rowHeight, _touchOffsetX, _touchOffsetY;
    private final Point _location = new Point(), _touch = new Point();
    private final GestureDetector _longPress;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
        _dragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, true);
        // An id of 0 means there is no handle, and onInterceptTouchEvent then skips handle
        // detection.
        _dragHandleId = a.getResourceId(R.styleable.DragSortListView_drag_handle_id, 0);
        a.recycle();
        _longPress = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (startDrag((int) e.getX(), (int) e.getY())) {
                    // The list forgets the press it was tracking.
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // This calls ListView's own onTouchEvent, not this class's override. Because
                    // _floatView is already set, the override would take the cancel as the end of
                    // the new drag.
                    DragSortListView.super.onTouchEvent(cancel);
                    cancel.recycle();
                }
            }
        });
    }

    public void setFloatViewManager(FloatViewManager manager) {
        _floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        _dragEnabled = enabled;
    }

    /**
     * An adapter that is a DropListener receives the drops.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter clears the listener, and startDrag then refuses to begin a drag.
        _dropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
        super.setAdapter(adapter);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (_floatView == null) {
            // The detector is fed only while no drag runs, so a long press during a drag cannot
            // start a second one.
            _longPress.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (_floatView == null && _dragHandleId != 0 && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // pointToPosition gives an adapter position that counts headers. Subtracting the first
            // visible position turns it into a child index.
            View handle = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition()).findViewById(_dragHandleId);
            if (handle != null) {
                Rect hit = new Rect();
                handle.getDrawingRect(hit);
                // The drawing rect is in the handle's own coordinates. Offsetting maps it into the
                // list's coordinates, so it can be tested against the event point.
                offsetDescendantRectToMyCoords(handle, hit);
                if (hit.contains((int) ev.getX(), (int) ev.getY())) {
                    startDrag((int) ev.getX(), (int) ev.getY());
                }
            }
        }
        return _floatView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (_floatView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                drag((int) ev.getX(), (int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a release drops. A cancel ends the drag without calling the DropListener.
                stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                break;
        }
        return true;
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y) - getHeaderViewsCount();
        // Example: with 2 headers, 1 footer and an adapter count of 10, a touch on adapter
        // position 4 gives position 2. That is accepted because the valid range is 0 to 6.
        if (!_dragEnabled || _floatViewManager == null || _dropListener == null || position < 0 || position >= getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
            return false;
        }
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        _floatView = _floatViewManager.onCreateFloatView(position);
        if (_floatView == null) {
            // If the manager returns null, _floatView stays null and no drag begins.
            return false;
        }
        // The float is measured and laid out to the row's exact size because dispatchDraw paints
        // it directly; it is never added as a child.
        _floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        _floatView.layout(0, 0, row.getWidth(), row.getHeight());
        _from = _to = position;
        _rowHeight = row.getHeight();
        _touchOffsetX = x - row.getLeft();
        _touchOffsetY = y - row.getTop();
        drag(x, y);
        return true;
    }

    private void drag(int x, int y) {
        _touch.set(x, y);
        _location.set(x - _touchOffsetX, y - _touchOffsetY);
        _floatViewManager.onDragFloatView(_floatView, _location, _touch);
        // The new place is the row whose untranslated slot holds the float view's middle.
        int middle = _location.y + _rowHeight / 2, index = 0;
        // The loop stops at the last child, so index stays valid. Example: rows are 100 px with
        // bottoms at 100, 200 and 300, and the float's top is at 130. The middle, 180, passes the
        // first bottom and stops at index 1. With first visible 5 and no headers, _to becomes 6.
        while (index < getChildCount() - 1 && middle >= getChildAt(index).getBottom()) {
            index++;
        }
        int last = getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount() - 1;
        // Clamping makes headers or footers under the float map to the first or last item.
        _to = Math.max(0, Math.min(last, getFirstVisiblePosition() + index - getHeaderViewsCount()));
        int edge = getHeight() / 8;
        if (y < edge) {
            // Example: for a height of 800 the edge band is 100. y = 20 gives scrollListBy(-20),
            // which scrolls up, and y = 790 gives scrollListBy(22), which scrolls down.
            scrollListBy((y - edge) / 4);
        } else if (y > getHeight() - edge) {
            scrollListBy((y - getHeight() + edge) / 4);
        }
        invalidate();
    }

    private void stopDrag(boolean drop) {
        View floatView = _floatView;
        // _floatView is cleared before drop, so any draw from here on resets row alpha and
        // translation.
        _floatView = null;
        if (drop) {
            // drop is called even when _from equals _to, that is, when the row is released where
            // it started.
            _dropListener.drop(_from, _to);
        }
        _floatViewManager.onDestroyFloatView(floatView);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Set on every draw, as rows are reused: the dragged row is hidden and the rows it passed
        // move one row towards its old place.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getFirstVisiblePosition() + i - getHeaderViewsCount();
            boolean dragging = _floatView != null;
            child.setAlpha(dragging && position == _from ? 0 : 1);
            // Example: with _from 2 and _to 4, rows 3 and 4 move up one row height and row 2 is
            // hidden. With _from 4 and _to 2, rows 2 and 3 move down instead.
            child.setTranslationY(!dragging ? 0 : position > _from && position <= _to ? -_rowHeight : position < _from && position >= _to ? _rowHeight : 0);
        }
        super.dispatchDraw(canvas);
        // The float is painted after the children, so it appears above them.
        if (_floatView != null) {
            canvas.save();
            canvas.translate(_location.x, _location.y);
            _floatView.draw(canvas);
            canvas.restore();
        }
    }
}
