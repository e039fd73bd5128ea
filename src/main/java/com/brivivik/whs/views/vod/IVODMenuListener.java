/*
 * Callback that VODLeafView calls with the category whose header was tapped.
 */
package com.brivivik.whs.views.vod;

import com.brivivik.whs.model.vod.model.IVODCategory;

public interface IVODMenuListener {
    public void onVODCategoryClicked(IVODCategory vodCategory);
}
