/*
 * Shows the DVR's series recordings in priority order in a drag-sort list and lets the user save a
 * new order. LoadSeriesPriorityAsync fetches the series off the main thread, then builds the
 * adapter, which holds the baseline ("original") order, while `_series` holds the displayed order.
 * The Save button is enabled only when those two orders differ and no DVRPriorityAction is waiting
 * in the outgoing message queue. Across recreation, onSaveInstanceState stores each row's index in
 * the baseline, and the next load rebuilds the displayed order from those indexes. Drag is turned
 * off while the DVR reports a pending scheduling request.
 */
package com.brivivik.whs.views.overlays;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.remote.DVRPriorityAction;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.message.IOutgoingMessage;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.adapters.SeriesPrioritiesArrayAdapter;
import com.brivivik.whs.views.utils.showings.ShowingContent;
import com.brivivik.whs.widgets.dslv.DragSortListView;
import com.brivivik.whs.widgets.dslv.SimpleFloatViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SeriesEditPrioritiesOverlay extends DetailsOverlay implements ITrackableView {
	private static final String TAG = SeriesEditPrioritiesOverlay.class.getSimpleName();
	private static final String PRIORITY_ORDER="PriorityOrder";

	private LinearLayout _loadingProgressBar;
	private SeriesPrioritiesArrayAdapter _adapter;
	private IDVRManager _dvr;
	private DragSortListView _seriesList;
	private LoadSeriesPriorityAsync _loadingSeriesPriorityTask;
	private SaveSeriesPrioritiesAsyncTask _saveSeriesPriorityTask;
	private List<IDVRSeriesRecording> _series;
	private TextView _noMatchesTextView;
	private TextView _countText;
	private View _searchResultsHeader;

	private View _customNav;
	private TextView _txtViewCenteredTitle;
	private int[] _originalSavedOrder=null;
	private Button _saveButton;

	/**
	 * Sends the baseline order and the displayed order to the DVR manager on a worker thread.
	 */
	private class SaveSeriesPrioritiesAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			_dvr.setSeriesPriorities(_adapter.getOriginalSeriesOrder(), _series);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clearing the reference lets the next Save click start a new task; until then, clicks
			// while a save is running start nothing.
			_saveSeriesPriorityTask = null;
		}
	}

	private class LoadSeriesPriorityAsync extends AsyncTask<Void, Void, List<IDVRSeriesRecording>> {
		@Override
		protected List<IDVRSeriesRecording> doInBackground(Void... arg0) {
			// Calls getScheduledEpisodes on each series while still on the worker thread; the
			// returned value is discarded.
			List<IDVRSeriesRecording> seriesInPriorityOrder=_dvr.getAllSeriesInPriorityOrder();
			for (IDVRSeriesRecording series:seriesInPriorityOrder) {
				series.getScheduledEpisodes();
			}
			return seriesInPriorityOrder;
		}

		@Override
		protected void onPostExecute(List<IDVRSeriesRecording> result) {
			_loadingProgressBar.setVisibility(View.GONE);

			// An empty result hides the list and its count header and shows the no-matches text
			// instead.
			if (result.size() > 0) {
				_noMatchesTextView.setVisibility(View.GONE);
				_seriesList.setVisibility(View.VISIBLE);
				_searchResultsHeader.setVisibility(View.VISIBLE);
				_countText.setText(String.format(getResources().getString(R.string.search_result_count), result.size()));
			} else {
				_noMatchesTextView.setVisibility(View.VISIBLE);
				_seriesList.setVisibility(View.GONE);
				_searchResultsHeader.setVisibility(View.GONE);
			}

			List <IDVRSeriesRecording>originalOrder=null;
			// Restores a saved order: each saved entry is an index into the freshly loaded list.
			// For example, saved {2,0,1} with result [A,B,C] gives `_series` [C,A,B] and baseline
			// [A,B,C]. An index outside the result throws.
			if(_originalSavedOrder!=null) {
				_series=new ArrayList<IDVRSeriesRecording>();
				for(int index=0;index<_originalSavedOrder.length; index++ ) {
					_series.add(index, result.get(_originalSavedOrder[index]));
				}
				originalOrder=new ArrayList<IDVRSeriesRecording>(result);
				// Consumed once, so a later load does not reapply a stale order.
				_originalSavedOrder=null;
			} else {
				_series=result;
			}

			_adapter = new SeriesPrioritiesArrayAdapter(getActivity(), _series);
			// Only a restored order sets the baseline explicitly here.
			if(originalOrder!=null) {
				_adapter.setOriginalSeriesOrder(originalOrder);
			}
			initSeriesList();
			// A restored order that differs from the loaded one enables Save straight away.
			setSaveButtonEnabled(isPriorityChanged());
		}

	}

	/**
	 * Used both after a fresh load and when a retained instance rebuilds its view around the
	 * existing adapter.
	 */
	private void initSeriesList() {
		_seriesList.setAdapter(_adapter);
		_seriesList.setFloatViewManager(new SeriesFloatViewManager(_seriesList));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		_dvr=DVRManager.getInstance();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Keeps this fragment instance, with its tasks, adapter and `_series`, across
		// configuration changes, so loadData can reuse them instead of reloading.
		setRetainInstance(true);

		_activityView = view.findViewById(R.id.series_priorities_activity_layout);
		_activityLabel = (TextView)_activityView.findViewById(R.id.showing_activity_label_tv);

		_saveButton = (Button)view.findViewById(R.id.btn_series_priorities_save);
		_saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// At most one save task runs at a time.
				if (_saveSeriesPriorityTask == null) {
					_saveSeriesPriorityTask = new SaveSeriesPrioritiesAsyncTask();
					_saveSeriesPriorityTask.execute();
				}

				// The usage event's category is the "active_tab" preference, or null if it is
				// unset.
				UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "series.edit.priorities.overlay.save", null, null);
			}
		});
		// Stays disabled until a load finishes and the order actually differs.
		setSaveButtonEnabled(false);

		_seriesList = (DragSortListView)view.findViewById(R.id.fragment_series_priorities_lv);
		_noMatchesTextView = (TextView)view.findViewById(R.id.fragment_series_priorities_no_result);
		_loadingProgressBar = (LinearLayout) view.findViewById(R.id.progress);
		setUpCustomViewActionBar(view);

		_countText = (TextView)view.findViewById(R.id.search_size_count);
		// `_series` is already set only when a retained instance is recreating its view.
		if (null != _series) {
			_countText.setText(String.format(getResources().getString(R.string.search_result_count), _series.size()));
		}
		_searchResultsHeader = view.findViewById(R.id.search_results_header);

		_noMatchesTextView.setVisibility(View.GONE);
		if(savedInstanceState!=null) {
			// Read here but applied only by the onPostExecute of a load that loadData starts
			// later.
			_originalSavedOrder=savedInstanceState.getIntArray(PRIORITY_ORDER);
		}
		configureActivity(true);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so every view field loadData touches is already assigned.
		loadData();

	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask skips onPostExecute, so no views are updated after destruction.
		if (_loadingSeriesPriorityTask != null) {
			_loadingSeriesPriorityTask.cancel(true);
			_loadingSeriesPriorityTask = null;
		}

		if (_saveSeriesPriorityTask != null) {
			_saveSeriesPriorityTask.cancel(true);
			_saveSeriesPriorityTask = null;
		}

		super.onDestroy();
	}

	private void loadData() {
		// The load task field is never cleared after completion. A null task therefore means this
		// instance has not loaded yet, and a non-null task means a retained instance that only
		// needs to rebind its list.
		if (_loadingSeriesPriorityTask == null) {
			// Set up the list.
			_loadingProgressBar.setVisibility(View.VISIBLE);
			_seriesList.setVisibility(View.GONE);
			_loadingSeriesPriorityTask = new LoadSeriesPriorityAsync();
			_loadingSeriesPriorityTask.execute();
		} else {
			_loadingProgressBar.setVisibility(View.GONE);
			initSeriesList();
			setSaveButtonEnabled(isPriorityChanged());
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Records, for each displayed row, its index in the baseline found with indexOf. For
		// example, baseline [A,B,C] shown as [C,A,B] is saved as {2,0,1}.
		if(_adapter!=null) {
			List<IDVRSeriesRecording> originalOrder=_adapter.getOriginalSeriesOrder();
			int[] priorityOrder=new int[originalOrder.size()];
			for(int row=0;row<_series.size();row++) {
				IDVRSeriesRecording series=_series.get(row);
				priorityOrder[row]=originalOrder.indexOf(series);
			}
			outState.putIntArray(PRIORITY_ORDER, priorityOrder);
		}
	}

	@Override
	public void heedDVRUpdate() {
		// A DVR update makes the current displayed order the new baseline, so isPriorityChanged
		// becomes false. configureActivity then recomputes the Save button.
		_originalSavedOrder=null;
		if(isVisible()) {
			if(_adapter!=null) {
				_adapter.setOriginalSeriesOrder(_series);
				_adapter.notifyDataSetChanged();
			}
			configureActivity(true);
		}
	}

	@Override
	public void heedMessageAdd() {
		if (isVisible()) {
			configureActivity(true);
		}
		// Reordering is blocked while the DVR has a scheduling request outstanding.
		boolean priorityRequestExists = _dvr.hasSchedulingRequest() ;
		_seriesList.setDragEnabled(!priorityRequestExists);
	}

	@Override
	public void heedMessageRemove() {
		if (isVisible()) {
			configureActivity(true);
		}

		boolean priorityRequestExists = _dvr.hasSchedulingRequest() ;
		_seriesList.setDragEnabled(!priorityRequestExists);
	}

	/**
	 * Uses the description of the first queued message whose action is a DVRPriorityAction as the
	 * activity text, or null if there is none. Any exception, including a cast failure, is logged
	 * and leaves the text null.
	 */
	private boolean configureActivity(boolean isVisible) {
		String activityText = null;
		try {
			if (_dvr.getMoxi() != null) {
				for (IOutgoingMessage message : _dvr.getMoxi().getMessageQueue().getQueue()) {
					IRCCOutgoingMessage rccMessage = (IRCCOutgoingMessage)message;
					if (rccMessage.getAction() instanceof DVRPriorityAction) {
						activityText = rccMessage.getAction().getDescription();
						break;
					}
				}
			}
		} catch (Exception exception) {
			Log.e(TAG, "failed to configure activity", exception);
		}

		return setActivity(activityText);
	}

	@Override
	public boolean setActivity(String activity) {
		// Save is allowed only with no pending activity and a changed order.
		boolean hasActivity = super.setActivity(activity);
		setSaveButtonEnabled(!hasActivity && isPriorityChanged());
		return hasActivity;
	}

	private void setSaveButtonEnabled(boolean enabled) {
		_saveButton.setEnabled(enabled);
	}

	private boolean isPriorityChanged() {
		if (_adapter == null) {
			return false;
		}

		// Compares element by element with equals: baseline [A,B,C] against displayed [A,C,B]
		// counts as changed.
		return !Arrays.equals(_adapter.getOriginalSeriesOrder().toArray(), _series.toArray());
	 }

	@Override
	public String getTrackerIdentity() {
		return "series.edit.priorities.overlay";
	}

	@Override
	public void heedParentalControlsStatus() {
		removeAllOverlays();
	}

	@Override
	public String getTitle() {
		return this.getResources().getString(R.string.series_priorities_title);
	}

	@Override
	public int getLayout() {
		return R.layout.fragment_series_edit_priorities;
	}

	/**
	 * Tints the dragged row's title and priority number in the brand color while it floats, and
	 * restores the normal text color on drop.
	 */
	private class SeriesFloatViewManager extends SimpleFloatViewManager {
		public SeriesFloatViewManager(ListView listView) {
			super(listView);
		}

		@Override
		public View onCreateFloatView(int position) {
			// Converts an adapter position into a visible child index. For example, position 5
			// with one header and first visible position 3 gives child 3. A row scrolled off
			// screen yields null and no float view.
			View view = _seriesList.getChildAt(position + _seriesList.getHeaderViewsCount() - _seriesList.getFirstVisiblePosition());

			if (view == null) {
				return null;
			}

			// The recoloring happens before super.onCreateFloatView builds the floating view from
			// this row.
			ShowingContent.ShowingItemWrapper wrapper = ShowingContent.getPopulatedItem(view);
			int brandColor = BaseApplication.getBrandColor();
			wrapper.title.setTextColor(brandColor);
			wrapper.priorityNumber.setTextColor(brandColor);

			View floatView = super.onCreateFloatView(position);
			// Stored as the tag so onDestroyFloatView can find the same wrapper and reset its
			// colors.
			floatView.setTag(wrapper);

			return floatView;
		}

		@Override
		public void onDestroyFloatView(View floatView) {
			ShowingContent.ShowingItemWrapper wrapper = (ShowingContent.ShowingItemWrapper)floatView.getTag();

			if (null != wrapper) {
				int color = _seriesList.getContext().getResources().getColor(R.color.text);
				wrapper.title.setTextColor(color);
				wrapper.priorityNumber.setTextColor(color);
			}
			// A drop may have changed the order, so the Save button is re-evaluated here.
			setSaveButtonEnabled(isPriorityChanged());
			super.onDestroyFloatView(floatView);
		}
	}

	private void setUpCustomViewActionBar(View containerView) {
		LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
		_customNav = inflater.inflate(R.layout.custom_layout_actionbar_centered_title, null);
		_txtViewCenteredTitle = (TextView)_customNav.findViewById(R.id.title_action_bar);
		String titleText = getTitle();
		_txtViewCenteredTitle.setText(titleText);
		// Centers the custom title view in the action bar at its natural size.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		getActivity().getActionBar().setCustomView(_customNav, params);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
	}

	/**
	 * This overlay is not tied to one recording or showing, so these members return null or do
	 * nothing.
	 */
	@Override
	public String activityTextForRecording(IDVRRecording recording) {
		return null;
	}

	@Override
	public void setRecording(IDVRRecording recording) {

	}

	@Override
	public IShowingBase getShowing() {
		return null;
	}

	@Override
	public IDVRRecording getRecording() {
		return null;
	}
}
