/*
 * Contract for filtering text into remote-control keys and sending single, repeated or whole-text
 * keystrokes.
 */
package com.brivivik.whs.util.commands;

public interface IKeyCommand
{

  public String convertRemoteControlKeys(String normal);

  public boolean sendRemoteControlKey(String key);

  public boolean sendRemoteControlKeys(String key, int count);

  public boolean sendRemoteControlKeys(String text, boolean clearFirst);

}
