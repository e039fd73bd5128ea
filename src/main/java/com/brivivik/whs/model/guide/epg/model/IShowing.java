package com.brivivik.whs.model.guide.epg.model;

import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

/**
 * A single airing. Its duration is a long, and getShowingStatus gives the DVR state of this airing
 * alone.
 */
public interface IShowing extends IShowingBase {
	/// individual airing
	/** \interface IShowing
	 * \brief An airing on the guide. It's the glue that binds a station, program and time
	 */

	/// position of this showing at the (possible) series level
	int getPosition();
	/// airing schedule flags (continued etc)
	EScheduleFlags getScheduleFlags();
	/// viewer suitability flags for the showing (content advisory)
	ESuitabilityFlags getSuitabilityFlags();
	/// captioning information closed captioning, audio description, etc
	ECaptionFlags getCaptionFlags();
	// duration
	long getDuration();

	// DVR showing status
	IDVRRecording.DVRShowingStatus getShowingStatus();

}
