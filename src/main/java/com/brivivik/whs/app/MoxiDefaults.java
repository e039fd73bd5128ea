/*
 * Serves as a single, process-wide store of device and app settings. Most values are built on
 * first use from MoxiSharedPreferences, app resources or system services, then kept in fields.
 * onLocaleChanged clears only the collator and the ignored-articles list, so those two are rebuilt
 * for the new locale on their next call.
 */
package com.brivivik.whs.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;

import com.brivivik.whs.R;
import com.brivivik.whs.util.configuration.Configuration;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.player.StreamingServiceManager;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;


public class MoxiDefaults extends Configuration implements IMoxiDefaults {

	private static final long serialVersionUID = -2763313449219168002L;
	
	private static final String TAG = "MoxiDefaults";
	
	private static final String AGENT_PHONE  = "android_phone";
	private static final String AGENT_TABLET = "android_tablet";
	
	private static final String PREF_IS_TABLET		= "is_tablet";
	
	// singleton
	private static MoxiDefaults s_defaults = null;
	/**
	 * Synchronized, so concurrent first calls cannot create two instances with separate caches.
	 */
	public synchronized static MoxiDefaults defaults() {
		if (s_defaults == null) {
			s_defaults = new MoxiDefaults();
		}
		return s_defaults;
	}
	
	// member variables
	private Map<String, Object> _values = new HashMap<String, Object>();
	/**
	 * Each cache stays null until first use and is then reused by the singleton, so later
	 * preference changes are not picked up; the UUID is also persisted.
	 */
	private UUID     _uuid                  = null;
	private String   _agent                 = null;
	private String   _userAgent             = null;
	private Boolean  _isTablet              = null;
	private Integer  _guideStackedPixelsPerHour = null;
	private Integer  _guideGridPixelsPerHour    = null;
	private String[] _ignoredArticlesSort   = null;
	private Collator _localeCollator        = null;
	
	/**
	 * Seeds the last fallback that sharedStringForKey checks, so device_model and device_version
	 * resolve even when no preference or resource has those names.
	 */
	private MoxiDefaults() {
		_values.put("device_model",   Build.MODEL);
		_values.put("device_version", Build.VERSION.RELEASE);
	}

	public synchronized void onLocaleChanged() {
		Log.i(TAG, "onLocaleChanged");
		_localeCollator = null;
		_ignoredArticlesSort = null;
	}
	
	public String UUID() {
		return getUUID();
	}
	
	public boolean deviceExpected() {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		String source = prefs.getString("mobile_dvr_source", "");
		// Precedence groups this as (DVR supported and source equals moxi, ignoring case) ? true :
		// mobile_mp_supported, so any other case defers to the media-player flag.
		return prefs.getBoolean("mobile_dvr_supported", false) && source.equalsIgnoreCase("moxi") ? true : prefs.getBoolean("mobile_mp_supported", false);
	}
	
	public boolean isPhone() {
		if (_isTablet == null) {
			_isTablet = MoxiSharedPreferences.getInstance().getBoolean(PREF_IS_TABLET, false);
		}
		return !_isTablet;
	}
	
	
	public int getGuideStackedPixelsPerHour() {
		if (_guideStackedPixelsPerHour == null) {
			int dpMax = MoxiSharedPreferences.getInstance().getInt("guide_stacked_dp_per_hour", 0);
			// Scales the stored dp value by the display density and truncates it, e.g. 120 dp at
			// density 2.0 gives 240 px; a missing preference yields 0, which is cached too.
			_guideStackedPixelsPerHour = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMax,  BaseApplication.getAppContext().getResources().getDisplayMetrics());
		}
		return _guideStackedPixelsPerHour;
	}
	
	public int getGuideGridPixelsPerHour() {
		if (_guideGridPixelsPerHour == null) {
			int dpMax = MoxiSharedPreferences.getInstance().getInt("guide_grid_dp_per_hour", 0);
			_guideGridPixelsPerHour =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMax, BaseApplication.getAppContext().getResources().getDisplayMetrics());
		}
		return _guideGridPixelsPerHour;
	}
	
	
	public String getAgentId() {
		if ( _agent == null) {
			if (isPhone()) 
				_agent = AGENT_PHONE;
			else
				_agent = AGENT_TABLET;
		}
		return _agent;
	}
	
	public String getUserAgent() {
		if ( _userAgent == null) {
			// Built once as WHS/Android/<versionCode>, a space, then the platform http.agent
			// property.
			_userAgent = "WHS/Android/" + MoxiSharedPreferences.getInstance().versionCode() + " " + System.getProperty("http.agent");
		}
		return _userAgent;
	}
	
	public String sharedStringForKey(Context context, String key) {
		// Lookup order is the PRIVATE preferences, then a string resource whose name equals the
		// key, then the constructor-seeded map; returns null when all three miss.
		String value = context.getSharedPreferences("PRIVATE", Context.MODE_PRIVATE).getString(key, null);
		if (value == null) {
			Resources r = context.getResources();
			int id = r.getIdentifier(key, "string", context.getPackageName());
			if (id != 0) {
				value = r.getString(id);
			} 
		}
		
		return (value != null) ? value : (String) _values.get(key);
	}

	
	private String getUUID() {
		if (_uuid == null) {
			// synchronize for multi-threading
			synchronized(MoxiDefaults.class) {
				// The second check inside the lock stops two threads that both passed the first
				// check from each producing a UUID.
				if (_uuid == null) {
					MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
					String uuidStr = prefs.getString("device_uuid", null);
					if (uuidStr != null) {
						_uuid = UUID.fromString(uuidStr);
					} else {
						// Reached only when nothing is stored; whichever source wins is committed
						// to device_uuid, so later starts take the branch above and keep the same
						// value.
						Context ctx = BaseApplication.getAppContext();
						String  id  = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
						try {
							// ANDROID_ID is used only when present and not this one value;
							// otherwise the telephony device id, and failing that a random UUID,
							// is hashed into a name-based UUID from UTF-8 bytes.
							if (id != null && !"9774d56d682e549c".equals(id)) {
								// not the known shared android id value
								_uuid = UUID.nameUUIDFromBytes(id.getBytes("utf8"));
							} else {
								TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
								String deviceId = tm.getDeviceId();
								_uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
								
							}
						} catch (UnsupportedEncodingException e) {
							_uuid = UUID.randomUUID();
						}

						// save uuid so we always use it
						prefs.edit().putString("device_uuid", _uuid.toString()).commit();
					}
				}
			}
		}
		return _uuid.toString();	
	}
	
	public boolean streamingEnabled() {	
		return StreamingServiceManager.getInstance().hasStreamingService() && MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false);
	}
	
	public boolean cellularEnabled() {
		return Reachability.getInstance().isWWANAvailable();
	}
	
	
	public synchronized Collator getLocaleCollator() {
		if (_localeCollator == null) {
			_localeCollator = Collator.getInstance();
			// Tertiary strength makes case and accent differences count in comparisons.
			_localeCollator.setStrength(Collator.TERTIARY);
		}
		return _localeCollator;
	}
	
	public synchronized String[] getIgnoredArticlesSort() {
		if (_ignoredArticlesSort == null) {
			Context ctx = BaseApplication.getAppContext();
			String query = ctx.getString(R.string.query_articles);
			String values[] = query.split(",");
			_ignoredArticlesSort = new String[values.length];
			for (int i=0; i<values.length; i++) {
				// A space is appended to each comma-separated entry, e.g. a resource value "The,A"
				// yields {"The ", "A "}.
				_ignoredArticlesSort[i] = values[i] + " ";
			}			
		}
		return _ignoredArticlesSort;
	}
}
