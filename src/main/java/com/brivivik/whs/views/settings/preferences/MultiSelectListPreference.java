/*
 * A list preference whose dialog shows an image list where each tap, if toggling is on, flips one
 * item's state and then immediately writes that item's key and boolean to the shared preferences.
 * Each tap is also reported to the change listener and to the select listener. The adapter is
 * built in onPrepareDialogBuilder from the entries, the entry values and the defaults array, so
 * setDefaultEntries has to be called before the dialog opens. setOtherButtonText adds a positive
 * button that calls the select listener. showDialog recolors the title and its divider.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.MultiImageListAdapter;

/**
 * Custom implementation of the ListPreference whose items are toggled individually and
 * persisted as boolean preferences
 * 
 */
public class MultiSelectListPreference extends ListPreference
{
	
	public MultiSelectListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	boolean _showOtherButton = false;
	private String _otherButtonText;
	/**
	 * Adds another button (positive)
	 */
	public void setOtherButtonText(String otherButtonText)
	{
		_otherButtonText = otherButtonText;
		_showOtherButton = true;
	}

	private boolean _isToggleOnSelect = true;
	/**
	 * Whether selecting an item toggles it in the list
	 */
	public void setToggleOnSelect(boolean isToggleOnSelect)
	{
		_isToggleOnSelect = isToggleOnSelect;
	}

	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);

		Dialog dialog = getDialog();
		// The title view is looked up by its resource name at runtime, so the null check covers
		// dialog themes that have no such view.
		TextView tv = (TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
		if(tv != null)
		{
			tv.setTextColor(dialog.getContext().getResources().getColor(R.color.header_title_color));
		}
		// The divider lookup works the same way as the title lookup and skips recoloring when the
		// view is missing.
		View v = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
		if(v != null)
		{
			v.setBackgroundColor(dialog.getContext().getResources().getColor(R.color.header_title_color));
		}
		
		
	}
	
	private MultiImageListAdapter _listAdapter;
	private boolean[] _defaultChannelTypeEntries;
	/**
	 * Works only after onPrepareDialogBuilder has created the adapter; before that, _listAdapter
	 * is null.
	 */
	public void toggleSelection(int item)
	{
		_listAdapter.setSelectedItem(item);
		_listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Kept so the anonymous click listener can pass the preference itself, because inside that
	 * listener this refers to the listener.
	 */
	private MultiSelectListPreference _instance = this;
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		_listAdapter = new MultiImageListAdapter(getContext(), R.layout.list_preference_single_choice_with_image,
					this.getEntries(), this.getEntryValues(), null, _defaultChannelTypeEntries);

		
		_listAdapter.setItemTextHighlightColor(false);
		// The adapter draws the selection marks itself; the checked position 0 is only the
		// builder's initial choice.
		builder.setSingleChoiceItems(_listAdapter, 0, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(_isToggleOnSelect)
				{
					_listAdapter.setSelectedItem(which);
					_listAdapter.notifyDataSetChanged();
				}
				// Read after the optional toggle, so the pair holds the item's preference key and
				// its current state, which is stored and reported as it is.
				Pair<String, Boolean> p = _listAdapter.getItemMap(which);

				MoxiSharedPreferences.getInstance().putBoolean(p.first, p.second);
				callChangeListener(p.second); // closing the dialog reports no change, so each click does
				if(_listener != null)
				{
					_listener.onListPreferenceItemClicked(which, p.first, p.second, _instance);
				}
			}
		});
		
		// The negative button, labeled OK, only closes the dialog, because every click has already
		// been saved.
		builder.setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		
		if(_showOtherButton)
		{
			builder.setPositiveButton(_otherButtonText,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						_listener.onOtherButtonClicked();
					}
		
				});
		}
	}
	
	public void setDefaultEntries(boolean[] channeltypesDefaults)
	{
		_defaultChannelTypeEntries = channeltypesDefaults;
	}

	private IMultiSelectListPreferenceListener _listener;
	public void setSelectListener(IMultiSelectListPreferenceListener listener)
	{
		_listener = listener;
	}
}
