/*
 * Lazily picks and caches the guide event delegate from the "app_mode" preference, defaulting to
 * "moxi" and matching case-insensitively. Any other mode leaves the cache null, so null is
 * returned and the preference is read again on the next call.
 */
package com.brivivik.whs.views.guide.jsinterface;

import com.brivivik.whs.app.MoxiSharedPreferences;

public class GuideEventDelegateFactory 
{
	private static IGuideEventDelegate _guideEventDelegate = null;
	
	public static IGuideEventDelegate getGuideEventDelegate()
	{
		if(_guideEventDelegate == null)
		{
			MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
			String appMode = prefs.getString("app_mode", "moxi");
			
			if (appMode.equalsIgnoreCase("moxi"))
				_guideEventDelegate = new MoxiGuideEventDelegate();
			else if (appMode.equalsIgnoreCase("DreamGallery"))
				_guideEventDelegate = new DreamGalleryGuideEventDelegate();
		}
		
		return _guideEventDelegate;
	}
	
}
