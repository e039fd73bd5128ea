/*
 * Wraps a single Google Analytics tracker behind a lazily created shared instance, sending page
 * views, events, timings and exceptions through one static Tracker. startTrackingWithID must run
 * before any hit is sent: it creates the Tracker only when the usage preference allows it and
 * attaches device model and architecture dimensions to it. Every send and update method does
 * nothing while the Tracker is null. enable() and disable() switch the library's app-wide opt-out,
 * and disable() applies it after a half-second delay. A generation counter lets an enable() or a
 * newer disable() cancel a pending opt-out.
 */
package com.brivivik.whs.util.usage;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A class that tracks Page Views and Events, including timing and exceptions.
 * 
 * This tracker allows only one Google Analytics tracker session at a time.
 *
 */
public class UsageTracker implements IUsageTracker {
	
	/**
	 * Read with a default of true, so a missing preference still allows tracking; when it is
	 * false, startTrackingWithID leaves the Tracker null.
	 */
	public static final String USAGE_PREF_KEY = "account_usage";
	public static final String USAGE_PREF_DEV_ID_KEY = "development_usage_tracker_id";
	
	// current mso being tracked
	private static final int MSO = 1;
	// current network being tracked
	private static final int Network = 2;
	/**
	 * Status and DrmType are set only on the single hit built by the six-argument
	 * sendEventWithCategory; Model and Architecture are set on the Tracker itself, so they ride
	 * along on every later hit.
	 */
	private static final int Status = 3;
	private static final int DrmType = 4;
	private static final int Model = 5;
	private static final int Architecture = 6;
	
	private static final String OPEN_PARENTHESIS = "(";
	private static final String CLOSE_PARENTHESIS = ")";
	
	private static final String TAG = UsageTracker.class.getSimpleName();
	/**
	 * Read without a lock by each send method to decide whether to log; enable() and the delayed
	 * disable task write it under the instance lock.
	 */
	private volatile boolean _isOptedOut = false;
	// Incremented on each enable and disable so that only the latest scheduled opt-out applies.
	private int _disableGeneration = 0;
	
	private static UsageTracker _instance;
		
	private static GoogleAnalytics _googleAnalytics;
	/**
	 * Static and shared by all callers; null means tracking is not started, and every send and
	 * update call then returns without sending.
	 */
	private static Tracker _tracker;
	private String _network;

	/**
	 * Creates the instance on the first call and returns that same object on every later call; the
	 * constructor is protected, so this is the normal way to obtain it.
	 */
	public static IUsageTracker getSharedTracker() {
		if (_instance == null) {
			_instance = new UsageTracker();
		}
		return _instance;
	}

	protected UsageTracker() {
		_googleAnalytics = GoogleAnalytics.getInstance(BaseApplication.getAppContext());
		
		_googleAnalytics.getLogger().setLogLevel(Logger.LogLevel.ERROR);
		
		int tenSeconds = 10;
		// Queued hits are dispatched by the library every ten seconds, so a hit can sit locally
		// for up to that long; disable() forces an immediate dispatch instead of waiting.
		GAServiceManager.getInstance().setLocalDispatchPeriod(tenSeconds);
	}
	
	@Override
	public void startTrackingWithID(String trackerId, Context startContext) {
		
		// always reset by stopping tracker
		stopTracking();

		boolean isUsageTrackingEnabled = MoxiSharedPreferences.getInstance().getBoolean(USAGE_PREF_KEY, true);
		
		if (isUsageTrackingEnabled) {
			_tracker = _googleAnalytics.getTracker(trackerId);
		}else {
			Log.e(TAG, "Usage Tracker: Failed to start with tracker ID " + getTruncatedTrackingID(trackerId) +
					" because " + USAGE_PREF_KEY + " entitlement is not enabled");
		}
		
		// Null here covers two cases: the preference was off, since stopTracking() above already
		// cleared the field, or the library returned no Tracker for this ID.
		if (_tracker == null) {
			Log.e(TAG, "Usage Tracker: Failed to start with tracker ID " + getTruncatedTrackingID(trackerId));
		}else {
			if (!_isOptedOut) {
				// set IP address to anonymous always
				_tracker.set("&aip", String.valueOf(true));
				
				// set model information
				String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
				Log.i(TAG, "DEVICE MODEL = " + deviceModel);
				_tracker.set(Fields.customDimension(Model), deviceModel);

				String architecture = getArchitecture();
				Log.i(TAG, "DEVICE ARCH = " + architecture);
				_tracker.set(Fields.customDimension(Architecture), architecture);
				
				if (MoxiSharedPreferences.getInstance().getBoolean(USAGE_PREF_KEY, true)) {
					Log.i(TAG, "Usage Tracker: Started with tracker ID " + getTruncatedTrackingID(trackerId));
				}else {
					_isOptedOut = true;
					_googleAnalytics.setAppOptOut(true);
				}	
			}
		}
	}
	
	@Override
	public void stopTracking() {
		// Only drops the Tracker reference; the opt-out flag and the shared library instance are
		// left as they are.
		if (_tracker != null) {
			_tracker = null;
		}
	}
	
	@Override
	public void updateMSO(String mso) {
		// Without a Tracker the MSO value is discarded and not reapplied by a later
		// startTrackingWithID, so this must be called after tracking starts.
		if (_tracker != null) {
			_tracker.set(Fields.customDimension(MSO), mso);
		}
		
		if (!_isOptedOut) {
			Log.i(TAG, "Usage Tracker: MSO updated to " + mso);
		}
	}
	
	@Override
	public void updateNetwork(String network) {
		if (_tracker != null) {
			_tracker.set(Fields.customDimension(Network), network);
		}
		_network = network;
		
		if (!_isOptedOut) {
			Log.i(TAG, "Usage Tracker: Network updated to " + network);
		}
	}
	
	@Override
	public void enable() {
		synchronized (this) {
			// Bumping the generation makes any disable task still waiting on its delay see a
			// mismatch and leave tracking on.
			_disableGeneration++;
			_isOptedOut = false;
			_googleAnalytics.setAppOptOut(_isOptedOut);
		}
		// always log enablement
		Log.i(TAG, "Usage Tracker: Enabled");
		// The opt-out is lifted before this event is sent, so the enable event itself can reach
		// the library.
		sendEventWithCategory("usage.tracking", "enable", null, null);
		
	}
	
	@Override
	public void disable() {
		// always log disablement
		sendEventWithCategory("usage.tracking", "disable", null, null);
		// The disable event is flushed now, while the opt-out is still off; the opt-out is applied
		// 500 ms later.
		GAServiceManager.getInstance().dispatchLocalHits();
		
		final int generation;
		synchronized (this) {
			generation = ++_disableGeneration;
		}
		ScheduledExecutorService disableHander = Executors.newSingleThreadScheduledExecutor();
		disableHander.schedule(new Runnable() {
			@Override
			public void run() {
				synchronized (UsageTracker.this) {
					// Example: disable() at 0 ms takes generation 1, enable() at 200 ms raises it
					// to 2, and at 500 ms the task sees 1 != 2 and returns, so tracking stays
					// enabled.
					if (generation != _disableGeneration) {
						return;
					}
					_isOptedOut = true;
					_googleAnalytics.setAppOptOut(_isOptedOut);
				}
				Log.i(TAG, "Usage Tracker: Disabled");
			}
		}, 500, TimeUnit.MILLISECONDS);
		// shutdown() still lets the delayed task that is already scheduled run by the executor's
		// default policy, and the thread ends after it.
		disableHander.shutdown();
	}


	/**
	 * Sends a view hit. "(null)" is sent as the screen name if screenName is null
	 */
	@Override
	public void sendView(String screenName) {
		
		if (_tracker != null) {
			_tracker.send(MapBuilder.createAppView().set("&cd", screenName != null ? screenName : "(null)").build());
			
			if (!_isOptedOut) {
				Log.i(TAG, "Usage Tracker: Sent view " + screenName);
			}	
		}
	}

	/**
	 * Sends an event hit.
	 */
	@Override
	public void sendEventWithCategory(String category, String action, String label, Long value) {
		
		if (_tracker != null) {
			_tracker.send(MapBuilder
					.createEvent(category, action,
							label, value).build());

			if (!_isOptedOut) {
				// A null label is logged as "(null)" through analizeText and a null value as 0;
				// the hit itself carries the original nulls.
				Log.i(TAG, String.format(
						"Usage Tracker: Sent event with category: %s, action: %s, label: %s, value: %d",
						category, action, analizeText(label),
						value != null ? value : 0));
			}
		}
	}
	
	/**
	 * Sends an event hit.
	 */
	@Override
	public void sendEventWithCategory(String category, String action, String label, Long value, String deviceStatus, String target) {
		if (_tracker != null) {
			MapBuilder eventBuilder = MapBuilder
					.createEvent(category, action,
							label, value);
			if (deviceStatus != null) {
				// Set on the builder rather than the Tracker, so these dimensions apply only to
				// this one event.
				eventBuilder.set(Fields.customDimension(Status), deviceStatus);
			}
			if (target != null) {
				eventBuilder.set(Fields.customDimension(DrmType), target);
			}
			_tracker.send(eventBuilder.build());

			if (!_isOptedOut) {
				Log.i(TAG, String.format(
						"Usage Tracker: Sent event with category: %s, action: %s, label: %s, value: %d, status: %s",
						category, 
						action, 
						analizeText(label),
						value != null ? value : 0, deviceStatus, target));
			}
		}
	}

	/**
	 * Sends an timing hit.
	 */
	@Override
	public void sendTimingWithCategory(String category, long value, String name,
			String label) {
		if (_tracker != null) {
			_tracker.send(MapBuilder.createTiming(category, value, name,
					label).build());
			
			if (!_isOptedOut) {
				Log.i(TAG, String.format(
						"Usage Tracker: Sent timing with category: %s, value: %d, name: %s, label: %s",
						category, value, name, analizeText(label)));
			}
		}
	}
	
	/**
	 * Sends an exception hit.
	 */
	@Override
	public void sendException(boolean isFatal, String exceptionDescription) {
		if (_tracker != null) {
			_tracker.send(MapBuilder.createException(exceptionDescription,
					isFatal).build());
			
			if (!_isOptedOut) {
				Log.i(TAG, String.format(
						"Usage Tracker: Sent %s exception with description: %s",
						isFatal ? "fatal" : "nonfatal", exceptionDescription));
			}
		}
	}
	
	/**
	 * Sends an exception hit.
	 */
	@Override
	public void sendException(boolean isFatal, Throwable exception) {
		if (_tracker != null) {
			// The library's parser turns the current thread name and the throwable into the
			// description text.
			String exceptionDescription = new StandardExceptionParser(
					BaseApplication.getAppContext(), null).getDescription(
					Thread.currentThread().getName(), exception);
			_tracker.send(MapBuilder.createException(
					exceptionDescription, isFatal).build());
			
			if (!_isOptedOut) {
				Log.i(TAG,
						String.format(
								"Usage Tracker: Sent %s exception with name: %s",
								isFatal ? "fatal" : "nonfatal", exception
										.getClass().getSimpleName()));
			}
		}
	}
	
	/**
	 * Safe retrieve method for getting the tracking ID with its first run of five digits masked.
	 */
	public static String getTruncatedTrackingID(String trackingId) {
		// Masks only the first run of five consecutive digits, e.g. "AB-1234567-1" becomes
		// "AB-XXXXX67-1"; a null ID gives null, and an ID with no five-digit run comes back
		// unchanged.
		String truncatedId = null;
		if (trackingId != null) {
			new String(trackingId);
			truncatedId = new String(trackingId).replaceFirst("[0-9]{5}", "XXXXX");
		}
		
		return truncatedId;
	}
	
	/**
	 * String concatenation with a null reference yields "(null)"; any non-null text, including an
	 * empty string, is returned as is.
	 */
	private String analizeText(String text) {
		String analysedText = text;
		
		// if text is null then no text was sent for logging
		if (text == null) {
			// snd a message based in the null string
			analysedText = OPEN_PARENTHESIS + text + CLOSE_PARENTHESIS;
		}
		
		return analysedText;
	}
	
	private String getArchitecture() {
		// Any os.arch value containing "64", e.g. "aarch64", maps to "64-bit"; a null or other
		// value, e.g. "armv7l", maps to "32-bit".
		String deviceArchitecture = System.getProperty("os.arch");
		if (deviceArchitecture != null && deviceArchitecture.contains("64")) {
			return "64-bit";
		} else {
			return "32-bit";
		}
	}
	

}
