/*
 * Restricts VOD categories to type strings chosen by an EVODCategoryFilter value, both in memory
 * through acceptsCategory and in SQL through a category_type condition. The NONE value leaves the
 * type list null, which turns off both forms of filtering.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODCategory;

import java.util.ArrayList;
import java.util.List;

public class VODCategoryFilter extends VODFilterBase implements IVODCategoryFilter
{
    /**
     * Allowed category types; null means no filtering.
     */
    private List<String> _filterTypeStrings;
    
    protected VODCategoryFilter(String name, EVODCategoryFilter filterType)
    {
    	super(name);
        _filterTypeStrings = getTypeStrings(filterType);
    }
    ////////////////////////////////////////////////////////////////////////////
    
    private List<String> getTypeStrings(EVODCategoryFilter filterType)
    {
        List<String> result = null;
        
        result = new ArrayList<String>();
        // Maps the enum to type strings, e.g. VOD_CATEGORY_FILTER_VCAT_MCAT gives "vcat" and
        // "mcat"; NONE replaces the list with null.
        switch (filterType)
        {
            case VOD_CATEGORY_FILTER_NONE:
                // No filtering at all
                result = null;
                break;
            
            case VOD_CATEGORY_FILTER_RAW:
                result.add("raw");
                break;
                
            case VOD_CATEGORY_FILTER_VCAT_MCAT:
                result.add("vcat");
                result.add("mcat");
                break;
                
            case VOD_CATEGORY_FILTER_VCAT:
                result.add("vcat");
                break;
            
        }
        return result;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean acceptsCategory(VODCategory category)
    {
        boolean result = true;
        if (_filterTypeStrings != null) // i.e. use a filter
        {
            // A category passes only on an exact, case-sensitive match with one of the listed
            // types; a null type never matches.
            result = false;
            for (String typeString : _filterTypeStrings) 
            {
                if (category.getType() != null)
                {
                    if (category.getType().contentEquals(typeString))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean filtersCategoriesSql()
    {
        return (_filterTypeStrings != null);
    }
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public String addFilterCategorySql(String inSql)
    {
        String sql = inSql;
        if (filtersCategoriesSql())
        {
            StringBuffer filters = new StringBuffer();
            filters.append("(");
            for (String typeString : _filterTypeStrings)
            {
                // The buffer already holds "(", so a length above one means an earlier condition
                // was written and an OR is needed; for vcat and mcat the result is
                // "(category.category_type='vcat' OR category.category_type='mcat')".
                if (filters.length() > 1)
                {
                    filters.append(" OR ");
                }
                filters.append(String.format("category.category_type='%s'", typeString));
            }
            filters.append(")");
            sql = addFilterSql(sql, filters.toString());
        }
        return sql;
    }

}
