/*
 * Switch preference that brand-colors its switch thumb, checks the switch when the persisted value
 * is true, and forwards changes to an optional custom listener. It can also set a row background
 * from an XML attribute. Before the base class binds a row, any checked-change listener left on a
 * Switch inside it is removed.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.brivivik.whs.R;
import com.brivivik.whs.util.ColorizeBrandColorHelper;

public class MoxiSwitchPreference extends SwitchPreference
{	
	private int _drawableBackground = 0;
	/**
	 * Notified of every change; its return value is ignored and does not decide whether the change
	 * is kept.
	 */
	private OnSwitchPreferenceChangeListener _listener;
	
	public MoxiSwitchPreference(Context context) {
		super(context);
	}

	public MoxiSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MoxiSwitchPreference);
		_drawableBackground = a.getResourceId(0, 0);
		a.recycle();
	}

	public MoxiSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    protected void onBindView(View view) {
		ViewGroup viewGroup = (ViewGroup) view;
		// Clearing happens before super.onBindView, so a listener left on a reused row is gone
		// before the base class binds the switch.
		this.clearListenerInViewGroup(viewGroup);
        super.onBindView(view);
        
        // When the layout has no switch with this id, the thumb color, checked state and change
        // listener are all skipped.
        Switch mSwitch = (Switch) view.findViewById(R.id.toggle_togglebutton);
        
        if(mSwitch != null) {
        	ColorizeBrandColorHelper.setSwitchThumbDrawable(mSwitch);

        	// Defaults to false; the switch is only ever set to checked here and is never
        	// unchecked.
        	Boolean isChecked = this.getPersistedBoolean(false);
        	
        	if (isChecked){
        		mSwitch.setChecked(true);
        	}
        	
        	// Set again on each bind, replacing any change listener attached from outside.
        	this.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
     					if (_listener != null)
     					{
     						_listener.onSwitchPreferenceChange(preference, newValue);	
     					}
        				
                    // Always accepting means the new value is persisted whatever the custom
                    // listener returns.
                    return true;
                }
            });
        }
        
		if (_drawableBackground != 0){
			view.setBackgroundResource(_drawableBackground);
		}
    }

    public void setOnSwitchPreferenceChangeListener(OnSwitchPreferenceChangeListener listener)
    {
    	_listener = listener;
    }
    
    public interface OnSwitchPreferenceChangeListener {
		boolean onSwitchPreferenceChange(Preference preference, Object newValue);
	}
    
    /**
     * Depth-first scan of the group's children; break ends the scan of the current group only, and
     * the parent's loop goes on with its remaining children.
     */
    private void clearListenerInViewGroup(ViewGroup viewGroup)
    {
    	if (viewGroup == null)
    		return;
    	
    	int totalViews = viewGroup.getChildCount();    	
    	for (int i=0; i<totalViews; i++)
    	{
    		View view = viewGroup.getChildAt(i);
    		
    		if (view instanceof Switch){
    			Switch viewSwitch = (Switch)view;
    			viewSwitch.setOnCheckedChangeListener(null);
    			
    			break;
    		}
    		else if (view instanceof ViewGroup)
    		{
    			clearListenerInViewGroup((ViewGroup)view);
    		}
    		
    	}
    	
    }
}
