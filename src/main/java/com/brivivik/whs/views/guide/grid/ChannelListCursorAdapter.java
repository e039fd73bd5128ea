/*
 * Binds station rows from a cursor: each row is a ShowingList whose own ShowingListCursorAdapter
 * is given that station's showings cursor from the grid controller's CursorCache. Also acts as the
 * SectionIndexer behind the fast scroller. The index is built by major channel number or by
 * channel name, depending on the sort order, and is rebuilt whenever the cursor map or the sort
 * order changes.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.utils.guide.CursorCache;
import com.brivivik.whs.widgets.indexers.NumberIndexer;

import java.util.Calendar;
import java.util.Locale;

public class ChannelListCursorAdapter extends CursorAdapter implements
		SectionIndexer {

	private static final String TAG = "ChannelListCursorAdapter";
	private static boolean isDEBUG;
	private IStationBase.EStationSort _sortOrder = IStationBase.EStationSort.SORT_STATIONS_BY_NUMBER;
	private SectionIndexer _indexer = null;
	private View _unboundView = null;
	/**
	 * Null start times are stored as 0.
	 */
	private Long _startTimeMs;
	private GridGuideController _gridController;

	public ChannelListCursorAdapter(Context context, GridGuideController gridController, Cursor c, int flags, Calendar startTime) {
		super(context, c, flags);

		if (startTime != null) {
			_startTimeMs = startTime.getTimeInMillis();
		} else {
			_startTimeMs = 0L;
		}
		
		_gridController = gridController;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (isDEBUG && LogManager.isDebug()) {
			Log.d(TAG, "newView " + cursor.getPosition());
		}
		ShowingList showingList = new ShowingList(context);
		// Each row adapter receives the start time current at creation, so setStartTime only
		// affects rows created afterwards.
		showingList.setAdapter(new ShowingListCursorAdapter(context, null, 0, _startTimeMs, _gridController));
		
		showingList.setLayoutParams(new ViewGroup.LayoutParams(_gridController.getPixelsPerHour() * 14 * 24, context.getResources()
				.getDimensionPixelSize(R.dimen.guide_row_height)));

		// A fresh StationChannel rides in the tag and is filled in by bind on every rebinding.
		showingList.setTag(new StationChannel());

		return showingList;
	}

	private void bind(Context context, Cursor cursor, ShowingList showingList) {
		CursorCache gridCache = _gridController.getCursorCache();
		
		IStationBase channel = (IStationBase) showingList.getTag();

		// The tagged channel object is reused and rebound from the cursor's current row, then used
		// to look up that station's showings cursor.
		channel.bind(cursor);
		showingList.setPosition(cursor.getPosition());
		showingList.setTag(channel);

		Cursor showingCursor = gridCache
				.getCursor(channel.getStationChannelId());

		showingList.getAdapter().swapCursor(showingCursor);

	}

	/*
	 * Replaces the contents of a view
	 * 
	 * @see
	 * android.widget.CursorAdapter#bindView(android.view.View,
	 * android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (isDEBUG && LogManager.isDebug()) {
			Log.d(TAG, "bindView " + cursor.getPosition());
		}
		
		ShowingList showingList = (ShowingList) view;

		// Clears the previous station's showings before rebinding, so a reused row never shows
		// stale programmes.
		showingList.removeAndCacheAllViews();
		
		bind(context, cursor, showingList);

	}
	
	public void updateCursorMap(Cursor cursor) {
		initIndexer(cursor);
	}

	protected void initIndexer(Cursor cursor) {
		if(cursor == null) return;
		// Number and MOXI sorts index on sc_major_channel; every other sort indexes names on
		// sc_channel_name, using an alphabet built from the cursor's leading rows.
		if (_sortOrder == IStationBase.EStationSort.SORT_STATIONS_BY_NUMBER
				|| _sortOrder == IStationBase.EStationSort.SORT_STATIONS_LIKE_MOXI) {
			_indexer = new NumberIndexer(cursor,
					cursor.getColumnIndex("sc_major_channel"));
		} else {
			_indexer = new AlphabetIndexer(cursor, cursor
					.getColumnIndex("sc_channel_name"),
					getAlphabet(cursor, cursor
							.getColumnIndex("sc_channel_name")));
		}
	}

	public void setStartTime(Calendar time) {
		if (time != null) {
			_startTimeMs = time.getTimeInMillis();
		} else {
			_startTimeMs = 0L;
		}
	}

	@Override
	public int getPositionForSection(int section) {
		// A negative section, a missing indexer or an exception from the indexer all map to
		// position 0.
		if (section < 0) {
			return 0;
		}
		
		if(_indexer == null) return 0;
		
		try{
			return _indexer.getPositionForSection(section);
		} catch(Exception e) {
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {

		if(_indexer == null) return 0;
		
		return _indexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		if(getCursor() == null) return new Object[0];
		
		// Builds the indexer lazily; if that throws, the adapter's cursor is dropped and an empty
		// section list is returned.
		if(_indexer == null) {
			try {
				initIndexer(getCursor());
			} catch(Exception e) {
				Log.w(TAG, "Could not getSections. " + e.getMessage());
				swapCursor(null);
				return new Object[0];
			}
		}
		
		return _indexer.getSections();
	}

	public IStationBase.EStationSort getSortOrder() {
		return _sortOrder;
	}

	public void setSortOrder(IStationBase.EStationSort order) {
		_sortOrder = order;
		if(getCursor() != null) {
			try{
				initIndexer(getCursor());
			} catch(Exception e) {
				Log.w(TAG, "Could not initIndexer. " + e.getMessage());
				// On failure, the cursor is dropped just as in getSections.
				swapCursor(null);
			}
		}
	}

	/**
	 * Names "3ABN", "(X)" and "ABC" in that order give "3(" followed by A–Z, and repeated leading
	 * digits are appended once per row. An empty, closed or null cursor yields just A–Z. The
	 * cursor is left on the first row whose name starts with any other character.
	 */
	private static String getAlphabet(Cursor cursor, int columnIndexName) {
		StringBuilder alphabetA_Z = new StringBuilder();
		Boolean foundNonDigit = false;
		if (cursor != null && (!cursor.isClosed()) && cursor.moveToFirst()) {
			do {
				Character firstChar = cursor.getString(columnIndexName)
						.toUpperCase(Locale.US).charAt(0);
				// leading digits and brackets are collected as sections until
				// the first name that starts with any other character
				if (foundNonDigit == false && ((isInteger(String.valueOf(firstChar)) 
						|| (" (){}[]".indexOf(firstChar) >= 0)))) {
					alphabetA_Z.append(firstChar);
					if (!cursor.moveToNext()) {
						foundNonDigit = true;
					}
				} else {
					foundNonDigit = true;
				}
			} while (foundNonDigit != true);
		}
		alphabetA_Z.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		return alphabetA_Z.toString();
	}

	public static boolean isInteger(String s) {
		try {
			// Called with one-character strings, so only the digits 0–9 return true.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	public View getUnboundView(ViewGroup parent, Context context) {
		// Inflated once, without attaching it to parent, and reused; ChannelList.getChildHeight
		// measures it for a row height.
		if (_unboundView == null) {
			_unboundView = LayoutInflater.from(context).inflate(
					R.layout.guide_program_item, parent, false);
		}
		return _unboundView;
	}
}
