// Stand-in for the legacy Google Analytics SDK library: hands out one in-memory Tracker per
// tracking ID and keeps the app opt-out flag; nothing goes to the network.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics _instance;
	private final Logger _logger = new Logger();
	private final Map<String, Tracker> _trackers = new HashMap<String, Tracker>();
	private volatile boolean _appOptOut;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (_instance == null) {
			_instance = new GoogleAnalytics();
		}
		return _instance;
	}

	public Logger getLogger() {
		return _logger;
	}

	/** The same ID gives the same Tracker. */
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = _trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(this, trackingId);
			_trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	/** While opted out, Tracker.send drops its hits. */
	public void setAppOptOut(boolean optOut) {
		_appOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return _appOptOut;
	}
}
