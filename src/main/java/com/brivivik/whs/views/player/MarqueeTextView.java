/*
 * Scrolls one line of text across this bar from its right edge until the text has fully left on
 * the left, repeating until told to stop. showMessage makes the bar visible, places it from the
 * display size and sets a flag, so the next onMeasure builds a TranslateAnimation from the
 * measured width and starts it. updateTextMessage swaps the text and restarts the scroll while it
 * is running. hideMessage only clears the running flag, and the repeat listener then cancels the
 * scroll, hides the bar and empties the text. A configuration change drops the animation so that
 * the next measure rebuilds it for the new width.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class MarqueeTextView extends LinearLayout {
	private static final String TAG = MarqueeTextView.class.getCanonicalName();
	/**
	 * Extra pixels added past the text width, so the last character is fully off the left edge
	 * before a pass repeats.
	 */
	private static int DELTA_INCREMENT = 10;
	private static int DEFAULT_DURATION_ANIMATION = 10 * 1000;
	private static int SCALE_SECCOND = 1000;
	private Paint mPaint;
	private int mDefaultDuration;
	private Animation mAnimation;
	/**
	 * True while passes should keep repeating; set by startAnimation, cleared by hideMessage and
	 * read in onAnimationRepeat.
	 */
	private boolean mFlagAnimationStarted = false;
	/**
	 * Set by showMessage and consumed by the next onMeasure, so the first animation is built only
	 * after a width has been measured.
	 */
	private boolean mFlagFirstTime = false;
	/**
	 * Tells onMeasure that the width may have changed and a running scroll must be rebuilt.
	 */
	private Boolean mFlagOnConfigurationChanged = false;
	
	
	private TextView mTextView;
	
	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
		// Inflates the child layout into this LinearLayout; mTextView is looked up from it right
		// after.
		inflate(context, R.layout.eas_msg_text_layout,this);
		
		mTextView  = (TextView) findViewById(R.id.textViewText);
		init();
	}
	
	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle ) {
		super(context,attrs,defStyle);
	}
	
	public MarqueeTextView(Context context) {
		super(context);
	}
	
	private void init(){
		Log.d(TAG, "init");
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(1.0f);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		try
		{
			// The resource holds seconds and SCALE_SECCOND turns them into milliseconds, e.g. 8
			// gives 8000 ms; a failed lookup or a value of 0 falls back to 10000 ms.
			mDefaultDuration = BaseApplication.getAppContext().getResources().getInteger(R.integer.eas_message_text_default_duration)*SCALE_SECCOND;
		}
		catch(Exception e)
		{
			mDefaultDuration = DEFAULT_DURATION_ANIMATION;
		}
		if (mDefaultDuration == 0) {
			mDefaultDuration = DEFAULT_DURATION_ANIMATION;
		}
		Log.d(TAG, "init-->duration:"+mDefaultDuration);
	}
	
	private TranslateAnimation createAnimation()
	{
		Log.d(TAG, "createAnimation");
		// The paint takes the text view's size and typeface so measureText returns the width the
		// current text actually draws at.
		mPaint.setTextSize(mTextView.getTextSize());
		mPaint.setTypeface(mTextView.getTypeface());
		float textWidth = mPaint.measureText(mTextView.getText().toString());
		Log.d(TAG, "createAnimation-->Tex tWidth: "+ textWidth);
		int screenWidth;
		// The measured width is preferred, with getWidth as the fallback when the measured width
		// is 0.
		if(this.getMeasuredWidth()!=0)
			screenWidth = this.getMeasuredWidth();
		else
			screenWidth = this.getWidth();
		Log.d(TAG, "createAnimation-->Screen Width: "+ screenWidth);
		// Moves x from the bar width to minus the text width minus 10, e.g. a 1080 px bar and 600
		// px of text go from 1080 to -610 in one duration, with y fixed at 0.
		TranslateAnimation anim = new TranslateAnimation(screenWidth, -(textWidth+DELTA_INCREMENT), 0, 0);
		anim.setDuration( mDefaultDuration );
		anim.setFillAfter(true);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
				if (!mFlagAnimationStarted){
					// Stopping happens only at a repeat, so after hideMessage the text finishes
					// its current pass before the bar goes GONE.
					animation.cancel();
					clearAnimationOfTextView();
				}
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				
			}
		});
		return anim;
	}
	
	public void showMessage(String message){
		Log.d(TAG, "showMessage");
		mFlagFirstTime = true; // Flag to start animation at onMeasure
		setVisibility(View.VISIBLE);
		mTextView.setText(message);
		resetPositionText();
	}
	
	private void startAnimation()
	{
		Log.d(TAG, "startAnimation");
		mFlagAnimationStarted = true;
		Log.d(TAG, "startAnimation-->clearAnimation");
		// Clearing first drops any running pass, so the new animation starts again from the right
		// edge.
		mTextView.clearAnimation();
		mTextView.startAnimation(mAnimation);
	}
	
	
	public void hideMessage(){
		Log.d(TAG, "hideMessage");
		mFlagAnimationStarted = false;
	}
	
	private void clearAnimationOfTextView()
	{
		setVisibility(View.GONE);
		Log.d(TAG, "clearAnimationOfTextView");
		mTextView.clearAnimation();
		Log.d(TAG, "clearAnimationOfTextView-->clearAnimation");
		mTextView.setText("");
	}
	
	public void updateTextMessage(String message){
		Log.d(TAG, "updateTextMessage");
		// Does nothing unless a scroll is running, so a hidden bar keeps its empty text.
		if(mFlagAnimationStarted){
			mTextView.setText(message);
			mAnimation = createAnimation();
			startAnimation();
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");
		mTextView.clearAnimation();
		Log.d(TAG, "onConfigurationChanged-->clearAnimation");
		mFlagOnConfigurationChanged = true;
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "onMeasure");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mFlagFirstTime){
			mFlagFirstTime = false;
			mAnimation = createAnimation();
			startAnimation();
		}
		
		// Rebuilds after a configuration change only while a message is running; the flag is
		// cleared so later measures reuse the same animation.
		if (mFlagAnimationStarted && mFlagOnConfigurationChanged)
		{
			Log.d(TAG, "onLayout-->Re-animate");
			mFlagOnConfigurationChanged = false;
			mAnimation = createAnimation();
			startAnimation();
			
		}
	}
	
	
	public void resetPositionText()
	{
		Log.d(TAG, "resetPositionText");
		MarginLayoutParams params = (MarginLayoutParams)this.getLayoutParams();

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Example for a display reporting 1920 x 1080: w = 1080, h = 1344, remind = -132,
		// topMargin = -132 + 443 = 311.
		int w = size.y;
		int h = (int) ((double)size.x * 0.7);
		int remind = (w - h) / 2;
		int topMargin = remind + (int)((double)h * 0.33);
		params.setMargins(0, topMargin, 0, 0);
		Log.d(TAG, "Set Margin Top: "+topMargin);


		   
		this.setLayoutParams(params);
	}
}
