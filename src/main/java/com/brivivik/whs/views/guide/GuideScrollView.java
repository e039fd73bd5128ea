package com.brivivik.whs.views.guide;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.brivivik.whs.R;

/**
 * Vertical scroll container of the guide. On top of ScrollView it tells whether a drag is under way,
 * can end a drag whose release was consumed elsewhere, and clamps scrollTo against a content height
 * that is set before the child is re-measured (setMaxScroll).
 */
public class GuideScrollView extends ScrollView {
    private int _maxScroll = 0;
    private int _pendingScrollY = -1;
    private boolean _isBeingDragged = false;
    private float _downY;
    private final int _touchSlop;

    public GuideScrollView(Context context) {
        this(context, null);
    }

    public GuideScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollView);
        setFillViewport(a.getBoolean(R.styleable.ScrollView_fillViewport, isFillViewport()));
        a.recycle();
    }

    public boolean isBeingDragged() {
        return _isBeingDragged;
    }

    /**
     * Ends a drag whose release never reached onTouchEvent, by passing ScrollView a cancel.
     */
    public void resetDragState() {
        _isBeingDragged = false;
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * ScrollView.smoothScrollTo is final; this is the guide's clamped variant.
     */
    public void guideSmoothScrollTo(int x, int y) {
        smoothScrollTo(x, clampY(y));
    }

    /**
     * Content height to scroll over; 0 leaves the range to ScrollView.
     */
    public void setMaxScroll(int maxScroll) {
        _maxScroll = maxScroll;
    }

    private int clampY(int y) {
        return _maxScroll > 0 ? Math.max(0, Math.min(y, _maxScroll - getHeight())) : y;
    }

    @Override
    public void scrollTo(int x, int y) {
        y = clampY(y);
        // ScrollView stops at the child's current height. A target past it that max scroll allows
        // is applied again after the next layout, when the child has its new height.
        _pendingScrollY = (_maxScroll > 0 && getChildCount() > 0
                && y > getChildAt(0).getHeight() - getHeight()) ? y : -1;
        super.scrollTo(x, y);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pendingScrollY = _pendingScrollY;
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollY >= 0) {
            scrollTo(getScrollX(), pendingScrollY);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _downY = ev.getY();
        }
        // ScrollView intercepts exactly while it drags.
        _isBeingDragged = super.onInterceptTouchEvent(ev);
        return _isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Same rule as ScrollView: a move beyond the touch slop starts a drag, a release ends it.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                _isBeingDragged |= Math.abs(ev.getY() - _downY) > _touchSlop;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _isBeingDragged = false;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
