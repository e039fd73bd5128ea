/*
 * Turns guide notifications into JavaScript calls on a WebView. Each event method converts its
 * values to strings and hands them to handleCallback. That method prefixes the JavaScript method
 * name with the handler set through setHandler and posts a JavascriptCallbackExecutorThread to the
 * activity's UI thread. One shared instance comes from getInstance, and setup stores the activity
 * and web view that handleCallback later uses, so setup belongs before the handler is set. Until a
 * handler is set, every event is dropped. A successful SQLite load is also reported to the guide
 * control from GuideControlFactory before the JavaScript callback.
 */
package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Guide event delegate that forwards guide events to a JavaScript handler
 *
 */
public class GuideEventDelegate implements IGuideEventDelegate {
	// ---------------------------------------
	// # Variables
	// ---------------------------------------
	
	// private variables
	private Activity _activity;
	private WebView _webView;
	/**
	 * Time of the last currentDateUpdated callback that was sent; null until the first one.
	 */
	private Calendar currentDateTime;
	
	// ---------------------------------------
	// # Constructor/Singleton
	// ---------------------------------------
	
	private GuideEventDelegate() { }
	
	private static GuideEventDelegate instance;
	
	/**
	 * Setup the guide event delegate
	 */
	public void setup(Activity activity, WebView webView) {
		_activity = activity;
		_webView = webView;
		
	}
	
	/**
	 * Get an instance of the GuideEventDelegate (creates one if not already
	 * instantiated)
	 */
	public static GuideEventDelegate getInstance() {
		if(instance == null)
			instance = new GuideEventDelegate();
		
		return instance;
	}
	
	// ---------------------------------------
	// # GuideEventDelegate Implementation
	// ---------------------------------------
	
	@Override
	public void epgSQLiteLoaded(String sqlFilePath, Exception ex) {
		// A null exception means success. A failure skips the guide control and passes the
		// exception message as a second argument.
		if(ex == null) {
			GuideControlFactory.getGuideControl().epgSQLiteLoaded();
			
			handleCallback("epgSQLiteLoaded", sqlFilePath);
		} else
			handleCallback("epgSQLiteLoaded", sqlFilePath, ex.getMessage());
	}

	@Override
	public boolean showingPressed(View eventView, int showingId, boolean needsPin)
	{
		handleCallback("showingPressed", String.valueOf(showingId));
		return true;
	}

	// private variables (for guide interaction)
	private String _handler;

	/**
	 * With handler "guide" and a load of path p, this posts guide.epgSQLiteLoaded with the single
	 * argument p.
	 */
	private void handleCallback(String methodName, String ...args) {
		if(_handler != null)
			_activity.runOnUiThread(
					new JavascriptCallbackExecutorThread(_webView, _handler + "." + methodName, args)
					);
	}

	@Override
	public void guideStartDate(long date) {
		handleCallback("startDate", String.valueOf(date));
	}

	@Override
	public void guideEndDate(long date) {
		handleCallback("endDate", String.valueOf(date));
	}

	@Override
	public void guideCurrentDate(long date) {
		handleCallback("currentDate", String.valueOf(date));
	}

	@Override
	public void currentDateUpdated(long date) {
		if(currentDateTime == null)
		{
			currentDateTime = new GregorianCalendar();
			currentDateTime.setTimeInMillis(date);
			handleCallback("currentDateUpdated", String.valueOf(date));
		}
		else
		{
			Calendar testDateTime = new GregorianCalendar();
			testDateTime.setTimeInMillis(date);
			
			// Only day of month and month are compared. A second update later on 5 March sends
			// nothing, while one on 6 March sends a callback and becomes the new stored time.
			if(testDateTime.get(Calendar.DAY_OF_MONTH) != currentDateTime.get(Calendar.DAY_OF_MONTH) ||
				testDateTime.get(Calendar.MONTH) != currentDateTime.get(Calendar.MONTH))
			{
				currentDateTime.setTimeInMillis(date);
				handleCallback("currentDateUpdated", String.valueOf(date));
			}
		}
	}

	@Override
	public void favoriteChannelAdded(int favoriteChannelIndex) {
		handleCallback("favoriteChannelAdded", String.valueOf(favoriteChannelIndex));
	}

	@Override
	public void favoriteChannelRemoved(int favoriteChannelIndex) {
		handleCallback("favoriteChannelRemoved", String.valueOf(favoriteChannelIndex));
	}

	@Override
	public void hiddenChannelAdded(int hiddenChanneIndex) {
		handleCallback("hiddenChannelAdded", String.valueOf(hiddenChanneIndex));
	}

	@Override
	public void hiddenChannelRemoved(int hiddenChannelIndex) {
		handleCallback("hiddenChannelRemoved", String.valueOf(hiddenChannelIndex));
	}

	@Override
	public void setHandler(String handler) {
		_handler = handler;
	}

}
