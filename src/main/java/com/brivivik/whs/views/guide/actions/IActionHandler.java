/*
 * Base type for the action handlers, declaring the single dispatch method plus static helpers that
 * turn query parameter strings into ints, longs, arrays and station maps. The helpers absorb parse
 * errors, returning -1, null or default values and logging some of them, so handlers see bad input
 * as values rather than exceptions.
 */
package com.brivivik.whs.views.guide.actions;

import android.net.Uri;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;
import com.google.analytics.tracking.android.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IActionHandler {

	public abstract void handleAction(Uri uri, IGuideControl guideControl) throws Exception;

	public static int getIntValue(String value) {
		if(value!=null) {
			try {
				// Decimals fail here, so "3.5" gives -1, as does null.
				return Integer.parseInt(value);
			}
			catch(Exception e) {
			}
			
		}
		return -1;
	}
	
	public static int[] getIntArrayFromString(String str) {
		int cf[] = null;
		if(str!=null) {
			//remove chars
			str = str.replaceAll("\\[", "");
			str = str.replaceAll("\\]", "");
			// Elements are trimmed before parsing, so "[1, 2]" gives 1 and 2. An empty
			// string still yields one element.
			String[] data = str.split(",");
		    cf = new int[data.length];
		    for(int i=0; i<data.length; i++) {
		    	try {
		    		cf[i] = Integer.parseInt(data[i].trim());
		    	}
                catch(NumberFormatException nfe) {
                	// The failed element stays 0 and parsing continues with the next one.
                	Log.e("Error parsing data " + nfe.getMessage());
                };
		    }
		}
		return cf;
	}
	
	public static String[] getStringArrayFromString(String str) {
		String[] cf = null;
		try {
			// Expects a JSON array, e.g. ["a","b"] gives two strings; on a JSONException the
			// result is null.
			JSONArray jarr = new JSONArray(str);
			cf = new String[jarr.length()];
			for(int i=0; i<jarr.length(); i++) {
				cf[i] = jarr.getString(i);
			}
		}
		catch(JSONException e) {
			Log.e("Error parsing data " + e.getMessage());
		}
		return cf;
	}

	public static Map<String, String>[] getStationDataArrayFromString(String str) {
		try {
			JSONArray jarr = new JSONArray(str);
			// One missing key in any object discards the whole array and returns null.
			HashMap<String, String> cf[] = new HashMap[jarr.length()];
			for(int i=0; i<jarr.length(); i++) {
				JSONObject jo = jarr.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("tmsidKey", jo.getString("tmsidKey"));
				map.put("majorChannellKey", jo.getString("majorChannellKey"));
				map.put("minorChannelKey",jo.getString("minorChannelKey"));
				cf[i] = map;
			}
			return cf;
		}
		catch(Exception e) {
			Log.e("Error parsing station data " + e.getMessage());
		}
		return null;
	}

	public static Map<String, String> getStationDataFromString(String str) {
		try {
			JSONObject jo = new JSONObject(str);
			Map<String, String> map = new HashMap<String, String>();
			map.put("tmsidKey", jo.getString("tmsidKey"));
			map.put("majorChannellKey", jo.getString("majorChannellKey"));
			map.put("minorChannelKey",jo.getString("minorChannelKey"));
			return map;
		}
		catch(Exception e) {
			Log.e("Error parsing station data " + e.getMessage());
		}
		return null;
	}

	public static long getLongValue(String value) {
		if(value!=null) {
			try {
				// Parsed as a double and truncated, so "1.5e3" gives 1500 and "12.9" gives 12;
				// null or unparseable text gives -1.
				return (long)Double.parseDouble(value);
			}
			catch(Exception e) {
			}
			
		}
		return -1;
	}

	protected boolean getBooleanValue(String value) {
		// True only for "true" in any letter case; anything else, null included, is false.
		return Boolean.parseBoolean(value);
	}
}
