/*
 * Applies the guide's content filters from the query parameters of one action url, handling each
 * parameter present independently, so a single url such as ?hd=1&stars=3 switches the HD filter on
 * and also sets the stars filter to 3.
 */
package com.brivivik.whs.views.guide.actions;

import android.net.Uri;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;

public class FiltersActionHandler extends IActionHandler {

	/**
	 * Filters action handler
	 */
	@Override
	public void handleAction(Uri uri, IGuideControl guideControl) {

		//enable/disable hd filter
		String hd = uri.getQueryParameter("hd");
		// Only "0" or "1" changes the filter; any other value leaves it untouched.
		if(hd!=null) {
			if(hd.equalsIgnoreCase("0")) {
				guideControl.hdFilter(false);
			}
			else if(hd.equalsIgnoreCase("1")) {
				guideControl.hdFilter(true);
			}
		}
		//enable/disable fav filter
		String fav = uri.getQueryParameter("fav");
		if(fav!=null) {
			if(fav.equalsIgnoreCase("0")) {
				guideControl.favFilter(false);
			}
			else if(fav.equalsIgnoreCase("1")) {
				guideControl.favFilter(true);
			}
		}
		//set stars filter
		String stars = uri.getQueryParameter("stars");
		if(stars!=null) {
			// A non-integer value reaches the control as -1, e.g. stars=abc passes -1.
			guideControl.starsFilter(getIntValue(stars));
		}
		//set movie rating filter
		String movierating = uri.getQueryParameter("movierating");
		if(movierating!=null) {
			guideControl.movieRatingFilter(getIntValue(movierating));
		}
		//set tv rating filter
		String tvrating = uri.getQueryParameter("tvrating");
		if(tvrating!=null) {
			guideControl.tvRatingFilter(getIntValue(tvrating));
		}
		//set genres filter
		String genres = uri.getQueryParameter("genre");
		if(genres!=null) {
			// Passed through as the raw string, with no parsing.
			guideControl.genresFilter(genres);
		}
	}

}
