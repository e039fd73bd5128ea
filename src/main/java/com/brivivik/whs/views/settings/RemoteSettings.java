/*
 * Preference fragment that loads no preferences of its own; onCreate only calls through to
 * BasePreferenceFragment.
 */
package com.brivivik.whs.views.settings;

import android.os.Bundle;

import com.brivivik.whs.app.BasePreferenceFragment;

public class RemoteSettings extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
