package com.brivivik.whs.model.guide.epg.model;

import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IEpisodicBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.util.List;

/**
 * A recording set is also a showing, so it can be used wherever an IShowingBase is expected.
 */
public interface IRecordingSet extends IEpisodicBase, IShowingBase {
	/** \interface IRecordingSet
	 * \brief A collection of recording objects
	 */
	
	/** \brief add the recording to the collection
	 * 
	 * \param the recording to add
	 */
	void addRecording( IDVRRecording recording );

	/** \brief gets the display status
	 * 
	 * @return display status, null - none
	 */
	IDVRRecording.DVRShowingStatus getDisplayStatus();

	/** \brief get the maximum showing status
	 * 
	 * @return the showing status
	 */
	IDVRRecording.DVRShowingStatus getShowingStatus();
	/** \brief get the recordings
	 * 
	 * \return the list of recordings
	 */
	List<IDVRRecording> getRecordings();	

	/**
	 * Replaces the whole recording list, whereas addRecording adds one recording.
	 */
	void setRecordings( List<IDVRRecording> recordings );
	
	/** \brief sorting type
	 * 
	 * @return the sorting type of the display
	 */
	String getSortOrder();
	/**
	 * The sort order is held as a plain string.
	 */
	void setSortOrder( String SortOrder );
}
