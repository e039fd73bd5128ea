package com.brivivik.whs.model.guide.epg.model;

import com.brivivik.whs.model.guide.protocols.IGenericStationChannelBase;

/**
 * Adds only an affiliation setter to the generic station channel base.
 */
public interface IStationChannel  extends IGenericStationChannelBase{
	/** \interface IStationChannel
	 * \brief Station channel model API
	 */

	void setAffiliation(String affiliation);
	
}
