/*
 * Cursor adapter for the list of showings inside one stacked-guide hour page. newView inflates a
 * row and attaches a single Showing object to both the row and its station area. bindView then
 * rebinds that Showing to the current cursor row and fills the views, including the parental lock
 * state. Clicks on a locked showing ask for a PIN before opening its details overlay; other clicks
 * go to the guide event delegate. Touch-up coordinates are saved in FragmentHelper for the overlay
 * animation.
 */
package com.brivivik.whs.views.guide.stacked;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.utils.FragmentHelper;
import com.brivivik.whs.views.utils.showings.ShowingContent;

public class StackedShowingsAdapter extends CursorAdapter implements View.OnClickListener, View.OnTouchListener {

	private final static String TAG = StackedShowingsAdapter.class.getSimpleName();
	/**
	 * Holds the sort order for callers; this adapter's own binding does not read it.
	 */
	private IStationBase.EStationSort _sortOrder = IStationBase.EStationSort.SORT_STATIONS_BY_NUMBER;
	private static boolean _isDebug = false;
	
	public StackedShowingsAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}
	
	public StackedShowingsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}
	
	private class ViewHolder {
		View stationLayout;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (LogManager.isDebug() && _isDebug) {
			Log.d(TAG, "bindView: " + cursor.getPosition());
		}
		// The tag must be the Showing set in newView. Recycled rows reuse that one object, so bind
		// overwrites the previous row's data.
		IShowing showing = (IShowing) view.getTag();
		
		showing.bind(cursor);
		
		ParentalControls.EPCLockType lockType = showing.getLockType();
		
		// populateShowing fills the row from the freshly bound showing, and its result is passed
		// on with the lock type to show the lock state.
		ShowingContent.setParentalLockStatus(view, ShowingContent.populateShowing(context, view, showing), lockType);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (LogManager.isDebug() && _isDebug) {
			Log.d(TAG, "newView "+cursor.getPosition());
		}
		//Inflate the layout for the row
		LayoutInflater inflater = LayoutInflater.from(context);
		View rowView = inflater.inflate(R.layout.guide_stacked_program_item, parent, false);
		// The row and its station layout share this Showing, so a click on either one sees
		// whichever cursor row was bound last.
		IShowing showing = new Showing();
		rowView.setTag(showing);
		rowView.setOnClickListener(this);
		rowView.setOnTouchListener(this);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.stationLayout = rowView.findViewById(R.id.overlay_airings_station_layout);
		viewHolder.stationLayout.setOnClickListener(this);
		viewHolder.stationLayout.setTag(showing);
		// The holder is stored under a keyed tag because the plain tag is already taken by the
		// Showing.
		rowView.setTag(R.id.view_holder, viewHolder);
		return rowView;

	}

	public IStationBase.EStationSort getSortOrder() {
		return _sortOrder;
	}

	public void setSortOrder(IStationBase.EStationSort sortOrder) {
		_sortOrder = sortOrder;
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
		return super.swapCursor(cursor);
	}

	/**
	 * Called if the showing is clicked on.
	 */
	@Override
	public void onClick(final View view) {
		final IShowing showing = (IShowing) view.getTag();

		// Whether or not the PIN is valid, a locked showing never reaches the guide delegate.
		if (showing.getLockType() == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
			ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
				@Override
				public void onPINEntryResult(boolean validPIN) {
					if (validPIN) {
						// The view's context must be a BaseActivity, or this cast throws.
						ShowingDetailsOverlay overlayFragment = ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(showing.getIdentity()));
						((BaseActivity) view.getContext()).addOverlayFragment(overlayFragment, true, false, R.animator.slide_in_right, R.animator.slide_out_left,
							R.animator.slide_in_left, R.animator.slide_out_right, true);
					}
				}
			});
			
			
		} else {
			// Both the station area and the whole row report the same press. A view with any other
			// id does nothing.
			if (view.getId() == R.id.overlay_airings_station_layout) {
				GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(view, Integer.valueOf(showing.getIdentity()), false);
			} else if (view.getId() == R.id.guide_stacked_program_item) {
				GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(view, Integer.valueOf(showing.getIdentity()), false);
			}
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_UP is handled before the click is delivered, so onClick can use these
		// coordinates. Returning false lets normal click handling continue.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			FragmentHelper._animationStartPositionX = event.getRawX();
			FragmentHelper._animationStartPositionY = event.getRawY();
		}
		return false;
	}
	
}
