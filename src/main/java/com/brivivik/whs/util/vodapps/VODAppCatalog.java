/*
 * Fetches a JSON or JSONP catalog of VOD apps over HTTP on a background AsyncTask, then parses it
 * on the main thread in onPostExecute. Parsing builds VODAppInfo entries from each item, choosing
 * tablet URLs over phone ones on non-phone devices. It replaces the cached list only when at least
 * one valid entry results. It always broadcasts "vod_appcatalog_updated". Each new request cancels
 * the previous task, and image URLs are resolved against the same account setting used to build
 * the catalog URL.
 */
package com.brivivik.whs.util.vodapps;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.account.MoxiAccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VODAppCatalog {
	
	private static final String JSON_TAG_APPS_ARRAY = "apps";
	private static final String JSON_TAG_APP_TITLE = "app_title";
	private static final String JSON_TAG_APP_IMAGE = "app_image";
	private static final String JSON_TAG_OS = "android";
	private static final String JSON_TAG_OS_TABLET = "android_tablet";
	private static final String JSON_TAG_APP_SCHEME_URL = "app_scheme_url";
	private static final String JSON_TAG_APP_STORE_URL = "app_store_url";
	
	private static final String TAG = VODAppCatalog.class.getSimpleName();
	
	private static final String VOD_APP_CAT_FILENAME = "ProvidersDataConfig.json";
	
	/**
	 * Holds the most recent request so that a new request or clearAppCache() can cancel it.
	 */
	CatalogRequestTask _requestTask;
	
	/**
	 * getCurrentApps() returns this exact list object, so clearAppCache() empties it for existing
	 * holders, while a successful parse swaps in a new list that earlier holders do not see.
	 */
	List<VODAppInfo> _vodApps = new ArrayList<VODAppInfo>();
	
	long _lastModified = 0;
	
	/**
	 * Class for requesting VOD App catalog form the web service remotely.
	 */
	private class CatalogRequestTask extends AsyncTask<String, Void, Void> {

		/**
		 * Written by doInBackground and read by onPostExecute; it is empty after any failure.
		 */
		private String _jsonFeed = "";

		@Override
		protected void onPostExecute(Void result) {
			// AsyncTask calls this on the main thread only when the task was not cancelled, so a
			// cancelled request never overwrites the catalog.
			parseCatalogData(_jsonFeed);
		}

		@Override
		protected Void doInBackground(String... args) {
			
			String catalogUrl = args[0];
			String jsonFeedStr = "";
			
			if (catalogUrl != null && !catalogUrl.isEmpty()) {

				try {
					URL url;
					url = new URL(catalogUrl);

					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					// Connect and read each wait at most 5 seconds before an IOException ends the
					// fetch.
					urlConnection.setReadTimeout(5000);
					urlConnection.setConnectTimeout(5000);
					urlConnection.setRequestMethod("GET");
					urlConnection.connect(); 

					BufferedReader br = null;
					try {
					br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				    StringBuffer sb = new StringBuffer();
				 
				    String line="";
				        
				    // readLine drops line terminators, so the lines are joined with no separator;
				    // this is enough for JSON parsing.
				    while((line = br.readLine()) != null){
				        sb.append(line);
				    }
				 
				    br.close();
					
				    _lastModified = urlConnection.getLastModified();
				    jsonFeedStr = sb.toString();
					} finally {
						urlConnection.disconnect();
						if (br != null) {
							br.close();
						}
					}

				} catch (MalformedURLException e) {
					Log.e(TAG, "VOD App Catalog URL is invalid ", e);
					jsonFeedStr = "";
				} catch (IOException e) {
					Log.e(TAG, "Unable to retrieve VOD App Catalog", e);
					jsonFeedStr = "";
				} 	
			
			}else {
				Log.e(TAG, "VOD App Catalog URL is not available.");
				jsonFeedStr = "";
			}

			// Every failure path leaves an empty feed, which parseCatalogData logs as unexpected
			// while keeping the previous list.
			_jsonFeed = jsonFeedStr;
	
			return null;
		}
				

	}
	
	/**
	 * Starts a network operation to retrieve the list of supported VOD apps available 
	 * in the JSON catalog.
	 */
	public void requestVODApps() {
		
		Log.i(TAG, "Requesting VOD apps info...");
	
		cancelRunningTask();
		
		_requestTask = new CatalogRequestTask();

		// Plain concatenation, so the setting value must already end with a path separator for the
		// file name to land correctly.
		String catalogFileUrl = MoxiAccount.activeAccount().getSettingValue("webservice_url_portal_vod_appcatalog") + VOD_APP_CAT_FILENAME;
		_requestTask.execute(catalogFileUrl);
	}
	
	public List<VODAppInfo> getCurrentApps() {
		return _vodApps;
	}
	
	public void clearAppCache() {
		cancelRunningTask();
		_vodApps.clear();
	}
	
	
	/**
	 * Cancels the running task.
	 */
	private void cancelRunningTask() {
		if (_requestTask != null) {
			// Passing true also interrupts the background thread if the fetch is in progress.
			_requestTask.cancel(true);
		}
	}

	/**
	 * Reads the whole stream into a string, one line at a time.
	 */
	public static String convertStreamToString(InputStream isStream) throws Exception {

		// Unlike the fetch task, this appends a newline after every line, including the last, e.g.
		// lines "a" and "b" give "a\nb\n".
		BufferedReader reader = new BufferedReader(new InputStreamReader(isStream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}
	
	
	/**
	 * Method that parses the only argument against a known structure for a JSONP file.
	 */
	private void parseCatalogData(String jsonp) {

		List<VODAppInfo> vodAppList = new ArrayList<VODAppInfo>(); 
		
		if((jsonp != null && !jsonp.isEmpty())) 
		{
			// Begins parsing
			//
			// 1) Remove the javascript callback implementation (skip variable definitionand assignment)

			int start = jsonp.indexOf("{");
			// Strips a JavaScript wrapper such as "var x = {...};" to the text from the first "{"
			// through the first "};"; if either marker is missing or out of order, the string is
			// parsed unchanged.
			int end = jsonp.indexOf("};");

			if(start>-1 && end>-1 && end>start) {
				// index of end must account the ";" 
				jsonp = jsonp.substring(start, end+2);
			}
			
			try {
				JSONObject jsonObj = new JSONObject(jsonp);
				// A top-level parse failure or a missing "apps" array throws into the outer catch,
				// which yields no apps for this response.
				JSONArray jsonArray = jsonObj.getJSONArray(JSON_TAG_APPS_ARRAY);
				
				Log.i(TAG, "Parsing VOD App data. " + jsonArray.length() + " objects.");
				
				for (int i = 0; i < jsonArray.length(); i++) {
					
					try {
						boolean errorFound = false;
						
						JSONObject secondJsonObj = jsonArray.getJSONObject(i);
						if (secondJsonObj != null) {
							String appTitle = secondJsonObj.getString(JSON_TAG_APP_TITLE);
							String appImageUrl = secondJsonObj.getString(JSON_TAG_APP_IMAGE);
								
							JSONArray androidObj = secondJsonObj.getJSONArray(JSON_TAG_OS);
							
							// Only the first element of the "android" array is used for the phone
							// URLs; a missing array or field throws and skips just this item.
							JSONObject deviceTypeObjPhone = androidObj.getJSONObject(0);
							String appSchemeUrl = deviceTypeObjPhone.getString(JSON_TAG_APP_SCHEME_URL);
							String appStoreUrl = deviceTypeObjPhone.getString(JSON_TAG_APP_STORE_URL);

							// On non-phone devices both tablet URLs must be present and non-empty
							// to replace the phone pair; otherwise the phone URLs stay.
							if (!MoxiDefaults.defaults().isPhone()) {
								// check URLs for tablet
								try {
									JSONArray androidObjTablet = secondJsonObj.getJSONArray(JSON_TAG_OS_TABLET);
									JSONObject deviceTypeObjTablet = androidObjTablet.getJSONObject(0);
									String appSchemeUrlTablet = deviceTypeObjTablet.getString(JSON_TAG_APP_SCHEME_URL);
									String appStoreUrlTablet = deviceTypeObjTablet.getString(JSON_TAG_APP_STORE_URL);
									
									if (!appSchemeUrlTablet.isEmpty() && !appStoreUrlTablet.isEmpty()) {
										appSchemeUrl = appSchemeUrlTablet;
										appStoreUrl = appStoreUrlTablet;
									}
								} catch (Exception e) {
									// do not fail if not present, fallback to a phone's representation
								}
							}
							
							// Increase validation for each field
							if (appTitle.isEmpty() || appImageUrl.isEmpty() || appSchemeUrl.isEmpty() || appStoreUrl.isEmpty()) {
								// An entry with any empty field is skipped, and the warning lists
								// every empty field for index i.
								Log.w(TAG, "Parsing VOD App data skipping " + i + 
												(appTitle.isEmpty()? " App title is empty. " : "") + 
												(appImageUrl.isEmpty()? " App Image URL is empty. " : "") + 
												(appSchemeUrl.isEmpty()? " App Scheme URL is empty. " : "") + 
												(appStoreUrl.isEmpty()? " App Store URL is empty. " : "") );
								errorFound = true;
							}
										
							if (!errorFound) {
								VODAppInfo currentVODApp = new VODAppInfo(appTitle, appImageUrl, appSchemeUrl, appStoreUrl);
								vodAppList.add(currentVODApp);
							}
						}
					} catch (JSONException e) {
						// error getting inner JSON object
						Log.w(TAG, "Error parsing VOD App JSON object skipping #" + i);
					}
				}	
			} catch (JSONException je) {
				
				// Reached for malformed top-level JSON; the list stays empty, so the cached apps
				// are kept.
				Log.e(TAG, "Could not parse response ", je);
			}

		} else {
			Log.e(TAG, "Unexpected JSONP response.");
		}		
		
		// always replace if array size is greater than zero
		if (vodAppList.size() > 0) {
			// An empty result, whether from a failed fetch or bad data, keeps the earlier list,
			// but the update notification below is still sent.
			_vodApps = vodAppList;
		}
		
		// notify the app catalog has been updated
		BaseApplication.sendNotification(new Intent("vod_appcatalog_updated"));
	}
	
	/**
	 * Uses the first app whose title exactly equals appName; with no match it returns "" instead
	 * of a prefixed URL.
	 */
	public String getImageUrlForApp(String appName) {
		String imageUrl = "";
		for (VODAppInfo app : _vodApps) {
			if (app.getTitle().compareTo(appName) == 0) {
				imageUrl = app.getImageUrl();
				break;
			}
		}
		
		if (!imageUrl.isEmpty()) {
			// Catalog image paths are relative, e.g. base "B/" plus "img/a.png" becomes
			// "B/img/a.png".
			imageUrl = MoxiAccount.activeAccount().getSettingValue("webservice_url_portal_vod_appcatalog") + imageUrl;
		}
		
		return imageUrl;
	}
	
	

}
