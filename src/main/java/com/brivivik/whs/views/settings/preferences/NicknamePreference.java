/*
 * An edit-text preference that applies a new nickname itself when OK is pressed. The change
 * listener is asked only when the text differs from the value given through setInitialValue, and
 * the text is stored only if the listener accepts it. onDialogClosed always passes false, so the
 * base class does not save or notify a second time. showDialog styles the edit box, moves the
 * cursor to the end and makes the keyboard's Done action behave like OK. The initial value
 * survives through instance state, and an optional background resource is applied when the row is
 * bound.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.views.utils.settings.HelperMoxiPreferences;

/**
 * EditText to call back when a new nickname is provided
 * 
 */
public class NicknamePreference extends EditTextPreference
{
	private String _initialValue;
	
	public NicknamePreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public NicknamePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NicknamePreference(Context context)
	{
		super(context);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			String newText = getEditText().getText().toString();
			boolean accepted = true;
			// A missing initial value counts as empty, so confirming empty text with no initial
			// value is seen as unchanged and skips the listener.
			if(_initialValue == null)
			{
				_initialValue = "";
			}
			// Unchanged text never reaches the listener, but accepted stays true, so setText below
			// still runs.
			if(!newText.contentEquals(_initialValue))
			{
				if(getOnPreferenceChangeListener() != null)
				{
					accepted = getOnPreferenceChangeListener().onPreferenceChange(this, newText);
				}
			}
			if(accepted)
			{
				setText(newText);
			}
		}
		// Runs for every button so the base class still records which button was pressed.
		super.onClick(dialog, which);
	}	

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// The OK result is reported and saved in onClick, so the base class does not repeat it.
		super.onDialogClosed(false);
	}

	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);
		
		final EditText editBox = getEditText();
		// Keeps the keyboard from opening its full-screen extract editor.
		editBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		Drawable bg = editBox.getBackground();
		// The edit box's own background drawable is tinted with a light gray and then set back on
		// the view.
		ColorImageHelper.colorizeWithFilter(bg, BaseApplication.getAppContext().getResources().getColor(R.color.color_light_gray_3));
		editBox.setBackground(bg);
		
		// Posting defers the cursor move until after the current work on the UI thread, when the
		// edit box already holds its text.
		Handler h = new Handler();
		h.post(new Runnable()
		{
			public void run()
			{
				editBox.setSelection(editBox.getText().length());
			}
		});
		
		editBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				//Treat the keyboard's Done action like pressing OK
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					// Calls the positive path directly, then dismisses; the override of
					// onDialogClosed keeps the base class from saving again on close.
					NicknamePreference.this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
					getDialog().dismiss();
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Copies the value and also fills the edit box; passing null throws, because new String(null)
	 * fails.
	 */
	public void setInitialValue(String v)
	{
		_initialValue = new String(v);
		getEditText().setText(v);
	}	
	
	/**
	 * Zero means no custom background, and onBindView then leaves the row untouched.
	 */
	private int _bgResource = 0;

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// Checks the exact class, so any other state object goes unchanged to the base class.
		if(state == null 
			|| !state.getClass().equals(NicknamePreference.SavedState.class))
		{
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		
		// Restore this object's state
		SavedState s = (SavedState) state;
		super.onRestoreInstanceState(s.getSuperState());
		
		_initialValue = s._initialValue;
	}
	
    @Override
    public Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();

        final NicknamePreference.SavedState ss = new NicknamePreference.SavedState(superState);
		ss._initialValue = _initialValue;
        return ss;
    }
    
    /**
     * The parcel holds the base state first and then the initial value string; the Parcel
     * constructor reads them back in the same order.
     */
    private static class SavedState extends Preference.BaseSavedState
    {
    	String _initialValue;
    	
        public SavedState(Parcelable stateSuper)
        {
            super(stateSuper);
        }
        
        public SavedState(Parcel in)
        {
            super(in);
            
            _initialValue = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
        	super.writeToParcel(out, flags);
			
			out.writeString(_initialValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

    }

    public void setBackgoundResourse(int resource)
    {
    	_bgResource  = resource;
    }

    @Override protected void onBindView (View view)
    {
    	super.onBindView(view);
    	// The brand-color update runs only for rows that got a custom background.
    	if (_bgResource !=0)
    	{
    		view.setBackgroundResource(_bgResource);
    		HelperMoxiPreferences.updateCustomLayoutWithCorrectBrandColor(view);
    	}
    }
}
