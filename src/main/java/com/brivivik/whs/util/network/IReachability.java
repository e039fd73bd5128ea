/*
 * Contract for querying connectivity: which transport is up, operator availability, and on-network
 * status such as home, network and country.
 */
package com.brivivik.whs.util.network;

public interface IReachability {
    public boolean isWWANAvailable();
    public boolean isReachableViaWWAN();
    public boolean isReachableViaWiFi();
    public boolean isReachable();
    public boolean isInHome();
    public boolean isInNetwork();
    public boolean isInCountry();
    public String getCountry();
    public boolean isOnMGWiFi();
}
