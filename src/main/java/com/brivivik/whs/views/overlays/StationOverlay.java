/*
 * Shows one guide channel's schedule in an overlay: a station header, a list of showings loaded
 * from the guide on a background task, and a watch button that either streams on this device or
 * sends the current showing to a target device. newInstance puts the station id and major channel
 * in the fragment arguments. onCreate uses them to resolve the station, onActivityCreated starts
 * the load, and the task's result goes to setStationShowings. That method finds the airing showing
 * and then calls configureButtons. The current showing found there is shared state that the watch
 * paths read later. Broadcasts and heed* callbacks refresh cells, redraw the header or close the
 * overlay, and onDestroy cancels the task, unregisters the receiver and closes the cursor.
 */
package com.brivivik.whs.views.overlays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.PlayerActivity;
import com.brivivik.whs.app.SettingsActivity;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.commands.WatchCommand;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStreamable;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.network.UpnpDiscoveryManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.IUsageTracker;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.adapters.StationCursorAdapter;
import com.brivivik.whs.views.utils.MoxiPickerDialog;
import com.brivivik.whs.views.utils.OnMoxiSetListener;
import com.brivivik.whs.widgets.DropDownButton;
import com.brivivik.whs.widgets.FavoriteToggle;
import com.brivivik.whs.widgets.ShowingsListView;
import com.brivivik.whs.widgets.VisibleToggle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Overlay fragment for a single station, also acting as the list click handler, the header and
 * watch button click handler, and the receiver of the device picker's choice.
 */
public class StationOverlay extends BaseOverlay implements ITrackableView, AdapterView.OnItemClickListener,
        View.OnClickListener, OnMoxiSetListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String STATION_ID = "station_id";
    private static final String MAJOR_CHANNEL = "major_channel";

    private TextView _title;
    private TextView _stationTitle;
    private ImageView _stationLogo;
    private FavoriteToggle _favoriteButton;
    private VisibleToggle _visibleButton;
    private ShowingsListView _showingsList;
    private LinearLayout _loadingProgressBar;

    private Button _watchButton;
    private DropDownButton _watchDropDownButton;
    private Runnable _watchButtonRunnable;

    // Receiver for handling broadcasted notifications.
    private BroadcastReceiver _receiver;

    private View _actionButtonsParentView;
    private View _noSignalParentView;
    private View _offNetParentView;
    private StationCursorAdapter _adapter;
    private LoadShowingsAsync _loadShowingsTask;

    private int _stationId;
    private int _majorChannel;
    private Cursor _showings;
    private IGuideManager _guide;
    private IStationChannel _station;
    /**
     * Set by closeOverlay when the overlay cannot be removed yet; onResume acts on it and clears
     * it.
     */
    private Boolean _shouldRemove = false;
    /**
     * Showing airing now on this station, found by getFirstShowingIndex. It stays null until
     * showings load or when nothing is airing, and configureButtons then treats watching as
     * unavailable.
     */
    private IShowing _currentShowing;

    /**
     * Target list last handed to the device picker dialog.
     */
    private List<IMoxi> _moxis;

    //AlertDialogs listeners.
    MoxiSharedPreferences.OnAlertButtonListener alertListenerWwanStreamingEnable =
            new MoxiSharedPreferences.OnAlertButtonListener() {
                @Override
                public void onClick(int id, int button) {
                    // Pressing the negative button on the first mobile-data prompt leads to a
                    // second confirmation alert; any other button ends the flow without playing.
                    if (button == DialogInterface.BUTTON_NEGATIVE) { //No
                        MoxiSharedPreferences.displayAlert("alert_wwan_streaming_confirmation", alertListenerWwanStreamingConfirmation);
                    }
                }
            };

    /**
     * Second step of the mobile-data prompt chain started by watchOnPlayerWithChecks.
     */
    MoxiSharedPreferences.OnAlertButtonListener alertListenerWwanStreamingConfirmation =
            new MoxiSharedPreferences.OnAlertButtonListener() {
                @Override
                public void onClick(int id, int button) {
                    if (button == DialogInterface.BUTTON_NEGATIVE) { //NO
                        // Storing this preference makes later watch attempts over mobile data skip
                        // both prompts, because watchOnPlayerWithChecks reads the same key before
                        // asking.
                        MoxiSharedPreferences.getInstance().putBoolean("player_watch_over_wwan", true);
                        watchOnPlayer();
                    }
                }
            };

    MoxiSharedPreferences.OnAlertButtonListener alertListenerMobileDeviceNotEntitled =
            new MoxiSharedPreferences.OnAlertButtonListener() {
                @Override
                public void onClick(int id, int button) {
                    // Only the positive button acts: it opens settings, where the user can manage
                    // devices; the negative button just closes the alert.
                    if (button == DialogInterface.BUTTON_NEGATIVE) { //NO
                    } else if (button == DialogInterface.BUTTON_POSITIVE) { //YES
                        startActivity(new Intent(BaseApplication.getAppContext(), SettingsActivity.class));
                    }
                }
            };

    MoxiSharedPreferences.OnAlertButtonListener alertCancelListener =
            new MoxiSharedPreferences.OnAlertButtonListener() {
                // Used for alerts that only inform, so every button press is ignored.
                @Override
                public void onClick(int id, int button) {
                }

            };

    /**
     * Open - Creates a new StationOverlay and opens it
     *
     * @param stationId ID of the station.
     * @param major     Major number of the station
     */
    public static StationOverlay newInstance(int stationId, int major) {
        // The ids travel in the arguments Bundle rather than in fields, so the fragment system
        // keeps them if it recreates the fragment.
        StationOverlay frag = new StationOverlay();

        Bundle args = new Bundle();
        args.putInt(STATION_ID, stationId);
        args.putInt(MAJOR_CHANNEL, major);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with no cursor; the background load supplies one later through
        // swapCursor.
        _showings = null;

        _guide = GuideManager.getInstance();

        // get arguments
        Bundle args = getArguments();
        // Without arguments _station stays null, and onCreateView then shows the removed-station
        // state.
        if (args != null) {
            _stationId = args.getInt(STATION_ID);
            _majorChannel = args.getInt(MAJOR_CHANNEL);
            _station = _guide.getChannelDetails(_stationId, _majorChannel);
        }

        // With a null cursor the list is empty until setStationShowings swaps in the loaded one.
        _adapter = new StationCursorAdapter(getActivity(), _showings);
        // The receiver is created here; onCreateView registers again only if onDestroy has cleared
        // it.
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A retained instance keeps its fields across configuration changes, including a held
        // _loadShowingsTask, so reloadData on a recreated view may only reconfigure buttons
        // instead of loading again.
        setRetainInstance(true);

        // get references
        _title = (TextView) view.findViewById(R.id.fragment_title_tv);

        // On phones the action bar gets a custom view whose back link pops this overlay and whose
        // title is the station name from getTitle.
        if (MoxiDefaults.defaults().isPhone()) {
            LayoutInflater li = LayoutInflater.from(getActivity());
            View customView = li.inflate(R.layout.custom_action_bar_layout, null);
            TextView backLinkText = (TextView) customView.findViewById(R.id.overlay_back);
            backLinkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View e) {
                    popBackStack(true);
                }
            });

            TextView titleText = (TextView) customView.findViewById(R.id.overlay_title);
            titleText.setText(getTitle());

            getActivity().getActionBar().setCustomView(customView);
            getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        }

        _stationTitle = (TextView) view.findViewById(R.id.fragment_station_showings_station_tv);
        _stationLogo = (ImageView) view.findViewById(R.id.fragment_station_showings_logo_iv);
        _favoriteButton = (FavoriteToggle) view.findViewById(R.id.fragment_station_showings_favourite_ib);

        _visibleButton = (VisibleToggle) view.findViewById(R.id.fragment_station_showings_visible_ib);

        _showingsList = (ShowingsListView) view.findViewById(R.id.fragment_station_showings_lv);
        _loadingProgressBar = (LinearLayout) view.findViewById(R.id.progress);

        _actionButtonsParentView = view.findViewById(R.id.showing_actions);
        _noSignalParentView = view.findViewById(R.id.layout_stream_no_signal);
        _offNetParentView = view.findViewById(R.id.layout_stream_off_net);

        _watchButton = (Button) view.findViewById(R.id.btn_showing_watch);
        _watchButton.setTextColor(BaseApplication.getBrandColor());
        // Only wire the plain watch button when the layout has one; configureButtons hides it
        // again on every pass.
        if (_watchButton != null) {
            _watchButton.setOnClickListener(this);
            _watchButton.setVisibility(View.GONE);
        }

        _watchDropDownButton = (DropDownButton) view.findViewById(R.id.btn_showing_media_player);
        if (_watchDropDownButton != null) {
            _watchDropDownButton.setVisibility(View.GONE);
            // hide dropdown button if the media player isn't supported
            if (!MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
                _watchDropDownButton.setDropDownHidden(true);
            }
        }

        // update data
        if (_station == null) {
            // display station error values
            _title.setText(R.string.overlay_station_removed);

            // With no station, the header shows just the major channel number passed in, and the
            // list gets no adapter or click handling.
            _stationTitle.setText(String.valueOf(_majorChannel));

            // favorite and visible buttons are not applicable in station not loaded state
            _favoriteButton.setVisibility(View.GONE);
            _visibleButton.setVisibility(View.GONE);
        } else {
            // add event handlers
            _favoriteButton.setOnClickListener(this);
            // The toggles call the guide manager in onClick, which relies on _station being
            // non-null; that holds in this branch only.
            _visibleButton.setOnClickListener(this);

            // load showings
            _showingsList.setAdapter(_adapter);

            //set click listener
            _showingsList.setOnItemClickListener(this);

            // set reload data runnable
            _showingsList.setReloadDataRunnable(new Runnable() {
                // Lets the list ask for a reload; reloadData itself decides whether a new load
                // actually starts.
                public void run() {
                    reloadData();
                }
            });

            // display station data
            updateWithStation(_station);
        }

        // register receiver
        if (_receiver == null) {
            // Re-registers only when onDestroy has already released the receiver, so two receivers
            // are never active at once.
            registerReceiver();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // load data
        reloadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop any previous load showings task
        if (_loadShowingsTask != null) {
            // Cancelling means onPostExecute will not run, so a cursor that arrives late is closed
            // in onCancelled instead of reaching the adapter.
            _loadShowingsTask.cancel(true);
            _loadShowingsTask = null;
        }

        if (_receiver != null) {
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }

        if (_showings != null) {
            // The list's cursor is owned here and released last, after the task that could deliver
            // a new one is cancelled.
            _showings.close();
            _showings = null;
        }
    }

    ///////////////////////////////////////////
    // private classes

    private class LoadShowingsAsync extends AsyncTask<Integer, Void, Cursor> {
        /**
         * Runs on a worker thread with the station channel id as the only parameter; it can return
         * null when the guide has no cursor.
         */
        @Override
        protected Cursor doInBackground(Integer... params) {
            // get showings
            Cursor cursor = _guide.getShowingsWithChannelID(params[0]);

            // get count in background
            if (cursor != null) {
                // getCount forces the query to run here so the UI thread does not stall on it when
                // the adapter first reads the cursor.
                cursor.getCount();
            }

            // return showings
            return cursor;
        }

        /**
         * Runs on the UI thread only when the task was not cancelled; it reveals the list and
         * hands the cursor on, even a null one.
         */
        protected void onPostExecute(Cursor result) {
            // hide loading
            _loadingProgressBar.setVisibility(View.GONE);

            // activate listview
            _showingsList.setVisibility(View.VISIBLE);

            // use showings
            setStationShowings(result);
        }

        @Override
        protected void onCancelled(Cursor result) {
            // Closes a result that arrived after cancellation, since nothing else will take
            // ownership of it.
            if (result != null) {
                result.close();
            }
        }
    }

    ///////////////////////////////////////////
    // public methods

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row tag holds (type, id). Type "REC" opens a recording by its string id, and its
        // lock comes from the recording. Anything else parses the id as an int showing id.
        Pair<String, String> showingInfo = (Pair<String, String>) view.getTag(R.id.showing_info);
        final String type = showingInfo.first;
        final String showId = showingInfo.second;
        IShowingBase showing = "REC".equals(type) ? DVRManager.getInstance().recordingForIdentity(showId) : _guide.getShowingDetails(Integer.valueOf(showId));
        ShowingDetailsOverlay overlay;

        // A locked showing opens only after the PIN prompt reports success; a failed or cancelled
        // entry leaves the overlay closed. Unlocked showings open at once.
        if (showing.getLockType() == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
            ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                @Override
                public void onPINEntryResult(boolean result) {
                    if (result) {
                        // get overlay
                        ShowingDetailsOverlay overlay = "REC".equals(type)
                                ? ShowingDetailsOverlay.newRecordingInstance(showId) : ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(showId));

                        // open overlay
                        addOverlayFragment(overlay, true);
                    }
                }
            });
        } else {
            // get overlay
            overlay = "REC".equals(type)
                    ? ShowingDetailsOverlay.newRecordingInstance(showId) : ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(showId));

            // open overlay
            addOverlayFragment(overlay, true);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id because the same listener serves the favorite and visible
        // toggles, the watch button and the media player dropdown.
        if (view.getId() == R.id.fragment_station_showings_favourite_ib) {
            _guide.toggleFavoriteStation(_station);

        } else if (view.getId() == R.id.fragment_station_showings_visible_ib) {
            _guide.toggleStationVisibility(_station);

        } else if (view.getId() == R.id.btn_showing_watch) {
            // execute watch button runnable
            if (_watchButtonRunnable != null) {
                _watchButtonRunnable.run();
            }
        } else if (view.getId() == R.id.btn_showing_media_player) {
            handleDeviceSelection();
        }
    }

    ///////////////////////////////////////////
    // private methods

    private void setStationShowings(Cursor cursor) {
        _showings = cursor;

        // determine first showing
        Date now = new Date();
        // Finding the index also sets _currentShowing, so it must come before configureButtons;
        // the swap and scroll then use the same cursor.
        final int showingIndex = getFirstShowingIndex(now);

        // add to list
        _adapter.swapCursor(_showings);
        // scroll to the current showing
        _showingsList.setSelection(showingIndex);

        // update watch button
        configureButtons();
    }

    private int getFirstShowingIndex(Date now) {
        int firstShowingIndex = 0;
        if (_showings != null) {
            // The guide takes Unix seconds: for example, 90500 ms becomes 90 s, because the long
            // division drops the remainder before the cast to int.
            int time = (int) (now.getTime() / 1000L);
            // _station is non-null here because _showings only comes from a load that reloadData
            // starts when a station exists.
            _currentShowing = _guide.getCurrentShowingWithChannelId(_station.getStationChannelId(), time);
            if (_currentShowing != null) {
                // find index of showing
                int i = 0;
                // Walks rows from the cursor's current position, which for a freshly loaded cursor
                // is before the first row. If the airing showing is the third row, the index is 2;
                // with no match or no airing showing the list scrolls to 0.
                while (_showings.moveToNext()) {
                    String sched_id = ColumnHelper.getCursorString(_showings, "sched_id", null);
                    if (sched_id.compareTo(_currentShowing.getIdentity()) == 0) {
                        firstShowingIndex = i;
                        break;
                    }

                    // increment
                    i++;
                }
            }
        }
        return firstShowingIndex;
    }

    private void updateWithStation(IStationChannel station) {
        if (station != null) {
            // display station name
            setTitle(station.getName());

            // display logo
            Bitmap bm = station.getStationLogo();
            if (bm != null) {
                BitmapDrawable logo = new BitmapDrawable(getResources(), bm);
                // Layouts with a logo view show it there; otherwise the logo is drawn above the
                // channel number text.
                if (_stationLogo != null) {
                    _stationLogo.setImageDrawable(logo);
                } else {
                    _stationTitle.setCompoundDrawablesWithIntrinsicBounds(null, logo, null, null);
                }
            }

            // display channel number
            int channel = station.getMajorChannelNumber();
            _stationTitle.setText(String.valueOf(channel));

            // update buttons
            _favoriteButton.setVisibility(View.GONE);
            _favoriteButton.setSelected(_station.isFavorite());
            _visibleButton.setVisibility(View.GONE);
            _visibleButton.setSelected(_station.isVisible());
        } else {
            // display station error values
            setTitle(null);

            _stationTitle.setText(null);

            if (_stationLogo != null) {
                _stationLogo.setImageDrawable(null);
            } else {
                _stationTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // favorite and visible buttons are not applicable in station not loaded state
            _favoriteButton.setVisibility(View.GONE);
            _visibleButton.setVisibility(View.GONE);
        }
    }

    public void heedDVRUpdate() {
        // Redraws the visible rows after DVR changes without reloading the cursor.
        _showingsList.refreshCells(false);
    }

    public void heedLogosUpdate(String event) {
        // The event name is ignored; the whole header, including the logo, is redrawn from the
        // current station.
        updateWithStation(_station);
    }

    public void heedParentalControlsStatus() {
        // go out to manager
        IStationChannel channel = GuideManager.getInstance().getChannelDetails(_stationId, _majorChannel);

        // close station if blocked
        if (channel != null && channel.isBlocked()) {
            // A blocked channel closes the overlay; otherwise any pending load is dropped and its
            // reference cleared, which lets a later reloadData start a fresh load.
            closeOverlay();
        } else {
            // stop any previous load showings task
            if (_loadShowingsTask != null) {
                _loadShowingsTask.cancel(true);
                _loadShowingsTask = null;
            }

            // refresh cells
            _showingsList.refreshCells(true);
        }
    }

    private void closeOverlay() {
        // remove station if possible
        if (isResumed()) {
            // Overlays are removed only while resumed; otherwise the removal waits for the next
            // onResume.
            removeAllOverlays();
        } else {
            _shouldRemove = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // remove if indicated
        if (_shouldRemove) {
            // Completes a close requested while the fragment was paused, then clears the flag so
            // it runs once.
            removeAllOverlays();
            _shouldRemove = false;
        }
    }

    /**
     * A new load starts only when a station is known and no task reference is held. onDestroy and
     * heedParentalControlsStatus are the only places that clear it. A finished task stays
     * referenced, so this normally loads once per instance.
     */
    private void reloadData() {
        // load showings
        if (_loadShowingsTask == null && _station != null) {
            // hide list
            _showingsList.setVisibility(View.GONE);

            // display loading
            _loadingProgressBar.setVisibility(View.VISIBLE);

            // load showings in background
            _loadShowingsTask = new LoadShowingsAsync();
            // The station channel id is the task's only parameter, read as params[0] in
            // doInBackground.
            _loadShowingsTask.execute(_station.getStationChannelId());
        } else {
            // When no load starts, the progress view is hidden and the buttons are set from
            // whatever showing is already known.
            _loadingProgressBar.setVisibility(View.GONE);
            configureButtons();
        }
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("time_format_changed");

        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A change in time format only needs the rows redrawn; the showings data itself is
                // unchanged.
                if (intent.getAction().equals("time_format_changed")) {
                    _showingsList.refreshCells(true);
                }
            }
        };

        // Registered through the application so onDestroy can unregister the same instance.
        BaseApplication.registerNotificationReceiver(_receiver, intentFilter);
    }

    @Override
    public String getTitle() {
        // Null when the station could not be resolved; onCreateView shows its own removed-station
        // title in that case.
        return _station != null ? _station.getName() : null;
    }

    ///////////////////////////////////////////
    // watch button methods
    private void configureButtons() {
        /* get state
           Cannot stream if any of the following are true:
             (1) station is not tunable
             (2) there are no available Moxi targets
           Can stream if:
             (1) station is tunable and Moxi is available
        */

        boolean isTunable = true;
        // With no station, tunability defaults to true, but the missing current showing still
        // keeps the watch button hidden.
        if (_station != null) {
            isTunable = _station.isTunable();
        }
        List<IMoxi> availMoxis = new ArrayList<IMoxi>();

        IMoxiAccount activeAcct = MoxiAccount.activeAccount();
        if (activeAcct != null) {
            // A target is offered only if a watch command built for it reports that it can send
            // watch play.
            for (IMoxi moxi : activeAcct.getHeadedMoxis()) {
                WatchCommand cmd = new WatchCommand(moxi);
                if (cmd.canSendWatchPlay())
                    availMoxis.add(moxi);
            }
        }

        // is streaming allowed on this device
        boolean streamingAllowed = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_live", false);
        if (_station != null) {
            streamingAllowed &= _station.isEntitled();
        } else {
            // With no station, streaming counts as allowed whatever the preference says; the null
            // current showing still blocks the button.
            streamingAllowed = true;
        }

        // can the station be watched on moxi
        boolean canWatchOnMoxi = isTunable && (availMoxis != null) && (availMoxis.size() > 0);

        // is current showing available
        boolean isCurrentShowingAvailable = (_currentShowing != null && _currentShowing.getIdentity() != null);

        // can the station be streamed
        boolean canStreamComcast = streamingAllowed && isCurrentShowingAvailable;
        // Both routes need an identified current showing, since each watch action sends or plays
        // that showing.
        boolean canWatchOnMoxiAndCurrentShowingAvailable = canWatchOnMoxi && isCurrentShowingAvailable;

        // update watch content
        // clear watch button
        _watchButton.setVisibility(View.GONE);

        // Streaming wins when both routes work. The last branch sets the stream label and handler
        // only so the button is configured; it stays hidden because neither flag is true.
        if (canStreamComcast) {
            // display stream button
            _watchDropDownButton.setButtonText(getResources().getString(R.string.watch_button_text));
            _watchDropDownButton.setButtonClickRunnable(new Runnable() {
                @Override
                public void run() {
                    handleWatchOnDeviceButton();
                }
            });
        } else if (canWatchOnMoxiAndCurrentShowingAvailable) {
            // display watch on moxi button
            _watchDropDownButton.setButtonText(getResources().getString(R.string.watch_on_device_button_text));
            _watchDropDownButton.setButtonClickRunnable(new Runnable() {
                @Override
                public void run() {
                    handleWatchOnMPButton();
                }
            });
        } else {
            _watchDropDownButton.setButtonText(getResources().getString(R.string.watch_button_text));
            _watchDropDownButton.setButtonClickRunnable(new Runnable() {
                @Override
                public void run() {
                    handleWatchOnDeviceButton();
                }
            });
        }

        // set dropdown button runnable
        _watchDropDownButton.setDropDownButtonRunnable(new Runnable() {
            @Override
            public void run() {
                handleWatchOptionButton();
            }
        });

        // show/hide watch button
        _watchDropDownButton.setVisibility((canStreamComcast || canWatchOnMoxiAndCurrentShowingAvailable) ? View.VISIBLE : View.GONE);

        // show / hide dropdown button
        if (canStreamComcast) {
            // When streaming is the main action, one target is enough to make the picker useful.
            // When sending to a target is the main action, the picker appears only with two or
            // more, since the main button already covers a single one. For example, with two
            // targets and no streaming, the arrow shows.
            if (availMoxis.size() < 1) {
                _watchDropDownButton.setDropDownHidden(true);
            } else {
                _watchDropDownButton.setDropDownHidden(false);
            }
        } else if (canWatchOnMoxiAndCurrentShowingAvailable) {
            if (availMoxis.size() < 2) {
                _watchDropDownButton.setDropDownHidden(true);
            } else {
                _watchDropDownButton.setDropDownHidden(false);
            }
        }
    }

    /**
     * Checks run in a fixed order: subscription, license, platform, streaming service, location,
     * device entitlement, then mobile data. The first failing check shows its alert and stops, so
     * the player starts only when all of them pass.
     */
    private void watchOnPlayerWithChecks() {
        // check streaming predicates
        if ((_station != null) && _station.isSubscribable() && !_station.isSubscribed()) { // check subscription status
            MoxiSharedPreferences.displayAlert("alert_not_streamable_not_subscribed", alertCancelListener);

        } else if ((_station != null) && !_station.isLicensed()) { // check licensing status
            MoxiSharedPreferences.displayAlert("alert_not_streamable_not_licensed", alertCancelListener);

        } else if ((_station != null) && !_station.isPlatformSupported()) { // check platform support status
            // The unsupported-platform alert names the device kind: phone if MoxiDefaults reports
            // a phone, tablet otherwise.
            String deviceType = getResources().getString(R.string.android_tablet);
            if (MoxiDefaults.defaults().isPhone()) {
                deviceType = getResources().getString(R.string.android_phone);
            }
            MoxiSharedPreferences.displayAlert("alert_not_streamable_unsupported_platform", alertCancelListener, deviceType);

        } else if ((_station != null) && !_station.hasStreamingService()) { // check streaming service status
            MoxiSharedPreferences.displayAlert("alert_not_streamable", alertCancelListener);

        } else if ((_station != null) && !_station.isLocationValid()) { // check location status
            Reachability reachability = Reachability.getInstance();
            // Location problems are reported as no connection first, because without reachability
            // the location result cannot be told apart from being offline.
            if (!reachability.isReachable()) { // check for no connection state
                MoxiSharedPreferences.displayAlert("alert_not_streamable_not_connected", alertCancelListener);
            } else {
                // alert for location status
                switch (IStreamable.EStreamableGeoRestrictions.values()[_station.getGeoRestrictions()]) {
                    case STREAMABLE_IN_HOME_OR_ON_NETWORK:
                        MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_home", alertCancelListener);
                        break;
                    case STREAMABLE_IN_COUNTRY:
                        MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_country", alertCancelListener);
                        break;
                    default:
                        MoxiSharedPreferences.displayAlert("alert_not_streamable", alertCancelListener);
                }
            }
        } else {
            boolean entitled = true;
            // Only a station whose streaming service requires entitlement is checked against the
            // current streaming device; with no station the check is skipped.
            if (_station != null && ((_station.getStreamingService().isEntitlementRequired() == true) &&
                    (!MoxiAccount.activeAccount().getCurrentStreamingDevice().isEntitled())
            )) {
                // The preference chooses between an alert with a settings shortcut and one that
                // only informs, matching whether the user can manage devices.
                if (MoxiSharedPreferences.getInstance().getBoolean("mobile_setting_managedevices", false)) {
                    entitled = false;
                    MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_device_not_entitled_user_can_manage_devices", alertListenerMobileDeviceNotEntitled);
                } else {
                    entitled = false;
                    MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_device_not_entitled_user_cannot_manage_devices", alertCancelListener);
                }
            }
            if (entitled) {
                boolean isConnectedWWAN = UpnpDiscoveryManager.getSharedSingleton().getReachability().isReachableViaWWAN();
                MoxiSharedPreferences sharedPrefs = MoxiSharedPreferences.getInstance();
                boolean watchOverWAN = sharedPrefs.getBoolean("player_watch_over_wwan", false);
                // On mobile data, playback waits for the two-step prompt unless the user has
                // already allowed it; otherwise the player starts directly.
                if (isConnectedWWAN && !watchOverWAN) {
                    MoxiSharedPreferences.displayAlert("alert_wwan_streaming_enable", alertListenerWwanStreamingEnable);
                } else {
                    watchOnPlayer();
                }
            }
        }
    }

    private void handleWatchOnDeviceButton() {
        // check parental controls
        if (_currentShowing.getLockType() == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
            ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                @Override
                public void onPINEntryResult(boolean result) {
                    if (result) {
                        watchOnPlayerWithChecks();
                    }
                }
            });
            return;
        }

        watchOnPlayerWithChecks();
    }

    private void handleWatchOnMPButton() {
        // check parental controls
        if (_currentShowing.getLockType() == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
            ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                @Override
                public void onPINEntryResult(boolean result) {
                    if (result) {
                        watchOnDefaultMoxi();
                    }
                }
            });
            return;
        }

        // watch on moxi
        watchOnDefaultMoxi();
    }

    private void handleWatchOptionButton() {
        // The dropdown arrow opens the picker directly, without a parental control check, unlike
        // the media player button path.
        showDeviceSelection();
    }

    private void watchOnMoxi(IMoxi moxi) {
        // Activating first makes the chosen target the active one, because the command below is
        // built for Moxi.activeMoxi() rather than for the argument.
        if (!moxi.isActive()) {
            moxi.activate();
        }
        // Local targets skip the capability check. The default-device name and usage event are
        // recorded whenever this branch is entered, even if no command was sent.
        if (moxi.isLocal() || new WatchCommand(Moxi.activeMoxi()).canSendWatchPlay()) {
            if (_currentShowing != null && Moxi.activeMoxi() != null) {
                WatchCommand cmd = new WatchCommand(Moxi.activeMoxi());
                cmd.watch(_currentShowing);
            }
            // note that target device was used
            MoxiSharedPreferences.getInstance().putString("setting_watch_default_device", moxi.getName());

            // tracking
            IUsageTracker tracker = UsageTracker.getSharedTracker();
            tracker.sendEventWithCategory(
                    MoxiSharedPreferences.getInstance().getString("active_tab", null),
                    "showing.overlay.watch", null, null);
        }
    }

    private void watchOnDefaultMoxi() {
        // get default moxi
        String defaultName = MoxiSharedPreferences.getInstance().getString("setting_watch_default_device", null);
        // The stored name is looked up among the active account's targets; if nothing matches,
        // including when no name was stored, the user picks from the list.
        IMoxi defaultMoxi = MoxiAccount.activeAccount().moxiWithName(defaultName);

        if (defaultMoxi != null) {
            // watch on default
            watchOnMoxi(defaultMoxi);
        } else {
            // show selection list
            showDeviceSelection();
        }
    }

    private void watchOnPlayer() {
        Intent startPlayingActivity = new Intent(getActivity(), PlayerActivity.class);
        Bundle bundle = new Bundle();

        // Recordings and live showings open the player with different actions; the id in the
        // bundle is the same identity either way.
        if(_currentShowing instanceof DVRShowRecording){
            startPlayingActivity.setAction("action_view_recording");
        }else{
            startPlayingActivity.setAction("action_view_showing");
        }

        // The identity string is parsed as an int, so the player receives a numeric id.
        bundle.putInt("id_stremeable_object", Integer.valueOf(_currentShowing.getIdentity()));

        boolean bottomBarVisiblePref = MoxiSharedPreferences.getInstance().getBoolean("player_bottom_bar_visible", true);
        bundle.putBoolean("show_player_bottom_bar", bottomBarVisiblePref);

        startPlayingActivity.putExtras(bundle);
        getActivity().startActivity(startPlayingActivity);

        // note that target device was used
        MoxiSharedPreferences.getInstance().putString("setting_watch_default_device", MoxiDefaults.defaults().UUID());

        // tracking
        IUsageTracker tracker = UsageTracker.getSharedTracker();
        tracker.sendEventWithCategory(
                MoxiSharedPreferences.getInstance().getString("active_tab", null),
                "showing.overlay.watch", null, null);
    }

    private void handleDeviceSelection() {
        // check parental controls
        if (_currentShowing.getLockType() == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
            ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                @Override
                public void onPINEntryResult(boolean result) {
                    if (result) {
                        showDeviceSelection();
                    }
                }
            });
            return;
        }

        // show device selection
        showDeviceSelection();
    }

    private void showDeviceSelection() {
        // get moxis
        _moxis = Moxi.getMoxis();

        // present list
        if (_moxis != null) {
            // Any exception from show is ignored, so a picker that cannot be shown simply does not
            // appear.
            MoxiPickerDialog moxiPickerDialog = MoxiPickerDialog.newInstance(_moxis, this, false);
            try {
                moxiPickerDialog.show(getFragmentManager(), "pickMoxiDialog");
            } catch (Exception e) {

            }
        }
    }

    ///////////////////////////////////////////
    // OnMoxiSetListener

    @Override
    public void onMoxiPicked(IMoxi moxi) {
        // watch on moxi
        watchOnMoxi(moxi);
        // Without media player support, the dropdown is hidden after a target is picked.
        if (!MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
            _watchDropDownButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMoxiPickedOnDevice() {
    }

    ///////////////////////////////////////////
    // implement ITrackableView
    @Override
    public String getTrackerIdentity() {
        // Category name this overlay reports to the usage tracker.
        return "channel.overlay";
    }

    @Override
    public int getLayout() {
        // onCreateView looks up every view id it uses in this layout.
        return R.layout.fragment_station_showings;
    }
}
