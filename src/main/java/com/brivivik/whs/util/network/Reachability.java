/*
 * Process-wide record of connectivity. It caches the active NetworkInfo, refreshed on every
 * CONNECTIVITY_ACTION broadcast, and owns the current OnNetworkCommand, which it replaces on each
 * refresh and on account activation; the in-home, in-network, in-country and country getters read
 * that command. isOnMGWiFi instead asks the active account's moxis whether they are local.
 */
package com.brivivik.whs.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;

public class Reachability implements IReachability {
    private static Reachability _instance = null;
    private static String TAG = Reachability.class.getSimpleName();
    private NetworkInfo _currentNetworkInfo;
    private OnNetworkCommand _onNetwork;

    /**
     * Created on first call; the constructor registers receivers on the application context, so
     * that context must already exist.
     */
    public static Reachability getInstance() {
        if (_instance == null) {
            _instance =  new Reachability();
        }

        return _instance;
    }

    private Reachability() {
        // Runs before the receivers are registered, so the cache is filled, and an on-network
        // request possibly started, from the outset.
        fetchActiveNetworkInfo();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        BaseApplication.getAppContext().registerReceiver(new NetworkStateReceiver(), filter);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("account.activate");
        // Account activation arrives through the app's own notification channel, the same one
        // on_network_change is sent on.
        BaseApplication.registerNotificationReceiver(new AccountActivatedReceiver(), filter2);
    }

    public boolean isWWANAvailable() {
        final TelephonyManager manager = (TelephonyManager) BaseApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Only checks the telephony operator name, not whether mobile data is connected; a null or
        // empty name gives false.
        if (manager.getNetworkOperator() != null && !manager.getNetworkOperator().equals("")) {
            return true;
        }
        return false;
    }

    public boolean isReachableViaWWAN() {
        // Reads the cached info, which changes only when fetchActiveNetworkInfo runs, so it can
        // lag the system between broadcasts.
        return (_currentNetworkInfo != null
                && _currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                && _currentNetworkInfo.isConnected());
    }

    public boolean isReachableViaWiFi() {
        return (_currentNetworkInfo != null
                && _currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && _currentNetworkInfo.isConnected());
    }

    public boolean isReachable() {
        return (_currentNetworkInfo != null
                && _currentNetworkInfo.isConnected());
    }

    public boolean isInHome() {
        // With no command yet, as when no account has been active so far, these report false and
        // getCountry reports null, whereas a fresh command reports an empty country.
        return _onNetwork != null ? _onNetwork.isInHome() : false;
    }

    public boolean isInNetwork() {
        return _onNetwork != null ? _onNetwork.isInNetwork() : false;
    }

    public boolean isInCountry() {
        return _onNetwork != null ? _onNetwork.isInCountry() : false;
    }

    public String getCountry() {
        return _onNetwork != null ? _onNetwork.getCountry() : null;
    }

    /**
     * Tells if the device is on the same local network as any headed moxi
     * or as the moxi with the DVR of the active account.
     */
    public boolean isOnMGWiFi(){

        IMoxiAccount acct = MoxiAccount.activeAccount();

        if (acct != null){

            boolean onLocalNetworkWithHeadedMoxi = false;

            // Stops at the first local headed moxi; the DVR moxi is only checked when none of them
            // is local.
            for (IMoxi moxi : acct.getHeadedMoxis()){
                if (moxi.isLocal()){
                    onLocalNetworkWithHeadedMoxi = true;
                    break;
                }
            }

            if (!onLocalNetworkWithHeadedMoxi){
                if (acct.getMoxiWithDVR()!=null){
                    if (acct.getMoxiWithDVR().isLocal()){
                        onLocalNetworkWithHeadedMoxi = true;
                    }
                }
            }

            return onLocalNetworkWithHeadedMoxi;

        }else{

            return false;

        }
    }

    private void fetchActiveNetworkInfo() {
        // Each call, including every connectivity broadcast, also starts a new on-network request
        // through updateOnNetwork, even if the network did not change.
        _currentNetworkInfo = ((ConnectivityManager)(BaseApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE))).getActiveNetworkInfo();
        if (_currentNetworkInfo != null) {
            Log.i(TAG, "Network Reachable " + getConnectionName(_currentNetworkInfo) + (_currentNetworkInfo.isConnected() ? " connected" : " not connected"));
        }
        updateOnNetwork();
    }

    private String getConnectionName(NetworkInfo networkInfo) {
        // Used only for the log line; a WiFi network gives its type name followed by the SSID in
        // brackets.
        String connectionName = (networkInfo != null) ? networkInfo.getTypeName() : "";

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            connectionName += " [" + getWIFIName() + "]";
        }

        return connectionName;
    }

    private String getWIFIName() {
        WifiManager wifiManager = (WifiManager) BaseApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getSSID();
            }
        }
        return "";
    }

    public void updateOnNetwork() {
        if (MoxiAccount.activeAccount() != null) {
            // Cancels the outstanding request of the command being replaced before building the
            // next one.
            if (_onNetwork != null && _onNetwork.getRequest() != null) {
                _onNetwork.getRequest().cancel();
            }

            OnNetworkCommand onNetwork = new OnNetworkCommand(new IURLResponseDelegate() {
                public void handleResponse(IURLRequestDelegate delegate) {
                    // if we have an error delegate.getError() != null or was not able to get to portal. && !delegate.getRequest().willRetry()
                    if (!(delegate.getError() != null || delegate.getStatusCode() != 200) || delegate.getRequest().willRetry()) {
                        _onNetwork.parse();
                    } else {
                        // since we are unable to get in to portal, notify anyway so the client can still display something.
                        Log.d(TAG, "Sending on_network_change Notification. Unable to retrieve new configuration from Portal");
                        BaseApplication.sendNotification(new Intent("on_network_change"));
                    }

                }
            });
            // Transfer values from old OnNetwork to new so until we can get new response we have matching MOG state.
            if (_onNetwork != null) {
                onNetwork.setCountry(_onNetwork.getCountry());
                onNetwork.setInCountry(_onNetwork.isInCountry());
                onNetwork.setInHome(_onNetwork.isInHome());
                onNetwork.setInNetwork(_onNetwork.isInNetwork());
            }

            _onNetwork = onNetwork;
            // Swapped in before update so getters already read the new command; if update returns
            // early, the command keeps no request and holds the copied values.
            _onNetwork.update();
        } else {
            Log.d(TAG, "On network command will not be send because Moxi is not Active");
        }
    }

    /**
     * Inner class bound to the singleton; any connectivity change re-reads the network info.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        private static final String TAG = "NetworkStateReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Network connectivity change");
            fetchActiveNetworkInfo();
        }
    }

    public class AccountActivatedReceiver extends BroadcastReceiver {
        private static final String TAG = "AccountActivatedReceiver";
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Account Activated, so we can update the Reachability");
            // updateOnNetwork does nothing without an active account, so activation is what
            // triggers the first request after login.
            updateOnNetwork();
        }
    }
}
