/*
 * Checks whether a device supports MWS by fetching a URL and reading its JSON reply, then reports
 * the outcome to a registered listener. The URL comes from the "testmwsurl" preference template
 * with the device IP filled in. sendTest resolves the IP, reads the whole response and passes it
 * to handleResponse; any network or URL failure goes to handleError instead. Both paths call the
 * listener without a null check, so setBlockChangeListener must be called before sendTest. Both
 * report the _ip field rather than the resolved IP.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TestMWSCommand implements ITestMWSCommand
{
	private IMoxi _moxi;
	private String _ip;
	private static String TAG = "TestMWSCommand";
	private OnBlockChangeListener _block;
	
	private String getBase() {
		return MoxiSharedPreferences.getInstance().getString("testmwsurl", null);
	}
	
	@Override
	public boolean sendTest() {
		
		String ip = null;
		boolean result = false;
		HttpURLConnection urlConnection = null;
		
		try 
		{
			// An IP given through setIP takes precedence over the device's own address; if neither
			// exists, no request is made, the listener is not called and false is returned.
			ip = _ip != null ? _ip : (_moxi != null ? _moxi.getIpAddress() : null);
			if (ip != null)
			{
				URL url = new URL(String.format(getBase(), ip));
				
				urlConnection = (HttpURLConnection)url.openConnection();
				
				// Both limits are 5000 ms; exceeding either raises SocketTimeoutException, which
				// is reported as no MWS support.
				urlConnection.setReadTimeout(5000);
				urlConnection.setConnectTimeout(5000);
				
				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					
				StringBuffer buffer = new StringBuffer();
					
				String line;
					
				// Lines are joined without separators, which leaves JSON content intact.
				while ((line = br.readLine()) != null)
			    {
			        buffer.append(line);
			    }
					
			    br.close();
			    
			    Log.i(TAG, "Send MWS test : " + ip);
					
			    result = handleResponse(buffer.toString());
			}
		} 
		catch (SocketTimeoutException t) 
		{
			handleError();
		} 
		catch (MalformedURLException e) 
		{
			handleError();
		} 
		catch (IOException e) 
		{
			handleError();
		}
		finally 
		{
			// Runs on success and on every caught failure, so the connection is released either
			// way.
			if (urlConnection != null) { urlConnection.disconnect(); }
		}
		
		return result;
	}

	private boolean handleResponse(String data) {
		
		boolean result = false;
		String version = null;
		String implementation = null;
		String title = null;
		String uri = null;
		
		try {
			
			// The reply must be an object whose "entity" member holds the four string fields read
			// below.
			JSONObject json = new JSONObject(data).getJSONObject("entity");
			
			version = json.getString("mws_version");
			implementation = json.getString("mws_implementation");
			title = json.getString("mws_title");
			uri = json.getString("mws_uri");
			
			// Reached only when all four fields are present, so sendTest returns true only for a
			// complete reply.
			result = true;
			
			
		} catch (JSONException e) {
		}
		
		Log.i(TAG, "Received MWS test data : " + _ip);
        Log.i(TAG, data);
        
        // getString throws at the first missing key, so the fields fill in order. For example, an
        // entity holding only mws_version sets version, tells the listener the device supports
        // MWS, yet returns false.
        if (implementation != null || title != null || version != null || uri != null) {
			_block.onBlockChange(_ip, true);
			Log.i(TAG, _ip + " supports MWS");
		}
		else {
            _block.onBlockChange(_ip, false);
			Log.i(TAG, _ip + " does not support MWS");
		}
		
		return result;
	}
	
	/**
	 * Any caught exception from sendTest lands here and reports the device as unable to take MWS.
	 */
	private void handleError() {
		_block.onBlockChange(_ip, false);
		Log.i(TAG, _ip + " does not support MWS");
	}
	
	@Override
	public void setIP(String ip) {
		this._ip = ip;
	}
	
	@Override
	public void setBlockChangeListener(OnBlockChangeListener listener) {
		_block = listener;
	}
	
	public interface OnBlockChangeListener {
        public void onBlockChange(String ip, boolean canSendMws);
    }
	
}
