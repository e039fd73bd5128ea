/*
 * Adapts a list of Provider objects for a spinner, showing each provider's id as the text in both
 * the closed spinner and its dropdown. getView reuses convertView and caches the row's TextView in
 * a ViewHolderItem stored as the view tag. getDropDownView inflates a new row on every call.
 */
package com.brivivik.whs.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivivik.whs.model.account.Provider;

public class ProviderSpinnerAdapter extends ArrayAdapter<Provider> {
	private LayoutInflater _inflater;

	static class ViewHolderItem {
		TextView textViewItem;
	}

	public ProviderSpinnerAdapter(Context context) {
			super(context, android.R.layout.simple_spinner_item);
			_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View view = _inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        CheckedTextView tv = (CheckedTextView) view.findViewById(android.R.id.text1);
        Provider provider = getItem(position);
        tv.setText(provider.getId());
        return view;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View vi = convertView;
		ViewHolderItem viewHolder;
		
		if(vi == null) {
			vi = _inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			viewHolder = new ViewHolderItem();
			viewHolder.textViewItem = (TextView) vi.findViewById(android.R.id.text1);
			// The holder is stored as the tag so that recycled rows skip the findViewById lookup.
			vi.setTag(viewHolder);
		} 
		else {
			viewHolder = (ViewHolderItem) vi.getTag();
		}

		Provider provider = getItem(position);
        viewHolder.textViewItem.setText(provider.getId());

		return vi;
	}
}
