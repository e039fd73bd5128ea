package com.brivivik.whs.model.vod.model;

/**
 * Represents a my rental category
 * 
 *
 */
public interface IVODMyRentalCategory extends IVODCategory {

	
}
