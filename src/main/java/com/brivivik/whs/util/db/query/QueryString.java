package com.brivivik.whs.util.db.query;

/**
 * <p>
 * A base class for query strings grouped by application. Each subclass should
 * be visible only inside an application package and should implement
 * IQueryStringMap.
 * </p>
 * 
 */
public abstract class QueryString implements IQueryStringMap
{
}
