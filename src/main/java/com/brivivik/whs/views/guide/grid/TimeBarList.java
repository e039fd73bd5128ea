/*
 * Draws a horizontal strip of half-hour time labels for the guide grid, and creates child views
 * only for the slots that cross the visible x range. Slot positions and pixel bounds come from
 * TimeBarListAdapter, and the pixel scale comes from the fragment controller given to setFragment,
 * which must be set before the first measure. Layout passes and horizontal scrolls both run
 * updateViews, which moves children that leave the range into a ViewStack and takes cells back
 * from that stack when adding new ones. After the first measure, a task calls back the fragment
 * controller on the UI thread.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivivik.whs.views.guide.viewCache.ViewStack;

public class TimeBarList extends AdapterView<TimeBarListAdapter> {

    protected static final String TAG = TimeBarList.class.getSimpleName();

    /**
     * Pool of detached cells. pushView and popView both use it under the _viewType key, so the
     * adapter can rebind a cell instead of inflating a new one.
     */
    private ViewStack _viewStack;
    private String _viewType;

    private IGridFragmentController _guideTab;
    private TimeBarListAdapter _adapter;
    private Rect _onLayoutRect = new Rect();
    /**
     * Passed as the parent to getView, where the adapter casts it back to TimeBarList to reach the
     * fragment controller.
     */
    private TimeBarList _instance = this;

    /**
     * Set by the first onMeasure and cleared by onDestroy, so the next measure after onDestroy
     * reports to the fragment controller again.
     */
    private boolean _hasMadeFirstMeasure = false;

    public TimeBarList(Context context) {
        super(context);
        _viewStack = new ViewStack();
        _viewType = TimeBarList.class.getName();
    }

    public TimeBarList(Context context, AttributeSet attrs) {
        super(context, attrs);
        _viewStack = new ViewStack();
        _viewType = TimeBarList.class.getName();
    }

    public TimeBarList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _viewStack = new ViewStack();
        _viewType = TimeBarList.class.getName();
    }

    public void setFragment(IGridFragmentController guideTab) {
        _guideTab = guideTab;
    }

    public IGridFragmentController getFragment() {
        return _guideTab;
    }

    @Override
    public TimeBarListAdapter getAdapter() {
        return _adapter;
    }

    @Override
    public void setAdapter(TimeBarListAdapter adapter) {
        _adapter = adapter;
        // No children are built here; the layout request leads to onLayout, which fills the strip
        // through updateViews.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // When the bounds change, every child is marked so it measures again on its next layout.
        if (changed) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++)
                getChildAt(i).forceLayout();
        }
        // getLocalVisibleRect gives the on-screen part of this view in its own coordinates, so
        // only those columns get cells.
        getLocalVisibleRect(_onLayoutRect);
        updateViews(_onLayoutRect.left, _onLayoutRect.right);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int myHeight = getMeasuredHeight();

        // The width covers every adapter slot: 14 days of 24 hours, so 100 px per hour gives 33600
        // px. The height keeps what the superclass measured, and resolveSize may cap either value
        // to the parent's spec.
        int totalWidth = (14 * 24 * getPixelsPerHour());
        setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec), resolveSize(myHeight, heightMeasureSpec));

        // The flag turns true as soon as the first task is started, so later measures start no
        // further task.
        if (!_hasMadeFirstMeasure) {
            _hasMadeFirstMeasure = true;
            new AfterFirstMeasureTask().execute(0);
        }
    }

    /**
     * Reads the scale through the fragment controller on every call, so setFragment must have run
     * first.
     */
    public int getPixelsPerHour() {
        return _guideTab.getGridController().getPixelsPerHour();
    }

    public void onDestroy() {
        _hasMadeFirstMeasure = false;
    }

    /**
     * Brings the children in line with leftX..rightX in this view's coordinates. It recycles
     * children that lie fully outside the range at each end, then adds cells before the first
     * child and after the last, or rebuilds from scratch when no child is left. It returns false
     * only when there is no data and nothing was on screen; otherwise it returns true, even when
     * nothing changed.
     */
    public boolean updateViews(int leftX, int rightX) {
        if(_adapter == null || _adapter.getCount() == 0) {
            if(getChildCount() > 0) {
                removeAllViewsInLayout();
                return true;
            }
            return false;
        }

        //remove extra views at start
        // find the first view to stay visible
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            int i = 0; // number of views to recycle
            // Counts leading children whose right edge is left of leftX. If all of them are, i
            // reaches the child count and every child is recycled.
            while (child.getRight() < leftX) {
                ++i;
                if (i == getChildCount()){
                    break;
                }
                child = getChildAt(i);
            }
            if (i > 0) {
                removeAndCacheViews(0, i);
            }
        }

        //remove extra views at end
        if (getChildCount() > 0) {
            int i = getChildCount()-1;
            View child = getChildAt(i);
            // find position of the last view that could be saved
            while (child.getLeft() > rightX) {
                --i;
                if (i < 0) {
                    break;
                }
                child = getChildAt(i);
            }
            if (i < getChildCount()-1) {
                removeAndCacheViews(i + 1, getChildCount() -i - 1);
            }
        }

        // TimeBarList half-hour data to add at the beginning
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // Starts at the slot before the first child's. With 100 px per hour and an offset of
            // 0, a first child at x 300 is slot 6, so filling starts at slot 5.
            int i = _adapter.getPosition(child.getLeft()) - 1;
            // Each new cell is laid out at its slot bounds, so its left edge feeds the next test.
            // The loop stops once a cell reaches leftX or slot 0 has been placed.
            while(child.getLeft() > leftX && i >= 0) {
                child = _adapter.getView(i, popView(), _instance);
                if(child != null) {
                    try {
                        // A failed measure is only logged, because layoutView measures the cell
                        // again with exact sizes.
                        child.measure(MeasureSpec.makeMeasureSpec(getWidth(),
                                MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(
                                getHeight(), MeasureSpec.UNSPECIFIED));
                    } catch (Exception e) {
                        Log.e(TAG, "failed to measure view", e);
                    }
                    LayoutParams layoutParams = child.getLayoutParams();
                    if(layoutParams == null) {
                        layoutParams = new LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    }
                    // Inserting at index 0 keeps the children in slot order from left to right,
                    // which the trimming loops above rely on.
                    addViewInLayout(child, 0, layoutParams);
                    layoutView(child, i);
                }
                i--;
            }
        }

        // TimeBarList data to add at the end
        if (getChildCount() > 0) {
            View child = getChildAt(getChildCount()-1);
            int i = _adapter.getPosition(child.getLeft()) + 1;
            // Appends the following slots until a cell's left edge reaches rightX or the last slot
            // is placed.
            while(child.getLeft() < rightX) {
                if (i >= _adapter.getCount()) {
                    break;
                }
                child = _adapter.getView(i, popView(), _instance);
                child.setLayoutParams(new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                child.measure(MeasureSpec.makeMeasureSpec(getWidth(),
                        MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(getHeight(),
                        MeasureSpec.UNSPECIFIED));
                LayoutParams layoutParams = child.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                }
                addViewInLayout(child, -1, layoutParams);
                layoutView(child, i);
                i++;
            }
        }
        // if the list is empty, fill view
        else if (_adapter.getCount() > 0 && _adapter.getRight(_adapter.getCount()-1) + getPixelsPerHour()/2 > leftX) {
            int cellNum = _adapter.getPosition(leftX);
            while (cellNum < _adapter.getCount()) {
                View cell = _adapter.getView(cellNum, popView(), this);
                int cellRight = _adapter.getRight(cellNum);
                int cellLeft = _adapter.getLeft(cellNum);

                // Cells that end at or before leftX are skipped, and the first cell that starts at
                // or after rightX ends the fill.
                if (cellRight > leftX) {
                    if (cellLeft >= rightX) {
                        break;
                    }

                    LayoutParams layoutParams = cell.getLayoutParams();
                    if(layoutParams == null) {
                        layoutParams = new LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    }
                    cell.setLayoutParams(new LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    cell.measure(MeasureSpec.makeMeasureSpec(getWidth(),
                            MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(
                            getHeight(), MeasureSpec.UNSPECIFIED));
                    // The final true suppresses another layout request, since this runs inside
                    // layout or scroll handling.
                    addViewInLayout(cell, -1, layoutParams, true);
                    layoutView(cell, cellNum);
                }
                cellNum++;
            }

        }
        return true;
    }

    /**
     * Redraws only when updateViews reports that the children may have changed. Any exception from
     * rebuilding is logged rather than thrown.
     */
    public void onHorizontalScroll(int leftX, int rightX, int oldX, boolean isBottomViewMod) {
        try {
            if (updateViews(leftX, rightX)) {
                invalidate();
            }
        } catch (Exception ex){
            Log.e(TAG, "Error while updating Views", ex);
        }
    }

    /**
     * Sizes the cell to exactly half an hour wide and at most this view's height, places it at the
     * adapter's slot bounds and centres it vertically. With 100 px per hour and an offset of 0,
     * slot 3 spans x 150 to 200; in an 80 px tall bar, a 30 px cell has its top at 25.
     */
    private void layoutView(View child, int index) {
        //to force child to measure to the size it needs - measure call needs to be wrapped inside this view's call
        child.measure(MeasureSpec.makeMeasureSpec(getPixelsPerHour() / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        int childHeight = child.getMeasuredHeight();

        int xLeft = _adapter.getLeft(index);
        int xRight = _adapter.getRight(index);

        int centerVertically = (getMeasuredHeight() - child.getMeasuredHeight())/2;

        child.layout(xLeft, centerVertically, xRight, centerVertically + childHeight);
    }

    /**
     * Every view is pushed before any is removed, so indices firstRemoved onward still point at
     * the views being cached.
     */
    public void removeAndCacheViews(int firstRemoved, int count) {
        for(int i = 0; i < count; ++i) {
            pushView(getChildAt(i+firstRemoved));
        }
        removeViewsInLayout(firstRemoved, count);
    }

    @Override
    public void setSelection(int position) { }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Rebuilds the children over the span the current children cover. Clearing the stack first
     * means the rebuilt cells are inflated fresh rather than recycled.
     */
    public void refresh() {
        if(getChildCount() > 0) {
            View first = getChildAt(0);
            View last = getChildAt(getChildCount() - 1);
            int leftX = first.getLeft();
            int rightX = last.getRight();
            _viewStack.clear();
            removeAllViewsInLayout();
            updateViews(leftX, rightX);
        }
    }

    protected void pushView(View view) {
        _viewStack.pushView(_viewType, view);
    }

    /**
     * forceLayout makes a recycled cell measure again instead of reusing its old size.
     */
    protected View popView() {
        View result =  _viewStack.popView(_viewType);
        if(result != null) {
            result.forceLayout();
        }
        return result;
    }


    /**
     * The background step returns at once. onPostExecute then runs on the UI thread after the
     * current measure has finished, and that is where the fragment controller is told.
     */
    private class AfterFirstMeasureTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            _guideTab.afterViewsMeasured();
            _hasMadeFirstMeasure = true;
        }
    }

}
