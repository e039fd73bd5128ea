/*
 * Keeps three development flags in memory in a single shared BroadcastReceiver instance. The first
 * getInstance call builds it, registers it for "development_settings_changed", and loads the flags
 * from MoxiSharedPreferences, with resource booleans as defaults. Each matching broadcast reloads
 * all three values, and the getters return the cached results. shutdown unregisters the receiver.
 */
package com.brivivik.whs.util.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class Development extends BroadcastReceiver 
{
	/**
	 * These keys are read in reloadSettings; a missing key falls back to the resource boolean of
	 * the same name.
	 */
	public static final String PREF_DISABLE_STREAMABLE_STATIONS = "streamable_stations_check";
	public static final String PREF_DISABLE_ON_NETWORK_STATIONS = "on_network_check_disabled";
	public static final String PREF_WATCH_DEFAULT_SETTINGS = "watch_settings_check";

	/**
	 * Created lazily by getInstance and reset by shutdown.
	 */
	private static Development _instance = null;
	
	private boolean _disableStreamingCheck;
	private boolean _disableOnNetworkCheck;
	private boolean _watchDefaultSettings;
	
	public static Development getInstance()
	{
		if (_instance == null)
		{
			_instance = new Development();
		}
		return _instance;
	}

	private Development()
	{
		IntentFilter	filter = new IntentFilter();
		filter.addAction("development_settings_changed");
		// Registration comes before the first load, so a change broadcast after construction
		// triggers reloadSettings.
		BaseApplication.registerNotificationReceiver(this, filter);
		reloadSettings();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Other actions delivered to this receiver are ignored, and the cached flags stay
		// unchanged.
		if (intent.getAction().equals("development_settings_changed"))
		{
			reloadSettings();
		}
		
	}
	
	private void reloadSettings()
	{
		MoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
		// Every reload reads all three keys again, so one broadcast refreshes every flag together.
		_disableStreamingCheck = preferences.getBoolean(PREF_DISABLE_STREAMABLE_STATIONS, BaseApplication.getAppContext().getResources().getBoolean(R.bool.streamable_stations_check));
		_disableOnNetworkCheck = preferences.getBoolean(PREF_DISABLE_ON_NETWORK_STATIONS, BaseApplication.getAppContext().getResources().getBoolean(R.bool.on_network_check_disabled));
		_watchDefaultSettings = preferences.getBoolean(PREF_WATCH_DEFAULT_SETTINGS, BaseApplication.getAppContext().getResources().getBoolean(R.bool.watch_settings_check));
	}
	
	public boolean getDisableStreamingCheck()
	{
		return _disableStreamingCheck;
	}

	public boolean getDisableOnNetworkCheck()
	{
		return _disableOnNetworkCheck;
	}
	
	public boolean getWatchDefaultSettings()
	{
		return _watchDefaultSettings;
	}

	public void shutdown()
	{
		// _instance is cleared here, so a later getInstance call creates a new object, which
		// registers and loads its values again.
		BaseApplication.unregisterNotificationReceiver(this);
		// Only clears the shared reference when it still points to this object, so an instance
		// that has already been replaced does not null its successor.
		if (_instance == this)
		{
			_instance = null;
		}
	}
	
}
