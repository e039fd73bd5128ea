/*
 * Contract for one playable stream of a VOD asset, bound from a database row: URL, DRM, audio,
 * bitrate, and platform and geographic limits. Its nested enums map stored integer codes to
 * constants and fall back to a default with a logged warning for unknown codes. The trick-mode
 * constants are single-bit flags combined in getTrickModeRestrict.
 */
package com.brivivik.whs.model.vod.model;

import android.util.Log;

import com.brivivik.whs.model.guide.protocols.IBindable;
import com.brivivik.whs.model.guide.protocols.IStreamable;

public interface IVODResource extends IBindable {
	
	public static enum EVODAudioType {
		VOD_AUDIO_UNKNOWN(0),
		VOD_AUDIO_DOLBY(1),
		VOD_AUDIO_PRO_LOGIC(2),
		VOD_AUDIO_DOLBY_DIGITAL(3),
		VOD_AUDIO_STEREO(4),
		VOD_AUDIO_MONO(5),
		VOD_AUDIO_DOLBY_5_1(6);
		
		private static final String TAG = EVODAudioType.class.getSimpleName();
		private int _value = 0;
		
		EVODAudioType(int value) {
			_value = value;
		}
		
		public int getValue() {
			return _value;
		}
		
		/**
		 * Scans all seven constants; an unmatched code such as 9 logs a warning and yields
		 * VOD_AUDIO_UNKNOWN, so callers never get null.
		 */
		public static EVODAudioType get(int value) {
			for (EVODAudioType theType : EVODAudioType.values()) {
				if (value == theType.getValue()) {
					return theType;
				}
			}
			
			Log.w(TAG, "Could not get value:" + value + " (using default)");
			
			return VOD_AUDIO_UNKNOWN;
		}
	}
	
	public static enum EVODResourceType {
		VOD_RESOURCE_MOVIE(0),
		VOD_RESOURCE_PREVIEW(1);
		
		private static final String TAG = EVODResourceType.class.getSimpleName();
		private int _value = 0;
		
		EVODResourceType(int value) {
			_value = value;
		}
		
		public int getValue() {
			return _value;
		}
		
		/**
		 * Unknown codes, e.g. 2, fall back to VOD_RESOURCE_MOVIE rather than null.
		 */
		public static EVODResourceType get(int value) {
			for (EVODResourceType theType : EVODResourceType.values()) {
				if (value == theType.getValue()) {
					return theType;
				}
			}
			
			Log.w(TAG, "Could not get value:" + value + " (using default)");
			
			return VOD_RESOURCE_MOVIE;
		}
	}

	/**
	 * Each restriction has its own bit, so restrictions combine with OR: 0x01|0x04 = 0x05 forbids
	 * fast-forward and pause. Test a single restriction with (getTrickModeRestrict() & flag) != 0.
	 */
	public static final int VOD_TRICK_MODES_RESTRICTED_NONE = 0x00;
	public static final int VOD_TRICK_MODES_RESTRICTED_FF = 0x01;
	public static final int VOD_TRICK_MODES_RESTRICTED_RW = 0x02;
	public static final int VOD_TRICK_MODES_RESTRICTED_PAUSE = 0x04;
	public static final int VOD_TRICK_MODES_RESTRICTED_NEXT = 0x08;
	public static final int VOD_TRICK_MODES_RESTRICTED_PREV = 0x10;
	public static final int VOD_TRICK_MODES_RESTRICTED_SKIP = 0x20;
	public static final int VOD_TRICK_MODES_RESTRICTED_REPLAY = 0x40;

	public abstract String getIdentity();

	public abstract String getAssetId();

	public abstract EVODResourceType getType();

	public abstract String getDrmType();

	public abstract EVODAudioType getAudioType();

	public abstract boolean isEncrypted();

	public abstract boolean isHD();

	public abstract String getUrl();

	public abstract String getPlatforms();

	public abstract int getBitrate();

	public abstract boolean isPlatformSupported();
	
	public abstract IStreamable.EStreamableGeoRestrictions getGeoRestrictions();
	
	public abstract String getCountries();
	
	public abstract boolean isLocationValid();
	
	public abstract int getTrickModeRestrict();
}
