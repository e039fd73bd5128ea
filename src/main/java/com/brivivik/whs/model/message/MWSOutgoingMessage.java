package com.brivivik.whs.model.message;

import android.util.Log;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.URLRequestsExtensions;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLDataDelegate;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONTokener;

/**
 * Posts a body to a url. The message is its own response delegate, and handleResponse always
 * removes it from the queue.
 */
public class MWSOutgoingMessage extends OutgoingMessage implements IMWSOutgoingMessage, IURLResponseDelegate {
	private static final String TAG = "MWSOutgoingMessage";
	private String _url;
	private String _bodyType;
	private MWSResponseDelegate _mwsDelegate;
	private String _group;
	
	public String getGroup() {
		return _group;
	}
	
	public MWSOutgoingMessage(String name, IMessageManager queue, String group, String url,  String body, 
			String bodyType, String userDescription, MWSResponseDelegate delegate, 
			IURLRetryPolicy retries) {
		super(name, queue, body, null, userDescription, retries);
		
		// Registering this object routes every reply into handleResponse.
		setDelegate(this);
		
		_group = group;
		_url = url;
		_bodyType = bodyType;
		_mwsDelegate = delegate;
	}
	
	public void send() {
		
		// Without a queue there is no receiver account to authenticate with, so send does nothing.
		if (null != getQueue()) {
			
			HttpUriRequest httpRequest = URLRequestsExtensions.postDataTypeToURL(this.getBody(), this.getBodyType(), this.getUrl());
			this.getQueue().getReceiver().getAccount().addAuthentication(httpRequest, true);
			
			this.setRequest(new URLRequest(String.format("%s : %s", this.getName(), this.getTransactionID()), httpRequest, "remotecc_message_complete", 
							null, new URLDataDelegate(this, null),
							_retries));						
			this.getRequest().setDescription(getUserDescription());
			// Conflicts are retried up to 20 times with a linear fallback.
			this.getRequest().setConflictRetryPolicy(URLRetryPolicy.policyWithMaximumRetries(20, 0, 10, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear));
			this.setSent(true);
			
			// We don't want to allow this message to be cancelable anymore
			this.setCancelable(false);
			
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// read once, since a cancel may clear the request in between
					IURLRequest request = getRequest();
					if (null != request) {
						request.start();
					}
				}
			};
			
			// The request starts on the shared executor, so send returns before any network work
			// begins.
			s_threadExecutor.execute(r);
		}
	}
	
	public void handleResponse(IURLRequestDelegate delegate) {		
		boolean canProcess = true;
		IMoxiError error = null;
		// A reply that will be retried skips all error handling, but the message is still removed
		// from the queue below.
		if (delegate.getRequest().willRetry() == false) {
			// A cancelled queue or request is reported as error 7008 instead of the request's own
			// error.
			if (this.getQueue().isCancelled() || delegate.getRequest().getStatus() == IURLRequest.URLRequestStatus.URLRequestStatusCancelled)  {
				// Error is really believed that we're shutting down or something at this point
				error = new MoxiError(MoxiError.ERROR_REQUEST_CANCELLED, "", new Object[0]);
			
			} else {
				error = delegate.getError();
			}
			
			// A 200 status that still carries an error has its body decoded as UTF-8 and offered
			// to the delegate. canProcess ends false if decoding fails or the delegate accepts the
			// body.
			if (error != null && delegate.getRequest().getStatusCode() == 200) {
				URLDataDelegate dataDelegate = (URLDataDelegate)delegate;
				byte [] responseBuffer = dataDelegate.getBuffer();
				String responseString = null;
				JSONTokener tokener = null;
				
				try {
					responseString = new String(responseBuffer, "UTF-8");
					tokener = new JSONTokener(responseString);
				} catch (UnsupportedEncodingException e) {
					canProcess = false;
				}
				
				if (LogManager.isDebug()) {
					Log.d(TAG, "watch response =\n" + responseString);
				}
				if (canProcess) { 
					if (null != _mwsDelegate) { // Attempt to parse							
						if (_mwsDelegate.processResponseToMessage(tokener, this) == true) {
							canProcess = false;
						}
					}
				}								
			}
			if (error != null) {
				// If we actually process the error manually, done.						
				// If the delegate failed / didn't process, we need to pass it back to the error handler
				boolean delegateShowError = true;
				if (null != _mwsDelegate) {
					
					delegateShowError = !_mwsDelegate.processErrorForMessage(error, this);
					
				}
				// An alert appears only when no delegate handled the error and the message does
				// not ignore errors.
				if (delegateShowError == false) {
					
				} else {
					if (this.isIgnoreErrors() == true) {
						
					} else {
						// When canProcess is false, the parsing alert is shown with the error
						// code; otherwise the request's own error display is used.
						if (canProcess == false) {
							// if canProcess == false that means it was a failure on our parsing end lookup the error code to find the correct message here	
							MoxiSharedPreferences.displayAlert("alert.portal.parsing.error", null, String.valueOf(error.getErrorCode()));
						} else {
							// Otherwise delegate.error specifies what the issue is for them, so just use the default handler
							delegate.displayError();
						}
					}
				}
				
			}
		}
		
		this.getQueue().removeMessage(this);
		return;
	}

	public String getUrl() {
		return _url;
	}

	public String getBodyType() {
		return _bodyType;
	}

	public void setBodyType(String bodyType) {
		this._bodyType = bodyType;
	}
	
}
