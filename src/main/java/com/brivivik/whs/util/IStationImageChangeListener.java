package com.brivivik.whs.util;

/**
 * Implemented by something that shows a station's image, identified by station id, and is told
 * through imageChanged.
 */
public interface IStationImageChangeListener {
	public void imageChanged();
	public String getStationId();
}
