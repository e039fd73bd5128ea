/*
 * Describes one playable resource of an asset, loaded from a cursor row, and decides whether it
 * may be played on this device and network. bind copies the row's columns and maps the resource
 * type, audio type and geo-restriction integers through their enums. isLocationValid combines a
 * development override, network reachability and the geo restriction to allow or deny play.
 * isPlatformSupported matches the stored platforms string against whether the device is a phone or
 * a tablet.
 */
package com.brivivik.whs.model.vod.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.IStreamable;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.preferences.Development;

public class VODResource implements IVODResource
{
	// Constructor
	public VODResource(Cursor cursor)
	{
		bind(cursor);
	}

	@Override
	public void bind(Cursor cursor)
	{
		_identity = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RESOURCE_ID));
		_assetId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RESOURCE_ASSET_ID));
		_type = EVODResourceType.get(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_RESOURCE_TYPE)));
		_url = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RESOURCE_URL));
		// Any nonzero integer counts as true, for both the HD and the encrypted flags.
		_isHD = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_RESOURCE_IS_HD)) != 0;
		_isEncrypted = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_RESOURCE_ENCRYPTED)) != 0;
		_trickModeRestrict = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_RESOURCE_TRICK_MODE_RESTRICT));
		_platforms = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RESOURCE_PLATFORMS));
		_audioType = EVODAudioType.get(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_RESOURCE_AUDIO_TYPE)));
		_bitrate = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_RESOURCE_BITRATE));
		// A NULL column takes the anywhere branch, and only a stored integer goes through the enum
		// lookup.
		if (cursor.isNull(cursor.getColumnIndex(DB_ALIAS_RESOURCE_GEO_RESTRICTIONS)) == true)
		{
			// when no geo restriction is stored we assume anywhere.
			_geoRestrictions = IStreamable.EStreamableGeoRestrictions.STREAMABLE_ANYWHERE;
		}
		else
		{
			_geoRestrictions = IStreamable.EStreamableGeoRestrictions.get(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_RESOURCE_GEO_RESTRICTIONS)));
		}
		_countries = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RESOURCE_COUNTRIES));
		_drmType = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RESOURCE_DRM_TYPE));
	}

	@Override
	public String getIdentity()
	{
		return _identity;
	}

	@Override
	public String getAssetId()
	{
		return _assetId;
	}

	@Override
	public EVODResourceType getType()
	{
		return _type;
	}

	@Override
	public String getUrl()
	{
		return _url;
	}

	@Override
	public boolean isHD()
	{
		return _isHD;
	}

	@Override
	public boolean isEncrypted()
	{
		return _isEncrypted;
	}

	@Override
	public int getTrickModeRestrict()
	{
		return _trickModeRestrict;
	}

	@Override
	public String getPlatforms()
	{
		return _platforms;
	}

	@Override
	public EVODAudioType getAudioType()
	{
		return _audioType;
	}

	@Override
	public int getBitrate()
	{
		return _bitrate;
	}

	@Override
	public IStreamable.EStreamableGeoRestrictions getGeoRestrictions()
	{
		return _geoRestrictions;
	}

	@Override
	public String getCountries()
	{
		return _countries;
	}

	@Override
	public String getDrmType() { return _drmType;	}

	@Override
	public boolean isLocationValid()
	{
		boolean bRet = false; // start false, prove that the location is valid.
		MoxiSharedPreferences msp = MoxiSharedPreferences.getInstance();
		// The override applies only when the app is in development mode and the development
		// preference is also set.
		boolean bDisableNetworkCheck = msp.isDevelopment() && Development.getInstance().getDisableOnNetworkCheck();
		boolean bReachable = Reachability.getInstance().isReachable();
		// This is checked before reachability is used, so the override allows play even with no
		// network.
		if (bDisableNetworkCheck) { return true; } // network check disabled: every location is valid.
		// Without a reachable network every restriction, including anywhere, is denied.
		if (!bReachable) { return bRet; } // we need an active network.

		switch (getGeoRestrictions())
		{
			case STREAMABLE_ANYWHERE:
			{
				bRet = true;
				break;
			}
			case STREAMABLE_IN_HOME_OR_ON_NETWORK:
			{
				// Being in the home or on the network is enough by itself. Otherwise play is
				// allowed only when the "mobile_mp_supported" preference is true and the device is
				// on that Wi-Fi, and the result stays false when the preference is off.
				if (Reachability.getInstance().isInHome() || Reachability.getInstance().isInNetwork())
				{
					bRet = true;
				}
				else
				{
					// check if we support Mobile Programming (MP-WiFi)
					if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false))
					{
						bRet = Reachability.getInstance().isOnMGWiFi();
					}
				}
				break;
			}
			case STREAMABLE_IN_COUNTRY:
			{
				String deviceCountry = Reachability.getInstance().getCountry();
				// Both the stored list and the device country must be non-null and non-empty to
				// use the list match.
				if ((getCountries() != null) && (getCountries().length() > 0) &&
						(deviceCountry != null) && (deviceCountry.length() > 0))
				{
					// the countries stored have delimiters. Example (",US,MX")
					// the Reachability function called above returns a two letter code without delimiter.
					// look for a match on the country name.
					String country = "," + deviceCountry;
					// For example, with countries ",US,MX", device "MX" searches for ",MX" and
					// matches, while device "CA" searches for ",CA" and does not.
					bRet = getCountries().contains(country);
				}
				else // no countries or device country known: fall back to the reachability country check.
				{
					// The reachability country check takes over when either the stored list or the
					// device country is missing.
					bRet = Reachability.getInstance().isInCountry();
				}
				break;
			}
			// Any geo-restriction value not handled above denies play.
			default:
			{
				// err on the side on caution and prevent play.
				bRet = false;
				break;
			}
		}

		return bRet;
	}

	@Override
	public boolean isPlatformSupported()
	{
		boolean bRet = false;

		// A null or empty platforms string means no platform is supported, so the method returns
		// false.
		if(!TextUtils.isEmpty(_platforms))
		{
			if(MoxiDefaults.defaults().isPhone())
			{
				// This is a substring test, so "androidphone,androidtablet" passes on both phones
				// and tablets.
				bRet = _platforms.contains("androidphone");
			}
			else
			{
				bRet = _platforms.contains("androidtablet");
			}
		}

		return bRet;
	}

	// resource fields
	private String _identity;
	private String _assetId;
	private EVODResourceType _type;
	private String _url;
	private boolean _isHD;
	private boolean _isEncrypted;
	private int _trickModeRestrict;
	private String _platforms;
	private EVODAudioType _audioType;
	private int _bitrate;
	private IStreamable.EStreamableGeoRestrictions _geoRestrictions;
	/**
	 * Comma-prefixed country codes such as ",US,MX", as expected by the match in isLocationValid.
	 */
	private String _countries;
	private String _drmType;

	// database aliases
	public static final String DB_ALIAS_RESOURCE_ID                   = "rsc_id";
	public static final String DB_ALIAS_RESOURCE_ASSET_ID             = "rsc_asset_id";
	public static final String DB_ALIAS_RESOURCE_TYPE                 = "rsc_type";
	public static final String DB_ALIAS_RESOURCE_URL                  = "rsc_url";
	public static final String DB_ALIAS_RESOURCE_IS_HD                = "rsc_is_hd";
	public static final String DB_ALIAS_RESOURCE_ENCRYPTED            = "rsc_encrypted";
	public static final String DB_ALIAS_RESOURCE_TRICK_MODE_RESTRICT  = "rsc_trick_mode_restrict";
	public static final String DB_ALIAS_RESOURCE_PLATFORMS            = "rsc_platforms";
	public static final String DB_ALIAS_RESOURCE_AUDIO_TYPE           = "rsc_audio_type";
    public static final String DB_ALIAS_RESOURCE_BITRATE              = "rsc_bitrate";
	public static final String DB_ALIAS_RESOURCE_GEO_RESTRICTIONS     = "rsc_geo_restrict";
	public static final String DB_ALIAS_RESOURCE_COUNTRIES 	      = "rsc_countries";
	public static final String DB_ALIAS_RESOURCE_DRM_TYPE			  = "rsc_drum_type";
}
