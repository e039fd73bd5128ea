// Stand-in for the legacy Google Analytics SDK library: hit parameter names.
package com.google.analytics.tracking.android;

public class Fields {
	static final String TRACKING_ID = "&tid";

	/** For example 5 gives "&cd5". */
	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
