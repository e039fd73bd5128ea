package com.brivivik.whs.util.usage;

import android.content.Context;

/**
 * The main tracker accessor.
 * Obtain an instance using the UsageTracker.getSharedTracker() method.
 * 
 *
 */
public interface IUsageTracker {
	
	/**
	 * Start tracking for a defined ID, given the current start context. This will stop any previous tracking.
	 */
	public void startTrackingWithID(String trackerID, Context context);
	/**
	 * Stops tracking, therefore releasing any previous created tracker instance
	 * 
	 * If tracking continues, startTrackingWithID(trackerID, startContext) must be called before any further operation
	 */
	public void stopTracking();
	
	/**
	 * Update the current MSO
	 */
	public void updateMSO(String mso);
	/**
	 * Update the current Network
	 */
	public void updateNetwork(String network);
	
	/**
	 * Enables tracking and logging 
	 */
	public void enable();
	/**
	 * Disables tracking and logging
	 */
	public void disable();
	
	/**
	 * Sends a PageView type of event tracking. Its identity will be its current name. It may send hits to Google Analytics.
	 */
	public void sendView(String screenName);
	
	/**
	 * Sends a Event type of event tracking. It may send hits to Google Analytics depending on its configuration
	 */
	public void sendEventWithCategory(String category, String action,  String label, Long value);

	/**
	 * Sends a Event type of event tracking with two custom dimenssions. It may send hits to Google Analytics depending on its configuration
	 * @param deviceStatus set to null if not used
	 * @param target set to null if not used
	 */
	public void sendEventWithCategory(String category, String action, String label, Long value, String deviceStatus, String target);
	
	/**
	 * Sends a Timing type of event tracking. It may send hits to Google Analytics depending on its configuration
	 */
	public void sendTimingWithCategory(String category, long value, String name, String label);
	
	/**
	 * Sends an exception type of event tracking. It may send hits to Google Analytics depending on its configuration
	 * 
	 * @param exceptionDescription a description of the error message
	 */
	public void sendException(boolean isFatal, String exceptionDescription);
	
	/**
	 * Sends an exception type of event tracking. It may send hits to Google Analytics depending on its configuration
	 */
	public void sendException(boolean isFatal, Throwable exception);
	
}
