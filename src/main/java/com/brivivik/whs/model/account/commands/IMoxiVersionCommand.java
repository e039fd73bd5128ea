/*
 * Contract for sending an info query to an address set with setIP, with a change listener.
 */
package com.brivivik.whs.model.account.commands;

public interface IMoxiVersionCommand {
	boolean sendInfoQuery();
    void setIP(String IPAddr);
    void setBlockChangeListener(MoxiVersionCommand.OnBlockChangeListener listener);
}
