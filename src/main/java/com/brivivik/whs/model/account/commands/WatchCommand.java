/*
 * Sends a "watch" request to a device for a recording, a showing or a station. watch decides
 * whether to go through the proxy, the remote overloads build a URL and form body from preference
 * templates, and MWSWatchURL supplies the base URL plus watch path. Proxied requests are queued on
 * the device's message queue, and direct ones go through sendCommand. Everything works through the
 * IMoxi given to the constructor.
 */
package com.brivivik.whs.model.account.commands;

import android.text.TextUtils;
import android.util.Log;

import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;

public class WatchCommand implements IWatchCommand {

    private static final String TAG = WatchCommand.class.getSimpleName();
    private     IMoxi   _moxi;

    public WatchCommand(IMoxi moxi) {
        this._moxi = moxi;
    }

    /**
     * Proxied play is possible only when "mobile_mp_supported" is true; "mobile_watchplay_proxied"
     * then defaults to true if it is unset.
     */
    @Override
    public boolean supportsProxiedWatchPlay() {
        IMoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
        boolean mobilemp = preferences.getBoolean("mobile_mp_supported", false);
        if(mobilemp) {
            return preferences.getBoolean("mobile_watchplay_proxied", true);

        } else {
            return false;
        }
    }

    @Override
    public boolean canSendWatchPlay() {
        // A proxy route or a known device IP is enough to send MWS watch play.
        if(supportsProxiedWatchPlay()) return true;
        if(_moxi != null && _moxi.getIpAddress() != null) return true;
        return false;
    }

    // This is used to generate the play URL
    public String MWSWatchURL(boolean isProxied) {

        IMoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();

        String url;

        // The proxied template receives the portal MWS URL and the device identity, and the local
        // template receives the device IP.
        if(isProxied) {
            String mss = preferences.getString("webservice_url_portal_mws", "");
            url = String.format(preferences.getString("mwsproxybase", ""), mss, this._moxi.getIdentity());
        } else {
            url = String.format(preferences.getString("mwslocalbase", ""), this._moxi.getIpAddress());
        }

        if(LogManager.isDebug()) Log.d(TAG, "Watch url:"+url);

        // The watch path is appended after logging, so the logged URL lacks it.
        return url.concat(preferences.getString("mwswatchpath", ""));
    }

    public String[] remote(boolean isProxied, IDVRShowRecording recording) {

        IMoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();

        String body;
        String url;

        // The value format receives the recording identity twice. Because the value is
        // HTML-encoded, the literal "&amp;" joins the extra parameter in the same encoding. The
        // fallback URL uses the program's tmsid and has no body.
        if(canSendWatchPlay()) {
            body = String.format("%s=%s", preferences.getString("recordedtvmwspostbody" + "_key", ""),
                TextUtils.htmlEncode(String.format(preferences.getString("recordedtvmwspostbody" + "_value", ""), recording.getIdentity(), recording.getIdentity())));
            // The same body is placed in the query string and is also returned as the second
            // element.
            url = String.format("%s?%s&amp;play_from_bookmark=true", MWSWatchURL(isProxied), body);

        } else {
            body = null;
            url = String.format(preferences.getString("recordedtvurl", ""), recording.getShowing().getProgram().getTmsid());
        }

        return new String[]{url, body};
    }

    /**
     * The station overload decides on local MWS being enabled or proxy support, not on a known IP
     * as the recording overload does. Its fallback template gets the IP and only the major channel
     * number.
     */
    public String[] remote(boolean isProxied, IStationBase station) {

        IMoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();

        String body;
        String url;

        if(this._moxi.isLocalMWSEnabled() || this.supportsProxiedWatchPlay()) {
            body = String.format("%s=%s", preferences.getString("livetvmwspostbody" + "_key", ""),
                TextUtils.htmlEncode(String.format(preferences.getString("livetvmwspostbody" + "_value", ""),
                    station.getMajorChannelNumber(), station.getMinorChannelNumber())));
            url = String.format("%s?%s", MWSWatchURL(isProxied), body);

        } else {
            body = null;
            url = String.format(preferences.getString("livetvurl", ""), this._moxi.getIpAddress(), station.getMajorChannelNumber());
        }

        return new String[]{url, body};
    }

    @Override
    public void watch(Object target) {

        // Local MWS wins: the proxy is used only when it is supported and local MWS is off.
        boolean isProxied = supportsProxiedWatchPlay() && !this._moxi.isLocalMWSEnabled();

        String[] commandData;
        // Only the concrete DVRShowRecording class counts as a recording. A showing is reduced to
        // its station, and any other object is cast to IStationBase, which throws
        // ClassCastException for unrelated types.
        if(target instanceof DVRShowRecording) {
            commandData = remote(isProxied, (IDVRShowRecording)target);
        } else {
            IStationBase station;
            if(target instanceof IShowingBase) {
                station = ((IShowingBase)target).getStation();
            } else {
                station = (IStationBase)target;
            }

            commandData = remote(isProxied, station);
        }

        String url  = commandData[0];
        String body = commandData[1];

        // An inactive device receives nothing and no alert is shown.
        if(this._moxi.isActive()) {
            if(isProxied) {
                // Queued only while the device is not syncing and no "settings.get" message is
                // pending; otherwise the user is alerted with the device name.
                if (!_moxi.getSyncing() && this._moxi.getMessageQueue().messageForName("settings.get") == null) {
                    this._moxi.getMessageQueue().message("mws_watchplay", "mws_remotecontrol", url, body, "application/x-www-form-urlencoded", "watch", null, this._moxi.getCommandRetryPolicy(), true, false, true);
                } else {
                    MoxiSharedPreferences.displayAlert("alert_proxied_watchplay_blocked", null, _moxi.getName());
                }
            } else {
                // The direct route sends the same URL and body straight to the device.
                this._moxi.sendCommand(url, body, false);
            }
        }
    }
}
