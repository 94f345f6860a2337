/*
 * Builds the settings screen from the preferences resource and keeps the summary line of selected
 * preferences showing their current value. onCreate fills the summaries once. While the fragment
 * is resumed it listens for preference changes, refreshes the matching summary and forwards a new
 * wait length to Settings. Both passes use the same key arrays, so a key added to one array is
 * handled in both places.
 */
package com.belnozo.tap2deploy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.belnozo.tap2deploy.settings.Settings;

/**
 * Implementation of the Settings UI.
 */

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Key for editable string lists present in preferences.xml */
    private static final String[] SUMM_LISTS = new String[] { "wait_length", "connection_tech" };
    /** Key for editable string fields present in preferences.xml */
    private static final String[] SUMM_EDITS = new String[] {};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Summary text
        for (String key : SUMM_LISTS) {
            // Each key in SUMM_LISTS must name a ListPreference in the resource, or this cast
            // fails. getEntry gives the label shown for the stored value, not the value itself.
            ListPreference lp = (ListPreference) findPreference(key);
            lp.setSummary(lp.getEntry());
        }
        for (String key : SUMM_EDITS) {
            EditTextPreference ep = (EditTextPreference) findPreference(key);
            ep.setSummary(ep.getText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered here and removed in onPause, so changes are reflected only
        // while the screen is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        // The wait length is pushed to Settings before the summary loops, because those loops
        // return early on a match.
        if (key.equals("wait_length"))
            Settings.updateWaitLength(sharedPreferences.getString(key, null));
        for (String k : SUMM_LISTS) {
            if (key.equals(k)) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
                return;
            }
        }
        for (String k : SUMM_EDITS) {
            if (key.equals(k)) {
                EditTextPreference editTextPref = (EditTextPreference) pref;
                pref.setSummary(editTextPref.getText());
                return;
            }
        }
    }
}
