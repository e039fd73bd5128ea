// Stand-in for the legacy Google Analytics SDK library: the SDK's logger settings.
package com.google.analytics.tracking.android;

public class Logger {
	public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

	/** The stand-in logs errors only (see Log), which every level lets through. */
	public void setLogLevel(LogLevel level) {
	}
}
