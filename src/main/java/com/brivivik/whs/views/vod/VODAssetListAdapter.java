/*
 * Adapts a list of VOD assets to vod_asset_item rows, showing only the assets that the current
 * filter accepts. applyFilter() copies the accepted assets into _filteredAssets, and getItem() and
 * getCount() read that copy, so positions refer to filtered rows and not to the list given to the
 * ArrayAdapter constructor. Each row shows the asset image and its episode title or title. The
 * parental lock type decides whether the content or a lock icon is shown. Unlocked rows may also
 * show a rental-expiry note and a subscription key icon.
 */
package com.brivivik.whs.views.vod;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.parentalcontrols.ParentalControls.EPCLockType;
import com.brivivik.whs.widgets.VODImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VODAssetListAdapter extends ArrayAdapter<IVODAsset> {

	private Context _context;
	private List<IVODAsset> _asset;
	private List<IVODAsset> _filteredAssets;
	private IVODFilter _filter;
	private boolean _isLeaf;
	private long _expirationDateAnnotation;

	public VODAssetListAdapter(Context context, List<IVODAsset> vodAssets, IVODFilter filter, boolean isLeaf) {
		super(context, 0, vodAssets);
		_context = context;
		_asset = vodAssets;
		_filter = filter;
		_isLeaf = isLeaf;
		// preference value is in hours
		_expirationDateAnnotation = MoxiSharedPreferences.getInstance().getLong("vod_expires_annotation", 24)*3600000L;
		// Builds the filtered list before the first getCount() call.
		applyFilter();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder=null;
		// New rows store a holder of their child views under R.id.view_holder, so recycled rows
		// skip the findViewById lookups.
		if (view == null) {
			view = inflater.inflate(R.layout.vod_asset_item, parent, false);
			holder = new ViewHolder();

			holder.ivLockedIcon = (ImageView)view.findViewById(R.id.iv_locked_icon);
			holder.rlLockedContainer = (RelativeLayout)view.findViewById(R.id.locked_container);
			holder.tvAssetEpisodeTitle = (TextView)view.findViewById(R.id.tv_asset_episode_title);
			holder.tvExpirationDateAnnotation=(TextView)view.findViewById(R.id.tv_expirationDateAnnotation);
			holder.ivSubscribedKey = (ImageView)view.findViewById(R.id.iv_subscribed_key);
			holder.vodImageIcon=(VODImage) view.findViewById(R.id.vodi_asset);
			holder.vodImageContainer = (RelativeLayout) view.findViewById(R.id.vod_image_container);
			holder.vodTitleContainer = (LinearLayout) view.findViewById(R.id.vod_title_container);

			view.setTag(R.id.view_holder, holder);

		} else{
			// A recycled row still shows the previous asset's image, so it is reset to the
			// placeholder with a transparent background before the new image id is set.
			holder=(ViewHolder)view.getTag(R.id.view_holder);
			// reset the image for this view
			holder.vodImageIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.asset_vod_fake));
			holder.vodImageIcon.setBackgroundColor( Color.TRANSPARENT );
		}

		IVODAsset vodAsset = getItem(position);

		holder.vodImageIcon.setImageId(vodAsset.getImageId());

		// change the height if this is horizontal(1 row) list for leaf category
		if (_isLeaf) {
			holder.vodImageContainer.getLayoutParams().height =
					_context.getResources().getDimensionPixelSize(R.dimen.vod_image_ideal_height) ;
		}

		// Prefers the episode title; a null or empty one falls back to the asset title.
		if (!TextUtils.isEmpty(vodAsset.getEpisodeTitle())) {
			holder.tvAssetEpisodeTitle.setText(vodAsset.getEpisodeTitle());
		} else {
			holder.tvAssetEpisodeTitle.setText(vodAsset.getTitle());
		}

		bindParentalControlsStatus(holder, vodAsset);

		return view;
	}

	private void bindParentalControlsStatus(ViewHolder holder, IVODAsset vodAsset){

		// Each content view is shown only for PCLOCK_UNLOCKED. The lock container and icon are
		// shown only for PCLOCK_LOCKED, so any other lock type hides both.
		EPCLockType lockType=vodAsset.getLockType();
		lockView(holder.tvAssetEpisodeTitle, lockType);
		lockView(holder.ivSubscribedKey, lockType);
		lockView(holder.vodImageIcon, lockType);
		lockView(holder.tvExpirationDateAnnotation, lockType);
		lockView(holder.vodImageContainer, lockType);
		lockView(holder.vodTitleContainer, lockType);

		if(lockType==EPCLockType.PCLOCK_UNLOCKED){
			checkExpirationDate(holder, vodAsset);
			// The key icon appears only when both streaming preferences are on and the asset is
			// not streamable.
			holder.ivSubscribedKey.setVisibility(isVodStreamingEntitelmentEnabled()
					&& !vodAsset.isStreamable() ? View.VISIBLE : View.GONE);

		}
		if(holder.ivLockedIcon!=null) {
			ColorImageHelper.colorize(holder.ivLockedIcon.getDrawable(), true);
			holder.rlLockedContainer.setVisibility(lockType == EPCLockType.PCLOCK_LOCKED ? View.VISIBLE : View.GONE);
			holder.ivLockedIcon.setVisibility(lockType != EPCLockType.PCLOCK_LOCKED ? View.GONE : View.VISIBLE);
		}
	}

	private void lockView(View view, EPCLockType lockType) {
		if(view!=null)
			view.setVisibility(lockType == EPCLockType.PCLOCK_UNLOCKED? View.VISIBLE : View.GONE);
	}

	private class ViewHolder {
		public ImageView ivLockedIcon;
		public RelativeLayout rlLockedContainer;
		public TextView tvAssetEpisodeTitle;
		public TextView tvExpirationDateAnnotation;
		public ImageView ivSubscribedKey;
		public VODImage vodImageIcon;
		public RelativeLayout vodImageContainer;
		public LinearLayout vodTitleContainer;
	}

	private void checkExpirationDate(ViewHolder holder, IVODAsset vodAsset ) {
		Calendar endTime = vodAsset.getRentalExpiry();
		if (endTime != null) {
			Calendar rightNow = Calendar.getInstance();
			long delta = endTime.getTimeInMillis() - rightNow.getTimeInMillis();
			// The window is the hours preference times 3,600,000, so the default 24 gives
			// 86,400,000 ms. An expiry 5 h away gives a delta of 18,000,000 and shows the note,
			// and an expiry already past gives a negative delta and shows it too.
			if (delta < _expirationDateAnnotation) {
				String msg=_context.getString(R.string.vod_expires_annotation);
				String time = DateExtensions.formatDate(endTime, IMoxi.MoxiTimeFormat.MoxiTimeFormatDayTime2);
				holder. tvExpirationDateAnnotation.setText( String.format("%s %s", msg, time));
				holder. tvExpirationDateAnnotation.setVisibility( View.VISIBLE );
			} else {
				// show expirationDateAnnotation is invisible, so whole layout will align properly
				holder.tvExpirationDateAnnotation.setVisibility( View.INVISIBLE );
			}
		}else{
			// show expirationDateAnnotation is invisible, so whole layout will align properly
			holder.tvExpirationDateAnnotation.setVisibility( View.INVISIBLE );
		}
	}

	@Override
	public IVODAsset getItem(int position) {
		return _filteredAssets.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item-click handlers must rely on the position.
		return 0;
	}

	@Override
	public int getCount() {
		return _filteredAssets != null ? _filteredAssets.size() : 0;
	}

	/**
	 * Only rebuilds _filteredAssets and notifies no observers; VODLeafView.setFilter refreshes its
	 * list by setting the adapter again.
	 */
	public void setFilter(IVODFilter f) {
		_filter = f;
		applyFilter();
	}

	private void applyFilter() {
		List<IVODAsset> filtered = new ArrayList<IVODAsset>();
		if(_asset != null){
			for(IVODAsset a : _asset){
				// A null filter, or one whose filtersAssets() is false, keeps every asset.
				// Otherwise each asset is cast to VODAsset for acceptsAsset, so every asset must
				// be a VODAsset.
				if (_filter == null || !_filter.filtersAssets() || _filter.acceptsAsset((VODAsset) a)) {
					filtered.add(a);
				}
			}
		}
		_filteredAssets = filtered;
	}

	/**
	 * Needs both "mobile_stream_vod" and "mobile_stream_android"; either one missing counts as
	 * false.
	 */
	private static boolean isVodStreamingEntitelmentEnabled(){
		MoxiSharedPreferences sharedPrefs = MoxiSharedPreferences.getInstance();
		return sharedPrefs.getBoolean("mobile_stream_vod", false)
				&& sharedPrefs.getBoolean("mobile_stream_android", false);
	}

}
