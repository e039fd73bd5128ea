/*
 * Fetches the provider list for a portal environment and reports the outcome as app notifications:
 * "provider_info_response_success" with the body in an extra, or "provider_info_response_error".
 * The environment name comes from the constructor argument, or from preferences in the order
 * account environment, then default environment. getProviders looks up the provider URL, builds a
 * URLRequest, and starts it once on its own thread. The request is given a
 * ProviderServiceRequestDelegate that wraps this command as its IURLResponseDelegate, and
 * handleResponse here turns the finished request into a notification. Every failure path sends the
 * same error notification, so receivers cannot tell the causes apart.
 */
package com.brivivik.whs.model.account.commands;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRequestDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ProviderServiceCommand implements IURLResponseDelegate {

   private final static String TAG = ProviderServiceCommand.class.getSimpleName();
   private URLRequest _request;
   private String _env;

   /**
    * _env can remain null when neither preference is set; getProviders then depends on
    * environmentForName returning null to send the error notification.
    */
   public ProviderServiceCommand() {
      _env = MoxiSharedPreferences.getInstance().getString("account_environment", null);
      if (_env == null) {
         _env = MoxiSharedPreferences.getInstance().getString("default_environment", null);
      }
   }

   public ProviderServiceCommand(String environment) {
      _env = environment;
   }

   public void getProviders() {
      // portal url from environment
      String urlString = PortalEnvironment.environmentForName(_env) != null ? PortalEnvironment.environmentForName(_env).getProviderURL() : null;
      // environmentForName is called twice on the line above; an unknown environment or a missing
      // provider URL both end in the error notification below.
      if (urlString != null) {
         // Adds the path segment "/1" to the environment's provider URL.
         urlString += "/1";
         URLRetryPolicy retryPolicy = new URLRetryPolicy(0, 90, 0,
               IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
         // The request is stored in _request before the thread starts, because the Runnable reads
         // the field rather than a local.
         _request = new URLRequest("branding.providerservice", urlString, null, null,
               new ProviderServiceRequestDelegate(this), retryPolicy);

         // A fresh executor is made per call; shutdown right after execute still lets the
         // submitted start() run, and the thread ends when it finishes.
         ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
         service.execute(new Runnable() {
            public void run() {
               _request.start();
            }
         });
         service.shutdown();
      } else {
         // send error notification
         BaseApplication.sendNotification(new Intent("provider_info_response_error"));
      }
   }

   /**
    * Returns the request from the last getProviders call, or null if none was created, for example
    * when the URL was missing.
    */
   public URLRequest getRequest() {
      return _request;
   }

   @Override
   public void handleResponse(IURLRequestDelegate request) {
      // A request that has no HTTP response is treated as a failure and only sends the error
      // notification.
      if (request.getHttpResponse() != null) {
         // handle response
         StringBuilder total = new StringBuilder();
         try {
            // Only status 200 counts as success; the body is read as UTF-8 and its lines are
            // joined with the line breaks dropped.
            if (request.getHttpResponse().getStatusLine().getStatusCode() == 200) {
               BufferedReader r = new BufferedReader(new InputStreamReader(request.getHttpResponse().getEntity()
                     .getContent(), "UTF-8"));
               String line;
               while ((line = r.readLine()) != null) {
                  total.append(line);
               }

               String result = total.toString();
               // send notification
               Intent intent = new Intent("provider_info_response_success");
               // Receivers of the success notification read the joined body under this extra key.
               intent.putExtra("provider_service_command_result", result);
               BaseApplication.sendNotification(intent);
            } else {
               Log.e(TAG, "Failed to download file");
               // send error notification
               BaseApplication.sendNotification(new Intent("provider_info_response_error"));
            }
         } catch (Exception e) {
            // When reading the body throws, the exception is printed and an error notification
            // is sent.
            e.printStackTrace();
            BaseApplication.sendNotification(new Intent("provider_info_response_error"));
         }

      } else {
         // send error notification
         BaseApplication.sendNotification(new Intent("provider_info_response_error"));
      }
   }

   public class ProviderServiceRequestDelegate extends URLRequestDelegate {
      public ProviderServiceRequestDelegate(IURLResponseDelegate delegate) {
         super(delegate);
      }
   }
}
