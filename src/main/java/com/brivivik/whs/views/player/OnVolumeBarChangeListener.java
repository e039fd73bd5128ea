package com.brivivik.whs.views.player;

/**
 * Base class with an empty body; override VolumeChanged to receive the new volume.
 */
class OnVolumeBarChangeListener {

	/**
	 * The on Volume bar changed listener.
	 * 
	 * @param volume
	 *            The new volume.
	 */
	public void VolumeChanged(int volume) {
	}
}
