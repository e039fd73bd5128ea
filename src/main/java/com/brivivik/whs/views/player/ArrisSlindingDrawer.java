/*
 * Lays the handle and content out in their open place once, then slides both by one shared offset
 * along the sliding axis through view translation, so opening and closing never trigger a new
 * layout. A press inside the handle's hit rect is claimed in onInterceptTouchEvent and followed in
 * onTouchEvent, which ends in either animateTo or settle. settle is the only place _expanded
 * changes and the only place the listeners are called. onLayout puts the children back at their
 * resting offset, but only when neither a drag nor a running animation is moving them.
 */
package com.brivivik.whs.views.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.brivivik.whs.R;

/**
 * A drawer whose handle and content slide in from the bottom (vertical) or the right
 * (horizontal). It reads the app attributes of R.styleable.ArrisSlindingDrawer: handle and content
 * name the two children; topOffset is the gap left when open, bottomOffset how far the handle
 * reaches past the edge when closed; orientation is 0 for horizontal and 1 for vertical. Dragging
 * the handle moves the drawer, and a tap on it toggles the drawer when allowSingleTap is set
 * (animated when animateOnClick is set). open and close act at once.
 */
public class ArrisSlindingDrawer extends ViewGroup {

	public interface OnDrawerOpenListener {
		public void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		public void onDrawerClosed();
	}

	/**
	 * _topOffset works on the sliding axis in both orientations: it is the top gap when vertical
	 * and the left gap when horizontal.
	 */
	private final int _handleId, _contentId, _topOffset, _bottomOffset, _touchSlop;
	private final boolean _vertical, _allowSingleTap, _animateOnClick;
	private View _handle, _content;
	private boolean _expanded, _tracking, _moved;
	// Distance of handle and content from their open place; closedOffset() when closed.
	private int _offset, _downOffset;
	private float _downPos;
	private ValueAnimator _animator;
	private OnDrawerOpenListener _onDrawerOpenListener;
	private OnDrawerCloseListener _onDrawerCloseListener;

	public ArrisSlindingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArrisSlindingDrawer);
		_handleId = a.getResourceId(R.styleable.ArrisSlindingDrawer_handle, 0);
		_contentId = a.getResourceId(R.styleable.ArrisSlindingDrawer_content, 0);
		// Any orientation value other than 1 is treated as horizontal, and a missing value gives
		// vertical.
		_vertical = a.getInt(R.styleable.ArrisSlindingDrawer_orientation, 1) == 1;
		_topOffset = a.getDimensionPixelOffset(R.styleable.ArrisSlindingDrawer_topOffset, 0);
		_bottomOffset = a.getDimensionPixelOffset(R.styleable.ArrisSlindingDrawer_bottomOffset, 0);
		_allowSingleTap = a.getBoolean(R.styleable.ArrisSlindingDrawer_allowSingleTap, true);
		_animateOnClick = a.getBoolean(R.styleable.ArrisSlindingDrawer_animateOnClick, true);
		a.recycle();
		// A resource id of 0 means the attribute was not given, and onFinishInflate could not then
		// look up the child.
		if (_handleId == 0 || _contentId == 0)
			throw new IllegalArgumentException("ArrisSlindingDrawer needs the handle and content attributes");
		// A drag must pass this distance before the drawer moves, so a little jitter during a tap
		// still counts as a tap.
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		_handle = findViewById(_handleId);
		_content = findViewById(_contentId);
		if (_handle == null || _content == null)
			throw new IllegalArgumentException("ArrisSlindingDrawer handle or content is not a child");
		// The drawer starts closed: _expanded is false, and the content stays GONE until the
		// offset drops below closedOffset().
		_content.setVisibility(View.GONE);
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		_onDrawerOpenListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		_onDrawerCloseListener = listener;
	}

	public void open() {
		// Cancels any running animation and jumps straight to the end offset. Listeners fire only
		// if the state actually changes.
		settle(true);
	}

	public void close() {
		settle(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The drawer takes the spec sizes as its own whatever their mode. The content gets exactly
		// what the handle and _topOffset leave on the sliding axis, and exactly() turns a negative
		// remainder into 0.
		int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(_handle, widthMeasureSpec, heightMeasureSpec);
		if (_vertical)
			_content.measure(exactly(width), exactly(height - _handle.getMeasuredHeight() - _topOffset));
		else
			_content.measure(exactly(width - _handle.getMeasuredWidth() - _topOffset), exactly(height));
		setMeasuredDimension(width, height);
	}

	/**
	 * Lays the children out open; the offset then moves them.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int handleWidth = _handle.getMeasuredWidth(), handleHeight = _handle.getMeasuredHeight();
		if (_vertical) {
			// The handle is centred across the sliding axis.
			int x = (r - l - handleWidth) / 2;
			_handle.layout(x, _topOffset, x + handleWidth, _topOffset + handleHeight);
			_content.layout(0, _topOffset + handleHeight, _content.getMeasuredWidth(), _topOffset + handleHeight + _content.getMeasuredHeight());
		} else {
			int y = (b - t - handleHeight) / 2;
			_handle.layout(_topOffset, y, _topOffset + handleWidth, y + handleHeight);
			_content.layout(_topOffset + handleWidth, 0, _topOffset + handleWidth + _content.getMeasuredWidth(), _content.getMeasuredHeight());
		}
		// closedOffset() depends on the current size, so the resting offset is applied again after
		// each layout. Skipping this while tracking or animating keeps a moving drawer from
		// snapping. Example, vertical: height 800, handle 60, bottomOffset 20, topOffset 40 gives
		// a closed offset of 800 − 60 + 20 − 40 = 720.
		if (!_tracking && (_animator == null || !_animator.isRunning()))
			setOffset(_expanded ? 0 : closedOffset());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Events after the DOWN are taken from the children only when that DOWN landed on the
		// handle.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN)
			return _tracking;
		Rect hit = new Rect();
		_handle.getHitRect(hit);
		_tracking = hit.contains((int) ev.getX(), (int) ev.getY());
		if (_tracking) {
			// Grabbing the handle stops the animation. Its cancel flag keeps it from settling, so
			// the drag goes on from the current offset.
			if (_animator != null)
				_animator.cancel();
			_moved = false;
			_downPos = position(ev);
			_downOffset = _offset;
		}
		return _tracking;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// onInterceptTouchEvent runs for every DOWN, so _tracking is already decided when an event
		// gets here.
		if (!_tracking)
			return false;
		// The distance is measured from the DOWN position and added to _downOffset, so each MOVE
		// sets an absolute offset instead of adding a step.
		float distance = position(ev) - _downPos;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// _moved stays true once the slop is passed, so coming back to the start still ends as
			// a drag, not a tap.
			_moved |= Math.abs(distance) > _touchSlop;
			if (_moved)
				setOffset(Math.max(0, Math.min(closedOffset(), _downOffset + (int) distance)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_tracking = false;
			if (_moved)
				animateTo(_offset < closedOffset() / 2);
			else if (_allowSingleTap && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				if (_animateOnClick)
					animateTo(!_expanded);
				else
					settle(!_expanded);
			}
			break;
		}
		return true;
	}

	private void animateTo(final boolean open) {
		// The animation starts from the current offset. Its end hands over to settle, which sets
		// the final offset and calls the listeners.
		_animator = ValueAnimator.ofInt(_offset, open ? 0 : closedOffset());
		_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Integer) animation.getAnimatedValue());
			}
		});
		_animator.addListener(new AnimatorListenerAdapter() {
			// ValueAnimator calls onAnimationEnd after onAnimationCancel as well, so this flag
			// keeps a cancelled run from settling.
			private boolean _cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				_cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!_cancelled)
					settle(open);
			}
		});
		_animator.start();
	}

	private void settle(boolean open) {
		if (_animator != null)
			_animator.cancel();
		setOffset(open ? 0 : closedOffset());
		// When the state does not change, the offset is still reset but the listeners are not
		// called again.
		if (_expanded == open)
			return;
		_expanded = open;
		if (open && _onDrawerOpenListener != null)
			_onDrawerOpenListener.onDrawerOpened();
		else if (!open && _onDrawerCloseListener != null)
			_onDrawerCloseListener.onDrawerClosed();
	}

	private void setOffset(int offset) {
		_offset = offset;
		if (_vertical) {
			_handle.setTranslationY(offset);
			_content.setTranslationY(offset);
		} else {
			_handle.setTranslationX(offset);
			_content.setTranslationX(offset);
		}
		// The content is hidden only when fully closed.
		_content.setVisibility(offset < closedOffset() ? View.VISIBLE : View.GONE);
	}

	private int closedOffset() {
		// Adding this to the open position _topOffset puts the closed handle's leading edge at
		// size − handle size + _bottomOffset, which is flush with the far edge when _bottomOffset
		// is 0. Before the first layout the sizes are 0.
		return (_vertical ? getHeight() - _handle.getHeight() : getWidth() - _handle.getWidth()) + _bottomOffset - _topOffset;
	}

	private float position(MotionEvent ev) {
		return _vertical ? ev.getY() : ev.getX();
	}

	private static int exactly(int size) {
		// A negative size, such as when the handle and offset are larger than the drawer, is
		// measured as 0.
		return MeasureSpec.makeMeasureSpec(Math.max(0, size), MeasureSpec.EXACTLY);
	}
}
