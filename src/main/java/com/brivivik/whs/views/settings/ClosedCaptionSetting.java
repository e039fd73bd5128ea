/*
 * Closed-caption settings screen. setupScreen loads the preference XML and finds the preview and
 * the edge and font lists. It then walks the whole tree so each keyed list preference takes its
 * stored value from MoxiSharedPreferences and reports its changes here. Each change broadcasts
 * "closed_caption_settings_changed". A receiver for "finish_closed_caption_settings", registered
 * in onCreate and unregistered in onDestroy, then redraws the preview and re-checks whether edge
 * colour can be chosen.
 */
package com.brivivik.whs.views.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.views.settings.preferences.DescriptiveListPreference;

public class ClosedCaptionSetting extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Preference keys. The edge type, edge colour and font family keys are looked up in
     * setupScreen.
     */
    public static final String CC_ACTIVATED = "closed_caption_activated";
    public static final String CC_CUSTOM_STYLE = "closed_caption_custom_style";

    public static final String CC_TEXT_COLOR = "closed_caption_text_color";
    public static final String CC_TEXT_SIZE = "closed_caption_text_size";
    public static final String CC_TEXT_FONT_FAMILY = "closed_caption_font_family";

    public static final String CC_TEXT_EDGE_TYPE = "closed_caption_text_edge_type";
    public static final String CC_TEXT_EDGE_COLOR = "closed_caption_text_edge_color";

    public static final String CC_TEXT_BACKGROUND_COLOR = "closed_caption_background_color";
    public static final String CC_TEXT_BACKGROUND_OPACITY = "closed_caption_background_opacity";

    public static final String CC_TEXT_HIGHLIGHT_COLOR = "closed_caption_text_highlight_color";
    public static final String CC_TEXT_HIGHLIGHT_OPACITY = "closed_caption_text_highlight_opacity";

    private static final String TAG = ClosedCaptionSetting.class.getSimpleName();
    /**
     * Edge type value that means no edge. Any other value enables the edge colour list.
     */
    private static final int INDEX_CC_EDGE_TYPE_NONE = 0;

    private CCPreferenceCategory _imageClosedCaption;

    private DescriptiveListPreference _edgeTypeList;
    private DescriptiveListPreference _edgeColorList;
    private DescriptiveListPreference _fontFamilyList;

    private static final String KEY_MOCK_IMAGE_CC = "mock_closed_caption";

    private BroadcastReceiver _finishUpdateSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen();
        registerListener();
    }

    private void registerListener() {
        _finishUpdateSetting = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both calls rely on setupScreen having found the preview and the edge type list,
                // which onCreate ensures by running it before registering. The edge type value
                // must be a numeric string, or parseInt throws.
                _imageClosedCaption.updateView();
                hideShowEdgeColorOption(Integer.parseInt(_edgeTypeList.getValue()));
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("finish_closed_caption_settings");
        BaseApplication.registerNotificationReceiver(_finishUpdateSetting, filter);
    }

    private void setupScreen() {
        addPreferencesFromResource(R.xml.preferences_closed_caption);
        //Mock image
        _imageClosedCaption = (CCPreferenceCategory) findPreference(KEY_MOCK_IMAGE_CC);
        _edgeColorList = (DescriptiveListPreference) findPreference(CC_TEXT_EDGE_COLOR);
        _edgeTypeList = (DescriptiveListPreference) findPreference(CC_TEXT_EDGE_TYPE);
        _fontFamilyList = (DescriptiveListPreference) findPreference(CC_TEXT_FONT_FAMILY);
        // On API 16 and later, the font list swaps in alternative entry and value arrays. Older
        // versions keep the arrays from the XML.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            _fontFamilyList.setEntries(BaseApplication.getAppContext().getResources().getStringArray(R.array.pref_cc_font_family_entries_mayor_4_1));
            _fontFamilyList.setEntryValues(BaseApplication.getAppContext().getResources().getStringArray(R.array.pref_cc_font_family_values_mayor_4_1));
        }
        // Reads the value the edge type list holds at this point, before the tree walk below
        // reloads list values.
        hideShowEdgeColorOption(Integer.parseInt(_edgeTypeList.getValue()));
        setCustomPreferenceKeys(getPreferenceScreen());
    }


    private void setCustomPreferenceKeys(Preference pref) {
        // Groups recurse into each child. Of the leaves, only those with a key are handled, and of
        // those only list preferences.
        if (pref instanceof PreferenceGroup || pref instanceof PreferenceScreen) {
            PreferenceGroup pGrp = (PreferenceGroup) pref;

          final int preferenceCount = pGrp.getPreferenceCount();
          for (int i = 0; i < preferenceCount; i++) {
            setCustomPreferenceKeys(pGrp.getPreference(i));
          }
        } else {
            String key = pref.getKey();
            if (key == null) return;

            if (pref instanceof  ListPreference) {
                ((DescriptiveListPreference)pref).setValue(MoxiSharedPreferences.getInstance().getString(pref.getKey(), MoxiSharedPreferences.getInstance().getString(key, null)));
                // Because the listener is set here, onPreferenceChange fires for every keyed list
                // preference on the screen, not just the three fields above.
                pref.setOnPreferenceChangeListener(this);
            }
        }
    }

    private void hideShowEdgeColorOption(int edgeTypeSelected) {
        // For example, 0 greys out the colour list and makes it unselectable, while 1 or 2 enable
        // it.
        Boolean enable = edgeTypeSelected != INDEX_CC_EDGE_TYPE_NONE;
        _edgeColorList.setEnabled(enable);
        _edgeColorList.setSelectable(enable);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.d(TAG, "onPreferenceChange: id_preferences: " + preference.getKey() + ", value: " + newValue);

        // The broadcast goes out before the preference stores the value. Returning true lets the
        // framework then keep the new value.
        sendNotification("closed_caption_settings_changed");
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the receiver does not outlive the fragment.
        BaseApplication.unregisterNotificationReceiver(_finishUpdateSetting);
    }


}
