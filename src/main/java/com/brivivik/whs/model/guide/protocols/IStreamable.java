/*
 * Declares the checks and values a streamable item exposes: entitlement, licensing, platform,
 * location, DRM type, stream URL and streaming service. It also defines an enum for geographic
 * streaming limits.
 */
package com.brivivik.whs.model.guide.protocols;

import android.util.Log;

import com.brivivik.whs.player.IStreamingService;

public interface IStreamable {
	static enum EStreamableGeoRestrictions {
		STREAMABLE_IN_HOME_OR_ON_NETWORK(0),
		STREAMABLE_IN_COUNTRY(1),
		STREAMABLE_ANYWHERE(2);
		
		private static final String TAG = IStreamable.EStreamableGeoRestrictions.class.getSimpleName();
		
		private int _value;
		
		private EStreamableGeoRestrictions(int value) {
			_value = value;
		}
		
		public int getValue() {
			return _value;
		}
		
		/**
		 * Unlike EProgrammingType.get, an unmatched number does not throw. It logs a warning and
		 * falls back to value 0, so get(7) returns STREAMABLE_IN_HOME_OR_ON_NETWORK.
		 */
		public static EStreamableGeoRestrictions get(int value) {
			for(EStreamableGeoRestrictions location : EStreamableGeoRestrictions.values())
				if(value == location.getValue())
					return location;
			
			Log.w(TAG, "Could not get value:" + value + " (using default)");
			return STREAMABLE_IN_HOME_OR_ON_NETWORK;
		}
	}
	
	boolean hasDrmTypeValidation();
	boolean hasStreamingService();
	boolean isPlatformSupported();
	boolean isEntitled();
	boolean isSubscribable();
	boolean isSubscribed();
	boolean isLicensed();
	boolean isStreamable();
	boolean isLocationValid();
	
	String getCountries();
	Integer getGeoRestrictions();
	String getDrmType();
	String getPlatforms();
	String getStreamUrl();
	IStreamingService getStreamingService();
	
}
