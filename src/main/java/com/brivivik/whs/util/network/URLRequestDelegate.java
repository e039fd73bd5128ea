/*
 * Records the outcome of one URL request and passes it to a response delegate. handleResponse
 * stores the HTTP response and, for codes of 400 and up, builds an error through setErrorStatus.
 * handleError maps a transport error code into the same status field. Both paths end in
 * downloadComplete, which notifies the delegate at most once per attempt. The request is held
 * weakly and must be set before handleResponse or the instance displayError run, since both read
 * it. resetForRetry clears the error and the completion flag so a retried attempt can report
 * again.
 */
package com.brivivik.whs.util.network;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.logging.LogManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

public abstract class URLRequestDelegate implements IURLRequestDelegate
{
   private static final String TAG = URLRequestDelegate.class.getSimpleName();

   /**
    * Null until handleResponse runs; setErrorStatus reads its reason phrase and getResponseHeaders
    * returns its headers.
    */
   protected HttpResponse _response;

   /**
    * Set to true by setErrorStatus for 400, 401, 403 and 490 to 499, or through setFatal;
    * resetForRetry does not clear it.
    */
   protected boolean _fatal;
   /**
    * Guards downloadComplete so the response delegate is notified only once until resetForRetry
    * clears it.
    */
   protected boolean _complete;
   /**
    * Holds either the HTTP status from handleResponse or a value mapped from an error code in
    * handleError; displayError switches on it.
    */
   protected int _statusCode;
   /**
    * Only the first error is kept; handleError ignores later ones while this is non-null.
    */
   protected IMoxiError _error;

   protected IURLResponseDelegate _responseDelegate;
   /**
    * Returns null from getRequest if never set or once the request object has been collected.
    */
   protected WeakReference<IURLRequest> _request;
   protected List<NameValuePair> _parameters;

   /**
    * Instantiates a new uRL request delegate.
    * 
    * @param responseDelegate the response delegate
    */
   public URLRequestDelegate(IURLResponseDelegate responseDelegate)
   {
      _responseDelegate = responseDelegate;
   }

   /**
    * Instantiates a new uRL request delegate.
    * 
    * @param responseDelegate the response delegate
    * @param parameters the request parameters
    */
   public URLRequestDelegate(IURLResponseDelegate responseDelegate, List<NameValuePair> parameters)
   {
      this(responseDelegate);

      // The list is copied, so later changes to the caller's list do not affect this delegate; a
      // null list throws NullPointerException here.
      _parameters = new ArrayList<NameValuePair>(parameters);
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#resetForRetry()
    */
   public void resetForRetry()
   {
      // _fatal and _statusCode keep their previous values across a retry.
      _error = null;
      _complete = false;
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#handleResponse(org.apache.http.HttpResponse)
    */
   public void handleResponse(HttpResponse response)
   {
      // Log it
      Log.i(TAG, "Handling response: " + response.getStatusLine().getStatusCode() + " : " + this.getRequest().getName());

      // Store response
      this._response = response;

      // Set our status code so all handlers don't call it
      this._statusCode = response.getStatusLine().getStatusCode();

      // Test for error status from server and set our error.
      if (_statusCode >= 400)
         setErrorStatus();

      // Download is complete, notify our delegate
      downloadComplete();
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#handleError(com.brivivik.whs.app.IMoxiError)
    */
   public void handleError(IMoxiError error)
   {
      if (error != null)
         Log.w(TAG, "Handling error: " + error.getErrorCode());

      // A second error, or a null one, still reaches downloadComplete, which does nothing if this
      // attempt already completed.
      if (_error == null && error != null)
      {
         // Set our error
         _error = error;
         // 7007 and 7008 are kept as the status, -1 becomes 7014, and anything else becomes 0,
         // which displayError handles like 7007 with the network alerts.
         switch (error.getErrorCode())
         {
            case 7007:
            case 7008:
               _statusCode = _error.getErrorCode();
               break;

            case -1:
               _statusCode = 7014;
               break;

            default:
               _statusCode = 0;
               break;
         }
      }

      // Download is complete, notify our delegate
      downloadComplete();
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#setErrorStatus()
    */
   public void setErrorStatus()
   {
      String message;
      String errorString = "Unknown";

      // Before handleResponse has stored a response, the message falls back to "Unknown".
      if (_response != null)
         errorString = _response.getStatusLine().getReasonPhrase();

      // For status 404 with reason phrase "Not Found" this gives "(Code:404) Not Found", which
      // becomes both the error's message and the log line.
      message = String.format(Locale.getDefault(), "(Code:%d) %s", _statusCode, errorString);
      _error = new MoxiError(_statusCode, message);

      switch (_statusCode)
      {
         // 400, 401, 403 and 490-499 are fatal
         case 400:
         case 401:
         case 403:

            _fatal = true;
            break;

         default:

            // For example 495 is fatal, while 404 and 500 leave the flag unchanged.
            if (_statusCode >= 490 && _statusCode < 500)
               _fatal = true;

            break;
      }

      Log.e(TAG, message);

      if (LogManager.isDebug())
      {
         Log.d(TAG, "         " + this._request.get().getName() + " : " + this._request.get().getDescription());
      }
   }

   /**
    * Static so a caller holding only a status code and error can show the matching alert; it
    * returns true on every path.
    */
   public static boolean displayError(int statusCode, IMoxiError error, String name)
   {
      // -999 is logged in place of an error code when no error object was given.
      Log.e(TAG, String.format("%s delegate error - status code: %d, error: %d", name, statusCode, error != null ? error.getErrorCode() : -999));

      switch (statusCode)
      {
         case 409:
            MoxiSharedPreferences.displayAlert("alert_portal_conflict_error", null, String.valueOf(statusCode));
            break;

         // 401 and 490 post an authorization-failed notification rather than an alert.
         case 400:
            MoxiSharedPreferences.displayAlert("alert_portal_request_error", null, String.valueOf(statusCode));
            break;

         case 500:
            MoxiSharedPreferences.displayAlert("alert_portal_server_error", null, String.valueOf(statusCode));
            break;

         case 401:
         case 490:
            BaseApplication.sendNotification(new Intent("kAuthorizationFailedNotification"));
            break;

         case 0:
         case 7007:

            // Status 0 and 7007 choose between a no-network alert and a no-response alert by
            // asking the discovery manager whether the network is connected.
            if (!UpnpDiscoveryManager.getSharedSingleton().isNetworkConnected())
               MoxiSharedPreferences.displayAlert("alert_network_not_available_error", null);
            else
               MoxiSharedPreferences.displayAlert("alert_portal_no_response_error", null);

            break;

         case 7008:

            // No alert is shown for this code
            break;

         case 7016:

            MoxiSharedPreferences.displayAlert("app_invalid_version", null);
            break;

         default:

            MoxiSharedPreferences.displayAlert("alert_portal_response_error", null, String.valueOf(statusCode));
            break;
      }

      return true;
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#displayError()
    */
   public boolean displayError()
   {
      IURLRequest request = this.getRequest();
      // No alert is shown while the request will retry, so the user sees only the final attempt's
      // error.
      if (request == null)
         throw new RuntimeException("Request not set for display error");
      else if (request.willRetry())
         return false;

      // Passes the request's name so the log line identifies which request failed.
      return displayError(_statusCode, _error, request.getName());
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#downloadComplete()
    */
   public void downloadComplete()
   {
      // Setting the flag before calling the delegate means a handler that calls back into this
      // object cannot trigger a second notification.
      if (!_complete)
      {
         this._complete = true;
         this._responseDelegate.handleResponse(this);
      }
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#getError()
    */
   public IMoxiError getError()
   {
      return _error;
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#getResponseDelegate()
    */
   public IURLResponseDelegate getResponseDelegate()
   {
      return _responseDelegate;
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#isComplete()
    */
   public boolean isComplete()
   {
      return _complete;
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#getParameters()
    */
   public List<NameValuePair> getParameters()
   {
      return this._parameters;
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#getStatusCode()
    */
   public int getStatusCode()
   {
      return this._statusCode;
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#setRequest(com.brivivik.whs.util.network.IURLRequest)
    */
   public void setRequest(IURLRequest request)
   {
      // Held weakly so this delegate does not keep the request alive.
      _request = new WeakReference<IURLRequest>(request);
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#getRequest()
    */
   public IURLRequest getRequest()
   {
      if (_request != null)
         return _request.get();

      return null;
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#setFatal(boolean)
    */
   public void setFatal(boolean fatal)
   {
      _fatal = fatal;
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#isFatal()
    */
   public boolean isFatal()
   {
      return _fatal;
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#getResponseHeaders()
    */
   public Header[] getResponseHeaders()
   {
      // Returns null when only handleError ran, because no HTTP response was stored.
      if (this._response != null)
         return this._response.getAllHeaders();

      return null;
   }

   /* (non-Javadoc)
    * @see com.brivivik.whs.util.network.IURLRequestDelegate#getHttpResponse()
    */
   public HttpResponse getHttpResponse()
   {
      return this._response;
   }

}
