/*
 * Feeds a provider list whose first row is always a placeholder Provider, which displays the load
 * state. The loaded providers follow it, plus a trailing "not in list" row when there are any.
 * setLoadInProgress and setLoadComplete change the state the first row shows. addAll replaces the
 * providers but keeps the first row. getView inflates a fresh view on every call and picks the
 * layout from the Provider id.
 */
package com.brivivik.whs.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.Provider;
import com.brivivik.whs.widgets.ProviderFirstView;
import com.brivivik.whs.widgets.ProviderView;

import java.util.ArrayList;
import java.util.List;

public class ProviderListAdapter extends BaseAdapter {

	private static final String TAG = "ProviderListAdapter";
	private List<Provider>					_providersArray = new ArrayList<Provider>();
	private boolean	                        _inProgress;
	private boolean                         _loadSuccess;

	public ProviderListAdapter(Context context) {
		_inProgress = false;
		_loadSuccess = false;
		_providersArray.add(new Provider(Provider.PROVIDER_FIRST_IMAGE, null, null, null, null, null, null));
	}

	@Override
	public int getCount() {
		return _providersArray.size();
	}

	@Override
	public Object getItem(int position) {
		return _providersArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Requires every id to be a decimal number, because Long.parseLong throws
		// NumberFormatException otherwise.
		return Long.parseLong(_providersArray.get(position).getId());
	}

	@SuppressWarnings("static-access")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		Provider p = (Provider)getItem(position);
		if ((p.PROVIDER_NOT_IN_LIST.equalsIgnoreCase(p.getId())) ||
		    (p.PROVIDER_FIRST_IMAGE.equalsIgnoreCase(p.getId()))) {
			if (p.PROVIDER_FIRST_IMAGE.equalsIgnoreCase(p.getId())) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.provider_first, null);
				ProviderFirstView providerFirstView = (ProviderFirstView) rowView.findViewById(R.id.provider_first_view);
				// The first row shows the progress and success flags set by the load-state
				// methods.
				providerFirstView.setState(_inProgress, _loadSuccess);
			} else if (p.PROVIDER_NOT_IN_LIST.equalsIgnoreCase(p.getId())) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.provider_last, null);
			}
		} else {

			rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.provider_list_item, null);
			ProviderView pv = (ProviderView) rowView.findViewById(R.id.provider_view);
			if (pv != null) {
				pv.setProviderInfo(p.getMSO(), p.getId());
			}
		}
		return rowView;
	}

	public void setLoadInProgress() {
		_inProgress = true;
		_loadSuccess = false;
		notifyDataSetChanged();
	}
	public void setLoadComplete(boolean success) {
		_inProgress = false;
		_loadSuccess = success;
		notifyDataSetChanged();
	}

	public void addAll(List<Provider> pl) {

		// Drops the previous providers and the trailing row, keeping only the placeholder at index
		// 0.
		removeAll();

		// add all the regular providers
		for (int i = 0; i < pl.size(); i++){
			// Inserting at i+1 keeps the input order after the placeholder. Two providers give
			// [first, p0, p1, notInList], a count of 4. An empty list leaves only the first row.
			_providersArray.add(i+1, pl.get(i));
		}
		// add final image
		if (pl.size()>0) {
			_providersArray.add(new Provider(Provider.PROVIDER_NOT_IN_LIST, null, null, null, null, null, null));
		}
		notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged itself. addAll notifies after refilling. It depends on
	 * the placeholder that the constructor puts at index 0.
	 */
	public void removeAll() {
		// keep the first item, not an actual item
		Provider firstP = _providersArray.get(0);
		_providersArray.clear();
		_providersArray.add(firstP);
	}
}
