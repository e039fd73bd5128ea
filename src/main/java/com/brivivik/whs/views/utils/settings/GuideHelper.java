/*
 * Reads user settings from the MoxiSharedPreferences singleton to decide which station service
 * tiers the guide shows and how its stations are sorted. Both methods are static and hold no
 * state, so each call reads the preferences afresh.
 */
package com.brivivik.whs.views.utils.settings;

import android.content.Context;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.util.ArrayList;
import java.util.List;

public class GuideHelper {

    /**
     * Returns the types of stations that the user wants to see based on their
     * visibility settings.
     *
     * @return List of EStationServiceTier
     */
    public static List<IStationBase.EStationServiceTier> getChannelTypes() {

        MoxiSharedPreferences settings = MoxiSharedPreferences.getInstance();

        // The basic, extended basic and premium tiers are always included; only the six tiers
        // below depend on preferences, and each counts as visible when its key is unset.
        List<IStationBase.EStationServiceTier> stationTypes = new ArrayList<>();
        stationTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_BASIC);
        stationTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_EXTENDED_BASIC);
        stationTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_PREMIUM);


        if (settings.getBoolean("visible_stations_type_ppv", true)) {
            stationTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_PAYPERVIEW);
        }
        if (settings.getBoolean("visible_stations_type_music", true)) {
            stationTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_MUSIC);
        }
        if (settings.getBoolean("visible_stations_type_local_access", true)) {
            stationTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_LOCAL);
        }
        if (settings.getBoolean("visible_stations_type_government_access", true)) {
            stationTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_GOVERNMENT);
        }
        if (settings.getBoolean("visible_stations_type_educational_access", true)) {
            stationTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_EDUCATIONAL);
        }
        if (settings.getBoolean("visible_stations_type_vod", true)) {
            stationTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD);
        }

        // With no visibility keys stored, the list holds all nine tiers in the order they were
        // added.
        return stationTypes;
    }

    public static IStationBase.EStationSort getStationSort(final Context context) {
        final MoxiSharedPreferences settings = MoxiSharedPreferences.getInstance();

        // The sort is read as a string first; if none is stored, the fallback is an int under the
        // same key, then the integer resource, turned into a string so both paths share one parse.
        // A non-numeric stored string makes parseInt throw NumberFormatException.
        String configstr = settings.getString("station_sort", Integer.toString(settings.getInt("station_sort", context.getResources().getInteger(R.integer.station_sort))));
        int sort = Integer.parseInt(configstr);

        IStationBase.EStationSort stationSort = null;

        // iterate through all of the enums and find the one with that match the sort
        for (IStationBase.EStationSort station : IStationBase.EStationSort.values()) {
            // The stored number is matched against the enum ordinal, so reordering the enum
            // constants changes what each saved value means; for example "1" selects the second
            // constant.
            if (station.ordinal() == sort) {
                stationSort = station;
            }
        }

        // A number outside the ordinal range, such as -1, matches nothing and falls back to
        // sorting by number.
        if (stationSort == null) {
            stationSort = IStationBase.EStationSort.SORT_STATIONS_BY_NUMBER;
        }

        return stationSort;
    }
}
