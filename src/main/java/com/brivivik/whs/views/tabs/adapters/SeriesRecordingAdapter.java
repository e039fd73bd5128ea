/*
 * Shows series recordings as the groups of an expandable list backed by a group cursor, with no
 * child cursor supplied for any group. setGroupCursor rebuilds a section indexer by title or by
 * scheduled start date, and the SectionIndexer methods delegate to it, so the sort setters must be
 * called before setGroupCursor. bindGroupView fills each row from a Showing kept in the view tag
 * and stores the recording id and lock type as keyed tags. The group click listener reads those
 * tags to open the series overlay, asking for a PIN when the recording is locked. Station logo
 * clicks open a station overlay after subscription and parental checks, and touch-up points are
 * recorded as the overlay animation origin.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.parentalcontrols.ParentalControls.EPCLockType;
import com.brivivik.whs.views.overlays.SeriesRecordingOverlay;
import com.brivivik.whs.views.overlays.StationOverlay;
import com.brivivik.whs.views.utils.FragmentHelper;
import com.brivivik.whs.views.utils.showings.ShowingContent;
import com.brivivik.whs.widgets.StationImage;
import com.brivivik.whs.widgets.indexers.ArticleIndexer;
import com.brivivik.whs.widgets.indexers.DateIndexer;
import com.brivivik.whs.widgets.indexers.NoEmptySectionsIndexer;

/**
 * Adapts Series Showings to Series Recording List
 */
public class SeriesRecordingAdapter extends CursorTreeAdapter implements SectionIndexer,
		View.OnClickListener, View.OnTouchListener {
	private static final String TAG = SeriesRecordingAdapter.class.getSimpleName();

	/**
	 * The adapter never attaches these listeners itself; the owner must fetch them through the
	 * getters and register them on the ExpandableListView.
	 */
	private ResultGroupClickListener _resultGroupClickListener = new ResultGroupClickListener();
	private ResultChildClickListener _resultChildClickListener = new ResultChildClickListener();

	/**
	 * Must be a BaseFragment, because addOverlayFragment casts it to one and would throw
	 * ClassCastException otherwise.
	 */
	private Fragment _fragment;

	public SeriesRecordingAdapter(final Context context, final Fragment fragment) {
		// Starts with no cursor, so the list stays empty until setGroupCursor is given one.
		super(null, context);
		_fragment = fragment;
		// The default ordering is by title, ascending.
		_sortByTitle = true;
		_sortAscending = true;
	}

	@Override
	public void setGroupCursor(final Cursor cursor) {
		if (null != _indexer && _indexer instanceof ArticleIndexer) {
			((ArticleIndexer) _indexer).setCursor(null);
		}
		// With a null cursor the previous indexer is kept, and only the superclass receives the
		// null.
		if (null != cursor) {
			if (_sortByTitle) {
				// The title indexer reads the program_title column and follows the current
				// ascending or descending flag.
				_indexer = new ArticleIndexer(cursor, cursor.getColumnIndex(
						"program_title"), _sortAscending);
				_indexer = new NoEmptySectionsIndexer(_indexer, cursor);
			} else {
				// The date indexer reads sched_start_date and ignores _sortAscending.
				_indexer = new DateIndexer(cursor, cursor.getColumnIndex(
						"sched_start_date"));
				_indexer = new NoEmptySectionsIndexer(_indexer, cursor);
			}
		}
		// The indexer is replaced before the superclass swaps the cursor and notifies observers,
		// so views rebuilt from that notification already see matching sections.
		super.setGroupCursor(cursor);
	}

	/**
	 * This takes effect only at the next setGroupCursor call, which builds the indexer.
	 */
	public void setSortByTitle(final boolean on) {
		_sortByTitle = on;
	}

	/**
	 * Like the title flag, this is read only when setGroupCursor builds a new indexer.
	 */
	public void setSortOrder(final boolean on) {
		_sortAscending = on;
	}

	// Fields
	private SectionIndexer _indexer;
	private boolean _sortByTitle;
	private boolean _sortAscending;

	@Override
	protected View newGroupView(final Context context,
								final Cursor cursor,
								final boolean isExpanded,
								final ViewGroup parent) {
		if (LogManager.isDebug()) {
			Log.d(TAG, "newGroupView " + cursor.getPosition());
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing the parent with attach set to false gives the row the parent's layout params,
		// while the list adds the view itself.
		View view = inflater.inflate(R.layout.series_recording_list_item,
				parent,
				false);

		ImageView stationImage = (ImageView) view.findViewById(R.id.overlay_airings_station_logo_iv);

		// The row and the logo both report touches so onTouch can record the touch-up position;
		// onTouch returns false, so clicks still fire.
		view.setOnTouchListener(this);
		stationImage.setOnTouchListener(this);
		// This single Showing is rebound on every bindGroupView, so a recycled row always shows
		// its current cursor row.
		view.setTag(new Showing());
		return view;
	}

	@Override
	protected View newChildView(final Context context,
								final Cursor cursor,
								final boolean isLastChild,
								final ViewGroup parent) {
		if (LogManager.isDebug()) {
			Log.d(TAG, "newChildView " + cursor.getPosition());
		}
		// No child rows are built, since getChildrenCursor supplies no cursor for any group.
		return null;
	}

	@Override
	protected void bindGroupView(final View view,
								 final Context context,
								 final Cursor cursor,
								 final boolean isExpanded) {
		if (LogManager.isDebug()) {
			Log.d(TAG, "bindGroupView " + cursor.getPosition());
		}

		// This reads the Showing placed in the tag by newGroupView and overwrites its data with
		// the current row.
		IShowing series = (IShowing) view.getTag();
		series.bind(cursor);

		// The showing's own lock type is used unless the _id resolves to a DVR series recording,
		// whose lock type then takes precedence.
		EPCLockType lockType = series.getLockType();
		String recordingId = ColumnHelper.getCursorString(cursor, "_id", null);
		// A null or empty _id skips the DVR lookup.
		if (null != recordingId && !recordingId.isEmpty()) {
			IDVRRecording recording = DVRManager.getInstance().recordingForIdentity(recordingId);
			if (recording instanceof DVRSeriesRecording) {
				lockType = ((DVRSeriesRecording) recording).getLockType();
			}
		}

		ShowingContent.ShowingItemWrapper showingItemWrapper = ShowingContent.populateShowing(context, view, series);

		TextView countTextView = (TextView) view.findViewById(R.id.overlay_airings_count_tv);
		ViewGroup countLayout = (ViewGroup) view.findViewById(R.id.ll_count_tv_container);

		Button deleteButton = (Button) view.findViewById(R.id.deleteButton);
		if (null != deleteButton) {
			deleteButton.setVisibility(View.GONE);
		}

		String stationId = String.valueOf(series.getStation().getTmsid());
		StationImage stationImage = (StationImage) view.findViewById(R.id.overlay_airings_station_logo_iv);
		stationImage.setStationId(stationId);

		// Keyed tags are used because the plain tag holds the Showing; ResultGroupClickListener
		// reads these two tags on click.
		view.setTag(R.id.series_recording_id, recordingId);
		view.setTag(R.id.series_recording_locked, lockType);

		stationImage.setOnClickListener(this);
		// onClick reads this station tag to look up channel details and open the station overlay.
		stationImage.setTag(R.id.station_id, series.getStation());

		// Unlocked rows show the episode count and date only when a start date exists and is not
		// zero; phone and tablet layouts use different date containers.
		if (EPCLockType.PCLOCK_UNLOCKED == lockType) {
			if (null != series.getStartDate() &&
					0 != series.getStartDate().getTimeInMillis()) {
				countTextView.setVisibility(View.VISIBLE);
				countLayout.setVisibility(View.VISIBLE);
				if (MoxiDefaults.defaults().isPhone()) {
					view.findViewById(R.id.overlay_airings_date_rl).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.overlay_airings_date_count_ll).setVisibility(View.VISIBLE);
				}

				// For example, a _total of "12" gives "12 " followed by the localized episodes
				// label.
				countTextView.setText(ColumnHelper.getCursorString(cursor, "_total", null) +
						" " + context.getString(R.string.search_result_episodes));
			} else {
				// INVISIBLE keeps the count's space in the layout, while GONE removes the
				// container entirely.
				countTextView.setVisibility(View.INVISIBLE);
				countLayout.setVisibility(View.GONE);
				if (MoxiDefaults.defaults().isPhone()) {
					view.findViewById(R.id.overlay_airings_date_rl).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.overlay_airings_date_count_ll).setVisibility(View.INVISIBLE);
				}
			}

			// Set image and logo
			view.findViewById(R.id.overlay_airings_status_iv).setVisibility(View.GONE);
			stationImage.setVisibility(View.VISIBLE);
		} else {
			// Locked rows hide the count, date, status icon and logo; the logo is INVISIBLE so the
			// row keeps its width.
			countTextView.setVisibility(View.INVISIBLE);
			if (MoxiDefaults.defaults().isPhone()) {
				view.findViewById(R.id.overlay_airings_date_rl).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.overlay_airings_date_count_ll).setVisibility(View.INVISIBLE);
			}
			view.findViewById(R.id.overlay_airings_status_iv).setVisibility(View.GONE);
			stationImage.setVisibility(View.INVISIBLE);
		}
		// This runs after all the visibility changes, so the lock status is applied to the row in
		// its final state.
		ShowingContent.setParentalLockStatus(view, showingItemWrapper, lockType);
	}

	@Override
	protected void bindChildView(final View view,
								 final Context context,
								 final Cursor cursor,
								 final boolean isLastChild) {

		if (LogManager.isDebug()) {
			Log.d(TAG, "bindChildView " + cursor.getPosition());
		}
		// Child rows only get their delete button hidden.
		Button deleteButton = (Button) (view.findViewById(R.id.deleteButton));
		if (null != deleteButton) {
			deleteButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected Cursor getChildrenCursor(final Cursor groupCursor) {
		return null;
	}

	@Override
	public int getPositionForSection(final int section) {
		// This depends on setGroupCursor having built an indexer from a non-null cursor.
		return _indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(final int position) {
		// Positions past the end are clamped to the last group. With 10 groups, position 12
		// becomes 9 and position 3 stays 3; with 0 groups it becomes -1.
		int positionForSection = getGroupCount();
		if (position >= positionForSection) {
			positionForSection = positionForSection - 1;
		} else {
			positionForSection = position;
		}
		return _indexer.getSectionForPosition(positionForSection);
	}

	@Override
	public Object[] getSections() {
		return _indexer.getSections();
	}

	@Override
	public void onClick(final View view) {
		final EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
		// Only station logo clicks are handled; the whole row is handled by the group click
		// listener.
		if (view.getId() == R.id.overlay_airings_station_logo_iv) {
			final IStationBase station = (IStationBase) view.getTag(R.id.station_id);

			final IStationChannel stationChannel = GuideManager.getInstance().getChannelDetails(station.getTmsid(), station.getMajorChannelNumber());

			// For an unsubscribed channel, while "mobile_filter_unsubscribed" is true (the
			// default), an alert is shown instead of the overlay. A null channel goes on to the
			// parental check.
			if (null != stationChannel && !stationChannel.isSubscribed() &&
					MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true)) {
				MoxiSharedPreferences.displayAlert("alert_display_untunable_station", null, "alert_ok");
			} else {
				EPCLockType epcLockType = ParentalControls.getInstance().lockTypeForStation(stationChannel);
				// A locked station opens the overlay only after a successful PIN entry.
				if (epcLockType == EPCLockType.PCLOCK_LOCKED) {
					// Ask for password
					ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {

						public void onPINEntryResult(final boolean success) {
							if (success) {
								openStationRecordingOverlay(station);
							}
						}
					});
				} else {
					openStationRecordingOverlay(station);
				}
			}
		}
	}

	/**
	 * Open series recordings overlay
	 *
	 * @param recordingId recordingID
	 */
	private void openSeriesRecordingOverlay(final String recordingId) {
		/*
			launch the series recording overlay
		 */
		Fragment seriesRecordingOverlay = SeriesRecordingOverlay.newInstance(recordingId);
		// Series overlays are shown through the hosting fragment.
		addOverlayFragment(seriesRecordingOverlay);
	}

	/**
	 * Open station recordings overlay
	 *
	 * @param station station
	 */
	private void openStationRecordingOverlay(final IStationBase station) {
		/*
			launch the station recording overlay
		 */
		Fragment stationOverlay = StationOverlay.newInstance(station.getTmsid(), station.getMajorChannelNumber());

		// The station overlay is identified by the station's tmsid and major channel number.
		addOverlayFragment(stationOverlay);
	}

	/**
	 * Add overlay fragment
	 *
	 * @param overlay overlay fragment
	 */
	private void addOverlayFragment(final Fragment overlay) {
		/*
			launch the overlay fragment
		 */
		((BaseFragment) _fragment).addOverlayFragment(overlay, true);
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Raw screen coordinates go into static fields of FragmentHelper so the next overlay
			// can start its animation from the touch point.
			FragmentHelper._animationStartPositionX = event.getRawX();
			FragmentHelper._animationStartPositionY = event.getRawY();
		}
		// Returning false leaves the event unconsumed, so click handling still runs.
		return false;
	}

	/**
	 * When clicked, determine if the show is lock and launch the correct overlay fragment
	 */
	private class ResultGroupClickListener implements ExpandableListView.OnGroupClickListener {
		@Override
		public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
			EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;

			// Both tags were stored by bindGroupView for this row.
			EPCLockType recordingLockType = (EPCLockType) v.getTag(R.id.series_recording_locked);
			final String seriesRecordingId = (String) v.getTag(R.id.series_recording_id);
			if (recordingLockType == EPCLockType.PCLOCK_LOCKED) {
				// Ask for password
				ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {

					public void onPINEntryResult(final boolean success) {
						if (success) {
							openSeriesRecordingOverlay(seriesRecordingId);
						}
					}
				});
				// Returning true consumes the click while the PIN prompt is pending.
				return true;
			} else {
				openSeriesRecordingOverlay(seriesRecordingId);
			}
			// For unlocked rows the overlay is opened and false is returned, so the list also
			// performs its default group click handling.
			return false;
		}
	}

	/**
	 * Used when group is expanded
	 */
	private class ResultChildClickListener implements ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
			onListItemClicked(v);
			// Child clicks are always reported as consumed.
			return true;
		}
	}

	private void onListItemClicked(final View view) {
	}

	/**
	 * The caller registers this on the ExpandableListView with setOnGroupClickListener.
	 */
	public ResultGroupClickListener getGroupClickListener() {
		return _resultGroupClickListener;
	}

	public ResultChildClickListener getChildClickListener() {
		return _resultChildClickListener;
	}
}
