/*
 * Holds a feature identity and an integer version, fixed at construction and exposed read-only
 * through IDeviceFeature.
 */
package com.brivivik.whs.model.account.settings;

public class DeviceFeature implements IDeviceFeature {

    private int _version;
    private String _identity;

    public DeviceFeature(String identity, int version) {
        this._identity = identity;
        this._version = version;
    }

    @Override
    public String getIdentity() {
        return this._identity;
    }

    @Override
    public int getVersion() {
        return this._version;
    }

}
