package com.brivivik.whs.model.account.commands;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;

/**
 * The request is either set directly or rebuilt from key on every getRequest call.
 */
public class LocalCommand implements ILocalCommand {
	
	/*
	 * Request for the actual local command.
	 * If the key is set, getRequest builds it from a format string
	 * looked up in MoxiSharedPreferences at runtime.
	 */
    private String _request;
    
    // key used to look up the request format in MoxiSharedPreferences at runtime
    private String key;
    
    /*
     * Set on commands where post data is needed
     */
    private String _postData;
	
    private boolean _showSuccess;
    
    public String getRequest(IMoxi moxi){
    	if(key != null){
    		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        	// The key doubles as the default format. The Moxi IP fills the first %s and the format
        	// string itself the second. When key is set, this overwrites any value from
        	// setRequest.
        	String format = prefs.getString(key, key);
        	this._request = String.format(format, moxi.getIpAddress(), format);
    	}
    	return _request;
    }
    
    public void setRequest(String request){
    	this._request = request;
    }
    
    public String getPostData() {
        return this._postData;
    }

    public void setPostData(String postData) {
        this._postData = postData;
    }
    
	@Override
	public boolean showSuccess() {
		return this._showSuccess;
	}

	@Override
	public void setShowSuccess(boolean showSuccess) {
		this._showSuccess = showSuccess;		
	}
}
