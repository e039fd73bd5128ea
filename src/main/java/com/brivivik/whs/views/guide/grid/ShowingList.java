/*
 * Lays out one channel's showings as a horizontal row, placing each child by start time and sizing
 * it by duration at _pixelsPerHour. Only showings that cross the visible range are kept as
 * children. updateViews, called from onLayout with the locally visible rect and from
 * onHorizontalScroll with the scroll window, removes children outside the range and adds
 * neighbours inside it. An empty row is filled through a binary search. Removed views go into a
 * ProgramViewStack, and obtainView hands them back to the adapter as convert views.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.views.guide.viewCache.ProgramViewStack;

/**
 * Takes a list of showings, inflates views using the same layout and puts them in a horizontal CustomLayout
 */
public class ShowingList extends AdapterView<ShowingListCursorAdapter>
{
    // region Constants

    static final String TAG = "ShowingList";

    // endregion

    // region Members

    private ShowingListCursorAdapter _adapter; // List Adapter
    /**
     * Reused on every layout pass for the visible rect instead of allocating a new Rect.
     */
    private Rect _onLayoutRect = new Rect();

    private int _position = -1; // Tag's position in _adapter
    private int _pixelsPerHour = 0;

    private ProgramViewStack _viewStack = new ProgramViewStack();

    // endregion

    // region Constructors

    public ShowingList( Context context )
    {
        super( context );
        init( context );
    }

    public ShowingList( Context context , AttributeSet attrs )
    {
        super( context , attrs );
        init( context );
    }

    public ShowingList( Context context , AttributeSet attrs , int defStyle )
    {
        super( context , attrs , defStyle );
        init( context );
    }

    // endregion

    // region Init
    private void init(Context context)
    {
       _pixelsPerHour = MoxiDefaults.defaults().getGuideGridPixelsPerHour();
    }
    // endregion
    
    // region Events

    @Override
    protected void onLayout( boolean changed , int l , int t , int r , int b )
    {
        super.onLayout( changed , l , t , r , b );

        // When this row's bounds change, every child is marked to lay out again on the next pass.
        if ( changed )
        {
            int childCount = getChildCount();
            for ( int i = 0; i < childCount; ++i )
            {
                View view = getChildAt( i );
                view.forceLayout();
            }
        }

        getLocalVisibleRect( _onLayoutRect ); // Do things in pixels
        updateViews( _onLayoutRect.left , _onLayoutRect.right );
    }

    public void onHorizontalScroll( int left , int right , int oldX )
    {
        // Redraws only when updateViews reports that children were added or removed.
        if ( updateViews( left , right ) )
        {
            invalidate();
        }
    }

    public boolean updateViews( int left , int right )
    {
        // Returns true when the set of children changed. With no adapter or no rows, every child
        // is recycled; a negative left edge changes nothing.
        if ( _adapter == null || _adapter.getCount() == 0 )
        {
            if ( getChildCount() > 0 )
            {
                removeAndCacheAllViews();
                return true;
            }

            return false;
        }

        if ( left < 0 )
        {
            return false;
        }

        int firstPosition;
        boolean changed = false;

        // Clear left
        if ( getChildCount() > 0 )
        {
            int count = 0;
            ShowingView view = (ShowingView) getChildAt( 0 );
            
            // Counts leading children that end before the left edge; the count can reach the child
            // count, so every child may be removed.
            while ( view.getRight() < left )
            {
                count++;
                if ( count == getChildCount() )
                    break;

                view = (ShowingView) getChildAt( count );
            }

            if ( count > 0 )
            {
                removeAndCacheViews( 0 , count );
                changed = true;
            }
        }

        // Clear Right
        if ( getChildCount() > 0 )
        {
            int count = getChildCount() - 1;

            ShowingView view = (ShowingView) getChildAt( count );
            // Walks back from the last child while children start past the right edge; count ends
            // at the last child to keep.
            while ( view.getLeft() > right && count-- > 0 )
            {
                view = (ShowingView) getChildAt( count );
            }

            if ( count < getChildCount() - 1 )
            {
                removeAndCacheViews( count + 1 , getChildCount() - count - 1 );
                changed = true;
            }
        }

        if ( getChildCount() > 0 )
        {
            ShowingView view = (ShowingView) getChildAt( 0 );

            firstPosition = view.getPosition();

            // Prepends earlier showings while the first child still starts right of the left edge;
            // the loop stops below position 0, and a null view just skips that position.
            while ( view.getLeft() > left )
            {
                firstPosition--;
                if ( firstPosition < 0 )
                    break;

                ShowingView earlier = obtainView( firstPosition );
                if ( earlier != null )
                {
                    view = earlier;
                    addShowing( view , true );
                    changed = true;
                }
            }
        }

        if ( getChildCount() > 0 )
        {
            ShowingView view = (ShowingView) getChildAt( getChildCount() - 1 );

            firstPosition = view.getPosition();

            // Appends later showings until the last child reaches the right edge or the adapter
            // runs out.
            while ( view.getRight() < right )
            {
                firstPosition++;
                if ( firstPosition >= _adapter.getCount() )
                    break;

                ShowingView later = obtainView( firstPosition );
                if ( later != null )
                {
                    view = later;
                    addShowing( view , false );
                    changed = true;
                }
            }
        }
        else if ( _adapter.getCount() > 0 )
        {
            // For an empty row, the last showing is probed first: if it ends at or before the left
            // edge, nothing in the row can be visible. The probe view is returned to the stack
            // afterwards.
            ShowingView view = obtainView( _adapter.getCount() - 1 );

            if ( view != null )
            {
                if ( view.getRight() > left )
                {
                    // The search starts at the middle position. Showings from the found one onward
                    // are added until one starts at or past the right edge, and any still left of
                    // the edge are recycled at once.
                    firstPosition = _adapter.getCount() / 2;
                    int leftFirstPosition = findLeftPosition( left , right , firstPosition , 0 ,
                                                              _adapter.getCount() - 1 );
                    for ( int ii = leftFirstPosition; ii < _adapter.getCount(); ++ii )
                    {
                        ShowingView program = obtainView( ii );
                        if ( program != null )
                        {
                            if ( program.getRight() > left )
                            {
                                if ( program.getLeft() < right )
                                {
                                    addShowing( program , false );
                                    changed = true;
                                }
                                else
                                {
                                    // Over the right edge
                                    pushView( program );
                                    break;
                                }
                            }
                            else
                            {
                                // Over the left edge
                                pushView( program );
                            }
                        }
                    }
                }

                pushView( view );
            }
        }

        for ( int ii = 0; ii < getChildCount(); ++ii )
        {
            ShowingView program = ( (ShowingView) getChildAt( ii ) );
            // Only the first child, the one at the left edge, is given that edge; all later
            // children are reset on every pass.
            if ( ii == 0 )
            {
                program.keepContentOnScreen( left );
            }
            else
            {
                program.resetContentPosition();
            }
        }

        return changed;
    }

    // Binary search for the first showing visible at the left edge
    private int findLeftPosition( int left , int right , int index , int min , int max )
    {
        // Recursive binary search over positions min to max for the showing that spans left, using
        // the adapter's pixel bounds. For min 0, max 9 and index 4: if showing 4 ends before left,
        // it searches 5 to 9 from (9 - 5) / 2 + 5 = 7. If it starts after left, it searches 0 to 3
        // from 1.
        if ( left == 0 )
            return 0;

        if ( index == min )
            return min;

        if ( index == max )
            return min;

        int startX = _adapter.calculateProgramLeft( index , _pixelsPerHour );
        int endX = _adapter.calculateProgramRight( index , _pixelsPerHour );

        if ( endX < left )
        {
            int center = ( ( max - ( index + 1 ) ) / 2 ) + ( index + 1 );
            index = findLeftPosition( left , right , center , index + 1 , max );
        }
        else if ( startX > left )
        {
            int center = ( ( ( index - 1 ) - min ) / 2 ) + min;
            index = findLeftPosition( left , right , center , min , index - 1 );
        }

        return index;
    }

    private void setLayoutParams( ShowingView program )
    {
        // Width is the duration in whole seconds scaled to pixels: 30 minutes is 1800 s, which at
        // 300 pixels per hour gives 150. The params are set again only when the width changes.
        long duration = ( (IShowing) program.getTag() ).getDuration();

        ViewGroup.LayoutParams lp = program.getLayoutParams();

        int width = (int) ( duration / 1000 ) * _pixelsPerHour / 3600;

        if ( width != lp.width )
        {
            lp.width = width;
            program.setLayoutParams( lp );
        }
    }

    private ShowingView obtainView( int position )
    {
        ShowingView view;

        // A recycled view, or null when the stack is empty, is passed as the convert view. Any
        // adapter exception is logged and becomes null, which every caller skips.
        try
        {
            view = (ShowingView) _adapter.getView( position , popView() , this );
        }
        catch ( Exception e )
        {
            Log.w( TAG , "Exception in obtainView.  Cursor probably went out of window when the cursor is closed." ,
                   e );
            return null;
        }

        setLayoutParams( view );

        view.setPosition( position );
        view.measure( MeasureSpec.makeMeasureSpec( getWidth() , MeasureSpec.UNSPECIFIED ) ,
                      MeasureSpec.makeMeasureSpec( getHeight() , MeasureSpec.EXACTLY ) );

        // At 300 pixels per hour, a start of 5400000 ms gives left 450, and a 1800 s duration adds
        // 150, for a right edge of 600.
        int left = (int) ( view.getStart() / 1000 );
        left = _pixelsPerHour * left / 3600;
        int right = _pixelsPerHour * (int) ( view.getDuration() / 1000 ) / 3600 + left;
        // A negative start is clamped to 0. The right edge stays at the showing's real end.
        if ( left < 0 )
            left = 0;

        view.layout( left , 0 ,
                     right , view.getMeasuredHeight() );

        return view;
    }

    private void addShowing( ShowingView program , boolean firstChild )
    {
        ViewGroup.LayoutParams lp = program.getLayoutParams();

        if ( lp == null )
        {
            lp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT ,
                                             ViewGroup.LayoutParams.WRAP_CONTENT );
        }

        // The view is measured at the width it was laid out with in obtainView. It is then
        // attached with addViewInLayout, which is meant for adding children during layout; index 0
        // prepends and -1 appends.
        program.measure( MeasureSpec.makeMeasureSpec( program.getRight() - program.getLeft() , MeasureSpec.EXACTLY ) ,
                         MeasureSpec.makeMeasureSpec( getHeight() , MeasureSpec.EXACTLY ) );
        addViewInLayout( program , firstChild ? 0 : -1 , lp , false );
        program.layout( program.getLeft() , program.getTop() , program.getRight() , program.getBottom() );
    }
    // endregion

    // region Support Methods

    public void setPosition( int position )
    {
        _position = position;
    }

    public int getPosition()
    {
        return _position;
    }

    @Override
    public ShowingListCursorAdapter getAdapter()
    {
        return _adapter;
    }

    /**
     * Selection is not supported by this row: setSelection does nothing and getSelectedView
     * returns null.
     */
    @Override
    public void setSelection( int index )
    {
    }

    @Override
    public View getSelectedView()
    {
        return null;
    }

    @Override
    public void setAdapter( ShowingListCursorAdapter adapter )
    {
        // Setting the same adapter again does not trigger a new layout.
        if ( _adapter != adapter )
        {
            _adapter = adapter;
            requestLayout();
        }
    }

    private void removeAndCacheViews( int index , int count )
    {
        // Each view is pushed to the stack before the whole range is detached in one
        // removeViewsInLayout call.
        int end = ( index + count );
        for ( int ii = index; ii < end; ++ii )
        {
            pushView( (ShowingView) getChildAt( ii ) );
        }
        removeViewsInLayout( index , count );
    }

    public void removeAndCacheAllViews()
    {
        removeAndCacheViews( 0 , getChildCount() );
    }

    private void pushView( ShowingView view )
    {
        _viewStack.pushView( view );
    }

    private ShowingView popView()
    {
        // A reused view has its content position reset and is invalidated before the adapter
        // rebinds it; null means the stack is empty.
        ShowingView view = (ShowingView) _viewStack.popView();
        if ( view != null )
        {
            view.resetContentPosition();
            view.invalidate();
        }

        return view;
    }

    // endregion
}
