/*
 * Callback given the finished request delegate, from which it reads status, error and data.
 */
package com.brivivik.whs.util.network;

public interface IURLResponseDelegate {
    public void handleResponse(IURLRequestDelegate request);
}
