/*
 * Runs full-screen playback of a live guide showing, a DVR recording or a VOD asset. onCreate
 * picks the item and content type from the launching intent, and setShowing picks a streaming
 * service for it. The lifecycle drives the stream: onCreateView builds the chrome overlay and
 * gives the service a view container, onStart starts streaming and attaches this fragment as the
 * service listener, onResume registers broadcast receivers and may auto-resume, onPause
 * auto-pauses and unregisters them, and onStop stops streaming and finishes the activity. Service
 * callbacks arrive in onControlStatus and onStreamingStatus and drive the scrubber, spinner, error
 * alerts, the recording keep/delete prompt and EAS alert handling. Mini guide, seek, options and
 * filter callbacks change the same shared fields, chiefly the static _streamingService, _showing,
 * _live, _isPaused and three AsyncTimers.
 */
package com.brivivik.whs.views.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.AlertHandler;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.app.RemoteActivity;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.commands.IWatchCommand;
import com.brivivik.whs.model.account.commands.WatchCommand;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.IDVRRoot;
import com.brivivik.whs.model.dvr.recordings.DVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.guide.protocols.IStreamable;
import com.brivivik.whs.model.player.Language;
import com.brivivik.whs.model.player.MiniGuideShowing;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.IVODRental;
import com.brivivik.whs.model.vod.model.IVODResource;
import com.brivivik.whs.model.vod.model.VODShowing;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.player.ShowingHelper;
import com.brivivik.whs.util.TimeExtensions;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.player.HelperLinearData;
import com.brivivik.whs.util.player.SeekHandlerThread;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.conflicts.ConflictResolverService;
import com.brivivik.whs.views.conflicts.TuneConflictResolutionFragment;
import com.brivivik.whs.views.loadingspinner.LoadingSpinner;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.tabs.RemoteTab;
import com.brivivik.whs.views.utils.OnMoxiSetListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The fragment is itself the listener for the options overlay, the streaming service, the mini
 * guide loader, the chrome tune requests, the Moxi picker, the filter overlay, audio focus and the
 * seek thread, so all of those callbacks land on one object and read and write the same fields
 * below.
 */
public class PlayerFragment
        extends BaseFragment implements
        PlayerOptionsOverlay.PlayerOptionsSelectionListener,
        IStreamingService.StatusEventListener,
        TaskLoaderMiniGuide.TaskLoaderMiniGuideObserver,
        ITuneablePlayer,
        OnMoxiSetListener,
        FilterOptionsOverlay.FilterOptionsListener, AudioManager.OnAudioFocusChangeListener,
        SeekHandlerThread.IOperationListener {
    private static final String TAG = "PlayerFragment";

    /**
     * Public alias of the platform phone-state broadcast action, exposed as a constant for code
     * that refers to incoming calls by this name.
     */
    public static final String ACTION_INTEN_INCOMMING_PHONE_CALL = TelephonyManager.ACTION_PHONE_STATE_CHANGED;

    public static final String NEED_TO_CLOSE_SHOWING_OVERLAY = "need_to_close_showing_overlay";

    /**
     * Preference key read and written by checkIfItIsfirstTimePlayer; once it holds true, later
     * player openings skip the automatic mini guide opening and only start the controls hide
     * timer.
     */
    public static final String OPEN_PLAYER_FIRST_TIME = "open_player_first_time";

    /**
     * Platform labels returned by getPlatform and reported with linear viewing activity in
     * stopStreaming and sendLinearDataToServer.
     */
    private final static String PLATFORM_ANDROID_PHONE = "androidphone";

    private final static String PLATFORM_ANDROID_TABLET = "androidtablet";

    /**
     * getStreamType returns the live label when _live is set and the recording label otherwise, so
     * VOD playback is also reported under the recording label.
     */
    private final static String STREAM_TYPE_LIVE = "live";

    private final static String STREAM_TYPE_RECORDING = "recording";

    /**
     * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    private static final int RESUME_AFTER_PAUSE_TIMER = 30 * 60 * 1000;//30minutes
    /**
     * Delay in milliseconds (10 s) used by startControlsTimer; when it runs out, the controls
     * timer fades the top bar, bitrate bar, bottom bar and slider out through disappearComponents.
     */
    private static final int SLEEP_TIMER = 10000;
    /**
     * Delay in milliseconds (5 s) after which the mini guide opened on the first player launch is
     * closed again by _timerFirstTimeMiniguide.
     */
    private static final int SLEEP_TIMER_MINIGUIDE = 5000;
    /**
     * Pixels subtracted from the thumb position when placing the time label above the scrubber, so
     * the label sits slightly left of the thumb edge.
     */
    protected static final int TIME_TEXT_INFO_OFFSET = 10;
    /**
     * Preference key that, despite its name, holds the three-letter ISO language code chosen in
     * the options overlay rather than an index; onDestroy writes the no-selection sentinel back to
     * it.
     */
    private static final String SELECTED_LANGUAGE_INDEX = "index_selected_language";
    /**
     * Preference key holding the integer position of the chosen closed caption or subtitle within
     * the list the streaming service reports.
     */
    private static final String SELECTED_CC_AND_SUBTITLE_INDEX = "index_selected_cc_and_subtitle";
    /**
     * Public, non-final preference keys for the three mini guide filter flags;
     * getSavedValueOfFilterMiniguide and setSavedValueOfFilterMiniguide read and write all three
     * together.
     */
    public static String SELECTED_HD_MINIGUIDE_PLAYER = "selected_hd_miniguide_player";
    public static String SELECTED_FAVORITE_MINIGUIDE_PLAYER = "selected_favorite_miniguide_player";
    public static String SELECTED_SETREAMING_MINIGUIDE_PLAYER = "selected_streaming_miniguide_player";
    /**
     * Sentinel stored under SELECTED_LANGUAGE_INDEX meaning no language was chosen; the options
     * button then falls back to the service's current stream language.
     */
    private static final String NOT_SELECTED_LANGUAGE = "";
    /**
     * Sentinel meaning no caption index was chosen; real indices are list positions starting at 0,
     * so 999 cannot collide with any caption list of normal size.
     */
    protected static final int NOT_SELECTED_CC_LANGUAGE = 999;
    /**
     * Preference keys for the skip and replay step in milliseconds; onCreate reads them with
     * defaults of 30000 and 15000 and passes them to the SeekHandlerThread.
     */
    protected static final String SKIPS_MILLISECONDS_FORWARD = "player_skip_interval";
    protected static final String SKIPS_MILLISECONDS_BACKWARD = "player_replay_interval";

    /**
     * Static so that a new fragment's loadMiniGuideData can cancel the task started by an earlier
     * instance before replacing it.
     */
    private static TaskLoaderMiniGuide _loader;
    
    /** Needs release in onDestroy() */
    private ConflictResolverService _conflictReceiver;

    /** Needs release in onDestroy() */
    private BroadcastReceiver _dvrUpdateReceiver;

    /** Needs release in onDestroy() */
    private BroadcastReceiver _bookmarkReceiver;

    /** Needs release in onDestroy() */
    private OnNetworkChangeReceiver _onNetworkChangeReceiver;

    /** Needs release in onDestroy() */
    private BroadcastReceiver _pcReceiver;

    /**
     * Static, so a service chosen by one fragment instance is still present when the next one is
     * created; onCreate finishes the activity if setShowing left it null, and onDestroy clears it.
     */
    private static IStreamingService _streamingService;

    /**
     * Singleton guide and DVR managers cached in onCreate; tuneToChannel, stopEASForceTune and the
     * recording lookups go through them.
     */
    private IGuideManager _guideManager;

    private IDVRManager _dvr;

    private ChromeView _chromeView;

    /**
     * The item being played. tuneToChannel, stopEASForceTune and live position updates can replace
     * it, and most chrome, tracking and parameter code reads it without a null check.
     */
    private IShowingBase _showing;

    /**
     * DVR recording matching _showing, or null; set from the intent for recordings, looked up in
     * onCreateView and tuneToChannel for live showings, and used for the record button and the
     * keep/delete prompt.
     */
    private IDVRRecording _recording;

    /**
     * Overlay that operationInProgress shows while a tune or seek is pending and operationComplete
     * hides.
     */
    private RelativeLayout _hidePlayerLayout;

    /**
     * Debug panel, hidden at first and toggled by a triple tap only when the development
     * preference is on.
     */
    private RelativeLayout _debugContainerView;

    /**
     * Container in which the streaming service creates its video view; setShowing reuses it,
     * together with _inflater, when it has to swap to a service of another library type.
     */
    private FrameLayout _playerView;

    /**
     * Kept from onCreateView because setShowing may need to create a new service view after the
     * view hierarchy exists.
     */
    private LayoutInflater _inflater;

    private View _playerMediaContainer;

    /**
     * Offset captured when the user or parental controls pause the stream; the play button and a
     * correct PIN resume from it.
     */
    private long _pausedContentOffset;

    /**
     * Volume and audio focus helpers, created in onCreate only when the intent was valid; onResume
     * registers them and onPause releases them.
     */
    private VolumeService _volumeService;

    private AudioService _audioService;

    /**
     * Adapter behind the mini guide slider; loader callbacks fill it, and the filter flags and
     * current channel number decide what it shows and highlights.
     */
    private MiniGuideAdapterWithRefreshTwo _miniGuideAdapter;

    private ListView _debugEventListView;

    private ArrayAdapter<String> _debugEventAdapter;

    private ListView _debugInfoListView;

    private ArrayAdapter<String> _debugInfoAdapter;

    private LoadingSpinner _spinner;

    private TextView _progressText;

    private RelativeLayout _thumbTextInfo;

    /**
     * Content type taken from the intent action in onCreate and sent as id_content_type with every
     * start request; tuneToChannel switches it to SHOWING.
     */
    private IStreamingService.VideoContentType _currentType = IStreamingService.VideoContentType.NONE;

    /**
     * True for live guide showings. It selects the retune path, the stream type label, the live
     * showing rollover in position updates and the return path after an EAS forced tune.
     */
    private boolean _live;

    /**
     * The fragment's own pause flag, kept beside the service's isPlaying; while it is true
     * operationInProgress does nothing, and onResume may auto-resume.
     */
    private boolean _isPaused;

    /**
     * Whether the chrome bars are faded in; a tap on the player toggles them using this flag.
     */
    private boolean _isShowingComponents = true;

    /**
     * From the intent extra show_player_bottom_bar; when false, the bottom bar and slider are
     * never animated in or out, and the mini guide visibility is not set up.
     */
    private boolean _bottomBarVisible = true;

    /**
     * Channel and showing id of the last tune; reTuneChannel passes them back to tuneToChannel for
     * live content.
     */
    private int _lastMajorChannelNumber;

    private String _lastShowingId;

    /**
     * True while the mini guide slider is open; appearComponents then leaves the hide timer
     * stopped so the chrome stays up.
     */
    private boolean _isShowingSliderHorizontalViews = false;

    /**
     * Set through setReTune; the next dvr_update broadcast then calls reTuneChannel once, which
     * clears it.
     */
    private boolean _shouldRetune = false;

    /**
     * Set on any stream error so stopStreaming does not also report a stop with the status "no
     * error".
     */
    private boolean _streamErrorOccur = false;

    /**
     * Set by operationInProgress when asked to freeze the scrubber; position updates are dropped
     * until operationComplete clears it.
     */
    private boolean _disableScrubberUpdate;

    /**
     * Mini guide filter flags, loaded from preferences in onCreate and flipped by
     * onShowOptionsFilter; if any one is true, the options gear is drawn as filtered.
     */
    private boolean _showOnlyHD = false;

    private boolean _showOnlyFavs = false;

    private boolean _showOnlyStreaming = false;

    /**
     * Timers: _controlsTimer fades the chrome out, _timerEAS ends the active EAS alert, and
     * _timerFirstTimeMiniguide closes the first-run mini guide. onStop nulls the first two.
     */
    private AsyncTimer _controlsTimer;

    private AsyncTimer _timerEAS;

    private AsyncTimer _timerFirstTimeMiniguide;

    /**
     * True while the user drags the scrubber or while skip or replay presses are pending in the
     * seek thread; position updates are dropped so the thumb is not moved under the user.
     */
    private boolean _ignorePositionUpdate;

    /**
     * Touch-down times of the last four taps, newest at index 0, compared by isTouchDownCount to
     * detect double and triple taps.
     */
    private long[] _pressTimeMs = new long[4];

    /**
     * True while an EAS forced tune has moved playback to the alert channel; taps then do not
     * toggle the chrome and position updates are dropped.
     */
    private Boolean _isGoingOnFTCevent = false;

    /**
     * Alert built by streamEASEventStartDidOccur and waiting for updateEAS to promote it to
     * _activatedEASevent.
     */
    private EASEvent _newEASAlert;

    /**
     * The EAS alert currently shown or forced; null when none. Its type decides how a stop or
     * timer expiry ends it.
     */
    private EASEvent _activatedEASevent;

    /**
     * Where to return after a forced tune: the item id for non-live content, the station channel
     * id used to find the current live showing, and the major channel to tune back to.
     */
    private String _lastIdStreamableObjectIDBeforeEAS;

    private int _lastStationChannelBeforeEAS;

    private int _lastChannelBeforeEAS;

    /**
     * Preferences used for the language, caption and first-run keys; set in onCreate only on the
     * valid-intent path.
     */
    private IMoxiSharedPreferences _prefs;

    /**
     * Zoom mode toggled by a double tap between ZOOM_NONE and ZOOM_WIDE.
     */
    private IStreamingService.ZoomMode _zoomMode = IStreamingService.ZoomMode.ZOOM_NONE;

    /**
     * Channel number of the current showing, shown in the top bar and passed to the mini guide
     * adapter to mark the current row.
     */
    private int _currentNumberChannel;

    /**
     * Tap window in milliseconds: the taps of a double or triple tap must fall within 1000 ms, and
     * the tap before them must be more than 1000 ms earlier.
     */
    private static final long TRIPLE_TAP_MIN_TIME_MS = 1000L;

    /**
     * Identifier sent to the usage tracker as the viewed screen in onCreate and as the timing
     * label in onStop.
     */
    private static final String USAGETRACKER_PLAYER_ID = "player.tab";

    /**
     * Wall-clock milliseconds when the view was reported; onStop sends the elapsed time once and
     * resets this to 0 so a second onStop sends nothing.
     */
    private long _activationTime;

    /**
     * Set when a VOD start has to wait for the rental bookmark; the bookmark receiver then starts
     * the stream and clears it.
     */
    boolean _waitingForBookmark = false;

    /**
     * Start of the viewing period sent with activity tracking in stopStreaming and
     * sendLinearDataToServer; startStreaming renews it for VOD showings.
     */
    private GregorianCalendar _startTime = new GregorianCalendar();

    /**
     * Offset at which VOD playback began after a bookmark refresh, reported as the start bookmark
     * in the rental activity.
     */
    private long _startBookmark;

    /**
     * Keeps the end-of-recording keep/delete alert from being raised more than once per fragment.
     */
    private boolean _displayingKeepDeleteMessage = false;

    /**
     * Background thread that receives skip and replay messages and reports the resulting seek back
     * through onSeekChanged; onStop clears its listener and quits it.
     */
    private SeekHandlerThread _seekHandlerThread;

    /**
     * Called when the parental controls status broadcast arrives. Any lock on the current showing
     * other than unlocked, or a station the guide now reports blocked, stops the stream and
     * finishes the activity without offering PIN entry, unlike checkParentalControlShowing.
     */
    protected void heedParentalControlsStatus() {
        IStationBase station = getUpdatedStation();
        if (_showing != null && _showing.getLockType() != ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
            stopStreaming();
            getActivity().finish();
        } else if (station != null && station.isBlocked()) {
            stopStreaming();
            getActivity().finish();
        }
    }

    /**
     * The station is read again from the guide, by tmsid and channel number, so its blocked flag
     * is current. This can return null (always for a showing without a station, as on demand), and
     * it needs _showing to be set.
     */
    private IStationBase getUpdatedStation() {
       IStationBase station = _showing.getStation();
        return station == null ? null : GuideManager.getInstance().getChannelDetails(station.getTmsid(), station.getMajorChannelNumber());
    }

    /**
     * Called after a scrub ends. Only when the service is not playing or the fragment is flagged
     * paused does it set the button state and restart the hide timer; a playing stream leaves the
     * button untouched.
     */
    private void checkStreamingStatusAndUpdateButtons(){
        if ((_streamingService != null && !_streamingService.isPlaying()) || _isPaused){
            _chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
            resetControlsTimer();
        }
    }

    /**
     * Binds the layout views and installs three touch listeners that share _pressTimeMs, so taps
     * on the player area and on either debug list count toward the same double or triple tap.
     * setupChrome runs from here, which requires onCreate to have built the adapters and services
     * first.
     */
    private void findAllViews(View parent) {
        parent.findViewById(R.id.container_media_player).setOnTouchListener(new View.OnTouchListener() {
            // Touch-down point of the current gesture, -1 until the first ACTION_DOWN, compared
            // with the ACTION_UP point to detect a swipe up.
            private int oldX = -1;
            private int oldY = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The triple tap is tested before the double tap. A triple tap fails the double
                // test anyway, because the gap between its first two taps is under 1000 ms. On the
                // player area a double tap zooms even outside development mode.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    addTouchDown(SystemClock.elapsedRealtime());
                    if (isTouchDownCount(3)) {
                        if (MoxiSharedPreferences.getInstance().isDevelopment()) {
                            switchDebugView();
                        }
                    } else if (isTouchDownCount(2)) {
                        switchPlayerZoom();
                    }
                }
                // The swipe-up gesture is honoured only when both preference flags are true; each
                // is off when missing.
                if (MoxiSharedPreferences.getInstance().getBoolean("mobile_swipe_to_play_supported", false) &&
                        MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        oldX = (int) event.getX();
                        oldY = (int) event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        int newX = (int) event.getX();
                        int newY = (int) event.getY();
                        // A swipe up hands playback to the active Moxi through
                        // handlePlayOnActiveMoxi.
                        if (swipedUp(oldX, oldY, newX, newY, v.getHeight(), v.getWidth())) {
                            handlePlayOnActiveMoxi();
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the click listener set in
                // onCreateView still toggles the chrome.
                return false;
            }

            // Accepts mostly vertical upward movement: horizontal drift must be under a quarter of
            // the view width and under half the vertical travel, and the end must be above the
            // start. Example in an 800 px wide view: (400,600) to (420,200) gives dx 20 < 200, 20
            // < 400 / 2 and 600 > 200, so true.
            private boolean swipedUp(int startX, int startY, int endX, int endY, int viewHeight, int viewWidth) {
                int deltaX = Math.abs(endX - startX);
                int deltaY = Math.abs(endY - startY);

                if (deltaX < viewWidth / 4 && deltaX < deltaY / 2 && startY > endY) {
                    return true;
                } else {
                    return false;
                }
            }

        });

        // Both overlays start hidden; operationInProgress shows the first and switchDebugView the
        // second.
        _hidePlayerLayout = (RelativeLayout) parent.findViewById(R.id.hide_player_layout);
        _hidePlayerLayout.setVisibility(View.GONE);
        _debugContainerView = (RelativeLayout) parent.findViewById(R.id.container_debug_view);
        _debugContainerView.setVisibility(View.GONE);

        //events
        _debugEventListView = (ListView) parent.findViewById(R.id.debug_events_list);
        _debugEventListView.setAdapter(_debugEventAdapter);
        // The debug list listeners react only in development mode, so there the double tap zoom is
        // also limited to development builds.
        _debugEventListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MoxiSharedPreferences.getInstance().isDevelopment() && event.getAction() == MotionEvent.ACTION_DOWN) {
                    addTouchDown(SystemClock.elapsedRealtime());
                    if (isTouchDownCount(3)) {
                        switchDebugView();
                    } else if (isTouchDownCount(2)) {
                        switchPlayerZoom();
                    }
                }
                return false;
            }
        });

        //info
        _debugInfoListView = (ListView) parent.findViewById(R.id.debug_info_list);
        _debugInfoListView.setAdapter(_debugInfoAdapter);
        _debugInfoListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MoxiSharedPreferences.getInstance().isDevelopment() && event.getAction() == MotionEvent.ACTION_DOWN) {
                    addTouchDown(SystemClock.elapsedRealtime());
                    if (isTouchDownCount(3)) {
                        switchDebugView();
                    } else if (isTouchDownCount(2)) {
                        switchPlayerZoom();
                    }
                }
                return false;
            }
        });

        _spinner = (LoadingSpinner) parent.findViewById(R.id.loadingSpinner);
        _chromeView = (ChromeView) parent.findViewById(R.id.player_chrome);
        _thumbTextInfo = (RelativeLayout) parent.findViewById(R.id.thumbTextInfoContainer);
        _thumbTextInfo.setVisibility(View.GONE);
        _progressText = (TextView) parent.findViewById(R.id.thumbTextInfo);

        // The chrome is looked up a second time, and setupChrome runs only when the layout
        // actually contains one.
        _chromeView = (ChromeView) parent.findViewById(R.id.player_chrome);
        if (_chromeView != null) {
            setupChrome();
        }
    }

    /**
     * Pushes control availability into the chrome and then lets it lay out its bottom bar. For VOD
     * the flags come from the resource's trick-mode restriction bits, where a clear bit allows the
     * feature; for other content they follow the service's controlSupported. Example: a
     * restriction value of 0x24 disables play/pause (0x4) and skip (0x20), leaves replay (0x40)
     * allowed, so scrubbing is off and the control bar stays enabled.
     */
    private void configureBottomControlsView() {
        IShowingBase showing = _showing;

        if (showing instanceof VODShowing) {
            VODShowing showingConverted = (VODShowing) showing;

            _chromeView.setRecordingSupported(_streamingService.recordingSupported());

            boolean replaySupported = (showingConverted.getResource().getTrickModeRestrict()
                    & 0x40) == 0;
            _chromeView.setReplaySupported(replaySupported);

            boolean playPauseSupported = (showingConverted.getResource().getTrickModeRestrict()
                    & 0x4) == 0;
            _chromeView.setPlayPauseSupported(playPauseSupported);

            boolean skipSupported = (showingConverted.getResource().getTrickModeRestrict()
                    & 0x20) == 0;
            _chromeView.setSkipSupported(skipSupported);

            // Scrubbing can move either way, so for VOD it needs both replay and skip to be
            // allowed.
            boolean scrubbingSupported = replaySupported && skipSupported;
            _chromeView.setScrubbingSupported(scrubbingSupported);

            // The control bar is enabled if any single control is allowed.
            boolean controlSupported = replaySupported || playPauseSupported || skipSupported
                    || scrubbingSupported;
            _chromeView.setControlSupported(controlSupported);
        } else {
            // For non-VOD content every control follows the one controlSupported flag, while
            // scrubbing is always marked supported.
            _chromeView.setRecordingSupported(_streamingService.recordingSupported());

            _chromeView.setControlSupported(_streamingService.controlSupported());
            _chromeView.setReplaySupported(_streamingService.controlSupported());
            _chromeView.setPlayPauseSupported(_streamingService.controlSupported());
            _chromeView.setSkipSupported(_streamingService.controlSupported());
            _chromeView.setScrubbingSupported(true);
        }

        // A recording counts as complete only when one exists and its status is
        // DVRShowingStatusComplete; the chrome uses this when laying out the bottom bar.
        boolean isRecordingComplete = _recording != null ?
                _recording.getShowingStatus() ==
                        IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete :
                false;
        _chromeView.setRecordingComplete(isRecordingComplete);

        // The chrome needs the showing before it configures its bottom controls.
        _chromeView.setShowing(_showing);
        _chromeView.configureBottomControlsView();
    }

    /**
     * Wires every chrome listener once per view creation. Scrubbing and the skip and replay
     * buttons feed seeks, play/pause and parental controls share _pausedContentOffset, and the
     * options button opens PlayerOptionsOverlay. It ends by syncing the volume bar and the bottom
     * controls for the current showing.
     */
    private void setupChrome() {
        _chromeView.setTuneablePlayer(this);
        _chromeView.initElements(_miniGuideAdapter);

        _chromeView.setOnProgressUserChangeListener(new OnProgressUserChangeListener() {
            // Only user drags show the time label; programmatic progress updates leave it hidden.
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, long progress, boolean fromUser) {
                if (fromUser) {
                    _thumbTextInfo.setVisibility(View.VISIBLE);
                    // The label follows the thumb: thumb left bound plus scrubber bar left minus
                    // 10. Example: thumb at 150 and bar at 40 give a left padding of 180.
                    int thmposition = seekBar.getCustomThumb().getBounds().left;
                    int xDiff = thmposition + _chromeView.getScrubberBarLeftPosition() - TIME_TEXT_INFO_OFFSET;
                    _thumbTextInfo.setPadding(xDiff, 0, 0, 0);
                    String time = TimeExtensions.getTime(progress);
                    if (_progressText != null) {
                        _progressText.setText(time);
                    }
                }
            }

            // On release, the reported progress is added to the current offset as a relative move
            // and clamped at 0. Example: offset 60000 with progress -90000 gives -30000, which
            // becomes 0. Clearing _ignorePositionUpdate afterwards lets the service move the thumb
            // again.
            @Override
            public void onStopProgressUpdate(long progress) {
                if (LogManager.isDebug())
                {
                    Log.d(TAG,"PF.onStopProgressupdate => " + progress);
                }
                startControlsTimer();
                // Shows the spinner and overlay without hiding the chrome or freezing the scrubber
                // while the seek runs.
                operationInProgress(false, false, false);
                checkStreamingStatusAndUpdateButtons();

                long newOffset = _streamingService.getCurrentOffset() + progress;
                if (newOffset < 0) {
                    newOffset = 0;
                }
                _streamingService.seekToOffset(newOffset);
                _ignorePositionUpdate = false;

                _thumbTextInfo.setVisibility(View.GONE);
            }

            // Dragging stops the hide timer and drops service position updates so the thumb is not
            // pulled back while the finger moves it.
            @Override
            public void onStartProgressUpdate() {
                cancelControlsTimer();
                _ignorePositionUpdate = true;
            }
        });
        
        
        _chromeView.setOnBottomBarClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetControlsTimer();
            }
        });

        // While the mini guide slider is open the chrome stays up; closing it restarts the hide
        // timer and cancels the first-run auto-close timer.
        _chromeView.setOnMiniguideViewStatus(new OnChangeViewStatus() {
            @Override
            public void setIsVisible(boolean isVisible) {
                _isShowingSliderHorizontalViews = isVisible;
                if (isVisible) {
                    cancelControlsTimer();
                } else {
                    startControlsTimer();
                    cancelTimerMiniGuide();
                }
            }
        });
        
        
        configureScrubberBar();

        // The REC control is shown only when the service supports recording, the station is
        // recordable and the recording is not already complete; with no showing the control is
        // left as the layout has it.
        boolean isRecordingComplete = _recording != null ?
                _recording.getShowingStatus() ==
                        IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete :
                false;

        if (_showing != null) {
            IStationBase station = _showing.getStation();
            if (_streamingService != null && _streamingService.recordingSupported()
                    && station != null && station.isRecordable() && !isRecordingComplete) {
                _chromeView.showRecControl();
            } else {
                _chromeView.hideRecControl();
            }
        }



        // Replay and skip do not seek directly: they post a decrement or increment message to the
        // seek thread, which later reports the move through onSeekChanged. Position updates are
        // ignored meanwhile so the scrubber does not jump back.
        _chromeView.setOnReplayButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _seekHandlerThread.getHandler().sendMessage(SeekHandlerThread.createDecrementMessage());
                _ignorePositionUpdate = true;
                resetControlsTimer();
            }
        });

        _chromeView.setOnSkipButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _seekHandlerThread.getHandler().sendMessage(SeekHandlerThread.createIncrementMessage());
                _ignorePositionUpdate = true;
                resetControlsTimer();
            }
        });

        // Pausing records the current offset, pauses there, bookmarks a non-preview VOD rental at
        // that offset and stops the hide timer so the chrome stays visible. Resuming restarts from
        // the same stored offset and clears the pause flag.
        _chromeView.setOnPlayPauseButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_streamingService == null) {
                    return;
                }
                if (_streamingService.isPlaying()) {
                    _pausedContentOffset = _streamingService.getCurrentOffset();
                    _streamingService.pauseStreamAtOffset(_pausedContentOffset);
                    _isPaused = true;
                    if (isVODAndNotPreview()) {
                        IVODRental rental = (IVODRental) _showing;
                        VODManager.getInstance().bookmarkVodRental(rental, (int) _pausedContentOffset);
                    }
                    _chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PAUSE);
                    cancelControlsTimer();
                } else {
                    _streamingService.resumeStreamAtOffset(_pausedContentOffset);
                    _isPaused = false;
                    _chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
                    resetControlsTimer();
                }
            }
        });

        // The button starts in the playing state; onControlStatus and handleStreamStopped later
        // change it to match the stream.
        _chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
        Boolean isRecording = isRecordingInProgress(_showing);

        setRecButtonStatus(isRecording);

        // The recording is read again at click time. A new record request is sent only when there
        // is no recording or it is not already in progress; setRecButtonStatus then shows the on
        // image and enables the button again.
        _chromeView.setOnRecButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _recording = DVRManager.getInstance().recordingForShowing(_showing);

                if (_recording == null || _recording.getShowingStatus() !=
                        IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress) {
                    _dvr.recordShow(_showing, true, null);
                    _chromeView.disableRecButton();
                    setRecButtonStatus(true);
                }
            }
        });

        _chromeView.setOnTopbarClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetControlsTimer();
            }
        });

        // Blocks the UI thread for 500 ms before finishing the activity; an interrupt only prints
        // its stack trace and the finish still happens.
        _chromeView.setOnBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getActivity().finish();
            }
        });

        // Collects the stream's languages and captions and the current choice of each, opens
        // PlayerOptionsOverlay with the mini guide filter flags, and stops the hide timer;
        // onCloseDialog restarts it.
        _chromeView.setOnOptionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LogManager.isDebug()) {
                    Log.d(TAG, "onClick btnOptions");
                }
                int topbarHeight = _chromeView.getTopbarHeight();
                ArrayList<Language> availableStreamLanguages = new ArrayList<>();
                if (_streamingService != null) {
                    availableStreamLanguages.addAll(_streamingService.getAvailableLanguages());
                }

                if (LogManager.isDebug()) {
                    for (int i = 0; i < availableStreamLanguages.size(); i++){
                        Log.d(TAG, "Language " + i + ": " + availableStreamLanguages.get(i).getDisplayName());
                    }
                }
                // The saved language is used only when present and not the sentinel; otherwise the
                // service's current stream language is converted to its three-letter code through
                // Language.
                String selectedIsoLanguage = NOT_SELECTED_LANGUAGE;
                if (_prefs != null && _prefs.contains(SELECTED_LANGUAGE_INDEX) && !NOT_SELECTED_LANGUAGE.equals(_prefs.getString(SELECTED_LANGUAGE_INDEX, NOT_SELECTED_LANGUAGE))) {
                    selectedIsoLanguage = _prefs.getString(SELECTED_LANGUAGE_INDEX, NOT_SELECTED_LANGUAGE);
                }
                if (NOT_SELECTED_LANGUAGE.equals(selectedIsoLanguage) && _streamingService != null) {
                    String language = _streamingService.getStreamLanguage();
                    Language helpLanguage = new Language(null, language);
                    selectedIsoLanguage = helpLanguage.getIso3Language();
                }

                if (LogManager.isDebug()){
                    Log.d(TAG,"onClick btnOptions getting closed captions");
                }

                ArrayList<String> availableStreamClosedCaptions = new ArrayList<>();

                if (_streamingService != null) {
                    availableStreamClosedCaptions.addAll(_streamingService.getAvailableClosedCaptions());
                }

                if (LogManager.isDebug()) {
                    Log.d(TAG,"onClick btnOptions CC size=" + availableStreamClosedCaptions.size());

                    for (int i = 0; i < availableStreamClosedCaptions.size(); i++){
                        Log.d(TAG, "onClick ClosedCaption " + i + ": " + availableStreamClosedCaptions.get(i));
                    }
                }

                // The caption choice falls back from the saved index to the position of the
                // service's current caption in the list; a caption missing from the list keeps the
                // 999 sentinel.
                int selectedIndexCC = NOT_SELECTED_CC_LANGUAGE;

                if (_prefs != null && _prefs.contains(SELECTED_CC_AND_SUBTITLE_INDEX) && _prefs.getInt(SELECTED_CC_AND_SUBTITLE_INDEX, NOT_SELECTED_CC_LANGUAGE) != NOT_SELECTED_CC_LANGUAGE) {
                    selectedIndexCC = _prefs.getInt(SELECTED_CC_AND_SUBTITLE_INDEX, NOT_SELECTED_CC_LANGUAGE);
                }

                if (selectedIndexCC == NOT_SELECTED_CC_LANGUAGE && _streamingService != null) {
                    String splLang = _streamingService.getStreamClosedCaption();
                    int streamIndexCC = availableStreamClosedCaptions.indexOf(splLang);
                    if (streamIndexCC >= 0) {
                        selectedIndexCC = streamIndexCC;
                    }
                }

                PlayerOptionsOverlay btSelectLangOverlay = PlayerOptionsOverlay.newInstance(
                        topbarHeight,
                        availableStreamLanguages,
                        selectedIsoLanguage,
                        availableStreamClosedCaptions,
                        selectedIndexCC,
                        PlayerFragment.this,
                        _showOnlyHD,
                        _showOnlyStreaming,
                        _showOnlyFavs,
                        isMiniGuideSupportedForShowing()
                );
                // Setting this fragment as target lets the overlay call back through
                // PlayerOptionsSelectionListener and FilterOptionsListener.
                btSelectLangOverlay.setTargetFragment(PlayerFragment.this, 0);
                addOptionsFragment(btSelectLangOverlay);
                cancelControlsTimer();
            }
        });

        // The gear is coloured as filtered if any of the three mini guide filters is on.
        _chromeView.updateColorOptionGear(isFilterApplied());

        setupVolume();
        configureBottomControlsView();
    }

	/**
	 * Shows the playback controls only when a service exists and reports controlSupported;
	 * otherwise they are hidden.
	 */
	private void configureScrubberBar() {
        if (_streamingService != null && _streamingService.controlSupported()) {
            _chromeView.showControls();
        } else {
            _chromeView.hideControls();
        }
    }

    /**
     * Two-way volume sync: the service listener moves the bar when the device volume changes, and
     * the bar listener sets the device volume when the user drags it. The bar is first set from
     * the current and maximum volume.
     */
    private void setupVolume() {
        if (_volumeService != null && _chromeView != null) {
            _volumeService.setOnVolumeChangedListener(new OnVolumeChangeListener() {
                @Override
                public void onVolumeChanged(int newVolumeLevel, int maxVolumeLevel) {
                    _chromeView.updateVolumeBar(newVolumeLevel, maxVolumeLevel);
                }
            });
        }

        _chromeView.updateVolumeBar(_volumeService.getCurrentVolume(), _volumeService.getMaxVolume());

        _chromeView.setOnVolumeBarChangeListener(new OnVolumeBarChangeListener() {
            @Override
            public void VolumeChanged(int level) {
                _volumeService.setVolumeLevel(level);
                super.VolumeChanged(level);
            }
        });
    }

    protected void addTouchDown(long timeMs) {
        // keep the last four touch-down times, newest first
        _pressTimeMs[3] = _pressTimeMs[2];
        _pressTimeMs[2] = _pressTimeMs[1];
        _pressTimeMs[1] = _pressTimeMs[0];
        _pressTimeMs[0] = timeMs;
    }

    /**
     * Checks the tap history for a tight burst preceded by a pause. Example: taps at 5000, 10000,
     * 10300 and 10600 ms give, for count 3, span 10600 - 10000 = 600 < 1000 and gap 10000 - 5000 =
     * 5000 > 1000, so true; for count 2 the gap 10300 - 10000 = 300 fails. Any count other than 2
     * or 3 returns false.
     */
    protected boolean isTouchDownCount(int count) {
        long gapBefore;
        long tapSpan;
        if (count == 2) {
            gapBefore = _pressTimeMs[1] - _pressTimeMs[2];
            tapSpan = _pressTimeMs[0] - _pressTimeMs[1];
        } else if (count == 3) {
            gapBefore = _pressTimeMs[2] - _pressTimeMs[3];
            tapSpan = _pressTimeMs[0] - _pressTimeMs[2];
        } else {
            tapSpan = Long.MAX_VALUE;
            gapBefore = 0L;
        }
        return tapSpan < TRIPLE_TAP_MIN_TIME_MS && gapBefore > TRIPLE_TAP_MIN_TIME_MS;
    }


    /**
     * Reads the intent to choose content type and showing, which through setShowing also chooses
     * the streaming service. Without the stream id extra, or without a service, the activity is
     * finished and the method returns before timers, adapters, audio, volume and the seek thread
     * are built, so later lifecycle code finds them null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Phones opened in portrait are switched to landscape before any view is created.
        if ( MoxiDefaults.defaults().isPhone() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        _dvr = DVRManager.getInstance();
        _guideManager = GuideManager.getInstance();

        // The conflict receiver handles dvr_conflict broadcasts once onResume registers it.
        _conflictReceiver = new ConflictResolverService(getActivity());

        // On a DVR update the REC image is refreshed, and if setReTune asked for it the channel is
        // tuned again once.
        _dvrUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive: " + intent.getAction());
                if (intent.getAction().equals("dvr_update")) {
                    setRecButtonStatus(isRecordingInProgress(_showing));
                    if (_shouldRetune) {
                        reTuneChannel();
                    }
                }
            }
        };

        // Acts only when startStreaming deferred a VOD start. It records the start bookmark and
        // starts at the rental position that getStreamingOffset now reads.
        _bookmarkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive: " + intent.getAction());
                if (_waitingForBookmark) {
                    _waitingForBookmark = false;
                    _startBookmark = getStreamingOffset();
                    Bundle params = getStreamingParams();
                    if (_streamingService != null) {
                        _streamingService.startStreamingAtOffset(getActivity(), params, getStreamingOffset());
                    }
                }
            }
        };

        _onNetworkChangeReceiver = new OnNetworkChangeReceiver();

        String action = getActivity().getIntent().getAction();
        Bundle extras = getActivity().getIntent().getExtras();

        // The extra key is spelled id_stremeable_object, matching the key used in the start
        // parameters.
        if (extras != null && extras.containsKey("id_stremeable_object")) {
            int streamableObjectId = extras.getInt("id_stremeable_object");
            // -1 marks a missing resource id, in which case the VOD showing is looked up by asset
            // id alone.
            int resourceId = -1;
            if (extras.containsKey("id_resource_id")) {
                resourceId = extras.getInt("id_resource_id");
            }

            // The action chooses the content kind: VOD and recordings are not live, guide showings
            // are. Any other action leaves _currentType at NONE and _showing unset.
            if ("action_view_vod".equals(action)) {
                _currentType = IStreamingService.VideoContentType.VOD;
                if (resourceId < 0) {
                    setShowing(ShowingHelper
                            .getShowing(Integer.toString(streamableObjectId), _currentType));
                } else {
                    setShowing(ShowingHelper.getShowing(Integer.toString(streamableObjectId), _currentType,
                            Integer.toString(resourceId)));
                }
                _live = false;
            } else if ("action_view_recording".equals(action)) {
                // A recording is itself the showing, so _recording and _showing refer to the same
                // object here.
                _currentType = IStreamingService.VideoContentType.RECORDING;
                _recording = _dvr.recordingForIdentity("" + streamableObjectId);
                setShowing(_recording);
                _live = false;
            } else if ("action_view_showing".equals(action)) {
                _currentType = IStreamingService.VideoContentType.SHOWING;
                setShowing(_guideManager.getShowingDetails(streamableObjectId));
                _live = true;
            }

            // The bottom bar stays visible unless the intent explicitly passes false.
            if (extras.containsKey("show_player_bottom_bar")){
                _bottomBarVisible = extras.getBoolean("show_player_bottom_bar");
            }

            _prefs = MoxiSharedPreferences.getInstance();
            // setShowing has asked StreamingServiceManager for a service; without one nothing can
            // play, so the activity closes.
            if (_streamingService == null) {
                getActivity().finish();
                return;
            }

            // Tells the service what kind of content the coming start request is for.
            _streamingService.setVideoContentType(_currentType);

            _volumeService = new VolumeService(getActivity());
            _audioService = new AudioService(getActivity(), this);

            // A parental controls status change refreshes the mini guide rows and then applies the
            // new status to the current showing.
            _pcReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(TAG, "onReceive: " + intent.getAction());
                    _miniGuideAdapter.notifyDataSetChanged();
                    heedParentalControlsStatus();
                }
            };

            // Each timer callback hops to the UI thread and does nothing once the fragment has no
            // activity; this one fades the chrome out.
            _controlsTimer = new AsyncTimer() {
                @Override
                public void onTimerExpired() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disappearComponents();
                            }
                        });
                    }
                }
            };

            // Expiry of the EAS timer ends the active alert as if its stop event had arrived.
            _timerEAS = new AsyncTimer() {
                @Override
                public void onTimerExpired() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                completeEASTimer();
                            }
                        });
                    }
                }
            };
            
            // Closes the mini guide that checkIfItIsfirstTimePlayer opened on the first player
            // launch.
            _timerFirstTimeMiniguide = new AsyncTimer() {
                @Override
                public void onTimerExpired() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	if (LogManager.isDebug())
                            	{
                            		Log.d(TAG,"onTimerExpired MiniGuide's Timer ");
                            	}
                                cancelTimerMiniGuide();
                                _chromeView.closeMiniGuide();
                            }
                        });
                    }
                }
            };

            _miniGuideAdapter = new MiniGuideAdapterWithRefreshTwo(getActivity());
            // The filter flags are loaded before the loader's final data arrives, since
            // loadFinalData applies them.
            getSavedValueOfFilterMiniguide();

            // Debug rows are display-only; isEnabled false keeps them from being selected.
            _debugEventAdapter = new ArrayAdapter<String>(getActivity(), R.layout.debug_item_layout) {
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            };
            _debugInfoAdapter = new ArrayAdapter<String>(getActivity(), R.layout.debug_item_layout) {
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            };

            // Reports the player screen to the usage tracker and stamps the start time that onStop
            // turns into a timing.
            UsageTracker.getSharedTracker().sendView(USAGETRACKER_PLAYER_ID);
            _activationTime = Calendar.getInstance().getTimeInMillis();

            // Skip and replay steps come from preferences (30 s and 15 s by default), and the seek
            // thread uses a 1000 ms message interval; the thread is started before its listener is
            // set.
            int skipMilliseconds = MoxiSharedPreferences.getInstance().getInt(SKIPS_MILLISECONDS_FORWARD, 30000);
            int replayMilliseconds = MoxiSharedPreferences.getInstance().getInt(SKIPS_MILLISECONDS_BACKWARD, 15000);
            int intervalForHandleMessage = 1000;
            _seekHandlerThread = new SeekHandlerThread(
                    intervalForHandleMessage,
                   skipMilliseconds,
                   replayMilliseconds
            );
            _seekHandlerThread.start();
            _seekHandlerThread.setOperationListener(this);
        } else {
            getActivity().finish();
        }
    }

    /**
     * On the first player launch, whether the key is missing or false, it stores true, opens the
     * mini guide and starts its 5 s auto-close timer. Later launches only start the chrome hide
     * timer. It needs _prefs, which onCreate sets only on the valid-intent path.
     */
    private void checkIfItIsfirstTimePlayer() {
    	if (_prefs.contains(OPEN_PLAYER_FIRST_TIME))
    	{
			if(_prefs.getBoolean(OPEN_PLAYER_FIRST_TIME, false))
			{
				startControlsTimer();
			}else
			{
				_prefs.putBoolean(OPEN_PLAYER_FIRST_TIME, true);

				startTimerMiniGuide();

				_chromeView.openMiniGuide();
			}
		}else
		{
			_prefs.putBoolean(OPEN_PLAYER_FIRST_TIME, true);

			startTimerMiniGuide();

			_chromeView.openMiniGuide();
		}
	}
 
	/**
	 * Loads the three filter flags, defaulting each to false.
	 */
	private void getSavedValueOfFilterMiniguide() {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		_showOnlyHD = prefs.getBoolean(SELECTED_HD_MINIGUIDE_PLAYER, false);
		_showOnlyFavs= prefs.getBoolean(SELECTED_FAVORITE_MINIGUIDE_PLAYER, false);
		_showOnlyStreaming= prefs.getBoolean(SELECTED_SETREAMING_MINIGUIDE_PLAYER, false);
	}
	
	/**
	 * Writes all three flags at once, so any single change persists the full set.
	 */
	private void setSavedValueOfFilterMiniguide() {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		prefs.putBoolean(SELECTED_HD_MINIGUIDE_PLAYER, _showOnlyHD);
		prefs.putBoolean(SELECTED_FAVORITE_MINIGUIDE_PLAYER, _showOnlyFavs);
		prefs.putBoolean(SELECTED_SETREAMING_MINIGUIDE_PLAYER, _showOnlyStreaming);
	}

	/**
	 * Passes the current flags to the adapter's filter and runs it again, so the visible rows
	 * match the flags.
	 */
	private void applyFilterMiniGuide() {
		MiniGuideFilter miniGuideFilter = _miniGuideAdapter.getFilter();
		miniGuideFilter.setFilterParams(_showOnlyHD, _showOnlyFavs, _showOnlyStreaming);
		miniGuideFilter.filter(null);
	}
	
	/**
	 * The mini guide slider is shown for live guide showings and hidden for VOD showings and DVR
	 * recordings.
	 */
	private void manageUITypeShowing() {
        if (isMiniGuideSupportedForShowing()){
            _chromeView.showMiniGuide();
        }else {
            _chromeView.hideMiniGuide();
        }
    }

    /**
     * Runs after a live stream rolls over into a new showing. It acts only while parental controls
     * are on: a locked showing pauses playback (bookmarking a VOD rental) and asks for the PIN,
     * while a blocked station stops the stream and finishes. A wrong PIN finishes the activity; a
     * correct one replays from the start if the stream is at its end, otherwise resumes at the
     * paused offset.
     */
    private void checkParentalControlShowing() {
    	if (LogManager.isDebug())
    	{
    		Log.d(TAG,"checkParentalControlShowing");
    	}

        ParentalControls.EPCLockType lockType = _showing.getLockType();
        IStationBase station = getUpdatedStation();
        
        if (ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) {
            if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
                boolean shouldResume = _streamingService != null && _streamingService.isPlaying();
                if (shouldResume) {
                    _pausedContentOffset = _streamingService.getCurrentOffset();
                    _streamingService.pauseStreamAtOffset(_pausedContentOffset);
                    _isPaused = true;
                    if (isVODAndNotPreview()) {
                        IVODRental rental = (IVODRental) _showing;
                        VODManager.getInstance().bookmarkVodRental(rental, (int) _pausedContentOffset);
                    }
                }
                cancelControlsTimer();
                ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                    @Override
                    public void onPINEntryResult(boolean correct) {
                        if (!correct) {
                            stopStreaming();
                            getActivity().finish();
                        } else {
                            if (_streamingService.isAtTheEnd()) {
                                _streamingService.playAgain();
                            } else {
                                _streamingService.resumeStreamAtOffset(_pausedContentOffset);
                                resetControlsTimer();
                            }
                            startControlsTimer();
                        }
                    }
                });
            }
            else if ( station != null && station.isBlocked()) {
                stopStreaming();
                getActivity().finish();
            }
        }
    }

    /**
     * Swipe-up target. If the active Moxi can accept a watch command, a live showing is sent to
     * it. Then, when that Moxi is local and the remote is supported, the remote tab is
     * preselected, RemoteActivity opens, and this stream stops and its activity finishes.
     */
    private void handlePlayOnActiveMoxi() {
        IMoxi activeMoxi = Moxi.activeMoxi();
        if (activeMoxi != null) {
            IWatchCommand watchCommand = new WatchCommand(activeMoxi);
            if (watchCommand.canSendWatchPlay()){
                if (_live) {
                    watchCommand.watch(_showing);
                }
                boolean moxiLocal = activeMoxi.isLocal();
                if (moxiLocal && MoxiSharedPreferences.getInstance().getBoolean("mobile_remote_supported", false)){
                    MoxiSharedPreferences.getInstance().
                            putInt("current_remote_tab", RemoteTab.RemoteType.REMOTE.ordinal());
                    Intent i = new Intent(getActivity(), RemoteActivity.class);
                    startActivity(i);
                    stopStreaming();
                    getActivity().finish();
                }
            } else {
                Log.d(TAG, String.format("Not playing on Moxi, the active Moxi (%s) is not local", activeMoxi.getNickname()));
            }
        }
    }

    /**
     * Picker target. The chosen Moxi must be local or able to watch remotely, and the remote flag,
     * which defaults to true here, must be on. A live showing is sent as the showing and any other
     * content as _recording, after which local playback stops and the activity finishes.
     */
    private void watchOnMoxi(IMoxi targetMoxi) {
        boolean targetMoxiCapableOfWatchingRemotely = new WatchCommand(targetMoxi).canSendWatchPlay();
        if ((targetMoxi.isLocal() || targetMoxiCapableOfWatchingRemotely)
                && MoxiSharedPreferences.getInstance().getBoolean("mobile_remote_supported", true)) {
            if (_currentType == IStreamingService.VideoContentType.SHOWING) {
                new WatchCommand(targetMoxi).watch(_showing);
            } else {
                new WatchCommand(targetMoxi).watch(_recording);
        	}
            stopStreaming();
            getActivity().finish();
        }
    }


    /**
     * Called from onStart. It refreshes the top bar, remembers channel and id for later retunes,
     * and renews the start time for VOD. A non-preview VOD rental whose bookmark is being
     * refreshed waits for the bookmark broadcast; everything else starts at once at
     * getStreamingOffset.
     */
    private void startStreaming() {
        Log.d(TAG, "start streaming");
        updateDataTopBar();
        Bundle params = getStreamingParams();
        if (_showing.getStation() != null) {
            _lastMajorChannelNumber = _showing.getStation().getMajorChannelNumber();
        }
        _lastShowingId = _showing.getIdentity();

        if (_showing instanceof VODShowing) {
            _startTime = new GregorianCalendar();
        }

        if (isVODAndNotPreview()) {
            // updateRentalBookmark returns true when a bookmark refresh is under way; the start
            // then moves to the vod_bookmark_update receiver.
            boolean willUpdateBookmark = ((VODShowing) _showing).updateRentalBookmark();
            if (!willUpdateBookmark) {
                if (_streamingService != null) {
                    _streamingService.startStreamingAtOffset(getActivity(), params,
                            getStreamingOffset());
                }
            } else {
                _waitingForBookmark = true;
            }
        }
        else {
            if (_streamingService != null) {
                _streamingService.startStreamingAtOffset(getActivity(), params,
                        getStreamingOffset());
            }
        }
    }

    /**
     * True only for VOD showings whose resource is not a preview; only these are bookmarked and
     * tracked as rental activity.
     */
    private boolean isVODAndNotPreview() {
        return (_showing instanceof VODShowing) && ((VODShowing) _showing).getResource().getType() != IVODResource.EVODResourceType.VOD_RESOURCE_PREVIEW;
    }

    /**
     * Builds the start request: content type, item id, station channel when there is a station,
     * and the preferred language (device default if none saved). VOD sets a 0-to-runtime window,
     * and other content uses the showing's own start and end intervals.
     */
    private Bundle getStreamingParams() {
        String isoLanguage = MoxiSharedPreferences.getInstance().getString("streaming_preferred_language", Language.getDefaultISO3Language());
        Bundle params = new Bundle();

        params.putString("id_content_type", _currentType.name());
        params.putString("id_stremeable_object", _showing.getIdentity());
        if (_showing.getStation() != null) {
            params.putString("id_station_major_channel", String.valueOf(_showing.getStation().getMajorChannelNumber()));
        }
        params.putString("id_preferred_language", isoLanguage);

        if (_showing instanceof VODShowing) {
            VODShowing showing = (VODShowing) _showing;
            // VOD runtime is in seconds, so a 5400 s film gives an end position of 5,400,000 ms.
            params.putLong("key_ss_start_position", 0);
            params.putLong("key_ss_end_position", showing.getRunTimeInt() * 1000);
            params.putSerializable("id_resource_id", showing.getResource().getIdentity());
        } else {
            params.putLong("key_ss_start_position", _showing.getStartTimeInterval());
            params.putLong("key_ss_end_position", _showing.getEndTimeInterval());
        }

        return params;
    }

    /**
     * Only VOD assets resume from a stored rental position; anything else starts at offset 0.
     */
    private int getStreamingOffset() {
        int offset = 0;
        if (_showing instanceof IVODAsset) {
            offset = ((IVODAsset) _showing).getRentalPosition();
        }
        return offset;
    }

    /**
     * Cancels any earlier loader, including one from another fragment instance, and runs a new one
     * on the thread pool executor. Partial and final results come back through loadStepData and
     * loadFinalData.
     */
    private void loadMiniGuideData() {
        if (_loader != null) {
            _loader.cancel(true);
        }
        _loader = new TaskLoaderMiniGuide();
        _loader.setObserver(this);
        _loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }

    /**
     * Reads the DVR status of the field _showing rather than the argument. Scheduling counts as
     * recording, so a scheduled show also gets the on image.
     */
    private Boolean isRecordingInProgress(IShowingBase showing) {
        IDVRRecording.DVRShowingStatus status = DVRManager.getInstance()
                .statusForShowing(_showing).first;
        if (status == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress
                || status == IDVRRecording.DVRShowingStatus.DVRShowingStatusScheduling) {
            return true;
        }
         else {
        return false;
        }
    }

    /**
     * Picks the on or off REC image, and every call leaves the button enabled.
     */
    public void setRecButtonStatus(boolean isRecording) {
        if (isRecording) {
            _chromeView.setRecButtonImageResource(R.drawable.player_btn_record_on);
        } else {
            _chromeView.setRecButtonImageResource(R.drawable.player_btn_record_off);
        }
        _chromeView.enableRecButton();
    }

    /**
     * Fades the chrome in over 1 s. The hide timer starts unless the mini guide slider is open,
     * and the bottom bar and slider animate only when the bottom bar is allowed, the slider only
     * for live showings.
     */
    private void appearComponents() {
        if (!_isShowingSliderHorizontalViews) {
            startControlsTimer();
        }
        //FADE IN TOP & BOTTOM BAR
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(1000);

        _chromeView.topbarStartAnimation(anim);
        _chromeView.bitrateBarStartAnimation(anim);
        if (_bottomBarVisible) {
            _chromeView.bottombarStartAnimation(anim);
            if (isMiniGuideSupportedForShowing()){
                _chromeView.sliderStartAnimation(anim);
            }
        }
        _isShowingComponents = true;
    }

    private boolean isMiniGuideSupportedForShowing() {
       return !((_showing instanceof VODShowing) || (_showing instanceof IDVRRoot));
    }

    /**
     * Restarts the countdown only for a timer that exists and is running; a cancelled timer stays
     * cancelled, so activity while paused does not bring back auto-hide.
     */
    private void resetControlsTimer() {
        if (_controlsTimer != null && !_controlsTimer.isCancelled()) {
            _controlsTimer.reset();
            if (LogManager.isDebug()) {
                Log.d(TAG, "resetControlsTimer");
            }
        }
    }

    /**
     * Starts a 10 s countdown whether or not the timer was cancelled.
     */
    private void startControlsTimer() {
        if (_controlsTimer != null) {
            _controlsTimer.start(SLEEP_TIMER);
            if (LogManager.isDebug()) {
                Log.d(TAG, "startControlsTimer");
            }
        }
    }

    private void startEasTimer(int millis) {
        if (_timerEAS != null) {
            _timerEAS.start(millis);
            if (LogManager.isDebug()) {
                Log.d(TAG, "startEasTimer");
            }
        }
    }
    
    private void startTimerMiniGuide() {
        if (_timerFirstTimeMiniguide != null) {
            _timerFirstTimeMiniguide.start(SLEEP_TIMER_MINIGUIDE);
            Log.d(TAG, "start timer miniguide");
        }
    }

    /**
     * Cancelling is skipped for a missing or already cancelled timer, so these helpers can be
     * called freely from several paths.
     */
    private void cancelControlsTimer() {
        if (_controlsTimer != null && !_controlsTimer.isCancelled()) {
            _controlsTimer.cancel();
            if (LogManager.isDebug()) {
                Log.d(TAG, "cancelControlsTimer");
            }
        }
    }

    private void cancelEasTimer() {
        if (_timerEAS != null && !_timerEAS.isCancelled()) {
            _timerEAS.cancel();
            if (LogManager.isDebug()) {
                Log.d(TAG, "cancelEasTimer");
            }
        }
    }
    
    private void cancelTimerMiniGuide() {
        if (_timerFirstTimeMiniguide != null && !_timerFirstTimeMiniguide.isCancelled()) {
            _timerFirstTimeMiniguide.cancel();
            Log.d(TAG, "cancel timer miniguide");
        }
    }

    /**
     * Fades the chrome out over 900 ms. When the bottom bar is allowed, the slider also fades,
     * even for content without a mini guide.
     */
    private void disappearComponents() {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(900);

        _chromeView.topbarStartOutAnimation(anim);

        _chromeView.bitrateBarStartOutAnimation(anim);
        if (_bottomBarVisible) {
            _chromeView.bottombarStartOutAnimation(anim);
            _chromeView.sliderStartOutAnimation(anim);
        }
        _isShowingComponents = false;
    }

    /**
     * Sets the title, with " : " before the episode title when there is one. It also sets the
     * station logo and channel number, keeps that number for the mini guide highlight, and
     * restarts the running hide timer.
     */
    private void updateDataTopBar() {
        String episodeTitle = _showing.getSortableEpisodeTitle();
        if (episodeTitle == null) {
            _chromeView.setTitle(_showing.getTitle());
            _chromeView.setTitleEpisode("");
        } else {
            _chromeView.setTitle(_showing.getTitle() + " : ");
            _chromeView.setTitleEpisode(episodeTitle);
        }


        IStationBase station = _showing.getStation();
        if (station != null) {
            if (station.getStationLogo() != null) {
                _chromeView.setImageChannel(station.getStationLogo());
            }
            _currentNumberChannel = station.getMajorChannelNumber();
            String chNumber = String.valueOf(_currentNumberChannel);
            _chromeView.setNumChannel(chNumber);
        }
        resetControlsTimer();
    }

    /**
     * Moves the mini guide highlight to the channel stored by updateDataTopBar.
     */
    private void updateMinibar() {
        _miniGuideAdapter.setNumberCurrentChannel(_currentNumberChannel);
        _miniGuideAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the static service so the next fragment chooses its own, and resets the saved
     * language so a new session starts with the stream default. The receivers are only dropped
     * here; onPause has already unregistered them.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        _streamingService = null;

        if (_prefs != null) {
            _prefs.putString(SELECTED_LANGUAGE_INDEX, NOT_SELECTED_LANGUAGE);
        }
        _volumeService = null;
        _audioService = null;
        _pcReceiver = null;
        _conflictReceiver = null;
        _dvrUpdateReceiver = null;
        _bookmarkReceiver = null;
        _onNetworkChangeReceiver = null;
    }

    /**
     * Builds the player UI: binds views (which runs setupChrome), lets the service create its
     * video view in the container, and sets a tap handler that toggles the chrome unless an EAS
     * forced tune is running. It then sets up mini guide visibility, the top bar, the recording
     * lookup and REC state, and the first-run mini guide check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.player_container_layout, container, false);
        findAllViews(relativeLayout);
        _inflater = inflater;

        _playerView = (FrameLayout) relativeLayout.findViewById(R.id.fragment_container);

        if (_streamingService != null) {
            _streamingService.createView(_inflater, _playerView);
        }
        
        _playerMediaContainer = relativeLayout.findViewById(R.id.container_media_player);
        _playerMediaContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_isGoingOnFTCevent) {
                    if (_isShowingComponents) {
                        disappearComponents();
                        cancelControlsTimer();
                    } else {
                        appearComponents();
                    }
                }
            }
        });
        
        if (_bottomBarVisible){
            manageUITypeShowing();
        }

        updateDataTopBar();
        // A recording from the intent is already set, and VOD has no DVR counterpart, so only live
        // showings are looked up.
        if (_recording == null && _currentType != IStreamingService.VideoContentType.VOD ) {
            _recording = _dvr.recordingForShowing(_showing);
        }
        configureRecordButton();
        checkIfItIsfirstTimePlayer();
        return relativeLayout;
    }

    /**
     * Loading starts after the view exists because results go straight into the mini guide adapter
     * on the UI thread.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        loadMiniGuideData();
    }

    /**
     * Phones re-lock to sensor landscape and do not forward the change; tablets pass it to the
     * service and redraw the mini guide. Both reposition the EAS message.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        if ( MoxiDefaults.defaults().isPhone()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            if (_streamingService != null) {
                _streamingService.configurationChanged(newConfig);
            }
            _miniGuideAdapter.notifyDataSetChanged();
        }
        _chromeView.updateEASMessagePosition();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The scrubber maximum becomes the stream duration, or 0 with no service.
     */
    private void handleStreamStarted() {
        int duration = _streamingService != null ? _streamingService.getDuration() : 0;
        _chromeView.setProgressMax(duration);
        _chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
    }

    /**
     * On the UI thread the button shows the stopped state. For a recording that has played to its
     * end, one keep/delete alert is raised: the positive button deletes the recording, and either
     * button finishes the activity.
     */
    private void handleStreamStopped() {
        Log.d(TAG, "handleStreamStopped");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean isRental = _showing instanceof IVODRental;
                    _chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PAUSE);

                    if (_currentType == IStreamingService.VideoContentType.RECORDING) {
                        if (_streamingService != null && _streamingService.isAtTheEnd()) {
                            if (!_displayingKeepDeleteMessage) {
                                _displayingKeepDeleteMessage = true;

                                MoxiSharedPreferences.displayAlertDiscardingOldOnes(
                                        "alert_player_keep_delete_message",
                                        new MoxiSharedPreferences.OnAlertButtonListener() {
                                    @Override
                                    public void onClick(int id, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE && _dvr != null) {
                                            _dvr.deleteRecording(_recording);
                                        }
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * True only when the gap between the two times is strictly below tinterval. Example: 1000 and
     * 1500 with tinterval 600 give 500 < 600, so true; with tinterval 0 an ordinary gap is never
     * below it.
     */
    private boolean isTimeIntervalEquals(long showingStart, long showingEnd, long tinterval) {
        return Math.abs(showingStart - showingEnd) < tinterval ? true : false;
    }

    /**
     * Zero is how the position code treats a time that was not supplied.
     */
    private boolean isTimeIntervalZero(long timeInterval) {
        return Math.abs(timeInterval) == 0;
    }

    /**
     * On the UI thread, a live stream that has left the current showing's time span asks the
     * service to move on, adopts the new current showing, rechecks parental controls and updates
     * the top bar. It then computes the scrubber window and moves the thumb only when the numbers
     * pass the checks below. Finally it refreshes the bitrate bar.
     */
    private void handleStreamPositionUpdated(final long streamPosition, final long streamStart, final long streamEnd) {
        if (!_ignorePositionUpdate && !_disableScrubberUpdate) {
        	if (LogManager.isDebug())
        	{
        		Log.d(TAG, "onStreamPositionUpdated");
        	}
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (_live && _streamingService != null) {
                            if ((_showing != null && _showing.getEndDate() != null &&
                                    streamPosition > _showing.getEndDate().getTimeInMillis())
                                    || streamPosition < _showing.getStartDate().getTimeInMillis()) {
                                if (LogManager.isDebug()) {
                                    Log.d(TAG, String.format("Updating showing triggered by Now vs startDate & endDate. %s > %s < %s",_showing.getStartDate().getTimeInMillis(),streamPosition,_showing.getEndDate().getTimeInMillis() ));
                                }
                                _streamingService.updateShowing(streamPosition);
                                _showing = _streamingService.getCurrentShowing();
                                checkParentalControlShowing();
                                updateDataTopBar();
                            }
                        }
                        final long showingStart = _showing.getStartTimeInterval();
                        final long showingEnd = _showing.getEndTimeInterval();

                        long startOffset = showingStart;
                        long endOffset = showingEnd;
                        // DVR recordings are widened by their padding, given in minutes. Example:
                        // a start offset of -2 moves the window start back 120,000 ms, and a stop
                        // offset of 5 moves the end out by 300,000 ms.
                        if (!_live && _showing instanceof DVRRecording){
                            DVRRecording recording = (DVRRecording) _showing;
                            if ( recording.getOptions() != null && recording.getOptions().getStartOffset() != null
                                    && recording.getOptions().getStartOffset().getValue() < 0) {
                                startOffset += recording.getOptions().getStartOffset().getValue() * 60 * 1000;
                            }
                            if ( recording.getOptions() != null && recording.getOptions().getStopOffset() != null
                                    && recording.getOptions().getStopOffset().getValue() > 0) {
                                endOffset += recording.getOptions().getStopOffset().getValue() * 60 * 1000;
                            }
                        }

                        // VOD uses a window from 0 to its runtime in milliseconds, replacing any
                        // showing interval.
                        if(!_live && _showing instanceof  VODShowing) {
                            VODShowing vodShowing = (VODShowing) _showing;
                            startOffset = 0L;
                            endOffset = vodShowing.getRunTimeInt() * 1000;
                        }
                        if (LogManager.isDebug()) {
                            Log.d(TAG, "Showing->" + _showing.getTitle() + " showingStart=" + startOffset
                                    + " (" + TimeExtensions.getTime(startOffset) + ") showingEnd=" + endOffset
                                    + " (" + TimeExtensions.getTime(endOffset) + ") streamStart=" + streamStart
                                    + " (" + TimeExtensions.getTime(streamStart) + ") streamPosition=" + streamPosition
                                    + "(" + TimeExtensions.getTime(streamPosition) + ") streamEnd=" + streamEnd
                                    + " (" + TimeExtensions.getTime(streamEnd) + ") _chromeView.getScrubberFillStart()="
                                    + _chromeView.getScrubberFillStart() + " _chromeView.getScrubberPosition()="
                                    + _chromeView.getScrubberPosition());

                            Log.d(TAG, String.format("!isTimeIntervalZero(streamStart)=%b !isTimeIntervalZero(streamEnd)=%b !isTimeIntervalZero(showingStart)=%b " +
                                            "!isTimeIntervalZero(showingEnd)=%b !isTimeIntervalEquals(showingStart, showingEnd, 0)%b streamPosition >= streamStart ? %b " +
                                            "streamPosition <= streamEnd ? %b streamPosition >= showingStart ? %b"+
                                            " streamPosition <= showingEnd ? %b", !isTimeIntervalZero(streamStart),
                                    !isTimeIntervalZero(streamEnd), !isTimeIntervalZero(startOffset), !isTimeIntervalZero(endOffset), !isTimeIntervalEquals(startOffset, endOffset, 0),
                                    streamPosition >= streamStart, streamPosition <= streamEnd, streamPosition >= startOffset, (streamPosition <= endOffset)));
                        }

                        // VOD branch: the stream start must be 0, the stream end non-zero, and the
                        // position inside the stream range.
                        if (_showing != null && _showing instanceof VODShowing
                                && ( isTimeIntervalZero(streamStart) )
                                && !isTimeIntervalZero(streamEnd)
                                && streamPosition >= streamStart && streamPosition <= streamEnd){

                            _chromeView.setProgressPosition(startOffset, endOffset, streamPosition, streamStart, streamEnd);

                        } else if (_showing != null
                                && !isTimeIntervalZero(streamStart)
                                && !isTimeIntervalZero(streamEnd)
                                && !isTimeIntervalZero(startOffset)
                                && !isTimeIntervalZero(endOffset)
                                && !isTimeIntervalEquals(startOffset, endOffset, 0)
                                && streamPosition >= streamStart && streamPosition <= streamEnd && streamPosition <= endOffset){
                            // Other content: all four bounds must be non-zero, the position must
                            // lie inside the stream range and not past the window end. Otherwise
                            // the scrubber keeps its previous position.
                            _chromeView.setProgressPosition(startOffset, endOffset, streamPosition, streamStart, streamEnd);
                        }


                        if (_streamingService != null) {
                            _chromeView.setBitrateStrength(_streamingService.streamingQuality());
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts streaming and then attaches this fragment to the service. The debug lists are seeded
     * with the events and info the service has already collected.
     */
    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        startStreaming();
        if (_streamingService != null) {
            _streamingService.attach(this);
        }
        if (_debugEventAdapter != null) {
            _debugEventAdapter.addAll(_streamingService.getDebugEvents());
        }
        if (_debugInfoAdapter != null) {
            _debugInfoAdapter.addAll(_streamingService.getDebugInfo());
        }
    }


    /**
     * Registers the five receivers that onPause unregisters, takes audio focus and listens for
     * volume changes. A paused or stopped stream is resumed automatically only when the chrome has
     * no play/pause button; otherwise it stays paused until the user presses play.
     */
    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        BaseApplication.registerNotificationReceiver(_conflictReceiver, new IntentFilter("dvr_conflict"));
        BaseApplication.registerNotificationReceiver(_bookmarkReceiver,
                new IntentFilter("vod_bookmark_update"));
        BaseApplication.registerNotificationReceiver(_onNetworkChangeReceiver,
                _onNetworkChangeReceiver.getFilter());
        BaseApplication.registerNotificationReceiver(_dvrUpdateReceiver,
                new IntentFilter("dvr_update"));
        BaseApplication.registerNotificationReceiver(_pcReceiver, new IntentFilter("parental_controls_status"));

        if (_audioService != null) {
            _audioService.requestFocus();
        }

        if (_volumeService != null) {
            _volumeService.register();
        }

        // auto-resume
        if ((_streamingService != null && !_streamingService.isPlaying()) || _isPaused) {

            if (_chromeView != null && !_chromeView.hasPlayPauseButton()){
                Log.i(TAG, "auto-resume stream");
                _streamingService.resumeStreaming();
                _isPaused = false;
                _chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
                resetControlsTimer();
            }

        }
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
        
        if (_streamingService != null) {
            _streamingService.destroyView();
        }
        cancelControlsTimer();
        cancelEasTimer();

        BaseApplication.sendNotification(new Intent("player_will_exit"));
    }

    /**
     * Pauses playback when leaving the foreground without finishing, stops the mini guide refresh
     * timer, and releases audio focus and the volume listener. It also unregisters every receiver
     * onResume registered.
     */
    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

        Log.i(TAG, "onPause: isFinishing=" + getActivity().isFinishing());
        // A stream is auto-paused when the activity is not finishing and the stream is playing or
        // merely not flagged as paused.
        if (!getActivity().isFinishing() && ((_streamingService != null && _streamingService.isPlaying()) || _isPaused == false)) {
            Log.i(TAG, "auto-pause stream");
            _streamingService.pauseStreaming();
            _isPaused = true;
            _chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PAUSE);
        }

        // miniGuideAdapter
        if (_miniGuideAdapter != null) {
            _miniGuideAdapter.cancelTimer();
        }

        if (_audioService != null) {
            _audioService.abandonFocus();
        }

        if (_volumeService != null) {
            _volumeService.finalize();
        }

        if (_pcReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_pcReceiver);
        }
        
        if (_conflictReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_conflictReceiver);
        }
        if (_dvrUpdateReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_dvrUpdateReceiver);
        }
        if (_bookmarkReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_bookmarkReceiver);
        }
        if (_onNetworkChangeReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_onNetworkChangeReceiver);
        }
    }

    /**
     * Stops streaming, which reports the stop status and the viewing activity, then detaches from
     * the service and cancels the loader. It sends the usage timing once, drops the EAS and
     * controls timers and quits the seek thread.
     */
    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        stopStreaming();

        
        if (_streamingService != null) {
            _streamingService.detach(this);
        }

        if ( _loader != null && _loader.getStatus() != AsyncTask.Status.FINISHED){
            _loader.cancel(true);
        }

        if (_activationTime != 0L) {
            UsageTracker.getSharedTracker().sendTimingWithCategory("tab",
                    Calendar.getInstance().getTimeInMillis() - _activationTime,
                    USAGETRACKER_PLAYER_ID,
                    null);
            _activationTime = 0L;
        }
        cancelEasTimer();
        if (_timerEAS != null){
            _timerEAS = null;
        }


        cancelControlsTimer();
        if ( _controlsTimer != null) {
            _controlsTimer = null;
        }

        // The listener is cleared before quitting so a late seek cannot call back into this
        // fragment.
        _seekHandlerThread.setOperationListener(null);
        _seekHandlerThread.quit();

        // If the activity is only going to the background, it is finished anyway, after closing
        // the options overlay on phones; the player does not survive being hidden.
        if (getActivity() != null && !getActivity().isFinishing()){
            if ( MoxiDefaults.defaults().isPhone()){
                PlayerOptionsOverlay.closeOverlay();
            }
            getActivity().finish();
        }
    }

    /**
     * For a tune.rec error: with recordings in progress the conflict dialog activity opens for
     * this showing, otherwise a single-button alert finishes the player.
     */
    private void handleStreamConflictOccur() {
        if (_dvr.getInProgressRecordings().size() > 0) {
            Intent intent = OverlayActivity.dialogInstance(getActivity());
            intent.putExtra("conflict_showing_id", _showing.getIdentity());
            startActivity(intent);
        } else {
            MoxiSharedPreferences.displayAlertDiscardingOldOnes("alert_player_conflict", getListenerForSingleButton());
        }
    }

    /**
     * Tuner taken by another use: the alert's button, whichever is pressed, finishes the player.
     */
    private void handleTunerStolenConflict() {
        MoxiSharedPreferences.displayAlertDiscardingOldOnes("alert_player_tuner_stolen_conflict",
                new MoxiSharedPreferences.OnAlertButtonListener() {
            @Override
            public void onClick(int id, int which) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Asks for one retune on the next dvr_update broadcast.
     */
    public void setReTune(boolean shouldRetune) {
        _shouldRetune = shouldRetune;
    }

    /**
     * Non-fatal errors raise an alert. Fatal ones also report a stop status mapped from the alert
     * key, with the DRM type. Other severities raise nothing, yet the error flag is set in every
     * case, so stopStreaming will not add a "no error" stop report.
     */
    public void handleStreamErrorOccur(IStreamingService.EErrorSeverity severity, String alertKey, String... value) {
        boolean showAlert = false;
        switch (severity) {
            case ERROR_SEVERITY_NON_FATAL:
                showAlert = true;
                break;
            case ERROR_SEVERITY_FATAL:
                showAlert = true;
                _streamingService.sendStopStreamingWithStatus(statusStopStreaming(alertKey), _streamingService.getDrmType());
                break;
            default:
                break;
        }
        _streamErrorOccur = true;

        // No alert while the tune conflict screen is showing. Keys that define two buttons get the
        // retry/exit listener, the others a single exit button.
        if (showAlert && !TuneConflictResolutionFragment.isVisible) {
            MoxiSharedPreferences.displayAlertDiscardingOldOnes(alertKey,
                    AlertHandler.hasMoreThanOneButton(alertKey) ? getListenerForTwoButton() : getListenerForSingleButton(), value);
        }
    }

    /**
     * Positive retunes the last channel or item; the other button hides the spinner and finishes.
     * Any exception from these steps is caught and dropped.
     */
    private MoxiSharedPreferences.OnAlertButtonListener getListenerForTwoButton() {
        return new MoxiSharedPreferences.OnAlertButtonListener() {
            @Override
            public void onClick(int id, int which) {
                try {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (LogManager.isDebug()) {
                            Log.d(TAG, "handleStreamError onClick tundToChannel _lastMajorChannelNumber="
                                    + _lastMajorChannelNumber + " _lastShowingId=" + _lastShowingId);
                        }
                        reTuneChannel();
                    } else {
                        _spinner.setVisibility(View.GONE);
                        getActivity().finish();
                    }
                } catch (Exception ex) {}
            }
        };

    }

    private MoxiSharedPreferences.OnAlertButtonListener getListenerForSingleButton() {
        return new MoxiSharedPreferences.OnAlertButtonListener() {
            @Override
            public void onClick(int id, int which) {
                try {
                    _spinner.setVisibility(View.GONE);
                    getActivity().finish();
                } catch (Exception ex) {}
            }
        };
    }

    /**
     * Does nothing on click, so dismissing a not-streamable alert leaves the current stream
     * untouched.
     */
    MoxiSharedPreferences.OnAlertButtonListener alertCancelListener = new MoxiSharedPreferences.OnAlertButtonListener() {
        @Override
        public void onClick(int id, int which) {
        }
    };

    /**
     * Used for the not-connected alert in validateShowingStreamability: retry tunes again, the
     * other button leaves the player.
     */
    MoxiSharedPreferences.OnAlertButtonListener alertRetryListener = new MoxiSharedPreferences.OnAlertButtonListener() {
        @Override
        public void onClick(int id, int which) {
            try {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    reTuneChannel();
                } else {
                    _spinner.setVisibility(View.GONE);
                    getActivity().finish();
                }
            } catch (Exception ex) {}
        }
    };


    /**
     * Saves the three-letter code so the options overlay can show it as selected, then switches
     * the stream's audio language.
     */
    @Override
    public void onLanguageSelected(final Language language) {
        if (_prefs != null) {
            _prefs.putString(SELECTED_LANGUAGE_INDEX, language.getIso3Language());
        }
        if ( _streamingService != null) {
            _streamingService.setPreferredLanguage(language);
        }
    }

    /**
     * On the UI thread, saves the caption index and tells the service to use the caption by name.
     */
    @Override
    public void onCloseCaptionOrSubtitleSelected(final int index, final String name) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _prefs.putInt(SELECTED_CC_AND_SUBTITLE_INDEX, index);

                    if (_streamingService != null) {
                        _streamingService.setPreferredClosedCaption(name);
                    }
                }
            });
        }

    }

    /**
     * Options overlay closed: the gear colour follows the filters and the hide timer starts again.
     */
    @Override
    public void onCloseDialog() {
        _chromeView.updateColorOptionGear(isFilterApplied());
        startControlsTimer();
    }

    /**
     * Partial loader results are shown unfiltered; loadFinalData replaces them and applies the
     * filters.
     */
    @Override
    public void loadStepData(final ArrayList<MiniGuideShowing> finalData) {
        if (LogManager.isDebug())
        {
            Log.d(TAG,"miniguide partial data");
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _miniGuideAdapter.setData(finalData);
                    _miniGuideAdapter.setNumberCurrentChannel(_currentNumberChannel);
                    _miniGuideAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Required by the implemented interfaces; these callbacks are deliberately empty.
     */
    @Override
    public void loadData(Cursor cursor) {
    }

    @Override
    public void onFilter(ShowingFilter filter) {
    }

    @Override
    public void onMoxiPickedOnDevice() {
    }

    /**
     * Final loader results replace the rows, mark the current channel and run the saved filter
     * over them.
     */
    @Override
    public void loadFinalData(final ArrayList<MiniGuideShowing> finalData) {
        if (LogManager.isDebug()) {
            Log.d(TAG,"miniguide final data");
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _miniGuideAdapter.setData(finalData);
                    _miniGuideAdapter.setNumberCurrentChannel(_currentNumberChannel);
                    _miniGuideAdapter.notifyDataSetChanged();
                    applyFilterMiniGuide();
                }
            });
        }
    }

    /**
     * Central service callback. Start, pause, resume and stop update _isPaused and the buttons.
     * Position updates move the scrubber, errors are routed by alert key, and the four EAS types
     * go to the start or stop handlers.
     */
    @Override
    public void onControlStatus(IStreamingService.EControlStatus status, Bundle extras) {
        if (LogManager.isDebug())
        {
            Log.d(TAG, "onControlStatus: " + status.name());
        }
        switch (status) {
            // A start event also clears the fragment pause flag.
            case CONTROL_STATUS_STARTED: {
                handleStreamStarted();
                _isPaused = false;
            }
            break;

            case CONTROL_STATUS_PAUSED:
                _isPaused = true;
                operationComplete();
                break;

            case CONTROL_STATUS_RESUMED:
                _isPaused = false;
                break;

            case CONTROL_STATUS_STOPPED:
                handleStreamStopped();
                _isPaused = false;
                break;

            case STREAM_POSITION_UPDATED: {
                long streamPosition = extras.getLong("key_ss_current_position");
                long streamStart = extras.getLong("key_ss_start_position");
                long streamEnd = extras.getLong("key_ss_end_position");

                // Position updates are dropped while the user scrubs or while an EAS forced tune
                // is running.
                if ( !_ignorePositionUpdate && !_isGoingOnFTCevent) {
                    handleStreamPositionUpdated(streamPosition, streamStart, streamEnd);
                }
            }
            break;

            case CONTROL_ERROR: {
                IStreamingService.EErrorSeverity severity = (IStreamingService.EErrorSeverity) extras
                        .getSerializable("key_ss_error_severity");

                String alertKey = extras.getString("key_ss_error_alert_key");
                String param = extras.getString("key_ss_error_alert_arg");
                Log.d(TAG, "CONTROL_ERROR severity=" + severity.name() + " errorKey=" + alertKey + " errorArg=" + param);
                // Alert keys are compared case-insensitively: tune.rec means a recording conflict,
                // tune.rec.stolen and tune.rem mean the tuner was taken, and everything else is a
                // general stream error, with its argument when one was sent.
                if (alertKey.equalsIgnoreCase("tune.rec")) {
                    handleStreamConflictOccur();
                } else if (alertKey.equalsIgnoreCase("tune.rec.stolen") || alertKey.equalsIgnoreCase("tune.rem")) {
                    handleTunerStolenConflict();
                } else if (param != null) {
                    handleStreamErrorOccur(severity, alertKey, param);
                } else {
                    handleStreamErrorOccur(severity, alertKey);
                }
            }
            break;
            case EAS_ALERT_TYPE_MESSAGE: {
                streamEASEventStartDidOccur(extras);
            }
            break;
            case EAS_ALERT_TYPE_MESSAGE_STOP: {
                streamEASEventStopDidOccur(extras);
            }
            break;
            case EAS_ALERT_TYPE_FORCED_TUNE: {
                streamEASEventStartDidOccur(extras);
            }
            break;
            case EAS_ALERT_TYPE_FORCED_TUNE_STOP: {
                streamEASEventStopDidOccur(extras);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Maps an alert key to the status text sent with a fatal stop. Keys that do not exactly name
     * an EStreamingAlerts constant, and constants not listed, return the key in lower case.
     * Example: alert_stream_no_signal gives "tuner failure", and Custom_Key gives custom_key.
     */
    private String statusStopStreaming(String alertKey) {
        String status = alertKey.toLowerCase(Locale.US);

        IStreamingService.EStreamingAlerts alert;
        try {
            alert = IStreamingService.EStreamingAlerts.valueOf(alertKey);
        } catch (IllegalArgumentException e) {
            return status;
        }

        switch (alert) {
            case alert_stream_not_connected:
                status = "not connected";
                break;
            case alert_stream_no_channel:
            case alert_stream_no_signal:
            case alert_stream_unknown_signal_loss:
            case alert_stream_not_subscribed:
            case alert_stream_not_subscribed_ppv:
                status = "tuner failure";
                break;
            case alert_stream_ms_rebooting:
            case alert_stream_ms_reset:
            case alert_stream_ms_fw_upgrading:
            case alert_stream_ms_connection_failed:
            case alert_stream_failure:
                status = "ms connection";
                break;
            case alert_stream_mg_not_found:
            case alert_stream_mg_connection_failed:
            case alert_stream_content_not_found:
                status = "ms to mg connection";
                break;
            case alert_stream_tuner_stolen:
            case alert_stream_all_streams_used:
                status = "busy";
                break;
            case alert_stream_disabled_for_wwan:
                status = "disabled for wwan";
                break;
            case alert_stream_registration_failed_proximity:
            case alert_stream_registration_failed_lan:
                status = "registration";
                break;
            case alert_stream_registration_failed_limit_reached:
                status = "registration";
                break;
            case alert_stream_recording_deleted:
                status = "content failure";
                break;
            default:
                break;
        }

        return status;
    }

    /**
     * Buffering with the loading flag shows the spinner without hiding the chrome; buffering
     * without it, or a streaming status, hides the spinner and restores controls.
     */
    @Override
    public void onStreamingStatus(IStreamingService.EStreamStatus status, Bundle extras)
    {
        if (LogManager.isDebug())
        {
            Log.d(TAG, "onStreamingStatus: " + status.name());
        }
        switch (status) {
            case STREAM_STATUS_BUFFERING:
          if  (extras.getBoolean("key_stream_is_loading")) {
            operationInProgress(false, false, false);
              }else {
              operationComplete();
          }
          break;
            case STREAM_STATUS_STREAMING:
                operationComplete();
                break;
            default:
                break;
        }
    }

    @Override
    public void onServiceStatus(IStreamingService.EStreamingServiceStatus status, Bundle extras) {
        if (LogManager.isDebug())
        {
            Log.d(TAG, "onServiceStatus: " + status.name());
        }
    }

    /**
     * Stream info replaces the info list with a single line. Event lines are appended, and the
     * list scrolls to the last row after layout through post.
     */
    @Override
    public void onDebugEvent(final IStreamingService.EStreamingDebugInfoType type, final String value) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == IStreamingService.EStreamingDebugInfoType.DEBUG_INFO_STREAM) {
                        _debugInfoAdapter.clear();
                        _debugInfoAdapter.add(value);
                        _debugInfoAdapter.notifyDataSetChanged();
                    } else if (type == IStreamingService.EStreamingDebugInfoType.DEBUG_INFO_EVENTS){
                        _debugEventAdapter.add(value);
                        _debugEventAdapter.notifyDataSetChanged();
                        _debugEventListView.post(new Runnable() {
                            @Override
                            public void run() {
                                _debugEventListView.setSelection(_debugEventListView.getCount() - 1);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Only the stream-info list is replaced by a batch; other batch types are ignored.
     */
    @Override
    public void onDebugEvent(final IStreamingService.EStreamingDebugInfoType type, final ArrayList<String> values) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == IStreamingService.EStreamingDebugInfoType.DEBUG_INFO_STREAM) {
                        _debugInfoAdapter.clear();
                        _debugInfoAdapter.addAll(values);
                        _debugInfoAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Gives the options overlay the service so it can read and switch tracks.
     */
    @Override
    public void onPlayerOptionsFragmentAttached(PlayerOptionsOverlay playerOptionsOverlay) {
        playerOptionsOverlay.registerStreamingService(_streamingService);
    }

    private void switchDebugView() {
        if (_debugContainerView.getVisibility() == View.GONE) {
            _debugContainerView.setVisibility(View.VISIBLE);
        } else {
            _debugContainerView.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles between ZOOM_NONE and ZOOM_WIDE; any other mode goes back to ZOOM_NONE.
     */
    private void switchPlayerZoom() {
        if (_zoomMode == IStreamingService.ZoomMode.ZOOM_NONE) {
            _zoomMode = IStreamingService.ZoomMode.ZOOM_WIDE;
        } else {
            _zoomMode = IStreamingService.ZoomMode.ZOOM_NONE;
        }

        if (_streamingService != null) {
            _streamingService.setZoomMode(_zoomMode);
        }
    }

    /**
     * Tunes to a mini guide pick. An unstreamable showing raises an alert and only the REC setup
     * at the end runs. Otherwise it records the last tune as live and takes one of three paths: a
     * locked showing waits for the PIN, a blocked station ends the player, and any other showing
     * switches and starts at once.
     */
    @Override
    public void tuneToChannel(final int majorChannelNumber, final String showingId) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "tuneToChannel majorChannelNumber=" + majorChannelNumber + " showingId=" + showingId);
        }
        // The showing id must be numeric; Integer.valueOf throws NumberFormatException otherwise.
        final IShowingBase showing = _guideManager.getShowingDetails(Integer.valueOf(showingId));

        if (validateShowingStreamability(showing)) {
            _lastMajorChannelNumber = majorChannelNumber;
            _lastShowingId = showingId;
            _currentType = IStreamingService.VideoContentType.SHOWING;
            _live = true;
            _currentNumberChannel = majorChannelNumber;
            boolean shouldResume = false;

            ParentalControls.EPCLockType lockType = showing.getLockType();
            IStationBase newStation = showing.getStation();
            IStationBase station = newStation == null ? null : _guideManager.getChannelDetails(newStation.getTmsid(), newStation.getMajorChannelNumber());
            
        // Locked showing: the current stream is paused if it was playing (a VOD rental is
        // bookmarked), and the switch waits for the PIN answer.
        if ( lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
                shouldResume = _streamingService != null && _streamingService.isPlaying();
                if (shouldResume) {
                    _pausedContentOffset = _streamingService.getCurrentOffset();
                    _streamingService.pauseStreamAtOffset(_pausedContentOffset);
                    _isPaused = true;
                    if (isVODAndNotPreview()) {
                        IVODRental rental = (IVODRental) _showing;
                        VODManager.getInstance().bookmarkVodRental(rental, (int) _pausedContentOffset);
                    }
                }
                cancelControlsTimer();
            // Captured as final for the listener. A correct PIN resumes the paused stream and then
            // starts the new one at 0; a wrong PIN resumes the old stream where it stopped.
            final boolean wasPlaying = shouldResume;

            ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                    @Override
                    public void onPINEntryResult(boolean correct) {
                        if (correct) {
                            operationInProgress(true, false, true);
                            setShowing(showing);
                            updateDataTopBar();
                            updateMinibar();
                            updateRecButtonState(_showing);
                            // This path falls back to eng when no language is saved, while
                            // getStreamingParams falls back to the device default.
                            String isoLanguage = MoxiSharedPreferences.getInstance()
                                    .getString("streaming_preferred_language", "eng");
                            Bundle params = new Bundle();
                            params.putString("id_content_type", _currentType.name());
                            params.putString("id_stremeable_object", showingId);
                            params.putString("id_station_major_channel",
                                    String.valueOf(majorChannelNumber));
                            params.putString("id_preferred_language", isoLanguage);
                            if (_streamingService != null) {
                                if (wasPlaying) {
                                    _streamingService.resumeStreamAtOffset(-1);
                                }
                                _streamingService.startStreamingAtOffset(getActivity(), params, 0);
                                _isPaused = false;
                                startControlsTimer();
                            }
                        } else {
                            if (_streamingService != null) {
                                if (wasPlaying) {
                                    _streamingService.resumeStreamAtOffset(_streamingService.getCurrentOffset());
                                }
                                startControlsTimer();
                            }
                        }
                    }
                });
            }
            else if (station != null && station.isBlocked()) {
                // A blocked station ends the player and returns before the REC setup below.
                stopStreaming();
                getActivity().finish();
                return;
            }
            else
        {
            // Unlocked showing: spinner on, chrome hidden, scrubber frozen, then the showing and
            // top bar switch and the mini guide tray closes.
            operationInProgress(true, false, true);
            setShowing(showing);
            updateDataTopBar();
            updateMinibar();
            updateRecButtonState(_showing);
            hideMiniBarTray();
            String isoLanguage = MoxiSharedPreferences.getInstance()
                        .getString("streaming_preferred_language", "eng");
                Bundle params = new Bundle();
                params.putString("id_content_type", _currentType.name());
                params.putString("id_stremeable_object", showingId);
                params.putString("id_station_major_channel", String.valueOf(majorChannelNumber));
                params.putString("id_preferred_language", isoLanguage);
                // Clears a pause left from the previous stream before the new start request.
                resumeFromPause();
                if (_streamingService != null) {
                    _streamingService.startStreamingAtOffset(getActivity(), params, getStreamingOffset());
                }
            }
        }
        // Runs after the unstreamable and locked paths too; in the locked path the PIN has not
        // been answered yet, so this still uses the previous _showing.
        _recording = _dvr.recordingForShowing(_showing);
                    configureRecordButton();
        if (_streamingService != null && _streamingService.recordingSupported()) {
           _chromeView.showRecControl();
                    }

                   configureScrubberBar();
            }

    /**
     * Shows or hides the REC control by station recordability; a null showing or station leaves it
     * unchanged.
     */
    protected void updateRecButtonState(IShowingBase showing) {
        if(showing != null) {
            IStationBase station = showing.getStation();
                if (station != null) {
                    if (station.isRecordable()) {
                        _chromeView.showRecControl();
                    } else {
                        _chromeView.hideRecControl();
                    }

                }
        }
    }

    /**
     * Called by the dvr_update receiver and the retry alerts. Live content goes back through
     * tuneToChannel with the last channel and showing id, repeating its checks. Other content
     * restarts from 0 with only type, id and language, with no station, window or resource id.
     */
    public void reTuneChannel() {
        _shouldRetune = false;
        if (_live) {
            tuneToChannel(_lastMajorChannelNumber, _lastShowingId);
        } else {
            if (_streamingService != null) {
                String isoLanguage = MoxiSharedPreferences.getInstance()
                        .getString("streaming_preferred_language", Language.getDefaultISO3Language());

                Bundle params = new Bundle();
                params.putString("id_content_type", _currentType.name());
                params.putString("id_stremeable_object", _showing.getIdentity());
                params.putString("id_preferred_language", isoLanguage);
                _streamingService.startStreamingAtOffset(getActivity(), params, 0);
            }
        }
    }

    /**
     * Resumes at the current offset only when the fragment flagged a pause and a service exists.
     */
    private void resumeFromPause(){
        if (_isPaused && _streamingService != null) {
            Log.d(TAG, "resumeFromPause");
            _streamingService.resumeStreamAtOffset(_streamingService.getCurrentOffset());
            _isPaused = false;
            _chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
            resetControlsTimer();
        }
    }

    private void hideMiniBarTray() {
        _chromeView.closeMiniGuide();
    }

    /**
     * Reports "no error" unless an error was already reported, then stops the service. A
     * non-preview VOD rental logs its activity from start time and start bookmark to the final
     * offset. Live showings and recordings log linear activity for the station with platform, DRM
     * type and stream type.
     */
    private void stopStreaming() {
        GregorianCalendar endTime = new GregorianCalendar();
        String drmType = _streamingService != null ? _streamingService.getDrmType() : "";
            if (_streamingService != null && !_streamErrorOccur) {
                _streamingService.sendStopStreamingWithStatus("no error", _streamingService.getDrmType());
            }
        
        if (_streamingService != null){
            _streamingService.stopStreaming();
        }

        if (_streamingService != null && isVODAndNotPreview()) {
            VODManager.getInstance().trackActivityForRental((IVODAsset) _showing, _startTime,
                    endTime, _startBookmark, _streamingService.getCurrentOffset());
        }
        else if ((_currentType == IStreamingService.VideoContentType.RECORDING) || (_currentType == IStreamingService.VideoContentType.SHOWING)) {
            HelperLinearData.trackActivityForLinear(_startTime, endTime, _showing.getStation().getTmsidString(),
                    IStreamingService.LinearDataResponseCode.STREAM_SUCCESS, getPlatform(), drmType, getStreamType());
        }
    }

    @Override
    public void onMoxiPicked(final IMoxi moxi) {
        watchOnMoxi(moxi);
    }
    
    /**
     * A completed recording shows the off image when live and the on image otherwise; an
     * in-progress one shows on, and no recording shows off. Other statuses leave the button as it
     * was, and every branch that sets an image ends with the button enabled.
     */
    private void configureRecordButton() {
        if (_recording != null) {
            if (_recording.getShowingStatus() ==
                            IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete) {
                if (_live) {
                    _chromeView.enableRecButton();
                setRecButtonStatus(false);
                }else {
                    _chromeView.disableRecButton();
                    setRecButtonStatus(true);
            }
            } else if (_recording.getShowingStatus() ==
                    IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress) {
                _chromeView.enableRecButton();
                setRecButtonStatus(true);
        	}
        } else  {
            _chromeView.enableRecButton();
            setRecButtonStatus(false);
        }
    }
    
    /** Returns true when an EAS alert with the given priority should be ignored. */
    Boolean isEASAlertIgnored(int priority){
        boolean isAllowedEAS;

        // Tiers are tested from highest to lowest, so the first threshold met decides. Maximum and
        // high priority alerts are never ignored. Medium and low are ignored for PPV showings or
        // VOD-tier stations (reading the station, which must then be present), and anything below
        // low is ignored.
        if (priority >= IStreamingService.EEASAlertPriority.EAS_ALERT_MAXIMUM_PRIORITY.getPriority()) {
            isAllowedEAS = true;
        } else if (priority >= IStreamingService.EEASAlertPriority.EAS_ALERT_HIGH_PRIORITY.getPriority()) {
            isAllowedEAS = true;
        } else if (priority >= IStreamingService.EEASAlertPriority.EAS_ALERT_MEDIUM_PRIORITY.getPriority()) {
            isAllowedEAS = !_showing.isPPV()
                    && (_showing.getStation().getServiceTier() !=
                        IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD)? true : false;
        } else if (priority >= IStreamingService.EEASAlertPriority.EAS_ALERT_LOW_PRIORITY.getPriority()) {
            isAllowedEAS = !_showing.isPPV()
                    && (_showing.getStation().getServiceTier() !=
                            IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD)? true : false;
        } else {
            isAllowedEAS = false;
        }
        return !isAllowedEAS;
    }
    
    /**
     * Replaces the EAS timer with a new one that is not running; callers start it with the alert
     * duration.
     */
    private void restartEASTimer() {
    	cancelEasTimer();
        _timerEAS = null;
    	_timerEAS = new AsyncTimer() {
        @Override
        public void onTimerExpired() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completeEASTimer();
                    }
                });
            }
        };
    }
    
    /**
     * Reads the alert from the bundle: status code from the type name, a URL-decoded message and
     * the channel as text. Ignored priorities stop here. A repeat of the active alert with a
     * non-zero duration restarts its timer. A new alert replaces the active one only when none is
     * active or its priority is strictly higher; lower or equal priorities are dropped.
     */
    private void streamEASEventStartDidOccur(Bundle extras) {
        long duration = extras.getLong("eas_event_duration");
        int id = extras.getInt("eas_event_id");
        int type = IStreamingService.EControlStatus
                .valueOf(extras.getString("eas_alert_type")).getStatus();
        String message = Uri.decode(extras.getString("eas_event_message"));
        int priority = extras.getInt("eas_event_priority");
        String sChannel = String.valueOf(extras.getInt("eas_event_channel"));

        if (isEASAlertIgnored(priority)) return;
        
        if (_activatedEASevent != null 
                && _activatedEASevent.id == id
                	&& _activatedEASevent.type == type
                		&& duration!= 0) {
                            if (!_timerEAS.isCancelled()) {
                                restartEASTimer();
                            }
                        // The duration is in seconds; 120 becomes 120,000 ms.
                        int milliseconds = (int) duration * 1000;
                        startEasTimer(milliseconds);
                    }
        
        if ( _activatedEASevent == null || _activatedEASevent.priority < priority)
        {
        	if (_newEASAlert == null)
        	{
        	    _newEASAlert = new EASEvent();
        	}
                    _newEASAlert.type = type;
                    _newEASAlert.id = id;
                    _newEASAlert.priority = priority;
                    _newEASAlert.message = message;
                    _newEASAlert.channel = sChannel;
        	// A duration of 0 means no timer, so the alert stays until its stop event arrives.
        	if (duration != 0 )
        	{
                        _newEASAlert.duration = duration;
        	}
        	else
        	{
                        _newEASAlert.duration = 0L;
        	}
            updateEAS();
        }
    }

    /**
     * A stop with no active alert is ignored. Otherwise the timer is cancelled, a message stop
     * hides the message, a forced tune stop returns to the previous stream, and the active alert
     * is cleared.
     */
    private void streamEASEventStopDidOccur(Bundle extras) {
        int typeStop = IStreamingService.EControlStatus
                .valueOf(extras.getString("eas_alert_type")).getStatus();
        if (_activatedEASevent == null) {
            // ignore
        } else {
            cancelEasTimer();
            if (typeStop == IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE_STOP.getStatus()) {
                stopEASMessage();
            } else if (typeStop == IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE_STOP.getStatus()) {
                stopEASForceTune();
                _isGoingOnFTCevent = false;
            }
            _activatedEASevent = null;
        }
    }

    /**
     * Switches to the alert channel only once; further forced tune starts during the same event do
     * nothing.
     */
    private void startEASForceTune() {
        if(!_isGoingOnFTCevent)
        {
            changeStreamForEAS();
            _isGoingOnFTCevent = true;
        }
    }

    /**
     * Saves the channel, station channel id and, for non-live content, the item id so
     * stopEASForceTune can return. It then tunes to the alert's channel, which is always numeric
     * text as it was built from an int.
     */
    private void changeStreamForEAS() {
        _lastChannelBeforeEAS = _showing.getStation().getMajorChannelNumber();
        _lastStationChannelBeforeEAS = _showing.getStation().getStationChannelId();
        if ( ! _live)
        {
            _lastIdStreamableObjectIDBeforeEAS = _showing.getIdentity();
        }
        tuneToChannelEAS(false, Integer.parseInt(_activatedEASevent.channel), _showing.getIdentity());
        cancelControlsTimer();
    }

    /**
     * Shows the spinner, hides the chrome, freezes the scrubber, clears any pause and starts the
     * given channel at offset 0 with the current content type. Both callers pass false for live,
     * so the top bar is not refreshed here.
     */
    private void tuneToChannelEAS(Boolean live, int majorChannelNumber, String showingId) {
        operationInProgress(true, true, true);

        if (live && !_live) {
            updateDataTopBar();
        }

        String isoLanguage = MoxiSharedPreferences.getInstance()
                .getString("streaming_preferred_language", "eng");
        Bundle params = new Bundle();
        params.putString("id_content_type", _currentType.name());
        params.putString("id_stremeable_object", showingId);
        params.putString("id_station_major_channel",
                String.valueOf(majorChannelNumber));
        params.putString("id_preferred_language", isoLanguage);
        resumeFromPause();

        if (_streamingService != null) {
            _streamingService.startStreamingAtOffset(getActivity(), params, 0);
        }
    }

    /**
     * Live content returns to whatever airs now on the saved station, with the time in seconds
     * since the epoch; other content reloads the saved recording. It then tunes back to the saved
     * channel.
     */
    private void stopEASForceTune() {

        if(_live)
        {
            int time = (int)(new Date().getTime() / 1000);
            setShowing(_guideManager.getCurrentShowingWithChannelId(
                    _lastStationChannelBeforeEAS, time));
        }
        else {
            _recording = _dvr.recordingForIdentity("" + _lastIdStreamableObjectIDBeforeEAS);
            setShowing(_recording);
        }

        tuneToChannelEAS(false, _lastChannelBeforeEAS, _showing.getIdentity());
        _isGoingOnFTCevent = false;
        cancelEasTimer();
    }
    
    /**
     * Starts a fresh EAS timer for the alert duration and shows the message over the player.
     */
    private void startEASMessage() {
        Log.d(TAG, "startEASMessage");
        if (!_timerEAS.isCancelled()) {
            restartEASTimer();
        }
        int milliseconds = (int) _activatedEASevent.duration * 1000;
        startEasTimer(milliseconds);
        _chromeView.showEASMessage(_activatedEASevent.message);
    }

    /**
     * While a forced tune is running the timer keeps going, because its expiry still has to end
     * that forced tune.
     */
    private void stopEASMessage() {
        Log.d(TAG, "stopEASMessage");
        _chromeView.hideEASMessage();
        if ( !_isGoingOnFTCevent)
        {
            cancelEasTimer();
        }
    }

    /**
     * Swaps the pending alert in: a running timer is replaced unless a forced tune is on, and the
     * old active alert is ended according to its type. The new one is started as a message or
     * forced tune, and timed when its duration is non-zero.
     */
    private void updateEAS() {
        if (!_timerEAS.isCancelled() && !_isGoingOnFTCevent) {
            restartEASTimer();
        }
        if (_newEASAlert != null) {
            if (_activatedEASevent != null) {
                if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE.getStatus()) {
                    stopEASMessage();
                } else if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE.getStatus()) {
                    stopEASForceTune();
                }
            }
            _activatedEASevent = _newEASAlert;
            _newEASAlert = null;
            if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE.getStatus()) {
                startEASMessage();
            } else if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE.getStatus()) {
                startEASForceTune();
            }
            if( _activatedEASevent.duration  != 0) {
                int milliseconds = (int) _activatedEASevent.duration * 1000;
                startEasTimer(milliseconds);
            }
        }
    }

    /**
     * Timer expiry ends the active alert the same way a matching stop event would, then clears it.
     */
    private void completeEASTimer() {
        if (_activatedEASevent != null ) {
            cancelEasTimer();
            if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE.getStatus()) {
                stopEASMessage();
            } else if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE.getStatus()) {
                stopEASForceTune();
            }
            _activatedEASevent = null;
        }
    }

    /**
     * Same routing as the EAS cases in onControlStatus, keyed here by the raw status code.
     */
    @Override
    public void onEASeventHappened(int status, Bundle extras) {
        if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE.getStatus() == status) {
            streamEASEventStartDidOccur(extras);
        } else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE_STOP.getStatus() == status) {
            streamEASEventStopDidOccur(extras);
        } else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE.getStatus() == status) {
            streamEASEventStartDidOccur(extras);
        } else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE_STOP.getStatus() == status) {
            streamEASEventStopDidOccur(extras);
        }
    }

    /**
     * Does nothing while paused. Otherwise it shows the spinner and cover overlay, disables
     * play/pause, and optionally hides the chrome. When disableScrubber is true it freezes and
     * zeroes the scrubber; when false it clears any earlier freeze.
     */
    private void operationInProgress(boolean disappearComponents, boolean resetPosition, boolean disableScrubber) {
        if (!_isPaused) {
            _spinner.setVisibility(View.VISIBLE);
            if (disappearComponents) {
                disappearComponents();
            }
            _chromeView.disablePausePlay();
            _hidePlayerLayout.setVisibility(View.VISIBLE);
            _disableScrubberUpdate = disableScrubber;
            if (disableScrubber) {
                _chromeView.setProgressPosition(0, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Undoes operationInProgress and re-enables every chrome control.
     */
    private void operationComplete() {
        _spinner.setVisibility(View.GONE);
        _chromeView.enableAllControls(true);
        _hidePlayerLayout.setVisibility(View.GONE);
        _disableScrubberUpdate = false;
    }
    /**
     * The first argument, when present and non-null, marks the report as a failure. Example:
     * ("timeout") reports STREAM_FAILURE, while () or (null) report STREAM_SUCCESS.
     */
    public void sendLinearDataToServer(String... error) {
        String drmType = _streamingService != null ? _streamingService.getDrmType() : "";

        IStreamingService.LinearDataResponseCode responseCode =
                error != null && error.length > 0 && error[0] != null ? IStreamingService.LinearDataResponseCode.STREAM_FAILURE
                : IStreamingService.LinearDataResponseCode.STREAM_SUCCESS;

        GregorianCalendar endTime = new GregorianCalendar();

        HelperLinearData.trackActivityForLinear(
                _startTime, endTime, _showing.getStation().getTmsidString(),responseCode, getPlatform(), drmType, getStreamType());
    }

    private String getPlatform() {
        if (MoxiDefaults.defaults().isPhone()) {
            return PLATFORM_ANDROID_PHONE;
        } else {
            return PLATFORM_ANDROID_TABLET;
        }
    }

    private String getStreamType() {
        return _live ? STREAM_TYPE_LIVE : STREAM_TYPE_RECORDING;
    }

    /**
     * Stores the showing and asks the manager for a suitable service. If its library type differs
     * from the current one, the old service is stopped, detached and its view destroyed, then the
     * new one creates its view in _playerView and attaches. Before any service exists it is just
     * assigned. The swap needs _inflater and _playerView from onCreateView.
     */
    private void setShowing(IShowingBase showing) {
        _showing = showing;
      if (_streamingService != null) {
            IStreamingService streamingService = StreamingServiceManager.getInstance()
                    .serviceForShowing(_showing);
            if (streamingService.getLibraryType() != _streamingService.getLibraryType()) {
                _streamingService.stopStreaming();
                _streamingService.detach(this);
                _streamingService.destroyView();

                _streamingService = streamingService;
                _streamingService.createView(_inflater, _playerView);
                _streamingService.attach(this);
            }
      }else {
          _streamingService = StreamingServiceManager.getInstance().serviceForShowing(_showing);
      }
        if (_chromeView != null) {
            configureBottomControlsView();
        }
    }

    /**
     * Checks in order, and the first failure raises its alert and returns false: subscription,
     * entitlement, licence, platform, streaming service, location and, where the service needs it,
     * device entitlement. An unreachable network gets the retry alert; otherwise the location
     * alert depends on the geo restriction.
     */
    public boolean validateShowingStreamability(IShowingBase showing) {
        if (showing.isSubscribable() && !showing.isSubscribed()) {
            MoxiSharedPreferences.displayAlert(
                    "alert_not_streamable_not_subscribed", alertCancelListener);
            return false;
        }

        if (!showing.isEntitled()) {
            MoxiSharedPreferences.displayAlert(
                    "alert_not_streamable", alertCancelListener);
            return false;
        }

        if (!showing.isLicensed()) {
            MoxiSharedPreferences.displayAlert(
                    "alert_not_streamable_not_licensed", alertCancelListener);
            return false;
        }

        if (!showing.isPlatformSupported()) {
            String platform = getResources().getString(R.string.android_tablet);

            if (MoxiDefaults.defaults().isPhone()) {
                platform = getResources().getString(R.string.android_phone);
            }

            MoxiSharedPreferences.displayAlert(
                    "alert_not_streamable_unsupported_platform", alertCancelListener, platform);
            return false;
        }

        if (!showing.hasStreamingService()) {
            MoxiSharedPreferences.displayAlert(
                    "alert_not_streamable", alertCancelListener);
            return false;
        }

        if (!showing.isLocationValid()) {
            Reachability reachability = Reachability.getInstance();

            if (!reachability.isReachable()) {
                MoxiSharedPreferences.displayAlert(
                        "alert_stream_not_connected", alertRetryListener);
                return false;
            }
            IStreamable.EStreamableGeoRestrictions geoRestrictions =
                    IStreamable.EStreamableGeoRestrictions.values()[showing.getGeoRestrictions()];
            switch (geoRestrictions) {
                case STREAMABLE_IN_HOME_OR_ON_NETWORK:
                    MoxiSharedPreferences.displayAlert(
                            "alert_not_streamable_out_of_home", alertCancelListener);
                    break;

                case STREAMABLE_IN_COUNTRY:
                    MoxiSharedPreferences.displayAlert(
                            "alert_not_streamable_out_of_country", alertCancelListener);
                    break;

                default:
                    MoxiSharedPreferences.displayAlert(
                            "alert_not_streamable", alertCancelListener);
                    break;
            }
            return false;
        }

        boolean deviceOK = true;

        // Device entitlement is checked only when the service requires it and an account is
        // active.
        if (showing.getStreamingService().isEntitlementRequired()) {
            IMoxiAccount account = MoxiAccount.activeAccount();
            if (account != null && !account.getCurrentStreamingDevice().isEntitled()) {
                MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_device_not_entitled_user_cannot_manage_devices",
                        alertCancelListener);
                deviceOK = false;
            }
        }
        return deviceOK;
    }

    /**
     * Flips each flag that differs from the overlay's choice and saves them, then recolours the
     * gear and filters the mini guide again.
     */
    @Override
    public void onShowOptionsFilter(FilterOptionsOverlay.ShowOptionsFilter showOptionsFilter) {
        if ( showOptionsFilter.get_isHDOnly() != _showOnlyHD) {
            _showOnlyHD = !_showOnlyHD;
            setSavedValueOfFilterMiniguide();
        }
        
        if ( showOptionsFilter.get_isStreamingOnly() != _showOnlyStreaming) {
            _showOnlyStreaming = !_showOnlyStreaming;
            setSavedValueOfFilterMiniguide();
        }
        
        if ( showOptionsFilter.get_isFavoritesOnly() != _showOnlyFavs) {
            _showOnlyFavs = !_showOnlyFavs;
            setSavedValueOfFilterMiniguide();
        }

        _chromeView.updateColorOptionGear(isFilterApplied());

        applyFilterMiniGuide();
    }

    private boolean isFilterApplied() {
        return (_showOnlyFavs || _showOnlyHD || _showOnlyStreaming);
    }

    /**
     * Transient focus losses are only logged. A permanent loss gives focus up, stops streaming and
     * finishes the player.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange){
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG,  "Audio focus gain");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG,  "Audio focus loss (transient)");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG,  "Audio focus loss (transient duck)");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG,  "Audio focus loss (permanent)");
                if (_audioService != null) {
                    _audioService.abandonFocus();
                }
                stopStreaming();
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /**
     * Called by the seek thread, whose thread id is logged. A forward delta seeks without
     * clamping; a backward one is clamped at 0, for example offset 10000 with delta -15000 seeks
     * to 0. A non-zero move shows the spinner on the UI thread and lets position updates through
     * again; a zero delta leaves that to onSeekStopped.
     */
    @Override
    public void onSeekChanged(int seekDelta) {
        if (LogManager.isDebug())
        {
            Log.d(TAG,"onSeekChanged=" + seekDelta
                    + " elapsedPosition=" + _chromeView.getElapsedTime()
                    + " (" + TimeExtensions.getTime(_chromeView.getElapsedTime()) + ")"
                    + " scrubberPosition="+ _chromeView.getScrubberPosition()
                    + " (" + TimeExtensions.getTime(_chromeView.getScrubberPosition()) + ")"
                    + " thread=" + Thread.currentThread().getId());
        }

        if (_streamingService != null) {
            long newOffset = 	_streamingService.getCurrentOffset() + seekDelta;
            if (seekDelta > 0){
                _streamingService.seekToOffset(newOffset);
            }else if (seekDelta < 0) {
                if (newOffset < 0) {
                    newOffset = 0;
                }
                _streamingService.seekToOffset(newOffset);
            }
            if (seekDelta != 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        operationInProgress(false, false, false);
                        _chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
                    }
                });
                _ignorePositionUpdate = false;
            }
        }
    }

    /**
     * The seek thread has finished, so service position updates move the scrubber again.
     */
    @Override
    public void onSeekStopped() {
        if (LogManager.isDebug()) {
            Log.d(TAG,"onSeekStopped thread=" + Thread.currentThread().getId());
        }
        _ignorePositionUpdate = false;
    }

    /**
     * The filter also listens for the platform connectivity action, but onReceive acts only on
     * on_network_change. The geo restrictions are checked again, and an invalid location ends the
     * player only when it is playing.
     */
    public class OnNetworkChangeReceiver extends BroadcastReceiver {
        public IntentFilter getFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("on_network_change");
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: " + intent.getAction());
            if (intent.getAction().equals("on_network_change")) {
                Log.d(TAG, "Network Change: Validate geoRestrictions");
                if (_streamingService != null) {
                    if (!_streamingService.validateGeoRestrictions()) {
                        Log.d(TAG, "Network Change: geoRestrictions invalid");
                        if (_streamingService.isPlaying()) {
                            Log.d(TAG, "Network Change: stop streaming");
                            stopStreaming();
                            getActivity().finish();
                        }
                    } else {
                        Log.d(TAG, "Network Change: geoRestrictions still valid");
                    }
                }
            }
        }
    }
}
