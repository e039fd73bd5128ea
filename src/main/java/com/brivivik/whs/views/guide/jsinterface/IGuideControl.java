package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;

import com.brivivik.whs.views.guide.grid.IGridFragmentController;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Contract behind the JavaScript bridge. GuideViewJavaScriptInterface forwards each call one to
 * one, using the control from GuideControlFactory. Dates are millisecond timestamps: startDate,
 * endDate and currentDate go back to JavaScript as longs, and scrollToDate receives a Calendar
 * built from one. scrollToDate may throw, and the bridge catches and prints that. Channel lists
 * arrive as arrays of string maps parsed from strings sent by JavaScript, and root categories as a
 * string array. epgSQLiteLoaded is called by GuideEventDelegate only when loading succeeded with
 * no exception. getEventDelegate must return a non-null delegate for setHandler from JavaScript to
 * work. MoxiGuideControl implements every method as a no-op: getters return 0, false or null, and
 * scrollToDate never throws. Any new method here must be added both to that class and to the
 * bridge before JavaScript can reach it.
 */
public interface IGuideControl {
	/**
	 * Get the guide event delegate of the guide control
	 * @return	The GuideEventDelegate for the guide control
	 */
	public IGuideEventDelegate getEventDelegate();
	
	/**
	 * Set the guide view container (holding view) for the guide
	 * @param container	The view container
	 */
	public void setGuideViewContainer(IGuideViewContainer container);
	
	/**
	 * Set the activity that the guide control is running in.
	 * @param activity	The activity that the guide control is running in
	 */
	public void setActivity(Activity activity);
	
	/**
	 * Setup the custom grid view fragment to be controlled by the guide.
	 * @param gridFragmentController	The grid fragment to be controlled by 
	 * 								the guide
	 */
	public void setGridFragmentController(IGridFragmentController gridFragmentController);
	
	/**
	 * Set the specified guide event delegate to receive events from the guide
	 * @param eventDelegate	The event delegate to receive events from the guide
	 */
	public void setEventDelegate(IGuideEventDelegate eventDelegate);
	
	/**
	 * Remove the specified guide event delegate from receiving events from the guide
	 * @param eventDelegate	The event delegate to be removed
	 */
	public void removeEventDelegate(IGuideEventDelegate eventDelegate);
	
	/**
	 * Load the EPG data from the specified database file
	 * @param sqliteDirectoryName	The SQLite database file to load.
	 */
	public void loadEPGSQLite(String sqliteDirectoryName);
	
	/**
	 * Reload the EPG from the database.
	 */
	public void reloadEPG();
	
	/**
	 * Position the guide to the front or back, or hide it
	 * @param position	1 to bring the guide to the front, 0 to send it to the back, -1 to hide it
	 * @param offsetX	The x offset passed on when the guide is brought to the front
	 * @param offsetY	The y offset passed on when the guide is brought to the front
	 */
	public void positionTo(int position, int offsetX, int offsetY);
	
	/**
	 * The timestamp of the earliest guide data available
	 * @return	Timestamp of the earliest guide data available
	 */
	public long startDate();
	
	/**
	 * The timestamp of the latest guide data available
	 * @return	Timestamp of the latest guide data available
	 */
	public long endDate();
	
	/**
	 * The timestamp of the current guide day
	 * @return	Timestamp of the current guide day
	 */
	public long currentDate();
	
	/**
	 * Set the filter state for HD channels
	 * @param applied	The filter state for HD channels (true=filter on)
	 */
	public void hdFilter(boolean applied);
	
	/**
	 * Set the filter state for favorite channels
	 * @param applied	The filter state for favorite channels (true=filter on)
	 */
	public void favFilter(boolean applied);
	
	/**
	 * Set the genre filter. Only the shows of the specified genre are shown
	 * @param genre	Only show the shows of the specified genre
	 */
	public void genresFilter(String genre);
	
	/**
	 * Set the stars filter
	 * @param minStars	Only show the shows with the specified stars count or higher
	 */
	public void starsFilter(int minStars);
	
	/**
	 * Set the TV rating filter for the source
	 * @param value	Filter value
	 */
	public void tvRatingFilter( int value );
	
	/**
	 * Set the movie rating filter for the source
	 * @param value	Filter value
	 */
	public void movieRatingFilter( int value );
	
	/**
	 * Move the channel tray to a certain state
	 * @param state	The tray state to move the channel tray to (0 collapsed, 1 semi-collapsed, 2 expanded)
	 */
	public void moveChannelTrayTo(int state);
	
	/**
	 * Set the time zone to use for the guide data
	 * @param timezone	The time zone to use for the guide data
	 */
	public void setTimezone(TimeZone timezone);
	
	/**
	 * Set the url used to download the channel icons
	 * @param serverUrl	The url of server that provides the channel icons
	 */
	public void setIconProviderUrl(String serverUrl);
	
	/**
	 * Set the favorite channel list
	 * @param channels	List of favorite channels to apply
	 */
	public void setFavoriteChannels(Map<String, String>[] channels);
	
	/**
	 * Set the tunable channel list
	 * @param channels	List of tunable channels to apply
	 */
	public void setTunableChannels(Map<String, String>[] channels);
	
	/**
	 * Set the root categories of the channels
	 * @param categories	List of categories
	 */
	public void setRootCategories(String[] categories);
	
	/**
	 * Is the parental controls currently activated
	 * @param state	State of parental controls
	 */
	public void setParentalControlState(boolean state);
	
	/**
	 * Set the channel lock list
	 * @param channels	List of locked channels to apply
	 */
	public void setLockedChannels(Map<String, String>[] channels);
	
	/**
	 * Add a locked channel
	 * @param channel	Locked channel
	 */
	public void addLockedChannel(Map<String, String> channel);
	
	/**
	 * Remove a locked channel
	 * @param channel	Locked channel
	 */
	public void removeLockedChannel(Map<String, String> channel);
	
	/**
	 * Set the TV rating for locking
	 * @param rating	TV rating
	 */
	public void setLockTvRating(int rating);
	
	/**
	 * Set the movie rating for locking
	 * @param rating	Movie rating
	 */
	public void setLockMovieRating(int rating);
	
	/**
	 * Query the grid to check if it can scroll to the specified date
	 * @param date	The date to scroll to
	 * @return True if it can scroll to the specified date
	 * @throws Exception
	 */
	public boolean scrollToDate(Calendar date) throws Exception;
	
	/**
	 * Notify the guide control that the EPG SQLite database has been loaded
	 */
	public void epgSQLiteLoaded();
	
	/**
	 * Brings up the Date Picker
	 */
	public void showDatePicker();
	
}
