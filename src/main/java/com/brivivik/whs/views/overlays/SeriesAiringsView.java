/*
 * Loads a cursor of showings for one program or series on a background task and shows it in a
 * list, with a loading bar and a no-results text. The public constructors resolve the program from
 * a guide id or a series recording. The private constructor reads the list mode and exclude flag
 * from preferences and inflates the layout. fetchData picks episodes or airings by mode and starts
 * LoadShowingsAsync, whose onPostExecute switches visibility and hands the cursor to the adapter.
 * Row and station-logo clicks open further overlays through the listener, gated by a
 * parental-control PIN or a subscription check.
 */
package com.brivivik.whs.views.overlays;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.adapters.SearchChildCursorAdapter;
import com.brivivik.whs.views.tabs.adapters.ParentalControlCursorWrapper;
import com.brivivik.whs.views.utils.ListViewRefresher;

/**
 * Displays airings, series episodes or split view depending on
 * the state of user option settings
 *
 */
public class SeriesAiringsView extends FrameLayout {
    private Context _context;
    private ListView _showingsList;

    private SearchChildCursorAdapter _showingsListAdapter;
    private Cursor _showings;

    private IGuideManager _guide;
    private IDVRManager _dvr;
    private IMoxiSharedPreferences _prefs;

    /**
     * Non-null while a load runs; loadAirings and loadEpisodes start a new task only when it is
     * null.
     */
    private LoadShowingsAsync _loadShowingsTask;

    private LinearLayout _loadingProgressBar;
    private TextView _noMatchesTextView;
    private ListViewRefresher _listViewRefresher;
    private BaseFragment.OnFragmentEventListener _listener;

    private EListMode _listMode;
    /**
     * The caller's program and showing ids reach the query only when this is true; otherwise
     * INVALID takes their place.
     */
    private boolean _excludeInput;

    private String _programId;
    private String _showingId;
    private String _seriesRecordingId;
    private IProgramBase _program;

    private static final String INVALID = "-1"; //send to service when including programId or showingId is not desired.

    private enum EListMode {
        ListModeSeries, ListModeAirings, ListModeSplit
    }


    /**
     * Guide program path: the program is looked up here so that getTitle and the refresher can
     * read it.
     */
    public SeriesAiringsView(Context context, String programId, String showingId, BaseFragment.OnFragmentEventListener listener) {
        this(context, listener);
        this._programId = programId;
        this._program = _guide.programWithID(_programId);
        this._showingId = showingId;
    }

    public SeriesAiringsView(Context context, String seriesRecordingId, BaseFragment.OnFragmentEventListener listener) {
        this(context, listener);
        this._seriesRecordingId = seriesRecordingId;
        this._program = _dvr.recordingForIdentity(_seriesRecordingId).getProgram();
        // Same external-id fallback as the overlay: _programId stays null unless a guide program
        // matches the recording program's identity.
        if(_program.getSeriesID() == null) {
            IProgramBase programBase = _guide.programWithExternalID(_program.getIdentity());
            if(programBase != null) {
                // Make the found program as the primary program for
                // the viewing series airings
                _programId = programBase.getIdentity();
            }
        }
    }

    /**
     * Shared setup for both public constructors; it runs first, so _guide and _dvr are ready when
     * they use them.
     */
    private SeriesAiringsView(Context context, BaseFragment.OnFragmentEventListener listener) {
        super(context);
        _context = context;
        _listener = listener;
        _showings = null;

        _dvr = DVRManager.getInstance();
        _guide = GuideManager.getInstance();
        _prefs = MoxiSharedPreferences.getInstance();

        // The stored int is an ordinal index: 0 is Series, 1 is Airings and 2 is Split, which is
        // the default; a stored value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        _listMode = EListMode.values()[_prefs.getInt("airings_mode", EListMode.ListModeSplit.ordinal())];
        _excludeInput = _prefs.getBoolean("exclude", false);

        initView();
    }

    private void initView() {
        View mainView = LayoutInflater.from(_context).inflate(R.layout.series_airings_view, this, true);

        _loadingProgressBar = (LinearLayout) mainView.findViewById(R.id.progress);
        _loadingProgressBar.setVisibility(VISIBLE);
        _noMatchesTextView = (TextView) mainView.findViewById(R.id.series_overview_no_result);
        _noMatchesTextView.setVisibility(GONE);

        _showingsList = (ListView) mainView.findViewById(R.id.fragment_series_showings_lv);
        // _showings is still null here, so the list stays empty until setShowings hands the
        // adapter a loaded cursor.
        _showingsListAdapter = new SearchChildCursorAdapter(_context, _showings);
        _showingsList.setAdapter(_showingsListAdapter);
        _showingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (_listener != null) {
                    // Each row carries a tag pair under R.id.showing_info: first is the type,
                    // second the id as a string.
                    Pair<String, String> tagPair = (Pair<String, String>) view.getTag(R.id.showing_info);
                    final String type = tagPair.first;
                    final String showId = tagPair.second;

                    // The lock is checked through the showing details for the id parsed as an
                    // integer, whatever the row type.
                    if (_guide.getShowingDetails(Integer.valueOf(showId)).getLockType() == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
                        // For a locked showing, the detail overlay opens only after a successful
                        // PIN entry; a failed entry does nothing.
                        ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                            @Override
                            public void onPINEntryResult(boolean success) {
                                if (success) {
                                    ShowingDetailsOverlay fragment;
                                    // "REC" rows open recording details keyed by the string id;
                                    // any other type opens showing details keyed by the integer
                                    // id.
                                    if ("REC".equals(type)) {
                                        fragment = ShowingDetailsOverlay.newRecordingInstance(showId);
                                    } else {
                                        fragment = ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(showId));
                                    }
                                    _listener.onAddFragment(fragment);
                                }
                            }
                        });
                    } else {
                        ShowingDetailsOverlay fragment;
                        if ("REC".equals(type)) {
                            fragment = ShowingDetailsOverlay.newRecordingInstance(showId);
                        } else {
                            fragment = ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(showId));
                        }
                        _listener.onAddFragment(fragment);
                    }
                }
            }
        });

        _showingsListAdapter.setOnStationLogoClickedRunnable(new Runnable() {
            @Override
            public void run() {
                IStationBase station = _showingsListAdapter.getClickedStation();
                IStationChannel channel = GuideManager.getInstance().getChannelDetails(station.getTmsid(),
                        station.getMajorChannelNumber());
                // The alert appears only when the channel is found, is unsubscribed, and the
                // "mobile_filter_unsubscribed" preference is on (default true); a null channel
                // goes on to open the station overlay.
                if (channel != null && !channel.isSubscribed() && MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true)) {
                    MoxiSharedPreferences.displayAlert("alert_display_untunable_station", null, "alert_ok");
                } else if (_listener != null) {
                    StationOverlay stationOverlay = StationOverlay.newInstance(station.getTmsid(), station.getMajorChannelNumber());
                    _listener.onAddFragment(stationOverlay);
                }
            }
        });

        // start and stop refreshing cells
        _listViewRefresher = new ListViewRefresher(_showingsList);
        _listViewRefresher.setReloadDataRunnable(new Runnable() {
            @Override
            public void run() {
                // Reloads with the ids captured at construction and the program's current series
                // id; if a load is still running, loadAirings or loadEpisodes ignores it.
                fetchData(_programId, _showingId, _program.getSeriesID());
            }
        });

        _noMatchesTextView.setVisibility(GONE);
    }

    public void destroyView() {
        // cancel(true) may interrupt the query; any cursor it produced is closed in onCancelled
        // and never shown.
        if (_loadShowingsTask != null) {
            _loadShowingsTask.cancel(true);
            _loadShowingsTask = null;
        }
        // Passing null detaches the current cursor from the adapter.
        setShowings(null);
    }

    public void fetchData(String programId, String showingId, String seriesId) {
        // The start time is the showing's start interval divided by 1000 and cast to int, so 90000
        // becomes 90; with no showing id it is 0.
        int showingStartTime = showingId != null ? (int) (_guide.getShowingDetails(Integer.parseInt(showingId)).getStartTimeInterval() / 1000) : 0;
        switch (_listMode) {
            case ListModeAirings:
                if (programId != null) {
                    // With exclude false the service receives INVALID, which is -1, in place of
                    // the showing id; with exclude true the real id goes through.
                    loadAirings(programId, !_excludeInput ? INVALID : showingId, showingStartTime);
                } else {
                    showNoMatches();
                }
                break;
            case ListModeSeries:
                // Series mode passes seriesId even when it is null, unlike split mode, which
                // checks it first.
                loadEpisodes(seriesId, !_excludeInput ? INVALID : programId, !_excludeInput ? INVALID : showingId, showingStartTime);
                break;
            case ListModeSplit:
            default:
                // Split mode prefers episodes by series, falls back to airings by program, and
                // shows the no-results text when neither id exists.
                if (seriesId != null) {
                    loadEpisodes(seriesId, !_excludeInput ? INVALID : programId, !_excludeInput ? INVALID : showingId, showingStartTime);
                } else if (programId != null) {
                    loadAirings(programId, !_excludeInput ? INVALID : showingId, showingStartTime);
                } else {
                    showNoMatches();
                }
                break;
        }
    }

    public String getTitle() {
        String header = null;
        if (_program != null) {
            if (_program.getSeriesID() != null) {
                // Series programs use the series_label format with the title; others get the title
                // plus the short airings label. Without a program the result is null.
                header = String.format(getResources().getString(R.string.series_label), _program.getTitle());
            } else {
                header = _program.getTitle() + " " + getResources().getString(R.string.short_airings_label);
            }
        }
        return header;
    }

    private void loadAirings(String programId, String showingId, int showingStartTime) {
        if (_loadShowingsTask == null) {
            _showingsList.setVisibility(GONE);
            _loadingProgressBar.setVisibility(VISIBLE);

            _loadShowingsTask = new LoadShowingsAsync();
            // Parameters are positional: [0] false selects the program query in doInBackground,
            // [1] is programId, [2] the start time, [3] the showing id as an int. INVALID parses
            // to -1; a non-numeric id throws NumberFormatException here.
            _loadShowingsTask.execute(false, programId, showingStartTime, Integer.parseInt(showingId != null ? showingId : INVALID));
        } else {
            // A load is already running and this request's ids are dropped; the running task's
            // onPostExecute sets the final visibility.
            _loadingProgressBar.setVisibility(GONE);
        }
    }

    private void loadEpisodes(String seriesId, String programId, String showingId, int showingStartTime) {
        if (_loadShowingsTask == null) {
            _showingsList.setVisibility(GONE);
            _loadingProgressBar.setVisibility(VISIBLE);

            _loadShowingsTask = new LoadShowingsAsync();
            // Episode parameters: [0] true, [1] seriesId, [2] the start time, then programId and
            // showingId parsed to int, each -1 when INVALID or null.
            _loadShowingsTask.execute(true, seriesId, showingStartTime, Integer.parseInt(programId != null ? programId : INVALID), Integer.parseInt(showingId != null ? showingId : INVALID));
        } else {
            _loadingProgressBar.setVisibility(GONE);
        }
    }

    private void setShowings(Cursor cursor) {
        _showings = cursor;
        _showingsListAdapter.changeCursor(_showings);
    }

    private void hideNoMatches() {
        _loadingProgressBar.setVisibility(GONE);
        _noMatchesTextView.setVisibility(GONE);
        _showingsList.setVisibility(VISIBLE);
    }

    private void showNoMatches() {
        _loadingProgressBar.setVisibility(GONE);
        _noMatchesTextView.setVisibility(VISIBLE);
        _showingsList.setVisibility(GONE);
    }

    public void heedDVRUpdate() {
        _listViewRefresher.refreshCells(false);
    }

    public void heedLogosUpdate(String tmsid) {
        _listViewRefresher.refreshCells(false);
    }

    public void heedParentalControlsStatus(boolean isVisible) {
        // A closed cursor, or none loaded yet, skips the check.
        if (_showings != null && !_showings.isClosed()) {
            Cursor filteredShowingsCursor = new ParentalControlCursorWrapper(_showings);
            // The wrapper counts the rows left after parental-control filtering: if any remain the
            // cells refresh with true, and if none remain the overlay is closed.
            if (filteredShowingsCursor.getCount() > 0) {
                _listViewRefresher.refreshCells(true);
            } else {
                // Removal happens only while the overlay is visible; a hidden overlay keeps its
                // list.
                if (isVisible && _listener != null) {
                    _listener.onRemoveFragment(true);
                }
            }
            filteredShowingsCursor.close();
        }
    }

    /*
     * Task to fetch airings data
     */
    private class LoadShowingsAsync extends AsyncTask<Object, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Object... params) {
            Cursor cursor = null;
            // params[0] is true from loadEpisodes and false from loadAirings; the series query
            // takes one more int, the program id.
            if ((boolean) params[0]) {
                cursor = _guide.getShowingsWithSeriesId((String) params[1], (int) params[2], (int) params[3], (int) params[4], false);
            } else {
                cursor = _guide.getShowingsWithProgramId((String) params[1], (int) params[2], (int) params[3], false);
            }

            if (cursor != null) cursor.getCount(); // seek the entire cursor first to improve cursor access later on
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    hideNoMatches();
                } else {
                    showNoMatches();
                }
                setShowings(cursor);
            } else {
                showNoMatches();
            }
            // Clearing the reference lets the next fetchData start a new task; until then, load
            // requests are ignored.
            _loadShowingsTask = null;
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // A cancelled task's cursor never reaches setShowings, so it is closed here.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
