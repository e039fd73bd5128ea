/*
 * Shows one DVR series recording and its episodes, with a filter (recorded, scheduled or all) and
 * a sort (by time or by title, in either direction). onCreate looks up the series by identity in
 * the DVR manager and starts a background episode load. When the load finishes, setupRecording
 * builds a RecordingArrayAdapter, applies the current sort and filter, and fills the header. The
 * filter and sort choices live in two radio groups on tablets, or in _sortByTitle and _sortAsc on
 * phones; onPause saves them to shared preferences and onResume restores them. DVR update and
 * remove callbacks look the series up again and reload it, or close the overlay when it is gone.
 */
package com.brivivik.whs.views.overlays;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRRoot;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.dvr.remote.IDVRAction;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.adapters.RecordingArrayAdapter;
import com.brivivik.whs.views.utils.RecordingOptionsParcel;
import com.brivivik.whs.widgets.ProgramImage;
import com.brivivik.whs.widgets.RadioButtonCenter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Series frag for seriesrecording
 */
public class SeriesRecordingOverlay extends DetailsOverlay implements View.OnClickListener, ITrackableView,
        FilterOptionsOverlay.SortOptionsListener {
    private static final String TAG = SeriesRecordingOverlay.class.getSimpleName();

    /**
     * One key serves both the arguments bundle and the saved-state bundle, so onCreate can read
     * the id from either one with the same lookup.
     */
    private static final String BUNDLE_KEY_SERIES_RECORDING_ID = "series_recording_id";

    private IDVRManager _dvr;
    private IMoxiSharedPreferences _prefs;
    private RadioGroup _searchTypeRadioGroup;
    private RadioGroup _searchSortTypeRadioGroup;
    private Button _searchFilterRecordedButton;
    private Button _searchFilterScheduledButton;
    private Button _searchFilterAllButton;
    private RadioButtonCenter _searchFilterSortTimeButton;
    private RadioButtonCenter _searchFilterSortAlphaButton;
    /**
     * True means sort by title. setCurrentSortType and onSort set it; onClick reads it to decide
     * whether a tap flips the direction, and the phone sort path reads it to pick a comparator.
     */
    private boolean _sortByTitle;
    /**
     * Sort direction shared by the tablet and phone sort paths. It starts ascending and is
     * overwritten from preferences in onResume.
     */
    private boolean _sortAsc = true;

    private Button _optionsButton;
    private Button _deleteButton;
    private Button _cancelButton;

    private TextView _episodesListEmptyTextView;
    private ListView _episodesList;

    /**
     * The load currently running, or null when none is. reloadListData and onDestroy cancel it
     * before replacing or dropping it.
     */
    private LoadEpisodesAsync _episodesTask;
    /**
     * Chooses between the loading label and the no-episodes label on the empty list view.
     */
    private boolean _loadingEpisodes;

    /**
     * Last loaded episode list. heedMessageRemove passes it back to setupRecording so the list can
     * be rebuilt without waiting for a new load.
     */
    private List<IDVRShowRecording> _episodes;

    /**
     * setupRecording points this at the series recording itself, so header code that reads the
     * showing sees the series.
     */
    private IShowingBase _showing;
    private RecordingArrayAdapter _adapter;
    private IDVRSeriesRecording _seriesRecording;
    private String _seriesRecordingId;

    /**
     * The ordinals are stored in preferences and read back through values()[ordinal]. Reordering
     * or inserting constants changes which choice a stored number restores.
     */
    private enum SearchType {
        SEARCH_TYPE_EPISODES_SCHEDULED, SEARCH_TYPE_EPISODES_RECORDED,
        SEARCH_TYPE_EPISODES_ALL
    }

    /**
     * Persisted by ordinal in the same way as SearchType, so the order of these constants matters
     * too.
     */
    private enum SortType {
        SORT_TYPE_TIME, SORT_TYPE_ALPHA
    }

    /**
     * Created on first use by either sort path and then reused.
     */
    private Comparator<IDVRRecording> _sortTimeComparator;
    private Comparator<IDVRRecording> _sortAlphaComparator;

    /**
     * The id goes into the fragment arguments, so onCreate can still read it when the system
     * recreates the fragment without this factory.
     */
    public static SeriesRecordingOverlay newInstance(String seriesRecordingId) {
        // Construct the arguments bundle
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_SERIES_RECORDING_ID, seriesRecordingId);

        // Instantiate the new instance.
        SeriesRecordingOverlay fragment = new SeriesRecordingOverlay();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called; that method adds items only on phones.
        setHasOptionsMenu(true);

        _dvr = DVRManager.getInstance();
        _prefs = MoxiSharedPreferences.getInstance();

        // An empty id makes the check below skip the lookup, so _seriesRecording stays null and
        // the screen shows no series.
        _seriesRecordingId = "";

        Bundle args = getArguments();

        // Restore recording ID if possible.
        if (savedInstanceState != null) {
            // Saved state wins over the arguments, so the id seen last before recreation is the
            // one restored.
            _seriesRecordingId = savedInstanceState
                    .getString(BUNDLE_KEY_SERIES_RECORDING_ID);
        } else if (args != null) {
            _seriesRecordingId = args.getString(BUNDLE_KEY_SERIES_RECORDING_ID);
        }

        // Set up the series recording instance
        if (_seriesRecordingId != null && _seriesRecordingId.length() > 0) {
            IDVRRecording recording = _dvr
                    .recordingForIdentity(_seriesRecordingId);
            // Only a DVRSeriesRecording is accepted. A null result or any other recording type
            // leaves _seriesRecording null, and setupRecording then does nothing.
            if (recording instanceof DVRSeriesRecording) {
                _seriesRecording = (IDVRSeriesRecording) recording;
                _showing = _seriesRecording.getShowing();

                // Now loading the episodes list
                _loadingEpisodes = true;
                _episodesTask = new LoadEpisodesAsync();
                // doInBackground runs off the main thread; the list comes back in onPostExecute on
                // the main thread, which feeds setupRecording.
                _episodesTask.execute(_seriesRecording);
            }
        }

        Log.d(TAG, "Series:" + _seriesRecordingId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the id is saved; the series object and its episodes are looked up and loaded again
        // after recreation.
        outState.putString(BUNDLE_KEY_SERIES_RECORDING_ID, _seriesRecordingId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Allow super to inflate data elements.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // These capsule and activity fields are inherited, and are assigned here from this
        // overlay's own layout ids.
        _activityView = view.findViewById(R.id.showing_activity_layout);
        _activityLabel = (TextView) _activityView
                .findViewById(R.id.showing_activity_label_tv);

        _capsuleFlagImageView = (ImageView) view
                .findViewById(R.id.iv_showing_flag);
        _capsuleStatusImageView = (ImageView) view
                .findViewById(R.id.iv_showing_status);
        _capsuleStationLogo = (ImageView) view
                .findViewById(R.id.iv_showing_channel);

        _capsuleStationNumber = (TextView) view
                .findViewById(R.id.tv_showing_ch_major);

        _capsuleStationLayout = (LinearLayout) view
                .findViewById(R.id.showing_ch_info);

        // Capsule title
        _capsuleTitle = (TextView) view.findViewById(R.id.showing_title);

        // Search type group filter
        _searchTypeRadioGroup = (RadioGroup) view
                .findViewById(R.id.series_rec_type_rg);

        // Radio button for the search type - recorded
        _searchFilterRecordedButton = (Button) view
                .findViewById(R.id.series_rec_filter_recorded_rb);
        // The filter and sort buttons are null-checked before a listener is attached, so a layout
        // without them still inflates.
        if (_searchFilterRecordedButton != null) {
            _searchFilterRecordedButton.setOnClickListener(this);
        }

        // Radio button for the search type - scheduled
        _searchFilterScheduledButton = (Button) view
                .findViewById(R.id.series_rec_filter_scheduled_rb);
        if (_searchFilterScheduledButton != null) {
            _searchFilterScheduledButton.setOnClickListener(this);
        }

        // Radio button for the search type - recorded & scheduled.
        _searchFilterAllButton = (Button) view
                .findViewById(R.id.series_rec_filter_all_rb);
        if (_searchFilterAllButton != null) {
            _searchFilterAllButton.setOnClickListener(this);
        }

        _searchSortTypeRadioGroup = (RadioGroup) view
                .findViewById(R.id.series_rec_sort_rg);

        // Sort by time
        _searchFilterSortTimeButton = (RadioButtonCenter) view.findViewById(R.id.series_rec_sort_time_rb);
        if (_searchFilterSortTimeButton != null) {
            _searchFilterSortTimeButton.setOnClickListener(this);
        }

        // Sort by alpha
        _searchFilterSortAlphaButton = (RadioButtonCenter) view.findViewById(R.id.series_rec_sort_alpha_rb);
        if (_searchFilterSortAlphaButton != null) {
            _searchFilterSortAlphaButton.setOnClickListener(this);
        }

        /*
         * Recording options button
         */
        _optionsButton = (Button) view
                .findViewById(R.id.btn_series_options);
        // The options, delete and cancel buttons are used without a null check, so the layout from
        // getLayout must contain all three.
        _optionsButton.setOnClickListener(this);

        /*
         * Recording delete button
         */
        _deleteButton = (Button) view
                .findViewById(R.id.btn_showing_delete);
        _deleteButton.setOnClickListener(this);

        /*
         * Recording cancel button
         */
        _cancelButton = (Button) view
                .findViewById(R.id.btn_showing_cancel);
        _cancelButton.setOnClickListener(this);

        // Episodes listview
        _episodesList = (ListView) view
                .findViewById(R.id.series_rec_showings_lv);
        // The list has no adapter until the first episode load finishes; until then the empty view
        // is shown.
        _episodesList.setAdapter(null);

        // No episodes label
        _episodesListEmptyTextView = (TextView) view
                .findViewById(R.id.series_rec_showings_empty);
        // The empty view shows either the loading text or the no-episodes text, as set in
        // setupRecording.
        _episodesList.setEmptyView(_episodesListEmptyTextView);
        _episodesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final IDVRRecording recording = (IDVRRecording) parent.getItemAtPosition(position);
                // A locked episode needs a PIN entry first. The details overlay opens only when
                // the PIN result is success; a failed entry leaves the list as it was.
                if (recording.getLockType() == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
                    ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                        @Override
                        public void onPINEntryResult(boolean success) {
                            if (success) {
                                ShowingDetailsOverlay f = ShowingDetailsOverlay
                                        .newRecordingInstance(recording.getIdentity());
                                addOverlayFragment(f, true);
                            }
                        }
                    });
                } else {
                    ShowingDetailsOverlay f = ShowingDetailsOverlay.newRecordingInstance(recording.getIdentity());
                    addOverlayFragment(f, true);
                }
            }
        });

        _programImage = (ProgramImage) view.findViewById(R.id.ProgramImage);
        _recordingStatus = (RelativeLayout) view.findViewById(R.id.recording_status);

        // The image is looked up by the program's TMS id. It is set only when onCreate found the
        // series; otherwise the image is left as it is.
        if (_programImage != null && _showing != null) {
            _programImage.setProgramId(_showing.getProgram().getTmsid());
        }
        if (_recordingStatus != null) {
            _recordingStatus.setVisibility(View.VISIBLE);
        }

        // Configure any updated data.
        setupRecording(null);

        updateRadioButtonDrawable();

        return view;
    }

    /**
     * Only on non-phone layouts. It recolors the recorded-filter button's background: the
     * background must be a StateListDrawable whose first two children are GradientDrawables, and
     * both are set to the brand color. The children come from the drawable's constant state, which
     * Android can share with other drawables loaded from the same resource.
     */
    private void updateRadioButtonDrawable() {
        if (!MoxiDefaults.defaults().isPhone()) {
            StateListDrawable stateDrawable = (StateListDrawable) _searchFilterRecordedButton.getBackground();

            DrawableContainer.DrawableContainerState drawableContainerState =
                    (DrawableContainer.DrawableContainerState) stateDrawable.getConstantState();
            Drawable[] children = drawableContainerState.getChildren();
            GradientDrawable selectedItem = (GradientDrawable) children[0];
            GradientDrawable unselectedItem = (GradientDrawable) children[1];

            selectedItem.setColor(BaseApplication.getBrandColor());
            unselectedItem.setColor(BaseApplication.getBrandColor());
        }
    }

    /**
     * Set by closeOverlay when removal is requested while the overlay is not resumed; the next
     * onResume performs the removal and clears it.
     */
    private Boolean _shouldRemove = false;
    @Override
    public void onResume() {
        super.onResume();

        if (_shouldRemove) {
            // Removal was requested while not resumed
            removeOverlay(true);
            _shouldRemove = false;
        } else {
            // The stored ordinal indexes values(). When nothing is stored, the default is the
            // group's current selection, so the layout's own checked button is kept. For example,
            // a stored 1 restores SEARCH_TYPE_EPISODES_RECORDED.
            setCurrentSearchType(SearchType
                    .values()[_prefs
                            .getInt("key_series_rec_overlay_last_search_type",
                                    getCurrentSearchType().ordinal())]);
            setCurrentSortType(SortType
                    .values()[_prefs
                            .getInt("key_series_rec_overlay_last_sort_type",
                                    getCurrentSortType().ordinal())]);
            _sortAsc = _prefs.getBoolean("key_series_rec_overlay_last_sort_asc",
                            _sortAsc);

            // The icons are refreshed after the direction is restored. The adapter call does
            // nothing while no episodes have loaded; setupRecording applies the same choices when
            // they arrive.
            updateSortFilterButtons();
            updateAdapter(getCurrentSearchType(), getCurrentSortType());

            // Phones keep their own sort keys, and they override the radio-group sort just
            // applied, because the phone path sorts by _sortByTitle and not by the group.
            if (MoxiDefaults.defaults().isPhone()) {
                _sortByTitle = _prefs.getBoolean("key_series_rec_overlay_is_filtered_by_title",
                        _sortByTitle);
                _sortAsc = _prefs.getBoolean("key_series_rec_overlay_sort_asc", _sortAsc);
                updateAdapterForSettingPhone(getCurrentSearchType());
            }

            if (_seriesRecording != null) {
                setTitle(_seriesRecording.getTitle());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save last user settings:
        _prefs.putInt("key_series_rec_overlay_last_search_type",
                getCurrentSearchType().ordinal());
        _prefs.putInt("key_series_rec_overlay_last_sort_type",
                getCurrentSortType().ordinal());
        // The two ordinals above match the index lookup in onResume.
        _prefs.putBoolean("key_series_rec_overlay_last_sort_asc", _sortAsc);
        // Phones also save the fields set by the options overlay through onSort.
        if (MoxiDefaults.defaults().isPhone()) {
            _prefs.putBoolean("key_series_rec_overlay_is_filtered_by_title", _sortByTitle);
            _prefs.putBoolean("key_series_rec_overlay_sort_asc", _sortAsc);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel any loading task
        if (_episodesTask != null) {
            // AsyncTask does not run onPostExecute for a cancelled task, so a load still running
            // cannot touch this fragment after it is destroyed.
            _episodesTask.cancel(true);
            _episodesTask = null;
        }
    }

    @Override
    public IShowingBase getShowing() {
        return _showing;
    }

    @Override
    public IDVRRecording getRecording() {
        return _seriesRecording;
    }

    @Override
    public void setRecording(IDVRRecording recording) {
        // A non-null recording is cast to IDVRSeriesRecording, so callers must pass a series
        // recording.
        if (recording != null) {
            // Set the program data stuff
            if (_capsuleTitle != null && recording.getProgram() != null) {
                _capsuleTitle.setText(recording.getProgram().getTitle());
            }

            // The id is updated as well so that saved state and heedMessageRemove follow the new
            // series, and the episode list is then loaded again.
            _seriesRecordingId = recording.getIdentity();
            _seriesRecording = (IDVRSeriesRecording) recording;

            // Refresh the list
            reloadListData();

            // Set the recording
            _showing = recording;

            configureStation();
            // getTitle formats the breadcrumb from _showing, so it must run after _showing is
            // assigned above.
            setTitle(getTitle());
        } else {
            // A null recording clears the list. Nothing is cleared before an episode load has
            // built the adapter.
            if (_adapter != null) {
                _adapter.clear();
            }
        }

        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////
    // Updatable elements.
    // //////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////

    /**
     * Configure the activity.
     */
    @Override
    protected boolean configureActivity() {
        // When the superclass result is false, the buttons are shown according to the feature
        // flags; when it is true, showHideButtons(false) makes them invisible. The result is
        // passed back unchanged.
        boolean b = super.configureActivity();

        // Both feature flags default to false, so without stored preferences the delete and cancel
        // buttons are removed from the layout.
        boolean deleteSupported = MoxiSharedPreferences.getInstance()
                .getBoolean("mobile_dvr_delete_series_supported", false);

        boolean cancelSupported = MoxiSharedPreferences.getInstance()
                .getBoolean("mobile_dvr_cancel_series_supported", false);

        // Show/Hide the delete button
        if (!b) {
            int visible = View.VISIBLE;
            if (_seriesRecording != null && _seriesRecording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete) {
                visible = View.GONE;
            }

            // show cancel or delete?
            _cancelButton.setVisibility(visible);

            _deleteButton.setVisibility(!deleteSupported ? View.GONE
                    : View.VISIBLE);
            _cancelButton.setVisibility(!cancelSupported ? View.GONE
                    : View.VISIBLE);

            _optionsButton.setVisibility(View.VISIBLE);
        } else {
            showHideButtons(!b);
        }

        return b;
    }

    @Override
    public String activityTextForRecording(IDVRRecording recording) {
        // Pull the series action from the series recording and use it for the header.
        IDVRAction.EDVRAction ea = IDVRAction.EDVRAction.DVR_ACTION_NONE;
        // The series takes priority over the showing. DVR_ACTION_NONE is used when neither is set.
        if (_seriesRecording != null) {
            ea = _dvr.actionForShowing(_seriesRecording);
        } else if (_showing != null) {
            ea = _dvr.actionForShowing(_showing);
        }

        return activityTextForAction(ea);
    }

    //
    // Helpers
    //

    private void showHideButtons(boolean show) {
        // Buttons hidden on purpose become INVISIBLE and keep their space, while buttons for
        // unsupported features become GONE.
        int visible = show ? View.VISIBLE : View.INVISIBLE;

        boolean deleteSupported = MoxiSharedPreferences.getInstance()
                .getBoolean("mobile_dvr_delete_series_supported", false);

        boolean cancelSupported = MoxiSharedPreferences.getInstance()
                .getBoolean("mobile_dvr_cancel_series_supported", false);

        int deleteVis = !deleteSupported ? View.GONE : visible;
        int cancelVis = !cancelSupported ? View.GONE : visible;

        _deleteButton.setVisibility(deleteVis);
        _cancelButton.setVisibility(cancelVis);

        _optionsButton.setVisibility(visible);
    }

    /**
     * Central refresh after a load. It checks locks, sets the empty label, replaces the adapter
     * when a list is given, and reconfigures the header and buttons. It does nothing while no
     * series is set.
     */
    private void setupRecording(List<IDVRShowRecording> episodes) {
        _showing = _seriesRecording;
        if (_showing != null) {

            // Check for locks
            if (episodes != null && episodes.size() > 0) {
                boolean allLocked = true;
                for (IDVRShowRecording e : episodes) {
                    if (e.getLockType() == ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
                        allLocked = false;
                        break;
                    }
                }

                if (allLocked) {
                    // All episodes are locked, lock this screen.
                    closeOverlay();
                    // Returning here skips the header and adapter updates, because the overlay is
                    // being closed.
                    return;
                }
            }

            // Show the loading label while episodes are loading, otherwise the empty label.
            if (_loadingEpisodes) {
                _episodesListEmptyTextView
                        .setText(R.string.series_recording_label_loading_episodes);
            } else {
                _episodesListEmptyTextView
                        .setText(R.string.series_recording_label_no_episodes);
            }

            // Update episodes adapter.
            _episodes = episodes;
            if (_episodes != null) {
                // A new adapter is built for each load. Sort and filter are applied before it is
                // attached, so the list never shows unsorted rows.
                _adapter = new RecordingArrayAdapter(this.getActivity(),_episodes);

                // Update the adapter according to the current sort type and
                // filter type.
                if (MoxiDefaults.defaults().isPhone()) {
                    updateAdapterForSettingPhone(getCurrentSearchType());
                } else {
                    updateAdapter(getCurrentSearchType(), getCurrentSortType());
                }

                _episodesList.setAdapter(_adapter);
            }

            // Header parts are refreshed even when no new list arrived, so status and buttons
            // follow the latest series state.
            configureStation();
            configureProgramTitle();
            configureCapsuleStatus();
            configureActivity();
        }
    }

    /**
     * Removing a fragment that is not resumed is deferred through _shouldRemove; onResume performs
     * the removal.
     */
    private void closeOverlay() {
        if (isResumed()) {
            removeOverlay(true);
        } else {
            // Defer removal until the overlay is resumed
            _shouldRemove = true;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Recording Options button:
        if (id == _optionsButton.getId()) {
            // Configure the options panel.
            editSeriesOptions();
        }
        // Delete button:
        else if (id == _deleteButton.getId()) {
            // Prefs
            if (_prefs.getBoolean(
                    "recording_ask_delete", true)) {
                // Display confirmation.
                MoxiSharedPreferences.displayAlert("alert_series_delete_message",
                        new MoxiSharedPreferences.OnAlertButtonListener() {

                            @Override
                            public void onClick(int dialog, int buttonType) {
                                // Only the negative button type carries out the delete; any other
                                // button closes the alert without action.
                                if (buttonType == Dialog.BUTTON_NEGATIVE) {

                                    // The event category is the stored active tab, which may be
                                    // null.
                                    UsageTracker
                                            .getSharedTracker()
                                            .sendEventWithCategory(
                                                    MoxiSharedPreferences.getInstance().getString("active_tab", null),
                                                    "series.recording.overlay.delete",
                                                    null, null);

                                    _dvr.deleteRecording(_seriesRecording);
                                }
                            }
                        });
            } else {
                UsageTracker
                        .getSharedTracker()
                        .sendEventWithCategory(
                                MoxiSharedPreferences.getInstance().getString("active_tab", null),
                                "series.recording.overlay.delete",
                                null, null);
                // Without confirmation the same event is sent and the delete runs at once.
                _dvr.deleteRecording(_seriesRecording);
            }
        }
        // Cancel button:
        else if (id == _cancelButton.getId()) {

            // Alert prefs
            if (_prefs.getBoolean(
                    "recording_ask_delete", true)) {
                // Display confirmation.
                MoxiSharedPreferences.displayAlert("alert_series_cancel_message",
                        new MoxiSharedPreferences.OnAlertButtonListener() {

                            @Override
                            public void onClick(int dialog, int buttonType) {
                                if (buttonType == Dialog.BUTTON_NEGATIVE) {

                                    UsageTracker
                                            .getSharedTracker()
                                            .sendEventWithCategory(
                                                    MoxiSharedPreferences.getInstance().getString("active_tab", null),
                                                    "series.recording.overlay.cancel",
                                                    null, null);

                                    // Same pattern as delete, but it cancels the series through
                                    // the DVR manager.
                                    _dvr.cancelRecording(_seriesRecording);
                                }
                            }
                        });
            } else {
                UsageTracker
                        .getSharedTracker()
                        .sendEventWithCategory(
                                MoxiSharedPreferences.getInstance().getString("active_tab", null),
                                "series.recording.overlay.cancel",
                                null, null);
                _dvr.cancelRecording(_seriesRecording);
            }
        } else if (id == _searchFilterRecordedButton.getId()) {
            // The radio group has already checked the tapped button, so getCurrentSearchType will
            // report this choice from now on; the sort stays as it is.
            updateAdapter(SearchType.SEARCH_TYPE_EPISODES_RECORDED,
                    getCurrentSortType());
        } else if (id == _searchFilterScheduledButton.getId()) {
            updateAdapter(SearchType.SEARCH_TYPE_EPISODES_SCHEDULED,
                    getCurrentSortType());
        } else if (id == _searchFilterAllButton.getId()) {
            updateAdapter(SearchType.SEARCH_TYPE_EPISODES_ALL,
                    getCurrentSortType());
        } else if (id == _searchFilterSortTimeButton.getId()) {
            // Tapping the sort already in use flips the direction, while switching sorts keeps it.
            // The group already reports the tapped button, so the previous sort is _sortByTitle.
            // The icons are refreshed before sorting so they show the new direction.
            if (!_sortByTitle) {
                _sortAsc = !_sortAsc;
            }
            // setCurrentSortType also updates _sortByTitle, which the next tap reads to decide
            // whether to flip.
            setCurrentSortType(SortType.SORT_TYPE_TIME);
            updateSortFilterButtons();
            updateAdapter(getCurrentSearchType(), SortType.SORT_TYPE_TIME);
        } else if (id == _searchFilterSortAlphaButton.getId()) {
            if (_sortByTitle) {
                _sortAsc = !_sortAsc;
            }
            setCurrentSortType(SortType.SORT_TYPE_ALPHA);
            updateSortFilterButtons();
            updateAdapter(getCurrentSearchType(), SortType.SORT_TYPE_ALPHA);
        }
    }

    /**
     * @return Current search type
     */
    private SearchType getCurrentSearchType() {
        // Without a search group the result is ALL. With a group, any checked id that is neither
        // the all button nor the recorded button, including none checked, gives SCHEDULED.
        SearchType currentSearchType = SearchType.SEARCH_TYPE_EPISODES_ALL;
        if (_searchTypeRadioGroup != null) {
            final int checkedId = _searchTypeRadioGroup.getCheckedRadioButtonId();
            if (checkedId == _searchFilterAllButton.getId()) {
                currentSearchType = SearchType.SEARCH_TYPE_EPISODES_ALL;
            } else if (checkedId == _searchFilterRecordedButton.getId()) {
                currentSearchType = SearchType.SEARCH_TYPE_EPISODES_RECORDED;
            } else {
                currentSearchType = SearchType.SEARCH_TYPE_EPISODES_SCHEDULED;
            }
        }
        return currentSearchType;
    }

    /**
     * Does nothing when the layout has no search group. The initial recorded id is only a fallback
     * in case the switch matches nothing.
     */
    private void setCurrentSearchType(SearchType searchType) {
        if (_searchTypeRadioGroup == null) {
            return;
        }

        int checkedId = _searchFilterRecordedButton.getId();
        switch (searchType) {
        case SEARCH_TYPE_EPISODES_ALL:
            checkedId = _searchFilterAllButton.getId();
            break;
        case SEARCH_TYPE_EPISODES_RECORDED:
            checkedId = _searchFilterRecordedButton.getId();
            break;
        case SEARCH_TYPE_EPISODES_SCHEDULED:
            checkedId = _searchFilterScheduledButton.getId();
            break;
        default:
            break;
        }

        _searchTypeRadioGroup.check(checkedId);
    }

    /**
     * @return Current sort type
     */
    private SortType getCurrentSortType() {
        // Any state other than the alpha button checked, including none checked, counts as time
        // sort.
        SortType currentSortType = SortType.SORT_TYPE_TIME;
        if (_searchSortTypeRadioGroup != null) {
            final int checkedId = _searchSortTypeRadioGroup.getCheckedRadioButtonId();
            if (checkedId == _searchFilterSortAlphaButton.getId()) {
                currentSortType = SortType.SORT_TYPE_ALPHA;
            } else {
                currentSortType = SortType.SORT_TYPE_TIME;
            }
        }
        return currentSortType;
    }

    /**
     * Besides checking the button, this keeps _sortByTitle in step with the group, because onClick
     * and the phone sort path read that field.
     */
    private void setCurrentSortType(SortType sortType) {
        if (_searchSortTypeRadioGroup == null) {
            return;
        }

        int checkedId = _searchFilterSortTimeButton.getId();
        switch (sortType) {
        case SORT_TYPE_TIME:
            checkedId = _searchFilterSortTimeButton.getId();
            _sortByTitle = false;
            break;
        case SORT_TYPE_ALPHA:
            checkedId = _searchFilterSortAlphaButton.getId();
            _sortByTitle = true;
            break;
        default:
            break;
        }

        _searchSortTypeRadioGroup.check(checkedId);
    }

    /**
     * The active sort shows an arrow for _sortAsc and the other one shows its neutral icon. For
     * example, alpha sort descending shows sort_btn_a_down next to a plain time icon.
     */
    private void updateSortFilterButtons() {
        if (_searchSortTypeRadioGroup == null) {
            return;
        }

        if (getCurrentSortType() == SortType.SORT_TYPE_ALPHA) {
            // Alpha sort
            _searchFilterSortTimeButton.setButtonDrawable(R.drawable.sort_btn_time);
            _searchFilterSortAlphaButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_a_up
                    : R.drawable.sort_btn_a_down);
        } else {
            // Time sort
            _searchFilterSortAlphaButton.setButtonDrawable(R.drawable.sort_btn_a);
            _searchFilterSortTimeButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_time_up
                    : R.drawable.sort_btn_time_down);
        }
    }

    //
    // Search & Sort
    //
    private void updateAdapter(SearchType searchType, SortType sortType) {
        // Sort at the top
        if (_adapter != null) {
            // Sort first
            switch (sortType) {
            case SORT_TYPE_ALPHA:
                if (_sortAlphaComparator == null) {
                    _sortAlphaComparator = new AlphaRecordingComparator();
                }
                if (_sortAsc) {
                    _adapter.sort(_sortAlphaComparator);
                } else {
                    _adapter.sortReversed(_sortAlphaComparator);
                }
                break;
            default:
                if (_sortTimeComparator == null) {
                    _sortTimeComparator = new TimeRecordingComparator();
                }
                if (_sortAsc) {
                    _adapter.sort(_sortTimeComparator);
                } else {
                    _adapter.sortReversed(_sortTimeComparator);
                }
                break;
            }

            // Then search - filter
            switch (searchType) {
            case SEARCH_TYPE_EPISODES_ALL:
                _adapter.getFilter().filter(null);
                break;
            case SEARCH_TYPE_EPISODES_RECORDED:
                _adapter.getFilter().filter("recorded");
                break;
            case SEARCH_TYPE_EPISODES_SCHEDULED:
                _adapter.getFilter().filter("scheduled");
                break;
            // Any other search type falls back to the recorded filter.
            default:
                _adapter.getFilter().filter("recorded");
                break;
            }
        }
    }

    /**
     * Save Recording Options
     */
    public void saveOption(IDVRRecordingOptions originalOptions, IDVRRecordingOptions newOptions) {
        // Save options to the DVR if they changed
        if (!originalOptions.isEqualToOptions(newOptions)) {

            _dvr.update(getRecording(), originalOptions, _dvr.getMakeRoom(), null);
        }
    }

    /**
     * Opens RecordingOptionsOverlay for the series with its options, title, program id and status.
     * _seriesRecording must be set, since it is used without a null check.
     */
    private void editSeriesOptions() {

        // Series options
        IDVRSeriesRecording rec = _seriesRecording;
        IDVRSeriesOptions seriesOpt = rec.getSeriesOptions();

        // Title
        String seriesTitle = _seriesRecording.getTitle();

        // Option flags, wider set while the series is not complete
        int flags = 4;

        // The flags value passed to the parcel is 4 for a complete series and 31 otherwise.
        if (rec.getShowingStatus() != IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete) {
            flags = 31;
        }

        // Status
        int status = 0;
        if (getRecording() != null) {
            // The display status travels as its ordinal, so 0 is sent when there is no recording.
            status = getRecording().getDisplayStatus().ordinal();
        }

        // options with title
        RecordingOptionsParcel recordingOptionParcel = new RecordingOptionsParcel(_showing.getProgram().getTmsid(),
                status, seriesTitle, getString(R.string.dvr_series_update_label),
                flags, true, seriesOpt, _seriesRecording);

        // Load the options overlay.
        addOverlayFragment(RecordingOptionsOverlay.newInstance(recordingOptionParcel), true);
    }

    /**
     * Runs for a single series. Its result is handed to setupRecording only while the fragment is
     * attached and the task was not cancelled.
     */
    private class LoadEpisodesAsync extends AsyncTask<IDVRSeriesRecording, Void, List<IDVRShowRecording>> {

        @Override
        protected List<IDVRShowRecording> doInBackground(IDVRSeriesRecording... params) {
            IDVRSeriesRecording series = params[0];

            // The episodes are copied into a new list, so the adapter sorts and filters its own
            // copy; the starting order is the map's iteration order.
            return new ArrayList<IDVRShowRecording>(series.getAllEpisodes().values());
        }

        @Override
        protected void onPostExecute(List<IDVRShowRecording> list) {
            // Both fields are cleared even when the result is thrown away, so the next
            // setupRecording shows the no-episodes label, not the loading label.
            _loadingEpisodes = false;
            _episodesTask = null;
            if (isAdded() && !isCancelled()) {
                setupRecording(list);
            }
        }
    }

    /**
     * The series counts as removed when the DVR no longer knows its identity or it reports
     * invalid; then the overlay is removed. Otherwise the series is looked up again by stored id
     * and reloaded, while the last loaded episodes are shown until the new load completes.
     */
    @Override
    public void heedMessageRemove() {

        Boolean isSeriesRemoved = false;

        if (_showing != null) {

            configureActivity();

            if (_seriesRecording != null) {
                isSeriesRemoved = (_dvr.recordingForIdentity(_seriesRecording.getIdentity()) == null)
                        || _seriesRecording.isInvalid();

                if (!isSeriesRemoved) {
                    IDVRRecording series = _dvr
                            .recordingForIdentity(_seriesRecordingId);
                    // A lookup that does not return a DVRSeriesRecording leaves the current series
                    // and list in place.
                    if (series instanceof DVRSeriesRecording) {
                        // Set the recording
                        _seriesRecording = (IDVRSeriesRecording) series;

                        // Now loading the episodes list
                        _loadingEpisodes = true;
                        _episodesTask = new LoadEpisodesAsync();
                        _episodesTask.execute(_seriesRecording);
                    }
                } else {
                    isSeriesRemoved = true;
                    safeRemoveOverlay(true);
                }
            }

            if (!isSeriesRemoved) {
                setupRecording(_episodes);
            }
        }
    }

    /**
     * An added message can change the header action and buttons, but not the episode list.
     */
    @Override
    public void heedMessageAdd() {
        if (_showing != null) {
            configureActivity();
        }
    }

    /**
     * If the DVR still knows the recording, setRecording reloads it. Otherwise the DVR is
     * refreshed and an active series for the same program and station is looked for. For example,
     * a series whose identity vanished but which was recreated for that program and station is
     * adopted; when none is found the overlay is removed.
     */
    @Override
    public void heedDVRUpdate() {
        if (LogManager.isDebug()) Log.d(TAG, "heedDVRUpdate");

        IDVRRecording curRecording = getRecording();
        if (curRecording != null) {
            // Do we still have the current recording?
            if (DVRManager.getInstance().recordingForIdentity(curRecording.getIdentity()) != null) {
                // Set it to ourselves, in case the underlying instance changed!
                setRecording(curRecording);
            } else {
                // See if we can find the series recording
                IDVRSeriesRecording series = null;
                if (curRecording instanceof DVRSeriesRecording) {
                    series = (IDVRSeriesRecording) curRecording;

                    // Refresh the recordings to make sure they are current.
                    _dvr.refresh();

                    // Look for another series with the same program &
                    // station
                    IStationBase station = series.getStation();
                    series = _dvr.activeSeriesForProgramID(series.getProgram(), station);
                    if (series != null) {
                            Log.d(TAG, "New Series found:" + series.getIdentity());
                    }
                }

                if (series != null) {
                    // Set to the new series
                    setRecording(series);
                } else {
                    // Remove this page
                    safeRemoveOverlay(true);
                }
            }
        }

        // The header and buttons are updated only while the fragment is attached, since the update
        // touches views.
        if (isAdded()) {
            configureActivity();
        }
    }

    /**
     * Lock states decide which rows open directly and whether setupRecording closes the screen, so
     * a parental-controls change reloads the episodes.
     */
    @Override
    public void heedParentalControlsStatus() {
        reloadListData();
    }

    /**
     * Cancels any load still running so that only the newest result reaches setupRecording.
     * _loadingEpisodes is left unchanged, so the empty label keeps its current text.
     */
    private void reloadListData() {
        if (_episodesTask != null) {
            _episodesTask.cancel(true);
        }

        // Now reloading the list
        _episodesTask = new LoadEpisodesAsync();
        _episodesTask.execute(_seriesRecording);
    }

    /**
     * Maps the status to a color resource for the status strip and a flag icon tinted with the
     * neutral color. Statuses not listed leave both unset, so the strip becomes invisible and the
     * flag is removed from the layout.
     */
    @Override
    protected void configureCapsuleStatus(IDVRRecording.DVRShowingStatus status) {

        int statusDrawableId = 0;
        Drawable flagDrawable = null;

        switch (status) {
            case DVRShowingStatusInProgress:
                statusDrawableId = R.color.recording_flag_recording;
                flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recording, R.color.recording_flag_neutral);
                break;
            case DVRShowingStatusFuture:
                statusDrawableId = R.color.recording_flag_scheduled;
                flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_scheduled, R.color.recording_flag_neutral);
                break;
            case DVRShowingStatusComplete:
                statusDrawableId = R.color.recording_flag_recorded;
                flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recorded, R.color.recording_flag_neutral);
                break;
            case DVRShowStatusForever:
                statusDrawableId = R.color.recording_flag_protected;
                flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_protected, R.color.recording_flag_neutral);
                break;
        }

        // Flag for status:
        if (_capsuleStatusImageView != null) {
            if (statusDrawableId != 0) {
                // The color resource is used as a background, which Android accepts as a color
                // drawable.
                _capsuleStatusImageView.setBackgroundResource(statusDrawableId);
                _capsuleStatusImageView.setVisibility(View.VISIBLE);
            } else {
                _capsuleStatusImageView.setVisibility(View.INVISIBLE);
            }
        }

        if (_capsuleFlagImageView != null) {
            if (flagDrawable != null) {
                _capsuleFlagImageView.setImageDrawable(flagDrawable);
                _capsuleFlagImageView.setVisibility(View.VISIBLE);
            } else {
                _capsuleFlagImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_series_recording;
    }

    @Override
    public String getTitle() {
        // Formats the breadcrumb string with the showing's title, or returns null while no series
        // is set.
        return (_showing != null) ? String.format(getResources()
                .getString(R.string.series_recording_breadcrumb_base), _showing.getTitle()) : null;
    }

    /**
     * Orders by air time, then station, episode title and finally identity. The last tie-breakers
     * give episodes with equal times a fixed order, so sortReversed reverses it exactly. Both
     * recordings must be DVRRoot instances because of the cast.
     */
    public class TimeRecordingComparator implements
            Comparator<IDVRRecording> {
        @Override
        public int compare(IDVRRecording lhs, IDVRRecording rhs) {
            IShowingBase l = lhs.getShowing();
            IShowingBase r = rhs.getShowing();

            IProgramBase pl = l.getProgram();
            IProgramBase pr = r.getProgram();

            int c = l.compareTime(r);
            if (c == 0) {
                c = l.getStation().compareWithSetting(r.getStation());
            }
            if (c == 0) {
                c = pl.compareEpisodeTitle(pr);
            }
            if (c == 0) {
                c = lhs.compareIdentity((DVRRoot) rhs);
            }
            return c;
        }
    }

    /**
     * Orders by episode title, then station, air time and identity, with the same DVRRoot
     * requirement for the final tie-breaker.
     */
    public class AlphaRecordingComparator implements
            Comparator<IDVRRecording> {
        @Override
        public int compare(IDVRRecording lhs, IDVRRecording rhs) {
            IShowingBase l = lhs.getShowing();
            IShowingBase r = rhs.getShowing();

            IProgramBase pl = l.getProgram();
            IProgramBase pr = r.getProgram();

            int c = pl.compareEpisodeTitle(pr);
            if (c == 0) {
                c = l.getStation().compareWithSetting(r.getStation());
            }
            if (c == 0) {
                c = l.compareTime(r);
            }
            if (c == 0) {
                c = lhs.compareIdentity((DVRRoot) rhs);
            }
            return c;
        }
    }

    //
    // Options Menu methods
    //

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Phones get an options menu in place of the tablet's radio groups; validationMenuItems
        // turns items off for features that are disabled.
        if (MoxiDefaults.defaults().isPhone()) {
            // Remove all menu items
            menu.clear();
            // Inflate the resource
            inflater.inflate(R.menu.actions_series_recordings, menu);

            // Make sure certain items are disabled if features are off
            validationMenuItems(menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Tint the menu item icons
        for (int i = 0; i < menu.size(); i++) {
            updateMenuItemViews(menu.getItem(i));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Opens the phone sort options with the current sort state; the chosen values come back
        // through onSort, because this overlay is registered as the listener.
        if (itemId == R.id.options) {
            SeriesRecordingOptionsOverlay f = SeriesRecordingOptionsOverlay.newInstance(
                            _sortByTitle, _sortAsc);
            f.setSortListener(this);
            f.setTargetFragment(this, 0);
            addOptionsFragment(f);
            updateMenuItemViews(item);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateMenuItemViews(MenuItem item) {
        // Only the refresh, help, search and options icons are colorized; other items keep their
        // own icons.
        if(item.getItemId() == R.id.refresh ||
              item.getItemId() == R.id.help ||
              item.getItemId() == R.id.search ||
              item.getItemId() == R.id.options)
            ColorImageHelper.colorize(item.getIcon(), false);
    }

    //
    // Sort options callback
    //

    @Override
    public void onSort(boolean sortByTitle, boolean sortAsc) {
        // Callback from the phone options overlay. It sets both fields and resorts through the
        // phone path; the radio groups are not changed.
        _sortByTitle = sortByTitle;
        _sortAsc = sortAsc;

        updateAdapterForSettingPhone(getCurrentSearchType());
    }

    /**
     * Same sort-then-filter steps as updateAdapter, but the comparator is picked from _sortByTitle
     * and not from the sort radio group. It does nothing until an adapter exists.
     */
    private void updateAdapterForSettingPhone(SearchType searchType) {
        // Sort at the top
        if (_adapter != null) {
            // Sort first
            if (_sortByTitle) {
                if (_sortAlphaComparator == null) {
                    _sortAlphaComparator = new AlphaRecordingComparator();
                }
                if (_sortAsc) {
                    _adapter.sort(_sortAlphaComparator);
                } else {
                    _adapter.sortReversed(_sortAlphaComparator);
                }
            } else {
                if (_sortTimeComparator == null) {
                    _sortTimeComparator = new TimeRecordingComparator();
                }
                if (_sortAsc) {
                    _adapter.sort(_sortTimeComparator);
                } else {
                    _adapter.sortReversed(_sortTimeComparator);
                }
            }

            // Then search - filter
            switch (searchType) {
            case SEARCH_TYPE_EPISODES_ALL:
                _adapter.getFilter().filter(null);
                break;
            case SEARCH_TYPE_EPISODES_RECORDED:
                _adapter.getFilter().filter("recorded");
                break;
            case SEARCH_TYPE_EPISODES_SCHEDULED:
                _adapter.getFilter().filter("scheduled");
                break;
            default:
                _adapter.getFilter().filter("recorded");
                break;
            }
        }
    }

    /**
     * @return Tracker identity
     */
    @Override
    public String getTrackerIdentity() {
        // Same prefix as the delete and cancel event names sent from onClick.
        return "series.recording.overlay";
    }

}
