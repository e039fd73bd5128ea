package com.brivivik.whs.model.guide.protocols;

/**
 * An interface to represent the common interface for a Station object.
 */
public interface IGenericStationChannelBase extends IStationBase {

}
