/*
 * Shows the details overlay for one guide showing, DVR recording or VOD asset, and turns its
 * buttons into record, watch, purchase, delete and cancel actions. A static factory stores one
 * kind of id in the fragment arguments. onCreate resolves that id to a showing, and onCreateView
 * finds the views and calls setShowing, which fills the labels, badges, cast and crew and then
 * calls configure to pick the DVR or the VOD button set. Clicks reach onClick and pass through
 * PIN, entitlement, location and cellular checks before the player activity opens or a watch
 * command goes to a Moxi. Broadcasts, DVR and message callbacks, and a close check posted from
 * onResume, either re-run the configuration or close the overlay when parental controls lock the
 * showing.
 */
package com.brivivik.whs.views.overlays;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.PlayerActivity;
import com.brivivik.whs.app.SettingsActivity;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxi.MoxiTimeFormat;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.commands.WatchCommand;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRRecording;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording.DVRShowingStatus;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.dvr.remote.IDVRAction;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.img.ImageCache.ImageType;
import com.brivivik.whs.model.guide.protocols.ICastCrewBase;
import com.brivivik.whs.model.guide.protocols.ICastCrewBase.ICastCrewMemberBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase.EProgrammingType;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.guide.protocols.IStreamable.EStreamableGeoRestrictions;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.IVODService;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODShowing;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.FlowLayoutAdapter;
import com.brivivik.whs.util.GuideLabels;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.network.UpnpDiscoveryManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.parentalcontrols.ParentalControls.EPCLockType;
import com.brivivik.whs.util.parentalcontrols.ParentalControls.EPCStatus;
import com.brivivik.whs.util.recommendations.MoreLikeThisRequest;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.adapters.EpisodeListAdapter;
import com.brivivik.whs.views.overlays.adapters.MoreLikeThisListAdapter;
import com.brivivik.whs.views.player.AsyncTimer;
import com.brivivik.whs.views.utils.HorizontalListView;
import com.brivivik.whs.views.utils.MoxiPickerDialog;
import com.brivivik.whs.views.utils.OnMoxiSetListener;
import com.brivivik.whs.views.utils.RecordingOptionsParcel;
import com.brivivik.whs.widgets.DropDownButton;
import com.brivivik.whs.widgets.ProgramImage;
import com.brivivik.whs.widgets.VODImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for all of its own buttons and tabs, as the Moxi picker callback for
 * device selection, and as the fragment event listener that child views use to add or remove
 * overlays.
 */
@SuppressWarnings("unused")
public class ShowingDetailsOverlay extends DetailsOverlay implements View.OnClickListener, IDetailsOverlay,
		ITrackableView, OnMoxiSetListener, BaseFragment.OnFragmentEventListener {

	private static final String TAG = ShowingDetailsOverlay.class.getSimpleName();
	public static final String USAGE_TRACKING_TEXT_GENERAL = "showing.overlay";
	/**
	 * Bundle keys. Each factory sets exactly one id key, and onCreate checks them in the order
	 * SHOWING_ID, RECORDING_ID, ASSET_ID. The first key it finds decides where the showing is
	 * looked up.
	 */
	private static final String SHOWING_ID = "showing_id";
	private static final String RECORDING_ID = "recording_id";
	private static final String SHOW_CAST_CREW = "show_cast_crew";
	private static final String ASSET_ID = "asset_id";

	/**
	 * Bit flags OR-ed together in configureFromDVR. The RECORD_SHOW bit shows the record-once
	 * button and the RECORD_SERIES bit shows the record-series button, so a value of 0x03 shows
	 * both.
	 */
	private static final int SHOWINGOVERLAY_RECORD_NONE = 0x00;
	private static final int SHOWINGOVERLAY_RECORD_SHOW = 0x01;
	private static final int SHOWINGOVERLAY_RECORD_SERIES = 0x02;

	/**
	 * Divisor that turns a millisecond span into whole minutes. For example, a 30-minute airing
	 * spans 1,800,000 ms, and 1,800,000 / 60000 = 30.
	 */
	private static final int MILLIS_TO_MINUTES = 60000;

	/**
	 * Saved-state key for the view id of the checked tab radio button. onCreateView reads it back
	 * and clicks that button, so the same pane reopens after recreation.
	 */
	private static final String SELECTED_TAB_BUTTON_ID = "SELECTED_TAB_BUTTON_ID";

	// Current instance, cleared when its view is destroyed.
	private static ShowingDetailsOverlay _currentShowingInstance;

	/**
	 * Tab radio buttons and their panes. onClick and handleMoreAiringsButton always make exactly
	 * one of the four panes visible and hide the other three.
	 */
	private RadioGroup _tabsButtons;
	private RadioButton _detailsButton;
	private RadioButton _castAndCrewButton;
	private RadioButton _socialButton;
	private RadioButton _moreAiringsButton;

	private LinearLayout _detailsTab;
	private LinearLayout _castAndCrewTab;
	private LinearLayout _socialTab;
	private FrameLayout _moreAiringsTab;
	/**
	 * Created lazily the first time the More Airings tab opens. DVR, logo and parental-control
	 * updates are forwarded to it, and onDestroy tears it down.
	 */
	private SeriesAiringsView _seriesAiringsView;

	private ImageView _starsImageView;
	private LinearLayout _castParentView;
	private LinearLayout _crewParentView;
	private TextView _castCrewMissingView;
	private TextView _airDateView;
	private TextView _airDateTime;
	private TextView _originalAirDateView;
	private TextView _genreView;
	private TextView _showingLength;
	private TextView _showingAudioTextView;
	private TextView _descriptionView;
	/**
	 * These info badges are inflated in onCreateView rather than found in the layout. setShowing
	 * then adds all six to _infoButtonParentView and sets their visibility.
	 */
	private TextView _liveButton;
	private TextView _newButton;
	private TextView _repeatButton;
	private TextView _hdButton;
	private TextView _mpaaButton;
	private TextView _tvRatingButton;
	private ImageView ivSubscribedKey;

	/**
	 * Wraps the info badges across lines. It is rebuilt on each setShowing, and a configuration
	 * change queues a new layout pass so the badges re-wrap to the new width.
	 */
	private FlowLayoutAdapter _infoButtonFlowAdapter;
	private LinearLayout _infoButtonParentView;

	/**
	 * Looked up only when the showing is a VOD asset, so it stays null for guide showings and
	 * recordings and the rental-expiry annotation is skipped for them.
	 */
	private TextView _tvExpirationDateAnnotation;

	private TextView _episodeTitleView;
	private TextView _episodeNumberView;
	private TextView _seasonNumberView;
	private Button _seeAllTimesButton;
	private Button _optionsButton;
	private Button _cancelButton;
	private Button _deleteButton;
	private Button _watchButton;
	private DropDownButton _watchDropDownButton;
	private Button _playPreviewButton;
	private Button _seriesRecordingButton;
	private Button _recordShowButton;
	private Button _recordSeriesButton;
	private Button _purchaseButton;
	private LinearLayout _castContentView;
	private LinearLayout _crewContentView;

	private View _noSignalParentView;
	private View _offNetParentView;

	private LinearLayout _asset;

	ArrayList<ICastCrewMemberBase> _castMembers;
	ArrayList<ICastCrewMemberBase> _crewMembers;

	/**
	 * _showing is the item on display. configureFromDVR refreshes _recording, _seriesRecording and
	 * _status from DVRManager each time it runs, and setShowing clears the two recordings before
	 * that happens.
	 */
	private IDVRManager _dvr;
	private IShowingBase _showing;
	/**
	 * The streamable item that a watch, resume or preview handler picks. watchOnPlayerWithChecks
	 * validates it, and openPlayer sends its identity to the player.
	 */
	private IShowingBase _playerShowing;
	private IDVRShowRecording _recording;
	private IDVRSeriesRecording _seriesRecording;
	private IDVRRecording.DVRShowingStatus _status;
	private IMoxiSharedPreferences _prefs;
	private View _actionButtonsParentView;
	private View _castCrewParentView;
	// setup the moreLikeThis UI
	private View _moreLikeThisLayout;
	private HorizontalListView _moreLikeThisList;
	private MoreLikeThisRequest _moreLikeThisRequest;

	/**
	 * Read from the arguments. On a phone it shows the cast and crew pane in place of the action
	 * buttons and hides the watch and see-all-times buttons.
	 */
	private boolean _showCastCrew = false;
	/**
	 * Set after a VOD purchase starts. heedVodAssetUpdate clears it and starts playback once the
	 * update broadcast reports the asset as rented.
	 */
	private boolean _pendingWatch = false;
	/**
	 * Set by configureFromDVR when the showing is on air now or will be within five minutes.
	 */
	private boolean _isLive = false;

	// identity for tracking
	private String _trackerIdentity = USAGE_TRACKING_TEXT_GENERAL;

	/**
	 * Delay in milliseconds passed to the upcoming-episodes timer when onActivityCreated starts
	 * it.
	 */
	private static final int SLEEP_TIMER_UPCOMING_EPISODES = 1000;
	private AsyncTimer _timerUpcomingEpisodes;
	private List<IShowing> _upcomingEpisodesList;
	private EpisodeListAdapter _adapter;
	private View _upcomingEpisodes;
	private String _descriptionString;
	/**
	 * True when the options overlay edits the options of an existing recording
	 * (handleOptionButton) and false for a new recording (record). saveOptions uses it to choose
	 * between an update and a new record call.
	 */
	private boolean _editExistingOptions;

	private IStreamingService _streamingService;

	// for streaming
	private String _streamingStatusMessageStr;
	private Button _streamingStatusMessageIcon;
	TextView _streamingStatusMessage;
	ArrayList<?> _actionDevices;

	private Runnable _watchButtonRunnable;

	/**
	 * Created and registered in onCreateView and unregistered and cleared in onDestroyView, so
	 * each view lifetime has its own receiver.
	 */
	private BroadcastReceiver _receiver;

	/**
	 * Number of extra 500 ms retries that closeRunnable makes while the fragment is not yet
	 * visible. With 2, the check is tried at 0, 500 and 1000 ms after onResume posts it, and then
	 * it gives up.
	 */
	protected static final int MAX_COUNT_RETRY = 2;

	/**
	 * Main-looper handler that runs closeRunnable. _shouldClose is set when parental controls lock
	 * the showing while the overlay is not resumed, and onCreate closes the overlay when it finds
	 * the flag set.
	 */
	private Handler _closeHandler;
	private int _waitCount = 0;
	private boolean _shouldClose = false;

	/**
	 * Every construction becomes the current instance. onDestroyView clears the static field only
	 * if it still points to this object, so destroying an older overlay never clears a newer one.
	 */
	public ShowingDetailsOverlay() {
		super();

		_currentShowingInstance = this;
	}

	/**
	 * Returns the most recently constructed overlay whose view has not been destroyed, or null.
	 */
	public static Fragment getCurrentShowingInstance() {
		return _currentShowingInstance;
	}

	/**
	 * The int id is stored as a string. onCreate parses it back with Integer.valueOf and fetches
	 * the showing details from GuideManager.
	 */
	public static ShowingDetailsOverlay newShowingInstance(int showingId) {
		return newInstance(String.valueOf(showingId), SHOWING_ID, false);
	}

	/**
	 * The recording id is kept as a string and resolved in onCreate through
	 * DVRManager.recordingForIdentity.
	 */
	public static ShowingDetailsOverlay newRecordingInstance(String recordingId) {
		return newInstance(recordingId, RECORDING_ID, false);
	}

	/**
	 * onCreate parses this id with Integer.valueOf before asking VODManager for the asset, so the
	 * id must be numeric.
	 */
	public static ShowingDetailsOverlay newAssetInstance(String assetId) {
		return newInstance(String.valueOf(assetId), ASSET_ID, false);
	}

	/**
	 * Every public factory passes false for showCastCrew, so the cast and crew mode is off unless
	 * the arguments are built another way.
	 */
	private static ShowingDetailsOverlay newInstance(String id, String idKey, boolean showCastCrew) {
		ShowingDetailsOverlay showingInstance = new ShowingDetailsOverlay();

		Bundle args = new Bundle();
		args.putString(idKey, id);
		args.putBoolean(SHOW_CAST_CREW, showCastCrew);
		showingInstance.setArguments(args);
		return showingInstance;
	}

	/**
	 * Closes at once if a parental-controls change arrived while the overlay was not resumed, then
	 * resolves the showing from the arguments. If no id key is present, _showing stays null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		if (_shouldClose) {
			closeOverlay();
		}

		_dvr = DVRManager.getInstance();
		_prefs = MoxiSharedPreferences.getInstance();
		// Status starts as None until configureFromDVR reads the real status from DVRManager.
		_status = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;

		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(SHOWING_ID)) {
				// Integer.valueOf throws NumberFormatException for a non-numeric id, so a showing
				// id must be a decimal string.
				int showingId = Integer.valueOf(args.getString(SHOWING_ID));
				_showing = GuideManager.getInstance().getShowingDetails(showingId);
			} else if (args.containsKey(RECORDING_ID)) {
				String recordingId = args.getString(RECORDING_ID);
				_showing = DVRManager.getInstance().recordingForIdentity(recordingId);
			} else if (args.containsKey(ASSET_ID)) {
				int assetId = Integer.valueOf(args.getString(ASSET_ID));
				_showing = VODManager.getInstance().getAssetForIdentity("" + assetId);
			}

			if (args.containsKey(SHOW_CAST_CREW)) {
				_showCastCrew = args.getBoolean(SHOW_CAST_CREW);
			}
		}
		// The timer body queries the guide for later episodes of the same series and hands the
		// result to the UI thread. It only builds the list when the fragment is still attached and
		// visible and at least one episode was found.
		_timerUpcomingEpisodes = new AsyncTimer() {

			@Override
			public void onTimerExpired() {
				// The query is keyed by major channel number, series id, season and episode
				// number, and the row limit comes from the upcoming_limit_results integer
				// resource.
				final Cursor c = GuideManager.getInstance().getUpcomingEpisodes(_showing.getStation().getMajorChannelNumber(), _showing.getProgram().getSeriesID(), _showing.getProgram().getSeasonNumber(),
						_showing.getProgram().getEpisodeNumber(), getResources().getInteger(R.integer.upcoming_limit_results));

				final List<IShowing> upcomingEpisodes = new ArrayList<IShowing>();
				// Standard cursor walk: moveToFirst, then bind each row into a new Showing and
				// step forward until isAfterLast. A null or empty cursor yields an empty list.
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						IShowing showing = new Showing();
						showing.bind(c);
						upcomingEpisodes.add(showing);
						c.moveToNext();
					}
				}
				// The cursor is closed whether or not it held rows.
				if (c != null) {
					c.close();
				}
				// After detach getActivity returns null, so the result is dropped instead of being
				// posted.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (isVisible() && upcomingEpisodes.size() > 0) {
								setupUpcomingEpisodes(upcomingEpisodes);
							}
						}
					});
				}
			}
		};
		// Bound to the main looper so the close checks posted from onResume run on the UI thread
		// and can touch views and fragments.
		_closeHandler = new Handler(Looper.getMainLooper());

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (_receiver != null) {
			BaseApplication.unregisterNotificationReceiver(_receiver);
			_receiver = null;
		}

		// Only clears the static field if no newer overlay has replaced it since this one was
		// constructed.
		if (_currentShowingInstance == this) {
			_currentShowingInstance = null;
		}
	}

	/**
	 * Order matters here. The receiver is registered and every view field is assigned before
	 * setShowing runs, because setShowing and configure write to these fields directly. The tab
	 * colors are applied last.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = super.onCreateView(inflater, container, savedInstanceState);
		registerReceiver();

		_activityView = view.findViewById(R.id.showing_activity_layout);
		_activityLabel = (TextView) _activityView.findViewById(R.id.showing_activity_label_tv);

		// find all the views by id
		_capsuleFlagImageView = (ImageView) view.findViewById(R.id.iv_showing_flag);
		_capsuleStatusImageView = (ImageView) view.findViewById(R.id.iv_showing_status);
		_recordingStatus = (RelativeLayout) view.findViewById(R.id.recording_status);
		_capsuleStationLogo = (ImageView) view.findViewById(R.id.iv_showing_channel);
		_capsuleStationNumber = (TextView) view.findViewById(R.id.tv_showing_ch_major);
		_capsuleStationLayout = (LinearLayout) view.findViewById(R.id.showing_ch_info);
		_capsuleTitle = (TextView) view.findViewById(R.id.fragment_title_tv);
		_airDateView = (TextView) view.findViewById(R.id.showing_airing_date);
		_airDateTime = (TextView) view.findViewById(R.id.showing_airing_time);

		_infoButtonParentView = (LinearLayout) view.findViewById(R.id.ll_info_buttons);

		// Badges are inflated against the parent with attachToRoot false, so they get the parent's
		// layout params but stay detached until setShowing adds them.
		_newButton = (TextView) getActivity().getLayoutInflater().inflate(R.layout.button_show_details_info_highlight, _infoButtonParentView, false);
		_newButton.setTextColor(BaseApplication.getBrandColor());

		// One GradientDrawable with a 2-pixel stroke in the brand color serves as the background
		// of both the new and the live badges.
		GradientDrawable gradientDrawable = (GradientDrawable) BaseApplication.getAppContext().getResources().getDrawable(R.drawable.overlay_new_button_bg);
		gradientDrawable.setStroke(2, BaseApplication.getBrandColor());

		_newButton.setBackground(gradientDrawable);
		_newButton.setText(getString(R.string.guide_new_title));

		_repeatButton = (TextView) getActivity().getLayoutInflater().inflate(R.layout.button_show_details_info, _infoButtonParentView, false);
		_repeatButton.setText(getString(R.string.guide_repeat_title));

		_hdButton = (TextView) getActivity().getLayoutInflater().inflate(R.layout.button_show_details_info, _infoButtonParentView, false);
		_hdButton.setText(getString(R.string.hd_filter_name));

		_liveButton = (TextView) getActivity().getLayoutInflater().inflate(R.layout.button_show_details_info_highlight, _infoButtonParentView, false);
		_liveButton.setTextColor(BaseApplication.getBrandColor());
		_liveButton.setBackground(gradientDrawable);
		_liveButton.setText(getString(R.string.guide_live_title));

		_mpaaButton = (TextView) getActivity().getLayoutInflater().inflate(R.layout.button_show_details_info, _infoButtonParentView, false);

		_tvRatingButton = (TextView) getActivity().getLayoutInflater().inflate(R.layout.button_show_details_info, _infoButtonParentView, false);

		_starsImageView = (ImageView) view.findViewById(R.id.showing_stars_rating);
		_originalAirDateView = (TextView) view.findViewById(R.id.showing_original_air_date);
		_genreView = (TextView) view.findViewById(R.id.showing_genre);
		_showingLength = (TextView) view.findViewById(R.id.showing_length);
		_showingAudioTextView = (TextView) view.findViewById(R.id.showing_audio);
		_descriptionView = (TextView) view.findViewById(R.id.tv_showing_description);
		_episodeTitleView = (TextView) view.findViewById(R.id.tv_showing_episode_title);
		_episodeTitleView.setTextColor(BaseApplication.getBrandColor());

		_episodeNumberView = (TextView) view.findViewById(R.id.showing_episode);
		_seasonNumberView = (TextView) view.findViewById(R.id.showing_season);

		_castParentView = (LinearLayout) view.findViewById(R.id.showing_cast);
		_crewParentView = (LinearLayout) view.findViewById(R.id.showing_crew);
		_castContentView = (LinearLayout) view.findViewById(R.id.ll_showing_cast);
		_crewContentView = (LinearLayout) view.findViewById(R.id.ll_showing_crew);
		_castCrewMissingView = (TextView) view.findViewById(R.id.showing_cast_crew_placeholder);
		_deleteButton = (Button) view.findViewById(R.id.btn_showing_delete);
		_deleteButton.setOnClickListener(this);
		_cancelButton = (Button) view.findViewById(R.id.btn_showing_cancel);
		_cancelButton.setOnClickListener(this);
		_seeAllTimesButton = (Button) view.findViewById(R.id.btn_showing_all_times);
		_seeAllTimesButton.setOnClickListener(this);
		
		_optionsButton = (Button) view.findViewById(R.id.btn_showing_options);
		_optionsButton.setOnClickListener(this);
		
		_playPreviewButton = (Button) view.findViewById(R.id.btn_watch_preview);
		_playPreviewButton.setOnClickListener(this);

		_programImageButton = (ImageView) view.findViewById(R.id.vodi_asset);
		_watchButton = (Button) view.findViewById(R.id.btn_showing_watch);
		_watchButton.setTextColor(BaseApplication.getBrandColor());
		_watchButton.setOnClickListener(this);

		_watchDropDownButton = (DropDownButton) view.findViewById(R.id.btn_showing_media_player);

		_seriesRecordingButton = (Button) view.findViewById(R.id.btn_show_series_record);
		_seriesRecordingButton.setOnClickListener(this);
		_recordShowButton = (Button) view.findViewById(R.id.btn_showing_record);
		_recordShowButton.setOnClickListener(this);
		
		_recordSeriesButton = (Button) view.findViewById(R.id.btn_series_record);
		_recordSeriesButton.setOnClickListener(this);
		_purchaseButton = (Button) view.findViewById(R.id.btn_ppv_purchase);
		_purchaseButton.setTextColor(BaseApplication.getBrandColor());
		_purchaseButton.setOnClickListener(this);
		_actionButtonsParentView = view.findViewById(R.id.showing_actions);
		_castCrewParentView = view.findViewById(R.id.showing_cast_and_crew);

		_noSignalParentView = view.findViewById(R.id.layout_stream_no_signal);
		_offNetParentView = view.findViewById(R.id.layout_stream_off_net);

		_asset = (LinearLayout) view.findViewById(R.id.assets);

		_upcomingEpisodes = view.findViewById(R.id.upcoming_episodes);
		if (_upcomingEpisodes != null) {
			_upcomingEpisodes.setVisibility(View.GONE);
		}

		_moreLikeThisLayout = view.findViewById(R.id.more_like_this_layout);
		if (_moreLikeThisLayout != null) {
			_moreLikeThisLayout.setVisibility(View.GONE);
		}
		_moreLikeThisList = (HorizontalListView) view.findViewById(R.id.more_like_this_hlv);

		_tabsButtons = (RadioGroup) view.findViewById(R.id.showing_overlay_tabs);

		// On phones the tab radio buttons are centered horizontally.
		if (MoxiDefaults.defaults().isPhone()) {
			_tabsButtons.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		_detailsButton = (RadioButton) view.findViewById(R.id.btn_overlay_detail_tab);
		if (_detailsButton != null) {
			_detailsButton.setOnClickListener(this);
		}

		_castAndCrewButton = (RadioButton) view.findViewById(R.id.btn_overlay_cast_and_crew_tab);
		if (_castAndCrewButton != null) {
			_castAndCrewButton.setOnClickListener(this);
		}

		_socialButton = (RadioButton) view.findViewById(R.id.btn_overlay_social_tab);
		if (_socialButton != null) {
			_socialButton.setOnClickListener(this);
		}

		_moreAiringsButton = (RadioButton) view.findViewById(R.id.btn_overlay_more_airings_tab);
		if (_moreAiringsButton != null) {
			_moreAiringsButton.setOnClickListener(this);
		}

		_detailsTab = (LinearLayout) view.findViewById(R.id.showing_details_tab);
		_castAndCrewTab = (LinearLayout) view.findViewById(R.id.showing_cast_and_crew_tab);
		_moreAiringsTab = (FrameLayout) view.findViewById(R.id.showing_more_airings);
		_socialTab = (LinearLayout) view.findViewById(R.id.showing_social_tab);

		// The social tab button is made visible only when the mobile_social_supported preference
		// is true.
		if (MoxiSharedPreferences.getInstance().getBoolean("mobile_social_supported", false)) {
			_socialButton.setVisibility(View.VISIBLE);
		}

		_programImage = (ProgramImage) view.findViewById(R.id.ProgramImage);

		// Restores the tab that was checked before recreation. performClick runs onClick, which
		// switches the panes. If no tab was checked, the saved id is -1, findViewById returns null
		// and nothing is clicked.
		if (savedInstanceState != null) {
			int buttonId = savedInstanceState.getInt(SELECTED_TAB_BUTTON_ID);
			RadioButton activeButton = (RadioButton) view.findViewById(buttonId);
			if (activeButton != null) {
				activeButton.performClick();
			}
		}

		// On phones the overlay shows either the action buttons or the cast and crew pane, and
		// installs a custom action bar whose back label pops this overlay off the back stack.
		if (MoxiDefaults.defaults().isPhone()) {
			_actionButtonsParentView.setVisibility(_showCastCrew ? View.GONE : View.VISIBLE);
			_castCrewParentView.setVisibility(_showCastCrew ? View.VISIBLE : View.GONE);

			// Set up custom action bar.
			View actionView = LayoutInflater.from(getActivity()).inflate(
					R.layout.custom_action_bar_layout, null);
			((TextView) actionView.findViewById(R.id.overlay_back))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							popBackStack(true);
						}
					});
			((TextView) actionView.findViewById(R.id.overlay_title))
					.setText("");
			getActivity().getActionBar().setCustomView(actionView);
			getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		}

		// Without the mobile_mp_supported preference the watch button's drop-down arrow is hidden,
		// so only the main watch action is offered.
		if (!MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
			_watchDropDownButton.setDropDownHidden(true);
		}

		ivSubscribedKey = (ImageView) view.findViewById(R.id.iv_subscribed_key);

		// VOD assets have no airings, date or time rows, so those are hidden. The expiry
		// annotation view is looked up only here.
		if (_showing instanceof IVODAsset) {
			_moreAiringsButton.setVisibility(View.GONE);
			LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.showing_date);
			LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.showing_time);
			if (dateLayout != null) {
				dateLayout.setVisibility(View.GONE);
			}
			if (timeLayout != null) {
				timeLayout.setVisibility(View.GONE);
			}
			_tvExpirationDateAnnotation = (TextView) view.findViewById(R.id.tv_expirationDateAnnotation);
		}

		setShowing(_showing);
		setBrandColorTabButtons();

		return view;
	}

	/**
	 * Recolors the tab background. The button background is cast to StateListDrawable, its
	 * children are read from the constant state, and children 0 and 1 are cast to
	 * GradientDrawable. Both are filled with the brand color, so the layout must supply a state
	 * list with at least two gradient children.
	 */
	private void setBrandColorTabButtons() {
		Drawable dr = _detailsButton.getBackground();
		StateListDrawable stateDrawable = (StateListDrawable) dr;

		@SuppressWarnings("deprecation")
		DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) stateDrawable.getConstantState();
		Drawable[] children = dcs.getChildren();
		GradientDrawable checked = (GradientDrawable) children[0];
		GradientDrawable deselected = (GradientDrawable) children[1];

		checked.setColor(BaseApplication.getBrandColor());
		deselected.setColor(BaseApplication.getBrandColor());

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// getCheckedRadioButtonId returns -1 when no tab is checked, and onCreateView then finds
		// no view to click.
		if (_tabsButtons != null) {
			outState.putInt(SELECTED_TAB_BUTTON_ID, _tabsButtons.getCheckedRadioButtonId());
		}

	}

	/**
	 * Starts the upcoming-episodes timer only for episodes that have both an episode number and a
	 * series id, because the query in the timer needs both. _showing must be non-null by this
	 * point.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (_showing.getProgram().isEpisode()) {
			if (_showing.getProgram().getEpisodeNumber() != null && _showing.getProgram().getSeriesID() != null) {
				_timerUpcomingEpisodes.start(SLEEP_TIMER_UPCOMING_EPISODES);
			}

		}
	}

	/**
	 * Listens for three app notifications. A time format change re-renders the air date and time
	 * the same way setShowing does, and the VOD asset and recommendation updates go to their
	 * handlers.
	 */
	private void registerReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("time_format_changed");
		filter.addAction("vod_asset_update");
		filter.addAction("more_like_this_updated");

		_receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "ShowingDetailsOverlay recieved " + intent.getAction());
				String action = intent.getAction();
				// The time is formatted only when the end date exists, but the formatting also
				// uses the start date, so a showing on this path needs both dates.
				if (action.equals("time_format_changed")) {
					String airDate = _showing.getStartDate() != null ? DateExtensions.formatDate(_showing.getStartDate(), MoxiTimeFormat.MoxiTimeFormatDate)
							: "";
					String airTime = _showing.getEndDate() != null ? DateExtensions.formatStartTime(getActivity(), _showing.getStartDate(), _showing.getEndDate())
							: "";
					_airDateView.setText(airDate);
					_airDateTime.setText(airTime);
				} else if (action.equals("vod_asset_update")) {
					heedVodAssetUpdate(intent);
				} else if (action.equals("more_like_this_updated")) {
					heedMoreLikeThisUpdated(intent);
				}
			}
		};

		BaseApplication.registerNotificationReceiver(_receiver, filter);
	}

	/**
	 * The series airings view is torn down before the superclass runs, and the upcoming-episodes
	 * timer is cancelled afterwards so it cannot deliver results to a dead fragment.
	 */
	@Override
	public void onDestroy() {
		if (_seriesAiringsView != null) {
			_seriesAiringsView.destroyView();
		}

		super.onDestroy();
		cancelTimerUpcomingEpisodes();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public IShowingBase getShowing() {
		return _showing;
	}

	@Override
	public IDVRRecording getRecording() {
		return _recording;
	}

	/**
	 * Only show recordings are kept. Any other IDVRRecording passed in leaves _recording
	 * unchanged.
	 */
	@Override
	public void setRecording(IDVRRecording recording) {
		if (recording instanceof IDVRShowRecording)
			_recording = (IDVRShowRecording) recording;
	}

	/**
	 * Picks the pending DVR action from _recording's own DVR when a recording is known, otherwise
	 * from the active Moxi's DVR for _showing. It falls back to DVR_ACTION_NONE when neither
	 * applies, and activityTextForAction turns the action into display text.
	 */
	@Override
	public String activityTextForRecording(IDVRRecording recording) {
		IDVRAction.EDVRAction action = IDVRAction.EDVRAction.DVR_ACTION_NONE;
		if (_recording != null) {
			action = _recording.getDvr().actionForShowing(_recording);
		} else if (_showing != null && Moxi.activeMoxi() != null) {
			action = Moxi.activeMoxi().getDvr().actionForShowing(_showing);
		}

		return activityTextForAction(action);
	}

	/**
	 * Compares actions by their display text. It returns true when the text for the given action
	 * matches the text of any action currently queued for this recording or showing; actions with
	 * empty text are ignored. For example, if a show is already being scheduled, calling it with
	 * SCHEDULING_SHOW returns true and the record handler does nothing.
	 */
	private boolean activityPending(IDVRAction.EDVRAction action) {
		List<IDVRAction.EDVRAction> actions = null;
		List<String> activityList = new ArrayList<String>();

		String currentActivity = activityTextForAction(action);

		if (_recording != null)
			actions = _recording.getDvr().actionsForShowing(_recording);
		else if (_showing != null)
			actions = _dvr.actionsForShowing(_showing);

		if (actions.size() > 0) {
			for (IDVRAction.EDVRAction a : actions) {
				String activity = activityTextForAction(a);
				if (TextUtils.isEmpty(activity) == false) {
					activityList.add(activity);
				}
			}
		}

		return activityList.contains(currentActivity);
	}

	/**
	 * The superclass returns true when an activity label is shown. The manage buttons are then
	 * hidden so the user cannot act on a recording while its action is still pending.
	 */
	@Override
	public boolean setActivity(String activity) {
		boolean result = super.setActivity(activity);

		// only hide manage buttons if at least one pending action
		if (result == true) {
			showHideManageButtons(false);
		}

		return result;
	}

	/**
	 * Ignores updates for other assets. For this asset it re-renders the activity and buttons. If
	 * a purchase set _pendingWatch and the asset now reports itself rented, the flag is cleared
	 * before playback starts so that a later update cannot start a second playback.
	 */
	private void heedVodAssetUpdate(Intent intent) {
		String assetId = intent.getStringExtra("vod_asset_id");

		Log.i(TAG, "heedVodAssetUpdate " + assetId);
		if (assetId.equals(_showing.getIdentity())) {
			if (_showing instanceof VODAsset) {
				configureActivity();
				configure();

				VODAsset asset = (VODAsset) _showing;
				// The movie showing becomes the player target and still goes through every
				// streaming check before the player opens.
				if (_pendingWatch && asset.isRented()) {
					_pendingWatch = false;
					_playerShowing = asset.getMovieShowing();
					watchOnPlayerWithChecks();
				}
			}
		}
	}

	/**
	 * Public entry that renders a showing into the already-found views. Both recordings are
	 * cleared here and recomputed by configure. A null showing leaves every view as it was.
	 */
	public void setShowing(IShowingBase showing) {
		_showing = showing;
		_recording = null;
		_seriesRecording = null;
		boolean isVod = showing instanceof IVODAsset;

		// nothing to configure without a showing
		if (_showing != null) {
			IProgramBase program = _showing.getProgram();

			if (isVod) {
				_capsuleStationLayout.setVisibility(View.GONE);
			} else {
				configureStation();
			}

			configureProgramTitle();
			setupMoreLikeThis();
			String airDate = _showing.getStartDate() != null ? DateExtensions.formatDate(_showing.getStartDate(), MoxiTimeFormat.MoxiTimeFormatDate) : "";
			String airTime = _showing.getEndDate() != null ? DateExtensions.formatStartTime(getActivity(), _showing.getStartDate(), _showing.getEndDate()) : "";
			_airDateView.setText(airDate);
			_airDateTime.setText(airTime);

			if (_originalAirDateView != null) {
				// show original air date if it is not a movie and has no MPAA
				// rating, otherwise the release year
				_originalAirDateView.setVisibility(View.INVISIBLE);
				// Non-movies without an MPAA rating show their original air date, labelled as an
				// original air date for episodes and as a debut date otherwise. Movies and
				// MPAA-rated programs show their release year, and only when it is non-zero.
				if (program.getType() != EProgrammingType.PROGRAMMINGTYPE_MOVIE && program.getMpaaRating() == 0) {
					if (program.getOriginalAirDate() != null && program.getOriginalAirDate().getTimeInMillis() != 0) {
						// shift the original air date by the local time zone
						// offset
						Calendar c = new GregorianCalendar();
						// The calendar is shifted by minus the local zone offset at that instant;
						// an offset of −5 h (−18,000,000 ms) moves it five hours later. The
						// shifted calendar feeds only the isToday test, and the displayed date is
						// formatted with the GMT formatter from the unshifted time.
						int localOffset = c.getTimeZone().getOffset(program.getOriginalAirDate().getTimeInMillis());
						c.setTimeInMillis(program.getOriginalAirDate().getTimeInMillis() - localOffset);

						String airDate2 = DateExtensions.isToday(c) ? getString(R.string.today) : DateExtensions
								.getGMTFormatter(MoxiTimeFormat.MoxiTimeFormatDate).format(program.getOriginalAirDate().getTime());

						if (program.getType() == EProgrammingType.PROGRAMMINGTYPE_EPISODE) {
							colorizeTextTextView(_originalAirDateView, R.string.original_air_date_label, airDate2);
						} else {
							colorizeTextTextView(_originalAirDateView, R.string.debut_date_label, airDate2);
						}

						_originalAirDateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (program.getReleaseYear() != 0) {
						colorizeTextTextView(_originalAirDateView, R.string.release_year_label, Integer.toString(program.getReleaseYear()));
						_originalAirDateView.setVisibility(View.VISIBLE);
					}
				}
			}

			if (_showing instanceof VODAsset) {
				VODAsset vodAsset = (VODAsset) _showing;
				// VOD length is getRunTimeInt divided by 60 with integer division, so 5430 becomes
				// 90 and the remainder is dropped.
				String showingLengthStr = getString(R.string.showing_overlay_minutes_label, vodAsset.getRunTimeInt() / 60);
				colorizeTextTextView(_showingLength, R.string.showing_overlay_length_label, showingLengthStr);
			} else {
				if (_showing.getEndDate() != null && _showing.getStartDate() != null) {
					// Guide length is the end time minus the start time in whole minutes. An
					// airing from 19:00 to 20:30 spans 5,400,000 ms, which gives 90.
					long showingLength = (_showing.getEndDate().getTimeInMillis() - _showing.getStartDate().getTimeInMillis()) / MILLIS_TO_MINUTES;
					String showingLengthStr = getString(R.string.showing_overlay_minutes_label, showingLength);
					colorizeTextTextView(_showingLength, R.string.showing_overlay_length_label, showingLengthStr);
				}
			}

			// configure the info buttons
			_liveButton.setVisibility(View.GONE);
			_newButton.setVisibility(View.GONE);
			_repeatButton.setVisibility(View.GONE);
			_hdButton.setVisibility(View.GONE);
			_mpaaButton.setVisibility(View.GONE);
			_tvRatingButton.setVisibility(View.GONE);

			// determine if airing is live, new or repeat
			boolean isLive = _showing.isLive();
			// Live takes precedence over everything else. Otherwise only episodes get a badge: new
			// when the showing is not a repeat, repeat when it is.
			boolean isNewAiring = !isLive && !_showing.isRepeat();

			String mppaRating = GuideLabels.labelForValue(_showing.getProgram().getMpaaRating(), 1, true);
			String tvRating = GuideLabels.labelForValue(_showing.getTvRating(), 0, true);

			boolean isHD = _showing.isHD();
			// Live airings show the live badge, and its background is colorized through
			// ColorImageHelper.
			if (isLive) {
				_liveButton.setVisibility(View.VISIBLE);
				ColorImageHelper.colorize(_liveButton.getBackground(), true);
			} else {
				if (program.getType() == IProgramBase.EProgrammingType.PROGRAMMINGTYPE_EPISODE) {
					if (isNewAiring) {
						_newButton.setVisibility(View.VISIBLE);
					} else {
						_repeatButton.setVisibility(View.VISIBLE);
					}
				}
			}

			if (isHD) {
				_hdButton.setVisibility(View.VISIBLE);
			}
			// A null label from GuideLabels means there is no rating, so that badge stays hidden.
			if (mppaRating != null) {
				_mpaaButton.setText(mppaRating);
				_mpaaButton.setVisibility(View.VISIBLE);
			}
			if (tvRating != null) {
				_tvRatingButton.setText(tvRating);
				_tvRatingButton.setVisibility(View.VISIBLE);
			}

			// Negative star ratings are clamped to 0. The star image is looked up by resource
			// name, and getIdentifier returns 0 when that drawable does not exist, so the image
			// shows only when the rating is positive and the resource is found.
			int starRating = _showing.getProgram().getStarRating();
			if (starRating < 0) {
				starRating = 0;
			}
			// check to see if there is a star rating
			String imageRes = GuideLabels.starImage(starRating);

			// getIdentifier resolves the star drawable name against this app's package.
			int resourceID = getResources().getIdentifier(imageRes, "drawable", getActivity().getPackageName());
			if (starRating > 0 && resourceID > 0) {
				_starsImageView.setVisibility(View.VISIBLE);
				_starsImageView.setImageResource(resourceID);
				ColorImageHelper.colorize(_starsImageView.getDrawable(), true);
			} else {
				_starsImageView.setVisibility(View.GONE);
			}

			// Genres are sorted in place and joined with ", ", so the list ["Drama", "Comedy"]
			// shows as "Comedy, Drama". A null or empty list hides the genre row.
			if (_genreView != null) {
				List<String> genresList = _showing.getProgram().getGenres();
				if (genresList != null && genresList.size() != 0) {
					boolean sep = false;
					StringBuffer genres = new StringBuffer();
					Collections.sort(genresList);
					for (String s : genresList) {
						if (sep)
							genres.append(", ");
						genres.append(s);
						sep = true;
					}

					String genre = String.format(Locale.getDefault(), "%s", genres.toString());
					if (genres.length() == 0) {
						_genreView.setVisibility(View.GONE);
					} else {
						colorizeTextTextView(_genreView, R.string.genre_label, genre);
						_genreView.setVisibility(View.VISIBLE);
					}
				} else {
					_genreView.setVisibility(View.GONE);
				}
			}

			// Only VOD assets show an audio row. The language string is split on commas, ignoring
			// surrounding spaces, and each code becomes its display name in the default locale
			// with the first letter in upper case; in an English locale, "en, fr" becomes
			// "English, French". Non-VOD showings hide the row.
			if(_showingAudioTextView!=null){
				if (isVod) {
					IVODAsset a = (IVODAsset) _showing;
					if (a != null && (!TextUtils.isEmpty(a.getLanguages()))) {
						List<String> audiosList = Arrays.asList(a.getLanguages().split("\\s*,\\s*"));
						for (int i = 0; i < audiosList.size(); i++) {
							String s = audiosList.get(i).trim();
							Locale obj = Locale.getDefault();

							Locale loc = new Locale(s);
							String langStr = loc.getDisplayLanguage(obj);
							String capitalizedLang = langStr.substring(0, 1).toUpperCase(Locale.getDefault()) + langStr.substring(1);
							audiosList.set(i, capitalizedLang);
						}
						String audios = TextUtils.join(", ", audiosList);
						if (!TextUtils.isEmpty(audios)) {
							colorizeTextTextView(_showingAudioTextView, R.string.showing_overlay_audio_label, audios);
						} else {
							_showingAudioTextView.setVisibility(View.GONE);
						}
					} else {
						_showingAudioTextView.setVisibility(View.GONE);
					}
				} else {
					_showingAudioTextView.setVisibility(View.GONE);
				}
			}

			// Guide showings load their artwork through ProgramImage by TMS id. VOD assets instead
			// show the VODImage button and hide ProgramImage.
			if (_programImage != null) {
				if (!isVod) {
					_programImage.setProgramId(_showing.getProgram().getTmsid());
				}
			}
			if (_recordingStatus != null) {
				_recordingStatus.setVisibility(View.VISIBLE);
			}
			_programImageButton.setVisibility(isVod ? View.VISIBLE : View.GONE);

			if (_programImageButton.getVisibility() == View.VISIBLE) {
				if (isVod) {
					IVODAsset a = (IVODAsset) _showing;
					((VODImage) _programImageButton).setImageId(a.getImageId(), ImageType.VOD_OVERLAY);
					if (_tvExpirationDateAnnotation != null) {
						Calendar c = a.getRentalExpiry();
						// The expiry annotation appears when the rental expires within
						// vod_expires_annotation hours (default 24; hours × 3,600,000 ms). An
						// expiry 10 hours ahead gives 36,000,000 < 86,400,000, so it shows. An
						// expiry that has already passed gives a negative difference and also
						// shows.
						if (c != null && ((c.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) < (MoxiSharedPreferences.getInstance().getLong("vod_expires_annotation", 24) * 3600000))) {
							String date = DateExtensions.formatDate(c, MoxiTimeFormat.MoxiTimeFormatDayTime2);
							colorizeTextTextView(_tvExpirationDateAnnotation, R.string.vod_expires_annotation, date, R.color.overlay_delete_button_text_color);
							_tvExpirationDateAnnotation.setVisibility(View.VISIBLE);
						}
					}
				}

				if (_programImage != null) {
					_programImage.setVisibility(View.GONE);
				}
			}

			_descriptionString = _showing.getProgram().getDescription();
			if ((_descriptionString != null) && (_descriptionString.length() != 0)) {
				_descriptionView.setVisibility(View.VISIBLE);
				_descriptionView.setText(_descriptionString);
			} else {
				_descriptionView.setVisibility(View.GONE);
			}

			String episodeTitle = _showing.getProgram().getEpisodeTitle();

			if ((episodeTitle == null) || (episodeTitle.length() <= 0)) {
				_episodeTitleView.setVisibility(View.GONE);
			} else {
				_episodeTitleView.setText(episodeTitle);
				_episodeTitleView.setVisibility(View.VISIBLE);
			}

			String episodeNumber = _showing.getProgram().getEpisodeNumber();
			int seasonNumber = _showing.getProgram().getSeasonNumber();

			if (_episodeNumberView != null) {
				// The episode and season labels need both a non-null episode number and a season
				// number greater than 0. Phones use the short label strings.
				if (episodeNumber == null || seasonNumber <= 0) {
					_episodeNumberView.setVisibility(View.GONE);
				} else {
					final String episodeStr = MoxiDefaults.defaults().isPhone() ? getString(R.string.showing_overlay_episode_label_short, episodeNumber) : getString(R.string.showing_overlay_episode_label,
							episodeNumber);
					_episodeNumberView.setText(episodeStr);
				}
			}

			if (_seasonNumberView != null) {
				if (episodeNumber == null || seasonNumber <= 0) {
					_seasonNumberView.setVisibility(View.GONE);
				} else {
					final String seasonStr = MoxiDefaults.defaults().isPhone() ? getString(R.string.showing_overlay_season_label_short, seasonNumber) : getString(R.string.showing_overlay_season_label,
							seasonNumber);
					_seasonNumberView.setText(seasonStr);
				}
			}

			// The six badges are added in a fixed order, and a new flow adapter is created to wrap
			// them across lines.
			if (_infoButtonParentView != null) {
				_infoButtonParentView.addView(_newButton);
				_infoButtonParentView.addView(_repeatButton);
				_infoButtonParentView.addView(_hdButton);
				_infoButtonParentView.addView(_liveButton);
				_infoButtonParentView.addView(_mpaaButton);
				_infoButtonParentView.addView(_tvRatingButton);
				setupWrappingInfoLayout(false);
			}

			setupCast();
			setupCrew();

			// The cast and crew placeholder appears only when both the cast and the crew sections
			// ended up hidden.
			if (_castCrewMissingView != null) {
				if (_castParentView.getVisibility() != View.VISIBLE && _crewParentView.getVisibility() != View.VISIBLE) {
					_castCrewMissingView.setVisibility(View.VISIBLE);
				}
			}

			// Buttons are configured before the activity label. configure refreshes _recording,
			// which setShowing cleared and configureActivity may read.
			configure();
			configureActivity();

			// The key icon appears when the matching streaming entitlement preferences are on but
			// the stream target is missing or not streamable. VOD uses the VOD preference pair and
			// everything else uses the live pair.
			if (ivSubscribedKey != null) {
				IShowingBase streamShowing = getStreamShowing();

				boolean isStreamable = streamShowing != null && streamShowing.isStreamable();
				if (isVod) {
					ivSubscribedKey.setVisibility(isVodStreamingEntitelmentEnabled() && isStreamable == false ? View.VISIBLE : View.GONE);
				} else {
					ivSubscribedKey.setVisibility(isLiveStreamingEntitelmentEnabled() && isStreamable == false ? View.VISIBLE : View.GONE);
				}
			}

			// VOD assets label the delete button as removing the rental; DVR items label it as
			// deleting the recording.
			int resourceId = isVod ? R.string.vod_remove_label : R.string.dvr_show_delete_label;
			_deleteButton.setText(getActivity().getResources().getString(resourceId));

		}
	}

	/**
	 * The badges have to re-wrap after a rotation or resize, so a new flow layout pass is queued.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (_infoButtonFlowAdapter != null)
			_infoButtonFlowAdapter.queueLayoutUpdate();
	}

	/**
	 * The badges go to the flow adapter in display order, and a layout pass is queued at once so
	 * they wrap within the parent's current width.
	 */
	private void setupWrappingInfoLayout(boolean isVOD) {
		List<View> views = new ArrayList<View>();

		views.add(_newButton);
		views.add(_repeatButton);
		views.add(_hdButton);
		views.add(_liveButton);
		views.add(_mpaaButton);
		views.add(_tvRatingButton);
		_infoButtonFlowAdapter = new FlowLayoutAdapter(_infoButtonParentView, views.toArray(new View[views.size()]), getActivity());

		_infoButtonFlowAdapter.queueLayoutUpdate();
	}

	/**
	 * An empty member list hides the cast section. Otherwise each member gets one clickable row
	 * appended to the cast content view. setupCrew works the same way for crew.
	 */
	private void setupCast() {
		List<ICastCrewMemberBase> castList = fetchCastCrewMembers(true);
		if (castList.size() == 0) {
			_castParentView.setVisibility(View.GONE);
		} else {
			for (ICastCrewMemberBase castMember : castList) {
				View castView = layoutCastCrew(_castContentView.getContext(), castMember);
				_castContentView.addView(castView);
			}
		}
	}

	private void setupCrew() {
		List<ICastCrewMemberBase> crewList = fetchCastCrewMembers(false);
		if (crewList.size() == 0) {
			_crewParentView.setVisibility(View.GONE);
		} else {
			for (ICastCrewMemberBase crewMember : crewList) {
				View crewView = layoutCastCrew(_crewContentView.getContext(), crewMember);
				_crewContentView.addView(crewView);
			}
		}
	}

	/**
	 * Runs only when a program exists, the recommendation preference is on, and both a
	 * recommendation id and an active account exist. The request object is reused while the
	 * correlation id stays the same. The results arrive later through the more_like_this_updated
	 * broadcast.
	 */
	private void setupMoreLikeThis() {

		if (_showing.getProgram() != null && MoxiSharedPreferences.getInstance().getBoolean("mobile_recommendation_supported", false)) {
			String correlationId = _showing.getProgram().getRecommendationId();

			IMoxiAccount account = MoxiAccount.activeAccount();

			if (correlationId != null && account != null) {
				// A new request is created only when the correlation id changed, such as after
				// setShowing switches to another program.
				if (_moreLikeThisRequest == null || !_moreLikeThisRequest.getCorrelationId().equals(correlationId)) {
					_moreLikeThisRequest = new MoreLikeThisRequest(correlationId);
				}
				String guideID = account.getSettingValue("guide_identifier");
				_moreLikeThisRequest.loadData(guideID);
			}
		}
	}

	/**
	 * Acts only on broadcasts whose correlation id matches this program's recommendation id; the
	 * extra must be present because equals is called on it. With at least one result it fills the
	 * horizontal list and shows the section, otherwise it hides it.
	 */
	private void heedMoreLikeThisUpdated(Intent intent) {
		String correlationId = intent.getStringExtra("more_like_this_correlation_id");
		Log.i(TAG, "heedMoreLikeThisUpdated " + correlationId);

		if (_showing.getProgram() != null && correlationId.equals(_showing.getProgram().getRecommendationId())) {

			if (_moreLikeThisList != null) {
				// The adapter and click listener are rebuilt from the request's current showings
				// on each matching broadcast.
				if (_moreLikeThisRequest != null && _moreLikeThisRequest.getShowings().size() > 0) {
					final List<IShowing> recommendations = _moreLikeThisRequest.getShowings();
					MoreLikeThisListAdapter adapter = new MoreLikeThisListAdapter(getActivity(), recommendations);
					_moreLikeThisList.setAdapter(adapter);

					_moreLikeThisList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
							// Recommendation identities are parsed as ints. A locked
							// recommendation requires a PIN first, and its overlay opens only if
							// the PIN was entered.
							IShowing selected = recommendations.get(position);
							final int showingId = Integer.valueOf(selected.getIdentity());

							// validate parental controls for the selected
							if (ParentalControls.EPCLockType.PCLOCK_UNLOCKED != ParentalControls.getInstance().lockTypeForShowing(selected, true)) {
								ParentalControls.PINEntryListener callback = new ParentalControls.PINEntryListener() {

									@Override
									public void onPINEntryResult(boolean entered) {
										if (entered) {
											openShowingOverlay(showingId);
										}
									}
								};
								ParentalControls.getInstance().suspend(callback);

							} else {
								openShowingOverlay(showingId);
							}
						}

					});

					_moreLikeThisLayout.setVisibility(View.VISIBLE);
				} else {
					_moreLikeThisLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Stacks a new showing overlay on top of this one instead of replacing the current showing.
	 */
	private void openShowingOverlay(final int showingId) {
		ShowingDetailsOverlay showingFrag = ShowingDetailsOverlay.newShowingInstance(showingId);
		addOverlayFragment(showingFrag, true);
	}

	/**
	 * Called only from the timer's UI-thread callback, with a non-empty list while the fragment is
	 * visible. It keeps the list, shows the section and renders it.
	 */
	private void setupUpcomingEpisodes(List<IShowing> upcomingEpisodes) {
		Log.d(TAG, "setupUpcomingEpisodes");
		_upcomingEpisodesList = upcomingEpisodes;
		_upcomingEpisodes.setVisibility(View.VISIBLE);

		_adapter = new EpisodeListAdapter(getActivity(), _upcomingEpisodesList, this);
		showUpcomingEpisodes();

	}

	/*
	 * Show up coming episodes
	 */
	private void showUpcomingEpisodes() {
		// Each episode view is followed by a spacer whose width is the vod_padding dimension, so n
		// episodes add 2n children to _asset. heedParentalControlsStatus clears _asset before
		// calling this again.
		Log.d(TAG, "showUpcomingEpisodes");
		int px = (int) getActivity().getResources().getDimension(R.dimen.vod_padding);
		for (int i = 0; i < _adapter.getCount(); i++) {
			_asset.addView(_adapter.getView(i, null, _asset));
			View vSpace = new View(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.MATCH_PARENT);
			vSpace.setLayoutParams(params);
			_asset.addView(vSpace);
		}
	}

	/*
	 * Cancel the up coming episodes async timer
	 */
	private void cancelTimerUpcomingEpisodes() {
		// Only cancels a timer that exists and is still running, so this is safe to call from
		// onDestroy even when onActivityCreated never started it.
		if ((_timerUpcomingEpisodes != null) && (!_timerUpcomingEpisodes.isCancelled())) {
			_timerUpcomingEpisodes.cancel();
		}
	}

	/**
	 * Returns the members whose role bits overlap the cast mask or the crew mask. A member with
	 * both kinds of bits appears in both lists. The result is empty, never null, when no program
	 * or cast list exists.
	 */
	private List<ICastCrewMemberBase> fetchCastCrewMembers(boolean isCast) {
		List<ICastCrewMemberBase> members = new ArrayList<ICastCrewMemberBase>();

		// For a DVR recording, the full program is fetched again from the guide by its external
		// id; other showings use their own program.
		IProgramBase program = _showing instanceof DVRRecording ? GuideManager.getInstance().programWithExternalID(_showing.getProgram().getIdentity()) : _showing.getProgram();

		if (program != null) {

			ICastCrewBase castCrew = program.getCastCrew();
			if (castCrew != null) {
				// role bit masks for cast and for crew
				int roleMask = isCast ? ICastCrewBase.ECastCrewRoles.CASTCREW_ROLE_CAST : ICastCrewBase.ECastCrewRoles.CASTCREW_ROLE_CREW;
				for (ICastCrewMemberBase member : castCrew.getMembers()) {
					// Bitwise test: any shared role bit qualifies, so a member who is both an
					// actor and a director matches either mask.
					if ((member.getRoles().getValue() & roleMask) != 0) {
						members.add(member);
					}
				}
			}
		}
		return members;
	}

	/**
	 * Builds one row from the fragment_cast_crew layout, with the name and an optional role line.
	 * Tapping the row stacks an ActorShowingsOverlay for that member.
	 */
	private View layoutCastCrew(Context context, final ICastCrewMemberBase member) {
		String cast = "";

		RelativeLayout castCrewContainer = new RelativeLayout(context);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.fragment_cast_crew, castCrewContainer, true);

		TextView nameView = (TextView) castCrewContainer.findViewById(R.id.tv_cast_crew_name);
		TextView roleView = (TextView) castCrewContainer.findViewById(R.id.tv_cast_crew_role);

		// no role description is shown for the actor role
		String role = member.getRoles().getValue() == ICastCrewBase.ECastCrewRoles.CASTCREW_ROLE_ACTOR ? cast : member.getRoleDescription();
		nameView.setText(member.getName());
		// The role is blank only when the member's roles equal the actor value exactly. A member
		// with extra role bits gets their role description.
		if (!role.isEmpty()) {
			roleView.setText(role);
		}

		// The member is captured as final so the click opens that person's showings even after the
		// loop has moved on.
		castCrewContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActorShowingsOverlay act = ActorShowingsOverlay.newInstance(member.getIdentity(), null, member.getName());
				addOverlayFragment(act, true);
			}
		});

		return castCrewContainer;
	}

	/**
	 * VOD assets get the rental and purchase buttons. Every other showing gets the recording and
	 * watch buttons.
	 */
	private void configure() {
		if (_showing instanceof IVODAsset) {
			configureFromVOD();
		} else {
			configureFromDVR();
		}
	}

	/**
	 * Works out the buttons for a guide showing or recording. It first refreshes the recording,
	 * series and status, then decides recording, watching and management, and sets the capsule
	 * status. The debug string is assembled only when debug logging is on.
	 */
	private void configureFromDVR() {
		StringBuilder buff = new StringBuilder();
		buff.append("ShowingDetailOverlay.configureFromDVR()");
		buff.append("\nshowing=" + _showing);
		if (_showing != null) {
			_playPreviewButton.setVisibility(View.GONE);
			_purchaseButton.setVisibility(View.GONE);
			_deleteButton.setVisibility(View.GONE);

			MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
			// statusForShowing returns a Pair of the showing status and the matching show
			// recording, which may be null.
			Pair result = DVRManager.getInstance().statusForShowing(_showing);

			_status = (IDVRRecording.DVRShowingStatus) result.first;
			_recording = (IDVRShowRecording) result.second;
			// The series lookup prefers the recording when one exists, so a recording's own series
			// link is used.
			_seriesRecording = DVRManager.getInstance().seriesForShowing(_recording != null ? _recording : _showing);

			// An active series means a series recording exists that is not complete. Only then is
			// the record-series flag withheld.
			boolean seriesStatus = _seriesRecording != null && !_seriesRecording.getShowingStatus().equals(IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete);
			// When the DVR source preference is "mr", the record-series and series-recording
			// buttons are hidden; showHideManageButtons hides the options button for the same
			// value.
			boolean suppressDVRActions = prefs.getString("mobile_dvr_source", "moxi").equalsIgnoreCase("mr");

			// determine record flags
			boolean isTunable = (_showing instanceof IVODAsset) ? false : _showing.getStation().isRecordable();
			int recordFlags = SHOWINGOVERLAY_RECORD_NONE;
			// For a recording, tunability comes from the guide's channel lookup. For other
			// showings it is the station's recordable flag.
			if (_showing instanceof IDVRRecording) {
				isTunable = GuideManager.getInstance().isStationChannelTunable(
						_showing.getStation().getTmsid(), _showing.getStation()
								.getMajorChannelNumber());
			}

			// Nothing can be recorded on an untunable station or for PPV. Example: an episode with
			// no recording and no active series, on a tunable station, that is recordable gives
			// 0x02 | 0x01 = 0x03, so both record buttons show. A resumable existing recording also
			// sets the show bit.
			if (isTunable && !_showing.isPPV()) {
				if (_seriesRecording == null || !seriesStatus) {
					if (_showing.getProgram().isEpisode()) {
						recordFlags |= SHOWINGOVERLAY_RECORD_SERIES;
					}
				}

				if (_recording == null && _showing.isRecordable()) {
					recordFlags |= SHOWINGOVERLAY_RECORD_SHOW;
				}

				if (_recording != null && _recording.isResumable()) {
					recordFlags |= SHOWINGOVERLAY_RECORD_SHOW;
				}

			}

			_recordShowButton.setVisibility((recordFlags & SHOWINGOVERLAY_RECORD_SHOW) != 0 ? View.VISIBLE : View.GONE);
			_recordSeriesButton.setVisibility((!suppressDVRActions && ((recordFlags & SHOWINGOVERLAY_RECORD_SERIES) != 0)) ? View.VISIBLE : View.GONE);

			_purchaseButton.setVisibility(View.GONE);

			boolean isMPSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false);

			// The Moxi list holds only headed Moxis that accept a watch-play command. It stays
			// empty when there is no account or the multi-player preference is off.
			List<IMoxi> moxiList = new ArrayList<IMoxi>();

			IMoxiAccount activeAccount = MoxiAccount.activeAccount();
			if (activeAccount != null && isMPSupported) {
				for (IMoxi moxi : activeAccount.getHeadedMoxis()) {
					WatchCommand watchCommand = new WatchCommand(moxi);
					if (watchCommand.canSendWatchPlay()) {
						moxiList.add(moxi);
					}
				}
			}
			// show now uses buffer too, when determining if live
			boolean onAirNow = _showing.onAirAt(new GregorianCalendar(), _recording != null ? _recording.getOptions() : null) == 0;

			// onAirAt returns 0 when the showing is on air at the given time. Checking both now
			// and five minutes ahead counts a showing as live when it is about to start: at 18:57,
			// a showing that starts at 19:00 matches at 19:02.
			Calendar fiveMinInFuture = new GregorianCalendar();
			fiveMinInFuture.add(Calendar.MINUTE, 5);

			// show now uses buffer too, when determining if live
			boolean onAirLater = _showing.onAirAt(fiveMinInFuture, _recording != null ? _recording.getOptions() : null) == 0;

			_isLive = onAirNow || onAirLater;

			boolean watchable = false;
			boolean watchableOnMp = false;
			// A recording counts as started when it is in progress or complete. Only then can it
			// be played on the device or sent to a Moxi.
			boolean recordingStarted = (_recording != null && (_recording.getShowingStatus().equals(DVRShowingStatus.DVRShowingStatusInProgress) || _recording.getShowingStatus().equals(
					DVRShowingStatus.DVRShowingStatusComplete)));

			boolean isTunnable = _showing.getStation().isTunable();

			// watch on device if live and entitled, or if the recording has
			// started and is entitled
			if ((_isLive && _showing.isEntitled()) || (recordingStarted && _recording.isEntitled())) {
				watchable = true;
			}
			// Watching on this device needs entitlement, either for the live showing or for the
			// started recording. Watching on a Moxi needs a live showing on a tunable station, or
			// a started recording, plus at least one capable Moxi.
			if ((_isLive && isTunnable) || recordingStarted) {
				if (moxiList.size() > 0) {
					watchableOnMp = true;
				}
			}

			// The diagnostic dump is added only in debug mode, because it makes many station and
			// showing calls.
			if (LogManager.isDebug()) {
				buff.append("\nShowingInfo");
				buff.append("\n-> showing.sortableepisodetitle=" + _showing.getSortableEpisodeTitle());
				buff.append("\n-> showing.sortabletitle=" + _showing.getSortableTitle());
				buff.append("\n-> showing.title=" + _showing.getTitle());
				buff.append("\n-> showing.identity=" + _showing.getIdentity());
				buff.append("\n-> showing.station.major.channel.number=" + _showing.getStation().getMajorChannelNumber());
				buff.append("\n-> showing.startTimeInInterval=" + _showing.getStartTimeInterval());
				buff.append("\n-> showing.endTimeInterval=" + _showing.getEndTimeInterval());

				buff.append("\nStation => " + _showing.getStation());
				if (_showing.getStation() != null) {
					buff.append("\n-> station.majorChannelNumber=" + _showing.getStation().getMajorChannelNumber());
					buff.append("\n-> station.tmsId=" + _showing.getStation().getTmsid());
					buff.append("\n-> station.getStationChannelId=" + _showing.getStation().getStationChannelId());
					buff.append("\n-> station.isTunable=" + _showing.getStation().isTunable());
					buff.append("\n-> station.isRecordable=" + _showing.getStation().isRecordable());
					buff.append("\n-> station.getServiceTier" + _showing.getStation().getServiceTier());
					buff.append("\n-> station.getStationChannelId=" + _showing.getStation().getStationChannelId());
				}
				buff.append("\nCaps")
						.append("\nisTunnable=" + isTunnable)
						.append("\nonAir=" + onAirNow)
						.append("\nonAirInFiveMin=" + onAirLater)
						.append("\nisLive=" + _isLive)
						.append("\nwatchEnabled=" + watchable)
						.append("\ncwatchOnMpEnabled=" + watchableOnMp);

				Log.d(TAG, buff.toString());
			}

			configureWatchButtonForWatch(watchable, watchableOnMp, moxiList);

			// Options, cancel and delete appear only when a recording exists.
			showHideManageButtons(_recording != null);

			// The series-recording button opens the series overlay, so it needs a series recording
			// and is hidden for the "mr" source.
			_seriesRecordingButton.setVisibility((suppressDVRActions || _seriesRecording == null) ? View.GONE : View.VISIBLE);
			// In phone cast and crew mode, the watch and see-all-times buttons are hidden whatever
			// the checks decided.
			if ((MoxiDefaults.defaults().isPhone() && _showCastCrew)) {
				_watchDropDownButton.setVisibility(View.GONE);
				_seeAllTimesButton.setVisibility(View.GONE);
			}
			configureCapsuleStatus(_status);
		}
		// See-all-times is hidden on every path, including a null showing.
		_seeAllTimesButton.setVisibility(View.GONE);
	}

	/**
	 * Chooses the main button action. Device watching wins when allowed, then watching on the
	 * default Moxi, and otherwise device watching, whose checks will raise the alert. The
	 * drop-down always opens device selection.
	 */
	public void configureWatchButtonForWatch(boolean watchable, boolean watchableOnMp, List<IMoxi> moxiList) {
		_watchButton.setVisibility(View.GONE);
		if (watchable) {
			_watchDropDownButton.setButtonText(getResources().getString(R.string.watch_button_text));
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				public void run() {
					handleWatchOnDeviceButton();
				}
			});
		} else if (watchableOnMp) {
			_watchDropDownButton.setButtonText(getResources().getString(R.string.watch_on_device_button_text));
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				public void run() {
					handleWatchOnMPButton();
				}
			});

		} else {
			_watchDropDownButton.setButtonText(getResources().getString(R.string.watch_button_text));
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				public void run() {
					handleWatchOnDeviceButton();
				}
			});
		}
		_watchDropDownButton.setDropDownButtonRunnable(new Runnable() {
			public void run() {
				handleWatchOptionButton();
			}
		});
		// The button shows when either kind of watching is possible. When neither is, it is hidden
		// and the drop-down state is left unchanged.
		_watchDropDownButton.setVisibility(watchable || watchableOnMp ? View.VISIBLE : View.GONE);
		// The drop-down offers other players. With device watching, one capable Moxi is enough.
		// When the main button already targets the default Moxi, at least two are needed: with
		// exactly one Moxi the arrow is hidden.
		if (watchable) {
			if (moxiList.size() < 1) {
				_watchDropDownButton.setDropDownHidden(true);
			} else {
				_watchDropDownButton.setDropDownHidden(false);
			}
		} else if (watchableOnMp) {

			if (moxiList.size() < 2) {
				_watchDropDownButton.setDropDownHidden(true);
			} else {
				_watchDropDownButton.setDropDownHidden(false);
			}
		}
	}

	// configure the buttons for a VOD asset
	private void configureFromVOD() {
		// Recording buttons never apply to VOD, so they are hidden before the rental state is
		// examined.
		_playPreviewButton.setVisibility(View.GONE);
		_recordShowButton.setVisibility(View.GONE);
		_recordSeriesButton.setVisibility(View.GONE);
		_seriesRecordingButton.setVisibility(View.GONE);
		// build buttons [for offering asset]
		IVODAsset a = (IVODAsset) _showing;
		boolean isRented = a.isRented();
		boolean isLicensed = a.isLicensed();
		boolean isLicensedForPurchase = a.isLicensedForPurchase();
		boolean isSubscribable = a.isSubscribable();
		boolean canWatch;
		int price = a.getPrice();

		boolean isFree = false;
		// A zero price counts as free only when the asset's category exists and is not a
		// subscription (SVOD) service. A zero-price SVOD asset or one with no category is not
		// free.
		if (price == 0) {
			// free if not SVOD
			if (a.getRefCategory() != null && a.getRefCategory().getServiceType() != IVODService.EVODServiceType.VOD_SERVICE_TYPE_SVOD) {
				isFree = true;
			}
		}
		// hook up watch button on player
		_watchButton.setVisibility(View.GONE);
		// A rented and licensed asset can be watched if it is entitled. A positive rental position
		// switches the main button to resume.
		if (isRented && isLicensed) {
			canWatch = a.isEntitled();
			if (canWatch) {
				if (a.getRentalPosition() > 0) {
					_watchDropDownButton.setButtonText(getResources().getString(R.string.resume_button_text));
					_watchDropDownButton.setButtonClickRunnable(new Runnable() {
						public void run() {
							handleResumeOnDeviceButton();
						}
					});
				} else {
					_watchDropDownButton.setButtonText(getResources().getString(R.string.watch_button_text));
					_watchDropDownButton.setButtonClickRunnable(new Runnable() {
						public void run() {
							handleWatchOnDeviceButton();
						}
					});
				}
			}
		} else {
			// An unrented asset can still be watched when it is licensed for purchase and either
			// free or subscribable. That path goes through the free-VOD handler, which rents the
			// asset before playback.
			canWatch = isLicensedForPurchase && (isFree || isSubscribable);
			if (canWatch) {
				_watchDropDownButton.setButtonText(getResources().getString(R.string.watch_button_text));
				_watchDropDownButton.setButtonClickRunnable(new Runnable() {
					public void run() {
						handleWatchFreeVodOnDeviceButton();
					}
				});
			}
		}

		// When watching is not possible the button is hidden anyway. The fallback runnable just
		// keeps the button's action pointing at the regular check path.
		if (!canWatch) {
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				public void run() {
					handleWatchOnDeviceButton();
				}
			});
		}
		_watchDropDownButton.setDropDownButtonRunnable(new Runnable() {
			public void run() {
				handleWatchOptionButton();
			}
		});
		_watchDropDownButton.setVisibility(canWatch ? View.VISIBLE : View.GONE);
		// VOD never offers the device drop-down.
		_watchDropDownButton.setDropDownHidden(true);

		_purchaseButton.setVisibility(View.GONE);

		// determine if purchase is offered
		boolean purchaseOffered = MoxiSharedPreferences.getInstance().getBoolean("mobile_purchase_vod_android", false);

		ParentalControls parentalControls = ParentalControls.getInstance();
		ParentalControls.EPCStatus status = parentalControls.getStatus();
		boolean isParentalControlsEnabled = (status == ParentalControls.EPCStatus.PCSTATUS_ON);
		boolean isVodBuyPinEnabled = MoxiSharedPreferences.getInstance().getBoolean("%%prefix:account%%parental.controls.vod.purchase", true);
		boolean isVodFreeEnabled = MoxiSharedPreferences.getInstance().getBoolean("%%prefix:account%%parental.controls.vod.allow.free", true);
		boolean isVodPreviewEnabled = MoxiSharedPreferences.getInstance().getBoolean("%%prefix:account%%parental.controls.vod.allow.preview", true);

		// offer purchase when not rented, purchase is enabled, the asset is
		// licensed for purchase and is neither free nor subscribable
		canWatch = !isRented && purchaseOffered && isLicensedForPurchase && !isFree && !isSubscribable;
		// The canWatch variable is reused here for the purchase condition. Example: not rented,
		// purchase preference on, licensed for purchase, price 499 and neither free nor
		// subscribable, so the purchase button shows with its formatted price.
		if (canWatch) {
			_purchaseButton.setVisibility(View.VISIBLE);
			setupPurchaseButtonWithCost(a.getPrice(), true, "vod_purchase_label");

		}

		// A preview needs the asset to be licensed, to have a preview and to be entitled.
		if (isLicensed && a.hasPreview() && a.isEntitled()) {
			_playPreviewButton.setVisibility(View.VISIBLE);
		} else {
			_playPreviewButton.setVisibility(View.GONE);
		}
		// hide all buttons that don't exist on vod asset
		_seeAllTimesButton.setVisibility(View.GONE);
		_optionsButton.setVisibility(View.GONE);
		_cancelButton.setVisibility(View.GONE);

		boolean isDeleteSupported = isDeleteSupported();
		// Only rented assets can be removed, and only when the VOD remove preference allows it.
		_deleteButton.setVisibility(isRented && isDeleteSupported ? View.VISIBLE : View.GONE);

		if (_capsuleFlagImageView != null) {
			_capsuleFlagImageView.setVisibility(View.GONE);
		}

	}

	/**
	 * Formats a price held in minor units. The currency code (default "USD") selects the
	 * preference key "<code>_currency_format" (default "$%.2f"), and the price is divided by the
	 * currency fraction preference (default 100).
	 */
	private void setupPurchaseButtonWithCost(int price, boolean short_version, String baseTitleKey) {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

		float vodBillingCurrencyDefaultFraction;

		String vodBillingCurrency = prefs.getString("vod_billing_currency", "USD");

		// With the default currency this produces the key "USD_currency_format".
		String currencyFormatKey = String.format("%s%s", vodBillingCurrency.toString(), "_currency_format");

		// use default currency fraction
		vodBillingCurrencyDefaultFraction = 100.0f;

		// use $ sign if key not found
		String currencyFormat = prefs.getString(currencyFormatKey, "$%.2f");

		// Example: price 499 / 100.0 = 4.99, which formats as "$4.99" with the default format.
		float fPrice = price / (prefs.getFloat("vod_billing_currency_fraction", vodBillingCurrencyDefaultFraction));

		String priceStr = String.format(currencyFormat.toString(), fPrice);

		// The button label is read from preferences using baseTitleKey, falling back to the key
		// itself. The short version appends the price after a space, giving "<label> $4.99".
		if (short_version) {
			_purchaseButton.setText(String.format("%s %s", prefs.getString(baseTitleKey, baseTitleKey), priceStr));
		} else {
			_purchaseButton.setText(prefs.getString(baseTitleKey, baseTitleKey));
		}

	}

	/**
	 * VOD uses its own remove preference. Recordings, and guide showings that have a recording,
	 * share the DVR delete preference. Everything else returns false.
	 */
	private boolean isDeleteSupported() {
		boolean supported = false;

		if (_showing instanceof IVODAsset) {
			supported = MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_remove_supported", false);
		} else if (_showing instanceof IDVRRecording) {
			supported = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_delete_recording_supported", false);
		} else if (_recording != null) {
			supported = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_delete_recording_supported", false);
		}

		return supported;
	}

	/**
	 * Cancel never applies to VOD. For DVR items it follows the cancel preference.
	 */
	private boolean isCancelSupported() {
		boolean supported = false;
		if (!(_showing instanceof IVODAsset)) {
			if (_showing instanceof IDVRRecording) {
				supported = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_cancel_recording_supported", false);
			} else if (_recording != null) {
				supported = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_cancel_recording_supported", false);
			}
		}
		return supported;
	}

	/**
	 * Action buttons are dispatched first. Tab buttons are handled separately and switch which
	 * pane is visible.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == R.id.btn_showing_delete) {
			handleDeleteButton();
		} else if (viewId == R.id.btn_showing_cancel) {
			handleCancelButton();
		} else if (viewId == R.id.btn_showing_all_times) {
			handleProgramButton();
		} else if (viewId == R.id.btn_showing_options) {
			handleOptionButton();
		} else if (viewId == R.id.btn_showing_watch) {
			if (_watchButtonRunnable != null) {
				_watchButtonRunnable.run();
			}
		} else if (viewId == R.id.btn_showing_media_player) {
			showDeviceSelection();
		} else if (viewId == R.id.btn_show_series_record) {
			handleSeriesRecordingButton();
		} else if (viewId == R.id.btn_showing_record) {
			handleRecordShowButton();
		} else if (viewId == R.id.btn_series_record) {
			handleRecordSeriesButton();
		} else if (viewId == R.id.btn_ppv_purchase) {
			handlePurchaseButton();
		} else if (viewId == R.id.btn_watch_preview) {
			handlePlayPreviewButton();
		}

		// Each tab shows its own pane and hides the other three, so exactly one pane stays
		// visible.
		if (viewId == R.id.btn_overlay_detail_tab) {
			_castAndCrewTab.setVisibility(View.GONE);
			_socialTab.setVisibility(View.GONE);
			_moreAiringsTab.setVisibility(View.GONE);
			_detailsTab.setVisibility(View.VISIBLE);
		}

		if (viewId == R.id.btn_overlay_cast_and_crew_tab) {
			_detailsTab.setVisibility(View.GONE);
			_socialTab.setVisibility(View.GONE);
			_moreAiringsTab.setVisibility(View.GONE);
			_castAndCrewTab.setVisibility(View.VISIBLE);
		}

		if (viewId == R.id.btn_overlay_social_tab) {
			_detailsTab.setVisibility(View.GONE);
			_castAndCrewTab.setVisibility(View.GONE);
			_moreAiringsTab.setVisibility(View.GONE);
			_socialTab.setVisibility(View.VISIBLE);
		}

		if (viewId == R.id.btn_overlay_more_airings_tab) {
			handleMoreAiringsButton();
		}
	}

	/**
	 * With show true, each button appears only if its own rule holds. Options needs a recording
	 * and a DVR source other than "mr", cancel needs an in-progress recording and the cancel
	 * preference, and delete needs a recording and the delete preference. With false, all three
	 * are hidden.
	 */
	private void showHideManageButtons(boolean show) {
		if (show) {
			boolean showButton = _recording != null && !MoxiSharedPreferences.getInstance().getString("mobile_dvr_source", "moxi").equalsIgnoreCase("mr");
			_optionsButton.setVisibility(showButton ? View.VISIBLE : View.GONE);

			// Cancel is only offered while the recording is in progress.
			_cancelButton.setVisibility((_recording != null && isCancelSupported() && _status.equals(IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress)) ? View.VISIBLE : View.GONE);

			_deleteButton.setVisibility(_recording != null && isDeleteSupported() ? View.VISIBLE : View.GONE);
		} else {
			_deleteButton.setVisibility(View.GONE);
			_cancelButton.setVisibility(View.GONE);
			_optionsButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the parcel that opens the recording options overlay. The sections mask depends on the
	 * kind and status. For a series it is 31 (0b11111), or 12 (0b01100) when complete. For a
	 * single show it is 7 when scheduling or future, 6 when in progress, and 4 in any other
	 * status.
	 */
	private void edit(boolean isPPv, IDVRRecordingOptions options, IDVRRecording.DVRShowingStatus status) {
		String name;
		// bit mask of the option sections shown in the options overlay
		int sections;
		String saveTitle = null;
		boolean isSeries = options instanceof IDVRSeriesOptions;
		int iconType = 0;
		boolean isSRActive = false;

		if (isSeries) {
			// A complete series keeps only the two middle bits of the full five-bit mask.
			sections = status == DVRShowingStatus.DVRShowingStatusComplete ? 12 : 31;
			name = String.format("%s %s", _showing.getTitle(), getString(R.string.dvr_series_options_label));
		} else {
			sections = 7;
			// The initial 7 is always replaced by this switch. In progress clears the lowest bit
			// of 7, and any other status keeps only bit 2.
			switch (status) {
				case DVRShowingStatusInProgress:
					sections = 6;
					break;
				case DVRShowingStatusScheduling:
				case DVRShowingStatusFuture:
					sections = 7;
					break;
				default:
					sections = 4;
					break;
			}

			name = _showing.getTitle();
		}

		if (isSeries) {
			if (_seriesRecording != null && _seriesRecording.getShowingStatus() != DVRShowingStatus.DVRShowingStatusComplete) {
				isSRActive = true;
			}

			saveTitle = isSRActive ? getString(R.string.dvr_series_update_label) : getString(R.string.dvr_series_record_label);

		} else {
			if (_editExistingOptions == true) {
				saveTitle = getString(R.string.dvr_show_update_label);
			} else {
				saveTitle = isPPv ? getString(R.string.dvr_ppv_label) : getString(R.string.dvr_show_record_label);
			}
		}
		// The icon type is the ordinal of the recording's display status, and 0 when there is no
		// recording.
		if (getRecording() != null)
			iconType = getRecording().getDisplayStatus().ordinal();
		options(new RecordingOptionsParcel(_showing.getProgram().getTmsid(), iconType, name, saveTitle, sections, true, options, _recording));

	}

	/**
	 * Called back with the edited options. When editing an existing recording, it sends an update
	 * only if the options changed. Otherwise it schedules a series or a single show depending on
	 * the options' type, with the DVR's make-room setting.
	 */
	public void saveOptions(IDVRRecordingOptions options, IDVRRecordingOptions original) {
		if (_editExistingOptions) {
			if (options.isEqualToOptions(original) == false) {
				_dvr.update(_recording, options, _dvr.getMakeRoom(), null);
			}
		} else {
			if (options instanceof IDVRSeriesOptions) {
				_dvr.recordSeries(_showing, _dvr.getMakeRoom(), (IDVRSeriesOptions) options);
			} else {
				_dvr.recordShow(_showing, _dvr.getMakeRoom(), options);
			}
		}
	}

	/**
	 * When the DVR uses defaults, recording is scheduled at once with null options. Otherwise the
	 * stored default options are copied into a fresh series or show options object, and the editor
	 * opens with Scheduling status, which gives sections 31 for a series and 7 for a show.
	 */
	private void record(boolean series) {
		if (_dvr.getUsesDefaults()) {
			if (series) {
				_dvr.recordSeries(_showing, _dvr.getMakeRoom(), null);
			} else {
				_dvr.recordShow(_showing, _dvr.getMakeRoom(), null);
			}
		} else {
			// The defaults are copied instead of edited directly, so that changes made in the
			// editor do not alter the stored default options.
			IDVRSeriesOptions options = MoxiSharedPreferences.getInstance().getDefaultOptions();
			IDVRRecordingOptions seriesOptions = null;
			IDVRRecordingOptions recordingOptions = null;

			if (series) {
				seriesOptions = new DVRSeriesOptions();
				seriesOptions.copyFromOptions(options);
			} else {
				recordingOptions = new DVRRecordingOptions();
				recordingOptions.copyFromOptions(options);
			}

			_editExistingOptions = false;
			// Exactly one of the two option objects is non-null, and that one is passed to the
			// editor.
			edit(_showing.isPPV(), seriesOptions != null ? seriesOptions : recordingOptions, DVRShowingStatus.DVRShowingStatusScheduling);
		}
	}

	/**
	 * Only reachable with a recording. It marks the edit as existing, so saving calls update
	 * rather than creating a new recording.
	 */
	private void handleOptionButton() {
		if (_recording != null) {
			_editExistingOptions = true;
			edit(_recording.isPPV(), _recording.getOptions(), _status);
		}
	}

	/**
	 * Previews go through the same streaming checks as full playback.
	 */
	private void handlePlayPreviewButton() {
		if (_showing instanceof VODAsset) {
			VODAsset asset = (VODAsset) _showing;
			_playerShowing = asset.getPreviewShowing();
			watchOnPlayerWithChecks();
		}
	}

	/**
	 * VOD rentals are removed at once and the activity label is refreshed. DVR recordings are
	 * deleted either after a confirmation alert or directly, depending on the recording_ask_delete
	 * preference, and each deletion sends a usage event.
	 */
	private void handleDeleteButton() {

		if (_showing instanceof VODAsset) {
			VODAsset a = (VODAsset) _showing;

			VODManager.getInstance().removeVodRental(a);
			configureActivity();
		} else if (_recording != null) {
			if (_prefs.getBoolean("recording_ask_delete", true)) {

				MoxiSharedPreferences.OnAlertButtonListener listener = new MoxiSharedPreferences.OnAlertButtonListener() {

					@Override
					public void onClick(int requestId, int buttonId) {
						// The deletion runs only on BUTTON_NEGATIVE from the alert with "alert_no"
						// and "alert_yes" labels. Any other button does nothing.
						if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
							_dvr.deleteRecording(_recording);
							UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "showing.overlay.delete", null, null);
						}
					}
				};
				MoxiSharedPreferences.displayAlert("alert_show_delete_message", listener, "alert_no", "alert_yes");
			} else {
				_dvr.deleteRecording(_recording);
				UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "showing.overlay.delete", null, null);
			}
		}
	}

	/**
	 * Checks the movie showing in a fixed order: missing, subscription, entitlement, licence,
	 * platform, streaming service, then location. The first failure shows one alert. Alerts that
	 * use purchaseWarningListener still let the user rent through the positive button.
	 */
	private void handleWatchFreeVodOnDeviceButtonWithChecks() {
		if (!(_showing instanceof VODAsset)) {
			return;
		}
		VODAsset vodAsset = (VODAsset) _showing;
		VODShowing movieShowing = vodAsset.getMovieShowing();

		// A missing movie showing gets the generic warning, which can still lead to a rental.
		if (movieShowing == null) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable_free_purchase_warning", purchaseWarningListener);
		} else if (movieShowing.isSubscribable() && !movieShowing.isSubscribed()) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable_not_subscribed", alertCancelListener);
		} else if (!movieShowing.isEntitled()) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable_free_purchase_warning", purchaseWarningListener);
		} else if (!movieShowing.isLicensed()) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable_not_licensed_free_purchase_warning", purchaseWarningListener);
		} else if (!movieShowing.isPlatformSupported()) {
			String platform_string = getResources().getString(R.string.android_tablet);
			if (MoxiDefaults.defaults().isPhone()) {
				platform_string = getResources().getString(R.string.android_phone);
			}

			MoxiSharedPreferences.displayAlert("alert_not_streamable_unsupported_platform_free_purchase_warning", purchaseWarningListener, platform_string);
		} else if (!movieShowing.hasStreamingService()) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable_free_purchase_warning", purchaseWarningListener);

		} else {
			// An invalid location without a network connection gets the not-connected alert.
			// Otherwise the geo restriction picks between the out-of-country, out-of-home and
			// generic warnings.
			if (!movieShowing.isLocationValid()) {
				if (!Reachability.getInstance().isReachable()) {
					MoxiSharedPreferences.displayAlert("alert_not_streamable_not_connected", alertCancelListener);
				} else {
					// The restriction value is used as an ordinal into
					// EStreamableGeoRestrictions.values().
					EStreamableGeoRestrictions restrictions = EStreamableGeoRestrictions.values()[movieShowing.getGeoRestrictions().intValue()];
					switch (restrictions) {
						case STREAMABLE_IN_COUNTRY:
							MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_country_free_purchase_warning", purchaseWarningListener);
							break;
						case STREAMABLE_IN_HOME_OR_ON_NETWORK:
							MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_home_free_purchase_warning", purchaseWarningListener);
							break;
						default:
							MoxiSharedPreferences.displayAlert("alert_not_streamable_free_purchase_warning", purchaseWarningListener);
							break;
					}

				}

			} else {
				// Once every check passes, the free asset is rented and _pendingWatch is set.
				// Playback starts later, when the vod_asset_update broadcast reports the asset as
				// rented.
				VODManager.getInstance().purchaseVodAsset((VODAsset) _showing);
				configureActivity();
				_pendingWatch = true;

			}
		}
	}

	/**
	 * Asks for a PIN only when the showing itself is locked and parental controls are on. The
	 * checks run only if the PIN was entered.
	 */
	private void handleWatchFreeVodOnDeviceButton() {
		// ask for the PIN when the showing is locked and parental controls are
		// on
		if (_showing.getLockType() == EPCLockType.PCLOCK_LOCKED
				&& ParentalControls.getInstance().getStatus() == EPCStatus.PCSTATUS_ON) {

			// Setup the return listener if the PIN is correct
			ParentalControls.PINEntryListener listener = new ParentalControls.PINEntryListener() {
				@Override
				public void onPINEntryResult(boolean entered) {
					if (entered) {
						handleWatchFreeVodOnDeviceButtonWithChecks();
					}
				}
			};
			// Fire it off
			ParentalControls.getInstance().suspend(listener, true);

		} else {
			handleWatchFreeVodOnDeviceButtonWithChecks();
		}
	}

	/**
	 * Stacks the RecordingOptionsOverlay. The edited options come back through saveOptions.
	 */
	private void options(RecordingOptionsParcel optionsParcel) {
		addOverlayFragment(RecordingOptionsOverlay.newInstance(optionsParcel), true);
	}

	/**
	 * Acts only on an in-progress recording. Like delete, it asks for confirmation when
	 * recording_ask_delete is on and cancels on BUTTON_NEGATIVE.
	 */
	private void handleCancelButton() {
		if (_recording != null && _status == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress) {
			if (_prefs.getBoolean("recording_ask_delete", true)) {
				MoxiSharedPreferences.OnAlertButtonListener listener = new MoxiSharedPreferences.OnAlertButtonListener() {

					@Override
					public void onClick(int requestId, int buttonId) {
						if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
							_dvr.cancelRecording(_recording);

							UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "showing.overlay.cancel", null, null);

						}
					}
				};
				MoxiSharedPreferences.displayAlert("alert_show_cancel_message", listener, "alert_no", "alert_yes");
			} else {
				_dvr.cancelRecording(_recording);
				UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "showing.overlay.cancel", null, null);
			}
		}
	}

	/**
	 * Skips scheduling while a show scheduling action is already pending, so repeated taps do not
	 * queue duplicates. Any exception is logged and not rethrown.
	 */
	private void handleRecordShowButton() {
		try {
			if (!activityPending(IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SHOW)) {
				record(false);
				UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "showing.overlay.record.once", null, null);
			}
		} catch (Exception e) {
			Log.w(TAG, "handleRecordShowButton " + e.getMessage());
		}
	}

	/**
	 * Same as the record-show handler, but guarded by the series scheduling action and recording
	 * the series.
	 */
	private void handleRecordSeriesButton() {
		try {
			if (!activityPending(IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SERIES)) {
				record(true);
				UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "showing.overlay.record.series", null, null);
			}
		} catch (Exception e) {
			Log.w(TAG, "handleRecordSeriesButton " + e.getMessage());
		}
	}

	/**
	 * Shared by the purchase warning alerts. The positive button rents the asset anyway and sets
	 * _pendingWatch; the negative button only logs.
	 */
	MoxiSharedPreferences.OnAlertButtonListener purchaseWarningListener = new MoxiSharedPreferences.OnAlertButtonListener() {

		@Override
		public void onClick(int requestId, int buttonId) {
			if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
				Log.d(TAG, "Cancel");
			} else if (buttonId == DialogInterface.BUTTON_POSITIVE) {
				Log.d(TAG, "Rent");
				VODManager.getInstance().purchaseVodAsset((VODAsset) _showing);
				configureActivity();
				_pendingWatch = true;
			}
		}
	};

	/**
	 * For VOD it runs the same ordered checks as the free path, without the subscription step, and
	 * rents once they pass. For other showings the purchase is a PPV recording: record(false) runs
	 * unless a PPV purchase is already pending.
	 */
	private void handlePurchaseButtonWithChecks() {
		if (_showing instanceof VODAsset) {
			VODAsset vodAsset = (VODAsset) _showing;
			VODShowing movieShowing = vodAsset.getMovieShowing();

			if (movieShowing == null) {
				MoxiSharedPreferences.displayAlert("alert_not_streamable_purchase_warning", purchaseWarningListener);
			} else if (!movieShowing.isEntitled()) {
				MoxiSharedPreferences.displayAlert("alert_not_streamable_purchase_warning", purchaseWarningListener);
			} else if (!movieShowing.isLicensed()) {
				MoxiSharedPreferences.displayAlert("alert_not_streamable_not_licensed_purchase_warning", purchaseWarningListener);
			} else if (!movieShowing.isPlatformSupported()) {
				String platform_string = getResources().getString(R.string.android_tablet);
				if (MoxiDefaults.defaults().isPhone()) {
					platform_string = getResources().getString(R.string.android_phone);
				}

				MoxiSharedPreferences.displayAlert("alert_not_streamable_unsupported_platform_purchase_warning", purchaseWarningListener, platform_string);
			} else if (!movieShowing.hasStreamingService()) {
				MoxiSharedPreferences.displayAlert("alert_not_streamable_purchase_warning", purchaseWarningListener);

			} else {
				if (!movieShowing.isLocationValid()) {
					if (!Reachability.getInstance().isReachable()) {
						MoxiSharedPreferences.displayAlert("alert_not_streamable_not_connected", alertCancelListener);
					} else {
						EStreamableGeoRestrictions restrictions = EStreamableGeoRestrictions.values()[movieShowing.getGeoRestrictions().intValue()];
						switch (restrictions) {
							case STREAMABLE_IN_COUNTRY:
								MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_country_purchase_warning", purchaseWarningListener);
								break;
							case STREAMABLE_IN_HOME_OR_ON_NETWORK:
								MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_home_purchase_warning", purchaseWarningListener);
								break;
							default:
								MoxiSharedPreferences.displayAlert("alert_not_streamable_purchase_warning", purchaseWarningListener);
								break;
						}

					}

				} else {
					VODManager.getInstance().purchaseVodAsset((VODAsset) _showing);
					configureActivity();
					_pendingWatch = true;

				}
			}
		} else {
			// Schedules through record, which opens the editor with the PPV save label when the
			// DVR does not use defaults.
			if (!activityPending(IDVRAction.EDVRAction.DVR_ACTION_PURCHASING_PPV)) {
				record(false);
				UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "showing.overlay.purchase", null, null);
			}
		}
	}

	/**
	 * Asks for a PIN before purchasing when either rule applies. Legacy rule: the showing is
	 * locked and parental controls are on. Newer rule: the account requires a PIN for VOD and a
	 * non-empty PIN is stored. For example, with controls off, the newer rule alone still prompts.
	 */
	private void handlePurchaseButton() {
		boolean roomForPin = false;
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

		ParentalControls parentalControls = ParentalControls.getInstance();
		String storedPIN = parentalControls.getPIN();

		boolean roomForPinLegacy = ((_showing.getLockType() == EPCLockType.PCLOCK_LOCKED) && (parentalControls.getStatus() == EPCStatus.PCSTATUS_ON));
		boolean roomForPinNew = (prefs.getBoolean("%%prefix:account%%parental_controls_vod_require_pin", false) && (storedPIN != null) && (storedPIN.length() > 0));

		roomForPin = roomForPinLegacy || roomForPinNew;

		if (roomForPin) {
			// Setup the return listener if the PIN is correct
			ParentalControls.PINEntryListener listener = new ParentalControls.PINEntryListener() {
				@Override
				public void onPINEntryResult(boolean entered) {
					if (entered) {
						handlePurchaseButtonWithChecks();
					}
				}
			};
			// Fire it off
			ParentalControls.getInstance().suspend(listener, true, R.string.parental_controls_enter_pin_purchase);

		} else {
			handlePurchaseButtonWithChecks();
		}
	}

	/**
	 * Opens the picker over all Moxis with this overlay as listener, so a choice arrives in
	 * onMoxiPicked. Exceptions from showing the dialog are logged and not rethrown.
	 */
	private void showDeviceSelection() {

		MoxiPickerDialog fragment = MoxiPickerDialog.newInstance(Moxi.getMoxis(), this, false);
		try {
			fragment.show(getFragmentManager(), "pickMoxiDialog");
		} catch (Exception e) {
			Log.w(TAG, "handleMediaPlayerButton " + e.getMessage());
		}
	}

	/**
	 * Used for alerts that only inform the user; every button just dismisses.
	 */
	MoxiSharedPreferences.OnAlertButtonListener alertCancelListener = new MoxiSharedPreferences.OnAlertButtonListener() {

		@Override
		public void onClick(int requestId, int buttonId) {
			// show alert only, no action
		}
	};

	/**
	 * The positive button opens the settings screen, where the user can manage streaming devices.
	 */
	MoxiSharedPreferences.OnAlertButtonListener alertListenerMobileDeviceNotEntitled = new MoxiSharedPreferences.OnAlertButtonListener() {

		@Override
		public void onClick(int requestId, int buttonId) {
			if (buttonId == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent(BaseApplication.getAppContext(), SettingsActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Second step of the cellular confirmation. The negative button stores player_watch_over_wwan
	 * as true and starts playback, so later watches over cellular skip both alerts.
	 */
	MoxiSharedPreferences.OnAlertButtonListener alertListenerWwanStreamingConfirmation = new MoxiSharedPreferences.OnAlertButtonListener() {

		@Override
		public void onClick(int requestId, int buttonId) {
			if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
				MoxiSharedPreferences.getInstance().putBoolean("player_watch_over_wwan", true);
				watchOnPlayer();
			}
		}
	};

	/**
	 * First step of the cellular prompt. Its negative button leads to the confirmation alert; any
	 * other button ends the flow.
	 */
	MoxiSharedPreferences.OnAlertButtonListener alertListenerWwanStreamingEnable = new MoxiSharedPreferences.OnAlertButtonListener() {

		@Override
		public void onClick(int requestId, int buttonId) {
			if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
				MoxiSharedPreferences.displayAlert("alert_wwan_streaming_confirmation", alertListenerWwanStreamingConfirmation);
			}

		}
	};

	/**
	 * Validates _playerShowing in order: missing, subscription, licence, platform, streaming
	 * service, then location. After that, if the streaming service requires it, the current
	 * streaming device must be entitled. Last comes the cellular check, and only then does
	 * watchOnPlayer run. Each failure shows exactly one alert.
	 */
	private void watchOnPlayerWithChecks() {
		boolean canWatch = true;
		if (_playerShowing == null) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable", alertCancelListener);
		} else if (_playerShowing.isSubscribable() && !_playerShowing.isSubscribed()) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable_not_subscribed", alertCancelListener);
		} else if (!_playerShowing.isLicensed()) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable_not_licensed", alertCancelListener);
		} else if (!_playerShowing.isPlatformSupported()) {
			String platform_string = getResources().getString(R.string.android_tablet);
			if (MoxiDefaults.defaults().isPhone()) {
				platform_string = getResources().getString(R.string.android_phone);
			}
			MoxiSharedPreferences.displayAlert("alert_not_streamable_unsupported_platform", alertCancelListener, platform_string);

		} else if (!_playerShowing.hasStreamingService()) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable", alertCancelListener);
		} else {
			if (!_playerShowing.isLocationValid()) {
				if (!Reachability.getInstance().isReachable()) {
					MoxiSharedPreferences.displayAlert("alert_not_streamable_not_connected", alertCancelListener);
				} else {
					EStreamableGeoRestrictions restrictions = EStreamableGeoRestrictions.values()[_playerShowing.getGeoRestrictions().intValue()];
					switch (restrictions) {
						case STREAMABLE_IN_COUNTRY:
							MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_country", alertCancelListener);
						break;
						case STREAMABLE_IN_HOME_OR_ON_NETWORK:
							MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_home", alertCancelListener);
							break;
						default:
							MoxiSharedPreferences.displayAlert("alert_not_streamable", alertCancelListener);
						break;
					}
				}
			} else {
				canWatch = true;
				// When the streaming service requires entitlement and the device is not entitled,
				// the alert depends on mobile_setting_managedevices. If the user can manage
				// devices, the alert offers the settings screen.
				if (_playerShowing.getStreamingService().isEntitlementRequired()) {
					if (!MoxiAccount.activeAccount().getCurrentStreamingDevice().isEntitled()) {
						canWatch = false;
						// tell the user this device is not entitled to stream
						if (MoxiSharedPreferences.getInstance().getBoolean("mobile_setting_managedevices", false)) {
							MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_device_not_entitled_user_can_manage_devices", alertListenerMobileDeviceNotEntitled);
						} else {
							MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_device_not_entitled_user_cannot_manage_devices", alertCancelListener);
						}
					}
				}

				// On a cellular connection without stored consent, the two-step cellular prompt
				// runs first; otherwise playback starts at once.
				if (canWatch) {
					boolean isConnectedWWAN = UpnpDiscoveryManager.getSharedSingleton().getReachability().isReachableViaWWAN();

					boolean ok_use_cellular = MoxiSharedPreferences.getInstance().getBoolean("player_watch_over_wwan", false);

					if (isConnectedWWAN && (!ok_use_cellular)) {
						MoxiSharedPreferences.displayAlert("alert_wwan_streaming_enable", alertListenerWwanStreamingEnable);
					} else {
						watchOnPlayer();
					}
				}
			}
		}

	}

	/**
	 * VOD plays the movie showing. Other items play whatever getStreamShowing picks, which may be
	 * null and then triggers the not-streamable alert.
	 */
	private void handleWatchOnDeviceButton() {
		if (_showing instanceof VODAsset) {
			VODAsset asset = (VODAsset) _showing;
			_playerShowing = asset.getMovieShowing();

		} else {
			_playerShowing = getStreamShowing();
		}

		watchOnPlayerWithChecks();
	}

	/**
	 * Chooses the same target as watching on the device. No resume position is passed to the
	 * player here.
	 */
	private void handleResumeOnDeviceButton() {
		if (_showing instanceof VODAsset) {
			VODAsset asset = (VODAsset) _showing;
			_playerShowing = asset.getMovieShowing();

		} else {
			_playerShowing = getStreamShowing();
		}

		watchOnPlayerWithChecks();
	}

	/**
	 * The main button in Moxi mode goes to the saved default Moxi, or to the picker when none is
	 * found.
	 */
	private void handleWatchOnMPButton() {
		watchOnDefaultMoxi();
	}

	private void handleWatchOptionButton() {
		showDeviceSelection();
	}

	/**
	 * The button is visible only when _seriesRecording exists, and the series overlay opens with
	 * its identity.
	 */
	private void handleSeriesRecordingButton() {
		SeriesRecordingOverlay sro = SeriesRecordingOverlay.newInstance(_seriesRecording.getIdentity());
		addOverlayFragment(sro, true);
	}

	/**
	 * Shows the airings pane. The series airings view is built and fetched only once, when the
	 * pane is still empty. For VOD the pane is left empty.
	 */
	private void handleMoreAiringsButton() {
		_detailsTab.setVisibility(View.GONE);
		_castAndCrewTab.setVisibility(View.GONE);
		_socialTab.setVisibility(View.GONE);
		_moreAiringsTab.setVisibility(View.VISIBLE);

		// A recording builds the view from its own identity. A guide showing passes both the
		// program and the showing identity.
		if (_moreAiringsTab.getChildCount() == 0) {
			if (this.getShowing() instanceof VODAsset) {
				return;
			} else if (_showing instanceof DVRRecording) {
				_seriesAiringsView = new SeriesAiringsView(getActivity(), this.getShowing().getIdentity(), this);
			} else {
				_seriesAiringsView = new SeriesAiringsView(getActivity(), this.getShowing().getProgram().getIdentity(), this.getShowing().getIdentity(),
						this);
			}

			_moreAiringsTab.removeAllViews();
			_moreAiringsTab.addView(_seriesAiringsView);

			_seriesAiringsView.fetchData(_showing.getProgram().getIdentity(), _showing.getIdentity(), _showing.getProgram().getSeriesID());
		}
	}

	/* quick watch the showing */
	private void watchOnPlayer() {
		if (_playerShowing.hasRecordings()) {
			_dvr.recordingForShowing(_playerShowing).getShowingStatus();
		}

		// The player action follows the target type: VOD asset, DVR show recording, or any other
		// showing.
		String action = "";
		if (_playerShowing instanceof IVODAsset) {
			action = "action_view_vod";
		} else if (_playerShowing instanceof DVRShowRecording) {
			action = "action_view_recording";
		} else {
			action = "action_view_showing";
		}
		openPlayer(action, null);
	}

	/**
	 * Launches PlayerActivity. The streamable id is parsed to an int from showingId or
	 * _playerShowing's identity. For VOD, the resource id of a VODShowing is added too.
	 */
	private void openPlayer(String action, String showingId) {

		Intent intent = new Intent(getActivity(), PlayerActivity.class);
		Bundle extras = new Bundle();
		intent.setAction(action);

		// The identity must be a decimal string, because Integer.valueOf throws otherwise.
		extras.putInt("id_stremeable_object", Integer.valueOf(showingId == null ? _playerShowing.getIdentity() : showingId));
		if (action.equals("action_view_vod")) {
			if (_playerShowing instanceof VODShowing) {
				VODShowing vs = (VODShowing) _playerShowing;
				extras.putInt("id_resource_id", Integer.valueOf(vs.getResource().getIdentity()));
			}
		}

		// the bottom bar is always shown
		MoxiSharedPreferences.getInstance().getBoolean("player_bottom_bar_visible", true);
		extras.putBoolean("show_player_bottom_bar", true);

		intent.putExtras(extras);
		getActivity().startActivity(intent);
		// After launching, this device's UUID is stored as the default watch device and a watch
		// usage event is sent.
		MoxiSharedPreferences.getInstance().putString("setting_watch_default_device", MoxiDefaults.defaults().UUID());
		UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "showing.overlay.watch", null, null);
	}

	/**
	 * Looks up the saved default device by name. If it is not found, the picker opens. Without an
	 * active account nothing happens.
	 */
	private void watchOnDefaultMoxi() {
		String defaultMoxiPref = MoxiSharedPreferences.getInstance().getString("setting_watch_default_device", null);

		IMoxiAccount activeAccount = MoxiAccount.activeAccount();
		IMoxi defaultMoxi = null;
		if (activeAccount != null) {

			defaultMoxi = activeAccount.moxiWithName(defaultMoxiPref);
			if (defaultMoxi != null) {
				watchOnMoxi(defaultMoxi);
			} else {
				showDeviceSelection();
			}
		}
	}

	/**
	 * Activates the picked Moxi if needed, because the command checks and the watch and play calls
	 * below all go through Moxi.activeMoxi().
	 */
	private void watchOnMoxi(IMoxi moxi) {
		if (!moxi.isActive()) {
			moxi.activate();
		}
		// Local or Watch Command API supported
		boolean watchOk = moxi.isLocal();
		// A local Moxi may watch directly. A remote one must accept a watch-play command, or
		// nothing is sent and the default device is not changed.
		if (!watchOk) {
			WatchCommand watchCommand = new WatchCommand(Moxi.activeMoxi());
			if (watchCommand.canSendWatchPlay()) {
				watchOk = true;
			}
		}

		// A started recording is played from the DVR. Anything else is watched live. The Moxi's
		// name then becomes the default watch device.
		if (watchOk) {
			if (_recording != null && (_recording.getShowingStatus() == DVRShowingStatus.DVRShowingStatusInProgress || _recording.getShowingStatus() == DVRShowingStatus.DVRShowingStatusComplete)) {
				play();
			} else {
				watch();
			}

			MoxiSharedPreferences.getInstance().putString("setting_watch_default_device", moxi.getName());
			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "showing.overlay.watch", null, null);
		}

	}

	/**
	 * When the overlay shows a DVR show recording it plays that recording. Otherwise it sends a
	 * watch command for the showing to the active Moxi.
	 */
	private void watch() {
		if (_showing instanceof DVRShowRecording) {
			play();
		} else {
			if (_showing != null && Moxi.activeMoxi() != null) {
				WatchCommand watchCommand = new WatchCommand(Moxi.activeMoxi());
				watchCommand.watch(_showing);
			}
		}
	}

	/**
	 * Does nothing without a recording or an active Moxi.
	 */
	private void play() {
		if (_recording != null && Moxi.activeMoxi() != null) {
			WatchCommand watchCommand = new WatchCommand(Moxi.activeMoxi());
			watchCommand.watch(_recording);
		}
	}

	/**
	 * Picks what to stream. A VOD asset streams itself. For a guide Showing the current airing on
	 * its channel is fetched. A started recording is used when it is streamable, when no
	 * streamable live airing exists, or when the recording is not on air now; otherwise the live
	 * airing is used.
	 */
	private IShowingBase getStreamShowing() {
		IShowingBase streamShowing = _showing;

		if (!(_showing instanceof VODAsset)) {
			IShowingBase liveShowing = null;

			// The guide lookup takes the current time in whole seconds, and only guide Showing
			// objects get a live candidate.
			if (_showing instanceof Showing) {
				long now = new Date().getTime();
				int startTime = (int) (now / 1000);
				liveShowing = GuideManager.getInstance().getCurrentShowingWithChannelId(_showing.getStation().getStationChannelId(), startTime);
			}

			// Only recordings that are in progress or complete can be streamed.
			IShowingBase recording = null;
			if (_recording != null && (_recording.getShowingStatus() == DVRShowingStatus.DVRShowingStatusInProgress || _recording.getShowingStatus() == DVRShowingStatus.DVRShowingStatusComplete)) {
				recording = _recording;
			}

			boolean useRecording = false;

			// Example: an in-progress, non-streamable recording that is on air now, with a
			// streamable live airing, falls through to the live airing. The same recording after
			// it ends is used instead.
			if (recording != null) {
				Log.i(TAG, "streamShowing: has recording");
				if (recording.isStreamable()) {
					Log.i(TAG, "streamShowing: recording is streamble");
					useRecording = true;
				} else if (liveShowing == null || !liveShowing.isStreamable() || recording.onAirAt(new GregorianCalendar(), null) != 0) {
					Log.i(TAG, "streamShowing: live not streamable or recording not on now");
					useRecording = true;
				}
			}

			if (useRecording) {
				Log.i(TAG, "streamShowing: use recording");
				streamShowing = recording;
			} else {
				Log.i(TAG, "streamShowing: use live");
				streamShowing = liveShowing;
			}
		}

		return streamShowing;
	}

	/* Interface callbacks */

	@Override
	public void heedDVRUpdate() {
		// When the overlay shows a recording that the DVR no longer has, it removes itself and
		// skips reconfiguring. The series airings view is still notified either way.
		boolean result = true;

		if (_recording != null && _showing == _recording) {
			if (_dvr.recordingForIdentity(_recording.getIdentity()) == null) {
				safeRemoveOverlay(true);
				result = false;
			}
		}

		if (result) {
			configure();
		}

		if (_seriesAiringsView != null) {
			_seriesAiringsView.heedDVRUpdate();
		}
	}

	@Override
	public void heedMessageRemove() {
		if (_showing != null) {
			boolean result = true;

			configureActivity();

			if (_recording != null && (_showing == _recording)) {
				if (_recording.isInvalid() || _dvr.recordingForIdentity(_recording.getIdentity()) == null) {
					safeRemoveOverlay(true);
					result = false;
				}
			}

			if (result) {
				configure();
			}
		}
	}

	/**
	 * A new message only affects the activity label, so the buttons are left alone.
	 */
	@Override
	public void heedMessageAdd() {
		if (_showing != null) {
			configureActivity();
		}
	}

	// remove ShowingDetailsOverlay when parent controls status changed
	@Override
	public void heedParentalControlsStatus() {
		// Closes at once if the showing is locked or its station is blocked, or defers the close
		// through _shouldClose while not resumed. Otherwise the upcoming episode rows are rebuilt
		// from the adapter.
		IStationBase updatedStation = getUpdatedStation();

		if ((_showing != null && (_showing.getLockType() != EPCLockType.PCLOCK_UNLOCKED)) || (updatedStation != null && updatedStation.isBlocked())) {
			if (isResumed()) {
				closeOverlay();
			} else {
				_shouldClose = true;
			}
		} else {
			if (_adapter != null && _adapter.getCount() > 0) {
				_asset.removeAllViews();
				showUpcomingEpisodes();
			}
		}

		if (_seriesAiringsView != null && isResumed()) {
			_seriesAiringsView.heedParentalControlsStatus(isVisible());
		}

	}

	/**
	 * Removes this overlay only when no overlay is on top or the top one is of this class. Then it
	 * notifies a recording options overlay that is now on top.
	 */
	private void closeOverlay() {
		boolean canRemoveFragment = true;

		Fragment currentOverlay = getOverlayFragment();
		if (currentOverlay != null) {
			if (this.getClass().getName().equals(currentOverlay.getClass().getName())) {
				canRemoveFragment = true;
			} else {
				canRemoveFragment = false;
			}
		}

		if (canRemoveFragment) {
			removeOverlay(true);
			removeOptionsOverlays();
		}
	}

	/**
	 * After the removal, a RecordingOptionsOverlay now on top is passed the parental-controls
	 * change too.
	 */
	private void removeOptionsOverlays() {
		Fragment currentOverlay = getOverlayFragment();
		if (currentOverlay != null) {
			if (currentOverlay instanceof RecordingOptionsOverlay) {
				((RecordingOptionsOverlay) currentOverlay).heedParentalControlsStatus();
			}

		}
	}

	@Override
	public void heedLogosUpdate(String tag) {
		if (_seriesAiringsView != null) {
			_seriesAiringsView.heedLogosUpdate(tag);
		}
	}

	@Override
	public int getLayout() {
		return R.layout.fragment_show_details;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume restarts the close check with a fresh retry count, and removing pending
		// callbacks first prevents two retry chains from running at once.
		if (_closeHandler != null) {
			_closeHandler.removeCallbacks(closeRunnable);
			_waitCount = 0;
			_closeHandler.post(closeRunnable);
		}

		setTitle("");
	}

	/**
	 * Waits until the fragment is visible before checking the locks. While hidden it re-posts
	 * itself every 500 ms, at most MAX_COUNT_RETRY times, and then stops.
	 */
	private Runnable closeRunnable = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "closeRunnable-->isVisible(): " + isVisible());
			if (isVisible()) {
				_closeHandler.removeCallbacks(closeRunnable);

				checkToCloseOverlay();
			} else {
				if (_waitCount < MAX_COUNT_RETRY) {
					_waitCount++;
					_closeHandler.postDelayed(closeRunnable, 500);
				} else {
					_closeHandler.removeCallbacks(closeRunnable);

				}
			}
		}
	};

	/**
	 * Removes the overlay when there is no showing, or when the showing or its updated station is
	 * not unlocked under parental controls. The retry count is reset either way.
	 */
	private void checkToCloseOverlay() {

		Log.d(TAG, "checkToCloseOverlay");
		IStationBase updatedStation = getUpdatedStation();
		ParentalControls parentalControls = ParentalControls.getInstance();

		// Passing true to lockTypeForShowing matches the check used for recommendations before
		// they open.
		if (_showing == null
				|| parentalControls.lockTypeForShowing(_showing, true) != ParentalControls.EPCLockType.PCLOCK_UNLOCKED
				|| (parentalControls.lockTypeForStation(updatedStation) != ParentalControls.EPCLockType.PCLOCK_UNLOCKED)) {
			Log.d(TAG, "onResume removeAllOverlays isVisible=" + isVisible());
			removeOverlay(true);
		}

		_waitCount = 0;
	}

	/* Handle interface callbacks */

	// Tracker implementation
	@Override
	public String getTrackerIdentity() {
		return _trackerIdentity;
	}

	/**
	 * Builds the breadcrumb title from the show_breadcrumb_base format string and the showing's
	 * title.
	 */
	@Override
	public String getTitle() {
		return String.format(getResources().getString(R.string.show_breadcrumb_base), _showing.getTitle());
	}

	@Override
	public void onMoxiPickedOnDevice() {
		// Not Implemented
	}

	@Override
	public void onMoxiPicked(IMoxi moxi) {
		watchOnMoxi(moxi);

		// Without multi-player support the watch button is hidden after a pick.
		if (!MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
			_watchDropDownButton.setVisibility(View.GONE);
		}
	}


	// Private Helper methods
	private void colorizeTextTextView(TextView textView, int labelId, String textToColorize, Integer... args) {
		// Writes the label in the header color, then appends the value. The value uses the
		// synopsis color by default. When a color resource id is passed, the value is italic in
		// that color, as the VOD expiry annotation does.
		Context c = BaseApplication.getAppContext();
		Spannable colorLabel = new SpannableString(c.getResources().getString(labelId));
		colorLabel.setSpan(new ForegroundColorSpan(c.getResources().getColor(R.color.overlay_tab_more_data_header_color)), 0, colorLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(colorLabel);
		int color;
		Spannable styledColored = new SpannableString(textToColorize);
		// Only the first extra argument is used, and it must be a color resource id.
		if (args.length > 0) {
			color = args[0];
			styledColored.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, styledColored.length(), 0);
		} else {
			color = R.color.overlay_tab_synopsis_text_color;
		}
		styledColored.setSpan(new ForegroundColorSpan(c.getResources().getColor(color)), 0, styledColored.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.append(styledColored);
	}

	/**
	 * Live streaming needs both the live flag and the Android streaming flag. The VOD check below
	 * pairs the VOD flag with the same Android flag.
	 */
	private static boolean isLiveStreamingEntitelmentEnabled() {
		return MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_live", false) && MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false);
	}

	private static boolean isVodStreamingEntitelmentEnabled() {
		return MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_vod", false) && MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false);
	}

	/**
	 * Child views remove overlays through this callback, which forwards to removeOverlay.
	 */
	@Override
	public void onRemoveFragment(boolean animated) {
		removeOverlay(animated);
	}

	/**
	 * Child views add overlays through this callback, which stacks the fragment with animation.
	 */
	@Override
	public void onAddFragment(Fragment fragment) {
		addOverlayFragment(fragment, true);
	}
}
