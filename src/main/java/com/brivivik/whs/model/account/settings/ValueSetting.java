package com.brivivik.whs.model.account.settings;

/**
 * Concrete profile setting that keeps a nickname and a value alongside the inherited key and
 * identity, and lets both be changed after construction.
 */
public class ValueSetting extends ProfileSetting implements IValueSetting {

    private String _nickname;
    private String _value;

    /**
     * Nickname and value stay null until they are set.
     */
    public ValueSetting(String key, String identity) {
        super(key, identity);
    }

    /**
     * Arguments go key, identity, nickname, value; the first two pass to the base class.
     */
    public ValueSetting(String key, String identity, String nickname, String value) {
        super(key, identity);
        this._nickname = nickname;
        this._value = value;
    }

    @Override
    public String getNickname() { return _nickname; }

    @Override
    public void setNickname(String nickname) { this._nickname = nickname; }

    @Override
    public String getValue() { return _value; }

    @Override
    public void setValue(String value) { this._value = value; }
}
