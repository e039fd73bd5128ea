/*
 * Controls a device search: start, stop, foreground and background changes, and a network
 * connection check.
 */
package com.brivivik.whs.util.network;

public interface IUpnpDiscoveryManager {
    public void handleChangeToForeground();
    public void handleChangeToBackground();
    public void startSearch();
    public void stopSearch();
    public boolean isNetworkConnected();
}
