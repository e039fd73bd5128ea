/*
 * Callbacks for HTTP-level errors, device-reported error codes, and success on commands that ask
 * for it.
 */
package com.brivivik.whs.model.account.commands;

public interface ILocalCommandDelegate {
    void handleLocalHttpResponseError(int errorCode);
    void handleLocalResponseError(int errorCode);
    void handleLocalCommandSuccess();
}
