/*
 * Sets a streaming device's nickname on the portal with an authenticated request.
 * deviceSetNickname needs both a nickname and a device, and skips when an identically named
 * request is running or the base URL preference is missing. It URL-encodes the nickname, builds
 * the query URL with the device UUID, adds the active account's authentication, and starts the
 * request on a single-thread executor. Results reach the constructor's delegate through the
 * URLRequestDelegate superclass.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class StreamDeviceSetNicknameCommand extends URLRequestDelegate {
   private static final String TAG = StreamDeviceSetNicknameCommand.class.getSimpleName();
   private ScheduledExecutorService _executorOnNetwork;
   private URLRequest _request;

   private String _nickname;
   private StreamingDevice _device;

   public StreamDeviceSetNicknameCommand(String nickname, StreamingDevice device, IURLResponseDelegate delegate) {
      super(delegate);
      _nickname = nickname;
      _device = device;
      _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();
   }

   public void deviceSetNickname() {
      // Either value missing ends the call with no request and no callback.
      if (_nickname == null || _device == null) {
         return;
      }

      // The name uses the raw nickname and the device. A request with the same nickname is
      // skipped while one is registered for the same device.
      String requestName = String.format("device_set_nickname : %s : %s", _nickname, _device.getUUID());

      // skip if a request with this name is already running
      if (URLRequest.requestForName(requestName) == null) {
         String baseUrl = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_phone_setnickname", null);
         if (baseUrl != null) {
            try {
               // The encoded value overwrites _nickname, so a second call on the same command
               // encodes it again: "My TV" first becomes "My+TV" and then "My%2BTV", which also
               // changes the request name. If encoding throws, the raw nickname is used.
               _nickname = URLEncoder.encode(_nickname, "UTF-8");
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }
            // With base B, encoded nickname N and UUID U the URL is "B/1?nickname=N&h_mid=U".
            String fullURL = String.format("%s/1?nickname=%s&h_mid=%s", baseUrl, _nickname, _device.getUUID());

            URLRetryPolicy retryPolicy = new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
            Log.d(TAG, "update url=" + baseUrl);
            _request = new URLRequest(requestName, fullURL, null, null, this,
                  retryPolicy);

            // Authentication is attached before start so it goes out with the request.
            MoxiAccount.activeAccount().addAuthentication(_request.getRequest(), false);

            // Each call shuts the executor down after submitting, so a repeat call needs a new
            // one.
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
