// Stand-in for the legacy Google Analytics SDK library: a tracker that keeps each sent hit in
// memory (its own fields set with set(), overlaid by the hit's), instead of sending it.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics _analytics;
	private final Map<String, String> _fields = new HashMap<String, String>();
	private final List<Map<String, String>> _hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	Tracker(GoogleAnalytics analytics, String trackingId) {
		_analytics = analytics;
		_fields.put(Fields.TRACKING_ID, trackingId);
	}

	public synchronized void set(String key, String value) {
		_fields.put(key, value);
	}

	/** Drops the hit while the app is opted out. */
	public synchronized void send(Map<String, String> params) {
		if (!_analytics.getAppOptOut()) {
			Map<String, String> hit = new HashMap<String, String>(_fields);
			hit.putAll(params);
			_hits.add(hit);
		}
	}

	/** The hits sent so far, oldest first (for tests; the SDK had no such call). */
	public List<Map<String, String>> getHits() {
		return _hits;
	}
}
