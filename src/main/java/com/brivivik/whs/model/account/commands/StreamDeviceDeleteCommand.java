/*
 * Asks the portal to remove one streaming device, identified by its UUID, with an authenticated
 * request. deviceDelete takes the base URL from preferences and skips the call when a request with
 * the same name is already registered. It then attaches the active account's authentication and
 * starts the request on a single-thread executor. Responses are handled by the URLRequestDelegate
 * superclass, which is built with the caller's IURLResponseDelegate.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.settings.StreamingDevice;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRequestDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class StreamDeviceDeleteCommand extends URLRequestDelegate {
   private static final String TAG = StreamDeviceDeleteCommand.class.getSimpleName();

   private ScheduledExecutorService _executorOnNetwork;
   private URLRequest _request;

   private StreamingDevice _device;

   public StreamDeviceDeleteCommand(StreamingDevice device, IURLResponseDelegate delegate) {
      super(delegate);
      _device = device;
      // Created here for the first call; because deviceDelete shuts the executor down after each
      // submit, later calls replace it.
      _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
   }

   public void deviceDelete() {
      if (_device == null) {
         return;
      }

      // The name includes the UUID, so duplicate detection is per device: two deletes for
      // different devices can run together.
      final String requestName = String.format("device_delete : %s", _device.getUUID());

      // skip if a request with this name is already running
      if (URLRequest.requestForName(requestName) == null) {
         String baseUrl = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_phone_removedevice", null);
         if (baseUrl != null) {
            // With base B and UUID U the URL is "B/1?h_mid=U"; the UUID is inserted without URL
            // encoding.
            String urlString = String.format("%s/1?h_mid=%s", baseUrl, _device.getUUID());
            URLRetryPolicy retryPolicy = new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
            Log.d(TAG, "update url=" + baseUrl);
            _request = new URLRequest(requestName, urlString, null, null, this, retryPolicy);

            // Authentication is added to the underlying request before it is started, so the
            // credentials go out with the first attempt.
            MoxiAccount.activeAccount().addAuthentication(_request.getRequest(), false);

            // A shutdown executor rejects new tasks, so a second deviceDelete on the same command
            // needs a new one.
            if (_executorOnNetwork.isShutdown()) {
               _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
            }
            _executorOnNetwork.execute(new Runnable() {
               public void run() {
                  _request.start();
               }
            });
            _executorOnNetwork.shutdown();
         }
      }
   }
}
