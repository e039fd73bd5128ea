/*
 * Horizontal time adapter for the stacked guide, in which each position is one hour, starting at
 * the top of the hour from the start time. Each item is a page with a time header and a ListView
 * of that hour's showings. The page's cursor and scroll position come from the guide fragment's
 * stacked controller. Positions map to pixels at half of pixelsPerHour, and getPosition, getLeft
 * and getRight share that scale with the base class's _offset and _firstSlotTime. There are 336
 * positions, two weeks of hours.
 */
package com.brivivik.whs.views.guide.stacked;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.TimeAdapter;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.utils.DateTimePickerDialog;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.Calendar;

public class StackedTimeAdapter extends TimeAdapter {
	
	private final static String TAG = StackedTimeAdapter.class.getSimpleName();
	private int _pixelsPerHour;
	public StackedTimeAdapter(int pixelsPerHour, Calendar startTime) {
		// Assigned before onReload so the pixel mapping is ready once the base class reloads.
		_pixelsPerHour = pixelsPerHour;
		setSlotWidthMinutes(60);
		onReload(pixelsPerHour, startTime);
	}

	/**
	 * An hour is pixelsPerHour / 2 wide here (see getLeft), so the first slot's offset is scaled
	 * the same way.
	 */
	@Override
	public void onReload(int pixelsPerHour, Calendar startTime) {
		super.onReload(pixelsPerHour / 2, startTime);
	}

	/**
	 * The actual first slot start time is the top of the hour
	 */
	@Override
	protected Calendar calcFirstSlotTime(Calendar time) {
        // Works on a copy in the default time zone, so the input is not changed and truncation is
        // to the local hour. For example, 14:37:12.500 becomes 14:00:00.000.
        Calendar timeCalendarTop = Calendar.getInstance();
		timeCalendarTop.setTimeInMillis(time.getTimeInMillis());
		timeCalendarTop.set(Calendar.MILLISECOND, 0);
		timeCalendarTop.set(Calendar.SECOND, 0);
        timeCalendarTop.set(Calendar.MINUTE, 0);
		return timeCalendarTop;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			v = inflater.inflate(R.layout.guide_stacked_showing_list, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder._headerView = (TextView) v.findViewById(R.id.tv_time_bar_item);
			viewHolder._listView = (ListView) v.findViewById(R.id.lv_guide_stacked_showing);
			viewHolder._noMatchLabel = (TextView) v.findViewById(R.id.stacked_no_result);
			// The holder goes under a key because bindView uses the plain tag for
			// StackedTimeTagData.
			v.setTag(R.id.view_holder, viewHolder);
		} else {
			ViewHolder vh = (ViewHolder) v.getTag(R.id.view_holder);
		}
		// The parent must be a StackedTimeAdapterView, which supplies the guide fragment and
		// context.
		bindView(v, position, (StackedTimeAdapterView) parent);
		//Force update of layout
		v.invalidate();
		v.forceLayout();
		return v;
	}

	private class ViewHolder {
		TextView _headerView;
		ListView _listView;
		TextView _noMatchLabel;
	}


	/**
	 * Valid only for views created by getView. getPosition also needs bindView to have set the
	 * plain tag.
	 */
	public static ViewHolder getViewHolder(View v) {
		return (ViewHolder) v.getTag(R.id.view_holder);
	}

	public static ListView getListView(View v) {
		return getViewHolder(v)._listView;
	}

	public static TextView getNoMatchLabel(View v) {
		return getViewHolder(v)._noMatchLabel;
	}

	public static TextView getHeaderView(View v) {
		return getViewHolder(v)._headerView;
	}

	public static int getFirstPosition(View v) {
		return getListView(v).getFirstVisiblePosition();
	}

	public static int getPosition(View v) {
		StackedTimeTagData data = (StackedTimeTagData) v.getTag();
		return data.getPosition();
	}

	public static String getHeader(View v) {
		return getHeaderView(v).getText().toString();
	}

	private void bindView(View v, final int position, StackedTimeAdapterView timeAdapterView) {
		// Any failure is logged and swallowed, which can leave the page only partly bound.
		try {
			if (LogManager.isDebug()) {
				Log.d(TAG, "bindView " + position);
			}
			StackedTimeTagData data = new StackedTimeTagData();
			data.setPosition(position);
			v.setTag(data);

			ListView listView = getListView(v);
			TextView headerView = getHeaderView(v);

			//Date range for cursor request visually
			final Calendar date = getDateAtPosition(position);
			final IGridFragmentController guideFragment = timeAdapterView.getGuideFragment();

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fm = guideFragment.getFragmentManager();

					if (fm != null) {
						Fragment prev = fm.findFragmentByTag("dateTimeDialog");
						// Skipping this when a dialog with the tag exists prevents opening a
						// second picker on repeated taps.
						if (prev == null) {


							DateTimePickerDialog dtPicker = DateTimePickerDialog.newInstance(date, new DateTimePickerDialog.OnDateTimeSetListener() {
								@Override
								public void onDateTimeSet(Calendar calendar) {
									guideFragment.setNewDate(calendar, true, true);

								}
							});
							try {
								dtPicker.show(fm, "dateTimeDialog");
							} catch (Exception e) {
								Log.w(TAG, "onClick " + e.getMessage());
							}
						}
					}
				}
			});
			headerView.setText(DateExtensions.getFormatter(IMoxi.MoxiTimeFormat.getCurrentTimeFormat(timeAdapterView.getContext()))
					.format(date.getTime()));
			StackedShowingsAdapter adapter;
			// The list adapter is created once per recycled page and then reused, starting with a
			// null cursor.
			if(null == listView.getAdapter()) {
				adapter = new StackedShowingsAdapter(v.getContext(), null, true);
				listView.setAdapter(adapter);
			}
			else {
				adapter = (StackedShowingsAdapter)listView.getAdapter();
			}

			// A null cursor means the data is still loading and is shown as such by updateNoMatch.
			Cursor cursor = guideFragment.getStackedController().getCursor(position);
			IStationBase.EStationSort sort = GuideHelper.getStationSort(timeAdapterView.getContext());
			updateNoMatch(v, cursor);
			adapter.setSortOrder(sort);
			// swapCursor returns the old cursor without closing it, and the returned cursor is
			// dropped here rather than closed.
			adapter.swapCursor(cursor);
			adapter.notifyDataSetChanged();
			// Restores this hour's saved scroll position from the controller.
			listView.setSelectionFromTop(guideFragment.getStackedController().getFirstVisiblePosition(position), 0);
		} catch (Exception e) {
			Log.w(TAG, "bindView ", e);
		}
	}

	protected void updateNoMatch(final View v, Cursor	cursor) {
		ListView listView = getListView(v);

		// There are three states: a null cursor shows the loading text, rows hide the label, and
		// an empty cursor shows the no-result text.
		if (cursor == null) {
			//displayed as loading
			TextView noMatch = getNoMatchLabel(v);
			noMatch.setVisibility(View.VISIBLE);
			noMatch.setText(R.string.guide_label_loadng);
			noMatch.invalidate();
		} else if (cursor != null && cursor.getCount() > 0) {
			//not displayed
			getNoMatchLabel(v).setVisibility(View.GONE);
			listView.invalidate();
		} else {
			//displayed
			TextView noMatch = getNoMatchLabel(v);
			noMatch.setVisibility(View.VISIBLE);
			noMatch.setText(R.string.search_no_result);
			noMatch.invalidate();
		}
		// Invalidates the whole page subtree so every child redraws with the new state.
		invalidate(v);
    }

	private void invalidate(View view) {
		view.invalidate();
		if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view;
			for (int i = 0; i < parent.getChildCount(); i++) {
				invalidate(parent.getChildAt(i));
			}
		}
	}
	/**
	 * Convert the (zero-based) position in the list to a DateTime.
	 * This is the start time of the segment.
	 */
	public Calendar getDateAtPosition(int position) {
		// Cloned so _firstSlotTime is not changed. Adding minutes counts elapsed time, and
		// clearing the minute keeps the result on the hour; a first slot at 14:00 and position 3
		// give 17:00.
		Calendar date = (Calendar) _firstSlotTime.clone();
		date.add(Calendar.MINUTE, position * 60);
		date.set(Calendar.MINUTE, 0);
		return date;
	}

	/**
	 * Inverse of getDateAtPosition, in whole hours from the first slot.
	 */

	public int getPositionOfCalendar(Calendar calendarDate) {
		double ms = calendarDate.getTimeInMillis() - _firstSlotTime.getTimeInMillis();
		double hour = ms/(1000 * 60 * 60);
		// The cast truncates toward zero, so 14:00 to 16:45 gives 2.75, which becomes 2. A time up
		// to one hour before the first slot also gives 0.
		return (int)(hour);
	}
	/**
	 * The scroll position is the object's left position
	 */
	public int getPosition(int x) {
        // With pixelsPerHour 200 and _offset 10, x = 260 gives 250*2/200 = 2. This matches
        // getLeft(2) = 210 and getRight(2) = 310.
        return ((x - _offset)*2/_pixelsPerHour);
	}

	/**
	 * The minimum x position (left) for the item at the given position
	 */
	public int getLeft(int position) {
		return (position*_pixelsPerHour/2) + _offset;
	}

	/**
	 * The maximum x position (right) for the item at the given position
	 */
	public int getRight(int position) {
		return ((position+1)*_pixelsPerHour/2) + _offset;
	}

	/**
	 * Get date range (date range is one hour)
	 */
	public StackedDateRange getDateRange(int position) {
		StackedDateRange result = new StackedDateRange();
        result.start = getDateAtPosition(position);
		// The end is the next hour's start, so consecutive ranges meet exactly.
		result.end =  getDateAtPosition(position + 1);
		return result;
	}

	@Override
	public int getCount() {
		// 168 hours is one week, so this gives two weeks of hourly pages.
		return 168 * 2;
	}

}
