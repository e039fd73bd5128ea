package com.brivivik.whs.model.guide.img;

/**
 * Allows StationIcon requests formatted for a given service to be overridden in a subclass.
 *
 */
public abstract class IStationIconRequestFormatter {
    public abstract String getIconUrl(String stationId, String theme);
    public abstract String getStationIconId(String stationId, String theme);

}
