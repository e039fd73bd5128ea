/*
 * Interprets guide commands carried in action url query parameters and forwards each to the guide
 * control. Parameters are tested in a fixed order, and the first one present is handled before
 * returning, so a url carrying both scrollTo and reloadEPG only scrolls.
 */
package com.brivivik.whs.views.guide.actions;

import android.net.Uri;
import android.util.Log;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideActionHandler extends IActionHandler {

	private static final String TAG = GuideActionHandler.class.getSimpleName();
	
	/**
	 * Guide action handler
	 */
	@Override
	public void handleAction(Uri uri, IGuideControl guideControl) throws Exception {
		Log.d(TAG, "handleAction " + uri.getQuery());
		
		//test positionTo
		String positionTo = uri.getQueryParameter("positionTo");
		// "0" and "-1" pass as modes with -1 heights; any other value selects mode 1 with
		// headerHeight and footerHeight, each -1 when missing or not an integer, e.g.
		// positionTo=x&headerHeight=50 gives (1, 50, -1).
		if(positionTo!=null) {
			if(positionTo.equalsIgnoreCase("0")) {
				guideControl.positionTo(0, -1, -1);
			}
			else if(positionTo.equalsIgnoreCase("-1")) {
				guideControl.positionTo(-1, -1, -1);
			}
			else {
				int headerHeight = getIntValue(uri.getQueryParameter("headerHeight"));
				int footerHeight = getIntValue(uri.getQueryParameter("footerHeight"));
				guideControl.positionTo(1, headerHeight, footerHeight);
			}
			return;
		}
		
		//test scrollTo
		String scrollTo = uri.getQueryParameter("scrollTo");
		if(scrollTo!=null) {
			// Milliseconds since the epoch; getLongValue yields -1 on bad input, so the ms>=0
			// check skips that case and also real negative times, while still returning without
			// trying later parameters.
			long ms = getLongValue(scrollTo);
			if(ms>=0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(ms);
				guideControl.scrollToDate(calendar);
			}
			return;
		}
		
		//test loadEPGSQLiteName
		String epgName = uri.getQueryParameter("loadEPGSQLiteName");
		if(epgName!=null) {
			guideControl.loadEPGSQLite(epgName);
			return;
		}
		
		//test reloadEPG
		String reloadEPG = uri.getQueryParameter("reloadEPG");
		if(reloadEPG!=null) {
			guideControl.reloadEPG();
			return;
		}

		//test iconproviderurl
		String iconprovider = uri.getQueryParameter("iconProviderUrl");
		if(iconprovider!=null) {
			guideControl.setIconProviderUrl(iconprovider);
			return;
		}
		
		//test favorites
		String favorites = uri.getQueryParameter("favoriteChannels");
		if(favorites!=null) {
			// A null array reaches the control if any entry fails to parse.
			guideControl.setFavoriteChannels(getStationDataArrayFromString(favorites));
			return;
		}
		
		//test tunnable channels
		String tunnableChannels = uri.getQueryParameter("tunnableChannels");
		if(tunnableChannels!=null) {
			guideControl.setTunableChannels(getStationDataArrayFromString(tunnableChannels));
			return;
		}

		//test root categories
		String rootCategories = uri.getQueryParameter("rootCategories");
		if(rootCategories!=null) {
			guideControl.setRootCategories(getStringArrayFromString(rootCategories));
			return;
		}

		//test startDate
		if(uri.getQueryParameter("startDate")!=null) {
			guideControl.startDate();
			return;
		}
		
		//test endDate
		if(uri.getQueryParameter("endDate")!=null) {
			guideControl.endDate();
			return;
		}
		
		//test currentDate
		if(uri.getQueryParameter("currentDate")!=null) {
			guideControl.currentDate();
			return;
		}
		
		//test handler
		String handler = uri.getQueryParameter("handler");
		if(handler!=null) {
			guideControl.getEventDelegate().setHandler(handler);
			return;
		}
		
		//test timezoneoffset
		String timezoneoffset = uri.getQueryParameter("timezoneOffset");
		if(timezoneoffset!=null) {
			// TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so a bad
			// offset still sets a zone.
			guideControl.setTimezone(TimeZone.getTimeZone(timezoneoffset));
			return;
		}
		
		//test showDatePicker
		if(uri.getQueryParameter("showDatePicker")!=null) {
			// Last in the chain, so it runs only when none of the earlier parameters is present.
			guideControl.showDatePicker();
		}
	}

}
