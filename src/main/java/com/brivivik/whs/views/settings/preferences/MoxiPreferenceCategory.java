/*
 * Preference category with a brand-colored title on a transparent background, padded by margins
 * taken from XML attributes with defaults; a category without a title gets half the top padding.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class MoxiPreferenceCategory extends PreferenceCategory {

    /**
     * Defaults in pixels, used when the matching attribute is absent.
     */
    private final int TOP_MARGING = 45 ;
    private final int BOTTOM_MARGING = 0 ;
    private final int LEFT_MARGING = 20 ;
    private final int RIGHT_MARGING = 0 ;
    
    private int mTopMarging ;
    private int mBottomMarging ;
    private int mLeftMarging ;
    private int mRightMarging ;

    public MoxiPreferenceCategory(Context context)
    {
        super(context);
    }

    public MoxiPreferenceCategory(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MoxiPreferenceCategory);
        // Math.max raises each margin to at least 1 pixel: bottom and right default to 0 and
        // become 1, while top stays at 45 and left at 20.
        mTopMarging = Math.max(1, a.getDimensionPixelSize(3, TOP_MARGING));
        mBottomMarging = Math.max(1, a.getDimensionPixelSize(0, BOTTOM_MARGING));
        mLeftMarging = Math.max(1, a.getDimensionPixelSize(1, LEFT_MARGING));
        mRightMarging = Math.max(1, a.getDimensionPixelSize(2, RIGHT_MARGING));
        a.recycle();
    }

    public MoxiPreferenceCategory(Context context, AttributeSet attrs, int defStyle)
    {
        // This constructor and the one-argument one read no attributes, so all four margins stay
        // 0.
        super(context, attrs, defStyle);
    }

	@Override
	protected void onBindView(View view){
		
		super.onBindView(view);
		TextView titleView = (TextView)view.findViewById(android.R.id.title);
		titleView.setTextColor(BaseApplication.getBrandColor());		
		titleView.setBackgroundResource(R.drawable.transparent_background_preference);

	    // With no title, integer division halves the top padding, so 45 becomes 22.
	    if (this.getTitle() != null)
	    {
			view.setPadding(mLeftMarging, mTopMarging , mRightMarging, mBottomMarging);
	    }
	    else
	    {
			//Category without title gets half the top padding
			view.setPadding(mLeftMarging, mTopMarging / 2, mRightMarging, mBottomMarging);
			
	    }
	}
}
