/*
 * Shows the DVR screen, which lists recorded, scheduled or series recordings in an expandable
 * list, with a side drawer for picking the type and buttons for sorting. One group loader
 * (LOADER_ID) queries the DVR database using the current type, sort and streaming-only flag. Child
 * loaders with other ids fill each group's rows through the group adapter. Broadcasts about the
 * DVR, the lineup and parental controls re-run the group query, while message broadcasts only swap
 * the reload button and its spinner. Type, sort and streaming choices live in shared preferences:
 * they are read in onCreate and written back in onDestroy, and the type and streaming flag are
 * also written as soon as they change.
 */
package com.brivivik.whs.views.tabs;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.ColorizeBrandColorHelper;
import com.brivivik.whs.util.NamedFormatter;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.RecordingsQuery;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.RecordedTVOptionsOverlay;
import com.brivivik.whs.views.overlays.SeriesEditPrioritiesOverlay;
import com.brivivik.whs.views.tabs.adapters.RecordedTVNavigationSpinnerAdapter;
import com.brivivik.whs.views.tabs.adapters.RecordingGroupAdapter;
import com.brivivik.whs.views.tabs.adapters.SeriesRecordingAdapter;
import com.brivivik.whs.views.utils.ButtonSwipeHandler;
import com.brivivik.whs.views.utils.CustomDrawerLayout;
import com.brivivik.whs.views.utils.IGroupedShowingsLoader;
import com.brivivik.whs.views.utils.ListViewRefresher;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;
import com.brivivik.whs.widgets.OptionsHeaderToggle;
import com.brivivik.whs.widgets.RadioButtonCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the loader callbacks for both the group query and the per-group child queries. It is also
 * passed to the options overlay as target fragment, and onSort and onShowOptionsFilter apply the
 * choices reported back from there.
 */
public class RecordedTVTab extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener,
FilterOptionsOverlay.SortOptionsListener, FilterOptionsOverlay.FilterOptionsListener, IGroupedShowingsLoader{
	
	private static final String TAG = "RecordedTVTab";
	
	/**
	 * Id of the group-level loader; any other id that reaches onCreateLoader, onLoadFinished or
	 * onLoaderReset is treated as a child loader for one group of the group adapter.
	 */
	private static final int LOADER_ID = -1;
	
	/**
	 * Bundle flag that makes onCreateLoader hide the list and empty label while a foreground query
	 * runs; background refreshes leave the list on screen.
	 */
	private static final String LOADER_BUNDLE_KEY_FOREGROUND = "loader_key_foreground";
	
	/**
	 * Despite the names, these keys are used with shared preferences, not with a Bundle; the
	 * recording type is stored as its enum ordinal.
	 */
	private static final String BUNDLE_KEY_RECORDING_TYPE = "key_rec_type";
	private static final String BUNDLE_KEY_SORT_TITLE_BOOL = "key_sort_title";
    private static final String BUNDLE_KEY_SORT_ASC_BOOL = "key_sort_asc";
	
    /**
     * Preference key for the streaming-only filter, written both by saveInstanceState and
     * immediately by onShowOptionsFilter.
     */
    private static final String RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE = "key_persistent_streamable_toggle";
	
	/**
	 * Expanded group position kept separately for the recorded and scheduled lists, -1 meaning
	 * none, so expandGroup can reopen it after each reload of that type.
	 */
	private int _expandedRecordedGroupPos = -1;
	private int _expandedScheduledGroupPos= -1;
	
	//A boolean flag that controls if the list should scroll to the top after a search
	private boolean _shouldScrollToTop = false;
	
	private ExpandableListView _recordingResults;
	private TextView _noneLabel;
	private TextView _headerShowsCount;

	private TextView _prioritiesButton;
	private TextView _recordedTvButton;
	private TextView _scheduledButton;
	private TextView _seriesButton;
	/**
	 * Reload action and its progress twin; configureReloadButton shows exactly one of the two once
	 * the menu exists.
	 */
	private MenuItem _reloadButton;
	private MenuItem _reloadProgressBar;
	private RadioGroup _sortGroup;
	private RadioButtonCenter _alphaButton;
	private RadioButtonCenter _timeButton;
	/**
	 * Drawer entry currently drawn in the brand colour; highlightSelectedItem resets it to the
	 * list colour before moving the highlight.
	 */
	private TextView _selectedItem;
	private TextView _txtViewCenteredTitle;
	private CustomDrawerLayout _drawerLayout;
	/**
	 * Content view that the drawer toggle's slide callback shifts sideways as the drawer opens.
	 */
	protected View _contentFrame;
	private RelativeLayout _drawerList;
	private ActionBarDrawerToggle _drawerToggle;
	private View _customNav;
	private MenuItem _optionsItem;
	/**
	 * Checkable action view for the options item, only created on API levels below 16 and null
	 * otherwise.
	 */
	private OptionsHeaderToggle _optionToggle;
	/**
	 * Created on first use by getHandler and bound to the main looper.
	 */
	private Handler _handler = null;
	/**
	 * Cleared in onDestroy; both the receiver and the posted expand runnable check it so they skip
	 * work once the fragment is gone.
	 */
	private BroadcastReceiver _receiver;
	private RecordingsQuery.RecordingType _recordingType;
	private boolean _sortByTitle;
    private boolean _sortAsc;
	
	RecordedTVNavigationSpinnerAdapter _navAdapter;
	
	/**
	 * Last X offset applied on the pre-API-11 animation path, so the next slide animates from
	 * where the content was left.
	 */
	protected float _lastTranslate = 0.0f;
	/**
	 * The group adapter serves the recorded and scheduled lists and receives every child cursor;
	 * the series adapter only receives the group cursor.
	 */
	private RecordingGroupAdapter _groupAdapter;
	private SeriesRecordingAdapter _seriesAdapter;
	private ListViewRefresher _listViewRefresher;
	
	private Button _editModeButton;
	private LinearLayout _editModeBottomPanel;
	private boolean _editModeEnabled = false;

    /**
     * When true, queries are built with the streaming-only flag and the options icon is drawn as
     * selected.
     */
    private boolean _showOnlyStreaming = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		// Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called on this fragment.
		setHasOptionsMenu(true);

		//Initialize with defaults
		_recordingType = RecordingsQuery.RecordingType.values()[MoxiSharedPreferences.getInstance().getInt(BUNDLE_KEY_RECORDING_TYPE, 0)];
		// These starting values are replaced straight away by readInstanceState, which falls back
		// to false for both sort flags when nothing is stored.
		_sortByTitle = true;
		_sortAsc  = true;

		//Restore the saved state from the shared preferences
        readInstanceState(savedInstanceState);
		
		//Setup the group adapter
		_groupAdapter = new RecordingGroupAdapter(getActivity(), this);
		// Both adapters live for the whole fragment; setAdapterByType only swaps which one the
		// list shows.
		_seriesAdapter = new SeriesRecordingAdapter(getActivity(), this);
		
		//Register the receiver
		_receiver = new BroadcastReceiver() {
			
			// Dispatches on the action string. The null check drops broadcasts that arrive after
			// onDestroy has unregistered and cleared the receiver. Parental-control status changes
			// are handled exactly like a DVR update.
			@Override
			public void onReceive(Context context, Intent intent) {
				if(_receiver != null) {
					if(intent.getAction().equals("message_add")) {
                        Log.i(TAG, "onReceive: " + intent.getAction());
						heedMessageAdd();
					}
					else if(intent.getAction().equals("message_remove")) {
                        Log.i(TAG, "onReceive: " + intent.getAction());
						heedMessageRemove();
					}
					else if(intent.getAction().equals("dvr_update")) {
                        Log.i(TAG, "onReceive: " + intent.getAction());
						heedDVRUpdate();
					}
					else if(intent.getAction().equals("moxi_lineup_update")) {
                        Log.i(TAG, "onReceive: " + intent.getAction());
						heedLineupUpdate();
					} else if(intent.getAction().equals("image_loaded")) {
						// Only logged; heedLogosUpdate refreshes cells whatever the station.
						String stationId = intent.getStringExtra("image_extra_station");
                        Log.i(TAG, "onReceive: " + intent.getAction() + ", id = "+ stationId);
						heedLogosUpdate(stationId);
					} else if(intent.getAction().equals("parental_controls_status")) {
						heedDVRUpdate();
					}
				}
			}
		};
		
		// The actions added here must match the branches in onReceive; a new action needs adding
		// in both places.
		IntentFilter filter = new IntentFilter();
		filter.addAction("message_add");
		filter.addAction("message_remove");
		filter.addAction("dvr_update");
		filter.addAction("moxi_lineup_update");
		filter.addAction("image_loaded");
		filter.addAction("parental_controls_status");
		// Registered in onCreate and removed in onDestroy, so the receiver spans the fragment's
		// whole life, including times when no view exists.
		BaseApplication.registerNotificationReceiver(_receiver, filter);
		
		//Initialize the loaders
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_recorded_tv, container, false);
		// Looked up before setupActionBar, because the drawer toggle built there moves this frame
		// when the drawer slides.
		_contentFrame = view.findViewById(R.id.content_frame);
		
		// Creates the drawer layout and toggle that progressEnd and the final syncState call
		// depend on.
		setupActionBar(view);
		_editModeButton = (Button)view.findViewById(R.id.edit_mode_button);
		// The edit button starts hidden; only disableEditMode makes it visible again.
		_editModeButton.setVisibility(View.GONE);
		_noneLabel = (TextView) view.findViewById(R.id.recorded_tv_results_status_tv);
		// Stays invisible until progressEnd knows whether the query found anything.
		_noneLabel.setVisibility(View.INVISIBLE);
		_headerShowsCount = (TextView) view.findViewById(R.id.recorded_tv_header_shows_count);
		_sortGroup = (RadioGroup) view.findViewById(R.id.recorded_tv_sort_rg);
		_timeButton = (RadioButtonCenter)view.findViewById(R.id.recorded_tv_sort_time_rb);
		_timeButton.setOnClickListener(this);
		_alphaButton = (RadioButtonCenter)view.findViewById(R.id.recorded_tv_sort_alpha_rb);
		_alphaButton.setOnClickListener(this);
		// Must run before setSelectedItem, which highlights one of the drawer buttons looked up
		// here.
		setUpOptionsButtons(view, savedInstanceState);
		setSelectedItem(_recordingType);

		_recordingResults = (ExpandableListView) view.findViewById(R.id.display_results_elv);
		// Hands the list view to the group adapter before any cursor is delivered to it.
		_groupAdapter.setExpandableListView(_recordingResults);

		// Phones hide the inline sort buttons; sorting there goes through the options overlay,
		// which is given the current sort and reports back through onSort.
		if (MoxiDefaults.defaults().isPhone()) {
            _sortGroup.setVisibility(View.GONE);
        }

		
		// set the adapter of the list particular to the type of menu selected (recorded tv, scheduled, etc
		updateSelectedNavigationItem();
		
		// Used by heedLogosUpdate to redraw list cells when an image arrives.
		_listViewRefresher = new ListViewRefresher(_recordingResults);
		_listViewRefresher.setReloadDataRunnable(new Runnable() {
			
			@Override
			public void run() {
				
			}
		});
		setAdapterByType();
		// Draws the sort buttons for the restored sort field and direction.
		updateSortFilterButtons();
		// Brings the drawer indicator in line with the drawer's current open state now that the
		// toggle is attached.
		_drawerToggle.syncState();
		return view;
	}

	@Override
	public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
		super.onDestroyView();
	}


	/**
	 * Nothing goes into the Bundle; state is written to shared preferences in onDestroy instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		
		// Clearing the receiver also stops pending expand runnables, which check _receiver before
		// touching the list.
		if(_receiver != null) {
			BaseApplication.unregisterNotificationReceiver(_receiver);
			_receiver = null;
		}

        // Sort field and direction are only persisted here, on destruction; type and streaming
        // flag were already saved when they changed.
        saveInstanceState();
	}


	/**
	 * Checks the edit-mode buttons first. It then handles exactly one of: a sort button, the
	 * priorities button, or any other id as a drawer type choice.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.edit_mode_button) {
			onEditModeChanged(true);
		}
		
		if(id == R.id.edit_mode_bottom_panel_cancel) {
			onEditModeChanged(false);
		} 
		
		if(id == R.id.edit_mode_bottom_panel_deleted_selected) {
			onEditModeBulkDeletion();
			onEditModeChanged(false);
		}
		
		// Tapping the active sort field reverses the direction; tapping the other field switches
		// field and keeps the direction. Example: from title ascending, tapping alpha gives title
		// descending, and then tapping time gives time descending.
		if (id == R.id.recorded_tv_sort_time_rb || id == R.id.recorded_tv_sort_alpha_rb) {
			boolean pressedAlpha = id == R.id.recorded_tv_sort_alpha_rb;
			boolean isCheckedAlpha = _sortByTitle;
			
			// The open group is collapsed so no expanded row stays open while the list is
			// re-queried in the new order.
			int expandedGroup = _groupAdapter.getLastExpandedGroupPosition();
			//collapse this group while we re-sort the list
			if (expandedGroup >= 0) {
				_recordingResults.collapseGroup(expandedGroup);
			}
			
			//if the user clicked the already checked button, flip the order. otherwise it's just setting it to the same order!
			if (pressedAlpha == isCheckedAlpha) {
				_sortAsc = !_sortAsc;
			}
			
			_sortByTitle = pressedAlpha;
			//refresh list with sequence you need for sort
			onSortModeChanged();
		} else if (id == R.id.recorded_tv_priorities_button) {
			// On phones the drawer is flipped, so it closes when the priorities button is tapped
			// from the open drawer.
			if (MoxiDefaults.defaults().isPhone()) {
                toggleSlideMenu();
            }
			final ParentalControls parentalControls = ParentalControls.getInstance();
			// With parental controls on, the priorities overlay opens only after a successful PIN
			// entry; a failed entry does nothing.
			if(parentalControls.getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) {
				parentalControls.suspend(new ParentalControls.PINEntryListener() {
					
					@Override
					public void onPINEntryResult(boolean success) {
						if(success) {
							addOverlayFragment(new SeriesEditPrioritiesOverlay(), true, false, R.animator.expand_from_center, 0, 0, 0, true);
						}
					}
				});
			}
			else {
				addOverlayFragment(new SeriesEditPrioritiesOverlay(), true, false, R.animator.expand_from_center, 0, 0, 0, true);
			}
		} else {
			// Any id not handled above ends up here: it gets the highlight, and handleOptionClick
			// maps it to a type, using RECORDED for anything that is not the series or scheduled
			// button.
			highlightSelectedItem(v);
			
			handleOptionClick(id);
			if (MoxiDefaults.defaults().isPhone()) {
                toggleSlideMenu();
            }
		}

	}

	/**
	 * Opens the drawer when it is closed and closes it when it is open; used by the home button,
	 * by the priorities button and by drawer choices on phones.
	 */
	private void toggleSlideMenu() {
		if (_drawerLayout.isDrawerOpen(_drawerList)) {
			_drawerLayout.closeDrawer(_drawerList);
		} else {
			_drawerLayout.openDrawer(_drawerList);
		}
	}

	/********************************************************************************************************
	 * Inflates the DVR actions and sets up the reload and options items of the title bar.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actions_dvr, menu);
		super.onCreateOptionsMenu(menu, inflater);
		
		_reloadButton = menu.findItem(R.id.refresh);
		_reloadProgressBar = menu.findItem(R.id.refreshProgressBar);
		// The spinner starts hidden; configureReloadButton then shows whichever of the two fits
		// the DVR's current request state.
		_reloadProgressBar.setVisible(false);
		
		_optionsItem = menu.findItem(R.id.options);
		// The options item may be absent from the inflated menu, so its setup is skipped when
		// findItem returns null.
		if (_optionsItem != null) {
			setupOptionsItem(_optionsItem);
			updateMenuItemViews(_optionsItem);
		}
		configureReloadButton();
	}

	/**
	 * Chooses the button from the _recordingType field; a type matching none of the branches
	 * leaves the highlight unchanged.
	 */
	private void setSelectedItem(RecordingsQuery.RecordingType type) {
		if (_recordingType == RecordingsQuery.RecordingType.RECORDED) {
			highlightSelectedItem(_recordedTvButton);
		} else if (_recordingType == RecordingsQuery.RecordingType.SCHEDULED) {
			highlightSelectedItem(_scheduledButton);
		} else if (_recordingType == RecordingsQuery.RecordingType.SERIES) {
			highlightSelectedItem(_seriesButton);
		}
		
	}

	/**
	 * Moves the brand-colour highlight: the old item goes back to the list background, then v
	 * becomes the selected item. v must be a TextView; a null v only resets the old item.
	 */
	private void highlightSelectedItem(View v) {
		if(_selectedItem != null){
			_selectedItem.setBackgroundColor(getResources().getColor(R.color.setting_bg_color_item_list));
		}
		if (v != null) {
			_selectedItem = (TextView)v;
			_selectedItem.setBackgroundColor(BaseApplication.getBrandColor());
		}
	}

	
	/**
	 * Below API 16 the options item gets a checkable action view, and clicks on it reach
	 * onOptionsItemSelected through the MenuItem kept in the view's tag. On newer versions the
	 * plain icon stays, recoloured by updateMenuItemViews.
	 */
	private void setupOptionsItem(MenuItem item_options) {
		if (Build.VERSION.SDK_INT < 16) {
			item_options.setActionView(R.layout.options_toggle);
			_optionToggle = (OptionsHeaderToggle)item_options.getActionView().findViewById(R.id.id_options_toggle);
			
			_optionToggle.setChecked(getOptionsState());
			
			_optionToggle.setTag(item_options);
			_optionToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MenuItem menuItem = (MenuItem)v.getTag();
					onOptionsItemSelected(menuItem);
				}
			});
		}
	}
	
	
	/**
	 * The options control counts as selected while the streaming-only filter is on.
	 */
	private boolean getOptionsState() {
        return _showOnlyStreaming;
    }
	
	/**
	 * Refresh starts a DVR reload. Options opens the overlay preset with the current sort and
	 * streaming flag, with this fragment as its target. Home toggles the drawer and then still
	 * falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			reloadDVR();
			return true;
		} else if(item.getItemId() == R.id.options) {
            RecordedTVOptionsOverlay optionsOverlay = RecordedTVOptionsOverlay.newInstance(_sortByTitle, _sortAsc, _showOnlyStreaming);
            optionsOverlay.setTargetFragment(this, 0);
            addOptionsFragment(optionsOverlay);
			
			updateMenuItemViews(item);
			return true;
		} else if(item.getItemId() == android.R.id.home) {
			toggleSlideMenu();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Recolours every item each time the menu is prepared, which includes after
	 * invalidateOptionsMenu in onShowOptionsFilter.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        for(int i=0;i<menu.size();i++)
        {
            MenuItem item = menu.getItem(i);
            updateMenuItemViews(item);
        }

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh, help and search icons are always drawn unselected; the options icon and its legacy
	 * toggle follow the streaming-only flag. Other items are left as they are.
	 */
	private void updateMenuItemViews(MenuItem item) {
        if (item.getItemId() == R.id.refresh || item.getItemId()== R.id.help || item.getItemId()== R.id.search ) {
            ColorImageHelper.colorize(item.getIcon(), false);
        } else if (item.getItemId() ==R.id.options) {
            boolean selected = getOptionsState();
            ColorImageHelper.colorize(item.getIcon(), selected);
            if (_optionToggle != null) {
                _optionToggle.setChecked(selected);
            }
        }
	}
	
	/**
	 * The spinner replaces the reload button while DVRManager reports an outstanding recordings
	 * request. Runs when the menu is built and on every message_add or message_remove broadcast,
	 * and does nothing before the menu items exist.
	 */
	private void configureReloadButton() {
		boolean isRefreshing = DVRManager.getInstance().hasRecordingsRequest();
		
		if (_reloadButton != null && _reloadProgressBar != null) {
			if (isRefreshing) {
				_reloadButton.setVisible(false);
				_reloadProgressBar.setVisible(true);
			} else if (!isRefreshing) {
				_reloadButton.setVisible(true);
				_reloadProgressBar.setVisible(false);
			}
		}
	}
	
	/*
	 * Based on the selected recording type, sets the adapter to be the correct type
	 * Recorded, Series, or Scheduled
	 */
	private void setAdapterByType() {
		// Series mode installs no expand or collapse listener; expanded positions are only
		// recorded for the recorded and scheduled types.
		if (_recordingType == RecordingsQuery.RecordingType.SERIES) {
			_recordingResults.setAdapter(_seriesAdapter);
			_seriesAdapter.setSortByTitle(_sortByTitle);
			_seriesAdapter.setSortOrder(_sortAsc);
			_recordingResults.setOnGroupClickListener(_seriesAdapter.getGroupClickListener());
			_recordingResults.setOnChildClickListener(_seriesAdapter.getChildClickListener());
		} else {
			_recordingResults.setAdapter(_groupAdapter);
			_groupAdapter.setSortByTitle(_sortByTitle);
			_groupAdapter.setSortOrder(_sortAsc);
			_recordingResults.setOnGroupClickListener(_groupAdapter.getGroupClickListener());
			_recordingResults.setOnChildClickListener(_groupAdapter.getChildClickListener());
			_recordingResults.setOnGroupExpandListener(this);
			_recordingResults.setOnGroupCollapseListener(this);
		}
		// The swipe handler is rebuilt on every adapter change because its callbacks depend on the
		// type just chosen.
		supportSwipeToDismissRecordedOrScheduled();
	}
	
	/**
	 * Installs a ButtonSwipeHandler whose delete action and dismiss rule depend on the type.
	 * Scheduled rows cancel recordings and are never dismissed. Recorded rows delete recordings,
	 * and only non-group rows can be dismissed. Series rows delete the series recording and can be
	 * dismissed only when the mobile_dvr_delete_series_supported preference is true, which
	 * defaults to false.
	 */
	private void supportSwipeToDismissRecordedOrScheduled () {
		
		ButtonSwipeHandler.DeleteButtonPressedCallback onDeleteButtonPressedCallback = null;
		ButtonSwipeHandler.CanDismissCallback canViewBeDismissedCallback = null;
		if (_recordingType == RecordingsQuery.RecordingType.SCHEDULED) {
			onDeleteButtonPressedCallback = new ButtonSwipeHandler.DeleteButtonPressedCallback() {
				
				@Override
				public void onDeleteButtonClicked(View view) {
					if(view != null){
						// Each row carries a (type, identity) pair under showing_info; only the
						// identity is used to look up the recording.
						Object o = view.getTag(R.id.showing_info);
						Pair<RecordingsQuery.RecordingType, String> result = (Pair<RecordingsQuery.RecordingType, String>)o;
						IDVRShowRecording recording = (IDVRShowRecording) DVRManager.getInstance().recordingForIdentity(result.second);
						// showing_is_group marks a group header row, and a header cancels every
						// recording that groupRecordings collects rather than a single one.
						Boolean isGroup = (Boolean) view.getTag(R.id.showing_is_group);
						cancelRecording(recording, isGroup.booleanValue());
					}
					
				}
			};
			
			canViewBeDismissedCallback = new ButtonSwipeHandler.CanDismissCallback() {
				
				@Override
				public boolean canDismiss(View view) {
					// Scheduled rows are never dismissed by swiping, but the delete button still
					// cancels them through the callback above.
					return false;
				}
			};
		} 
		else if(_recordingType == RecordingsQuery.RecordingType.RECORDED){
			onDeleteButtonPressedCallback = new ButtonSwipeHandler.DeleteButtonPressedCallback() {

				@Override
				public void onDeleteButtonClicked(View view) {
					if (view != null) {
						Object o = view.getTag(R.id.showing_info);
						Pair<RecordingsQuery.RecordingType, String> result = (Pair<RecordingsQuery.RecordingType, String>)o;
						IDVRShowRecording recording = (IDVRShowRecording) DVRManager.getInstance().recordingForIdentity(result.second);
						Boolean isGroup = (Boolean) view.getTag(R.id.showing_is_group);
						deleteRecording(recording, isGroup.booleanValue());
					}
				}
			};
			
			canViewBeDismissedCallback = new ButtonSwipeHandler.CanDismissCallback() {

				@Override
				public boolean canDismiss(View view) {
					if (view != null) {
						//Do not allow people to delete the parent from the group
						return !(Boolean) view.getTag(R.id.showing_is_group);
					}
					return false;
				}
			};
		}
		else if(_recordingType == RecordingsQuery.RecordingType.SERIES){
			onDeleteButtonPressedCallback = new ButtonSwipeHandler.DeleteButtonPressedCallback() {

				@Override
				public void onDeleteButtonClicked(View view) {
					String id = (String)view.getTag(R.id.series_recording_id);
					IDVRRecording recording = DVRManager.getInstance().recordingForIdentity(id);
					// Only DVRSeriesRecording instances are deleted; a missing recording or one of
					// another class for that id is ignored.
					if (recording instanceof DVRSeriesRecording) {
						IDVRSeriesRecording seriesRecording = (IDVRSeriesRecording)recording;
						DVRManager.getInstance().deleteRecording(seriesRecording);;
					}
				}
			};
			
			canViewBeDismissedCallback = new ButtonSwipeHandler.CanDismissCallback() {
				@Override
				public boolean canDismiss(View view) {
					return MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_delete_series_supported", false);
				}
			};
		}
		// Becomes the list's touch listener; for a type that matches none of the branches, both
		// callbacks stay null.
		_recordingResults.setOnTouchListener(new ButtonSwipeHandler(_recordingResults, onDeleteButtonPressedCallback, canViewBeDismissedCallback));
	}

	/**
	 * A group row deletes all recordings of its group in one manager call; a single row deletes
	 * only that recording.
	 */
	private void deleteRecording(IDVRShowRecording recordedShow, boolean isGroup) {
		IDVRManager dvrManager = DVRManager.getInstance();
		if (isGroup) {
			dvrManager.deleteRecordings(groupRecordings(recordedShow));
		} else {
			dvrManager.deleteRecording(recordedShow);
		}
	}
	
	/**
	 * Mirrors deleteRecording for scheduled rows: a group row cancels the whole group, a single
	 * row cancels one recording.
	 */
	private void cancelRecording(IDVRShowRecording scheduledShow, boolean isGroup) {
		IDVRManager dvrManager = DVRManager.getInstance();
		if (isGroup) {
			dvrManager.cancelRecordings(groupRecordings(scheduledShow));
		} else {
			DVRManager.getInstance().cancelRecording(scheduledShow);
		}
	}

	/** The recordings of the group a row stands for: same series (or title, as the list groups them) in the same list. */
	private static List<IDVRRecording> groupRecordings(IDVRShowRecording show) {
		List<IDVRRecording> group = new ArrayList<IDVRRecording>();
		// The grouping key is the series id, or the title when there is no series id. Example: for
		// a complete recording titled X with no series id, the result holds every show recording
		// keyed X that is also complete; entries of X that are not complete are left out.
		String key = show.getProgram().getSeriesID() != null ? show.getProgram().getSeriesID() : show.getProgram().getTitle();
		boolean complete = show.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete;
		for (IDVRRecording r : DVRManager.getInstance().getAllRecordings()) {
			String rKey = r.getProgram().getSeriesID() != null ? r.getProgram().getSeriesID() : r.getProgram().getTitle();
			if (r instanceof IDVRShowRecording && key.equals(rKey) && complete == (r.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete))
				group.add(r);
		}
		return group;
	}
		
	/**
	 * Remembers the expanded group for the current type so expandGroup can reopen it after a
	 * reload; the series list is not tracked.
	 */
	@Override
	public void onGroupExpand(int grpPosition) {
		if (_recordingType == RecordingsQuery.RecordingType.RECORDED) {
			_expandedRecordedGroupPos = grpPosition;
		} else if (_recordingType == RecordingsQuery.RecordingType.SCHEDULED) {
			_expandedScheduledGroupPos = grpPosition;
		}
	}



	/**
	 * Clears the remembered position for the current type, so the next reload leaves that list
	 * collapsed.
	 */
	@Override
	public void onGroupCollapse(int grpPosition) {
		if (_recordingType == RecordingsQuery.RecordingType.RECORDED) {
			_expandedRecordedGroupPos = -1;
		} else if (_recordingType == RecordingsQuery.RecordingType.SCHEDULED) {
			_expandedScheduledGroupPos = -1;
		}
	}
	
	/********************************************************************************************************
	 * Visually show that the results are being loaded into the list by hiding the other stuff
	 */
	private void progressStart() {
		// Hides both the list and the empty label until progressEnd decides which one to show.
		_noneLabel.setVisibility(View.GONE);
		_recordingResults.setVisibility(View.GONE);
	}

	/**
	 * Shows the list when the group cursor has rows, otherwise the empty label.
	 */
	private void progressEnd(boolean hasResults) {
		if (hasResults) {
			_noneLabel.setVisibility(View.GONE);
			_recordingResults.setVisibility(View.VISIBLE);
		} else {
			_noneLabel.setVisibility(View.VISIBLE);
			_recordingResults.setVisibility(View.GONE);
		}

		// With the drawer open, the slide callback is replayed at full offset so the content frame
		// stays shifted by the drawer's full width.
		if (_drawerLayout.isDrawerOpen(_drawerList)) {

			_drawerToggle.onDrawerSlide(_drawerLayout, 1.0f);
		}
	}


	/**
	 * Skips the refresh while a recordings request is outstanding, so repeated taps do not start
	 * parallel reloads.
	 */
	private void reloadDVR() {
		if(!DVRManager.getInstance().hasRecordingsRequest()) {
			DVRManager.getInstance().refresh();
		}
	}
	
	/**
	 * Message broadcasts only swap the reload button and spinner; list contents are re-queried on
	 * dvr_update.
	 */
	private void heedMessageAdd() {
		configureReloadButton();
	}
	private void heedMessageRemove() {
		configureReloadButton();
	}
	/**
	 * DVR, lineup and parental-control changes re-run the group query as a background search, so
	 * the list stays visible while it reloads.
	 */
	private void heedDVRUpdate() {
		performSearch(true, true);
	}
	private void heedLineupUpdate() {
		performSearch(true, true);
	}

	/**
	 * The station id is not used to pick cells. The refresher is null before onCreateView has run,
	 * so the check skips early broadcasts.
	 */
	private void heedLogosUpdate(String stationId) {
		if(_listViewRefresher != null) {
			_listViewRefresher.refreshCells(false);
		}
	}
	
	/**
	 * Only the active sort field shows a direction arrow, and the other button gets its neutral
	 * icon. Example: time descending gives the plain alpha icon and the time-down icon.
	 */
	private void updateSortFilterButtons() {
				
		if (_sortByTitle) { 
			//ALPHA SORTING ON
			_timeButton.setButtonDrawable(R.drawable.sort_btn_time);
			_alphaButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_a_up : R.drawable.sort_btn_a_down);
			
		} else {
			//TIME SORTING ON
			_alphaButton.setButtonDrawable(R.drawable.sort_btn_a);
			_timeButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_time_up : R.drawable.sort_btn_time_down);
		}
		
	}
	

	/**
	 * Runs the group query through the loader manager. An existing loader that is reset, or any
	 * call with restartLoaders true, is restarted so it reads the new type, sort and filter.
	 * Otherwise initLoader reuses the existing loader or creates one. isBackground is stored
	 * inverted as the foreground flag that triggers progressStart.
	 */
	private void performSearch(boolean isBackground, boolean restartLoaders) {
		try {
			//We run all of our searches as loaders
			LoaderManager loaderManager = getLoaderManager();
			Loader<Cursor> loader = loaderManager.getLoader(LOADER_ID);
			
			Bundle args = new Bundle();
			args.putBoolean(LOADER_BUNDLE_KEY_FOREGROUND, !isBackground);
			
			if(loader != null && (loader.isReset() || restartLoaders)) {
				loaderManager.restartLoader(LOADER_ID, args, this);
			}
			else {
				loaderManager.initLoader(LOADER_ID, args, this);
			}
			
		}
		catch(Exception e) {
			// getLoaderManager throws when the fragment is not attached to an activity; in that
			// case the search is simply skipped.
			Log.w(TAG, "cannot get loader manager, fragment not attached");
		}
	}

	/**
	 * Builds the query for one group's children using the same type, streaming flag and sort as
	 * the group query, but with false instead of true as the third buildQuery argument. It then
	 * formats in group_id, the current time in whole seconds and the ASC or DESC word.
	 */
	@Override
	public ShowingsQueryInfo getChildrenQuery(String groupId) {
		String orderString;
		if(_sortAsc) {
			orderString = "ASC";
		}
		else {
			orderString = "DESC";
		}
		
		//Update query with the order by clause required
		String query = RecordingsQuery.buildQuery(_recordingType, _showOnlyStreaming, false, _sortByTitle, orderString);			
		
		Map<String, String> params = new HashMap<String,String>();
		params.put("group_id", groupId);
		// Integer division drops the milliseconds; for example 12,345 ms gives "12".
		params.put("date_now", "" + (System.currentTimeMillis()/1000));
		params.put("asc_desc", orderString);
		
		String finalQuery = NamedFormatter.format(query, params);
		
		return new ShowingsQueryInfo(ISQLiteManager.DatabaseSelector.DatabaseDVR, finalQuery, null);
	}
	
	/**
	 * LOADER_ID gets the group loader, and any other id gets a child loader whose group id comes
	 * from the group adapter. Both loaders read the type, sort and streaming fields when the
	 * background load runs, not when the loader is created.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
		if(LogManager.isDebug())Log.d(TAG,"onCreateLoader " + id);
		CursorLoader loader = null;

		if(id != LOADER_ID) {
			loader = new CursorLoader(getActivity()) {
				@Override
				public Cursor loadInBackground() {
					String groupId = _groupAdapter.getSearchGroupId(id);
					if(LogManager.isDebug())Log.d(TAG,"loadInBackground child: " + groupId);
					
					ShowingsQueryInfo sQueryInfo = getChildrenQuery(groupId);
					
					ISQLiteManager sqlManager = SQLiteManagerFactory.getSQLiteManager();
					// Child queries pass the parameter array from ShowingsQueryInfo, which
					// getChildrenQuery sets to null.
					return sqlManager.query(sQueryInfo._dbType, sQueryInfo._query, null, sQueryInfo._params, null);
				}
			};

		}
		else {
			// Only foreground searches hide the list. onCreate passes null args, so progressStart
			// is never called there, before the views it touches have been looked up.
			if(args != null && args.getBoolean(LOADER_BUNDLE_KEY_FOREGROUND)) {
				progressStart();
			}
			
			loader = new CursorLoader(getActivity()) {
				@Override
				public Cursor loadInBackground() {
					try {
						if(LogManager.isDebug())Log.d(TAG,"loadInBackground group");
						
						String orderString;
						if(_sortAsc) {
                            orderString = "ASC";
						}
						else {
                            orderString = "DESC";
						}
						
						//Update query with the order by clause required
						String query = RecordingsQuery.buildQuery(_recordingType, _showOnlyStreaming, true, _sortByTitle, orderString);
						
						Map<String, String> params = new HashMap<String,String>();
						params.put("group_id", "");
						params.put("date_now", "" + (System.currentTimeMillis()/1000));
						params.put("asc_desc", orderString);
						
						String finalQuery = NamedFormatter.format(query, params);
						
						ISQLiteManager sqlManager = SQLiteManagerFactory.getSQLiteManager();
						return sqlManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, finalQuery, null, null, null);
					}
					catch(Exception e) {
						Log.w(TAG, "Exception in loadInBackground.  Probably loading EPG data");
					}
					
					// Any failure building or running the group query yields a null cursor, which
					// onLoadFinished shows as the empty label and a count of 0.
					return null;
				}
			};
		}
		
		return loader;
	}

	/**
	 * Child cursors are handed to the group adapter by loader id, and closed ones are skipped. A
	 * null child cursor throws the NullPointerException that is caught and logged. The group
	 * cursor goes to the adapter of the current type and then drives the empty state, the one-shot
	 * scroll to the top and the count header.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(LogManager.isDebug())Log.d(TAG, "onLoadFinished " + (loader != null ? loader.getId() : null));
		if(loader.getId() != LOADER_ID) {
			try {
				if (!cursor.isClosed()) {
					if(LogManager.isDebug())Log.d(TAG, "onLoadFinished set child cursor: " + loader.getId());
					_groupAdapter.setChildrenCursor(loader.getId(), cursor);
				}
			} catch (NullPointerException e) {
				Log.w(TAG, "failed to finish cursor load", e);
			}
		}
		else {
			if (_recordingType != RecordingsQuery.RecordingType.SERIES) {
				_groupAdapter.setGroupCursor(cursor);
				_groupAdapter.notifyDataSetChanged();	
			} else {
				_seriesAdapter.setGroupCursor(cursor);
				_seriesAdapter.notifyDataSetChanged();
			}			

			// moveToFirst both tests for rows and leaves the cursor on its first row.
			boolean hasResults = cursor != null && cursor.moveToFirst();
			if(LogManager.isDebug())Log.d(TAG, "onLoadFinished group cursor hasResults: " + hasResults);
			progressEnd(hasResults);
			
			// Set by onSortModeChanged and consumed here, so only the first group load after a
			// sort change scrolls to the top.
			if(_shouldScrollToTop) {
				_recordingResults.setSelectionAfterHeaderView();
				_shouldScrollToTop = false;
			}
			
			updateCountText(cursor);
		}

		//Expand the group if needed (once the handler is available)
		if(getHandler() != null) {
			getHandler().post(new Runnable() {	
				@Override
				public void run() {
					try {
						if (_receiver!=null){
							expandGroup();
						}
                    } catch (Exception e) {
					Log.w(TAG, "failed to expand group", e);
					}
				}
			});
		}
	}
	
	/**
	 * Creates a single main-looper handler on first use and reuses it for every later post.
	 */
	private Handler getHandler() {
		if(_handler == null) {
			_handler = new Handler(BaseApplication.getAppContext().getMainLooper());
		}
		
		return _handler;
	}
	
	/**
	 * Reopens the group remembered for the current type if it is not already open; the series type
	 * and an unset position (-1) do nothing.
	 */
	private void expandGroup() {
		int expandedGroup = -1;
		
		if (_recordingType == RecordingsQuery.RecordingType.RECORDED) {
			expandedGroup = _expandedRecordedGroupPos;
		} else if (_recordingType == RecordingsQuery.RecordingType.SCHEDULED) {
			expandedGroup = _expandedScheduledGroupPos;
		}
		
		if (expandedGroup >= 0 && !_recordingResults.isGroupExpanded(expandedGroup) ) {
			_recordingResults.expandGroup(expandedGroup);
		}
	}

	
	/**
	 * Drops the cursor the reset loader delivered: a child loader clears its group's children, and
	 * the group loader clears the adapter of the current type. A NullPointerException from the
	 * group adapter is logged and ignored.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(LogManager.isDebug())Log.d(TAG, "onLoaderReset " + (loader != null ? loader.getId() : null));
		if(loader.getId() != LOADER_ID) {
			try {
				_groupAdapter.setChildrenCursor(loader.getId(), null);
			} catch (NullPointerException e) {
				Log.w(TAG, "Adapter expired, try again on the next query: " + e.getMessage());
			}
		}
		else {
			if (_recordingType != RecordingsQuery.RecordingType.SERIES) {
				_groupAdapter.setGroupCursor(null);
			} else {
				_seriesAdapter.setGroupCursor(null);
			}
		}		
	}


	/**
	 * Writes the type, sort field, direction and streaming flag under the same keys that
	 * readInstanceState reads.
	 */
	private void saveInstanceState() {
		IMoxiSharedPreferences sp = MoxiSharedPreferences.getInstance();
		sp.putInt(BUNDLE_KEY_RECORDING_TYPE, _recordingType.ordinal());
		sp.putBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, _sortByTitle);
		sp.putBoolean(BUNDLE_KEY_SORT_ASC_BOOL, _sortAsc);
        sp.putBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);
	}

	/**
	 * Restores only from shared preferences and does not read the Bundle. Missing keys give
	 * descending order, time sorting, the type at ordinal 0 and no streaming filter.
	 */
	private void readInstanceState(Bundle savedInstanceState) {
		IMoxiSharedPreferences sp = MoxiSharedPreferences.getInstance();
		_sortAsc = sp.getBoolean(BUNDLE_KEY_SORT_ASC_BOOL, false);
		_sortByTitle = sp.getBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, false);
		// The stored value must be a valid index into values(), and what it maps to depends on the
		// enum's declaration order.
		_recordingType = RecordingsQuery.RecordingType.values()[sp.getInt(BUNDLE_KEY_RECORDING_TYPE, 0)];
        _showOnlyStreaming = sp.getBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, false);
	}

	/**
	 * Records the mode, then swaps the edit button for the bottom panel or back again.
	 */
	private void onEditModeChanged(boolean isEnabled) {
		_editModeEnabled = isEnabled;
		
		if (isEnabled) {
			enableEditMode(); //show bottom panel
		} else {
			disableEditMode(); //remove bottom panel
		}
	}

	private void enableEditMode() {
		_editModeButton.setVisibility(View.GONE);
		_editModeBottomPanel.setVisibility(View.VISIBLE);		
	}
	
	private void disableEditMode() {
		_editModeButton.setVisibility(View.VISIBLE);
		_editModeBottomPanel.setVisibility(View.GONE);
	}

	/*********************************************************************************************************************
	 * Bulk deletion of the checked items; no recording type deletes anything yet.
	 */
	private void onEditModeBulkDeletion() {
		
		if (_recordingType == RecordingsQuery.RecordingType.RECORDED ) {
		}
		else if (_recordingType == RecordingsQuery.RecordingType.SCHEDULED) {
		}
		else if (_recordingType == RecordingsQuery.RecordingType.SERIES ) {
			
		}
	}

	/************************************************************************************************************************
	 * Applies the current sort mode to the adapter and re-queries the list in the new sort order.
	 */
	private void onSortModeChanged() {
		
		//set sort modes on the adapter
		if (_recordingType != RecordingsQuery.RecordingType.SERIES) {
			// Only the visible adapter gets the new sort; the other one is updated by
			// setAdapterByType when it is shown again.
			_groupAdapter.setSortByTitle(_sortByTitle);
			_groupAdapter.setSortOrder(_sortAsc);
		} else {
			_seriesAdapter.setSortByTitle(_sortByTitle);
			_seriesAdapter.setSortOrder(_sortAsc);
		}
		
		//update buttons
		updateSortFilterButtons();
		
		//re-query
		performSearch(false, true);
		
		//SCroll the listview to the first position
		_shouldScrollToTop = true;
	}

	/**
	 * Receives sort choices from the options overlay; the sort is applied and the list re-queried
	 * even when the values did not change.
	 */
	@Override
	public void onSort(final boolean sortByTitle, final boolean sortAsc) {
		_sortByTitle = sortByTitle;
		_sortAsc = sortAsc;

		onSortModeChanged();
	}
	
	@Override
	public void onFilter(ShowingFilter filter) {
			
		// filtering is not handled here
	}


	/************************************************************************************************************************
	 * Based on the selected recording type, sets the list adapter and title and re-queries the list
	 */	
	private void updateSelectedNavigationItem() {
		setAdapterByType();
		updateTitleText();
		performSearch(false, true);
	}

	/**
	 * Acts only when the overlay's streaming-only choice differs from the current flag. It then
	 * flips and persists the flag, invalidates the menu so onPrepareOptionsMenu recolours the
	 * options icon, and re-queries in the foreground.
	 */
	@Override
	public void onShowOptionsFilter(FilterOptionsOverlay.ShowOptionsFilter filters) {
        if(filters.get_isStreamingOnly()!=_showOnlyStreaming)
        {
            _showOnlyStreaming=!_showOnlyStreaming;

            IMoxiSharedPreferences sp = MoxiSharedPreferences.getInstance();
            sp.putBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);

            getActivity().invalidateOptionsMenu();

            performSearch(false,true);
        }
    }

	/*
	 * Set up and configure the app/action bar for this view. 
	 * Phones show the plain title, tablets show a custom centered title view.
	 */
	private void setupActionBar(View rootView) {
		// The drawer and toggle are created first because the rest of onCreateView and progressEnd
		// use them.
		setUpDrawerToggle(rootView);
		getActivity().getActionBar().show();
		getActivity().getActionBar().setHomeButtonEnabled(true);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (MoxiDefaults.defaults().isPhone()) {
			getActivity().getActionBar().setDisplayShowHomeEnabled(false);
			getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		} else {
			getActivity().getActionBar().setDisplayShowHomeEnabled(true);
			// Tablets show the title through _txtViewCenteredTitle, which updateTitleText fills
			// in.
			setUpCustomView(rootView);
		}
	}

	/**
	 * Inflates the centred title layout without a parent and installs it, centred, as the action
	 * bar's custom view.
	 */
	private void setUpCustomView(View rootView) {
		LayoutInflater inflator = LayoutInflater.from(getActivity().getApplicationContext());
		_customNav = inflator.inflate(R.layout.custom_layout_actionbar_centered_title, null);
		_txtViewCenteredTitle = (TextView)_customNav.findViewById(R.id.title_action_bar);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		getActivity().getActionBar().setCustomView(_customNav,params);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
	}

	// ................................................................................................................
	private void setUpDrawerToggle(View rootView) {

		_drawerLayout = (CustomDrawerLayout)rootView.findViewById(R.id.content_layout);
		// A zero scrim colour leaves the content undimmed, since the content slides aside instead
		// of being covered.
		_drawerLayout.setScrimColor(0);
		_drawerList = (RelativeLayout) rootView.findViewById(R.id.left_drawer);
		// The toggle also acts as the drawer listener, and its slide callback moves the content
		// frame along with the drawer.
		_drawerToggle = new ActionBarDrawerToggle(getActivity(), _drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
					// The offset is the drawer width times the slide fraction; for example, a 300
					// px drawer half open shifts the content 150 px.
					float moveFactor =_drawerList.getWidth() * slideOffset;

					// API 11 and later set the translation directly. Older versions fake it with a
					// zero-length animation from the last offset, held in place by setFillAfter.
					if(Build.VERSION.SDK_INT >= 11) {
						_contentFrame.setTranslationX(moveFactor);
					} else {
						TranslateAnimation anim = new TranslateAnimation(_lastTranslate, moveFactor, 0.0f, 0.0f);
						anim.setDuration(0);
						anim.setFillAfter(true);
						_contentFrame.startAnimation(anim);
						_lastTranslate = moveFactor;

					}
			}
		};
		// setDrawerListener replaces any earlier listener, so the toggle is the drawer's only
		// listener.
		_drawerLayout.setDrawerListener(_drawerToggle);
	}
	
	/**
	 * Builds a state list in which the pressed state uses the brand-coloured drawable and the
	 * unpressed state the plain list colour. The pressed entry goes first because a
	 * StateListDrawable uses the first state that matches.
	 */
	private void updateBackgroundPriorityButton() {
		StateListDrawable stateList = new StateListDrawable();
		
		LayerDrawable layerDrawable = ColorizeBrandColorHelper.getLayerDrawableWithBrandColor(R.drawable.button_pressed);
		
		int color = BaseApplication.getAppContext().getResources().getColor(R.color.setting_bg_color_item_list);
		ColorDrawable colorDrawable = new ColorDrawable(color);
	
		stateList.addState(new int[] {android.R.attr.state_pressed}, layerDrawable);
		stateList.addState(new int[] {-android.R.attr.state_pressed}, colorDrawable);
		_prioritiesButton.setBackground(stateList);
	}
	
	/**
	 * Looks up the drawer buttons, gives the type buttons the list background and sends all four
	 * clicks to onClick. savedInstanceState is not read.
	 */
	private void setUpOptionsButtons(View rootView, Bundle savedInstanceState) {
		_prioritiesButton = (TextView) rootView.findViewById(R.id.recorded_tv_priorities_button);
		updateBackgroundPriorityButton();
		_recordedTvButton = (TextView) rootView.findViewById(R.id.recorded_tv_type_recorded_button);
		_recordedTvButton.setBackgroundColor(getResources().getColor(R.color.setting_bg_color_item_list));
		_seriesButton = (TextView) rootView.findViewById(R.id.recorded_tv_type_series_button);
		_seriesButton.setBackgroundColor(getResources().getColor(R.color.setting_bg_color_item_list));
		_scheduledButton = (TextView) rootView.findViewById(R.id.recorded_tv_type_scheduled_button);
		_scheduledButton.setBackgroundColor(getResources().getColor(R.color.setting_bg_color_item_list));
		_prioritiesButton.setOnClickListener(this);
		_recordedTvButton.setOnClickListener(this);
		_seriesButton.setOnClickListener(this);
		_scheduledButton.setOnClickListener(this);
		
		
		//priorities should be visible if dvr source is not 'mr'
		_prioritiesButton.setVisibility(MoxiSharedPreferences.getInstance().getString("mobile_dvr_source", "moxi").equalsIgnoreCase("mr")? View.GONE: View.VISIBLE);
	}

	/**
	 * Maps a drawer button id to a recording type, using RECORDED for any other id, and persists
	 * it at once. It then reports a usage event under the active tab name, swaps the adapter,
	 * updates the title and re-runs the query in the foreground.
	 */
	private void handleOptionClick(int id) {
		
		String tracking = null;
		
		if (id == R.id.recorded_tv_type_series_button) {
			_recordingType = RecordingsQuery.RecordingType.SERIES;
			tracking = "series.filter.activate";
		} else if (id == R.id.recorded_tv_type_scheduled_button){
			_recordingType = RecordingsQuery.RecordingType.SCHEDULED;
			tracking = "scheduled.filter.activate";
		} else {
			_recordingType = RecordingsQuery.RecordingType.RECORDED;
			tracking = "recorded.filter.activate";
		}
		
		MoxiSharedPreferences.getInstance().putInt(BUNDLE_KEY_RECORDING_TYPE,_recordingType.ordinal());
		
		// The active_tab preference falls back to null and is passed unchanged as the event
		// category.
		UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), tracking, null, null);

		Log.i(TAG, tracking);
		Log.i(MoxiSharedPreferences.getInstance().getString("active_tab", null), tracking);
		setAdapterByType();
		updateTitleText();
		performSearch(false,true);

	}

	
	//this is separate from the option call because the options call is used to set the full page and this is used
	//to set the title when the type is changed
	private void updateTitleText() {

		String text = null;
		switch(_recordingType) {
		case RECORDED:
			text = BaseApplication.getAppContext().getString( R.string.recorded_tv_type_recorded);
			break;
		case SCHEDULED:
			text = BaseApplication.getAppContext().getString(R.string.recorded_tv_type_scheduled);
			break;
		case SERIES:
			text = BaseApplication.getAppContext().getString(R.string.recorded_tv_type_series);
			break;
		}
		
		// Phones set the action bar title; tablets set the centred custom title, which is null
		// until setUpCustomView has run, hence the check.
		if (MoxiDefaults.defaults().isPhone()) {
			getActivity().getActionBar().setTitle(text);
		} else {
			if (_txtViewCenteredTitle != null) {
				_txtViewCenteredTitle.setText(text);
			}	
		}
	}

	/**
	 * Uses the singular word only for exactly one; zero and larger counts take the plural, so 0
	 * shows as "0" followed by the plural word.
	 */
	private void updateCountText(Cursor cursor) {
		
		long count = totalResults(cursor);
		
		//set singular or plural of Shows
		String displayText;
		if (count == 1) {
			displayText = getResources().getString(R.string.recorded_tv_show_title);
		} else {
			displayText = getResources().getString(R.string.recorded_tv_shows_title);
		}
		
		_headerShowsCount.setText(count + " " + displayText);
	}
	
	/**
	 * Sums the _total column over rows whose sched_start_date is non-zero, so rows with a zero
	 * start date add nothing. Example: rows (start 100, total 3), (start 0, total 2) and (start
	 * 200, total 1) give 4.
	 */
	private long totalResults(Cursor cursor) {
		long count = 0;
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int startDate = ColumnHelper.getCursorInteger(cursor, "sched_start_date", 0);
					if(startDate != 0) {
						count += ColumnHelper.getCursorInteger(cursor, "_total", 0);
					}
				} while (cursor.moveToNext());
			}
			cursor.moveToFirst(); //reset position for next loaders;
		}
		
		return count;
	}


	/**
	 * Re-applies the home-as-up settings, lets the drawer toggle adjust to the new configuration,
	 * and on API levels below 16 rebuilds the options toggle action view.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		getActivity().getActionBar().setHomeButtonEnabled(true);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		_drawerToggle.onConfigurationChanged(newConfig);
		if(_optionsItem != null) {
			setupOptionsItem(_optionsItem);
		}
	}

}
