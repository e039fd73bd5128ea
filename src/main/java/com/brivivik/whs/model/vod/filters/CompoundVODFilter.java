/*
 * Combines several VOD asset filters into one. An asset passes only if every member accepts it,
 * and SQL is rewritten by passing the query through each member in turn. A member is kept only if
 * it reports filtersAssets when added, so the list holds active filters only. createVODFilters
 * builds the usual set from a ShowingFilter, the HD and streamable flags and the hide-coming-soon
 * preference.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.util.db.ShowingFilter;

import java.util.ArrayList;
import java.util.List;

public class CompoundVODFilter extends VODFilterBase
{

    /**
     * Created on the first accepted addFilter; null means nothing has been added.
     */
    ArrayList<IVODFilter> _assetFilters;

    public CompoundVODFilter()
    {
        super("CompoundVODFilter");
    }
    public CompoundVODFilter(List<IVODFilter> filters)
    {
        super("CompoundVODFilter");
        for (IVODFilter filter : filters)
        {
            addFilter(filter);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean filtersAssets()
    {
        // True once any filter has been added, even if later removals emptied the list, since the
        // list is never reset to null.
        return (_assetFilters != null);
    }
    
    @Override
    public boolean filtersAssetsSql()
    {
        // SQL filtering is reported only when every member supports it; one member without SQL
        // support, such as VODLicenseFilter, makes the whole compound report false.
        if (_assetFilters != null)
        {
            for (IVODFilter filter : _assetFilters)
            {
                if (!filter.filtersAssetsSql())
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean acceptsAsset(VODAsset asset)
    {
        // With no members every asset passes; otherwise the first member that rejects the asset
        // ends the loop.
        boolean result = true;
        if (_assetFilters != null)
        {
            for (IVODFilter filter : _assetFilters)
            {
                result = filter.acceptsAsset(asset);
                if (!result)
                {
                    // Exit the loop
                    break;
                }
            }
        }
        return result;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public String addFilterAssetSql(String origSql)
    {
        String sql = origSql;
        if (_assetFilters != null)
        {
            for (IVODFilter filter : _assetFilters)
            {
                // Each member wraps the previous result, so the clauses are joined with AND in
                // insertion order.
                sql = filter.addFilterAssetSql(sql);
            }
        }
        return sql;
    }
    
    ////////////////////////////////////////////////////////////////////////////

    public void addFilter(IVODFilter filter)
    {
        if (filter != null)
        {
            // Filters that are inactive when added are dropped, e.g. an MPAA filter built with 0
            // or a genre filter with an empty genre.
            if (filter.filtersAssets())
            {
            	if (_assetFilters == null)
                {
            		_assetFilters = new ArrayList<IVODFilter>();
                }
                
                _assetFilters.add(filter);
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    public void removeFilter(IVODFilter filter)
    {
    	if (_assetFilters != null)
        {
    		// Removal uses equals and drops only the first matching entry, so a filter added twice
    		// needs two removals.
    		_assetFilters.remove(filter);
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    
    public void removeFilters(List<IVODFilter> filters)
    {
    	for (IVODFilter filter : filters)
        {
            removeFilter(filter);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    public static CompoundVODFilter createVODFilters(ShowingFilter filter, boolean assetFilterHD, boolean filterStreamable)
    {
        CompoundVODFilter filters = new CompoundVODFilter();
        // Rating and genre filters are considered only when the ShowingFilter reports a filter; a
        // rating of 0 or less, or a null genre, adds nothing.
        if (filter.hasFilter())
        {
            if (filter.getTvRating() > 0)
            {
                filters.addFilter(new VODTVRatingFilter(filter.getTvRating()));
            }
            if (filter.getMpaaRating() > 0)
            {
                filters.addFilter(new VODMPAARatingFilter(filter.getMpaaRating()));
            }
            if (filter.getGenre() != null)
            {
                filters.addFilter(new VODGenreFilter(filter.getGenre()));
            }
        }
        if (assetFilterHD)
        {
        	filters.addFilter(new VODHDFilter());
        }
        if (filterStreamable)
        {
        	filters.addFilter(new VODStreamableFilter());
        }
        
        // This reads the same preference that VODLicenseFilter checks again on every call, so
        // turning the preference off later makes that filter accept every asset.
        boolean hideComingSoon = (MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_hide_coming_soon", false));
        if (hideComingSoon)
        {
        	filters.addFilter(new VODLicenseFilter());
        }
        
        return filters;
    }

}
