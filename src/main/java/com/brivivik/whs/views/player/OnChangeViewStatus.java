/*
 * Declares a single callback passing a visibility flag to its implementer.
 */
package com.brivivik.whs.views.player;

interface OnChangeViewStatus {

	public void setIsVisible(boolean isVisible);

}
