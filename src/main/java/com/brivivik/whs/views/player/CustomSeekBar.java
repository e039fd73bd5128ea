/*
 * A SeekBar that lets the user drag only when a press starts on the thumb, and passes size changes
 * on to an optional listener. It keeps its own reference to the thumb drawable by overriding
 * setThumb.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {

	/**
	 * Decided on each ACTION_DOWN and kept for the rest of that gesture.
	 */
	private Boolean _canMove;
	
	Drawable _thumb;
	ISizeListener _sizeListener;

	 
	public CustomSeekBar(Context context) {
		super(context);
		_canMove = false;
	}
	
	public CustomSeekBar(Context context, AttributeSet attrs){
		super(context, attrs);
		_canMove = false;
	}
	
	public CustomSeekBar(Context context, AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		_canMove = false;
	}
	
	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		_thumb = thumb;
	}
	
	public Drawable getCustomThumb(){
		return _thumb;
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (_sizeListener != null) {
			_sizeListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
	
	public void setOnSizeChangeListener(final ISizeListener sizeListener) {
		_sizeListener = sizeListener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
				
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			_canMove = touchInThumb(event);
		}
		
		if (_canMove) {
			return super.onTouchEvent(event);
		} else {
			// Consuming the event without passing it to SeekBar keeps a tap off the thumb from
			// moving the progress.
			return true;
		}
	}
	
	private Boolean touchInThumb(MotionEvent event){
		// Checks only the horizontal bounds of the thumb and ignores the y coordinate. The thumb
		// must have been set through setThumb.
		return event.getX() <= _thumb.getBounds().right &&	event.getX() >= _thumb.getBounds().left; 
	}

}
