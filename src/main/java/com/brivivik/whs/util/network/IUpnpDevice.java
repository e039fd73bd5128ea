package com.brivivik.whs.util.network;

/**
 * Marker interface with no methods.
 */
public interface IUpnpDevice {
}
