// Stand-in for the legacy Google Analytics SDK library: its logging call, handed on to
// android.util.Log under the SDK's tag.
package com.google.analytics.tracking.android;

public class Log {
	public static void e(String msg) {
		android.util.Log.e("GAV3", msg);
	}
}
