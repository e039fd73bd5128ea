/*
 * Lays out channel rows, each a ShowingList bound by ChannelListCursorAdapter, in one tall view
 * that is scrolled by separate vertical and horizontal scroll views found by id in the root view.
 * createChannel(int) runs when a channel's showings are available: it rebinds the channel's
 * existing row, or creates a row if the channel falls inside the viewport. Row positions come from
 * dividing scroll offsets by the row height. An optional GuideFastScroller is fed from onScroll
 * and drawn over the rows. setFragment and setAdapter must be called before measuring, because
 * onMeasure reads _guideTab and getChildHeight reads _adapter.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Vertical list of channel rows, each row being a {@link ShowingList}.
 */
public class ChannelList extends ChannelAdapterView<ChannelListCursorAdapter> {

	static final String TAG = "ChannelList";

	private ChannelListCursorAdapter _adapter;
	private IGridFragmentController _guideTab;
	private Rect _onLayoutRect = new Rect();
	private View _scrollOverlay;
	private GuideHorizontalView _horizontalScroll = null;
	private GuideFastScroller _fastScroller = null;

	/**
	 * Field is not read or written anywhere in this class.
	 */
	HashSet<Integer> _loaderIDSet = new HashSet<Integer>();

	public ChannelList(Context context) {
		super(context, "ChannelList");

		init();
	}

	public ChannelList(Context context, AttributeSet attrs) {
		super(context, attrs, "ChannelList");

		init();
	}

	public ChannelList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, "ChannelList");

		init();
	}

	private void init() {
		Log.i(TAG, "init");
		setWillNotDraw(false);
	}

	public GuideFastScroller getFastScroller() {
		return _fastScroller;
	}

	@Override
	public ChannelListCursorAdapter getAdapter() {
		return _adapter;
	}

	@Override
	public void setAdapter(ChannelListCursorAdapter adapter) {
		_adapter = adapter;

		requestLayout();
	}


	
	@Override
	public void setSelection(int position) {
		
		// With 80 px rows, position 10 gives top 800. If getMaxScroll() is 4000 and the vertical
		// scroll view is 600 px tall, any top above 3400 is clamped to 3400.
		int top = position * getChildHeight();
		
		int topPadding = _guideTab.getGuideView().getVerticalScroll().getHeight();
		
		if(top > (getMaxScroll() - topPadding)) top = getMaxScroll() - topPadding;

		// Both scroll views are moved to the same offset so the synced view stays level with the
		// rows.
		_verticalScroll.scrollTo(0, top);
		_verticalScroll.getSyncVerticalScrollView().scrollTo(0,top);
	}

	public int getSelection() {
		// Integer division gives the index of the row at the top edge: scrollY 850 with 80 px rows
		// gives 10.
		return _verticalScroll.getScrollY() / getChildHeight();
	}

	/**
	 * The cursor position comes from the grid controller's cursor cache, keyed by station channel
	 * id; a negative position means the channel is unknown there.
	 */
	public void createChannel(int stationChannelId) {

		if (_adapter.getCursor() == null) {
			Log.w(TAG, "createChannel Adapter cursor is null");
			return;
		}

		if (_adapter.getCursor().getCount() == 0) {
			// no point trying to find a child view if the list has no
			// items/channels
			return;
		}

		// Try to find existing child view with this stationChannelId
		View child = findViewWithChannelID(stationChannelId);

		// cursor position for this stationChannelId
		int cursorPosition = _guideTab.getGridController().getCursorCache()
				.getCursorPosition(stationChannelId);

		_verticalScroll = getVerticalScrollView();
		int scrollY = _verticalScroll.getScrollY();
		int viewportTop = scrollY;
		int viewportBottom = viewportTop + _verticalScroll.getHeight();
		int childHeight = getChildHeight();

		// Guards the divisions below against a zero row height.
		if (childHeight == 0) {
			return;
		}

		// cursor first visible child position
		int cursorTopViewportPosition = viewportTop / childHeight;
		// cursor last visible child position
		int cursorBottomViewportPosition = viewportBottom / childHeight;

		if (child == null) {
			if (cursorPosition < 0) {
				return;
			}

			int position = getPositionInView(cursorPosition);

			if (position < cursorTopViewportPosition
					|| position > cursorBottomViewportPosition) {
				// channel is out of view so don't even try to layout child
				// view
				return;
			}

			// Passes the first visible index as the top argument of the positional overload.
			this.createChannel(cursorTopViewportPosition, position);
		} else {
			// Update the contents of the child view (with the newly loaded
			// cursor)
			_adapter.getCursor().moveToPosition(getPosition(child));
			_adapter.bindView(child, child.getContext(), _adapter.getCursor());
			// forceLayout marks the rebound row as needing layout; requestLayout is only issued
			// for rows in the viewport, so off-screen rebinds don't start a layout pass.
			child.forceLayout();

			int position = getPositionInView(cursorPosition);
			if (position >= cursorTopViewportPosition
					&& position <= cursorBottomViewportPosition) {
				child.requestLayout();
			}
		}
	}

	@Override
	protected View createChannel(int top, int position) {
		return super.createChannel(top, position);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Only the part of the list that is visible on screen is refreshed after layout; nothing
		// is refreshed while painting is disabled.
		if (!isPaintDisabled()) {
			getLocalVisibleRect(_onLayoutRect);
			super.updateViews(_onLayoutRect.top, _onLayoutRect.bottom);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		_verticalScroll = getVerticalScrollView();

		// Same width that ChannelListCursorAdapter.newView gives each row: pixels per hour times
		// 14 times 24.
		int width = (_guideTab.getGridController().getPixelsPerHour() * 14) * 24;
		int height = calcMeasuredHeight(widthMeasureSpec, heightMeasureSpec,
				_verticalScroll.getHeight());

		setMeasuredDimension(width, height);

		setWidthMeasureSpec(widthMeasureSpec);

		onPostMeasure(width, height);
	}

	/**
	 * Sets the {@link IGridFragmentController} this list reads its grid data
	 * from.
	 * 
	 * @param tab
	 */
	public void setFragment(IGridFragmentController tab) {
		_guideTab = tab;
	}

	/**
	 * Rounds y to the nearest row boundary. With 100 px rows, 149 snaps to 100 and 150 snaps to
	 * 200. An empty adapter returns y unchanged.
	 */
	public int getVerticalSnap(int y) {
		if (_adapter.getCount() == 0) {
			return y;
		}

		int coeff = getChildHeight();
		int mod = y % coeff;

		if (mod < getChildHeight() / 2) {
			return y - mod;
		} else {
			return y + coeff - mod;
		}
	}

	public Cursor swapCursor(Cursor cursor, ArrayList<Integer> channels,
			IStationBase.EStationSort stationSortOrder) {
		Cursor retVal = super.swapCursor(cursor, channels);

		// The sort order is set before the cursor map is rebuilt, so the section indexer is built
		// for the new order before the fast scroller reloads its sections.
		_adapter.setSortOrder(stationSortOrder);
		_adapter.updateCursorMap(cursor);

		_fastScroller.onSectionsChanged();

		return retVal;
	}

	@Override
	public Cursor swapCursor(Cursor cursor, ArrayList<Integer> channels) {
		Cursor retVal = super.swapCursor(cursor, channels);

		_fastScroller.onSectionsChanged();

		return retVal;
	}

	@Override
	public boolean isInScrollingContainer() {

		return false;
	}

	public void reportScrollStateChange(int newState) {
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	public void onScroll() {
		if (!isPaintDisabled()) {
			int firstVisibleItem = 0;
			View topView = getChildAt(0);
			int visibleItemCount = 0;
			if (topView != null) {
				firstVisibleItem = getPositionInView(topView);
				// Children at positions 5 through 12 give a first item of 5 and a count of 8; with
				// no children, both stay 0.
				visibleItemCount = (getPositionInView(getChildAt(getChildCount() - 1)) - firstVisibleItem) + 1;
			}

			int totalItemCount = getVisibleCount();
			getFastScroller().onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public void setFastScrollEnabled(boolean fastScrollEnabled, View scrollOverlay) {
		if(fastScrollEnabled){
			// Enabling keeps an existing scroller rather than creating a second one.
			if (_fastScroller == null) {
				_fastScroller = new GuideFastScroller(getContext(), this, scrollOverlay);
			}
		} else {
			if(_fastScroller != null)
				_fastScroller.stop();
				_fastScroller = null;
		}
	}

	public void detach() {
		Log.i(TAG, "detach");
		if (_fastScroller != null) {
			_fastScroller.detach();
			_fastScroller = null;
		}
		// getScrollOverlay looks the overlay up again on the next draw.
		_scrollOverlay = null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		GuideFastScroller scroller = _fastScroller;
		return super.onTouchEvent(ev);
	}
	
	@Override
	public GuideVerticalScrollView getVerticalScrollView() {
		// Looked up once from the root view and cached, so the list must sit in a hierarchy that
		// contains GuideVerticalScroll.
		if (_verticalScroll == null) {
			_verticalScroll = (GuideVerticalScrollView)getRootView().findViewById(R.id.GuideVerticalScroll);
		}
		return _verticalScroll;
	}
	
	@Override
	public GuideHorizontalView getHorizontalScrollView() {
		if (_horizontalScroll == null) {
			_horizontalScroll = (GuideHorizontalView)getRootView().findViewById(R.id.GuideHorizontalScroll);
		}
		return _horizontalScroll;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// The overlay is looked up lazily, and nothing is drawn over the rows while no
		// _fastScroller exists. The scroller is drawn after the rows, offset by both scroll
		// positions, so it stays fixed in the viewport.
		getScrollOverlay();
		
		if (_fastScroller != null) {
			_fastScroller.drawToChannelList(canvas, getHorizontalScrollView().getScrollX(), getVerticalScrollView().getScrollY(), _scrollOverlay.getLeft());
		}
	}

	private View getScrollOverlay() {
		if (_scrollOverlay == null) {
			_scrollOverlay = getRootView().findViewById(R.id.GuideVerticalFastScroll);
		}
		return _scrollOverlay;
	}
	

	public int getTopChildPosition() {
		int childHeight = getChildHeight();

		if (childHeight == 0)
			return 0;

		_verticalScroll = getVerticalScrollView();

		return _verticalScroll.getScrollY() / childHeight;
	}

	public int getBottomChildPosition() {
		int childHeight = getChildHeight();

		if (childHeight == 0)
			return 0;

		_verticalScroll = getVerticalScrollView();

		// Index of the row under the bottom edge: scrollY 400 plus a 600 px viewport with 100 px
		// rows gives 10.
		return (_verticalScroll.getScrollY() + _verticalScroll.getHeight())
				/ childHeight;
	}
	
	@Override
	protected int getChildHeight() {
		
		if(getChildCount() > 0){
			return super.getChildHeight();
		} else {
			// With no rows laid out yet, the height is taken by measuring the adapter's single
			// cached unbound item view. This lets position and snap math work before the first row
			// exists.
			View unboundChild = _adapter.getUnboundView(this, getContext());
			measureChild(unboundChild, unboundChild.getLayoutParams());
			return unboundChild.getMeasuredHeight();
		}
		
	}
}
