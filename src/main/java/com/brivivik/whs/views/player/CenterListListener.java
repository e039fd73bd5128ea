/*
 * Receives the InfoCenter computed by the background centering task, on the main thread.
 */
package com.brivivik.whs.views.player;

public interface CenterListListener {
	
	public void onGetPositionToCenter(InfoCenter infoCenter);
}
