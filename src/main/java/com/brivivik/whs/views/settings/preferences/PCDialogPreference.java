/*
 * A dialog preference that parental-controls dialogs build on. When the dialog view is bound, it
 * registers a receiver for the "parental_controls_status" broadcast through the application. A
 * broadcast dismisses the open dialog and unregisters the receiver. Closing the dialog also
 * unregisters it. showDialog tints the title text and the title divider with the header color.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

/**
 * Implementation to set various things as part of the Parental Controls preferences like
 * the color of the title; the dialog is dismissed when the parental controls status changes
 * 
 */
public class PCDialogPreference extends DialogPreference
{
	public PCDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override protected void onBindDialogView(View view) 
	{
		// The receiver is registered before the base class binds the view, so a status change
		// while the dialog is open closes it.
		registerToPCStatus();
		super.onBindDialogView(view);
	}
	
	private BroadcastReceiver _receiver;
	private void registerToPCStatus()
	{
		final IntentFilter filter = new IntentFilter();
        filter.addAction("parental_controls_status");

        _receiver = new BroadcastReceiver()
		{
			 @Override
			 public void onReceive(Context context, Intent intent)
			 {
				 String action = intent.getAction();
				 
				 if(action.equals("parental_controls_status"))
				 {
					 // Acts only while a dialog exists; the null check in unregisterToPCStatus
					 // makes any later unregister from onDialogClosed a no-op.
					 if (getDialog() != null)
					 {
						 getDialog().dismiss();
						 unregisterToPCStatus();
					 }
				 }
			 }
		};
		
		BaseApplication.registerNotificationReceiver(_receiver, filter);
	}

	private void unregisterToPCStatus()
	{
		// The field is cleared after unregistering, so repeated calls do nothing.
		if(_receiver != null)
		{
			BaseApplication.unregisterNotificationReceiver(_receiver);
			_receiver = null;
		}
	}

	@Override protected void onDialogClosed (boolean positiveResult)
	{
		unregisterToPCStatus();
		super.onDialogClosed(positiveResult);
	}
	
	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);

		Dialog dialog = getDialog();
		// The title and divider are looked up by resource name, and each step is skipped when the
		// view is not present.
		TextView tv = (TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
		if(tv != null)
		{
			tv.setTextColor(dialog.getContext().getResources().getColor(R.color.header_title_color));
		}
		View v = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
		if(v != null)
		{
			v.setBackgroundColor(dialog.getContext().getResources().getColor(R.color.header_title_color));
		}
		
		
	}
}
