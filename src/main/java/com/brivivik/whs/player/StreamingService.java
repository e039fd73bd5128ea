/*
 * Abstract base for a video player service that keeps the state shared by every concrete player:
 * service, stream and control status, audio language and closed caption track lists, debug buffers
 * and a stream info map. State changes reach each attached StatusEventListener through the notify
 * methods. The constructor sets the initial statuses, calls the subclass's initialize(), loads the
 * saved language and caption preferences, and arms an OperationProgressTimer whose expiry reports
 * a fatal timeout error. Subclasses register caption tracks with addClosedCaption, call
 * completeClosedCaptionsLoading to pad the list and apply the saved caption, and apply track
 * changes through the abstract change methods. Usage-tracker events, a network check and video
 * zoom sizing are also provided here.
 */
package com.brivivik.whs.player;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.player.Language;
import com.brivivik.whs.util.network.IReachability;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.preferences.ClosedCaption;
import com.brivivik.whs.util.preferences.IClosedCaptionStyle;
import com.brivivik.whs.util.usage.UsageTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class StreamingService implements IStreamingService, SurfaceHolder.Callback {

	private static String TAG = "StreamingService";

	/**
	 * Public key names, grouped under an emergency alert prefix; nothing in this class reads them.
	 */
	public static final String EAS_ALERT_TYPE = "eas_alert_type";
	public static final String EAS_EVENT_CHANNEL = "eas_event_channel";
	public static final String EAS_EVENT_ID = "eas_event_id";
	public static final String EAS_EVENT_MESSAGE = "eas_event_message";
	public static final String EAS_EVENT_DURATION = "eas_event_duration";
	public static final String EAS_EVENT_PRIORITY = "eas_event_priority";
	public static final String EAS_EVENT_TYPE = "eas_event_type";

	// Add const settings keys
	private static final String STREAMING_OPERATIONS_TIMEOUT = "streaming_operations_timeout";
	/**
	 * Used when no timeout is stored under STREAMING_OPERATIONS_TIMEOUT: 120000 ms, which is two
	 * minutes.
	 */
	private static final int STREAMING_OPERATIONS_TIMEOUT_DEFAULT_MILLISECONDS = 120000;

	/**
	 * Maximum number of timestamped entries kept in _debugEvents; older entries are dropped first.
	 */
	private static final int DEBUG_EVENTS_BUFFER = 100;

	// Usage tracker
    public static String USEGE_TRACKER_CATEGORY = "streaming";
    /**
     * Label values returned by getUsageTrackerLabel for the usage tracker's label field.
     */
    public static String USEGE_TRACKER_LABEL_LIVE = "live";
    public static String USEGE_TRACKER_LABEL_RECORDING = "recording";
    public static String USEGE_TRACKER_LABEL_VOD = "vod";
    /**
     * Epoch milliseconds from which sendStopStreamingWithStatus measures the session length; it
     * stays 0 unless a subclass sets it.
     */
    protected long _streamingStartTime;
    protected VideoContentType _currentType;

	protected EStreamingServiceStatus _status; // status of the streaming service component
	/**
	 * Bit mask built from EControlStatus.getStatus() values; it equals CONTROL_STATUS_IDLE's value
	 * when nothing is pending.
	 */
	protected int _controlStatus; // control features status
	protected EStreamStatus _streamStatus; // status of stream processing

	protected ArrayList<Language> _availableLanguages = new ArrayList<Language>();
	protected ArrayList<String> _availableClosedCaptions = new ArrayList<String>();

	/**
	 * Maps each caption label shown to the user to the track key passed to addClosedCaption;
	 * padding labels have no entry.
	 */
	protected HashMap<String, String> _internalClosedCaptions = new HashMap<String, String>();

	protected String _noneLabel;

	private View _fragmentView;

	protected List<StatusEventListener> _eventListenerList = new ArrayList<StatusEventListener>();

	protected long _initStartTime = 0;

	protected ArrayList<String> _debugEvents = new ArrayList<String>();
	protected ArrayList<String> _debugInfo = new ArrayList<String>();

	protected Map<String, String> _streamInfo = new HashMap<String, String>();
	protected boolean _streaming = false;

	protected IReachability _internetReachability = Reachability.getInstance();

	protected String _preferredLanguage;
	protected String _preferredClosedCaption;
	protected boolean _controlSupported;
	protected boolean _recordingSupported;

	protected OperationProgressTimer _operationProgressTimer;
	protected IClosedCaptionStyle _ccStyleBySettings;

	public StreamingService() {

		// Both statuses are set before initialize() so the subclass starts from a known
		// not-connected state.
		updateStreamingServiceStatus(EStreamingServiceStatus.STREAMING_SERVICE_STATUS_UNINITIALIZED);
		updateStreamStatus(EStreamStatus.STREAM_STATUS_NOT_CONNECTED);

		// Runs before any field initializers of the subclass, so subclass fields still hold their
		// defaults here.
		initialize();

		// The lists are replaced after initialize() returns, so entries added during initialize()
		// do not survive.
		_availableLanguages = new ArrayList<Language>();
		_preferredLanguage =
				MoxiSharedPreferences.getInstance().getString("streaming_preferred_language",
				                                              null);
		// With no saved choice, the device's default language in ISO3 form is used.
		if (_preferredLanguage == null) {// no preferred language
			_preferredLanguage = Language.getDefaultISO3Language(); // get device
			// default
			// language
		}

		_availableClosedCaptions = new ArrayList<String>();
		// Only loaded here; the caption is not applied until completeClosedCaptionsLoading or
		// setPreferredClosedCaption.
		_preferredClosedCaption =
				MoxiSharedPreferences.getInstance()
				                     .getString("streaming_preferred_closed_caption", null);

		_controlSupported = false;
		_recordingSupported = false;

		// initialize
		initClosedCaptions();

		// Add operation Timer
		_operationProgressTimer = new OperationProgressTimer();

		// Add timeout from settings otherwise default
		int timeout =
				MoxiSharedPreferences.getInstance().getInt(STREAMING_OPERATIONS_TIMEOUT,
				                                           STREAMING_OPERATIONS_TIMEOUT_DEFAULT_MILLISECONDS);

		// Overridden on expiry: the subclass hook runs first, then generateError stops the timer
		// and sends a fatal timeout error to listeners.
		_operationProgressTimer.setExpirationTime(timeout);
		_operationProgressTimer.setOnTimeExpired(new TimeExpiredEvent() {

			@Override
			public void onTimeExpired(int expiredTime) {
				operationTimeExpired(expiredTime);
				generateError(EErrorSeverity.ERROR_SEVERITY_FATAL,
				              "alert_player_stream_timeout");
			}
		});
	}

	/**
	 * Builds the label from the list's current size, so with the none label at index 0 the first
	 * track becomes "CC1". If the Locale's display name differs from the lang string it is added
	 * in parentheses, with a leading star for SDH tracks. With no lang, or a display name equal to
	 * lang, the label is only "CCn" and the SDH star is left out.
	 */
	protected void addClosedCaption(String key, String lang, boolean isSdh) {
		String value = "CC" + _availableClosedCaptions.size();
		String strSDH = isSdh ? "*" : "";
		if (lang != null) {
			Locale l = new Locale(lang);
			if (!lang.equals(l.getDisplayName())) {
				value += " (" + strSDH + l.getDisplayName() + ")";
			}
		}

		_availableClosedCaptions.add(value);
		// The label is the key into this map; a repeated label replaces the earlier track key.
		_internalClosedCaptions.put(value, key);
	}

	protected void completeClosedCaptionsLoading() {

		// Add default to complete all language strings
		for (int caSize = _availableClosedCaptions.size(); caSize < 5; caSize++) {
			// Pads the list to five entries. For example, ["None", "CC1 (...)"] of size 2 gains
			// "CC2", "CC3" and "CC4". These labels have no entry in _internalClosedCaptions.
			_availableClosedCaptions.add("CC" + caSize);
		}
		
		String preferredCC =
				MoxiSharedPreferences.getInstance()
				                     .getString("streaming_preferred_closed_caption", null);
		
		// Reads the saved label again rather than _preferredClosedCaption and passes it to the
		// subclass even when it is null.
		changeClosedCaption(preferredCC);
	}

	protected void removeAllClosedCaptions() {
		_availableClosedCaptions.clear();
		_internalClosedCaptions.clear();
		// Adds the none label back so index 0 stays the "none" choice after clearing.
		initClosedCaptions();
	}

	private void initClosedCaptions() {

		_noneLabel =
				BaseApplication.getAppContext().getString(R.string.player_options_cc_none);

		if (_noneLabel != null) {
			// Inserting at index 0 keeps "none" ahead of all tracks; if the string resource lookup
			// gives null, no none entry is added.
			_availableClosedCaptions.add(0, _noneLabel);
		}

	}

	/**
	 * Returns whether or not the control operation are supported; pause, resume and stop
	 * 
	 * @return {@code true} if control operations are supported otherwise it should be
	 *         {@code false}.
	 */
	@Override
	public boolean controlSupported() {
		return _controlSupported;
	}

	/**
	 * Sets whether or not the control operation are supported pause, resume and stop
	 * 
	 * @param supported
	 *            {@code true} if control operations are supported otherwise it should be
	 *            {@code false}.
	 */
	@Override
	public void setControlSupported(boolean supported) {
		_controlSupported = supported;
	}

	/**
	 * Returns whether or not the recording operation are supported; record and stop
	 * 
	 * @return {@code true} if recording operations are supported otherwise it should be
	 *         {@code false}.
	 */
	@Override
	public boolean recordingSupported() {
		return _recordingSupported;
	}

	/**
	 * Sets whether or not the recording operation are supported; record and stop
	 * 
	 * @param supported
	 *            {@code true} if recording operations are supported otherwise it should be
	 *            {@code false}.
	 */
	@Override
	public void setRecordingSupported(boolean supported) {
		_recordingSupported = supported;
	}

	/**
	 * Returns preferred language iso3Language
	 * 
	 * @return the _preferredLanguage iso3Language
	 */
	@Override
	public String getPreferredLanguage() {
		return _preferredLanguage;
	}

	/**
	 * Sets preferred language by giving LanguageObject 1. check if given language available
	 * in _availableLanguages 2. save user settings 3. change audio language
	 * 
	 * @param newLanguage
	 */
	@Override
	public void setPreferredLanguage(Language newLanguage) {

		// A language not in the list is ignored: nothing is tracked, saved or changed.
		if (_availableLanguages.contains(newLanguage)) {

			// The usage event is sent before the preference is saved and the track switched.
			sendEventWithCategory(USEGE_TRACKER_CATEGORY,
								  UsageTrackerPlayerActions.LANGUAGE_CHANGE.getAction(), null,
								  null);

			_preferredLanguage = newLanguage.getIso3Language();
			// Stores the ISO3 code, which the constructor and
			// notifyAudioLanguageTracksAvailablility read back.
			MoxiSharedPreferences.getInstance().putString("streaming_preferred_language",
			                                              _preferredLanguage);

			changeAudioLanguage(newLanguage);
		}
	}

	/**
	 * returns preferred closed caption label
	 * 
	 * @return preferred closed caption label
	 */
	@Override
	public String getPreferredClosedCaption() {
		return _preferredClosedCaption;
	}

	/**
	 * returns available languages
	 * 
	 * @return the currently available languages
	 */
	@Override
	public List<Language> getAvailableLanguages() {
		return _availableLanguages;
	}

	/**
	 * returns available CC tracks
	 * 
	 * @return the currently available CC Tracks labels. Can be used to show to user
	 */
	@Override
	public List<String> getAvailableClosedCaptions() {
		return _availableClosedCaptions;
	}

	/**
	 * sets preferred closed caption and save it
	 * 
	 * @param preferredClosedCaption
	 *            closed caption label
	 */
	@Override
	public void setPreferredClosedCaption(String preferredClosedCaption) {
		// A null label is ignored. A label is accepted if it is in the list, or if no preference
		// was set yet even when it is not in the list.
		if (preferredClosedCaption != null) {
			if (_preferredClosedCaption == null
					|| _availableClosedCaptions.contains(preferredClosedCaption)) {

				sendEventWithCategory(USEGE_TRACKER_CATEGORY,
									  UsageTrackerPlayerActions.CC_CHANGE.getAction(), null, null);

				_preferredClosedCaption = preferredClosedCaption;
				MoxiSharedPreferences.getInstance()
				                     .putString("streaming_preferred_closed_caption",
				                                _preferredClosedCaption);

				changeClosedCaption(_preferredClosedCaption);
			}
		}

	}

	@Override
	public void attach(StatusEventListener newSENL) {
		Log.i(TAG, "attach");
		// Duplicates are skipped, so a listener receives each event once, in the order listeners
		// were attached.
		if (!_eventListenerList.contains(newSENL)) {
			_eventListenerList.add(newSENL);
		}
	}

	@Override
	public void detach(StatusEventListener newSENL) {
		Log.i(TAG, "detach");
		if (_eventListenerList.contains(newSENL)) {
			_eventListenerList.remove(newSENL);
		}

	}

	@Override
	public void setFragmentView(View fragmentView) {
		this._fragmentView = fragmentView;
	}

	@Override
	public View getFragmentView() {
		return _fragmentView;
	}

	@Override
	public void destroyView() {
		// Detaches the view from its parent only when that parent is a ViewGroup; the reference is
		// dropped either way.
		if (_fragmentView != null && _fragmentView.getParent() instanceof ViewGroup) {
			((ViewGroup) _fragmentView.getParent()).removeView(_fragmentView);
		}
		_fragmentView = null;
	}

	protected void generateError(EErrorSeverity severity, String alertKey) {

		// The operation timer stops before listeners hear of the error.
		_operationProgressTimer.stop();

		Bundle data = new Bundle();
		// Listeners read the error through these bundle keys; the severity is stored as a
		// Serializable enum.
		data.putSerializable("key_ss_error_severity", severity);
		data.putString("key_ss_error_alert_key", alertKey);

		notifyControlStatusEvent(EControlStatus.CONTROL_ERROR, data);
	}

	protected void generateError(EErrorSeverity severity, String alertKey, String arg) {

		_operationProgressTimer.stop();

		Bundle data = new Bundle();
		data.putSerializable("key_ss_error_severity", severity);
		data.putString("key_ss_error_alert_key", alertKey);
		// Same as the two-argument form plus an extra alert argument under its own key.
		data.putString("key_ss_error_alert_arg", arg);

		notifyControlStatusEvent(EControlStatus.CONTROL_ERROR, data);
	}

	protected void notifyControlStatusEvent(EControlStatus controlStatus, Bundle extraData) {
		// If passing null, create a non null one
		if (extraData == null) {
			// Listeners always receive a non-null bundle, even when the caller passes null.
			extraData = new Bundle();
		}

		for (StatusEventListener receiver : _eventListenerList) {
			receiver.onControlStatus(controlStatus, extraData);
		}
	}

	protected void notifyStreamingStatusEvent(EStreamStatus streamingStatus,
	                                          Bundle extraData) {
		// If passing null, create a non null one
		if (extraData == null) {
			extraData = new Bundle();
		}

		for (StatusEventListener receiver : _eventListenerList) {
			receiver.onStreamingStatus(streamingStatus, extraData);
		}
	}

	protected void notifyServiceStatusEvent(EStreamingServiceStatus streamingServiceStatus,
	                                        Bundle extraData) {
		// If passing null, create a non null one
		if (extraData == null) {
			extraData = new Bundle();
		}

		for (StatusEventListener receiver : _eventListenerList) {
			receiver.onServiceStatus(streamingServiceStatus, extraData);
		}
	}

	// debug
	protected void notifyDebugEvent(EStreamingDebugInfoType entryType, String entryInfo) {

		Date now = new Date();
		// The time stamp has only hours to milliseconds, so entries from different days look
		// alike.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
		String newEntryInfo =
				String.format("[%s]: %s", dateFormat.format(now), (entryInfo != null ? entryInfo
						: ""));

		// For events, the stamped text is buffered and sent. For stream info, the raw text
		// replaces the whole _debugInfo and is sent unstamped. For any other type, the stamped
		// text is sent but not stored.
		if (entryType == EStreamingDebugInfoType.DEBUG_INFO_EVENTS) {
			_debugEvents.add(newEntryInfo);

			int bufferSize = _debugEvents.size();

			// Drops the oldest entries until at most DEBUG_EVENTS_BUFFER remain; the 101st event
			// removes index 0.
			while (bufferSize > DEBUG_EVENTS_BUFFER) {
				_debugEvents.remove(0);
				bufferSize = _debugEvents.size();
			}
			entryInfo = newEntryInfo;
		}
		else if (entryType == EStreamingDebugInfoType.DEBUG_INFO_STREAM) {
			_debugInfo.clear();
			_debugInfo.add(entryInfo);
		}
		else {
			entryInfo = newEntryInfo;
		}

		for (StatusEventListener receiver : _eventListenerList) {
			receiver.onDebugEvent(entryType, entryInfo);
		}
	}

	// debug
	protected void notifyDebugEvent(EStreamingDebugInfoType entryType, ArrayList<String> entryInfo) {

		// Only stream info is stored, replacing all earlier lines; other types are forwarded
		// without being kept.
		if (entryType == EStreamingDebugInfoType.DEBUG_INFO_STREAM) {
			_debugInfo.clear();
			_debugInfo.addAll(entryInfo);
		}

		for (StatusEventListener receiver : _eventListenerList) {
			// Each listener receives the caller's list object itself.
			receiver.onDebugEvent(entryType, entryInfo);
		}
	}

	protected void updateStreamingServiceStatus(EStreamingServiceStatus newStatus) {
		// Repeating the current status does nothing; only three statuses produce a log line.
		if (newStatus != _status) {
			_status = newStatus;

			switch (_status) {
				case STREAMING_SERVICE_STATUS_UNINITIALIZED:
					Log.v(TAG, "Service Status: UNINITIALIZED");
					break;
				case STREAMING_SERVICE_STATUS_INITIALIZED:
					Log.v(TAG, "Service Status: INITIALIZED");
					break;
				case STREAMING_SERVICE_STATUS_CONNECTED:
					Log.v(TAG, "Service Status: CONNECTED");
					break;
			}
		}
	}

	protected void updateStreamStatus(EStreamStatus newStatus) {
		// Unlike service status, this always overwrites and refreshes the readable label in
		// _streamInfo. A status not listed below shows as "Unknown".
		_streamStatus = newStatus;

		String status = "Unknown";
		switch (_streamStatus) {
			case STREAM_STATUS_NOT_CONNECTED:
				status = "Not Connected";
				break;
			case STREAM_STATUS_CONNECTED:
				status = "Connected";
				break;
			case STREAM_STATUS_CONNECTING:
				status = "Connecting...";
				break;
			case STREAM_STATUS_STARTING:
				status = "Starting...";
				break;
			case STREAM_STATUS_BUFFERING:
				status = "Buffering...";
				break;
			case STREAM_STATUS_OPTIMIZING:
				status = "Optimizing...";
				break;
			case STREAM_STATUS_STREAMING:
				status = "Streaming";
				break;
			default:
		}

		_streamInfo.put("Stream Status", status);
	}

	protected void setControlStatus(EControlStatus newStatus) {
		Log.d(TAG, "Control Status SET  \t" + newStatus.name());
		// Sets the flag without touching other pending flags, so several operations can be busy at
		// once.
		_controlStatus = _controlStatus | newStatus.getStatus();

		// Stopping clears a pending start
		if (newStatus == EControlStatus.CONTROL_STATUS_STOPPING) {
			// With STARTING and STOPPING both set, only STOPPING and any other flags remain after
			// this step.
			_controlStatus = _controlStatus & ~EControlStatus.CONTROL_STATUS_STARTING.getStatus();
		}

		if (_controlStatus == EControlStatus.CONTROL_STATUS_IDLE.getStatus()) {
			Log.v(TAG, "Control Status: IDLE");
		}
		else {
			Log.v(TAG, String.format("Control Status: BUSY (%d)", _controlStatus));
		}
	}

	protected void clearControlStatus(EControlStatus newStatus) {
		Log.d(TAG, "Control Status CLEAR \t" + newStatus.name());
		// Clears just this flag; other pending operations keep the status busy.
		_controlStatus = _controlStatus & ~newStatus.getStatus();

		if (_controlStatus == EControlStatus.CONTROL_STATUS_IDLE.getStatus()) {
			Log.v(TAG, "Control Status: IDLE");
		}
		else {
			Log.v(TAG, String.format("Control Status: BUSY (%d)", _controlStatus));
		}
	}

	protected void updateStreaming(boolean newStatus) {
		_streaming = newStatus;
	}// updateStreaming

	protected abstract void initialize();

	protected abstract void changeAudioLanguage(Language newAudioLanguage);

	protected abstract void changeClosedCaption(String newClosedCaption);

	@Override
	public void register(Context context) {
		// Do nothing by default
	}

	@Override
	public IShowingBase getCurrentShowing() {
		// Do nothing by default
		return null;
	}

	@Override
	public boolean isEntitlementRequired() {
		// Do nothing by default

		return false;
	}

	@Override
	public abstract String getDrmType();

	/**
	 * Every style getter below reports isDefault as false.
	 */
	protected ClosedCaptionValue newResult(Boolean isDefault, float value) {
		return new ClosedCaptionValue(isDefault, value);
	}

	public ClosedCaptionValue getTextSize() {
		// _ccStyleBySettings must be assigned before any of these getters is called.
		return newResult(false, _ccStyleBySettings.getTextSize());
	}

	public ClosedCaptionValue getTextColor() {
		return newResult(false, _ccStyleBySettings.getTextColor());
	}

	public ClosedCaptionValue getTextOpacity() {
		return newResult(false, _ccStyleBySettings.getTextOpacity());
	}

	public ClosedCaptionValue getTextEdgeType() {
		return newResult(false, _ccStyleBySettings.getEdgeType());
	}

	public ClosedCaptionValue getTextEdgeColor() {
		return newResult(false, _ccStyleBySettings.getEdgeColor());
	}

	public ClosedCaptionValue getBackgroundColor() {
		return newResult(false, _ccStyleBySettings.getBackgroundColor());
	}

	public ClosedCaptionValue getBackgroundOpacity() {
		return newResult(false, _ccStyleBySettings.getBackgroundOpacity());
	}

	public ClosedCaptionValue getTextHighlightColor() {
		return newResult(false, _ccStyleBySettings.getTextHighlightColor());
	}

	public ClosedCaptionValue getTextHighlightOpacity() {
		return newResult(false, _ccStyleBySettings.getTextHighlightOpacity());
	}

	public String getFontFamily() {
		return _ccStyleBySettings.getFontFamily();
	}

	public IShowingBase getStreamableShowing(String id, VideoContentType type) {
		return ShowingHelper.getShowing(id, type);
	}

	public IShowingBase getStreamableShowing(String id, VideoContentType type, String showingId) {
		return ShowingHelper.getShowing(id, type, showingId);
	}

	public IShowingBase getUpdatedShowing(int majorChannel, long currentOffset) {
		return ShowingHelper.checkCurrentShowing(majorChannel, currentOffset);
	}

	@Override
	public EStreamQuality streamingQuality() {
		// Do nothing by default, indicate that quality is unknown
		return EStreamQuality.STREAM_QUALITY_UNKNOWN;
	}

	protected IClosedCaptionStyle getCurrentCCStyle() {
		IClosedCaptionStyle ccStyle = null;
		// Verify if a style has been saved to be used locally
		if (ClosedCaption.getInstance().isStyleChanged()) {
			// A saved custom style takes precedence; otherwise the default style is returned.
			ccStyle = ClosedCaption.getInstance().getCustomStatus();
		}
		else {
			ccStyle = ClosedCaption.getInstance().getDefaultStatus();
		}

		return ccStyle;
	}

	protected float getClosedCaptionStyle(int property) {
		ClosedCaptionValue ccResult = null;
		// Map the style property id to its value
		switch (property) {
			// property must be one of these nine ClosedCaption ids, since getValue() is called on
			// whatever the switch produced.
			case ClosedCaption.CC_TEXT_SIZE:
				ccResult = getTextSize();
				break;
			case ClosedCaption.CC_TEXT_COLOR:
				ccResult = getTextColor();
				break;
			case ClosedCaption.CC_TEXT_BACKGROUND_COLOR:
				ccResult = getBackgroundColor();
				break;
			case ClosedCaption.CC_TEXT_BACKGROUND_OPACITY:
				ccResult = getBackgroundOpacity();
				break;
			case ClosedCaption.CC_TEXT_EDGE_TYPE:
				ccResult = getTextEdgeType();
				break;
			case ClosedCaption.CC_TEXT_EDGE_COLOR:
				ccResult = getTextEdgeColor();
				break;
			case ClosedCaption.CC_TEXT_HIGHLIGHT_OPACITY:
				ccResult = getTextHighlightOpacity();
				break;
			case ClosedCaption.CC_TEXT_HIGHLIGHT_COLOR:
				ccResult = getTextHighlightColor();
				break;
			case ClosedCaption.CC_TEXT_OPACITY:
				ccResult = getTextOpacity();
				break;
		}

		return ccResult.getValue();

	}

	protected void notifyAudioLanguageTracksAvailablility() {
		// 1. Put the available languages in the event data
		Bundle bundle = new Bundle();
		// Language must be Parcelable for this bundle call to compile.
		bundle.putParcelableArrayList("key_ss_languages", _availableLanguages);
		// 2. consume _preferredLanguage if exists
		String preferredLanguage =
				MoxiSharedPreferences.getInstance()
				                     .getString("streaming_preferred_language", null);
		// Applies the saved language before listeners hear that languages have loaded. The
		// Language is built from the code with a null second argument, and nothing changes when no
		// language was saved.
		if (preferredLanguage != null) {
			changeAudioLanguage(new Language(preferredLanguage, null));
		}
		notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_LANGUAGE_LOADED, bundle);
	}

	/**
     * Notify closed captions tracks availability
     */
	protected void notifyCCTracksAvailability() {
        Bundle bundle = new Bundle();
        // Sends the whole label list, including the none label and any padding labels.
        bundle.putStringArrayList("key_ss_cc_and_subtitle", _availableClosedCaptions);
        notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_CLOSED_CAPTIONS_LOADED, bundle);
	}

	@Override
	public Collection<String> getDebugEvents() {
		return _debugEvents;
	}

	@Override
	public Collection<String> getDebugInfo() {
		return _debugInfo;
	}

	protected void sendEventWithCategory(String category,
										 String action,
										 String label,
										 String value) {

	    // value must be a decimal long string or null; other text makes Long.parseLong throw
	    // NumberFormatException.
	    UsageTracker.getSharedTracker().sendEventWithCategory(category, action, label, (value != null ? Long.parseLong(value) : null));

	    String str = (value != null ? "." + Long.parseLong(value) : "");
	    String label_ = (label != null ? "." + label : "");
	    // Log line is dot-joined, for example category "streaming", action "stop", label "live"
	    // and value "42" give "streaming.stop.live.42".
	    Log.d(TAG, String.format("%s.%s%s%s", category, action, label_, str));

	}

    protected void sendEventWithCategory(String category,
										 String action,
										 String label,
										 String value,
										 String status,
										 String drmType) {

        UsageTracker.getSharedTracker().sendEventWithCategory(category, action, label, (value != null ? Long.parseLong(value) : null), status, drmType);

        String str = (value != null ? "." + Long.parseLong(value) : "");
        String label_ = (label != null ? "." + label : "");
        // status and drmType are appended with no separator, and null values print as "null".
        Log.d(TAG, String.format("%s.%s%s%s%s%s", category, action, label_, str, status, drmType));

    }

	@Override
	public void sendStopStreamingWithStatus(String status,
                                            String drmType) {

	    // Whole seconds since the stream start, truncated; for example, 125400 ms gives "125".
	    String value = Long.toString((System.currentTimeMillis() - _streamingStartTime) / 1000);
		sendEventWithCategory(USEGE_TRACKER_CATEGORY,
		                      UsageTrackerPlayerActions.STOP.getAction(), getUsageTrackerLabel(), value, status, drmType);

	}

	protected String getUsageTrackerLabel() {
		String label;
        // VOD maps to "vod" and SHOWING to "live"; any other type, including null, is reported as
        // "recording".
        if (_currentType == VideoContentType.VOD) {
            label = StreamingService.USEGE_TRACKER_LABEL_VOD;
        } else if(_currentType == VideoContentType.SHOWING) {
            label = StreamingService.USEGE_TRACKER_LABEL_LIVE;
        } else {
            label = StreamingService.USEGE_TRACKER_LABEL_RECORDING;
        }
		
		return label;
	}

	@Override
	public boolean isConnectionAvailable() {
		boolean connectionAvailable = false;
		// A mobile data connection without the user's opt-in fails even if the network is
		// reachable. This check comes before the general reachability check.
		if (_internetReachability.isReachableViaWWAN()
				&& !MoxiSharedPreferences.getInstance()
				                         .getBoolean("player_watch_over_wwan", false)) {

			// Each failure also goes to listeners as a fatal error before false is returned.
			generateError(EErrorSeverity.ERROR_SEVERITY_FATAL,
			              "alert_stream_disabled_for_wwan");
		}
		else if (!_internetReachability.isReachable()) {
			generateError(EErrorSeverity.ERROR_SEVERITY_FATAL,
			              "alert_stream_not_connected");
		}
		else {
			connectionAvailable = true;
		}
		return connectionAvailable;
	}

	@Override
	public void setVideoContentType(VideoContentType type) {
		_currentType = type;
	}

	/**
	 * Inner (non-static) class, so each instance needs an enclosing StreamingService.
	 */
	public class Dimension {
		private int width;
		private int height;

		public Dimension() {

			width = 0;
			height = 0;
		}

		public Dimension(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

	}

	public Dimension getZoomedVideoSize(int videoWidth, int videoHeight, int deviceWidth,
	                                    int deviceHeight) {

		int width = 0;
		int height = 0;

		// With zero video or device height the result is 0 by 0.
		if (videoHeight > 0 && deviceHeight > 0) {

			if (isPortraitMode(deviceWidth, deviceHeight)
					|| isDeviceWiderThanVideo(deviceWidth, deviceHeight, videoWidth, videoHeight)) {
				// Fills the device width and scales height with integer division. For example,
				// 1280x720 video on a 1080x1920 portrait screen gives 1080x607. On a 2560x1080
				// screen it gives 2560x1440, taller than the screen.
				width = deviceWidth;
				height = videoHeight * deviceWidth / videoWidth;
			}
			else {
				// Fills the device height. For example, 1280x720 video on a 1920x1200 screen,
				// which is narrower than 16:9, gives 2133x1200.
				width = videoWidth * deviceHeight / videoHeight;
				height = deviceHeight;
			}
		}

		return new Dimension(width, height);
	}

	private boolean isDeviceWiderThanVideo(int deviceWidth, int deviceHeight, int videoWidth,
	                                       int videoHeight) {
		// Float division keeps the ratio fractions that integer division would drop.
		return ((float)videoWidth / (float)videoHeight) < ((float)deviceWidth / (float)deviceHeight);
	}

	private boolean isPortraitMode(int deviceWidth, int deviceHeight) {
		return deviceHeight > deviceWidth;
	}

	/**
	 * Each constant carries the action string sent as the usage tracker's action name.
	 */
	public enum UsageTrackerPlayerActions {
		START("start"),
		CHANNEL_CHANGE("channel.change"),
		CC_CHANGE("cc.change"),
		LANGUAGE_CHANGE("language.change"),
		CONTENT_CHANGE("content.change"),
		STOP("stop");

		private String _action;

		UsageTrackerPlayerActions(String action) {
			_action = action;
		}

		public String getAction() {
			return _action;
		}
	}

	@Override
	public void stopStreaming() {
		// Each control method forwards the current playback offset from getCurrentOffset() to its
		// offset-based form.
		stopStreamingAtOffset(getCurrentOffset());
	}

	@Override
	public void pauseStreaming() {
		pauseStreamAtOffset(getCurrentOffset());
	}

	@Override
	public void resumeStreaming() {
		resumeStreamAtOffset(getCurrentOffset());
	}
	
}
