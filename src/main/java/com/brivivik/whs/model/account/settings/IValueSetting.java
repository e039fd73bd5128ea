package com.brivivik.whs.model.account.settings;

/**
 * Profile setting that adds a changeable nickname and string value.
 */
public interface IValueSetting extends IProfileSetting {
    String  getNickname();
    void    setNickname(String nickname);

    String  getValue();
    void    setValue(String value);
}
