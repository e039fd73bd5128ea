package com.brivivik.whs.util.db.query;

/**
 * <p>
 * Provides a simple enum/query string mapping interface. This interface is
 * essentially a replacement for the Map class that allows type safe strings.
 * </p>
 */
public interface IQueryStringMap {
    public enum QueryId {
        queryTunableStation
    }

    public String getQueryString( QueryId queryId );
}
