/*
 * Hides assets whose license has not started yet, and is active only while the
 * mobile_vod_hide_coming_soon preference is on. It checks that preference on every call and has no
 * SQL form.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.vod.model.VODAsset;

public class VODLicenseFilter extends VODFilterBase
{
    protected VODLicenseFilter() {
        super("VODLicenseFilter");
    }
    
    @Override
    public boolean filtersAssets()
    {
        return (MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_hide_coming_soon", false));
    }
    
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean acceptsAsset(VODAsset asset)
    {
    	boolean result = true;
    	
    	if(filtersAssets())
    	{
    		// License start is compared in seconds; e.g. a start of 1000 with the current time at
    		// 999 seconds rejects the asset, and a start equal to the current time accepts it.
    		long currentSeconds = System.currentTimeMillis() / 1000l;
    		result = (asset.getLicenseStart() <= currentSeconds);
    	}
        
        return result;
    }

	/**
	 * Returns null rather than the name given to the constructor.
	 */
	@Override
	public String getName() {
		return null;
	}
}
