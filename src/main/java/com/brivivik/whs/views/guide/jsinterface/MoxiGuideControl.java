/*
 * Implements the guide control interface with no behavior: every action and setter ignores its
 * arguments, and the queries return fixed values. Callers get null for the event delegate, 0 for
 * each date and false from scrollToDate. Nothing here raises events back to a delegate, so code
 * reached through this control sees an empty guide.
 */
package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;

import com.brivivik.whs.views.guide.grid.IGridFragmentController;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class MoxiGuideControl implements IGuideControl {

	@Override
	public IGuideEventDelegate getEventDelegate() {
		// No delegate is kept, because setEventDelegate and removeEventDelegate store nothing, so
		// the result stays null.
		return null;
	}

	@Override
	public void setGuideViewContainer(IGuideViewContainer container) {
		
	}

	@Override
	public void setActivity(Activity activity) {
		
	}

	@Override
	public void setGridFragmentController(
			IGridFragmentController gridFragmentController) {
		
	}

	@Override
	public void setEventDelegate(IGuideEventDelegate eventDelegate) {
		
	}

	@Override
	public void removeEventDelegate(IGuideEventDelegate eventDelegate) {
		
	}

	@Override
	public void loadEPGSQLite(String sqliteFilePath) {
		
	}

	@Override
	public void reloadEPG() {
		
	}

	@Override
	public void positionTo(int position, int offsetX, int offsetY) {
		
	}

	@Override
	public long startDate() {
		// As a millisecond timestamp, 0 is the Unix epoch, the same fixed value that endDate and
		// currentDate return.
		return 0;
	}

	@Override
	public long endDate() {
		return 0;
	}

	@Override
	public long currentDate() {
		return 0;
	}

	@Override
	public void hdFilter(boolean applied) {
		
	}

	@Override
	public void favFilter(boolean applied) {
		
	}

	@Override
	public void genresFilter(String genre) {
		
	}

	@Override
	public void starsFilter(int minStars) {
		
	}

	@Override
	public void tvRatingFilter(int value) {
		
	}

	@Override
	public void movieRatingFilter(int value) {
		
	}

	@Override
	public void moveChannelTrayTo(int state) {
		
	}

	@Override
	public void setTimezone(TimeZone timezone) {
		
	}

	@Override
	public void setIconProviderUrl(String serverUrl) {
		
	}

	@Override
	public void setFavoriteChannels(Map<String, String>[] channels) {
		
	}

	@Override
	public void setTunableChannels(Map<String, String>[] channels) {
		
	}

	@Override
	public void setRootCategories(String[] categories) {
		
	}

	@Override
	public void setParentalControlState(boolean state) {
		
	}
	
	@Override
	public void setLockedChannels(Map<String, String>[] channels) {
		
	}
	
	@Override
	public void addLockedChannel(Map<String, String> channel) {
		
	}
	
	@Override
	public void removeLockedChannel(Map<String, String> channel) {
		
	}
	
	public void setLockTvRating(int rating) {
		
	}
	
	public void setLockMovieRating(int rating) {
		
	}
	
	@Override
	public boolean scrollToDate(Calendar date) throws Exception {
		// False reports that the grid cannot scroll to the date; no exception is thrown despite
		// the declared throws.
		return false;
	}

	@Override
	public void epgSQLiteLoaded() {
		
	}

	@Override
	public void showDatePicker() {
		
	}
	


}
