package com.brivivik.whs.model.account.settings;

/**
 * Common read access to a setting's identity and key strings.
 */
public interface IProfileSetting {
    String  getIdentity();
    String  getKey();
}
