/*
 * Carries an error code, a message that is either a literal format string or a string resource id,
 * and an ordered list of format arguments. Setting one form of the description clears the other,
 * and a resource id of 0 means none. getErrorString resolves the message through a Context, turns
 * each parameter into text and passes them to String.format. getErrorParam looks up keyed
 * Map.Entry parameters by key.
 */
package com.brivivik.whs.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class is used to pass error information used to tell a user what happened 
 * in a Moxi related transaction.  
 * 
 */

public class MoxiError implements IMoxiError {

	// error codes
	public  static final int ERROR_FILE_ACCESS         = 7000;
	public  static final int ERROR_FILE_DECRYPTION     = 7001;
	public  static final int ERROR_NO_NETWORK          = 7002;
	public  static final int ERROR_NO_ENCRYPTION_KEYS  = 7003;
	public  static final int ERROR_FAILED_DECOMPRESSION= 7004;
	public  static final int ERROR_ACCOUNT_PARSING_FAILURE   = 7005;
	public  static final int ERROR_ACCOUNT_INVALID     = 7006;
	public  static final int ERROR_REQUEST_TIMEOUT     = 7007;
	public  static final int ERROR_REQUEST_CANCELLED   = 7008;
	public  static final int ERROR_BLOB_LOADING_CANCELLED = 7009;
	public  static final int ERROR_BLOB_PARSING_FAILURE   = 7010;
	public  static final int ERROR_DVR_DELETE_INVALID = 7011;
	public  static final int ERROR_DVR_DELETE_BEING_WATCHED = 7012;
	public  static final int ERROR_DVR_DELETE_NOT_FOUND = 7013;
	public  static final int ERROR_NETWORK_LOST = 7014;
	public  static final int ERROR_SSL_HANDSHAKE = 7015;
	public  static final int ERROR_CERTIFICATE_EXPIRED = 7016;
	public  static final int ERROR_ROOTED_DEVICE = 7017;

	// error keys
	public static final String kUserInfoProgram = "user_program_title";
	
	
	private int _errorCode;
	private String _errorDescription;
	private int _errorDescriptionResId;
	private List<Object> _params;

	public MoxiError(int errorCode, int descriptionId, Object... params) {
		_errorCode = errorCode;
		_errorDescription = null;
		_errorDescriptionResId = descriptionId;
		
		// An explicit null array becomes an empty, mutable list, so the add methods below always
		// have a list to add to.
		if (params!=null) {
			_params = new ArrayList<Object>(Arrays.asList(params));
		} else {
			_params = new ArrayList<Object>();
		}
	}
	
	public MoxiError(int errorCode, String description, Object... params) {
		_errorCode = errorCode;
		_errorDescription = description;
		_errorDescriptionResId = 0;
		
		if (params!=null) {
			_params = new ArrayList<Object>(Arrays.asList(params));
		} else {
			_params = new ArrayList<Object>();
		}
	}
	
	public void setErrorDescription(int descriptionId) {
		_errorDescription = null;
		_errorDescriptionResId = descriptionId;
	}
	
	public void setErrorDescription(String description) {
		_errorDescription = description;
		_errorDescriptionResId = 0;
	}
	
	public void setErrorCode(int errorCode) {
		_errorCode  = errorCode;
	}
	
	public int getErrorCode() {
		return _errorCode;
	}
	
	public void addErrorParam(String value) {
		_params.add(value);
	}
	
	public void addErrorParamResId(int valueResId) {
		// Stored as an Integer, which getErrorString resolves as a string resource id when
		// formatting.
		_params.add(valueResId);
	}
	
	public List<Object> getErrorParams() {
		return _params;
	}
	
	/**
	 * Only Map.Entry parameters are checked; the first one whose String key equals key returns its
	 * value, and null is returned when none match.
	 */
	public String getErrorParam(String key) {
		for (Object obj : _params) {
			if (obj instanceof Map.Entry) {
				@SuppressWarnings("rawtypes")
				Map.Entry pair = (Map.Entry)obj;
				if (((String)pair.getKey()).contentEquals(key)) {
					return (String) pair.getValue();
				}
			}
		}
		
		return null;
	}
	
	public String getErrorString() {	
		Context ctx = BaseApplication.getAppContext();
		return getErrorString(ctx);
	}
	
	public String getErrorString(Context ctx) {
		String error = _errorDescription;
		
		// A literal description wins over the resource id; with neither set, the method returns
		// null and nothing is formatted.
		if (error == null ) {
			if (_errorDescriptionResId != 0) {
				error = ctx.getString(_errorDescriptionResId);
			}
		}
		
		if (error!=null) {
			List<String>args = new ArrayList<String>();
			// Parameters become format arguments in order: Strings as they are, Integers as
			// resource ids, and entries by their String value. Other types, and entries with
			// non-String values, are skipped, which moves later arguments forward.
			for (Object obj : _params) {
				if (obj instanceof String) {
					args.add((String)obj);
				} else if (obj instanceof Integer) {
					Integer valueResId = (Integer)obj;
					args.add(ctx.getString(valueResId));
				} else if (obj instanceof Map.Entry) {
					Object value = ((Map.Entry<?, ?>)obj).getValue();
					if (value instanceof String) {
						args.add((String)value);
					}
				}
			}
			
			// For example, the description "Cannot delete %s" with the single String parameter
			// "News" gives "Cannot delete News".
			error = String.format(error, args.toArray()); 
		} 
			
		return error;
	}

}
