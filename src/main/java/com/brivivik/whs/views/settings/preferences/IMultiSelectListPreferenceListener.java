/*
 * Receives item toggles from a MultiSelectListPreference, with position, value, checked state and
 * source list, and presses of its other button.
 */
package com.brivivik.whs.views.settings.preferences;

public interface IMultiSelectListPreferenceListener
{
   void onListPreferenceItemClicked(int position, String value, boolean bChecked, MultiSelectListPreference msl);

   void onOtherButtonClicked();
}
