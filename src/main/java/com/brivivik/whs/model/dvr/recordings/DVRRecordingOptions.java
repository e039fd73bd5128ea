/*
 * Holds a recording's start offset, stop offset and keep choice, which default to starting on
 * time, stopping on time and keeping until space is needed. Options are copied field by field
 * through copyFromOptions and duplicated by runtime type through optionsFromOptions.
 * reconcileWithBackupAndUpdate merges them by writing only the fields that an update changed
 * relative to a backup.
 */
package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.util.configuration.Configuration;

public class DVRRecordingOptions implements IDVRRecordingOptions {
	
	DVRRecordingStartOption 	_startOffset;
	DVRRecordingStopOption		_stopOffset;
	DVRRecordingKeepOption		_keep;
	
	public DVRRecordingOptions() {
		this._startOffset = DVRRecordingStartOption.DVRRecordingStartOnTime;
		this._stopOffset = DVRRecordingStopOption.DVRRecordingStopOnTime;
		this._keep = DVRRecordingKeepOption.DVRRecordingKeepSpace;
	}
	
	public DVRRecordingOptions(DVRRecordingStartOption startOffset, DVRRecordingStopOption stopOffset, DVRRecordingKeepOption keepOption) {
		this();
		this._startOffset = startOffset;
		this._stopOffset = stopOffset;
		this._keep = keepOption;
	}
	
	/**
	 * Overload resolution picks the private copyFromOptions below, so exactly the three base
	 * fields are copied and no override is involved.
	 */
	public DVRRecordingOptions(DVRRecordingOptions copy) {
		this.copyFromOptions(copy);
	}
	
	private void copyFromOptions(DVRRecordingOptions copy) {
		this._startOffset = copy._startOffset;
		this._stopOffset = copy._stopOffset;
		this._keep = copy._keep;
		
	}

	@Override
	public boolean isEqualToOptions(IDVRRecordingOptions compare) {
		// Requires the exact same runtime class, so plain options never equal series options even
		// when the offsets match. The fields are compared by reference.
		boolean areTheSame 	= 		
				  this.getClass().equals(compare.getClass())
				&&
				 (this._startOffset           == compare.getStartOffset() 
				&&
				 this._stopOffset             == compare.getStopOffset() 
				&&
				 this._keep                   == compare.getKeep());
		return areTheSame;
	}
	
	
	@Override
	public DVRRecordingStartOption getStartOffset() {
		return _startOffset;
	}

	@Override
	public void setStartOffset(DVRRecordingStartOption startOffset) {
		this._startOffset = startOffset;
		
	}

	@Override
	public DVRRecordingStopOption getStopOffset() {
		return _stopOffset;
	}

	@Override
	public void setStopOffset(DVRRecordingStopOption stopOffset) {
		this._stopOffset = stopOffset;
	}

	@Override
	public DVRRecordingKeepOption getKeep() {
		return _keep;
	}

	@Override
	public void setKeep(DVRRecordingKeepOption keepOption) {
		this._keep = keepOption;
	}

	public static IDVRRecordingOptions optionsFromOptions(IDVRRecordingOptions options) {
		IDVRRecordingOptions rv = null;
		
		// An IDVRSeriesOptions that is not a DVRSeriesOptions gets only start, stop and keep
		// copied, because DVRSeriesOptions.copyFromOptions falls back to the base copy for it. Its
		// series fields keep their defaults.
		if (options instanceof IDVRSeriesOptions) {
			IDVRSeriesOptions seriesOpts = new DVRSeriesOptions();
			seriesOpts.copyFromOptions(options);
			rv = seriesOpts;
		} else {
			DVRRecordingOptions copy = new DVRRecordingOptions();
			copy.copyFromOptions(options);
			rv = copy;
		}
		return rv;
	}

	@Override
	public void copyFromOptions(IDVRRecordingOptions recordingOptions) {
		this._startOffset = recordingOptions.getStartOffset();
		this._stopOffset = recordingOptions.getStopOffset();
		this._keep = recordingOptions.getKeep();
		
	}

	@Override
	public void reconcileWithBackupAndUpdate(IDVRRecordingOptions backupOptions,
			IDVRRecordingOptions updateOptions) {
		// If either argument is null, nothing changes. Example: backup and update both start on
		// time, and keep goes from space to forever. Only keep is written, so a start offset
		// changed locally since the backup survives.
		if (backupOptions != null && updateOptions != null) {
			if (backupOptions.getStartOffset() != updateOptions.getStartOffset()) {
				setStartOffset(updateOptions.getStartOffset());		
			}
			if (backupOptions.getStopOffset() != updateOptions.getStopOffset()) {
				setStopOffset(updateOptions.getStopOffset());
			}
			if (backupOptions.getKeep() != updateOptions.getKeep()) {
				setKeep(updateOptions.getKeep());
			}
		} 
		
	}

	@Override
	public void writeToConfiguration(Configuration configuration) {
		
	}

}
