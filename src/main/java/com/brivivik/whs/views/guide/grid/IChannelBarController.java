/*
 * Callbacks for per-station favorite and hidden toggles, implemented by GuideView.
 */
package com.brivivik.whs.views.guide.grid;

public interface IChannelBarController
{
	public void onFavoriteChanged(int stationId, boolean isFavorite);
	public void onHiddenChanged(int stationId, boolean isHidden);
}
