/*
 * Category filter interface whose enum names the sets of category types that VODCategoryFilter can
 * restrict to.
 */
package com.brivivik.whs.model.vod.filters;

public interface IVODCategoryFilter extends IVODFilterBase
{
    public enum EVODCategoryFilter
    {
        VOD_CATEGORY_FILTER_NONE,
        VOD_CATEGORY_FILTER_RAW,
        VOD_CATEGORY_FILTER_VCAT_MCAT,
        VOD_CATEGORY_FILTER_VCAT,
    }
}
