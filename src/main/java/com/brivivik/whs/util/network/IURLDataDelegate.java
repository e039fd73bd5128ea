/*
 * Request delegate that also exposes the received response body as raw bytes.
 */
package com.brivivik.whs.util.network;

public interface IURLDataDelegate extends IURLRequestDelegate {
    public byte[] getBuffer();
}
