/*
 * Contract for sending a test to an address set with setIP, with a change listener.
 */
package com.brivivik.whs.model.account.commands;

public interface ITestMWSCommand {
	boolean sendTest();
    void setIP(String IPAddr);
    void setBlockChangeListener(TestMWSCommand.OnBlockChangeListener listener);
}
