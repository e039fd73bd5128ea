/*
 * Binds rows of a showings cursor to ShowingView cells in the guide grid and converts showing
 * times into pixel edges. newView inflates a cell, gives it a reusable Showing as its tag and
 * wires click and touch handling; bindView refills that Showing from the cursor row and pushes
 * title, lock, recording flag, time offsets and enabled state into the cell. swapCursor clears the
 * per-position pixel caches and moves the data set observer from the old cursor to the new one.
 * When the cursor is invalidated, the observer swaps in a null cursor. calculateProgramLeft and
 * calculateProgramRight derive cell edges from the current cursor and cache them until the next
 * swap.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;
import com.brivivik.whs.views.utils.FragmentHelper;

import java.util.List;

public class ShowingListCursorAdapter extends CursorAdapter
{
	/**
	 * Grid origin in milliseconds; showing start and end times are stored as offsets from it and
	 * converted to pixels from it.
	 */
	private long _startTimeMs;
	
	private LayoutInflater _inflater;
	
	/**
	 * Registered only on the current cursor; on invalidation it swaps in a null cursor, which also
	 * empties both pixel caches.
	 */
	private DataSetObserver _observer;
	
	/**
	 * Pixel caches keyed by cursor position and valid only for the current cursor. The key holds
	 * no pixel scale, so an entry computed at one pxPerHour is returned for any other until
	 * swapCursor clears it.
	 */
	private SparseIntArray _programLeft = new SparseIntArray();

	private SparseIntArray _programRight = new SparseIntArray();

	private GuideVerticalScrollView _verticalScrollView;
	
    private static final String TAG = ShowingListCursorAdapter.class.getSimpleName();
    private static boolean isDEBUG = false;

	private GridGuideController _gridController;

	public ShowingListCursorAdapter(Context context, Cursor c, int flags, Long startTimeMs, GridGuideController gridController)
	{
		super(context, c, flags);
		_inflater = LayoutInflater.from(context);
		_startTimeMs = startTimeMs;
		_gridController = gridController;
		
		_observer = new DataSetObserver()
		{
			@Override
			public void onInvalidated()
			{
				if (LogManager.isDebug())
				{
					Log.d(TAG, "data invalidated");
				}
				dataSetInvalidated();
			}
		};
	}
	
	private void dataSetInvalidated()
	{
		swapCursor(null);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		if(isDEBUG && LogManager.isDebug()) Log.d(TAG, "newView " + cursor.getPosition());
		// Looked up once from the root view on the first newView and then shared by every cell's
		// click listener, so the scroll view must be in the same window as the list.
		if (_verticalScrollView == null)
		{
			_verticalScrollView = (GuideVerticalScrollView) parent.getRootView().findViewById(R.id.GuideVerticalScroll);
		}
		ShowingView newView = (ShowingView) _inflater.inflate(R.layout.guide_program_item, parent, false);
		// Each cell owns one Showing as its tag, and bindView refills it, so rebinding a recycled
		// cell creates no new model object.
		newView.setTag(new Showing());
		newView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{	
				_verticalScrollView .resetDragState();
				
				IShowing showing = (IShowing) v.getTag();
				ParentalControls.EPCLockType lockType = showing.getLockType();
				
				// A locked showing with parental controls on is reported with the true flag; a
				// locked showing with controls off is ignored; any other lock type is reported
				// with false.
				if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED && ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON)
				{
					GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(v, Integer.valueOf(showing.getIdentity()), true);
					return;
				}
				else if ( lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED )
				{
					return;
				}

				GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(v, Integer.valueOf(showing.getIdentity()), false);
			}
		});
		
		newView.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Stores the lift point in shared static fields as an animation origin, and
				// returns false so the click listener still runs.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					FragmentHelper._animationStartPositionX = event.getRawX();
					FragmentHelper._animationStartPositionY = event.getRawY();
				}
				return false;
			}
		});
		return newView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		if(isDEBUG && LogManager.isDebug()) Log.d(TAG, "bindView " + cursor.getPosition());
		ShowingView showingView = (ShowingView) view;
		Showing currentShowing = (Showing) showingView.getTag();
		currentShowing.bind(cursor);
		ParentalControls.EPCLockType lockType = currentShowing.getLockType();
		// Title text is written only for unlocked showings; setLockStatus below then decides
		// whether the texts or the lock icon are visible.
		if (lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED)
		{
			String title = currentShowing.getTitle();
			showingView.setProgramTitle(title);
	
			String episodeTitle = currentShowing.getSortableEpisodeTitle();
			// The episode line is shown only when it differs from the title; for title "News" and
			// episode "News" it is set to "", which hides it.
			if (episodeTitle != null && !episodeTitle.equals(title))
			{
				showingView.setEpisodeTitle(episodeTitle);
			}
			else
			{
				showingView.setEpisodeTitle("");
			}
		}
        showingView.setLockStatus(lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED );
        boolean bUnlocked = lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
        
		showingView.setRecordingStatus(currentShowing.getShowingStatus(), bUnlocked);
		// Offsets from the grid origin in ms; a showing starting 90 minutes after _startTimeMs
		// gives viewStart 5,400,000.
		long viewStart = currentShowing.getStartTimeInterval() - _startTimeMs;
		long viewEnd = currentShowing.getEndTimeInterval() - _startTimeMs;
		showingView.setStart(viewStart);
		showingView.setEnd(viewEnd);
		
		IStationBase station = currentShowing.getStation();
		
		List<IStationBase.EFilterTypes> types = _gridController.getFilterTypes();
		boolean isHidden = station != null && station.isHidden();
		// The cell is disabled when its station is hidden, or when the HD filter is active and
		// this showing is not HD.
		boolean isFiltered = (types.contains(IStationBase.EFilterTypes.FILTER_HIGH_DEFINITION) && !currentShowing.isHD());
		showingView.setEnabled(!(isHidden || isFiltered));
	}

	@Override
	public Cursor swapCursor(Cursor cursor)
	{
		// The caches are cleared because their positions refer to the outgoing cursor; the
		// observer is moved before super.swapCursor while getCursor still returns the old cursor.
		_programRight.clear();
		_programLeft.clear();
		registerObserver(getCursor(), cursor);
		return super.swapCursor(cursor);
	}
	
	private void registerObserver(Cursor oldCursor, Cursor newCursor)
	{
		// Passing the same cursor changes nothing, so the observer is never registered twice on
		// one cursor.
		if (oldCursor == newCursor)
		{
			return;
		}
		if (oldCursor != null)
		{
			oldCursor.unregisterDataSetObserver(_observer );
		}
		if (newCursor != null)
		{
			newCursor.registerDataSetObserver(_observer);
		}
	}

	public int calculateProgramLeft(int cursorPosition, int pxPerHour)
	{
		// Any value below zero counts as a miss, so negative offsets are recomputed on every call.
		int result = _programLeft.get(cursorPosition, -1);
		if (result < 0)
		{
			Cursor cursor = getCursor();
			// The cursor is moved to the requested row and then restored, so an ongoing bind or
			// iteration keeps its position.
			int oldPosition = cursor.getPosition();
			cursor.moveToPosition(cursorPosition);
			// Seconds from the origin times pixels per hour over 3600; at 200 px per hour, a start
			// 5,400 s after the origin gives 200 * 5400 / 3600 = 300.
			result = (pxPerHour * (int) ((Showing.getStartTimeInterval(cursor) - _startTimeMs) / 1000)) / 3600;
			cursor.moveToPosition(oldPosition);
			_programLeft.put(cursorPosition, result);
		}
		return result;
	}

	public int calculateProgramRight(int cursorPosition, int pxPerHour)
	{
		int result = _programRight.get(cursorPosition, -1);
		if (result < 0)
		{
			Cursor cursor = getCursor();
			int oldPosition = cursor.getPosition();
			cursor.moveToPosition(cursorPosition);
			// Same formula as the left edge, using the showing end; at 200 px per hour, an end
			// 7,200 s after the origin gives 400.
			result = (pxPerHour * (int) ((Showing.getEndTimeInterval(cursor)  - _startTimeMs)  / 1000)) / 3600;
			cursor.moveToPosition(oldPosition);
			_programRight.put(cursorPosition, result);
		}
		return result;
	}
}
