/*
 * Defines an FTP upload profile whose host and port are fixed in code, while its settings screen
 * offers username, password and passive mode. The constructor reads values from shared preferences
 * under keys built from a prefix, a setting name and the profile uuid. It also writes the host and
 * port keys once if they are absent. Username and password edited on the screen are read back by
 * the next profile built for that uuid, and delete clears the profile's keys in one commit.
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

public class OTSProfile extends FTPProfile {
    String username;
    String password;
    String host;
    String path;
    int port;
    boolean ssl;
    boolean implicitSsl;
    boolean passive;
    boolean sslverify;

    /**
     * Each of these four show methods answers false, so any caller asking whether to show the
     * host, SSL, implicit-SSL or port setting is told not to.
     */
    public boolean showHost() {
        return false;
    }

    public boolean showSSL() {
        return false;
    }

    public boolean showImplicitSSL() {
        return false;
    }

    public boolean showPort() {
        return false;
    }

    @Override
    public List<String> getRequiredKeys() {
        List<String> keys = new ArrayList<String>();
        addKeyHelper(keys, OTSPreferences.HOST.toString());
        return keys;
    }


    public OTSProfile(Provider provider, String uuid) {
        super(provider, uuid);


        // Each key is "com.zenveno.dictation.plugin_" + setting name + uuid. For example, USERNAME
        // with uuid "abc" gives "com.zenveno.dictation.plugin_USERNAMEabc", which keeps profiles
        // apart.
        name = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + uuid, "");
        // The host field is fixed here and not read from preferences; the check below only seeds
        // the stored key with this value when it is missing, and commit writes it synchronously.
        host = "ftp.transcription-a.example";

        if ((!sharedPreferences.contains("com.zenveno.dictation.plugin_" + OTSPreferences.HOST.toString() + uuid))) {
            sharedPreferences.edit().putString("com.zenveno.dictation.plugin_" + OTSPreferences.HOST.toString() + uuid, host)
                    .commit();
        }

        // port + "" turns the int into text, so the key holds "21" while the field stays the int
        // 21.
        port = 21;

        if ((!sharedPreferences.contains("com.zenveno.dictation.plugin_" + OTSPreferences.PORT.toString() + uuid))) {
            sharedPreferences.edit().putString("com.zenveno.dictation.plugin_" + OTSPreferences.PORT.toString() + uuid, port + "")
                    .commit();
        }
        // A missing username or password key yields the empty string, which buildPreferenceScreen
        // shows as an empty summary.
        username = sharedPreferences.getString("com.zenveno.dictation.plugin_" + OTSPreferences.USERNAME.toString() + uuid, "");
        password = sharedPreferences.getString("com.zenveno.dictation.plugin_" + OTSPreferences.PASSWORD.toString() + uuid, "");
        // Path, both SSL flags and verification are fixed values, not read from preferences.
        path = "";
        ssl = true;
        implicitSsl = false;
        sslverify = true;
        audioExporter = AudioExporters.WAV;
    }

    @Override
    public boolean isImplicitSsl() {
        return implicitSsl;
    }

    @Override
    public boolean getSSLVerify() {
        return sslverify;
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
     * Returns "" instead of null even if path is set to null after construction.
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
        // All removals share one editor and a single commit; the loop covers every OTSPreferences
        // constant, so a constant added to the enum is removed without changing this method.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
        editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
        for (OTSPreferences p : OTSPreferences.values()) {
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
        prefUsername.setKey("com.zenveno.dictation.plugin_" + OTSPreferences.USERNAME.toString() + getUuid());
        prefUsername.setTitle(R.string.username);
        prefUsername.setDialogTitle(R.string.username);
        prefUsername.setSummary(username);
        addPreferenceChangeListener(prefUsername);
        loginAccount.addPreference(prefUsername);

        EditTextPreference prefPassword = new EditTextPreference(screen.getContext());
        prefPassword.setKey("com.zenveno.dictation.plugin_" + OTSPreferences.PASSWORD.toString() + getUuid());
        prefPassword.setTitle(R.string.password);
        // The input type masks typed characters, and the summary shows one asterisk per character:
        // "abc" becomes "***" because the regex "." matches any single non-line-terminator
        // character.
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
        // Concatenation calls toString on PASSIVE implicitly, giving the same key form as the
        // other settings; setPersistent makes the checkbox save its state under that key.
        prefPassive.setKey("com.zenveno.dictation.plugin_" + OTSPreferences.PASSIVE + getUuid());
        serverAccount.addPreference(prefPassive);
    }

    @Override
    public PreferenceScreen buildProfilePreferenceScreen(PreferenceScreen screen) {
        // The inherited screen is built first, then audioExporterPreference gets this profile's
        // key and a one-item list; entries and values share the array, so both label and stored
        // value are "WAV".
        PreferenceScreen profileScreen = super.buildProfilePreferenceScreen(screen);

        // Export format preferences
        audioExporterPreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid);
        CharSequence[] entriesList = {AudioExporters.WAV.name()};
        audioExporterPreference.setEntries(entriesList);
        audioExporterPreference.setEntryValues(entriesList);

        return profileScreen;
    }

    /**
     * Empty: nothing happens when the settings activity resumes.
     */
    @Override
    public void onSettingsActivityResume(SettingsActivity activity) {
    }

}
