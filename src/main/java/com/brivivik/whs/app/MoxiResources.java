/*
 * Extends Resources so that every string returned by getString and getStringArray has each
 * %%key:name%% token replaced. The replacement is the string resource called name, or else the
 * shared preference of that name, or else empty text. It also builds resource names from an array
 * entry plus a suffix and fetches string, bool or integer resources by them, throwing
 * NotFoundException when one is absent.
 */
package com.brivivik.whs.app;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class MoxiResources extends Resources implements IMoxiResources {
	
	// member variables
	private String _packageName;

	public MoxiResources(AssetManager assets, DisplayMetrics metrics,
			Configuration config, String packageName) {
		super(assets, metrics, config);
		
		_packageName = packageName;
	}

	
	// replaces %%key:name%% (string id -> server pref -> "")
	@Override
	public String getString(int id) {
		
		return getReplacedString(super.getString(id));

	}
	
	// replaces %%key:name%% (string id -> server pref -> "")
	public String getString(int id, Object... formatArgs) {	
		return getReplacedString(super.getString(id, formatArgs));
	}
	
	public String[] getStringArray(int id) {
		String[] values = super.getStringArray(id);
		List<String> replaceValues = new ArrayList<String>(values.length);
		for (String str : values) {
			replaceValues.add(getReplacedString(str));
		}
		
		return replaceValues.toArray(new String[0]);
	}
	
	private String getReplacedString(String value) {
		
		int indexStart = 0;
		
		do {
			// The search restarts where the last token began, because the replacement text now
			// sits there; the loop ends once no token remains.
			indexStart = value.indexOf("%%key:", indexStart);
	    	if (indexStart != -1) {
	    		// Six is the length of %%key:, and the closing %% is added back later so the whole
	    		// token is replaced; e.g. "Hi %%key:brand%%" with resource brand = "WHS" becomes
	    		// "Hi WHS".
	    		int indexKeyStart = indexStart + 6;
	    		int indexKeyEnd = value.indexOf("%%", indexKeyStart);
	    		String key = value.substring(indexKeyStart, indexKeyEnd);
	    		int keyStrId = getIdentifier(key, "string", _packageName);
	    		String replaceText = "";
	    		if (keyStrId > 0) {
	    			// Goes through the overridden getString, so tokens inside the looked-up
	    			// resource are replaced too.
	    			replaceText = getString(keyStrId);
	    		} else { // look for normal preference
	    			replaceText = MoxiSharedPreferences.getInstance().getString(key,"");
	    		}
	    		
	    		indexKeyEnd += 2;
	    		String origText = value.substring(indexStart,indexKeyEnd);
	    		value = value.replace(origText, replaceText);
	    	}
		} while (indexStart != -1);
		
    	return value;
	}

	
	public String getArrayKey(String[] array, int idx, String key) {
		// For example, array {"news"}, idx 0 and key "title" give the resource name news_title.
		return array[idx] + "_" + key;
	}
	
	public boolean hasArrayPostfix(String[] array, int idx, String key) {
		String itemKey = getArrayKey(array, idx, key);
		int id = getIdentifier(itemKey, "string", _packageName);
		// Checks only for a string resource with that name, whatever type the getters below later
		// request.
		return (id == 0) ? false : true;
	}
	
	public boolean getArrayBool(String[] array, int idx, String key) {
		String itemKey = getArrayKey(array, idx, key);
		int id = getIdentifier(itemKey, "bool", _packageName);
		if (id == 0) {
			throw new NotFoundException(itemKey);
    	}
		return getBoolean(id);
	}
	
	public int getArrayInteger(String[] array, int idx, String key) {
		String itemKey = getArrayKey(array, idx, key);
		int id = getIdentifier(itemKey, "integer", _packageName);
		if (id == 0) {
			throw new NotFoundException(itemKey);
    	}
		return getInteger(id);
	}

	public String getArrayString(String[] array, int idx, String key) {
		String itemKey = getArrayKey(array, idx, key);
		int id = getIdentifier(itemKey, "string", _packageName);
		if (id == 0) {
			throw new NotFoundException(itemKey);
    	}
		return getString(id);
	}
	
	public String[] getArrayStrings(String[] array, String key) {
		List<String> values = new ArrayList<String>(array.length);
		// Every name must exist: the first missing one throws, and no partial array is returned.
		for (int i=0; i<array.length; i++) {
			String itemKey = getArrayKey(array, i, key);
			int id = getIdentifier(itemKey, "string", _packageName);
			if (id == 0) {
				throw new NotFoundException(itemKey);
	    	}
			values.add(getString(id));
		}
		return values.toArray(new String[0]);
	}

}
