/*
 * Extends recording options with series-only choices: an episode limit, whether repeats are
 * recorded, a timeslot start and end, days of the week and a priority. The no-argument constructor
 * gives each of these a default except priority, which stays null. The full constructor stores
 * every argument and replaces only null days with all days. Equality and reconciling run the
 * parent logic for the base fields first. Copying, equality and reconciling touch the series
 * fields only when the other object is a DVRSeriesOptions.
 */
package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.util.configuration.Configuration;

public class DVRSeriesOptions extends DVRRecordingOptions implements IDVRSeriesOptions {

	DVRSeriesLimitOption		_limit;
	boolean						_repeats;
	int							_timeSlotStart;
	int							_timeSlotEnd;
	DVRSeriesDOWOption			_days;
	DVRSeriesPriorityOption		_priority;
	
	/**
	 * The parent constructor has already run and set the same three base defaults.
	 */
	public DVRSeriesOptions() {
		this._startOffset = DVRRecordingStartOption.DVRRecordingStartOnTime;
		this._stopOffset = DVRRecordingStopOption.DVRRecordingStopOnTime;
		this._keep = DVRRecordingKeepOption.DVRRecordingKeepSpace;
		this._limit = DVRSeriesLimitOption.DVRSeriesLimitNone;
		this._repeats = true;
		this._timeSlotStart = TIMESLOT_START_MINIMUM;
		this._timeSlotEnd = TIMESLOT_END_MAXIMUM;
		this._days = DVRSeriesDOWOption.DVRSeriesDOWAll;
	
	}
	
	/**
	 * The implicit parent constructor runs first, and then every field is overwritten with the
	 * arguments, so a null start, stop, keep, limit or priority is stored as given.
	 */
	public DVRSeriesOptions(DVRRecordingStartOption startOffset, DVRRecordingStopOption stopOffset, 
			DVRRecordingKeepOption keepOption, boolean repeats, int timeStart, int timeEnd, 
			DVRSeriesPriorityOption priority, DVRSeriesLimitOption limit,
			DVRSeriesDOWOption days) {

		this._startOffset = startOffset;
		this._stopOffset = stopOffset;
		this._keep = keepOption;
		this._limit = limit;
		this._repeats = repeats;
		this._timeSlotStart = timeStart;
		this._timeSlotEnd = timeEnd;
		this._priority = priority;
		this._days = days != null ? days : DVRSeriesDOWOption.DVRSeriesDOWAll;
	}
		
	@Override
	public boolean isEqualToOptions(IDVRRecordingOptions compare) {
		// Only used once the class check in super has passed
		DVRSeriesOptions seriesCompare = compare instanceof DVRSeriesOptions ? (DVRSeriesOptions)compare : null;
		
		// The parent's exact-class check comes first and && short-circuits, so seriesCompare is
		// read only when compare has this class and is therefore non-null.
		boolean areTheSame 	= super.isEqualToOptions(compare);
		areTheSame = areTheSame && this._limit == seriesCompare.getLimit() 
		&& this._repeats                        == seriesCompare.getRepeats()
		&& this._timeSlotStart                  == seriesCompare.getTimeslotStart() 
		&& this._timeSlotEnd                    == seriesCompare.getTimeslotEnd() 
		&& this._priority                       == seriesCompare.getPriority()
		&& this._days                           == seriesCompare.getDays();	
		return areTheSame;
	}
	
	@Override
	public DVRSeriesLimitOption getLimit() {
		return this._limit;
	}

	@Override
	public boolean getRepeats() {
		return this._repeats;		
	}

	@Override
	public int getTimeslotStart() {
		return this._timeSlotStart;
	}

	@Override
	public int getTimeslotEnd() {
		return this._timeSlotEnd;
	}

	@Override
	public DVRSeriesPriorityOption getPriority() {
		return this._priority;
	}

	@Override
	public DVRSeriesDOWOption getDays() {
		return this._days;
	}

	@Override
	public void setLimit(DVRSeriesLimitOption limit) {
		this._limit = limit;
	}

	@Override
	public void setRepeats(boolean repeats) {
		this._repeats = repeats;		
	}

	@Override
	public void setTimeslotStart(int start) {
		this._timeSlotStart  = start;
	}

	@Override
	public void setTimeslotEnd(int end) {
		this._timeSlotEnd = end;
	}

	@Override
	public void setPriority(DVRSeriesPriorityOption priority) {
		this._priority = priority;
	}

	@Override
	public void setDays(DVRSeriesDOWOption days) {
		this._days = days;		
	}

	@Override
	public void copyFromOptions(IDVRRecordingOptions recordingOptions) {
		 // A full copy happens only from a DVRSeriesOptions. Any other options set just start,
		 // stop and keep and leave the series fields as they were.
		 if (recordingOptions instanceof DVRSeriesOptions) {
			 DVRSeriesOptions seriesOptions = (DVRSeriesOptions)recordingOptions;
			 this._startOffset = seriesOptions.getStartOffset();
				this._stopOffset = seriesOptions.getStopOffset();
				this._keep = seriesOptions.getKeep();
				this._limit = seriesOptions.getLimit();
				this._repeats = seriesOptions.getRepeats();
				this._timeSlotStart = seriesOptions.getTimeslotStart();
				this._timeSlotEnd = seriesOptions.getTimeslotEnd();
				this._priority = seriesOptions.getPriority();
				this._days = seriesOptions.getDays();			 
		} else {
			super.copyFromOptions(recordingOptions);
		}
		
	}

	@Override
	public void reconcileWithBackupAndUpdate(IDVRRecordingOptions backupOptions,
			IDVRRecordingOptions updateOptions) {
		// Base fields are reconciled first, and series fields follow only when both backup and
		// update are DVRSeriesOptions. Example: backup and update both have repeats true, but the
		// update changes the days. Only the days are written, so a priority changed locally since
		// the backup stays.
		super.reconcileWithBackupAndUpdate(backupOptions, updateOptions);
		if (backupOptions != null && backupOptions instanceof DVRSeriesOptions && updateOptions != null
				&& updateOptions instanceof DVRSeriesOptions) {
			IDVRSeriesOptions backUp = (IDVRSeriesOptions)backupOptions;
			IDVRSeriesOptions update = (IDVRSeriesOptions)updateOptions;
			if (backUp.getLimit() != update.getLimit()) {
				this.setLimit(update.getLimit());
			}
			if (backUp.getPriority() != update.getPriority()) {
				this.setPriority(update.getPriority());
			}
			if (backUp.getRepeats() != update.getRepeats()) {
				this.setRepeats(update.getRepeats());
			}
			if (backUp.getTimeslotEnd() != update.getTimeslotEnd()) {
				this.setTimeslotEnd(update.getTimeslotEnd());
			}
			if (backUp.getTimeslotStart() != update.getTimeslotStart()) {
				this.setTimeslotStart(update.getTimeslotStart());
			}
			if (backUp.getDays() != update.getDays()) {
				this.setDays(update.getDays());
			}
		}
	}

	@Override
	public void writeToConfiguration(Configuration configuration) {

	}

}
