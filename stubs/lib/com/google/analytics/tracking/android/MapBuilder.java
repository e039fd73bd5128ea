// Stand-in for the legacy Google Analytics SDK library: builds the parameter map of one hit
// ("&t" is the hit type; null values are left out).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Each factory seeds the map with its hit type and fills fields through set; build returns a new
 * map, so later set calls leave maps already built unchanged.
 */
public class MapBuilder {
	private final Map<String, String> _map = new HashMap<String, String>();

	private MapBuilder(String hitType) {
		_map.put("&t", hitType);
	}

	public static MapBuilder createAppView() {
		return new MapBuilder("appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder("event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder("timing").set("&utc", category)
				.set("&utt", intervalInMilliseconds == null ? null : intervalInMilliseconds.toString())
				.set("&utv", name).set("&utl", label);
	}

	public static MapBuilder createException(String exceptionDescription, Boolean fatal) {
		return new MapBuilder("exception").set("&exd", exceptionDescription)
				.set("&exf", fatal == null ? null : (fatal ? "1" : "0"));
	}

	public MapBuilder set(String paramName, String paramValue) {
		if (paramValue != null) {
			_map.put(paramName, paramValue);
		} else {
			_map.remove(paramName);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(_map);
	}
}
