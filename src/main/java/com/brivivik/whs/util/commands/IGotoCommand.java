/*
 * Contract for sending a URL as a remote-control goto command.
 */
package com.brivivik.whs.util.commands;

public interface IGotoCommand
{

  public boolean sendRemoteControlGoto(String url);

}
