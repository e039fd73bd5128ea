/*
 * Sends a URL to the device as a remote-control goto through the Moxi account object, choosing the
 * command key and whether a post body is sent by whether local MWS is enabled.
 */
package com.brivivik.whs.util.commands;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.Moxi;

public class GotoCommand implements IGotoCommand
{

  Moxi _moxi;

  public GotoCommand(Moxi moxi)
  {
    _moxi = moxi;
  }

  public String remoteGotoKey()
  {
    return (_moxi.isLocalMWSEnabled()) ? "remotegotomws" : "remotegotourl";
  }

  /**
   * Returns null when local MWS is off; otherwise the URL is substituted into the stored post-body
   * format, which is empty when unset.
   */
  private String remoteGotoPostBody(String url)
  {
    return (_moxi.isLocalMWSEnabled()) ? String.format(
            MoxiSharedPreferences.getInstance().getString("remotegotomwspostbody", ""), url)
            : null;
  }

  /**
   * Sends a "goto" to the device via the remote control.
   * 
   * @param url
   */
  public boolean sendRemoteControlGoto(String url)
  {
    return _moxi.sendLocalCommand(remoteGotoKey(), url, remoteGotoPostBody(url), false);
  }
}
