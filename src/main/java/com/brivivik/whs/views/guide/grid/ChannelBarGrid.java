package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.VerticalScrollListener;

/**
 * Custom channel grid.  Holds the ChannelBarList on the lefthand side.
 * Listens to vertical scrolling to keep the list in sync.
 */
public class ChannelBarGrid extends FrameLayout implements VerticalScrollListener {
	private static final String TAG = ChannelBarGrid.class.getSimpleName();

	/** Vertical scroller in this class */
	GuideVerticalScrollView _verticalScroll;

	/** Main grid's vertical scroller */
	GuideVerticalScrollView _mainVerticalScroll;

	/** This channel grid list (only one exists) */
	ChannelBarList _channelBarList;

	/**
	 * Constructor
	 * @param context Used to get resources, and load the xml
	 * @param attrs Attributes specified on the xml declaration
	 */
	public ChannelBarGrid(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	/**
	 * Constructor
	 * @param context Used to get resources, and load the xml
	 * @param attrs Attributes specified on the xml declaration
	 * @param defStyle Style definition (as programmically declared)
	 */
	public ChannelBarGrid(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init(context, attrs);
	}

	/**
	 * Constructor
	 * @param context Used to get resources, and load the xml
	 */
	public ChannelBarGrid(Context context) {
		super(context);

		init(context, null);
	}

	/**
	 * Perform construction tasks (configuration, etc)
	 *
	 * @param context Used to get resources, and load the xml
	 * @param attrs Attributes specified on the xml declaration
	 */
	private void init(Context context, AttributeSet attrs ) {
		// The list is this FrameLayout's only child, and it receives the same XML attributes.
		_channelBarList = new ChannelBarList(context, attrs );
		addView( _channelBarList );
	}

	/**
	 * Set the scrolling to be in sync with main grid.  Registers this
	 * grid as a VerticalScrollListener of its own scroller.
	 *
	 * @param controller The grid fragment controller
	 * @param rootView Used to obtain the vertical scrollers
	 */
	public void attach(IGridFragmentController controller, View rootView) {
		Log.i(TAG, "attach");

        // Both scrollers must exist under rootView, or the listener calls below throw a
        // NullPointerException.
        _verticalScroll = (GuideVerticalScrollView) rootView.findViewById(R.id.GuideChannelBarVerticalScroll);
        // This grid listens to its own scroller and passes each offset on to the list.
        _verticalScroll.addVerticalScrollListener(this);

		// Get the main grid's vertical scroller
        _mainVerticalScroll = (GuideVerticalScrollView) rootView.findViewById(R.id.GuideVerticalScroll);
        _mainVerticalScroll.addVerticalScrollListener(
                new VerticalScrollListener() {
                    @Override
                    public void onVerticalScroll(int top, int bottom) {
                        // Intentionally empty
                    }
                }
        );

        // Mark these scrollers as each other's sync scrollers
        _mainVerticalScroll.setSyncScroller(_verticalScroll);
        _verticalScroll.setSyncScroller(_mainVerticalScroll);

		// Redraw with the attached scrollers
        requestLayout();
	}

	/**
	 * Detach this channel bar grid, i.e. unregister some of the
	 * listeners
	 *
	 */
	public void detach() {
		// Only valid after attach, because both scroller fields are dereferenced before being set
		// to null.
		Log.i(TAG, "detach");

		_verticalScroll.setSyncScroller( null );
		_mainVerticalScroll.setSyncScroller( null );
		_verticalScroll = null;
		_mainVerticalScroll = null;
	}

	/**
	 * For VerticalScrollListener interface.
	 *
	 * @param top    Current vertical offset in pixels.
	 * @param bottom Bottom of the visible range in pixels.
	 */
	@Override
	public void onVerticalScroll(int top, int bottom) {
	    // The offset is passed on unchanged; the list moves its rows to match the channel-bar
	    // scroller.
	    _channelBarList.onVerticalScroll(top, bottom);
	}


	public ChannelBarList getChannelBarList() {
		return _channelBarList;
	}
}
