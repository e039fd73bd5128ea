package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

/**
 * GuideEventDelegate forwards these events to a JavaScript handler. MoxiGuideEventDelegate acts
 * only on showingPressed and ignores the rest. The third parameter of showingPressed is named
 * needsPin in both implementations. When it is true, MoxiGuideEventDelegate asks for a PIN before
 * showing details. GuideEventDelegate needs setup before events arrive, and a null handler turns
 * its callbacks off.
 */
public interface IGuideEventDelegate {
	/**
	 * Notification that the EPG SQLite has been loaded
	 * @param filePath	The database location of the EPG SQLite
	 * @param ex		The exception that occured. Null if there wasn't one
	 */
	public void epgSQLiteLoaded(String filePath, Exception ex);
	
	/**
	 * Notification that the show details overlay icon was pressed
	 * @param iconView	The view related to the icon that was pressed
	 * @param scheduleId The schedule id of the showing
	 */

	public boolean showingPressed(View iconView, int scheduleId, boolean locked);
	
	/**
	 * Notification of the start date change
	 * @param unixDate	Timestamped date
	 */
	public void guideStartDate(long unixDate);
	
	/**
	 * Notification of the end date change
	 * @param unixDate	Timestamped date
	 */
	public void guideEndDate(long unixDate);
	
	/**
	 * Notification of the current date change
	 * @param unixDate	Timestamped date
	 */
	public void guideCurrentDate(long unixDate);
	
	/**
	 * Notification of the current date updated
	 * @param unixDate	Timestamped date
	 */
	public void currentDateUpdated(long unixDate);

	/**
	 * Notification of a favorite channel added
	 * @param channelIndex	Channel index of the favorite channel added
	 */
	public void favoriteChannelAdded(int channelIndex);
	
	/**
	 * Notification of a favorite channel removed
	 * @param channelIndex	Channel index of the favorite channel removed
	 */
	public void favoriteChannelRemoved(int channelIndex);

	/**
	 * Notification of a hidden channel added
	 * @param channelIndex	Channel index of the hidden channel added
	 */
	public void hiddenChannelAdded(int channelIndex);
	
	/**
	 * Notification of a hidden channel removed
	 * @param channelIndex	Channel index of the hidden channel removed
	 */
	public void hiddenChannelRemoved(int channelIndex);
	
	/**
	 * Set up the event delegate for reporting events
	 */
	public void setup(Activity activity, WebView webView);

	/**
	 * Set the handler for calling when callbacks must occur
	 * @param handler	The (JavaScript) handler for handling callbacks
	 */
	public void setHandler(String handler);
}
