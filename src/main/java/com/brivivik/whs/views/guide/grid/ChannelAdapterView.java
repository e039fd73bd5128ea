/*
 * A vertically recycled channel list. A scroll range in pixels is turned into row positions,
 * children outside that range are pushed into a ViewStack, and missing rows are bound from the
 * CursorAdapter, using views popped from that stack. onVerticalScroll calls updateViews, which
 * trims both edges and then either extends the surviving children or rebuilds them all with
 * createChannels. Each row's top is its slot from getPositionInView times a row height read from
 * its ICursorData tag's cursor position. The measured height is the row count times the row
 * height, never less than the vertical scroll view's height. A scroll requested through
 * scrollAfterMeasure is applied from onPostMeasure once the height changes, and below API 16 it is
 * applied again from run.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.ICursorData;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.viewCache.ViewStack;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic over the CursorAdapter that binds rows. It is a Runnable so onPostMeasure can post the
 * view itself to its handler and repeat a scroll after layout.
 */
public abstract class ChannelAdapterView<T extends CursorAdapter> extends AdapterView<T> implements Runnable
{
    private static final String TAG = ChannelAdapterView.class.getSimpleName();
    /**
     * Set to true only below API 16 while a post-measure scroll is pending. While it is true,
     * onVerticalScroll ignores scrolls, and run clears it.
     */
    private boolean _isPaintDisabled;
    /**
     * Holds the offset between onPostMeasure and the posted run, so run repeats the same scroll.
     */
    private int _postMeasureScrollTo;
    protected GuideVerticalScrollView _verticalScroll;
    private GuideHorizontalView _horizontalScroll;

    /**
     * The parent width spec used by measureChild for every row. It stays 0 until
     * setWidthMeasureSpec is called.
     */
    private int _widthMeasureSpec = 0;

    /**
     * This field is private and is only assigned here, so isHidden returns false for every row and
     * all visibility checks below set VISIBLE.
     */
    private boolean _isShowHiddenChannels = true;

    /**
     * A pool of detached rows, keyed by _viewType. removeAndCacheViews fills it and popView drains
     * it.
     */
    private ViewStack _viewStack = new ViewStack();
    /**
     * The cached row height; 0 means not yet known. getChildHeight fills it once from the first
     * child and never resets it.
     */
    int _childHeight = 0;
    /**
     * A pending scroll offset, where -1 means none. onPostMeasure consumes it and resets it to -1.
     */
    protected int _scrollYAfterMeasure = -1;
    /**
     * The height seen by the last onPostMeasure call. A pending scroll only fires when the height
     * differs from this.
     */
    private int _oldHeight = -1;
    /**
     * On API 16 and later this acts as a floor for the row count in calcMeasuredHeight, so the
     * list stays at least this tall.
     */
    private int _unfilteredRowCount = 0;
    /**
     * The key used for every push to and pop from _viewStack.
     */
    private String _viewType;

    public ChannelAdapterView(Context context, String viewType)
    {
        super(context);
        _isPaintDisabled = false;
        _viewType = viewType;
    }

    public ChannelAdapterView(Context context, AttributeSet attrs, String viewType)
    {
        super(context, attrs);
        _isPaintDisabled = false;
        _viewType = viewType;
    }

    public ChannelAdapterView(Context context, AttributeSet attrs, int defStyle, String viewType)
    {
        super(context, attrs, defStyle);
        _isPaintDisabled = false;
        _viewType = viewType;
    }

    /**
     * Rows are only recomputed while painting is enabled, and a layout is requested only when
     * updateViews reports that children changed.
     */
    public void onVerticalScroll(int scrollYFrom, int scrollYTo)
    {
        if (!isPaintDisabled())
        {
            if (updateViews(scrollYFrom, scrollYTo))
            {
                requestLayout();
            }
        }
    }

    /**
     * Returns false only when there is no data and no children to drop. Every other path changes
     * children, or may change them, and returns true.
     */
    public boolean updateViews(int scrollYFrom, int scrollYTo)
    {
        // When there is no adapter, no rows or a closed cursor, the children are dropped without
        // going to _viewStack.
        if (((getAdapter() == null) || (getAdapter().isEmpty()) || (getAdapter().getCursor().isClosed())))
        {
            if (getChildCount() > 0)
            {
                removeAllViewsInLayout();
                return true;
            }
            else
            {
                return false;
            }
        }

        int numberChannels = getAdapter().getCount();

        int height = getChildHeight();

        // Integer division by the row height gives the slot. For example, with height 99, a range
        // of 250..700 gives first 2 and last 7, and with only 5 channels last is clamped to 4.
        int firstPosition = scrollYFrom / height;
        int lastPosition = scrollYTo / height;

        if (lastPosition >= numberChannels)
        {
            lastPosition = numberChannels - 1;
        }

        // Trimming runs first, so the add steps can start from the surviving edge rows. If nothing
        // survives, all rows are rebuilt through createChannels.
        removeAbove(firstPosition);
        removeBelow(lastPosition);

        if (getChildCount() > 0)
        {
            // The survivors are laid out again because their visibility or slot may have changed
            // since they were added.
            handleHidden();

            addAbove(firstPosition);

            addBelow(lastPosition);

            horizontalScrollExisting();
        }
        else
        {
            createChannels(firstPosition, lastPosition);
        }
        return true;

    }

    /**
     * Reapplies visibility to existing children and places each at row times row height. The
     * variable measuredHeight holds the child's measured height, used as the row's extent.
     */
    private void handleHidden()
    {
        View child = null;
        for (int viewIndex = 0; viewIndex < getChildCount(); viewIndex++)
        {
            child = getChildAt(viewIndex);

            int height = getChildHeight();
            int measuredHeight = child.getMeasuredHeight();

            if (isHidden(child))
            {
                child.setVisibility(GONE);
            }
            else
            {
                child.setVisibility(VISIBLE);
            }
            // The top is the cached row height times the slot, and the bottom adds the child's own
            // measured height. For example, height 99 and slot 3 give top 297.
            int newPositionInView = getPositionInView(child);
            child.layout(child.getLeft(), height * newPositionInView, child.getRight(), height * newPositionInView
                    + measuredHeight);
        }
    }

    /**
     * This only runs when the first child is a ShowingList, and then every child is cast to
     * ShowingList. Each child gets the visible horizontal range, for example scrollX 400 and width
     * 1000 give 400..1400.
     */
    private void horizontalScrollExisting()
    {
        if (getChildAt(0) instanceof ShowingList)
        {
            _horizontalScroll = getHorizontalScrollView();

            int screenLeftX = _horizontalScroll.getScrollX();
            int screenRightX = _horizontalScroll.getWidth() + screenLeftX;

            for (int viewIndex = 0; viewIndex < getChildCount(); viewIndex++)
            {
                ((ShowingList) getChildAt(viewIndex)).updateViews(screenLeftX, screenRightX);
            }
        }
    }

    /**
     * Appends rows after the last child until the slot of the newest row reaches lastPosition.
     * Here lastPositionInView holds the next cursor index and lastPositionInCursor holds the
     * newest row's slot.
     */
    private void addBelow(int lastPosition)
    {
        View lastChild = getChildAt(getChildCount() - 1);

        int lastPositionInView = getPosition(lastChild);

        // If the last child is already the final adapter row, there is nothing below it to add.
        if (lastPositionInView == getAdapter().getCount() - 1)
        {
            return;
        }
        else
        {
            lastPositionInView++;
        }

        int lastPositionInCursor = getPositionInView(lastChild);
        View view = null;
        boolean hiddenLast = isHidden(lastChild);
        // hiddenLast forces at least one pass when the current last child is hidden, so a hidden
        // edge row gets a visible row after it.
        while ((lastPositionInCursor < lastPosition || hiddenLast)
                && lastPositionInView < getAdapter().getCount())
        {
            // The inner loop keeps adding rows while the one just added is hidden, so hidden rows
            // do not use up the pass.
            do
            {
                view = getAdapter().getView(lastPositionInView, popView(), this);
                ViewGroup.LayoutParams params = view.getLayoutParams();

                if (params == null)
                {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                }

                measureChild(view, params);
                // Appended at the end, so child order keeps following cursor order.
                addViewInLayout(view, -1, params);
                int top = view.getMeasuredHeight() * getPositionInView(view);
                int height = view.getMeasuredHeight();

                if (isHidden(view))
                {
                    view.setVisibility(GONE);
                }
                else
                {
                    view.setVisibility(VISIBLE);
                }
                view.layout(0, top, view.getMeasuredWidth(), top + height);
                lastPositionInCursor = getPositionInView(view);
                lastPositionInView++;
                // Recycled views may hold stale drawing and layout, so they are redrawn and marked
                // for layout.
                view.invalidate();
                view.forceLayout();
            }
            while (lastPositionInView < getAdapter().getCount() && isHidden(view));
            hiddenLast = false;
        }
    }

    /**
     * Walks backward from the cursor index before the first child, inserting each row at index 0,
     * until the first child's slot is no longer above firstPosition. Each row is measured before
     * it is added.
     */
    private void addAbove(int firstPosition)
    {
        View firstChild = getChildAt(0);
        int lastPositionInView = getPosition(firstChild);
        int firstPositionInCursor = getPositionInView(firstChild);
        lastPositionInView--;

        View view = null;
        while (firstPositionInCursor > firstPosition)
        {
            view = getAdapter().getView(lastPositionInView, popView(), this);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null)
            {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            measureChild(view, params);

            int height = view.getMeasuredHeight();

            if (isHidden(view))
            {
                view.setVisibility(GONE);
            }
            else
            {
                view.setVisibility(VISIBLE);
            }

            addViewInLayout(view, 0, params);

            view.layout(0, view.getMeasuredHeight() * getPositionInView(view), view.getMeasuredWidth(),
                    view.getMeasuredHeight() * getPositionInView(view) + height);

            firstPositionInCursor = getPositionInView(view);
            lastPositionInView--;
        }
    }

    /**
     * Trailing children whose cursor position is at or past the adapter count are recycled first,
     * which covers a cursor that shrank.
     */
    private void removeBelow(int lastPosition)
    {

        if (getChildCount() > 0)
        {
            int lastViewInCursor = 0;

            View lastChild = getChildAt(getChildCount() - 1);

            while (getChildCount() > 0 && getPosition(lastChild) >= getAdapter().getCount())
            {
                removeAndCacheViews(getChildCount() - 1, 1);
                lastChild = getChildAt(getChildCount() - 1);
            }

            if (getChildCount() == 0)
            {
                return;
            }

            lastViewInCursor = getPositionInView(lastChild);
            // An initial estimate of how many rows to remove. For example, last slot 10 with
            // lastPosition 7 gives 2, and the walk below widens it while the child at that
            // distance from the end still lies past lastPosition.
            int numberToRemove = lastViewInCursor - lastPosition - 1;

            if (numberToRemove > 0)
            {
                // The count is capped at the number of children, so removeAndCacheViews never gets
                // a range past the end.
                if (numberToRemove > getChildCount())
                {
                    numberToRemove = getChildCount();
                }
                else
                {
                    View tmp = getChildAt(getChildCount() - numberToRemove);
                    int tmpLocation = getPositionInView(tmp);
                    while (tmpLocation > lastPosition && numberToRemove < getChildCount())
                    {
                        numberToRemove++;
                        if (numberToRemove < getChildCount())
                        {
                            tmp = getChildAt(getChildCount() - numberToRemove);
                            tmpLocation = getPositionInView(tmp);
                        }
                    }
                }

                removeAndCacheViews(getChildCount() - numberToRemove, numberToRemove);
            }
        }
    }

    /**
     * Recycles leading children whose slots lie above firstPosition.
     */
    private void removeAbove(int firstPosition)
    {
        if (getChildCount() > 0)
        {
            View child = getChildAt(0);
            int firstPositionInCursor = getPositionInView(child);
            // The estimated number of children above the range. For example, a first slot of 2
            // with firstPosition 5 gives 3. A value of 0 or less means nothing is above the range.
            int firstViewInCursor = firstPosition - firstPositionInCursor;

            if (firstViewInCursor <= 0)
            {
                return;
            }

            // The index grows while the child at it is still above firstPosition. Once it reaches
            // the child count it goes one past, and the clamp below turns that into "remove all".
            while (firstViewInCursor <= getChildCount() && (firstViewInCursor >= getChildCount()
                    || getPositionInView(getChildAt(firstViewInCursor)) < firstPosition))
            {
                firstViewInCursor++;
            }

            if (firstViewInCursor > 0)
            {
                removeAndCacheViews(0, firstViewInCursor > getChildCount() ? getChildCount() : firstViewInCursor);
            }
        }
    }

    /**
     * For example, 450 pixels with row height 99 gives row 4. Inputs of zero or less give 0.
     */
    public int pixelsToPosition(int heightPixels)
    {
        if (heightPixels <= 0)
        {
            return 0;
        }

        int childHeight = getChildHeight();
        if (childHeight > 0)
        {
            return (heightPixels / childHeight);
        }

        return 0;
    }

    /**
     * The first child's height is cached on first use. While it is unknown, a fixed 99 is returned
     * without caching, so the lookup is retried later.
     */
    protected int getChildHeight()
    {
        if (_childHeight != 0)
        {
            return _childHeight;
        }

        if (getChildCount() > 0)
        {
            _childHeight = getChildAt(0).getHeight();
        }
        return (_childHeight == 0) ? 99 : _childHeight;
    }

    /**
     * Returns the raw cursor position. The tag must implement ICursorData, or the cast throws.
     */
    protected int getPosition(View channelView)
    {
        ICursorData tag = (ICursorData) channelView.getTag();
        return tag.getCursorPosition();
    }

    /**
     * Goes through the int overload, so subclasses that override it change every slot calculation
     * here.
     */
    protected int getPositionInView(View channelView)
    {
        ICursorData myListItem = (ICursorData) channelView.getTag();
        return getPositionInView(myListItem.getCursorPosition());
    }
    
    /**
     * Scans only attached children and returns null when the channel is not on screen. Every tag
     * must implement IStationBase.
     */
    public View findViewWithChannelID(int channelID)
    {
        View view = null;
        for (int index = 0; index < getChildCount(); index++)
        {
            view = getChildAt(index);
            IStationBase tag = (IStationBase) view.getTag();
            if (tag.getStationChannelId() == channelID)
            {
                return view;
            }
        }
        return null;
    }

    protected boolean isHidden(View channelView)
    {
        if (_isShowHiddenChannels)
        {
            return false;
        }
        ICursorData myListItem = (ICursorData) channelView.getTag();
        if (myListItem.isUserHidden())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isPaintDisabled()
    {
        return _isPaintDisabled;
    }

    /**
     * Children startIndex through startIndex+count-1 are pushed to
     * the cache. Pushing happens before removal because getChildAt needs them still attached.
     */
    public void removeAndCacheViews(int startIndex, int count)
    {
        for (int runner = 0; runner < count; runner++)
        {
            pushView(getChildAt(runner + startIndex));
        }
        removeViewsInLayout(startIndex, count);
    }

    /**
     * Unlike clearAndCacheViews, this drops children without pushing them to _viewStack.
     */
    public void clearViews()
    {
        removeViewsInLayout(0, getChildCount());
    }

    public void clearAndCacheViews()
    {
        removeAndCacheViews(0, getChildCount());
    }

    protected void pushView(View view)
    {
        _viewStack.pushView(_viewType, view);
    }

    /**
     * A recycled view is marked for layout so it is measured again. When the pool is empty this
     * returns null, and CursorAdapter.getView then creates a new view.
     */
    protected View popView()
    {
        View view = _viewStack.popView(_viewType);
        if (null != view)
        {
            view.forceLayout();
        }
        return view;
    }

    /**
     * The width comes from the parent spec with no padding. The height is EXACTLY when the params
     * give a positive pixel height, for example 120; WRAP_CONTENT and MATCH_PARENT are negative
     * and fall to UNSPECIFIED.
     */
    protected void measureChild(View child, ViewGroup.LayoutParams params)
    {
        int childWidthSpec = getChildMeasureSpec(_widthMeasureSpec, 0, params.width);
        int childheightSpec;
        if (params.height > 0)
        {
            childheightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        }
        else
        {
            childheightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childheightSpec);
    }

    /**
     * ID counts the rows added. The check runs after each row is created, so with first 2, last 4
     * and enough rows, rows 2, 3, 4 and 5 are created. The loop also stops at the final adapter
     * row, or when createChannel returns null because the adapter is empty.
     */
    protected void createChannels(int firstPositionToShow, int lastPositionToShow)
    {
        int ID = 0;
        View view = null;

        do
        {
            view = createChannel(firstPositionToShow, ID);
            if (view != null)
            {
                ID++;
            }
            else
            {
                break;
            }
        }
        while ((getPositionInView(view) <= lastPositionToShow) && view != null
                && getPosition(view) < getAdapter().getCount() - 1);
    }

    /**
     * The requested cursor index is first plus id, clamped to the final row. It is then stepped
     * back while the bound row's slot lies past that target, which only happens when
     * getPositionInView is overridden.
     */
    protected View createChannel(int firstPositionToShow, int id)
    {
        View view = null;
        if (getAdapter().getCount() > 0)
        {
            int lastPositionInView = 0;
            if (firstPositionToShow + id >= getAdapter().getCount())
            {
                lastPositionInView = getAdapter().getCount() - 1;
            }
            else
            {
                lastPositionInView = firstPositionToShow + id;
            }

            view = getAdapter().getView(lastPositionInView, popView(), this);

            while (getPositionInView(view) > firstPositionToShow + id)
            {
                lastPositionInView--;

                view = getAdapter().getView(lastPositionInView, popView(), this);
            }

            ViewGroup.LayoutParams params = view.getLayoutParams();

            if (params == null)
            {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }

            measureChild(view, params);
            int height = view.getMeasuredHeight();

            if (isHidden(view))
            {
                view.setVisibility(GONE);
            }
            else
            {
                view.setVisibility(VISIBLE);
            }

            // Insert at the requested index while it exists, otherwise append
            addViewInLayout(view, (getChildCount() > 0 && id < getChildCount()) ? id : -1, params);
            // The top is the row's own measured height times its slot, matching the placement used
            // by addBelow and addAbove.
            int top = view.getMeasuredHeight() * getPositionInView(view);

            view.layout(0, top, view.getMeasuredWidth(), top + height);
            view.invalidate();
        }
        return view;
    }

    /**
     * Finds the child with the same cursor position as channelToReplace, recycles it and binds a
     * new row at the same child index. The new row's bounds use the replaced view's measured
     * height. Returns null and requests no layout when no child matches.
     */
    protected View replaceChannel(int index, View channelToReplace)
    {
        View newChannel = null;

        boolean requestLayout = false;

        int position = getPosition(channelToReplace);
        for (int viewIndex = 0; viewIndex < getChildCount(); viewIndex++)
        {
            if (getPosition(getChildAt(viewIndex)) == position)
            {
                removeAndCacheViews(viewIndex, 1);
                newChannel = getAdapter().getView(position, popView(), this);
                ViewGroup.LayoutParams params = newChannel.getLayoutParams();

                if (params == null)
                {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                }

                if (isHidden(newChannel))
                {
                    newChannel.setVisibility(GONE);
                }
                else
                {
                    newChannel.setVisibility(VISIBLE);
                }
                addViewInLayout(newChannel, viewIndex, params);

                measureChild(newChannel, params);

                int newPositionInView = getPositionInView(newChannel);
                int channeHeight = channelToReplace.getMeasuredHeight();
                newChannel.layout(0, newPositionInView * channeHeight, newChannel.getMeasuredWidth(),
                        (newPositionInView * channeHeight) + channeHeight);

                requestLayout = true;
                break;
            }
        }
        if (requestLayout)
        {
            requestLayout();
        }
        return newChannel;
    }

    /**
     * Must be set before rows are measured, otherwise measureChild uses a spec of 0.
     */
    protected void setWidthMeasureSpec(int widthMeasureSpec)
    {
        _widthMeasureSpec = widthMeasureSpec;
    }

    public boolean isShowHiddenChannels()
    {
        return _isShowHiddenChannels;
    }

    public void setShowHiddenChannels(boolean showHiddenChannels)
    {
    }

    /**
     * Expects a child to be attached whenever the adapter has rows, because it reads the first
     * child's slot.
     */
    public int calcFirstViewPosition()
    {
        if (getAdapter().getCount() == 0)
        {
            return 0;
        }

        return getPositionInView(getChildAt(0));
    }

    /**
     * Every slot calculation in this class goes through here. In this class it is the identity, so
     * a row's slot equals its cursor index.
     */
    public int getPositionInView(int positionInCursor)
    {
        return positionInCursor;
    }

    public Cursor swapCursor(Cursor cursor, ArrayList<Integer> columnIndexes)
    {
        return getAdapter().swapCursor(cursor);
    }

    public View findView(int channelID)
    {
        View view = null;
        for (int index = 0; index < getChildCount(); index++)
        {
            view = getChildAt(index);
            IStationBase tag = (IStationBase) view.getTag();
            if (tag.getStationChannelId() == channelID)
            {
                return view;
            }
        }
        return null;
    }

    /**
     * Changes only the tag of an attached view, which must be a StationChannel. It does not lay
     * anything out again.
     */
    public void setHidden(int channelID, boolean isHidden)
    {
        View view = findView(channelID);
        if (view != null)
        {
            StationChannel tag = (StationChannel) view.getTag();
            tag.setHidden(isHidden);
        }
    }

    /**
     * Like setHidden, this only touches a currently attached row, and it does nothing when the
     * channel is not on screen.
     */
    public void setFavorite(int channelID, boolean isFavorite)
    {
        View view = findView(channelID);
        if (view != null)
        {
            IStationBase tag = (IStationBase) view.getTag();
            tag.setFavorite(isFavorite);
        }
    }

    /**
     * The height is row height times row count, with the count raised to _unfilteredRowCount on
     * API 16 and later. It is never below the scroll view's height: 99 × 20 = 1980 becomes 2200 if
     * the scroll view is 2200 tall, and no rows gives just the scroll view's height.
     */
    protected int calcMeasuredHeight(int widthMeasureSpec, int heightMeasureSpec, int sizeMeasuredWithPadding)
    {

        _verticalScroll = getVerticalScrollView();

        int size = 0;
        if (getAdapter() != null)
        {
            size = getAdapter().getCount();
        }

        if (Build.VERSION.SDK_INT >= 16)
        {
            if (size < _unfilteredRowCount)
            {
                size = _unfilteredRowCount;
            }
        }

        int measuredHeight = 0;

        if (size > 0)
        {
            measuredHeight = getChildHeight() * size;

            if ((measuredHeight < _verticalScroll.getHeight()))
                measuredHeight = _verticalScroll.getHeight();
        }
        else
        {
            measuredHeight = _verticalScroll.getHeight();
        }

        return measuredHeight;
    }

    /**
     * Uses only the adapter count with no unfiltered floor, so it can be smaller than the height
     * from calcMeasuredHeight.
     */
    public int getMaxScroll()
    {
        return (getChildHeight() * getAdapter().getCount());

    }

    public void setUnfilteredRowCount(int rowCount)
    {
        Log.d(TAG, "setUnfilteredRowCount " + rowCount);
        _unfilteredRowCount = rowCount;
    }

    public int getVisibleCount()
    {
        return getAdapter().getCount();
    }

    protected int getSumHidden(View view)
    {
        return 0;
    }

    /**
     * Looked up by id from the root view and cached once found. A null result is not cached, so
     * the lookup is retried on the next call.
     */
    public GuideVerticalScrollView getVerticalScrollView()
    {
        if (_verticalScroll == null)
        {
            _verticalScroll = (GuideVerticalScrollView) getRootView().findViewById(R.id.GuideVerticalScroll);
        }
        return _verticalScroll;
    }

    public GuideHorizontalView getHorizontalScrollView()
    {
        if (_horizontalScroll == null)
        {
            _horizontalScroll = (GuideHorizontalView) getRootView().findViewById(R.id.GuideHorizontalScroll);
        }
        return _horizontalScroll;
    }

    /**
     * Only logs in debug builds. Every child tag must be a StationChannel.
     */
    public void dumpChildren()
    {
        if (!LogManager.isDebug())
        {
            return;
        }
        for (int viewIndex = 0; viewIndex < getChildCount(); viewIndex++)
        {
            View child = getChildAt(viewIndex);
            StationChannel tag = (StationChannel) child.getTag();
            Log.d(TAG, "dumpChildren viewIndex=" + viewIndex + " cursorPosition=" + tag.getCursorPosition()
                    + " viewPosition=" + getPositionInView(tag.getCursorPosition()) + " majorChannel="
                    + tag.getMajorChannelNumber());
        }
    }

    public String getViewType()
    {
        return _viewType;
    }

    /**
     * Lists the ids of the attached children in child order, including rows set GONE. The list can
     * be passed to calcScrollY.
     */
    public List<Integer> getVisibleIDs()
    {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int viewIndex = 0; viewIndex < getChildCount(); viewIndex++)
        {
            View child = getChildAt(viewIndex);
            StationChannel tag = (StationChannel) child.getTag();
            ids.add(tag.getStationChannelId());
        }

        return ids;
    }

    /**
     * Walks the cursor from the top and returns the offset of the first row whose "sc_id" value is
     * in ids. For example, a match at index 6 with height 99 gives 594. This moves the adapter's
     * shared cursor position.
     */
    public int calcScrollY(List<Integer> ids)
    {
        Cursor cursor = getAdapter().getCursor();
        if (cursor == null)
        {
            return 0;
        }
        if (cursor.getCount() == 0)
        {
            return 0;
        }

        int height = getChildHeight();
        int columnIndex = cursor.getColumnIndex("sc_id");
        for (int index = 0; index < cursor.getCount(); index++)
        {
            cursor.moveToPosition(index);
            int id = cursor.getInt(columnIndex);
            if (ids.contains(id))
            {
                return height * getPositionInView(index);
            }
        }
        return 0;
    }

    /**
     * Only records the offset; onPostMeasure applies it after a later measure.
     */
    public void scrollAfterMeasure(int scrollY)
    {
        _scrollYAfterMeasure = scrollY;

    }

    /**
     * A pending scroll is applied once, only when the height changed since the last call and
     * exceeds the pending offset. -1 means nothing is pending.
     */
    protected void onPostMeasure(int width, int height)
    {
        if ((_scrollYAfterMeasure != -1) && (height > _scrollYAfterMeasure) && (_oldHeight != height))
        {
            _postMeasureScrollTo = _scrollYAfterMeasure;
            _scrollYAfterMeasure = -1;

            // Below API 16 painting stays paused until the posted scroll in run()
            if (Build.VERSION.SDK_INT < 16)
            {
                _isPaintDisabled = true;
            }

            // The scroll is applied at once on every API level. Below API 16 it is repeated from
            // run after the posted delay.
            getVerticalScrollView().scrollTo(0, _postMeasureScrollTo);

            if (Build.VERSION.SDK_INT < 16 && getHandler() != null)
            {
                getHandler().post(this);
            }
        }

        // Recorded on every call, including calls that apply nothing, so a later pending scroll
        // waits for the next height change.
        _oldHeight = height;

    }

    @Override
    public void run()
    {
        _isPaintDisabled = false;

        getVerticalScrollView().scrollTo(0, _postMeasureScrollTo);
    }
}
