package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;

/**
 * ChannelBarGrid implementation of AdapterView.
 */
public class ChannelBarList extends ChannelAdapterView<ChannelBarCursorAdapter> {
	/** Reference to the adapter for the grid */
	private ChannelBarCursorAdapter _adapter;
	/** Rectangle that represents the visible portion of this Grid */
	private Rect _onLayoutRect = new Rect();


	/** Constructor needed by framework */
	public ChannelBarList(Context context) {
		super( context, ChannelBarList.class.getName() );
	}

	/** Constructor needed by framework */
	public ChannelBarList(Context context, AttributeSet attrs ) {
		super( context, attrs, ChannelBarList.class.getName() );
	}

	/** Constructor needed by framework */
	public ChannelBarList(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle, ChannelBarList.class.getName() );
	}

	@Override
	public ChannelBarCursorAdapter getAdapter() {
		return _adapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public GuideVerticalScrollView getVerticalScrollView() {
		// Looked up by id from the root view on first use, then cached in the inherited field.
		if(_verticalScroll == null) {
			_verticalScroll = (GuideVerticalScrollView)getRootView().findViewById(R.id.GuideChannelBarVerticalScroll);
		}

		return _verticalScroll;
	}

	@Override
	public void setAdapter(ChannelBarCursorAdapter adapter) {
		_adapter = adapter;
		requestLayout();
	}

	@Override
	public void setSelection(int position) {
		// Not used
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom );

		// Only rows inside the visible rectangle are updated, and nothing is updated while
		// painting is disabled.
		if( !isPaintDisabled() ) {
			getLocalVisibleRect( _onLayoutRect );
			// Update the views in the visible range
			super.updateViews( _onLayoutRect.top, _onLayoutRect.bottom );
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// In the layout editor, the superclass measurement is kept and the scroller lookup is
		// skipped.
		if(isInEditMode()) {
			return;
		}

		_verticalScroll = getVerticalScrollView();

		int iWidth = getMeasuredWidth();
		// Height depends on the channel-bar scroller's current height, which is 0 until it has
		// been laid out.
		int iHeight = calcMeasuredHeight( widthMeasureSpec, heightMeasureSpec, _verticalScroll.getHeight() );

		setMeasuredDimension(iWidth, iHeight);

		// Save the width-measurespec we used...
		setWidthMeasureSpec( widthMeasureSpec );

		onPostMeasure(iWidth, iHeight);
	}

	/**
	 * Returns the child height; with no children, measures the adapter's unbound view.
	 */
	@Override
	protected int getChildHeight() {
		// With no children yet, the row height comes from the adapter's cached unbound view, so an
		// adapter must be set first.
		if( getChildCount() > 0 ) {
			return super.getChildHeight();
		}

		// Use the cached 'non-bound' view for height...
		View unboundView = _adapter.getUnboundView( this, getContext() );
		measureChild( unboundView, unboundView.getLayoutParams() );
		return unboundView.getMeasuredHeight();
    }

}
