/*
 * Shows application-wide setup and shared services for the app. On start it installs the
 * MoxiSharedPreferences singleton over the default SharedPreferences and the custom MoxiResources,
 * starts usage tracking with a development or a release tracker id, listens for local broadcasts
 * about usage-tracking preferences, and then creates the shared managers. The static helpers send
 * and receive local broadcasts through the stored application context, so they need onCreate (or
 * setAppContext) to have run first. ForegroundCheck and BackgroundCheck share one static counter
 * of started activities and broadcast enter.foreground and enter.background from it.
 */
package com.brivivik.whs.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.vod.IVODManager;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.player.IStreamingServiceManager;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.ClosedCaption;
import com.brivivik.whs.util.usage.UsageTracker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * BaseApplication sets up preferences, usage tracking and the shared managers
 * and provides app-wide notification helpers.
 */
public class BaseApplication extends Application implements IBaseApplication {

	private final static String TAG = BaseApplication.class.getSimpleName();
	/**
	 * -1 means no activity has been counted since launch or since a configuration-change reset, 0
	 * means every counted activity has stopped, and a positive value is the number of activities
	 * currently counted.
	 */
	private static AtomicInteger s_activeCount = new AtomicInteger(-1);
	/**
	 * Application context set in onCreate; the static broadcast, resource and color helpers all go
	 * through it, so it is null until onCreate runs.
	 */
	private static Context _context;

	public IMoxiAccount _activeAccount = null;
    public IMoxiAccount _pendingAccount = null;

    /**
     * These manager fields are filled by setupSingletons at the end of onCreate.
     */
    public ISQLiteManager _sqliteManager;
    public IMoxiAccount _dummyAccount;
	public IDVRManager _dvr;
	public IStreamingServiceManager _streamingManager = null;
	public IVODManager _vodManager = null;

	/**
	 * Volatile so the unlocked null check in getResources sees a fully constructed MoxiResources.
	 */
	private volatile MoxiResources _moxiResources;

	private BroadcastReceiver _usagePrefReceiver;

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");

		synchronized (this) {
			// Reset under the same lock getResources uses, so the first getResources call builds a
			// fresh instance.
			_moxiResources = null;
		}
		super.onCreate();
		// Stored before registerNotificationReceiver below, which resolves LocalBroadcastManager
		// through getAppContext.
		_context = getApplicationContext();
		// Must run before any MoxiSharedPreferences.getInstance() call, including the tracking
		// checks just below.
		setupPreferences(_context);

		// safe to call SharedPrefs now
		if (MoxiSharedPreferences.getInstance().showDevelopmentFeatures() &&
				MoxiSharedPreferences.getInstance().getString("development_usage_tracker_id", "").length() > 0) {
			// Development tracking is used only when development features are shown and a
			// non-empty development tracker id is stored; otherwise the release id from resources
			// is used.
			startDevelopmentUsageTracking();
		} else {
			UsageTracker.getSharedTracker().startTrackingWithID(getString(R.string.usage_tracker_id), this);
		}
		UsageTracker.getSharedTracker().updateNetwork("other");

		// listen for changes to usage tracking prefs
		_usagePrefReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				heedUsageTrackingChange(context, intent);
			}
		};

		// The receiver hears local broadcasts whose action equals either of these two preference
		// keys.
		IntentFilter filter = new IntentFilter("account_usage");
		filter.addAction("development_usage_tracker_id");
		registerNotificationReceiver(_usagePrefReceiver, filter);

		setupSingletons();
	}

	private void startDevelopmentUsageTracking() {
		// Falls back from the stored id to the development id in resources, and stops tracking
		// when both are empty.
		String trackerId = MoxiSharedPreferences.getInstance().getString("development_usage_tracker_id", null);

		if (trackerId == null || trackerId.length() == 0) {
			trackerId = getString(R.string.development_usage_tracker_id);
		}

		if (trackerId.length() > 0) {
			UsageTracker.getSharedTracker().startTrackingWithID(trackerId, this);
		} else {
			UsageTracker.getSharedTracker().stopTracking();
		}
	}

	/**
	 * Heed changes to usage tracking preferences(account_usage)
	 * 
	 * @param context
	 * @param intent
	 */
	private void heedUsageTrackingChange(final Context context, final Intent intent) {
		String action = intent.getAction();
		// Turning account_usage off disables tracking; an unset value counts as true, so tracking
		// stays enabled.
		if (action.contentEquals("account_usage")) {
			Log.i(TAG, "onReceive: " + intent.getAction());
			if (MoxiSharedPreferences.getInstance().getBoolean("account_usage", true)) {
				UsageTracker.getSharedTracker().enable();
			} else {
				UsageTracker.getSharedTracker().disable();
			}
		} else if (action.contentEquals("development_usage_tracker_id")) {
			// A change to the development tracker id is ignored unless development features are
			// shown; clearing it switches back to the release id.
			if (MoxiSharedPreferences.getInstance().showDevelopmentFeatures()) {
				Log.i(TAG, "onReceive: " + intent.getAction());

				if (MoxiSharedPreferences.getInstance().getString("development_usage_tracker_id", "").length() > 0) {
					startDevelopmentUsageTracking();
				} else {
					UsageTracker.getSharedTracker().startTrackingWithID(getString(R.string.usage_tracker_id), this);
				}
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w(TAG, "onLowMemory - The device has low memory");
	}

	/**
	 * Overridden to supply custom Moxi Resources
	 */
	@Override
	public Resources getResources() {

		// synchronized to support potential multiple threads needing resources 
		if(_moxiResources == null) {
			synchronized(this) {
				// Checked again inside the lock so two threads that both saw null build only one
				// instance.
				if(_moxiResources == null)
				{
					Resources r = super.getResources();

					// Rebuilds the resources from the base object's assets, display metrics and
					// configuration, plus the package name.
					_moxiResources = new MoxiResources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration(),getPackageName());
				}
			} 
		}

		return _moxiResources;
	}        


	public static Context getAppContext() {
		return _context;
	}
	public static void setAppContext(Context context) {
		_context = context;
	}

	public void setupPreferences(Context context) {
		// A null context falls back to the application itself; the cast depends on the
		// getResources override returning MoxiResources.
		MoxiSharedPreferences
		.setupInstance(PreferenceManager.getDefaultSharedPreferences((context==null?this : context)),
				(MoxiResources) getResources(),
				getPackageName(),
				getPackageManager());
	}

	/**
	 * On starting a new activity (possibly from notification) we check to see if it
	 * was previously in the background. If it was then we send our enter foreground
	 * notification.
	 */
	public static void ForegroundCheck() {
		// Trace: the first start after launch goes -1 to 0 to 1 with no broadcast; a start after
		// every activity has stopped (count 0) sends enter.foreground and goes 0 to 1.
		int val = s_activeCount.get();
		if (val == -1) {
			s_activeCount.incrementAndGet();
		} else if (val == 0) {
			BaseApplication.sendNotification(new Intent("enter.foreground"));
		}
		s_activeCount.incrementAndGet();
	}

	/**
	 * When the count reaches 0, a configuration change resets it to -1, so the next start is not reported as
	 * returning to the foreground. Otherwise enter.background is sent.
	 */
	public static void BackgroundCheck(boolean isConfigurationChange) {
		// Trace: the last activity stopping takes 1 to 0 and sends enter.background; during a
		// configuration change it sets -1 instead, so the recreated activity's ForegroundCheck
		// stays silent.
		s_activeCount.decrementAndGet();
		if (s_activeCount.get() == 0) {
			if (isConfigurationChange)
				s_activeCount.set(-1);
			else
				BaseApplication.sendNotification(new Intent("enter.background"));
		}
	}

	/**
	 * Creates and initializes the shared managers (database, DVR, streaming,
	 * closed captions and VOD).
	 */
	private void setupSingletons() {
		Log.d(TAG, "setupSingletons");
        // The database manager and placeholder account are created before the DVR, streaming and
        // VOD singletons are obtained.
        _sqliteManager = SQLiteManagerFactory.createMoxiSQLiteManager();
        _dummyAccount = new MoxiAccount();

		_dvr = DVRManager.getInstance();
		_streamingManager = StreamingServiceManager.getInstance();
		// The streaming manager is given the application context rather than an activity context,
		// so it does not hold on to an activity.
		_streamingManager.initializeStreamingServices(getApplicationContext());
		
		// Called only to create the closed-caption singleton now; the returned instance is not
		// kept.
		ClosedCaption.getInstance();

		_vodManager = VODManager.getInstance();
	}

	public static boolean sendNotification(Intent intent) {
		Log.i(TAG, "Sending notification: " + intent.getAction());
		// LocalBroadcastManager delivers asynchronously and returns true only when at least one
		// registered receiver matched the intent.
		return LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
	}

	public static void sendNotificationSync(Intent intent) {
		Log.i(TAG, "Sending notification (sync): " + intent.getAction());
		// Delivers to the matching receivers before returning, on the calling thread.
		LocalBroadcastManager.getInstance(getAppContext()).sendBroadcastSync(intent);
	}

	public static void registerNotificationReceiver(BroadcastReceiver receiver,IntentFilter filter) {
		LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(receiver, filter);
	}

	public static void unregisterNotificationReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(receiver);
	}

	public static Boolean pairingSupported(){
		// Each of these feature flags reads false when the preference is unset.
		return MoxiSharedPreferences.getInstance().getBoolean("auth_supports_pairing", false);
	}
	
	public static Boolean webLoginSupported(){
		return MoxiSharedPreferences.getInstance().getBoolean("auth_web_login", false);
	}
	
	public static Boolean isMobileCustom(){
		return MoxiSharedPreferences.getInstance().getBoolean("mobile_is_custom", false);
	}
	
	public static int getBrandColor() {
		String colorStr = MoxiSharedPreferences.getInstance().getString("mobile_brand_color", null);
		// A stored value is parsed with Color.parseColor, for example "#FF0000" gives opaque red;
		// an absent, empty or unparsable value falls back to the standard highlight color from
		// resources.
		if (colorStr != null && colorStr.length() > 0) {
			try {
				return Color.parseColor(colorStr);
			}
			catch (Exception e) {
				Log.e(TAG,"failed to parse brand color from portal: " + colorStr);
			}
		}
		
		return _context.getResources().getColor(R.color.standard_highlight_color);
	}
	public static int getBrandDarkerColor() {
		return darkerColor(getBrandColor()); 
	}
	private static int darkerColor(int color) {
		// Halves each channel with truncation and returns an opaque color, so alpha is lost; for
		// example (255, 128, 64) becomes (127, 64, 32).
		int red = Color.red(color);
		int blue = Color.blue(color);
		int green = Color.green(color);

		// 50% darker
		return Color.rgb((int)(red * 0.5),(int)(green * 0.5),(int)(blue * 0.5));
	}
}
