/*
 * Default IVODFilter that filters nothing: every filters* query returns false, both accept tests
 * return false, and SQL comes back unchanged. Subclasses override only what they filter, and share
 * addFilterSql to splice a condition into a query.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODCategory;

import java.util.Locale;

public class VODFilterBase implements IVODFilter
{
    protected String _name;
    
    protected VODFilterBase(String name)
    {
        _name = name;
    }
    
    @Override
    public String getName() 
    {
        return _name;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    protected static String addFilterSql(String origSql, String filterWhere)
    {
        // Adds a condition to a query, joined with AND to an existing WHERE or introduced with a
        // new WHERE. It is placed before GROUP BY, ORDER BY or LIMIT when one is present, and
        // otherwise at the end.
        String sql = origSql;
        // Keywords are matched on an upper-cased copy, so lower-case SQL is found, while the
        // original text is what gets cut and rebuilt.
        String sqlUpper = sql.toUpperCase(Locale.US);
        int whereStart = sqlUpper.lastIndexOf("WHERE");
        int whereEnd = sqlUpper.indexOf("GROUP BY");
        if (whereEnd < 0)
        {
            whereEnd = sqlUpper.indexOf("ORDER BY");
        }
        // If neither GROUP BY nor ORDER BY exists, insert before LIMIT if present
        if (whereEnd < 0)
        {
            whereEnd = sqlUpper.indexOf("LIMIT");
        }
        // Example: "SELECT * FROM a WHERE x=1 ORDER BY y" with "(f)" is cut before the space ahead
        // of ORDER BY and becomes "SELECT * FROM a WHERE x=1 AND (f) ORDER BY y".
        if ((whereStart >= 0) && (whereEnd >= 0))
        {
            String sqlBegin  = sql.substring(0, whereEnd - 1);
            String sqlEnd  = sql.substring(whereEnd);
            sql = String.format("%s AND %s %s", sqlBegin, filterWhere, sqlEnd);
        }
        else if (whereEnd >= 0)
        {
            // We don't have an existing where clause, but we have the location where to add a where
            String sqlBegin  = sql.substring(0, whereEnd - 1);
            String sqlEnd = sql.substring(whereEnd);
            sql = String.format("%s WHERE %s %s", sqlBegin, filterWhere, sqlEnd);
        }
        else if (whereStart >= 0)
        {
            sql = String.format("%s AND %s", sql, filterWhere);
        }
        else
        {
            // With no WHERE and no trailing clause, "SELECT * FROM a" becomes "SELECT * FROM a
            // WHERE (f)".
            sql = String.format("%s WHERE %s", sql, filterWhere);
        }
        return sql;
    }
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean filtersAssets()
    {
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean acceptsAsset(VODAsset asset)
    {
        // The base rejects every asset, so a subclass that turns on filtersAssets must also
        // override acceptsAsset.
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean filtersAssetsSql()
    {
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public String addFilterAssetSql(String origSql)
    {
        return origSql;
    }
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean filtersCategories()
    {
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean acceptsCategory(VODCategory category)
    {
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean filtersCategoriesSql()
    {
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////
    
    @Override
    public String addFilterCategorySql(String origSql)
    {
        return origSql;
    }
}
