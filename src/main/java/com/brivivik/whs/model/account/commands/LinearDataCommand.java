/*
 * Reports a linear-channel activity record to a tracking URI, allowing at most one active request
 * per channel. sendData builds the request name from the fixed activity name and the channel id,
 * and skips sending when a request with that name is already registered. Otherwise it formats the
 * query URL, adds the active account's authentication, and starts the request on a single-thread
 * executor. handleResponse and handleError only log before passing on to the base class.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRequestDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;

public class LinearDataCommand extends URLRequestDelegate {
	private static final String TAG = LinearDataCommand.class.getSimpleName();
	
	public static final String LINEAR_REQUEST_TRACK_ACTIVITY_NAME 	  = "linear_track_activity";
	
    private ScheduledExecutorService _executorOnNetwork;
    private URLRequest _request;

	public LinearDataCommand(IURLResponseDelegate responseDelegate) {
		super(responseDelegate);	
		_executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
	}
	
	@Override
    public void handleResponse(HttpResponse response) {
		Log.i(TAG, "Handling response: " + response.getStatusLine().getStatusCode() + " : " + this.getRequest().getName());
    	super.handleResponse(response);
    }
	
	@Override
    public void handleError(IMoxiError error) {
		if (error != null){
			Log.w(TAG, "Handling error: " + error.getErrorCode());
		}	
    	super.handleError(error);
    }
	
	/**
	 * Produces names like "linear_track_activity : 42" for channel 42, so the duplicate check in
	 * sendData is per channel.
	 */
	private String getRequestName(String requestName, String channelId) {
		return String.format("%s : %s", requestName, channelId);
	}

	public boolean sendData(String trackUri, String startTime, String stopTime, String channelId, int status, String platform, String drmtype, String streamtype) {
        boolean result = false;
        String requestName = getRequestName(LINEAR_REQUEST_TRACK_ACTIVITY_NAME, channelId);
        // An active request for the same channel counts as success, and only this branch returns
        // true; a newly started request still returns false.
        if (URLRequest.requestForName(requestName) != null) {
        	result = true;
        } else if (trackUri != null) {
        	int retryTimeout = 15;
			int fallbackDelta = 1;

			// The first argument is 0 here, against 1 in AppValidCommand; the timeout is 15 with a
			// linear fallback step of 1.
			URLRetryPolicy retryPolicy = new URLRetryPolicy(0,retryTimeout,fallbackDelta, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
    		String url = null;

        	try {
        		// Locale.US keeps %d in ASCII digits. Values are inserted as given, without URL
        		// encoding. For trackUri T, channel 42 and status 1, the URL starts T/1?startTime=
        		// and contains channelId=42&status=1.
        		url = String.format(Locale.US, "%s/1?startTime=%s&stopTime=%s&channelId=%s&status=%d&platform=%s&drmtype=%s&streamtype=%s",
    				trackUri, startTime, stopTime, channelId, status, platform, drmtype, streamtype);      		
        	} catch (Exception e) {
        		Log.e(TAG,"sendData", e);
        	}

        	IMoxiAccount account = MoxiAccount.activeAccount();
    		
        	// With no active account or no URL nothing is sent, but the built url is still logged
        	// below.
        	if (url != null && account != null) {
        		final URLRequest request = new URLRequest(requestName, url.toString(), null, null, this, retryPolicy);
        		_request = request;
	        	
				// Authentication is added to the underlying request before start is queued, so it
				// is in place when the request goes out.
				account.addAuthentication(_request.getRequest(), false);
				
		        // Each call shuts the executor down after queueing, so a later call has to create
		        // a new one before submitting.
		        if (_executorOnNetwork.isShutdown())
		            _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
		        _executorOnNetwork.execute(new Runnable() {
		            public void run() {
		            	request.start();
		            }
		        });  
		        _executorOnNetwork.shutdown();
        	}
        	
        	Log.d(TAG, "sendData, url: " + url);
        } else {
        	Log.d(TAG, "sendData, not url");
        }
        
        return result;
		
	}
}
