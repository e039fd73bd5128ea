/*
 * A parental-controls dialog for creating or changing the PIN, which saves the PIN itself instead
 * of through the preference system. The positive button gets its own click handler after the
 * dialog is shown. Invalid input then shows an alert and keeps the dialog open. Checks run in this
 * order: an old PIN when one exists, both new fields filled, the new fields matching, the old PIN
 * correct, and a minimum length. On success it stores the PIN, refreshes the title, sets the
 * status to suspended and dismisses. Both buttons close through dismissDialog, which notifies
 * ParentalControls and hides the keyboard.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

/**
 * Custom preference to allow us to validate the PIN changes made before accepting the changes
 * 
 */
public class PCPinChangeDialogPreference extends PCDialogPreference implements View.OnClickListener
{
	EditText _newPinEdit;
	EditText _newPinVerifyEdit;
	EditText _oldPinEdit;
	
	public PCPinChangeDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Not persistent, so the base class never writes a value; onClick stores the PIN directly.
		setPersistent(false); // We MUST change the setting ourselves
		setDialogLayoutResource(R.layout.pc_pin_change_dialog);
		// The title reads "change" when a PIN exists and "create" otherwise.
		updateDialogTitle();
	}

	@Override
	protected void onBindDialogView(View view)
	{
		// The base class registers the status receiver that can close this dialog.
		super.onBindDialogView(view);
		_oldPinEdit = (EditText)view.findViewById(R.id.edit_old_pin);
		_newPinEdit = (EditText)view.findViewById(R.id.edit_new_pin);
		_newPinVerifyEdit = (EditText)view.findViewById(R.id.edit_new_pin_verify);
		// With no PIN yet, the old-PIN field is hidden; its text stays empty, and the first check
		// in onClick lets that through.
		if(ParentalControls.getInstance().getPIN() == null)
		{
			//No old pin when we are creating for the first time...
			_oldPinEdit.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		
		//The click handling is attached in showDialog so the dialog stays open on invalid input
		builder.setPositiveButton(R.string.pref_pc_label_save_pin, null);
	    doCustomTextView(builder);
	}
	
    private void doCustomTextView (AlertDialog.Builder builder)
    {
        TextView titleText = new TextView(getContext());
        titleText.setText(getContext().getString(
        	        ParentalControls.getInstance().getPIN() != null ?
        	            R.string.pref_pc_label_change_pin : R.string.pref_pc_label_create_pin)
        	    );
        
        titleText.setTextColor(getContext().getResources().getColor(R.color.header_title_color));
        // The padding is in pixels, and setTextSize with one argument uses scaled pixels.
        titleText.setPadding(20, 15, 15, 15);
        titleText.setTextSize(20);
        builder.setCustomTitle(titleText);
    }
	
    @Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);
		
		//Hook the positive button up
		final AlertDialog dlg = (AlertDialog) getDialog();
		// These buttons exist only after super.showDialog has shown the dialog, which is why the
		// handlers are attached here.
		Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		b.setOnClickListener(this);
		
		// Cancel also goes through dismissDialog, so the keyboard is hidden and ParentalControls
		// is told the dialog is gone.
		b = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		b.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					dismissDialog();
				}
			});
	}

	@Override
	public void onClick(View v)
	{
		String oldPin = _oldPinEdit.getText().toString();
		String newPin = _newPinEdit.getText().toString();
		String verify = _newPinVerifyEdit.getText().toString();
		String realPin = ParentalControls.getInstance().getPIN();
		
		// For example, with a PIN of 1234 already set and the old field left empty, this alert
		// shows; with no PIN, the old field is ignored.
		if (isNullOrEmpty(oldPin) && !isNullOrEmpty(realPin))
		{
			MoxiSharedPreferences.displayAlert("alert_parental_controls_old_pin_empty", null);
		}
		else if (isNullOrEmpty(newPin) || isNullOrEmpty(verify))
		{
			MoxiSharedPreferences.displayAlert("alert_parental_controls_new_pins_empty", null);
		}
		else if (!newPin.contentEquals(verify))
		{
			MoxiSharedPreferences.displayAlert("alert_parental_controls_new_pins_not_the_same", null);
		}
		else if (!isNullOrEmpty(realPin) && !oldPin.contentEquals(realPin))
		{
			MoxiSharedPreferences.displayAlert("alert_parental_controls_old_pin_invalid", null);
		}
		else if (newPin.length() < MoxiSharedPreferences.getInstance().getInt("parental_controls_min_pin_length", 4))
		{
			MoxiSharedPreferences.displayAlert("alert_parental_controls_pin_min_length", null);
		}
		else
		{
			// Written straight to shared preferences, since the preference is not persistent.
			MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_pin", newPin);
			// The title is checked again after storing, so it can switch from "create" to
			// "change".
			updateDialogTitle();
			ParentalControls.getInstance().setStatus(ParentalControls.EPCStatus.PCSTATUS_SUSPENDED);
			dismissDialog();
		}
	}
	
	private void updateDialogTitle()
	{
		String title = getContext().getString(
    	        ParentalControls.getInstance().getPIN() != null ?
    	            R.string.pref_pc_label_change_pin : R.string.pref_pc_label_create_pin);
        setDialogTitle(title);
        setTitle(title);	        
	}

	@Override
	protected void onDialogClosed(boolean positiveFromSystem)
	{
		super.onDialogClosed(positiveFromSystem);
	}
	
	private void dismissDialog()
	{
		// The dialog is taken before ParentalControls is notified, and closing it runs
		// onDialogClosed in the base class, which unregisters the status receiver.
		AlertDialog dlg = (AlertDialog)getDialog();
		//Let parental controls know the dialog is gone
		ParentalControls.getInstance().setDialogDismissed();
		//Kill the keyboard for each field
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_oldPinEdit.getWindowToken(),200);
		imm.hideSoftInputFromWindow(_newPinEdit.getWindowToken(),200);
		imm.hideSoftInputFromWindow(_newPinVerifyEdit.getWindowToken(),200);
		dlg.dismiss();
	}
	
	/**
	 * Treats null and zero-length strings the same in the PIN checks.
	 */
	private static boolean isNullOrEmpty(String s)
	{
		return (s == null || s.length() == 0);
	}
}
