/*
 * Applies parental control commands from action url query parameters to the guide control.
 * Parameters are checked in order and only the first one present is handled, so lockedChannels
 * takes priority over addLockedChannel in the same url.
 */
package com.brivivik.whs.views.guide.actions;

import android.net.Uri;
import android.util.Log;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;

public class ParentalControlActionHandler extends IActionHandler {

	//logging
	private static final String TAG = ParentalControlActionHandler.class.getSimpleName();
	
	@Override
	/**
	 * Parental control action handler
	 */
	public void handleAction(Uri uri, IGuideControl guideControl) throws Exception {
		Log.d(TAG, "handleAction " + uri.getQuery());
		
		
		//some tests
		String lockedChannels = uri.getQueryParameter("lockedChannels");
		if(lockedChannels!=null) {
			// Expects a JSON array of station objects; a parse failure passes null to the control.
			guideControl.setLockedChannels(getStationDataArrayFromString(lockedChannels));
			return;
		}
		
		String addLockedChannel = uri.getQueryParameter("addLockedChannel");
		if(addLockedChannel!=null) {
			// Takes one JSON object with the three station keys; malformed input passes null to
			// the control.
			guideControl.addLockedChannel(getStationDataFromString(addLockedChannel));
			return;
		}
		
		String removeLockedChannel = uri.getQueryParameter("removeLockedChannel");
		if(removeLockedChannel!=null) {
			guideControl.removeLockedChannel(getStationDataFromString(removeLockedChannel));
			return;
		}
		
		String tvRatingLock = uri.getQueryParameter("tvRatingLock");
		if(tvRatingLock!=null) {
			// Values that are not integers arrive as -1.
			guideControl.setLockTvRating(getIntValue(tvRatingLock));
			return;
		}
		
		String movieRatingLock = uri.getQueryParameter("movieRatingLock");
		if(movieRatingLock!=null) {
			guideControl.setLockMovieRating(getIntValue(movieRatingLock));
			return;
		}
		
		String enabled = uri.getQueryParameter("enabled");
		if(enabled!=null) {
			// Only "0" or "1" changes the state; other values do nothing.
			if(enabled.equalsIgnoreCase("0")) {
				guideControl.setParentalControlState(false);
			}
			else if(enabled.equalsIgnoreCase("1")) {
				guideControl.setParentalControlState(true);
			}
		}
	}
	

}
