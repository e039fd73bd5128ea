/*
 * Asks a portal whether the device is in home, in network and in country, and keeps the answer.
 * update() builds an authenticated request to a URL stored in preferences and starts it on a
 * shared background thread; when the response arrives, parse() turns the body into the four fields
 * and broadcasts on_network_change. Reachability creates one per refresh and reads the fields
 * back.
 */
package com.brivivik.whs.util.network;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class OnNetworkCommand extends URLDataDelegate {
    private static final String TAG = OnNetworkCommand.class.getSimpleName();
    /**
     * These defaults hold until a response is parsed or Reachability copies values in through the
     * setters.
     */
    private boolean _isInHome    = false;
    private boolean _isInNetwork = false;
    private boolean _isInCountry = false;
    private String _country = "";
    private URLRequest _request;
    private final static int SERVICE_VERSION = 1;
    /**
     * Static and single threaded, so starts from every instance run one after another in
     * submission order.
     */
    private static final ScheduledExecutorService _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();

    public OnNetworkCommand(IURLResponseDelegate delegate) {
        super(delegate);
    }

    public void update()
    {
        String url = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_onnetwork", null);
        // With no URL preference or no active account it returns without creating a request, so
        // getRequest stays null and isFake is true.
        if (url == null) {
            return;
        } else if (MoxiAccount.activeAccount() == null) {
            Log.i(TAG, "OnNetworkCommnd can not update.  Not logged in yet.");
            return;
        }
        // For a stored URL ending in /onnetwork the request goes to /onnetwork/1.
        String requestURI = url + "/" + SERVICE_VERSION;
        URLRetryPolicy retryPolicy = new URLRetryPolicy(1, 15, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
        _request  = new URLRequest("on.network", requestURI, null, null, this, retryPolicy);
        // Authentication is attached on the calling thread before the start is queued, so it is in
        // place when the request runs.
        MoxiAccount.activeAccount().addAuthentication(_request.getRequest(), false);
        _executorOnNetwork.execute(new Runnable() {
            @Override
            public void run() {
                _request.start();
            }
        });
    }

    @Override
    public URLRequest getRequest() {
        return _request;
    }


    /**
     * Expects an object with an int statusCode and a data object holding InHome, InNetwork,
     * InCountry and Country; fields are set in that order, so a missing key part way leaves
     * earlier fields changed and sends no notification.
     */
    private void parse(String content) {
        int statusCode = 0;
        try {
            JSONObject json = new JSONObject(content);
            JSONObject data = json.getJSONObject("data");
            // statusCode is only logged, not checked.
            statusCode = json.getInt("statusCode");
            _isInHome = data.getBoolean("InHome");
            _isInNetwork = data.getBoolean("InNetwork");
            _isInCountry = data.getBoolean("InCountry");
            _country = data.getString("Country");
            Log.d(TAG, "Sending on_network_change Notification");
            BaseApplication.sendNotification(new Intent("on_network_change"));
            Log.i(TAG, "parsed OnNetwork response " + statusCode);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing OnNetwork response. ", e);
        }
    }

    public boolean isInHome() {
        return _isInHome;
    }

    public boolean isInNetwork() {
        return _isInNetwork;
    }

    public boolean isInCountry() {
        return _isInCountry;
    }

    public String getCountry() {
        return _country;
    }

    public void setInHome(boolean inHome) { _isInHome = inHome;}
    public void setInNetwork(boolean inNetwork) { _isInNetwork = inNetwork; }
    public void setInCountry(boolean inCountry) { _isInCountry = inCountry; }
    public void setCountry(String country) { _country = country; }

    public void parse() {
        try {
            // A null buffer, as left by a non-200 response, makes this throw; the catch only logs,
            // so the fields keep their previous values.
            String buffer = new String(getBuffer());
            parse(buffer);
        } catch (Exception e) {
            Log.e(TAG, "failed to get buffer from OnNetwork response");
        }
    }

    /**
     * Returns true when no url request is associated with this instance, e.g. when it only holds
     * on network state; false if a url request already exists.
     */
    public boolean isFake() {
        return getRequest() == null;
    }
}
