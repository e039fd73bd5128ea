// Stand-in for the legacy Google Analytics SDK library: the dispatcher. Hits stay on their
// Tracker, so there is nothing to dispatch.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager _instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return _instance;
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
	}

	public void dispatchLocalHits() {
	}
}
