/*
 * Accepts a command for sending; both methods take the same ILocalCommand type.
 */
package com.brivivik.whs.model.account.commands;

public interface ILocalCommandQueue {
    boolean sendLocalCommand(ILocalCommand command);
    boolean sendCommand(ILocalCommand command);
}
