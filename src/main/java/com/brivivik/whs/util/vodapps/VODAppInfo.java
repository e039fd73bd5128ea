package com.brivivik.whs.util.vodapps;

public class VODAppInfo {
	
	/**
	 * Descriptor class to hold a VOD App info.
	 */
	
	String _appTitle;
	String _appImageUrl;
	String _appPackageName; // inferred
	String _appStoreUrl;
	
	public VODAppInfo(String title, String imageUrl, String schemeUrl, String storeUrl) {
		
		_appTitle = title;
		_appImageUrl = imageUrl;
		_appStoreUrl = storeUrl;
		
		// Apps have a Scheme URL in the shape of com.company.app://.... need to extract this value EG: <app_scheme_url>com.example.app://</app_scheme_url>
		// so that we are able to look for the package name within the current applications when performing an app launch.
		if (schemeUrl.contains(":")) {
			_appPackageName = schemeUrl.substring(0, schemeUrl.indexOf(':'));
		} else {
			_appPackageName = schemeUrl;
		}
	}

	public String getTitle() {
		return _appTitle;
	}
	
	public String getImageUrl() {
		return _appImageUrl;
	}
	
	public String getPackageName() {
		return _appPackageName;
	}
	
	public String getStoreUrl() {
		return _appStoreUrl;
	}

}
