/*
 * Read-only view of a rental: its identifiers, whether it is rented, its position and its expiry
 * time.
 */
package com.brivivik.whs.model.vod.model;

import java.util.Calendar;

public interface IRental {

	public int getRentalPosition();
	
	public boolean isRented();
	
	public String getIdentity();
	
	public String getPAID();
	
	public String getPID();
	
	public Calendar getRentalExpiry();
	
}
