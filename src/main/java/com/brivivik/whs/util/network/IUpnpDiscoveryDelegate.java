/*
 * Callbacks taking the concrete UpnpDevice for added, updated and removed devices.
 */
package com.brivivik.whs.util.network;

public interface IUpnpDiscoveryDelegate {
    public void deviceAdded(UpnpDevice device);
    public void deviceUpdated(UpnpDevice device);
    public void deviceRemoved(UpnpDevice device);
}
