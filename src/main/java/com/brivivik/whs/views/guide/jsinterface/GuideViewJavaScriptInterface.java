package com.brivivik.whs.views.guide.jsinterface;

import com.brivivik.whs.views.guide.actions.IActionHandler;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * GuideViewJavaScriptInterface is the object used for handling the calls from
 * the guide's JavaScript.
 * 
 * 
 */

public class GuideViewJavaScriptInterface {
	/**
	 * Taken once in the constructor, so a control swapped in the factory later is not seen.
	 */
	private IGuideControl _guideControl;
	
	// ---------------------------------------
	// # Constructors/Initialization
	// ---------------------------------------
	
	/**
	 * Initializes the JavaScript interface with the guide control
	 */
	public GuideViewJavaScriptInterface() {
		_guideControl = GuideControlFactory.getGuideControl();
	}

	// ---------------------------------------
	// # GuideViewJavaScriptInterface Implementation
	// ---------------------------------------

	/**
	 * Set the handler for callbacks from the interface control
	 * @param handler	The JavaScript handler
	 **/
	public void setHandler(String handler) {
		// Needs the control to return a non-null delegate. MoxiGuideControl returns null, so this
		// call throws there.
		_guideControl.getEventDelegate().setHandler(handler);
	}
	
	/**
	 * Loads the EPG data from the SQLite database					
	 * @param filePath 	The location of the sqlite3 database
	 **/
	public void loadEPGSQLite(String filePath)
	{ 
		_guideControl.loadEPGSQLite(filePath); 
	}
	
	/**
	 * Reloads the EPG data.
	 **/		
	public void reloadEPG()
	{
		_guideControl.reloadEPG();
	}


	/**
	 * Move the guide to the front or back, or hide it.
	 * @param position		1 to bring the guide to the front, 0 to send it to the back, -1 to hide it.
	 * @param offsetX		The x offset passed on when the guide is brought to the front.
	 * @param offsetY		The y offset passed on when the guide is brought to the front.
	 **/		
	public void positionTo(int position, int offsetX, int offsetY) {
		_guideControl.positionTo(position, offsetX, offsetY);
	}

	/**
	 * Move the guide to the front or back, or hide it. 
	 * This is a duplicate of the positionTo call.
	 * @param position		1 to bring the guide to the front, 0 to send it to the back, -1 to hide it.
	 * @param offsetX		The x offset passed on when the guide is brought to the front.
	 * @param offsetY		The y offset passed on when the guide is brought to the front.
	 **/	
	public void positionGuideTo(int position, int offsetX, int offsetY) 
	{
		// Same effect as positionTo; both are kept so either JavaScript name works.
		_guideControl.positionTo(position, offsetX, offsetY);		
	}
	
	/**
	 * Move the position to the calendar date specified.
	 * @param unixdate	 A timestamp in milliseconds
	 **/
	public void scrollToDate(long unixdate) {
		// Calendar.getInstance uses the default time zone and locale. The timestamp is
		// milliseconds since the epoch.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(unixdate);
		
		// Exceptions are printed and swallowed, and the boolean result is dropped, so JavaScript
		// gets no sign of failure.
		try {
			_guideControl.scrollToDate(calendar);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passed straight to JavaScript. MoxiGuideControl returns 0 for all three dates.
	 */
	public long startDate() {
		return _guideControl.startDate();
	}
	
	public long endDate() {
		return _guideControl.endDate();
	}
	
	public long currentDate() {
		return _guideControl.currentDate();
	}
	
	/**
	 * Set the filter for showing only HD channels
	 **/	
	public void hdFilter(boolean hdFilterEnabled) {
		_guideControl.hdFilter(hdFilterEnabled);
	}
	
	/**
	 * Set the filter for showing only favorite channels
	 **/	
	public void favFilter(boolean favFilterEnabled) {
		_guideControl.favFilter(favFilterEnabled);
	}
	
	/**
	 * Set the filter to show only show of a certain genre
	 **/	
	public void genresFilter(String genre) {
		_guideControl.genresFilter(genre);
	}

	/**
	 * Set the number of stars to filter shows by
	 * @param minStars The number of stars for the guide data to filter shows by.
	 **/	
	public void starsFilter(int minStars) {
		_guideControl.starsFilter(minStars);
	}

	/**
	 * Set the TV rating filter for the source
	 * @param value Filter value
	 */
	public void tvRatingFilter( int value ) {
		_guideControl.tvRatingFilter(value);
	}

	/**
	 * Set the movie rating filter for the source
	 * @param value Filter value
	 */
	public void movieRatingFilter( int value ) {
		_guideControl.movieRatingFilter(value );
	}    
	
	/**
	 * Move the channel tray to a certain state
	 * @param state	The tray state to move the channel tray to (0 collapsed, 1 semi-collapsed, 2 expanded)
	 */
	public void moveChannelTrayTo(int state) {
		_guideControl.moveChannelTrayTo(state);
	}
	
	public void setIconProviderUrl(String iconProviderUrl) {
		_guideControl.setIconProviderUrl(iconProviderUrl);
	}
	
	/**
	 * The string is parsed into station maps by IActionHandler before the control sees it.
	 */
	public void setFavoriteChannels(String channelsData) {
		_guideControl.setFavoriteChannels(
			IActionHandler.getStationDataArrayFromString(channelsData));
	}
	
	public void setTunableChannels(String channelsData) {
		_guideControl.setTunableChannels(
					IActionHandler.getStationDataArrayFromString(channelsData));
	}

	public void setRootCategories(String categories) {
		_guideControl.setRootCategories(
					IActionHandler.getStringArrayFromString(categories));
	}

	public void setParentalControlState(boolean state) {
		_guideControl.setParentalControlState(state);
	}
	
	public void setLockedChannels(String channelsData) {
		_guideControl.setLockedChannels(
					IActionHandler.getStationDataArrayFromString(channelsData));
	}
	
	public void addLockedChannel(String channelData) {
		_guideControl.addLockedChannel(
					IActionHandler.getStationDataFromString(channelData));
	}
	public void removeLockedChannel(String channelData) {
	_guideControl.removeLockedChannel(
				IActionHandler.getStationDataFromString(channelData));
}
	
	public void setLockTvRating(int rating) {
		_guideControl.setLockTvRating(rating);
	}
	
	public void setLockMovieRating(int rating) {
		_guideControl.setLockMovieRating(rating);
	}

	
	public void setTimezone(String timezoneId) {
		// TimeZone.getTimeZone returns GMT for an unknown id rather than null, so a bad id quietly
		// gives GMT.
		TimeZone timezone = TimeZone.getTimeZone(timezoneId);
		_guideControl.setTimezone(timezone);
	}
	
	public void showDatePicker()
	{
		_guideControl.showDatePicker();
	}
}
