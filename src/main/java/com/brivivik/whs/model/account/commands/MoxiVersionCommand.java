/*
 * Queries a device over HTTP for its software version and reports the result to one listener.
 * sendInfoQuery picks an address (the one given to setIP, else the IMoxi's address when one is
 * held) and fills it into a URL template read from shared preferences. It reads the whole body and
 * passes it to handleResponse, which pulls entity.sw_version out of the JSON. The listener
 * receives the version, or an empty string when parsing or the network fails.
 * setBlockChangeListener must be called before sendInfoQuery, because both the response path and
 * the error path call the listener without a null check.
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

public class MoxiVersionCommand implements IMoxiVersionCommand {

   private final static String TAG = MoxiVersionCommand.class.getSimpleName();

   public interface OnBlockChangeListener {
      void onBlockChange(String string);
   }

   private String _ip;
   private IMoxi _moxi;

   private OnBlockChangeListener _block;

   /**
    * The preference is used with String.format, so it should hold a %s for the address; the empty
    * default makes new URL throw MalformedURLException, which goes to handleError.
    */
   private String getBase() {
      return MoxiSharedPreferences.getInstance().getString("MoxiVersionURL", "");
   }


   @Override
   public boolean sendInfoQuery() {
      // Stays false unless the body was read and parsed, so every caught exception returns false.
      boolean returnBool = false;
      HttpURLConnection urlConnection = null;
      try {
         String ip = _ip;
         if (ip == null && _moxi != null) {
            ip = _moxi.getIpAddress();
         }
         // With no address the method returns false without calling the listener or opening a
         // connection.
         if (ip == null) {
            return false;
         }

         String url = getBase();
         URL mediaUrl = new URL(String.format(url, ip));
         
         urlConnection = (HttpURLConnection) mediaUrl.openConnection();
         // Both limits are 5000 ms; running past either is caught as SocketTimeoutException and
         // reported as an empty version.
         urlConnection.setReadTimeout(5000);
         urlConnection.setConnectTimeout(5000);
         BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
         StringBuffer buffer = new StringBuffer();
         String line = null;
         while ((line = br.readLine()) != null) {
            buffer.append(line);
         }
         br.close();

         String response = buffer.toString();
         returnBool = handleResponse(response);

      } catch (SocketTimeoutException ex2) {
         handleError();
      } catch (MalformedURLException ex) {
         handleError();
      } catch (IOException ex) {
         handleError();
      }
      finally {
         // Runs on every path, including early return and exceptions, so the connection is always
         // released.
         if (urlConnection != null) {
            urlConnection.disconnect();
         }
      }
      return returnBool;
   }

   private boolean handleResponse(String response) {
      String swVersion = "";
      // Becomes false when "entity" or "sw_version" is missing, yet the listener below is still
      // called, then with "".
      boolean returnBool = true;
      try {
         JSONObject json = new JSONObject(response);
         JSONObject aJsonObject = json.getJSONObject("entity");
         swVersion = aJsonObject.getString("sw_version");
      } catch (JSONException e) {
         returnBool = false;
      }

      // _ip is logged, and it stays null when the address came from the IMoxi.
      Log.i(TAG, "Received _ip : " + _ip + " swVersion : " + swVersion);
      Log.i(TAG, response);

      _block.onBlockChange(swVersion);

      return returnBool;
   }

   private void handleError() {
      _block.onBlockChange("");
      Log.w(TAG, _ip + " did not returned sw_version");
   }

   @Override
   public void setIP(String ip) {
      _ip = ip;
   }

   @Override
   public void setBlockChangeListener(OnBlockChangeListener block) {
      _block = block;
   }

}
