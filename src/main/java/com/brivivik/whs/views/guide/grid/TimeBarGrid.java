/*
 * Shows the time bar above the guide grid as a slot list inside this frame, and keeps it scrolling
 * together with the main grid. Constructing the view registers a receiver for time format changes
 * that reloads the grid and rebuilds the slot list. onCreate must run before scrolling, reloads or
 * broadcasts: it stores the controller, builds the list and makes the slot and main scroll views
 * sync to each other. Horizontal scrolls are turned into an adapter position and date and passed
 * to the fragment. detach clears the sync links, drops references and unregisters the receiver.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.HorizontalScrollListener;

import java.util.Calendar;

public class TimeBarGrid extends FrameLayout implements HorizontalScrollListener
{
    private static final String TAG = TimeBarGrid.class.getSimpleName();
	/**
	 * The list and its adapter are replaced together by initProgramSlotList.
	 */
	private TimeBarList _programSlotList;

	private TimeBarListAdapter _slotAdapter;

	private GuideHorizontalView _horizontalScroll;

	private GuideHorizontalView _mainHorizontalScroll;

	private IGridFragmentController _guideFragment;

	private BroadcastReceiver _receiver;

	public TimeBarGrid(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public TimeBarGrid(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public TimeBarGrid(Context context)
	{
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs)
	{
		Log.i(TAG, "init");
		// Each instance registers its receiver at construction; it stays registered until detach.
		if (_receiver == null)
		{
			registerReceiver();
		}
	}

	public void onCreate(IGridFragmentController controller, View parentView)
	{
		Log.i(TAG, "onCreate");
		_guideFragment = controller;
		initProgramSlotList();
		_horizontalScroll = (GuideHorizontalView) parentView.findViewById(R.id.GuideSlotsHorizontalScroll);
		_horizontalScroll.addHorizontalScrollListener(this);
		_mainHorizontalScroll = (GuideHorizontalView) parentView.findViewById(R.id.GuideHorizontalScroll);
		// Each scroll view gets the other as its sync scroller, and both links are cleared in
		// detach.
		_mainHorizontalScroll.setSyncScroller(_horizontalScroll);
		_horizontalScroll.setSyncScroller(_mainHorizontalScroll);
	}
	
	private void registerReceiver()
	{
	    IntentFilter iFilter = new IntentFilter();
	    iFilter.addAction("time_format_changed");
	    
	    _receiver = new BroadcastReceiver() 
	    {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Only this one action is handled; it is also the only action in the receiver's
				// filter.
				if (intent.getAction().equals("time_format_changed"))
				{
					Log.i(TAG, "onReceive TIME_FORMAT_CHANGED");
					// After a time format change, the grid reloads and a new slot list, with the
					// current pixels per hour and start time, replaces the old one.
					_guideFragment.getGridController().reload();
					removeView(_programSlotList);
	                initProgramSlotList();
				}
			}};
	        
	    BaseApplication.registerNotificationReceiver(_receiver, iFilter);	    
	}

	private void initProgramSlotList()
	{
		// The adapter captures the controller's current pixels per hour and start time, so
		// _guideFragment must already be set.
		_programSlotList = new TimeBarList(getContext(), null);
		
		_slotAdapter = new TimeBarListAdapter(_guideFragment.getGridController().getPixelsPerHour(),_guideFragment.getGridController().getStartTime());
		_programSlotList.setAdapter(_slotAdapter);
		addView(_programSlotList);
		_programSlotList.setFragment(_guideFragment);
	}

	@Override
	public void onHorizontalScroll(int x, int y, int oldX)
	{
		// The scroll is forwarded to the list, then x is mapped to a slot position and that slot's
		// date is sent to the fragment.
		_programSlotList.onHorizontalScroll(x, y, oldX,false);
		int currentPosition = _slotAdapter.getPosition(x);
		Calendar calendar = _slotAdapter.getDateAtPosition(currentPosition);
		_guideFragment.setNewDate(calendar, false,true);
	}

	private int calendarToPixels(Calendar calendar)
	{
		Calendar startTime = _guideFragment.getGridController().getStartTime();
		long startMillis = startTime.getTimeInMillis();
		long slotMillis = calendar.getTimeInMillis();
		// offset in pixels from the grid start time
		return (int) ((slotMillis - startMillis) * _guideFragment.getGridController().getPixelsPerHour() / 3600000L);
	}

	public void scrollTo(Calendar calendar)
	{
		// At 240 px per hour, a time 30 minutes after the grid start gives 1,800,000 * 240 /
		// 3,600,000 = 120 px.
		int offset = calendarToPixels(calendar);
		_horizontalScroll.scrollTo(offset, 0);
	}

	/**
	 * Updates the existing adapter in place, unlike the time format receiver, which rebuilds the
	 * list.
	 */
	public void onReload()
	{
		_slotAdapter.onReload(_guideFragment.getGridController().getPixelsPerHour(), _guideFragment.getGridController().getStartTime());
	}

	public void detach()
	{
		Log.i(TAG, "detach");
		// No other method may be called after this, since the fields they use are set to null.
		_programSlotList.onDestroy();
		_mainHorizontalScroll.setSyncScroller(null);
		_horizontalScroll.setSyncScroller(null);
		_guideFragment = null;
		_programSlotList = null;
		_horizontalScroll = null;
		_mainHorizontalScroll = null;
		if (_receiver != null)
		{
			BaseApplication.unregisterNotificationReceiver(_receiver);
			_receiver = null;
		}
	}

    /**
     * Delegates to the slot list and needs onCreate to have run.
     */
    public void refresh()
    {
        _programSlotList.refresh();
    }
}
