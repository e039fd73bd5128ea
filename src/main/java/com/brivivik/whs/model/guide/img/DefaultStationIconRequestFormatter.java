/*
 * Builds station logo URLs as <base>/1?theme=<theme>&station=<id>, where the base is the active
 * account's logo service setting. The icon id it reports is just the station id, so the theme
 * never changes it.
 */
package com.brivivik.whs.model.guide.img;

import com.brivivik.whs.model.account.MoxiAccount;

/**
 * Default implementation for building the station icon service request.
 */
public class DefaultStationIconRequestFormatter extends IStationIconRequestFormatter {
    private static final String LOGO_API_VERSION = "1";

    @Override
    public String getIconUrl(String stationId, String theme){
        return String.format("%s/%s?theme=%s&station=%s",
                MoxiAccount.activeAccount().getSettingValue("webservice_url_portal_logo"),
                LOGO_API_VERSION,
                theme,
                stationId);
    }

    @Override
    public String getStationIconId(String stationId, String theme){
        return stationId;
    }
}
