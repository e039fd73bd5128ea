/*
 * Asks the environment's app-validation URL whether this app build may run, and reports back
 * through the response delegate. The environment name comes from the constructor argument. In the
 * one-argument constructor it comes instead from the account_environment preference, falling back
 * to default_environment. update calls the delegate at once when the check_app_disabled flag is
 * off or the environment has no URL. Otherwise it builds a URL identifying the build and starts
 * the request on a single-thread executor. isValid then reads the status code and treats only 403
 * as invalid.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRequestDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AppValidCommand extends URLRequestDelegate {
    private static final String TAG = AppValidCommand.class.getSimpleName();
    
	private String _env;
	/**
	 * Read once at construction from check_app_disabled; when it is false, update skips the
	 * network call entirely.
	 */
	private boolean _checkAppDisabled;

    private ScheduledExecutorService _executorOnNetwork;

    public static class AppValidResponseDelegate implements IURLResponseDelegate {
		@Override
		public void handleResponse(IURLRequestDelegate requestDelegate) {	
		}
	}
	
    private URLRequest _request;

	public AppValidCommand(AppValidResponseDelegate responseDelegate)
	{
		super(responseDelegate);
		_env = MoxiSharedPreferences.getInstance().getString("account_environment", null);
		if (_env == null)
			_env = MoxiSharedPreferences.getInstance().getString("default_environment", null);
		_executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
		_checkAppDisabled = MoxiSharedPreferences.getInstance().getBoolean("check_app_disabled", false);
	}
	
	public AppValidCommand(String env, AppValidResponseDelegate responseDelegate)
	{
		super(responseDelegate);
		_env = env;
		_executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
		_checkAppDisabled = MoxiSharedPreferences.getInstance().getBoolean("check_app_disabled", false);
	}
	
	public void update() {
		// Receives whatever name the constructor resolved, which is null if neither preference was
		// set.
		IPortalEnvironment environment = PortalEnvironment.environmentForName(_env);
		String uri = environment.getAppValidURL();
		
		if (_checkAppDisabled == true) {		
			// With no URL the delegate is called without any request made, so _request keeps its
			// earlier value, which is null on first use.
			if (uri == null) {
				_responseDelegate.handleResponse(this);
			} else {				
				MoxiSharedPreferences mp = MoxiSharedPreferences.getInstance();
				
				int versionCode = mp.versionCode();
				// The id takes the form versionName_versionCode_packageName_android, e.g.
				// 2.1_45_com.example.app_android for version 2.1 and code 45; it is appended to
				// the URL without encoding.
				StringBuilder versionCodeString = new StringBuilder();
				
				versionCodeString.append(mp.versionName());
				versionCodeString.append("_");
				versionCodeString.append(versionCode);
				versionCodeString.append("_");
				versionCodeString.append(mp.packageName());
				versionCodeString.append("_");
				versionCodeString.append("android");
				
				StringBuilder urlStringBuilder = new StringBuilder();
				urlStringBuilder.append(uri);
				urlStringBuilder.append("?");
				urlStringBuilder.append("id");
				urlStringBuilder.append("=");
				urlStringBuilder.append(versionCodeString);
				
				int retryTimeout = 15;
				int fallbackDelta = 1;
				// Uses the same timeout and linear fallback step as LinearDataCommand, but passes
				// 1 as the first argument instead of 0.
				URLRetryPolicy retryPolicy = new URLRetryPolicy(1,retryTimeout,fallbackDelta, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
				
				Log.d(TAG, "update url=" + urlStringBuilder);
				
				_request = new URLRequest("version.validation", urlStringBuilder.toString(), null,
						null, this, retryPolicy);

		        if (_executorOnNetwork.isShutdown())
		            _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
		        // start runs on the executor thread. The shutdown just after still lets this
		        // queued task finish but rejects later tasks, which is why the next update
		        // rebuilds the executor first.
		        _executorOnNetwork.execute(new Runnable() {
		            public void run() {
		            	_request.start();
		            }
		        });
		        _executorOnNetwork.shutdown();
			}
		} else {
			_responseDelegate.handleResponse(this);
		}

	}
	
	@Override
	public URLRequest getRequest() {
		return _request;
	}
	
	/**
	 * Any status other than 403 counts as valid, including whatever status is present after a
	 * skipped or failed request.
	 */
	public boolean isValid()
	{
		Log.d(TAG, "isValid statusCode=" + getStatusCode());
		
		boolean valid = true;
		if (getStatusCode() == 403)
			valid = false;
		
		return valid;
	}
}
