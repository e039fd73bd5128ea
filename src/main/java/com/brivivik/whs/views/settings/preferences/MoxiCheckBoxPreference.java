/*
 * Checkbox preference whose title is drawn in the brand color or in white, and whose row can get a
 * background drawable set through an XML attribute.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class MoxiCheckBoxPreference extends CheckBoxPreference
{
	/**
	 * Set only through setTitle(CharSequence, Boolean) and read each time the view is bound.
	 */
	private Boolean _useBrandColorInTitle = false;
	private int _drawableBgFocused = 0;
	
	public MoxiCheckBoxPreference(Context context) {
		super(context);
	}

	public MoxiCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MoxiCheckBoxPreference);
		// A resource id of 0 means no attribute was given, and onBindView then leaves the default
		// background.
		_drawableBgFocused = a.getResourceId(0, 0);
		a.recycle();
	}

	public MoxiCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		// This constructor reads no attributes, so the custom background stays 0 and is not
		// applied.
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		
		TextView titleView = (TextView)view.findViewById(android.R.id.title);
		
		if (_useBrandColorInTitle){
			titleView.setTextColor(BaseApplication.getBrandColor());
		}
		else{
			titleView.setTextColor(getContext().getResources().getColor(R.color.white));
		}
		
		if (_drawableBgFocused != 0){
			view.setBackgroundResource(_drawableBgFocused);
		}
	}
	
	public void setTitle(CharSequence title, Boolean useBrandColor){
		// The flag is stored before super.setTitle so that any rebind that follows already sees
		// the new color choice.
		_useBrandColorInTitle = useBrandColor;
		super.setTitle(title);
	}
}
