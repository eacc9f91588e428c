/*
 * Describes an MxSecure WebDAV destination whose host, port, path and SSL flags are fixed in the
 * constructor and whose password is empty, so only the username is read from shared preferences.
 * The constructor also resolves the audio exporter from a per-profile choice, falling back to the
 * application default limited to WAV or IMA4. The preference screens write the same keys the
 * constructor reads, and delete removes the UUID key, the name key and one key per enum constant
 * in a single commit.
 */
package com.zenveno.dictation.sharing.webdav.specialuploaders;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.webdav.WebdavProfile;

import java.util.ArrayList;
import java.util.List;

public class MxSecureProfile extends WebdavProfile {

    String host;
    int port;
    String username;
    String password;
    String path;
    boolean ssl;
    boolean ssluntrusted;

    @Override
    public List<String> getRequiredKeys() {
        // Only the username is required; this profile has no password.
        List<String> returnIt = new ArrayList<String>();
        addKeyHelper(returnIt, MxSecurePreferences.USERNAME.toString());
        return returnIt;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean getSsl() {
        return ssl;
    }

    @Override
    public boolean getSSLUntrusted() {
        return ssluntrusted;
    }

    public MxSecureProfile(Provider p, String UUID) {
        super(p, UUID);

        // Keys follow "com.zenveno.dictation.plugin_" + key name + UUID. The preference screen and
        // delete must build the same strings, or stored values are never found or never removed.
        name = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + UUID, "");

        // Set in code rather than read from stored keys, so every MxSecure profile targets the
        // same server and folder.
        host = "www.mxsecure.com";
        ssl = true;
        ssluntrusted = false;
        port = 443;
        username = sharedPreferences.getString("com.zenveno.dictation.plugin_" + MxSecurePreferences.USERNAME.toString() + UUID, "");
        password = "";
        path = "/dav/dictamus";

        // Application-wide exporter default, WAV when unset; it matters only when the profile's
        // own choice is Global Default or Standard.
        String standardAudioExporterLiteral = sharedPreferences.getString(
                "com.zenveno.dictation.application_" + PreferenceKeys.AUDIOEXPORTER, "WAV");
        audioExporterLiteral = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + UUID,
                "Global Default");
        // Example: profile value Global Default with application default IMA4 gives IMA4; an
        // application default that is neither IMA4 nor WAV gives IMA4.
        if (audioExporterLiteral.equalsIgnoreCase("Global Default")
                || audioExporterLiteral.equalsIgnoreCase("Standard")) {
            if (standardAudioExporterLiteral.equalsIgnoreCase("IMA4")
                    || standardAudioExporterLiteral.equalsIgnoreCase("WAV")) {
                audioExporter = AudioExporters.valueOf(standardAudioExporterLiteral);
            } else {
                audioExporter = AudioExporters.IMA4;
            }
        } else {
            // Any other stored text goes straight to valueOf, so it must equal an AudioExporters
            // constant name exactly.
            audioExporter = AudioExporters.valueOf(audioExporterLiteral);
        }
    }

    /**
     * Removes the UUID and name keys plus one key per MxSecurePreferences constant, built with the
     * same prefix and UUID as the constructor; commit writes all removals at once.
     */
    public void delete(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
        editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
        for (MxSecurePreferences mxp : MxSecurePreferences.values()) {
            editor.remove("com.zenveno.dictation.plugin_" + mxp.toString() + getUuid());
        }
        editor.commit();
    }

    @SuppressWarnings("deprecation")
    public PreferenceScreen buildProfilePreferenceScreen(PreferenceScreen prefScreen) {
        PreferenceScreen returnIt = super.buildProfilePreferenceScreen(prefScreen);

        audioExporterPreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid);
        CharSequence[] audioExporterValues = { AudioExporters.WAV.name(), AudioExporters.IMA4.name(), globalDefaultName };
        audioExporterPreference.setEntries(audioExporterValues);
        audioExporterPreference.setEntryValues(audioExporterValues);

        return returnIt;
    }

    @SuppressWarnings("deprecation")
    public void buildPreferenceScreen(PreferenceScreen prefScreen) {
        PreferenceCategory serverCategory;
        PreferenceCategory loginCategory;

        serverCategory = new PreferenceCategory(prefScreen.getContext());
        serverCategory.setTitle(R.string.server);
        prefScreen.addPreference(serverCategory);

        loginCategory = new PreferenceCategory(prefScreen.getContext());
        loginCategory.setTitle(R.string.login);
        prefScreen.addPreference(loginCategory);

        EditTextPreference username;
        username = new EditTextPreference(prefScreen.getContext());
        username.setKey("com.zenveno.dictation.plugin_" + MxSecurePreferences.USERNAME.toString() + getUuid());
        username.setTitle(R.string.id);
        username.setDialogTitle(R.string.id);
        // The summary starts as the value stored under the same key, or empty if none is stored.
        username.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(username.getKey(), ""));
        addPreferenceChangeListener(username);
        loginCategory.addPreference(username);
    }

    @Override
    public String getWaveFileName(Dictation dictation) {
        return sanitizeFilename(username + "-" + dictation.getDescription() + "."+ audioExporter.getFileExtension());
    }

    @Override
    public void onSettingsActivityResume(SettingsActivity sa) {

    }

}
