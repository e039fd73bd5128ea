package com.brivivik.whs.model.guide.img;

/**
 * Provider of station icon request parameters.
 * 
 */
public class StationIconRequestProvider {
    /**
     * One formatter is shared by every caller; setFormatter swaps it for all later calls.
     */
    private static IStationIconRequestFormatter formatter = new DefaultStationIconRequestFormatter();
    
    /**
     * Returns a {@link String} representing the URL where the station icon with the passed parameters
     * can be found.
     * 
     * @param stationId ID of the station whose image to fetch.
     * @param theme Theme to fetch the image in.
     * @return Returns a {@link String} representing the URL where the station icon with the passed parameters
     * can be found.
     */
    public static String getIconUrl(String stationId, String theme) {
        return formatter.getIconUrl(stationId, theme);
    }
    
    public static String getStationIconId(String stationId, String majorChannel) {
        return formatter.getStationIconId(stationId,majorChannel);
    }
    
    /**
     * Replaces the current formatter of station icon request parameters
     * with the passed {@link IStationIconRequestFormatter}.
     * 
     * @param formatter {@link IStationIconRequestFormatter} to use when retrieving station
     * icon request parameters requests.
     */
    public static void setFormatter(IStationIconRequestFormatter formatter) {
        // Passing null leaves no formatter, so later getIconUrl and getStationIconId calls throw
        // NullPointerException.
        StationIconRequestProvider.formatter = formatter;
    }
}
