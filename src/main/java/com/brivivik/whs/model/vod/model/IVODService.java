package com.brivivik.whs.model.vod.model;

import android.util.Log;

import com.brivivik.whs.model.guide.protocols.IBindable;

/**
 * This is a high level class representing a VOD supported by a service.
 * This may be bound directly to the database
 * 
 *
 */
public interface IVODService extends IBindable {
	
	public enum EVODServiceType {
		VOD_SERVICE_TYPE_TVOD (0),
		/**
		 * Codes are 0 and 2 with no 1, so get(1) logs a warning and returns TVOD.
		 */
		VOD_SERVICE_TYPE_SVOD (2);
		
		private static final String TAG = EVODServiceType.class.getSimpleName();
		private int _value = 0;
		
		private EVODServiceType(int value) {
			_value = value;
		}
		
		public int getValue() {
			return _value;
		}
		
		public static EVODServiceType get(int value) {
			for (EVODServiceType theType : EVODServiceType.values()) {
				if (value == theType.getValue()) {
					return theType;
				}
			}
			
			Log.w(TAG, "Could not get value:" + value + " (using default)");
			
			return VOD_SERVICE_TYPE_TVOD;
		}
	}

	public String getIdentity();
	
	public String getCode();
	
	public String getTitle();
	
	public String getDescription();
	
	public EVODServiceType getType();

}
