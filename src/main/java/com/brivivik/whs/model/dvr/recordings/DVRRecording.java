/*
 * Holds a DVR recording as a scheduled showing plus its recording options, passing guide data such
 * as times, station and program through to the wrapped showing and its station. Option changes are
 * staged. setOptions with copySettings keeps the previous options as a backup, and setUpdateStatus
 * and setUpdateOptions hold incoming values. commitUpdate then merges those values into the
 * current options and removes the recording from its manager when the staged status is deleted.
 * updateFrom runs the same merge using another recording's state, and isStreamable chains status,
 * preference, subscription, service, platform and location checks.
 */
package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRRoot;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.Development;

import java.util.Calendar;
import java.util.List;

public abstract class DVRRecording extends DVRRoot implements IDVRRecording{
	
	protected IShowingBase 				_showing;
	protected IDVRRecordingOptions		_options;
	protected DVRShowingStatus			_status;
	/**
	 * Status staged by setUpdateStatus; commitUpdate copies it into _status even when it is null.
	 */
	protected DVRShowingStatus			_updateStatus;
	/**
	 * Options staged for commitUpdate, which clears them once they are merged.
	 */
	protected IDVRRecordingOptions		_updateOptions;
	protected String					_requestStatus;
	/**
	 * Options that were current before the last setOptions call with copySettings true.
	 * commitUpdate uses them as the baseline so that only fields the update changed are applied,
	 * and restoreOptionsFromBackup swaps them back in.
	 */
	protected IDVRRecordingOptions		_backupOptions;
	/**
	 * Set by remove() once the manager has been asked to drop this recording, and reported by
	 * isInvalid.
	 */
	protected boolean					_invalid;

	/**
	 * Leaves _showing and _options null, so the delegating getters need setShowing first, and
	 * getDisplayStatus needs setOptions for a completed recording.
	 */
	public DVRRecording() {
		this._invalid = false;
	}

	protected DVRRecording(IDVRManager dvr, String identity) {
		super(dvr, identity);
		this._invalid = false;
	}
	
	protected DVRRecording(IDVRManager dvr, String identity, IShowingBase showing, IDVRRecordingOptions options) {
		super(dvr, identity);
		this._showing = showing;
		this._options = options;
		this._invalid = false;
	}
	
	@Override
	public boolean isRoot() {
		// True at this level, because getRootRecording returns this.
		return (getRootRecording() == this);
	}
	
	@Override
	public boolean hasRecordings() {
		return true;
	}
	
	public void setOptions(IDVRRecordingOptions options, boolean copySettings) {
		
		// Passing the current object again does nothing, so the backup is not overwritten with the
		// options it would be restored from.
		if (options != _options) {
			if (copySettings) {
				// Without copySettings the previous options are dropped and any older backup stays
				// in place.
				this._backupOptions = _options;
			}
			_options = options;
		} 
	}
	
	/**
	 * The backup is cleared after restoring, so a second call has no effect.
	 */
	public void restoreOptionsFromBackup() {
		if (_backupOptions != null) {
			_options = _backupOptions;	
			_backupOptions = null;
		}
	}
	
	/**
	 * Copies into this recording's existing options object rather than replacing it, so
	 * getOptions() must not be null. The source recording's staged update is then merged the same
	 * way commitUpdate does it, using the source's backup when there is one.
	 */
	public void updateFrom(IDVRRecording recording) {
		this._identity = recording.getIdentity();
		this._status = recording.getShowingStatus();
		this.getOptions().copyFromOptions(recording.getOptions());
		
		if (recording.getUpdateOptions() != null) {
			if (recording.getBackupOptions() != null) {
				this.getOptions().reconcileWithBackupAndUpdate(recording.getBackupOptions(), recording.getUpdateOptions());
			} else {
				this.getOptions().copyFromOptions(recording.getUpdateOptions());
			}
		}
	}
	
	/**
	 * With a backup, only fields where the update differs from the backup are written, which keeps
	 * local edits to the other fields; without one, the update overwrites every field. The backup
	 * itself stays set.
	 */
	public void commitUpdate() {
		this._status = this._updateStatus; 
		if (this._updateOptions != null) {
			if (_backupOptions != null) {
				getOptions().reconcileWithBackupAndUpdate(_backupOptions, _updateOptions);
			} else {
				getOptions().copyFromOptions(_updateOptions);
			}
			_updateOptions = null;
		} 
		// Removal comes after the merge, so a deleted recording still holds its final options when
		// the manager receives it.
		if (_updateStatus == DVRShowingStatus.DVRShowingStatusDeleted) {
			remove();
		} 
	}
	
	public void remove() {
		// A recording without an identity is never passed to the manager and is not marked
		// invalid.
		if (this._identity != null) {
			_invalid = true;
			getDvr().removeRecording(this);
		}
	}
	
	public void delete() {
		getDvr().deleteRecording(this);
	}
	
	public void cancel() {
		getDvr().cancelRecording(this);
	}
	
	// IDVRRecording Interface
	
	@Override
	public Calendar getStartDate() {
		// Each guide accessor from here on reads through _showing and so needs a showing to be
		// set.
		return _showing.getStartDate();
	}
	
	@Override
	public void setStartDate(Calendar start) {
		_showing.setStartDate(start);
	}
	
	@Override
	public Calendar getEndDate() {
		return _showing.getEndDate();
	}
	
	@Override
	public void setEndDate(Calendar end) {
		_showing.setEndDate(end);
	}
	
	@Override
	public long getStartTimeInterval() {
		return _showing.getStartTimeInterval();
	}
	
	@Override
	public long getEndTimeInterval() {
		return _showing.getEndTimeInterval();
	}
	
	@Override
	public IStationBase getStation() {
		return _showing.getStation();
	}
	
	@Override
	public void setStation(IStationBase station) {
		_showing.setStation(station);
	}
	
	@Override
	public IProgramBase getProgram() {
		return _showing.getProgram();
	}
	
	@Override
	public void setProgram(IProgramBase program) {
		_showing.setProgram(program);
	}
	
	public String getSortableTitle() {
		return _showing.getProgram().getSortableTitle();
	}

	public String getSortableEpisodeTitle() {
		return _showing.getProgram().getEpisodeTitle();
	}

	public IProgramBase.EProgrammingType getType() {
		return _showing.getProgram().getType();
	}

	public String getTitle() {
		return _showing.getProgram().getTitle();
	}

	public String getEpisodeTitle() {
		return _showing.getProgram().getEpisodeTitle();
	}
	
	/**
	 * Ignores the value; getTvRating always reads the rating from the showing.
	 */
	public void setTvRating(int rating) {
	}
	
	public int getTvRating() {
		return _showing.getTvRating();
	}
	
	public boolean isEpisode() {
		return _showing.isEpisode();
	}
	
	/**
	 * Falls back to recording offsets only when the showings compare equal, this recording has
	 * options and the argument is a DVRRecording with options. Example with equal showings: start
	 * values 0 against 5 give -1, and 5 against 3 give 1. Equal starts with stop values 0 against
	 * 10 give -1. A larger start against a start of 0 or below skips to the stop check, and a
	 * larger stop keeps 0.
	 */
	public int compare(IShowingBase showing) {
		int rv = _showing.compare(showing);
		if (rv == 0) {
			if (_options != null && showing instanceof DVRRecording) {
				IDVRRecordingOptions options = ((DVRRecording)showing).getOptions();
				if (options != null) {
					if (_options.getStartOffset().getValue() < options.getStartOffset().getValue()) {
						rv = -1;
					} else if (options.getStartOffset().getValue() > 0 && 
							_options.getStartOffset().getValue() > options.getStartOffset().getValue()) {
							rv = 1;
					} else if (_options.getStopOffset().getValue() < options.getStopOffset().getValue()) {
						rv = -1;
					}
				}
			}
		}
		return rv;
	}

	public int compareStationChannel(IShowingBase showing) {
		return 0;
	}
	
	public int compareStationChannelByName(IShowingBase showing) {
		return 0;
	}
	
	@Override
	public int compareTime(IShowingBase showing) {
		
		// Series templates sort after ordinary showings, two templates tie, and only pairs of
		// ordinary showings reach compare. In this class isSeriesTemplate returns false.
		boolean isSeries = isSeriesTemplate();
		boolean isS = showing.isSeriesTemplate();
		if (isSeries && !isS) {
			return 1;
		} else if (isS && !isSeries) {
			return -1;
		} else if (isSeries || isS) {
			return 0;
		} else {
			return compare(showing);
		}
	}
	
	public int onAirAt(Calendar calendar, IDVRRecordingOptions options) {
			return _showing.onAirAt(calendar, options);
	}
	
	public boolean onAirBetween(Calendar startDate, Calendar endDate) {
			return _showing.onAirBetween(startDate, endDate);
	}
	
	public boolean isLive() {
		return _showing.isLive();
	}
	
	public boolean isRepeat() {
		return _showing.isRepeat();
	}
	
	public boolean isHD() {
		return _showing.isHD();
	}
	
	@Override
	public DVRShowingStatus getDisplayStatus() {
		// A completed recording kept forever gets its own display status; every other status is
		// returned unchanged.
		DVRShowingStatus status = getShowingStatus();
		if (status == DVRShowingStatus.DVRShowingStatusComplete) {
			IDVRRecordingOptions options = this.getOptions();		
			if (options.getKeep() == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever) {
				status = DVRShowingStatus.DVRShowStatusForever;
			}
		}
		return status;
	}
 	
	@Override
	public boolean isInvalid() {
		return _invalid;
	}
	
	public IShowingBase getShowing() {
		return _showing;
	}
	
	public void setShowing(IShowingBase showing) {
		_showing = showing;
	}
	
	public IDVRRecordingOptions getOptions() {
		return _options;
	}
	
	public void setOptions(IDVRRecordingOptions options) {
		_options = options;
	}
	
	public DVRShowingStatus 	getShowingStatus() {
		return _status;
	}

	public DVRShowingStatus getUpdateStatus() {
		return _updateStatus;
	}

	public void setUpdateStatus(DVRShowingStatus updateStatus) {
		this._updateStatus = updateStatus;
	}

	public IDVRRecordingOptions getUpdateOptions() {
		return _updateOptions;
	}

	public void setUpdateOptions(IDVRRecordingOptions updateOptions) {
		this._updateOptions = updateOptions;
	}

	public String getRequestStatus() {
		return _requestStatus;
	}

	public void setRequestStatus(String requestStatus) {
		this._requestStatus = requestStatus;
	}

	public IDVRRecordingOptions getBackupOptions() {
		return _backupOptions;
	}
	
	@Override
	public boolean isStreamable() {
		// Each step short-circuits. The status must be complete or in progress, the user must be
		// entitled, the station must be subscribed when the recording is subscribable (never at
		// this level), and a streaming service must be found.
		DVRShowingStatus st = getShowingStatus();
		boolean result = (st == DVRShowingStatus.DVRShowingStatusComplete || 		
				st == DVRShowingStatus.DVRShowingStatusInProgress);
		result = result && isEntitled();
		result = result && (!isSubscribable() || isSubscribed()); 
		result = result && hasStreamingService();
		
		// When the app runs in development mode with the disable-streaming-check setting on, the
		// platform and location checks are skipped.
		boolean forceStreamCheck = MoxiSharedPreferences.getInstance().isDevelopment() && Development.getInstance().getDisableStreamingCheck();
		result = result && (forceStreamCheck || (isPlatformSupported() && isLocationValid()));
		
		return result;
	}
	
	@Override
	public boolean isEntitled() {
		MoxiSharedPreferences msp = MoxiSharedPreferences.getInstance();
		// Both preference flags must be true; a missing key counts as false.
		return msp.getBoolean("mobile_stream_android", false) && msp.getBoolean("mobile_stream_dvr", false);
	}
	
	@Override
	public boolean isPlatformSupported() {
		return this.getStation().isPlatformSupported();
	}
	
	@Override
	public String getPlatforms() {
		return this.getStation().getPlatforms();
	}
	
	@Override
	public boolean hasStreamingService() {
		// The service is looked up again on each call, and a null result means no service.
		return this.getStreamingService() != null;
	}

	public IStreamingService getStreamingService() {
		return StreamingServiceManager.getInstance().serviceForShowing(this);
	}
	
	@Override
	public boolean isLocationValid() {
		return this.getStation().isLocationValid();
	}
	
	@Override
	public Integer getGeoRestrictions() {
		return this.getStation().getGeoRestrictions(); 
	}
	
	@Override
	public String getCountries() {
		return this.getStation().getCountries(); 
	}
	
	public boolean isSubscribed() {
		return this.getStation().isSubscribed();
	}
	
	@Override
	public boolean isRecordable() {
		return false;
	}

	@Override
	public boolean hasDrmTypeValidation() {
		return false;
	}

	@Override
	public boolean isSeriesTemplate() {
		return false;
	}
	
	public int getPremiere(){
		return 0;
	}
	
	public void setPremiere(int premiereDate){
		// No-op
	}
	
	//// --- Unimplemented at this level ---

	public List<? extends IShowingBase> getShowingsInBlock() {
		return null;
	}

	public String getStreamUrl() {
		return null;
	}
	
	@Override
	public boolean isSubscribable() {
		return false;
	}

	public boolean isPPV() {
		return false;
	}

	public boolean isImpulse() {
		return false;
	}

	public int getCost() {
		return 0;
	}

	public Calendar getPurchaseCutoff() {
		return null;
	}

	public int getPpvBlock() {
		return 0;
	}

	@Override
	public String upsertDB(ISQLiteManager dbManager) {
		return null;
	}

	/**
	 * Returns itself, which makes isRoot true here.
	 */
	public IDVRRecording getRootRecording() {
		return this;
	}

	@Override
	public boolean isLicensed() {
		return true;
	}
	
	public String getDrmType() {
		return null;
	}
	

}
