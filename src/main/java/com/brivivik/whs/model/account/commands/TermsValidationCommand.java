/*
 * Checks whether the terms of service for an MSO have changed, using a conditional GET.
 * sendTestForMso builds the URL with the mso query and sends If-Modified-Since from the stored
 * Last-Modified value. It adds authentication and starts the request on a single-thread executor.
 * handleResponse first lets URLFileDelegate process the response, then sorts the result by status.
 * A 304 means unchanged. A 200 with a new Last-Modified stores that timestamp, flags the terms as
 * pending acceptance and saves the downloaded file to the EULA path. The listener gets (success,
 * updated) through block; eulaFilePath and tempEulaFilePath give the file locations under the
 * account directory.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLFileDelegate;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;

public class TermsValidationCommand extends URLFileDelegate {

   private final static String TAG = TermsValidationCommand.class.getSimpleName();

   /**
    * Read from 200 responses and stored, then sent back as If-Modified-Since on the next check.
    */
   private final static String LAST_MODIFIED_HEADER_KEY = "Last-Modified";

   /**
    * This interface is used to notify the delegate if the terms have been updated.
    * 
    */
   public interface OnBlockChangeListener {

      /**
       * This callback method is called when the terms have been checked. The
       * <code>updated</code> parameter indicates whether or not the terms have changed since
       * they were last stored.
       * 
       * @param result -
       *           whether or not the request was successful
       * @param updated -
       *           whether or not the terms have been updated
       */
      void onBlockChange(boolean result, boolean updated);
   }

   private ScheduledExecutorService _executorOnNetwork;
   private URLRequest _request;
   private OnBlockChangeListener _block;

   public TermsValidationCommand(IURLResponseDelegate delegate) {
      super(delegate);
      _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
   }

   /**
    * Sets block delegate for terms of use checking callback.
    * 
    * @param delegate the delegate
    */
   public void setOnBlockChangeListener(OnBlockChangeListener delegate) {
      _block = delegate;
   }

   /**
    * With no listener set, results are dropped silently.
    */
   private void block(boolean validated, boolean updated) {
      if (_block != null) {
         _block.onBlockChange(validated, updated);
      }
   }

   @Override
   public void handleResponse(HttpResponse response) {
      // The superclass runs first so that getError and getStatusCode reflect this response.
      super.handleResponse(response);

      // handle errors
      if (getError() != null && getStatusCode() != 304) {
         Log.i(TAG, String.format("failed to receive version validation data: %s",
                  getError().getErrorString()));
         block(false, false);
         return;
      }

      Log.i(TAG, String.format("version validation HTTP code: %d", getStatusCode()));

      // no error
      if (getStatusCode() == 304) {
         // Not modified: the check succeeded and the stored terms stay current.
         block(true, false);
      } else if (getStatusCode() == 200 && response.getHeaders(LAST_MODIFIED_HEADER_KEY) != null
            && response.getHeaders(LAST_MODIFIED_HEADER_KEY).length > 0) {
         String lastModified = response.getHeaders(LAST_MODIFIED_HEADER_KEY)[0].getValue();
         String savedLastModified = MoxiSharedPreferences.getInstance().getString(
                  "mso_terms_of_service_last_modified", null);
         // A 200 that carries the same timestamp as the stored one is reported as not updated.
         if (savedLastModified != null && lastModified.equals(savedLastModified)) {
            block(true, false);
         } else {
            // update terms
            MoxiSharedPreferences.getInstance().putString("mso_terms_of_service_last_modified", lastModified);
            MoxiSharedPreferences.getInstance().putBoolean("pending_accept_mso_terms_of_use", true);
            try {
			   // saveBufferAs is given the temporary path first and the final EULA path second.
			   saveBufferAs(new File(tempEulaFilePath()), new File(eulaFilePath()));
			   // Success with updated=true only after the save returns without an exception.
			   block(true, true);
			} catch (IOException e) {
				block(false, false);
			}
         }
      } else {
         // bypass validation
         block(true, false);
      }
   }

   public void sendTestForMso(String mso, String url) {
      // A null url or mso returns without sending a request and without calling the listener.
      if (url == null) {
         return;
      }

      if (mso == null) {
         return;
      }

      // With url U and mso M the request URL is "U/1?mso=M"; mso is not encoded.
      String urlString = String.format("%s/1?mso=%s", url, mso);
      URLRetryPolicy retryPolicy = new URLRetryPolicy(0, 5, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
      _request = new URLRequest("TermsOfService", urlString.toString(), null, null,
               this, retryPolicy);
      // add "If-Modified-Since" header to request if
      // last_modified timestamp is available
      String last_modified = MoxiSharedPreferences.getInstance().getString("mso_terms_of_service_last_modified",
            null);
      if (last_modified != null) {
         _request.getRequest().addHeader("If-Modified-Since", last_modified);
      } else {
         // When no timestamp is stored, a fixed early date is sent, so under standard HTTP rules a
         // server that supports the header returns the full body rather than 304.
         _request.getRequest().addHeader("If-Modified-Since", "Sat, 01 Jan 00 00:00:00 GMT");
      }

      // Authentication is attached before the request starts.
      MoxiAccount.activeAccount().addAuthentication(_request.getRequest(), false);

      // The previous call shut the executor down, so it is rebuilt before submitting.
      if (_executorOnNetwork.isShutdown()) {
         _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
      }
      _executorOnNetwork.execute(new Runnable() {
         @Override
         public void run() {
            _request.start();
         }
      });
      // Shutting down after execute lets the queued start() finish, and then the thread ends.
      _executorOnNetwork.shutdown();

      Log.d(TAG, "sent version validation status request to" + url);
   }
   
   /**
    * Both paths point into MoxiAccount.filepath(); the temporary file is the source passed to
    * saveBufferAs and this is the destination.
    */
   public static String eulaFilePath() {
		   String path = MoxiAccount.filepath();
		   return new File(path, "eulaMso.html").getAbsolutePath();
	   }

   public static String tempEulaFilePath() {
	   String path = MoxiAccount.filepath();
	   return new File(path, "tempEulaMso.html").getAbsolutePath();
   }
}
