/*
 * Sends remote-control keystrokes through an IMoxi account, choosing a command key and an optional
 * post body by whether local MWS is enabled. Single keys go through sendRemoteControlKey, which
 * filters them unless extended keys are enabled. The count overload repeats one key, and the text
 * overload sends each character in turn, repeating digits and following them with enter when
 * isSingleRemoteKey is false.
 */
package com.brivivik.whs.util.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;

public class KeyCommand
{

  private static final String TAG = "KeyCommand";
  IMoxi _moxi;

  public KeyCommand(IMoxi moxi)
  {
    _moxi = moxi;
  }

  public String remoteKey()
  {
    return (_moxi.isLocalMWSEnabled()) ? "RemoteKeyMWS" : "RemoteKeyURL";
  }

  public String remoteKeyPostBody(String key)
  {
    return (_moxi.isLocalMWSEnabled()) ? String.format(
            MoxiSharedPreferences.getInstance().getString("RemoteKeyMWSPostBody", ""), key) : null;
  }

  /**
   * Static and independent of _moxi. With extended keys enabled the text is returned unchanged;
   * otherwise only uppercase A–Z, digits and whitespace survive, so "Ab 1!" becomes "A 1".
   */
  public static String convertRemoteControlKeys(String normal)
  {
    StringBuffer result = new StringBuffer();

    if (MoxiSharedPreferences.getInstance().getBoolean("remotecontrol.extendedkeys", false))
    {
      result.append(normal);
    }
    else
      for (int i = 0; i < normal.length(); ++i)
      {
        char c = normal.charAt(i);

        if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || Character.isWhitespace(c))
          result.append(c);
      }

    return result.toString();
  }

  public boolean sendRemoteControlKey(String key)
  {
    Log.d(TAG, "sendRemoteControlKey " + key);
    // Blank or whitespace-only keys are sent as the named key "space"; a null key throws here.
    if (key.trim().length() == 0)
      key = "space";

    // Without extended keys a one-character key is uppercased and dropped if it is not a letter or
    // digit. A dropped key is reported as success and nothing is sent; multi-character names such
    // as "enter" pass through.
    if (key.length() == 1
            && !MoxiSharedPreferences.getInstance().getBoolean("remotecontrol.extendedkeys", false))
    {
      key = key.toUpperCase();
      char c = key.charAt(0);

      if ((c < 'A' || c > 'Z') && (c < '0' || c > '9'))
        key = null;
    }

    return (key != null) ? _moxi.sendLocalCommand(remoteKey(), key, remoteKeyPostBody(key), false)
            : true;
  }

  public boolean sendRemoteControlKeys(String key, int nTimes)
  {
    boolean success = true;

    // Stops at the first failed send; a count of zero or less sends nothing and returns true.
    for (int i = 0; success && i < nTimes; ++i)
      success = sendRemoteControlKey(key);

    return success;
  }

  /**
   * @param text
   * @param deleteChars
   */

  public boolean sendRemoteControlKeys(String text, boolean deleteChars)
  {
    boolean success = true;

    // Clearing sends backspace 25 times through the account object rather than this class's
    // filtered path, stopping on the first failure.
    if (deleteChars)
      for (int i = 0; success && i < 25; ++i)
        success = _moxi.sendRemoteControlKey("backspace");

    for (int i = 0, len = 1; success && i < text.length(); i += len)
    {
      int nKeys = 1;
      char c = text.charAt(i);

      // len stays 1, so each character is sent alone. When isSingleRemoteKey is false, digits are
      // repeated and then followed by enter: '7' is sent five times, '0' twice. Other characters
      // are sent once with no enter.
      if (!_moxi.isSingleRemoteKey())
        switch (c)
        {
          case '0':
          case '1':
            nKeys = 2;
            break;
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '8':
            nKeys = 4;
            break;
          case '7':
          case '9':
            nKeys = 5;
            break;
        }

      int end = i + len;
      success = sendRemoteControlKeys(text.substring(i, end), nKeys);

      if (success && nKeys > 1)
        success = sendRemoteControlKey("enter");
    }

    return success;
  }
}
