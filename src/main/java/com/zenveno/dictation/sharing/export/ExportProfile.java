/*
 * Keeps the settings of a local file export profile in the default SharedPreferences. Each setting
 * sits under the prefix com.zenveno.dictation.plugin_, followed by the setting's name and the
 * profile uuid. getWaveDir reads the PATH setting, buildPreferenceScreen edits the same key, and
 * delete removes it together with the UUID and NAME keys. All three must therefore build their
 * keys the same way.
 */
package com.zenveno.dictation.sharing.export;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExportProfile extends Profile {

    public ExportProfile(Provider provider, String uuid) {
        super(provider, uuid);
    }

    @Override
    public File getWaveDir() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is "com.zenveno.dictation.plugin_" + "PATH" + uuid. The stored value is relative
        // to the external storage root and defaults to the public Music folder's name.
        return new File(Environment.getExternalStorageDirectory(), prefs.getString("com.zenveno.dictation.plugin_" + ExportPreferences.PATH + getUuid(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getName()));
    }

    @Override
    public List<String> getRequiredKeys() {
        // No setting is required; each call returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    public void delete(SharedPreferences prefs) {
        SharedPreferences.Editor e = prefs.edit();
        e.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
        e.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());

        // Looping over ExportPreferences.values() removes the key of every constant in that enum,
        // which holds only PATH.
        for (ExportPreferences pref : ExportPreferences.values()) {
            e.remove("com.zenveno.dictation.plugin_" + pref.toString() + getUuid());
        }

        // commit writes all removals synchronously in one batch.
        e.commit();
    }

    @Override
    public void buildPreferenceScreen(PreferenceScreen pscreen) {
        EditTextPreference e = new EditTextPreference(pscreen.getContext());
        // This key must match the one getWaveDir reads, or edits here would not change the export
        // folder.
        e.setKey("com.zenveno.dictation.plugin_" + ExportPreferences.PATH.toString() + getUuid());
        e.setTitle(R.string.path);
        e.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        // The editor starts from the Music folder's name, the same default that getWaveDir falls
        // back to.
        e.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getName());
        e.setDialogTitle(R.string.enterPath);
        // The summary shows the stored path, or an empty string when none is saved.
        e.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(e.getKey(), ""));
        addPreferenceChangeListener(e);
        pscreen.addPreference(e);
    }

    @Override
    public void onSettingsActivityResume(SettingsActivity settingsActivity) {

    }
}
