package com.brivivik.whs.model.account.settings;

/**
 * Read-only view of a feature as an identity plus integer version.
 */
public interface IDeviceFeature {
    String getIdentity();
    int getVersion();
}
