package com.brivivik.whs.views.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;

/**
 * Image button whose icon rests tinted white and takes a highlight color while pressed or
 * long-pressed.
 */
public class PlayerButton extends ImageButton {

	private int _onLongClickColor;
	private boolean _hasOnLongClickColor = false;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public PlayerButton(Context context) {
		super(context);
		init(context);
	}

	public PlayerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PlayerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Init the class.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	private void init(Context context) {
		setAdjustViewBounds(true);
		// Runs in every constructor, so buttons inflated from XML also start with the white tint.
		ColorImageHelper.colorize(getDrawable(), Color.WHITE);

		/**
		 * Set the pressed color for the button.
		 */
		this.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				ImageButton v = (ImageButton) view;

				// Uses the color from setOnLongClickColor once one has been set, otherwise the
				// brand color.
				if (_hasOnLongClickColor)
					ColorImageHelper.colorize(v.getDrawable(), _onLongClickColor);
				else
					ColorImageHelper.colorize(v.getDrawable(), BaseApplication.getBrandColor());

				// Returning true consumes the long press, so no click fires after it.
				return true;
			}
		});
		/**
		 * Set the on touch listener to color the button while pressed and
		 * return the color back to normal on release.
		 */
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				ImageButton v = (ImageButton) view;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (_hasOnLongClickColor)
						ColorImageHelper.colorize(v.getDrawable(), _onLongClickColor);
					else
						ColorImageHelper.colorize(v.getDrawable(), BaseApplication.getBrandColor());

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ColorImageHelper.colorize(v.getDrawable(), false);
				}
				// Returning false lets the button still handle the touch, so its click and
				// long-click listeners keep working.
				return false;
			}
		});

	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// Every new icon gets the same white resting tint.
		ColorImageHelper.colorize(getDrawable(), Color.WHITE);
	}

	/**
	 * Sets the image without the white tint, so the drawable keeps its own colors.
	 */
	public void setRECImageResource(int resId) {
		super.setImageResource(resId);
	}

	public void setOnLongClickColor(int color) {
		_onLongClickColor = color;
		_hasOnLongClickColor = true;
	}

	public void resetColor() {
		ColorImageHelper.colorize(getDrawable(), Color.WHITE);
	}

	/**
	 * Changes the enabled state without the white re-tint done by setEnabled.
	 */
	public void setEnableWhitoutBranding(boolean enabled) {
		super.setEnabled(enabled);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The icon is reset to white before the state changes, so a pressed tint does not stay on
		// a disabled button.
		resetColor();
		super.setEnabled(enabled);
	}

}
