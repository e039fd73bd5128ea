/*
 * Every property is a getter and setter pair, so a device record is mutable and filled in field by
 * field rather than built at once; location is a java.net.URL, the cache control value an int and
 * the last update a Calendar.
 */
package com.brivivik.whs.util.network;

import java.net.URL;
import java.util.Calendar;

/**
 * A UPnP device as announced over SSDP: its description location, uuid and announcement headers.
 */
public interface IUpnpDevice {
    public URL getLocation();
    public void setLocation(URL location);
    public String getUuid();
    public void setUuid(String uuid);
    public int getCacheControl();
    public void setCacheControl(int cacheControl);
    public boolean isRoot();
    public void setRoot(boolean rootDevice);
    public String getServerOsVersion();
    public void setServerOsVersion(String osVersion);
    public String getUpnpVersion();
    public void setUpnpVersion(String upnpVersion);
    public String getProductNameVersion();
    public void setProductNameVersion(String productNameVersion);
    public Calendar getLastUpdateDate();
    public void setLastUpdateDate(Calendar lastUpdateDate);
}
