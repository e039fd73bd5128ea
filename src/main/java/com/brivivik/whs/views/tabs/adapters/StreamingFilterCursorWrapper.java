/*
 * Hides rows of a wrapped cursor that cannot be streamed, and optionally rows that are parentally
 * locked. The constructor scans every underlying row once and records the accepted row numbers in
 * index. Every movement method then goes through moveToPosition, which maps a filtered position to
 * its underlying row, so callers see contiguous positions from 0 to count minus one.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

/**
 * Filters out the rows that are not streamable, based on each row's type. If it is REC, it only keeps the
 * ones that are available for streaming, if VOD, it keeps all, otherwise it keeps the streamable showings.
 * Optionally also drops locked showings when the search source is not recordings.
 */
public class StreamingFilterCursorWrapper extends CursorWrapper {
	/**
	 * This holds the underlying row count during the scan and the accepted row count afterwards.
	 */
	private int count = 0;

	// Stored position
	private int pos = 0;

	// Index of items
	private int[] index;

	public StreamingFilterCursorWrapper(final Cursor cursor, final SearchQuery.SearchSource source, final boolean applyParentalControls) {
		super(cursor);
		count = super.getCount();

		// The array is sized for the worst case of all rows being kept; only its first count
		// entries are used.
		index = new int[count];
		Showing si = null;
		String objectType;
		String cursorRecordingId;
		Boolean recStreamable;
		for (int i = 0; i < count; i++) {
			super.moveToPosition(i);
			// A row without a _type column is treated as a recording.
			objectType = ColumnHelper.getCursorString(cursor, "_type", "REC");
			si = null;
			cursorRecordingId = ColumnHelper.getCursorString(cursor, "_id", null);
			recStreamable = false;

			if ("REC".equals(objectType)) {
				IDVRShowRecording dvrShowRecording = (IDVRShowRecording) DVRManager.getInstance()
						.recordingForIdentity(cursorRecordingId);
				if (dvrShowRecording != null) {
					recStreamable = dvrShowRecording.isStreamable();
				}
			} else if ("VOD".equals(objectType)) {
				recStreamable = true;
			} else {
				// Guide showings are looked up by _id parsed as an integer; a non-numeric id makes
				// Integer.valueOf throw out of the constructor.
				si = GuideManager.getInstance().getShowingDetails(Integer.valueOf(cursorRecordingId));
				if (si != null) {
					recStreamable = si.isStreamable();
				}
			}
			// si is set only for guide showings, so recording and VOD rows pass the parental check
			// through the null branch of acceptShowingAccordingParentalControl.
			if (applyParentalControls && source != SearchQuery.SearchSource.RECORDINGS) {
				if (recStreamable && acceptShowingAccordingParentalControl(si)) {
					index[pos++] = i;
				}
			} else if (recStreamable) {
				index[pos++] = i;
			}
		}
		// For example, with 5 rows where 0, 2 and 3 are accepted, index starts {0,2,3} and count
		// becomes 3, so position 1 maps to underlying row 2.
		count = pos;
		pos = 0;
		moveToFirst();
	}

	private Boolean acceptShowingAccordingParentalControl(final IShowingBase showing) {
		return (null == showing) ? true : showing.getLockType() == ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
	}

	@Override
	public boolean move(final int offset) {
		return moveToPosition(pos + offset);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(pos + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(pos - 1);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(count - 1);
	}

	@Override
	public boolean moveToPosition(final int pos) {
		// pos is stored even when it is out of range, so moveToPosition(-1) followed by moveToNext
		// lands on position 0.
		this.pos = pos;

		if ((pos < count) && (pos >= 0)) {
			return super.moveToPosition(index[pos]);
		}

		return false;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public int getPosition() {
		return pos;
	}

	@Override
	public final boolean isBeforeFirst() {
		// An empty cursor reports itself as both before the first row and after the last.
		if (getCount() == 0) {
			return true;
		}
		return getPosition() == -1;
	}

	@Override
	public final boolean isAfterLast() {

		if (getCount() == 0) {
			return true;
		}
		return getPosition() == getCount();
	}
}
