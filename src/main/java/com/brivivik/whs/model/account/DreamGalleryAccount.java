/*
 * A MoxiAccount whose time zone can be set locally. setTimezone records the zone and writes
 * "zoneinfo/" plus the zone id into the "locale_timezone" setting, for example
 * "zoneinfo/America/Chicago". getAccountTimeZone prefers that stored zone and otherwise falls back
 * to the inherited one.
 */
package com.brivivik.whs.model.account;

import com.brivivik.whs.model.account.settings.IValueSetting;

import java.util.Map;
import java.util.TimeZone;

public class DreamGalleryAccount extends MoxiAccount {
    private TimeZone _timezone = null;

    @Override
    public TimeZone getAccountTimeZone() {
        if (_timezone != null) return _timezone;
        return super.getAccountTimeZone();
    }

    public void setTimezone(TimeZone timezone) {
        Map<String, IValueSetting> settings = getSettings();
        if (settings != null) {
            settings.get("locale_timezone").setValue("zoneinfo/" + timezone.getID());
        }
        _timezone = timezone;
    }
}
