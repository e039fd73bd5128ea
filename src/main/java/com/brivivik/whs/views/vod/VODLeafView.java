/*
 * Builds one VOD category block: a header with the category name in the brand colour, and a
 * horizontal list of the category's assets fed by a leaf-mode VODAssetListAdapter. Tapping the
 * header hands the category to the IVODMenuListener. A no-assets label is visible when the
 * filtered list is empty at construction. setFilter() passes a new filter to the adapter, then
 * sets the adapter on the list again so the rows are rebuilt.
 */
package com.brivivik.whs.views.vod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODCategory;
import com.brivivik.whs.views.utils.HorizontalListView;

public class VODLeafView {
	private IVODCategory _category;
	private IVODMenuListener _menuListener;
	private VODAssetListAdapter _adapter;
	private HorizontalListView _assetsList;
	private View _leafItemView;
	private IVODFilter _filter;
	private TextView _noAssetsLabel;
	
	public VODLeafView(Context context, ViewGroup parent, IVODCategory vodCategory, IVODMenuListener menuListener, IVODFilter filter) {
		_category = vodCategory;
		_menuListener = menuListener;
		_adapter = new VODAssetListAdapter(context, _category.getAssets(), filter, true);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_leafItemView = inflater.inflate(R.layout.vod_leaf_item, parent, false);
		TextView categoryName = (TextView) _leafItemView.findViewById(R.id.asset_header);
		categoryName.setTextColor(BaseApplication.getBrandColor());

		_noAssetsLabel = (TextView)_leafItemView.findViewById(R.id.no_assets_label );
		// The count is taken after the constructor's filter has been applied, so only filtered
		// assets count here.
		if(_adapter != null && _adapter.getCount() > 0) {
			_noAssetsLabel.setVisibility(View.GONE);
		} else {
			_noAssetsLabel.setVisibility(View.VISIBLE);
		}

		categoryName.setText(_category.getName());
		categoryName.setClickable( true );
		categoryName.setOnClickListener( new View.OnClickListener() {
		      public void onClick(View v) {
		          if (_menuListener != null) {
		        	  _menuListener.onVODCategoryClicked(_category);
		          }				
		      }
		} );
		
		
		_assetsList = (HorizontalListView) _leafItemView.findViewById(R.id.assets);
		if (_adapter != null) {
			_assetsList.setAdapter(_adapter);
		}
	}

	/**
	 * Refreshes by handing the same adapter to the list again rather than notifying the adapter's
	 * observers.
	 */
	public void notifyDataSetChanged() {
		if(_assetsList != null) {
			_assetsList.setAdapter(_adapter);
		}
	}
	
	public View getView() {
		return _leafItemView;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		if (_assetsList != null) {
			_assetsList.setOnItemClickListener(listener);
		}
	}

	public void setFilter(IVODFilter filter) {
		_filter = filter;
		_adapter.setFilter(_filter);
		notifyDataSetChanged();
	}
}
