package com.brivivik.whs.util.usage;

/**
 * An interface to implement for classes that want to be tracked
 *
 */
public interface ITrackableView {
	
	/**
	 * Gets the current identity to be used by the UsageTracker
	 */
	public String getTrackerIdentity();
	
}
