/*
 * Holds the attributes of one UPnP device, identified by its UUID, as plain fields read and
 * written through the IUpnpDevice accessors; no method checks or derives any value.
 */
package com.brivivik.whs.util.network;

import java.net.URL;
import java.util.Calendar;

public class UpnpDevice implements IUpnpDevice {
	
	/**
	 * Returns the new device as the interface type with only the UUID set, so the other fields
	 * start as false, 0 or null until their setters are called.
	 */
	public static IUpnpDevice initWithUUID(String uuid) {
		return new UpnpDevice(uuid);
	}
	
	public UpnpDevice(String uuid) {
		_uuid = uuid;
	}
	
	
	@Override
	public URL getLocation() {
		return _location;
	}
	
	@Override
	public String getUuid() {
		return _uuid;
	}

	@Override
	public int getCacheControl() {
		return _cacheControl;
	}

	@Override
	public void setCacheControl(int cacheControl) {
		this._cacheControl = cacheControl;
	}
	
	@Override
	public boolean isRoot() {
		return _isRoot;
	}

	@Override
	public void setRoot(boolean rootDevice) {
		_isRoot = rootDevice;
	}

	@Override
	public String getServerOsVersion() {
		return _serverOsVersion;
	}
	
	@Override
	public void setServerOsVersion(String osVersion) {
		_serverOsVersion = osVersion;
	}

	@Override
	public String getUpnpVersion() {
		return _upnpVersion;
	}

	@Override
	public void setUpnpVersion(String upnpVersion) {
		_upnpVersion = upnpVersion;
	}

	@Override
	public String getProductNameVersion() {
		return _productNameVersion;
	}
	
	@Override
	public void setProductNameVersion(String productNameVersion) {
		_productNameVersion = productNameVersion;
	}
	
	@Override
	public Calendar getLastUpdateDate() {
		return _lastUpdateDate;
	}
	
	/**
	 * The Calendar reference is stored as given rather than copied, so later changes the caller
	 * makes to it show through getLastUpdateDate.
	 */
	@Override
	public void setLastUpdateDate(Calendar lastUpdateDate) {
		_lastUpdateDate = lastUpdateDate;
	}

	@Override
	public void setLocation(URL location) {
		_location = location;
	}

	@Override
	public void setUuid(String uuid) {
		_uuid = uuid;
	}

	private boolean _isRoot;
	private String _serverOsVersion;
	private String _upnpVersion;
	private String _productNameVersion;
	private int _cacheControl;
	private Calendar _lastUpdateDate;
	private URL _location;
	private String _uuid;

}
