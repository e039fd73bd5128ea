package com.brivivik.whs.model.account.settings;

/**
 * Abstract base storing a setting's key and identity, both fixed at construction and read through
 * IProfileSetting; subclasses add their own data.
 */
public abstract class ProfileSetting implements IProfileSetting {

    private String _key;
    private String _identity;

    public ProfileSetting(String key, String identity) {
        this._key = key;
        this._identity = identity;
    }

    @Override
    public String getKey() { return this._key; }

    @Override
    public String getIdentity() { return this._identity; }
}
