/*
 * Keeps a window of adapter views whose first child is at position _first, and fill() adds and
 * trims children each time scrollTo moves scrollX. The scroll bounds _min and _max start unbounded
 * and are learned only when position 0 or the last position is laid out, so clamping applies only
 * to an end that has been seen. Every touch goes to a GestureDetector before normal dispatch:
 * drags change scrollX directly, while flings and smooth scrolls run a Scroller that _scrollStep
 * steps once per animation frame. Data changes and setAdapter set _dataChanged, and onLayout then
 * rebinds the children from the current first position and applies any pending selection.
 */
package com.brivivik.whs.views.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.brivivik.whs.R;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Horizontally scrolling list that keeps only the children overlapping the visible range and
 * reuses removed ones by view type. Children sit side by side in content coordinates, ordered by
 * position from _first; the view's own scrollX moves over them. A tap calls the
 * OnItemClickListener. In centred mode every item, the first and last too, can scroll to the
 * centre.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter _adapter;
    /**
     * This is the adapter position of child 0. When there are no children, it is the position
     * where fill starts.
     */
    protected int _first;
    private boolean _centered;
    /**
     * This is the content x where position _first starts. fill uses it as its starting point when
     * there are no children.
     */
    private int _firstLeft;
    /**
     * These are the scrollX bounds. They stay unbounded until the first or last item has been laid
     * out.
     */
    private int _min = Integer.MIN_VALUE, _max = Integer.MAX_VALUE;
    private int _pending = INVALID_POSITION;
    /**
     * A value of -1 means the first item's height must be measured again.
     */
    private int _wrapHeight = -1;
    private boolean _dataChanged;
    /**
     * _dragging is set once a mostly horizontal drag starts. _moving also covers a touch that
     * stopped a fling, and either case stops the gesture from counting as a tap.
     */
    private boolean _dragging, _moving;
    private Drawable _divider;
    private int _dividerWidth;
    /**
     * The recycle pool holds one deque per view type, indexed by the type number.
     */
    private final ArrayList<ArrayDeque<View>> _recycled = new ArrayList<ArrayDeque<View>>();
    private final Scroller _scroller;
    private final GestureDetector _gesture;

    // Moves the list one animation frame along the scroller's path.
    private final Runnable _scrollStep = new Runnable() {
        @Override
        public void run() {
            // This returns false when the scroller was already force-finished, for example by a
            // new touch, and then onScrollStopped is not called from here.
            if (!_scroller.computeScrollOffset()) {
                return;
            }
            scrollTo(_scroller.getCurrX(), 0);
            if (_scroller.isFinished()) {
                onScrollStopped();
            } else {
                postOnAnimation(this);
            }
        }
    };

    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only flags the change; the children are rebuilt in the next onLayout. The height is
            // measured again because the first item may differ.
            _dataChanged = true;
            _wrapHeight = -1;
            updateEmptyView();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
        _divider = a.getDrawable(R.styleable.HorizontalListView_android_divider);
        // The width defaults to the drawable's intrinsic width. That can be -1 for a drawable with
        // no size, so it is clamped to 0.
        _dividerWidth = Math.max(0, a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth,
                _divider != null ? _divider.getIntrinsicWidth() : 0));
        // 0x1000 is the "horizontal" flag of android:requiresFadingEdge.
        setHorizontalFadingEdgeEnabled((a.getInt(R.styleable.HorizontalListView_android_requiresFadingEdge, 0) & 0x1000) != 0);
        setFadingEdgeLength(a.getDimensionPixelSize(R.styleable.HorizontalListView_android_fadingEdgeLength,
                ViewConfiguration.get(context).getScaledFadingEdgeLength()));
        a.recycle();
        setWillNotDraw(false);
        _scroller = new Scroller(context);
        _gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch during a fling stops the fling and marks the gesture as moving, so
                // lifting the finger does not click an item.
                if (!_scroller.isFinished()) {
                    _scroller.forceFinished(true);
                    _moving = true;
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!_dragging) {
                    // A mostly vertical drag is left to the parent.
                    if (Math.abs(dx) < Math.abs(dy)) {
                        return false;
                    }
                    _dragging = _moving = true;
                    // After this the parent can no longer take the gesture from the list.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    onScrollStarted();
                }
                // GestureDetector gives dx as previous x minus current x. A finger moving left
                // gives a positive dx, which raises scrollX and shows later items.
                scrollBy((int) dx, 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (!_dragging) {
                    return false;
                }
                // The velocity is negated so that a leftward fling raises scrollX. Math.max(_min,
                // _max) keeps the upper bound from falling below the lower one when the items are
                // narrower than the view, for example _min 0 and _max -200.
                _scroller.fling(getScrollX(), 0, (int) -vx, 0, _min, Math.max(_min, _max), 0, 0);
                startScrolling();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (_moving) {
                    return false;
                }
                // Adding scrollX puts the touch in content coordinates, the same as the children's
                // left and right edges.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        int position = _first + i;
                        // The id is asked for only when someone listens: some adapters cannot
                        // give one for every row.
                        performItemClick(child, position, getOnItemClickListener() != null ? _adapter.getItemId(position) : INVALID_ROW_ID);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return _adapter;
    }

    /**
     * Drops every child, the reusable views and the scroll position, so re-attaching the same
     * adapter also rebuilds the list.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (_adapter != null) {
            _adapter.unregisterDataSetObserver(_observer);
        }
        _adapter = adapter;
        _recycled.clear();
        if (_adapter != null) {
            _adapter.registerDataSetObserver(_observer);
            // An item whose view type lies outside 0 to getViewTypeCount() − 1 is not pooled when
            // recycled, and always gets a null view to convert.
            for (int i = 0; i < _adapter.getViewTypeCount(); i++) {
                _recycled.add(new ArrayDeque<View>());
            }
        }
        removeAllViewsInLayout();
        _scroller.forceFinished(true);
        _first = 0;
        _firstLeft = getPaddingLeft();
        _pending = INVALID_POSITION;
        // This uses the base scrollTo, without fill or clamping, because the children are gone and
        // the old bounds no longer apply.
        super.scrollTo(0, 0);
        _dataChanged = true;
        _wrapHeight = -1;
        updateEmptyView();
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // The selection maps to a child through _first, so the result is null while that item is
        // off screen.
        int i = getSelectedItemPosition() - _first;
        return i >= 0 && i < getChildCount() ? getChildAt(i) : null;
    }

    /**
     * Scrolls the item to the start, or to the centre in centred mode, at the next layout.
     */
    @Override
    public void setSelection(int position) {
        _pending = position;
        requestLayout();
    }

    protected void setCentered(boolean centered) {
        _centered = centered;
        _dataChanged = true;
        requestLayout();
    }

    /**
     * Called when a drag starts.
     */
    protected void onScrollStarted() {
    }

    /**
     * Called when a drag, fling, smooth scroll or setSelection comes to rest.
     */
    protected void onScrollStopped() {
    }

    /**
     * The scrollX that shows the child at the start, or at the centre in centred mode.
     */
    protected int scrollXFor(View child) {
        // Centred example: a child from 500 to 700 in a view 400 wide gives (1200 − 400) / 2 =
        // 400, which puts its centre, 600, in the middle of the range 400 to 800. Otherwise the
        // child's left edge lines up just inside the left padding.
        return _centered ? (child.getLeft() + child.getRight() - getWidth()) / 2 : child.getLeft() - getPaddingLeft();
    }

    protected void smoothScrollTo(int x) {
        _scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
        startScrolling();
    }

    private void startScrolling() {
        // Removing the step first means only one step runnable is queued, so the scroller is not
        // stepped twice in a frame.
        removeCallbacks(_scrollStep);
        postOnAnimation(_scrollStep);
    }

    /**
     * Clamps to the known ends and lays out the children that the new range shows.
     */
    @Override
    public void scrollTo(int x, int y) {
        // y is always ignored. fill runs before clamping so that an end item reached by this
        // scroll can set _min or _max first. Example: with _max unknown, scrolling to 5000 lays
        // out the last item, which sets _max to 3000; the view then clamps to 3000 and fills that
        // range.
        super.scrollTo(x, 0);
        fill();
        int clamped = Math.max(_min, Math.min(_max, getScrollX()));
        if (clamped != getScrollX()) {
            super.scrollTo(clamped, 0);
            fill();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event, including events a child consumes. Returning true keeps
        // the rest of the gesture coming to this view.
        _gesture.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A drag released without a fling stops here. After a fling the scroller is still
            // running, and _scrollStep reports the stop instead.
            if (_moving && _scroller.isFinished()) {
                onScrollStopped();
            }
            _dragging = _moving = false;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag starts, the list takes the events and its children get a CANCEL.
        return _dragging;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without an exact height the list is as tall as its first item.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && _adapter != null && _adapter.getCount() > 0) {
            // The height is cached until a data change or a new adapter. Position 0 is measured
            // with an unspecified width.
            if (_wrapHeight < 0) {
                View child = _adapter.getView(0, null, this);
                int padding = getPaddingTop() + getPaddingBottom();
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), getChildMeasureSpec(
                        MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - padding), MeasureSpec.getMode(heightMeasureSpec)),
                        0, layoutParams(child).height));
                _wrapHeight = child.getMeasuredHeight() + padding;
            }
            setMeasuredDimension(getMeasuredWidth(), resolveSize(_wrapHeight, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (_adapter == null) {
            return;
        }
        if (_dataChanged || changed) {
            // The children are bound again from the first position on screen, at the same place.
            if (getChildCount() > 0) {
                _firstLeft = getChildAt(0).getLeft();
            }
            removeAllViewsInLayout();
            // Item sizes may change with the new data, so the bounds are learned again.
            _min = Integer.MIN_VALUE;
            _max = Integer.MAX_VALUE;
            _dataChanged = false;
            // If the data shrank below the current first position, the list starts over at
            // position 0.
            if (_first >= _adapter.getCount()) {
                _first = 0;
                _firstLeft = getPaddingLeft();
                super.scrollTo(0, 0);
            }
        }
        // Scrolling to the current x refills the children and clamps to any end that has now been
        // found.
        scrollTo(getScrollX(), 0);
        // A selection that is out of range, or made while the width is 0, stays pending for a
        // later layout.
        if (_pending != INVALID_POSITION && _pending < _adapter.getCount() && getWidth() > 0) {
            View child = childFor(_pending);
            _pending = INVALID_POSITION;
            if (child != null) {
                scrollTo(scrollXFor(child), 0);
            }
            // The stop callback runs even when the item could not be reached.
            onScrollStopped();
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (_divider != null && _dividerWidth > 0) {
            // A divider is drawn in the gap to the right of every child except the last.
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                _divider.setBounds(child.getRight(), child.getTop(), child.getRight() + _dividerWidth, child.getBottom());
                _divider.draw(canvas);
            }
        }
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        // While _min is still unknown, every scrollX is above it, so the left fading edge shows.
        return getScrollX() > _min ? 1 : 0;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        // Math.max matches the fling bound, so the right fading edge is hidden when all items fit
        // in the view.
        return getScrollX() < Math.max(_min, _max) ? 1 : 0;
    }

    /**
     * Scrolls a width at a time until the position is laid out; null if it cannot be reached.
     */
    private View childFor(int position) {
        // Each pass moves by a full view width toward the position, and fill binds the newly shown
        // items. The loop ends when the item is found or the clamping stops any further scrolling.
        while (true) {
            int i = position - _first;
            if (i >= 0 && i < getChildCount()) {
                return getChildAt(i);
            }
            int x = getScrollX();
            scrollTo(x + (i < 0 ? -getWidth() : getWidth()), 0);
            if (getScrollX() == x) {
                return null;
            }
        }
    }

    /**
     * First drops the children outside [left, right). Then it adds items on the right until the
     * right edge is covered or the items run out, and after that adds items on the left while a
     * gap remains before the first child.
     */
    private void fill() {
        if (_adapter == null || getWidth() == 0) {
            return;
        }
        int left = getScrollX(), right = left + getWidth(), count = _adapter.getCount();
        trimLeft(left);
        trimRight(right);
        int x = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() + _dividerWidth : _firstLeft;
        // Trimming inside this loop matters when there are no children and _firstLeft lies far
        // left of the range. Items added before the visible range are recycled again right away,
        // and _first moves forward.
        while (x < right && _first + getChildCount() < count) {
            x = addItem(_first + getChildCount(), x, false).getRight() + _dividerWidth;
            trimLeft(left);
        }
        int edge = getChildCount() > 0 ? getChildAt(0).getLeft() : _firstLeft;
        // A gap larger than one divider is left before the first child, so the previous position
        // is added in front of it.
        while (_first > 0 && edge - _dividerWidth > left) {
            _first--;
            edge = addItem(_first, edge - _dividerWidth, true).getLeft();
            trimRight(right);
        }
        invalidate();
    }

    private void trimLeft(int left) {
        while (getChildCount() > 0 && getChildAt(0).getRight() + _dividerWidth <= left) {
            // _firstLeft moves to where the next position starts, so fill can start from there if
            // every child goes.
            _firstLeft = getChildAt(0).getRight() + _dividerWidth;
            recycle(0);
            _first++;
        }
    }

    private void trimRight(int right) {
        while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= right) {
            // Once the last child goes, _firstLeft keeps where position _first starts.
            _firstLeft = getChildAt(getChildCount() - 1).getLeft();
            recycle(getChildCount() - 1);
        }
    }

    private void recycle(int index) {
        View child = getChildAt(index);
        // The type is read for position _first + index before the child is removed. trimLeft
        // raises _first only after this call, so the position is still correct.
        int type = _adapter.getItemViewType(_first + index);
        removeViewInLayout(child);
        if (type >= 0 && type < _recycled.size()) {
            _recycled.get(type).add(child);
        }
    }

    /**
     * Adds the item with its left edge at x, or with its right edge at x when front is true.
     */
    private View addItem(int position, int x, boolean front) {
        int type = _adapter.getItemViewType(position);
        // poll returns null when the pool for that type is empty, and the adapter then creates a
        // new view.
        View child = _adapter.getView(position, type >= 0 && type < _recycled.size() ? _recycled.get(type).poll() : null, this);
        ViewGroup.LayoutParams params = layoutParams(child);
        addViewInLayout(child, front ? 0 : -1, params, true);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A fixed width in the layout params is used as exact; any other width is measured
        // unspecified. The height comes from the padded view height and the child's height params.
        child.measure(params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, params.height));
        int childLeft = front ? x - child.getMeasuredWidth() : x;
        child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        if (position == 0) {
            // Non-centred example for _max below: a last child ending at 3000, right padding 10
            // and width 800 give 3000 + 10 − 800 = 2210, so the last item ends at the right
            // padding.
            _min = scrollXFor(child);
        }
        if (position == _adapter.getCount() - 1) {
            _max = _centered ? scrollXFor(child) : child.getRight() + getPaddingRight() - getWidth();
        }
        return child;
    }

    private static ViewGroup.LayoutParams layoutParams(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // A child without layout params is measured as WRAP_CONTENT wide and MATCH_PARENT tall.
        return params != null ? params : new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * AdapterView updates its empty view only from setEmptyView.
     */
    private void updateEmptyView() {
        if (getEmptyView() != null) {
            setEmptyView(getEmptyView());
        }
    }
}
