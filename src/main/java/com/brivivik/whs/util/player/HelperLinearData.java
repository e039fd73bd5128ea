/*
 * Reports a linear viewing activity to a portal web service. trackActivityForLinear reads the
 * service URL from shared preferences and formats the start and end times as UTC timestamps. It
 * passes them, with the showing, response code, profile, player type and extra value, to a
 * LinearDataCommand and returns what sendData returns. The method is synchronized on the class, so
 * concurrent reports run one at a time.
 */
package com.brivivik.whs.util.player;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.commands.LinearDataCommand;
import com.brivivik.whs.model.account.commands.LinearDataServiceResponseDelegate;
import com.brivivik.whs.player.IStreamingService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class HelperLinearData {
    private static final String TAG = HelperLinearData.class.getName();

    public static final String ACCOUNT_SETTING_PORTAL_LINEAR_DATA_SERVICE = "webservice_url_portal_linear_activity";

    public synchronized static boolean trackActivityForLinear(Calendar serverStart, Calendar serverEnd, String showingGuid, IStreamingService.LinearDataResponseCode code, String profileId, String playerType, String extra) {
        Log.i(TAG, "trackActivityForLinear");
        LinearDataServiceResponseDelegate responseDelegate = new LinearDataServiceResponseDelegate();
        LinearDataCommand lvc = new LinearDataCommand(responseDelegate);
        // When the setting is absent, sendData receives a null URL.
        String portalUrl = MoxiSharedPreferences.getInstance().getString(ACCOUNT_SETTING_PORTAL_LINEAR_DATA_SERVICE, null);
        String linearStart = getPortalDateFormatter().format(serverStart.getTime());
        String linearEnd = getPortalDateFormatter().format(serverEnd.getTime());

        // playerType is lowercased before sending, so a null playerType throws here.
        return (lvc.sendData(portalUrl, linearStart, linearEnd,
                            showingGuid, code.getCode(), profileId, playerType.toLowerCase(), extra));
    }

    /**
     * Each call builds a new formatter, so callers never share a SimpleDateFormat, which is not
     * thread-safe. The output has a literal T, second precision and no zone suffix; for example,
     * 14:30:05 local time at UTC+2 prints its time part as T12:30:05.
     */
    public static SimpleDateFormat getPortalDateFormatter() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }
}
