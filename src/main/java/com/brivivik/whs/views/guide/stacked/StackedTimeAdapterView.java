/*
 * Shows a horizontally scrolling row of half-hour columns, one child view per adapter position,
 * and keeps only the columns that cover the visible pixel range. Each layout pass and each
 * horizontal scroll runs updateViews. It first rebuilds columns whose nested list cursor is stale
 * and fills gaps in positions. It then drops children outside the range into a ViewStack and adds
 * children at either end until the range is covered, reusing popped views. The guide fragment
 * controller supplies pixels per hour, per-position cursors and storage for each column's first
 * visible list row, so it must be set before measuring or layout.
 */
package com.brivivik.whs.views.guide.stacked;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivivik.whs.R;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.guide.viewCache.ViewStack;

public class StackedTimeAdapterView extends AdapterView<StackedTimeAdapter>
{
    private static final String TAG = StackedTimeAdapterView.class.getSimpleName();

    private StackedTimeAdapter _adapter;

    private IGridFragmentController _guideTab;

    private GuideHorizontalView _horizontalScroll = null;

    private StackedTimeAdapterView _instance = this;

    /**
     * True once a measure pass has seen children; it limits the post of afterViewsMeasured to one
     * until onClose or setHasMadeFirstMeasure resets it.
     */
    private boolean _hasMadeFirstMeasure = false;

    private ViewStack _viewStack = new ViewStack();

    /**
     * Reused by every onLayout call to receive the visible rectangle instead of allocating one per
     * pass.
     */
    private Rect _onLayoutRect = new Rect();

    // Used to namespace different view types in _viewStack
    private String _viewType = StackedTimeAdapterView.class.getName();

    /**
     * Posted from onMeasure so the controller is told after the current measure pass finishes
     * rather than during it.
     */
    private Runnable _postMeasureRunnable = new Runnable()
    {
        public void run()
        {
            _guideTab.afterViewsMeasured();
        }
    };

    /**
     * Posted by layoutView; asks the enclosing scroll view found by getHorizontalScroll to lay out
     * again after a child has been placed.
     */
    private Runnable _requestLayoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            getHorizontalScroll().requestLayout();
        }
    };

    public StackedTimeAdapterView(Context context)
    {
        super(context);
    }

    public StackedTimeAdapterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StackedTimeAdapterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(StackedTimeAdapter adapter)
    {
        _adapter = adapter;
    }

    @Override
    public StackedTimeAdapter getAdapter()
    {
        return null;
    }

    @Override
    public void setSelection(int i)
    {

    }

    @Override
    public View getSelectedView()
    {
        return null;
    }

    public void setGuideTab(IGridFragmentController guideTab)
    {
        _guideTab = guideTab;
    }

    public IGridFragmentController getGuideFragment()
    {
        return _guideTab;
    }

    /**
     * Looks the scroll view up in the fragment's view on first use and caches it; while no guide
     * tab is set it returns null and tries again on the next call.
     */
    protected GuideHorizontalView getHorizontalScroll()
    {
        if (_horizontalScroll == null)
        {
            if (_guideTab != null)
            {
                _horizontalScroll = (GuideHorizontalView)_guideTab.getFragment().getView().findViewById(R.id.StackedGuideHorizontalScroll);
            }
        }

        return _horizontalScroll;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height comes from the parent's spec through the super call; only the width is replaced.
        int height = getMeasuredHeight();

        StackedGuideController controller = _guideTab.getStackedController();

        // guess dimensions in case we haven't laid out the adapter views yet
        int width = (controller.getPixelsPerHour() * 14 * 24) / 2;

        // With 200 pixels per hour the guessed width is 200 * 14 * 24 / 2 = 33600, which
        // resolveSize caps to an AT_MOST limit or replaces with an EXACTLY size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));

        // Fires only once children exist, so the controller hears about real columns; the flag
        // keeps later passes from posting again.
        if (!_hasMadeFirstMeasure && getChildCount() > 0)
        {

            _hasMadeFirstMeasure = true;

            if (getHandler() != null)
                getHandler().post(_postMeasureRunnable);
        }
    }

    protected boolean hasMadeFirstMeasure()
    {
        return _hasMadeFirstMeasure;
    }

    protected void setHasMadeFirstMeasure(boolean hasMadeFirstMeasure)
    {
        _hasMadeFirstMeasure = hasMadeFirstMeasure;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Visible part of this view in its own coordinates, so columns are filled for what is on
        // screen rather than the whole guessed width.
        this.getLocalVisibleRect(_onLayoutRect);
        updateViews(_onLayoutRect.left, _onLayoutRect.right);
    }

    public void onClose()
    {
        _hasMadeFirstMeasure = false;
    }

    public void updateViews(int left, int right)
    {
        // Nothing is placed without data or before the view has a height, since children are
        // measured to getHeight().
        if (_adapter == null || _adapter.getCount() == 0 || getHeight() == 0)
        {
            return;
        }

        // Cursors are refreshed before trimming, so replaced or gap-filling columns also go
        // through the bounds checks that follow.
        updateCursors();

        StackedGuideController controller = _guideTab.getStackedController();

        // Each adapter position is half an hour wide
        int blockWidth = controller.getPixelsPerHour() / 2;

        // Adapter positions are based off of the visible left and right
        int startPosition = left / blockWidth;
        // With 200 pixels per hour a block is 100 px, so a visible range of 250 to 1030 gives
        // positions 2 through 10.
        int endPosition   = right / blockWidth;

        // Remove children that aren't in bounds
        removeLeft(left);
        removeRight(right);

        // Now that views have been removed, add left and right to fill the gap if necessary
        addLeft(left);
        addRight(right);

        // Without any children, create the ones covering the visible range
        if (getChildCount() == 0 && _adapter.getCount() > 0)
        {
            // Runs only when the trims removed everything or nothing existed yet; positions are
            // appended in order, so children stay sorted by position.
            for (int i = startPosition; i <= endPosition; i++)
            {
                createChild(i, -1);
            }
        }
    }

    public void onHorizontalScroll(int scrollX, int maxX, int oldX)
    {
        // scrollX and maxX become the left and right bounds given to updateViews.
        updateViews(scrollX, maxX);
        requestLayout();
    }

    /**
     * Compares each child's nested list cursor with the controller's current cursor for that
     * position and rebuilds the child in place when they differ, then closes any gap in positions
     * between neighbouring children.
     */
    public void updateCursors()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            StackedTimeTagData data = (StackedTimeTagData) child.getTag();
            int adapterPosition = data.getPosition();
            StackedShowingsAdapter nestedAdapter = (StackedShowingsAdapter) StackedTimeAdapter.getListView(child).getAdapter();
            Cursor cursor = _guideTab.getStackedController().getCursor(adapterPosition);

            if (nestedAdapter.getCursor() != cursor)
            {
                // The stale child is cached and a fresh one is created at the same index, keeping
                // the children's order.
                removeAndCacheViews(i, 1);
                createChild(adapterPosition, i);
            }

            // Fill in adapter positions missing between this child and the previous one
            if (i > 0)
            {
                int previousPosition = ((StackedTimeTagData)getChildAt(i-1).getTag()).getPosition();
                // Example: neighbours at positions 3 and 6 get 4 and 5 inserted at index i; i
                // advances with each insert, so it keeps pointing at the original child.
                while (adapterPosition - previousPosition > 1)
                {
                    createChild(previousPosition + 1, i);
                    i++;
                    previousPosition = ((StackedTimeTagData)getChildAt(i-1).getTag()).getPosition();
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private void dumpViewPositions()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            StackedTimeTagData data =  (StackedTimeTagData) getChildAt(i).getTag();
            Log.d(TAG, "dumpViewPositions " + i + " position=" + data.getPosition());
        }
    }

    /**
     * An index of -1 appends; any other index inserts there and shifts later children right. A
     * recycled view from the stack is offered to the adapter, or null when the stack is empty.
     */
    private void createChild(int adapterPosition, int index)
    {
        View child = _adapter.getView(adapterPosition, popView(), this);
        ViewGroup.LayoutParams params = child.getLayoutParams();

        if (params == null)
        {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // layoutView measures again with the column width, so this first measure only uses the
        // full view size.
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

        // addViewInLayout adds without requesting another layout, which matters because this runs
        // from onLayout.
        addViewInLayout(child, index, params);

        layoutView(child, adapterPosition);
    }

    /**
     * Adds views until the right hits right.
     */
    protected void addRight(int right)
    {
        if (getChildCount() > 0)
        {
            View rightView = getChildAt(getChildCount() - 1);
            // The last child's position comes from its tag, and columns are appended one position
            // at a time until the newest right edge reaches right or getCount() is hit.
            int position = StackedTimeAdapter.getPosition(rightView);
            while (rightView.getRight() < right)
            {
                position++;

                if (position >= _adapter.getCount())
                {
                    return;
                }

                rightView = _adapter.getView(position, popView(), _instance);
                rightView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED)
                        , MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.UNSPECIFIED));


                ViewGroup.LayoutParams params = rightView.getLayoutParams();

                if (params == null)
                {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                addViewInLayout(rightView, -1, params);

                layoutView(rightView, position);
            }
        }
    }

    /**
     * Adds views until the left hits left.
     */
    protected void addLeft(int left)
    {
        if (getChildCount() > 0)
        {
            View leftView = getChildAt(0);
            // Unlike addRight, the starting position comes from the adapter mapping the first
            // child's left pixel, not from the child's tag.
            int position = _adapter.getPosition(leftView.getLeft());

            while (leftView.getLeft() > left)
            {
                position--;
                // Stops below position 0, so the loop can end with the first child's left still
                // beyond left.
                if (position < 0 )
                {
                    return;
                }

                leftView = _adapter.getView(position,popView(), _instance);
                leftView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED)
                        , MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.UNSPECIFIED));

                ViewGroup.LayoutParams params = leftView.getLayoutParams();

                if (params == null)
                {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                // Index 0 keeps children ordered left to right by position.
                addViewInLayout(leftView, 0, params);

                layoutView(leftView, position);
            }
        }
    }

    /**
     * Removes views that lie beyond right.
     */
    protected void removeRight(int right)
    {
        if (getChildCount() > 0)
        {
            // Start with the right view and remove it if and only if its left is outside of the bounds
            View rightView = getChildAt(getChildCount() - 1);
            int i = getChildCount() - 1;
            // Example: children with lefts 0, 100, 200 and 300 and a right of 150 stop at i = 1,
            // so the two children from index 2 are removed; if every left is beyond right, i
            // reaches -1 and all are removed.
            while (rightView.getLeft() > right)
            {
                i--;
                if (i < 0)
                {
                    break;
                }
                else
                {
                    rightView = getChildAt(i);
                }
            }

            // Remove the views not needed
            if (i < getChildCount() - 1)
            {
                removeAndCacheViews(i + 1, getChildCount() - i - 1);
            }
        }
    }

    /**
     * Removes views that lie before left.
     */
    protected void removeLeft(int left)
    {
        if (getChildCount() > 0)
        {
            // Start with the left view and remove it if and only if its right is outside of the bounds
            View leftView = getChildAt(0);
            int i = 0;
            // A child is kept once its right edge reaches left; if none does, i equals the child
            // count and every child is removed.
            while (leftView.getRight() < left)
            {
                i++;
                if (i == getChildCount())
                {
                    break;
                }
                else
                {
                    leftView = getChildAt(i);
                }
            }

            // Remove the views not needed
            if (i > 0)
            {
                removeAndCacheViews(0, i);
            }
        }
    }

    /**
     * Places a column at the adapter's horizontal bounds for its position, at full height from top
     * 0. It then invalidates the column's whole subtree and this view, and posts a relayout of the
     * scroll view.
     */
    private void layoutView(View v, int position)
    {
        StackedGuideController controller = _guideTab.getStackedController();

        // Measure the view
        v.measure(MeasureSpec.makeMeasureSpec(controller.getPixelsPerHour() / 2, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

        int cellHeight = v.getMeasuredHeight();

        // The adapter decides the horizontal bounds for the position
        int left = _adapter.getLeft(position);
        int top = 0;
        int right = _adapter.getRight(position);
        int bottom = top + cellHeight;

        v.layout(left, top, right, bottom);
        v.invalidate();

        invalidate(v);
        invalidate();

        if (getHandler() != null)
            getHandler().post(_requestLayoutRunnable);
    }

    /**
     * Recurses through every descendant so nested list rows are redrawn too.
     */
    private void invalidate(View v)
    {
        v.invalidate();

        if (v instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
            {
                invalidate(vg.getChildAt(i));
            }
        }
    }

    protected void pushView(View view)
    {
        _viewStack.pushView(_viewType, view);
    }

    protected View popView()
    {
        return _viewStack.popView(_viewType);
    }

    /**
     * Each child's list state is saved and the view is pushed for reuse before
     * removeViewsInLayout, since the views can no longer be fetched by index once removed.
     */
    protected void removeAndCacheViews(int start, int count)
    {
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i + start);

            saveState(child);
            pushView(child);
        }

        removeViewsInLayout(start, count);
    }

    /**
     * Records with the controller the first visible row of the column's nested list, keyed by the
     * column's adapter position.
     */
    private void saveState(View child)
    {
        int firstPosition = StackedTimeAdapter.getFirstPosition(child);
        int adapterPosition = StackedTimeAdapter.getPosition(child);

        // Don't put a position if the list is empty
        if (StackedTimeAdapter.getListView(child).getAdapter().getCount() > 0)
        {
            _guideTab.getStackedController().putFirstVisiblePositon(adapterPosition, firstPosition);
        }
    }

    // Go through each child view and save its list view state
    public void saveState()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            saveState(child);
        }
    }

    /**
     * The swap runs now and again from a posted runnable; a failure in the posted run is logged
     * rather than thrown on the main thread. Without a handler nothing happens.
     */
    public void swapCursor(final int position, Cursor cursor)
    {
        if (getHandler() == null)
            return;

        // Swap cursor synchronously so that the views will be aware of the change immediately
        handleSwapCursor(position);

        // Handle it once more after the work already queued on the main thread has run
        getHandler().post(new Runnable()
        {
            public void run()
            {
                try
                {
                    handleSwapCursor(position);

                } catch (Exception ex)
                {
                    Log.w(TAG, "failed to swap cursor " + position, ex);
                }
            }
        });
    }

    private void handleSwapCursor(int position)
    {
        // Find the child view with this adapter position, clear its cursor and remove it

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);

            // Only the first child with a matching position is handled. Its nested adapter's
            // cursor is set to null and the child is cached; the layout requested below reruns
            // updateViews, where updateCursors, addLeft or addRight can fill the gap.
            if (StackedTimeAdapter.getPosition(child) == position)
            {
                if (LogManager.isDebug())
                {
                    Log.d(TAG, "handleSwapCursor " + i + " position=" + position);
                }

                StackedShowingsAdapter nestedAdapter = (StackedShowingsAdapter) StackedTimeAdapter.getListView(child).getAdapter();
                nestedAdapter.swapCursor(null);

                nestedAdapter.notifyDataSetChanged();

                removeAndCacheViews(i, 1);
                break;
            }
        }

        invalidate();
        requestLayout();
    }

    public void onReload()
    {
        // Pixels per hour come from the grid controller, while the start time comes from the
        // stacked controller.
        _adapter.onReload(_guideTab.getGridController().getPixelsPerHour(), _guideTab.getStackedController().getStartTime());
    }
}
