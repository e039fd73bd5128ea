/*
 * Asks for the parental controls PIN in a dialog that cannot be cancelled and checks the entry
 * with ParentalControls. createDialog builds the whole dialog. It can be called directly with an
 * activity, or through this DialogFragment, whose onCreateDialog passes the prompt text kept in a
 * static field. OK is enabled only once the entry reaches a minimum length read from shared
 * preferences. A valid PIN, a lockout or Cancel each close the dialog and report the dismissal to
 * ParentalControls, while a wrong PIN keeps it open with an alert.
 */
package com.brivivik.whs.views.parentalcontrols;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

public class PINEntryDialog extends DialogFragment
{
	/**
	 * Static, so all instances share it. Whichever constructor or createDialog call ran last
	 * decides the prompt, including for a fragment recreated through the no-argument constructor.
	 */
	private static int _dialogTextResourceId = R.string.parental_controls_enter_pin_suspend;
	
	public static PINEntryDialog newInstance()
	{
		return new PINEntryDialog( R.string.parental_controls_enter_pin_suspend );
	}
	
	public static PINEntryDialog newInstance( int dialogTextResourceId )
	{
		return new PINEntryDialog( dialogTextResourceId );
	}
	
	public PINEntryDialog()
	{
	}
	
	/**
	 * Stores the prompt in the static field rather than in the fragment arguments.
	 */
	public PINEntryDialog( int dialogTextResourceId )
	{
		_dialogTextResourceId = dialogTextResourceId;
	}
	
   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      // Not cancelable, so the back key and touches outside do not close the dialog. Only the
      // buttons do.
      setStyle( DialogFragment.STYLE_NO_TITLE, 0 );
      setCancelable( false );
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // Reports the dismissal whenever the fragment is destroyed, even when no button was pressed.
      ParentalControls.getInstance().setDialogDismissed();
   }
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		return createDialog( getActivity(), _dialogTextResourceId );
	}

	public static AlertDialog createDialog( final Activity activity, final int dialogTextResourceId )
	{
        // Also updates the shared static prompt, which affects any later onCreateDialog.
        _dialogTextResourceId = dialogTextResourceId;

		LayoutInflater inflater = activity.getLayoutInflater();
		View pinEntryDialog = inflater.inflate( R.layout.pc_pin_entry_dialog, null );
		AlertDialog.Builder adb = new AlertDialog.Builder( activity );
		adb.setView( pinEntryDialog );
		// The builder is made non-cancelable as well, so a dialog created directly, without the
		// fragment, behaves the same way.
		adb.setCancelable( false );
		final AlertDialog ad = adb.create();

		final TextView tv = (TextView) pinEntryDialog.findViewById( R.id.request_pin );
		tv.setText( _dialogTextResourceId );

		final EditText pinEdit = (EditText) pinEntryDialog.findViewById( R.id.edit_pin );

		final ImageButton clearBtn = (ImageButton) pinEntryDialog.findViewById( R.id.clear_input_btn );
		final Button okBtn = (Button) pinEntryDialog.findViewById( R.id.btn_ok );
		okBtn.setBackgroundColor( BaseApplication.getBrandColor() );
    	okBtn.setText( R.string.alert_ok );
		
		clearBtn.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				pinEdit.setText( "" );
			}
		} );

		pinEdit.addTextChangedListener( new TextWatcher()
		{

			@Override
			public void afterTextChanged( Editable s )
			{

			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
				// The clear button is shown only while the field holds text.
				clearBtn.setVisibility( ( ( 0 < s.length() ) ? View.VISIBLE : View.GONE ) );
				// The minimum length defaults to 4 when no preference is stored. With that
				// default, "123" leaves OK disabled and "1234" enables it. This runs only on text
				// changes, so OK's state before the first keystroke comes from the layout.
				okBtn.setEnabled( s.length() >= MoxiSharedPreferences.getInstance().getInt( "parental_controls_min_pin_length", 4 ) );
			}
		} );

		pinEdit.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
			{
				// The Enter key or the IME Done action both act as an OK press. Returning false
				// lets the editor still apply its own handling.
				if( ( null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) || actionId == EditorInfo.IME_ACTION_DONE )
					okBtn.performClick();

				return false;
			}
		} );

		// Force showing of the keyboard
		pinEdit.setOnFocusChangeListener( new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange( View v, boolean hasFocus )
			{
				if( hasFocus )
				{
					InputMethodManager imm = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
					// Toggles the soft keyboard with SHOW_FORCED each time the PIN field gains
					// focus.
					imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
				}
			}
		} );

		okBtn.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				String pin = pinEdit.getText().toString();

                // An empty entry only shows the incomplete alert, and the dialog stays open.
                if( null == pin || 0 == pin.length() )
                    MoxiSharedPreferences.displayAlert( "alert_parental_controls_pin_incomplete", null);
                else if( ParentalControls.getInstance().validatePIN( pin ) )
                {
                    ParentalControls.getInstance().setDialogDismissed();
                    ( (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE ) ).hideSoftInputFromWindow( pinEdit.getWindowToken(), 200 );
                    // A correct PIN reports the dismissal and hides the keyboard before closing.
                    ad.dismiss();
                }
				else if( ParentalControls.getInstance().entryLockoutInEffect() )
				{
					// During a lockout the dialog shows the alert and then closes, so the user
					// cannot keep trying.
					MoxiSharedPreferences.displayAlert( "alert_parental_controls_locked_out", null);
					ParentalControls.getInstance().setDialogDismissed();
					( (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE ) ).hideSoftInputFromWindow( pinEdit.getWindowToken(), 200 );
                    ad.dismiss();
				}
                else
                    MoxiSharedPreferences.displayAlert( "alert_parental_controls_invalid_pin", null);
			}
		} );

		Button cancelBtn = (Button) pinEntryDialog.findViewById( R.id.btn_cancel );
		cancelBtn.setText( R.string.alert_cancel );
		cancelBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				ad.dismiss();
				ParentalControls.getInstance().setDialogDismissed();
				// After closing, the keyboard is hidden after a 200 ms delay rather than at once.
				MoxiSharedPreferences.hideKeyboardWithDelay( activity, 200L );
			}
		} );

		return ad;
	}
}
