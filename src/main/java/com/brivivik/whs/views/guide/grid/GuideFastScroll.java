/*
 * A frame wrapped around the guide's vertical scroll view that hands touches and drawing to an
 * attached fast scroller. Touch interception and touch handling ask the scroller first, and
 * dispatchDraw paints it over the children. setFastScroller must be called before the first draw
 * or touch, because onInterceptTouchEvent and dispatchDraw use _fastScroller without a null check.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.VerticalScrollListener;

/**
 * GuideFastScroll is fitted around the GuideVerticalScroll widget to
 * provide fastScrolling.
 */
public class GuideFastScroll extends FrameLayout implements VerticalScrollListener {

	private GuideFastScroller _fastScroller; 
	
	float scrollY;
    private GuideVerticalScrollView _verticalScrollView = null;
	
	public GuideFastScroll(Context context ) {
		super(context);
		init();
	}
	
	public GuideFastScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	
	public GuideFastScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setFastScroller(GuideFastScroller fastScroller) {
		_fastScroller = fastScroller;
	}
	 
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
	}
	
	private void init() {
		// FrameLayout skips onDraw by default. Without this line onDraw is never called.
		setWillNotDraw(false);
	}
	
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The scroller's answer decides routing: true takes the rest of the gesture away from the
        // children and sends it to this view's onTouchEvent.
        return _fastScroller.onInterceptTouchEvent(ev);
    }
    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if( _verticalScrollView== null) {
			return;
		}		
        int viewTop = _verticalScrollView.getScrollY();

        // Passes the visible pixel span: for example, scrollY 300 and height 800 give 300 and
        // 1100.
        onVerticalScroll(viewTop, viewTop + _verticalScrollView.getHeight());

	}


	@Override	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The superclass result is ignored and every event is reported as consumed, so the
		// following events of each gesture keep coming to this view.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the child views, so the scroller appears on top.
		_fastScroller.draw(canvas);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) 
    {
        // If the fast scrolling was enabled
        if (_fastScroller != null)
        {
            // Only when the scroller declines the event does FrameLayout's default handling run.
            if(_fastScroller.onTouchEventFromScrollOverlay(ev)) 
                return true;
        }

        return super.onTouchEvent(ev);
    }

	@Override
	public void onVerticalScroll(int y, int bottom) {
	}
	
}
