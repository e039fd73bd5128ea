/*
 * Guide station channel whose affiliation the DVR can set.
 */
package com.brivivik.whs.model.dvr.model;

import com.brivivik.whs.model.guide.protocols.IGenericStationChannelBase;

public interface IDVRStation extends IGenericStationChannelBase {

    void setAffiliation(String affiliation);
}
