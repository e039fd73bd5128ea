/*
 * Entitles the phone, or disentitles one streaming device, through an authenticated portal
 * request. deviceSetEntitle chooses the request name and the preference holding the base URL from
 * the _entitle flag. It skips the call when a request with that name is running or the base URL is
 * missing. It then builds the URL, converts it to ASCII form, adds authentication, and starts the
 * request on a single-thread executor. Results go through the URLRequestDelegate superclass to the
 * delegate given to the constructor.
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

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;

public class StreamDeviceSetEntitleCommand extends URLRequestDelegate {
   private static final String TAG = StreamDeviceSetEntitleCommand.class.getSimpleName();
   private ScheduledExecutorService _executorOnNetwork;
   private URLRequest _request;
   private boolean _entitle;
   private StreamingDevice _device;

   public StreamDeviceSetEntitleCommand(boolean entitle, StreamingDevice device, IURLResponseDelegate delegate) {
      super(delegate);
      _entitle = entitle;
      _device = device;
      _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
   }

   public void deviceSetEntitle() {
      // Entitle mode needs no device; disentitle with a null device stops here, which keeps the
      // _device.getUUID() calls below from running on null.
      if (!_entitle && _device == null) {
         return;
      }

      // Entitle uses one fixed name, so only one entitle request runs at a time; disentitle names
      // carry the UUID, so they are limited per device.
      String requestName = _entitle ? "device_entitle" : String.format("device_disentitle : %s", _device.getUUID());
      String baseUrl = null;
      if (_entitle) {
         baseUrl = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_phone_entitle", null);
      } else {
         baseUrl = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_phone_disentitle", null);
      }

      // skip if a request with this name is already running
      if (URLRequest.requestForName(requestName) == null && baseUrl != null) {
         String fullURL;
         if (_entitle) {
            fullURL = String.format("%s/1", baseUrl);
         } else {
            // Disentitle with base B and UUID U gives "B/1?h_mid=U"; entitle gives just "B/1".
            fullURL = String.format("%s/1?h_mid=%s", baseUrl, _device.getUUID());
         }
         try {
            // toASCIIString percent-encodes any non-ASCII characters; if the string fails to
            // parse, the unconverted URL is used as is.
            fullURL = new URI(fullURL).toASCIIString();
         } catch (URISyntaxException e) {
            e.printStackTrace();
         }

         Log.d(TAG, "deviceSetEntitle fullURL=" + fullURL);
         URLRetryPolicy retryPolicy = new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
         _request = new URLRequest(requestName, fullURL, null, null, this,
               retryPolicy);

         // Authentication must be attached before start so it is part of the request that is sent.
         MoxiAccount.activeAccount().addAuthentication(_request.getRequest(), false);

         // The previous call shut the executor down, so it is recreated before submitting.
         if (_executorOnNetwork.isShutdown()) {
            _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
         }

         _executorOnNetwork.execute(new Runnable() {
            public void run() {
               _request.start();
            }
         });
         // The submitted task still runs; the thread ends once it finishes.
         _executorOnNetwork.shutdown();
      }
   }

   /**
    * Passes the response straight to URLRequestDelegate, so behaviour is the same as the inherited
    * handling.
    */
   @Override
   public void handleResponse(HttpResponse response) {
      super.handleResponse(response);
   }
}
