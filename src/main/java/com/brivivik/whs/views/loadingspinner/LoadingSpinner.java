/*
 * Builds a compound spinner view entirely in the constructor. It inflates the loading_spinner
 * layout into itself and sets the label from the first LoadingSpinner styleable attribute. It then
 * tints the spinner image with the app's brand colour and starts an endless rotation on it.
 */
package com.brivivik.whs.views.loadingspinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class LoadingSpinner extends RelativeLayout {

	TextView spinnerTxt;
	ImageView spinnerImg;

	public LoadingSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
        
        inflate(context,R.layout.loading_spinner,this);
        String spinnerString = "";
        
		TypedArray a = context.getTheme().obtainStyledAttributes(
		        attrs,
		        R.styleable.LoadingSpinner,
		        0, 0);

		try {
			// Index 0 is the first attribute of the LoadingSpinner styleable, and getString
			// returns null when that attribute is unset; recycling in finally returns the
			// TypedArray even if reading throws.
			spinnerString = a.getString(0);
		} finally {
		    a.recycle();
		}
		
		spinnerTxt = (TextView) findViewById(R.id.spinnerText);		
		spinnerTxt.setText(spinnerString);
		
		spinnerImg = (ImageView) findViewById(R.id.spinnerImage);	
		
		int color = BaseApplication.getBrandColor();
		spinnerImg.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely);
		
		spinnerImg.startAnimation(rotation);
	}
}
