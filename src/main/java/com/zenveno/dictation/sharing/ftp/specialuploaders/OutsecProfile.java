/*
 * Defines an FTP upload profile whose host, port and passive mode come from shared preferences,
 * with defaults used when keys are absent. Path, SSL flags and WAV export are fixed. The
 * constructor reads each value under a key built from a prefix, a setting name and the uuid, and
 * seeds the host and port keys once if missing. buildPreferenceScreen binds username, password and
 * passive widgets to those keys, and delete removes them with the uuid and name in one commit.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.ftp.FTPProfile;

import java.util.ArrayList;
import java.util.List;

public class OutsecProfile extends FTPProfile {
    String username;
    String password;
    String host;
    String path;
    int port;
    boolean ssl;
    boolean implicitSsl;
    boolean passive;

    @Override
    public List<String> getRequiredKeys() {
        List<String> keys = new ArrayList<String>();
        // Only HOST is passed to addKeyHelper, so no other setting is reported as required.
        addKeyHelper(keys, OutsecPreferences.HOST.toString());
        return keys;
    }


    public OutsecProfile(Provider provider, String uuid) {
        super(provider, uuid);


        name = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + uuid, "");
        // When the key is absent the default host is used, and the check below then stores that
        // default so later reads find it.
        host = sharedPreferences.getString("com.zenveno.dictation.plugin_" + OutsecPreferences.HOST.toString() + uuid, "ftp.transcription-b.example");

        if ((!sharedPreferences.contains("com.zenveno.dictation.plugin_" + OutsecPreferences.HOST.toString() + uuid))) {
            sharedPreferences.edit().putString("com.zenveno.dictation.plugin_" + OutsecPreferences.HOST.toString() + uuid, host)
                    .commit();
        }

        // The stored port is text; an empty or non-numeric value such as "abc" throws
        // NumberFormatException and falls back to 21. The fallback is not written back, because
        // the key below is seeded only when missing, so "abc" stays stored.
        String portString = sharedPreferences
                .getString("com.zenveno.dictation.plugin_" + OutsecPreferences.PORT.toString() + uuid, "21");
        try {
            port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            port = 21;
        }

        if ((!sharedPreferences.contains("com.zenveno.dictation.plugin_" + OutsecPreferences.PORT.toString() + uuid))) {
            sharedPreferences.edit().putString("com.zenveno.dictation.plugin_" + OutsecPreferences.PORT.toString() + uuid, port + "")
                    .commit();
        }
        username = sharedPreferences.getString("com.zenveno.dictation.plugin_" + OutsecPreferences.USERNAME.toString() + uuid, "");
        password = sharedPreferences.getString("com.zenveno.dictation.plugin_" + OutsecPreferences.PASSWORD.toString() + uuid, "");
        path = "";
        ssl = true;
        implicitSsl = false;
        // Passive mode defaults to true when the checkbox has never been saved for this uuid.
        passive = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_" + OutsecPreferences.PASSIVE + uuid, true);
        audioExporter = AudioExporters.WAV;
        exportFilename = 3;
    }

    /**
     * Both show methods answer false, so callers asking whether to show audio export or
     * export-name settings are told not to.
     */
    @Override
    protected boolean showAudioExporterPreferences() {
        return false;
    }

    @Override
    protected boolean showExportNamePreferences() {
        return false;
    }

    public void setAudioExport() {
    }

    @Override
    public boolean isImplicitSsl() {
        return implicitSsl;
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

    public String getPassword() {
        return password;
    }

    /**
     * Returns "" instead of null even if path is set to null later.
     */
    public String getPath() {
        if (path == null)
            path = "";
        return path;
    }

    public boolean getSSL() {
        return ssl;
    }

    @Override
    public void delete(SharedPreferences sharedPreferences) {
        // One editor and a single commit clear the uuid, name and every OutsecPreferences key
        // together.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
        editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
        for (OutsecPreferences p : OutsecPreferences.values()) {
            editor.remove("com.zenveno.dictation.plugin_" + p.toString() + getUuid());
        }
        editor.commit();
    }


    @Override
    public void buildPreferenceScreen(PreferenceScreen screen) {

        PreferenceCategory loginAccount = new PreferenceCategory(screen.getContext());
        loginAccount.setTitle(R.string.login);
        screen.addPreference(loginAccount);

        EditTextPreference prefUsername = new EditTextPreference(screen.getContext());
        prefUsername.setKey("com.zenveno.dictation.plugin_" + OutsecPreferences.USERNAME.toString() + getUuid());
        prefUsername.setTitle(R.string.username);
        prefUsername.setDialogTitle(R.string.username);
        prefUsername.setSummary(username);
        addPreferenceChangeListener(prefUsername);
        loginAccount.addPreference(prefUsername);

        EditTextPreference prefPassword = new EditTextPreference(screen.getContext());
        prefPassword.setKey("com.zenveno.dictation.plugin_" + OutsecPreferences.PASSWORD.toString() + getUuid());
        prefPassword.setTitle(R.string.password);
        // Masked input, and a summary of one asterisk per character: "abc" shows as "***".
        prefPassword.getEditText()
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        prefPassword.setDialogTitle(R.string.password);
        prefPassword.setSummary(password.replaceAll(".", "*"));
        addPreferenceChangeListener(prefPassword, true);
        loginAccount.addPreference(prefPassword);

        PreferenceCategory serverAccount = new PreferenceCategory(screen.getContext());
        serverAccount.setTitle(R.string.server);
        screen.addPreference(serverAccount);

        CheckBoxPreference prefPassive = new CheckBoxPreference(screen.getContext());
        prefPassive.setTitle(R.string.passive);
        prefPassive.setPersistent(true);
        // PASSIVE becomes text through concatenation, so this is the same key the constructor
        // reads with default true.
        prefPassive.setKey("com.zenveno.dictation.plugin_" + OutsecPreferences.PASSIVE + getUuid());
        serverAccount.addPreference(prefPassive);
    }

	public boolean getPassive() {
		return passive;
	}
    /**
     * Empty: nothing happens when the settings activity resumes.
     */
    @Override
    public void onSettingsActivityResume(SettingsActivity activity) {
    }

}
