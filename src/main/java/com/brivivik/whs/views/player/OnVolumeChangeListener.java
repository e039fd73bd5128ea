package com.brivivik.whs.views.player;

/**
 * Base class with an empty body; override onVolumeChanged to get the new and maximum volume.
 */
class OnVolumeChangeListener {

	/**
	 * The on Volume bar changed listener.
	 * 
	 * @param newVolume
	 *            The new volume.
	 */
	public void onVolumeChanged(int newVolume, int maxVolume) {
	}
}
