package com.brivivik.whs.views.player;

/**
 * Base class with empty callbacks, so subclasses override only the progress events they need.
 */
class OnProgressUserChangeListener {

	/**
	 * The on Progress bar changed listener.
	 * 
	 * @param progress
	 *            Progress value.
	 */

	public void onProgressChanged(CustomSeekBar CustomSeekBar, long progress, boolean fromUser) {

	}

	/**
	 * Called when progress updates start.
	 */
	public void onStartProgressUpdate() {
	}

	/**
	 * Called when progress updates stop.
	 * 
	 * @param progressIncrement
	 *            Change from the last scrubber position, negative when dragged back.
	 */
	public void onStopProgressUpdate(long progressIncrement) {
	}

}
