package com.brivivik.whs.util.usage;

/**
 * Implemented by screens that report the tracking category of their active tab.
 */
public interface ITrackerCategoryProvider {
	
	/**
	 * Lets the implementer send tracking information for the category
	 * of the currently active tab.
	 */
	public void updateActiveTabCategory();
		
}
