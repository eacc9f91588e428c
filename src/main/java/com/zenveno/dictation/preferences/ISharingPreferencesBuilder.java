/*
 * Contract for building the sharing settings screen as a PreferenceScreen for a given
 * SettingsActivity.
 */
package com.zenveno.dictation.preferences;

import android.preference.PreferenceScreen;

import com.zenveno.dictation.SettingsActivity;

public interface ISharingPreferencesBuilder {
    public PreferenceScreen buildSharingSettings(SettingsActivity settingsActivity);
}
