// The common part of the stand-ins for the video engines (the streaming libraries the app loads by
// name from streaming_services_available): MSCStreamingService and
// SlingStreamingService. Nothing is decoded or fetched: it "plays" the stream address of a channel
// (the portal's stream station), a recording (its station's address) or an on-demand title (the
// catalogue resource's url) by moving a position with time, and reports the states the player
// listens for once the start call has returned, as an engine that connects to a stream does.
package com.brivivik.whs.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.model.dvr.model.IDVRRoot;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.player.Language;
import com.brivivik.whs.model.vod.model.VODShowing;
import com.brivivik.whs.util.network.Reachability;

public abstract class StubStreamingService extends StreamingService {
	private static final int TICK_MS = 1000;

	private Handler _handler;
	private IShowingBase _showing;
	private String _address;
	/** position = _start + _offset; _offset grows with time while playing */
	private long _start, _end, _offset, _playedFrom;
	private boolean _live, _playing, _paused;
	private String _language = "eng", _closedCaption;

	/** What the engine reports once the stream is up. */
	private final Runnable _started = new Runnable() {
		@Override
		public void run() {
			notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_STARTED, null);
			notifyStreamingStatusEvent(EStreamStatus.STREAM_STATUS_STREAMING, null);
			notifyAudioLanguageTracksAvailablility();
			notifyCCTracksAvailability();
			_tick.run();
		}
	};

	private final Runnable _tick = new Runnable() {
		@Override
		public void run() {
			if (!_playing || _paused) return;
			if (_live) _end = System.currentTimeMillis();
			if (!_live && getCurrentOffset() >= _end - _start) {
				_offset = _end - _start;
				_playing = false;
				notifyPosition();
				notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_STOPPED, null);
				return;
			}
			notifyPosition();
			_handler.postDelayed(this, TICK_MS);
		}
	};

	/** Set here, not in initialize(): the base constructor clears the flag after calling it. */
	public StubStreamingService() {
		setControlSupported(true);
	}

	@Override
	protected void initialize() {
	}

	/** The address this engine would open for the showing: a recording plays from its station's address. */
	public static String streamAddress(IShowingBase showing) {
		if (showing == null) return null;
		String url = showing.getStreamUrl();
		if (TextUtils.isEmpty(url) && showing instanceof IDVRRoot && showing.getStation() != null)
			url = showing.getStation().getStreamUrl();
		return TextUtils.isEmpty(url) ? null : url;
	}

	/** Away from home a station's stream needs its WAN right for the kind of content. */
	@Override
	public boolean canStreamShowing(IShowingBase showing) {
		if (streamAddress(showing) == null) return false;
		IStationBase station = showing.getStation();
		setRecordingSupported(station != null); // the engine picked for a showing records channels, not on-demand titles
		if (showing instanceof VODShowing || station == null || Reachability.getInstance().isInHome()) return true;
		if (!(showing instanceof IDVRRecording)) return station.isStreamableWanLive();
		return ((IDVRRecording) showing).getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete
				? station.isStreamableWanDvrComplete() : station.isStreamableWanDvrInprogress();
	}

	@Override
	public boolean canStreamStation(IStationBase station) {
		return station != null && !TextUtils.isEmpty(station.getStreamUrl())
				&& (Reachability.getInstance().isInHome() || station.isStreamableWanLive());
	}

	@Override
	public void createView(LayoutInflater layoutInflater, ViewGroup container) {
		View view = new View(layoutInflater.getContext());
		container.addView(view);
		setFragmentView(view);
	}

	@Override
	public void startStreamingAtOffset(Context context, Bundle extras, long atOffset) {
		if (_handler != null) {
			_handler.removeCallbacks(_started);
			_handler.removeCallbacks(_tick);
		}
		_handler = new Handler(Looper.getMainLooper());
		_playing = false;
		if (!isConnectionAvailable()) return;
		_currentType = VideoContentType.valueOf(extras.getString(ID_CONTENT_TYPE));
		_live = _currentType == VideoContentType.SHOWING;
		Object resource = extras.get(ID_RESOURCE_ID);
		_showing = resource != null ? getStreamableShowing(extras.getString(ID_STREMEABLE_OBJECT), _currentType, resource.toString())
				: getStreamableShowing(extras.getString(ID_STREMEABLE_OBJECT), _currentType);
		_address = streamAddress(_showing);
		if (_address == null || !canStreamShowing(_showing)) {
			generateError(EErrorSeverity.ERROR_SEVERITY_FATAL, "alert_stream_content_not_found");
			return;
		}
		if (_live) {
			_start = _end = System.currentTimeMillis();
		} else if (_currentType == VideoContentType.VOD) {
			_start = 0;
			_end = ((VODShowing) _showing).getRunTimeInt() * 1000L;
		} else {
			_start = _showing.getStartTimeInterval();
			_end = _showing.getEndTimeInterval();
		}
		_offset = Math.max(0, atOffset);
		_playedFrom = SystemClock.elapsedRealtime();
		_playing = true;
		_paused = false;
		_streamingStartTime = System.currentTimeMillis();
		updateStreaming(true);
		updateStreamStatus(EStreamStatus.STREAM_STATUS_STREAMING);
		sendEventWithCategory(USEGE_TRACKER_CATEGORY, UsageTrackerPlayerActions.START.getAction(), getUsageTrackerLabel(), null);
		_availableLanguages.clear();
		_availableLanguages.add(new Language("eng", null));
		_availableLanguages.add(new Language("spa", null));
		removeAllClosedCaptions();
		addClosedCaption("cc1", "en", false);
		completeClosedCaptionsLoading();
		_handler.post(_started);
	}

	private void notifyPosition() {
		Bundle data = new Bundle();
		data.putLong(KEY_CURRENT_POSITION, _start + getCurrentOffset());
		data.putLong(KEY_START_POSITION, _start);
		data.putLong(KEY_END_POSITION, _end);
		notifyControlStatusEvent(EControlStatus.STREAM_POSITION_UPDATED, data);
	}

	/** An emergency alert carried by the stream, as the engine reports it. */
	public void emergencyAlert(EControlStatus type, int id, String message, int priority, long seconds) {
		Bundle data = new Bundle();
		data.putString(EAS_ALERT_TYPE, type.name());
		data.putInt(EAS_EVENT_ID, id);
		data.putString(EAS_EVENT_MESSAGE, message);
		data.putInt(EAS_EVENT_PRIORITY, priority);
		data.putLong(EAS_EVENT_DURATION, seconds);
		data.putInt(EAS_EVENT_CHANNEL, _showing != null && _showing.getStation() != null ? _showing.getStation().getMajorChannelNumber() : 0);
		notifyControlStatusEvent(type, data);
	}

	/** The box refuses to tune the stream: its tuners are busy recording (the player then offers to cancel one). */
	public void tunerConflict() {
		stopStreamingAtOffset(getCurrentOffset());
		generateError(EErrorSeverity.ERROR_SEVERITY_FATAL, "tune.rec");
	}

	public String getStreamAddress() {
		return _address;
	}

	@Override
	public boolean isPlaying() {
		return _playing && !_paused;
	}

	@Override
	public long getCurrentOffset() {
		return _offset + (isPlaying() ? SystemClock.elapsedRealtime() - _playedFrom : 0);
	}

	@Override
	public void stopStreamingAtOffset(long atOffset) {
		if (!_playing) return;
		_offset = atOffset;
		_playing = false;
		updateStreaming(false);
		if (_handler != null) _handler.removeCallbacks(_tick);
		notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_STOPPED, null);
	}

	@Override
	public void operationTimeExpired(int expiredTime) {
	}

	@Override
	public void pauseStreamAtOffset(long atOffset) {
		if (!isPlaying()) return;
		_offset = atOffset;
		_paused = true;
		notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_PAUSED, null);
	}

	/** An offset below 0 only leaves the pause (the player then starts other content). */
	@Override
	public void resumeStreamAtOffset(long atOffset) {
		if (!_paused) return;
		_paused = false;
		if (atOffset >= 0) _offset = atOffset;
		_playedFrom = SystemClock.elapsedRealtime();
		notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_RESUMED, null);
		_handler.post(_tick);
	}

	@Override
	public void playAgain() {
		_offset = 0;
		_playedFrom = SystemClock.elapsedRealtime();
		_paused = false;
		if (!_playing) {
			_playing = true;
			_handler.post(_tick);
		}
	}

	@Override
	public void seekToOffset(long offsetMillis) {
		_offset = _live ? Math.min(offsetMillis, System.currentTimeMillis() - _start) : Math.min(offsetMillis, _end - _start);
		_playedFrom = SystemClock.elapsedRealtime();
		notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_SEEKED, null);
		// streaming again once "buffered": clears the spinner the player shows over a seek
		_handler.postDelayed(() -> notifyStreamingStatusEvent(EStreamStatus.STREAM_STATUS_STREAMING, null), 300);
	}

	@Override
	public int getDuration() {
		return (int) (_end - _start);
	}

	@Override
	public boolean isAtTheEnd() {
		return !_live && _end > _start && getCurrentOffset() >= _end - _start;
	}

	@Override
	public void updateShowing(long offSetMillis) {
		if (_showing != null && _showing.getStation() != null)
			_showing = getUpdatedShowing(_showing.getStation().getStationChannelId(), offSetMillis);
	}

	@Override
	public IShowingBase getCurrentShowing() {
		return _showing;
	}

	@Override
	public boolean validateGeoRestrictions() {
		return _showing == null || _showing.isLocationValid();
	}

	@Override
	protected void changeAudioLanguage(Language newAudioLanguage) {
		_language = newAudioLanguage.getIso3Language();
	}

	@Override
	protected void changeClosedCaption(String newClosedCaption) {
		_closedCaption = newClosedCaption;
	}

	@Override
	public String getStreamLanguage() {
		return _language;
	}

	@Override
	public String getStreamClosedCaption() {
		return _closedCaption;
	}

	@Override
	public String getDrmType() {
		return _showing instanceof VODShowing && ((VODShowing) _showing).getDrmType() != null ? ((VODShowing) _showing).getDrmType() : "none";
	}

	@Override
	public void updateStreamRect(Rect streamRect) {
	}

	@Override
	public void setZoomMode(ZoomMode zoomMode) {
	}

	@Override
	public void configurationChanged(Configuration config) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
