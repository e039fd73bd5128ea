package com.brivivik.whs.model.vod.model;

import com.brivivik.whs.model.guide.protocols.IBindable;

/**
 * This can be bound directly to the database if used with
 * an adapter
 * 
 *
 */
public interface IVODRental extends IRental, IBindable {


}
