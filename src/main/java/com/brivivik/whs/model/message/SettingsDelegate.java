/*
 * Reads `setting` elements from a reply into the account, driven by `android.sax` listeners. A
 * start tag builds a `ValueSetting` and registers it at once under its lookup key. The nested
 * value text is then stored on that same object. The end tag acts on a few known keys. The
 * listeners share `_setting`, so they rely on SAX order: start, then value, then end.
 */
package com.brivivik.whs.model.message;

import android.content.Intent;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.settings.IValueSetting;
import com.brivivik.whs.model.account.settings.ValueSetting;
import com.brivivik.whs.util.DateExtensions;

import org.xml.sax.Attributes;

public class SettingsDelegate implements ISettingsDelegate {

    private IValueSetting _setting;
    private IMoxiAccount _account;

    public SettingsDelegate(Element root, IMoxiAccount account) {

        _account = account;

        Element settings = root.getChild("setting");
        settings.setStartElementListener(new StartElementListener() {

             public void start(Attributes attributes) {

                _setting = new ValueSetting(
                    attributes.getValue("key"),
                    attributes.getValue("internalID")
                );

                // The identity is used as the lookup key when present, and the setting key
                // otherwise.
                String key = _setting.getIdentity() != null ? _setting.getIdentity() : _setting.getKey();
                // With dots replaced, a key such as "a.b" is also registered as "a_b", so either
                // spelling finds the setting.
                String altKey = key.replace(".", "_");

                // register under the original key and, if different, its underscore form
                addSetting(key, _setting);
                if (!altKey.equals(key))
                    addSetting(altKey, _setting);
            }
        });
        settings.setEndElementListener(new EndElementListener() {

            public void end() {
                // This runs after the value element has closed, so `getValue()` holds the parsed
                // text here. The key is compared ignoring case.
                if (_setting.getKey().equalsIgnoreCase("mobile.tmsid")) {
                    _account.addSubscribedStation(_setting.getValue());
                }

                // The time zone is cleared at the end tag, once the new value is set, so the
                // handlers triggered here see it.
                if (_setting.getKey().equals("locale_timezone")) {
                    MoxiAccount.clearTimeZone();
                    DateExtensions.onTimeFormatOrLocaleChanged();
                    BaseApplication.sendNotification(new Intent("time_format_changed"));
                }
            }
        });

        Element value = settings.getChild("value");
        value.setEndTextElementListener(new EndTextElementListener() {

            public void end(String value) {
                // Stores the text on the setting that the start tag already registered, not on a
                // new object.
                _setting.setValue(value);
            }
        });
    }

    private void addSetting (String key, IValueSetting setting) {
        // Keys starting with "mobile" go to the account's mobile settings and all others to its
        // general settings; this applies to both the original and the underscore form of the key.
        if (key.startsWith("mobile")) {
            _account.addMobileSetting(key, setting);
        } else {
            _account.addSetting(key, setting);
        }
    }
}
