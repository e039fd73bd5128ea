/*
 * Callback for CustomSeekBar size changes, receiving the new and previous width and height.
 */
package com.brivivik.whs.views.player;

interface ISizeListener {
	
	void onSizeChanged(final int w, final int h, final int oldw, final int oldh);
}
