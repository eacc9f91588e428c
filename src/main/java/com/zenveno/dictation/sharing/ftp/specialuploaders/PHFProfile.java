/*
 * Defines an FTP upload profile whose server, credentials, path and SSL settings are all fixed in
 * code, while its own settings screen shows only an ID field and passive mode. The constructor
 * reads the name and ID from shared preferences and seeds the host and port keys once if missing.
 * The ID is prefixed to each uploaded file name, and audio is exported as MP4 with an .m4a name.
 * delete clears the uuid, name and every PHFPreferences key, PHFID included, in one commit.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.ftp.FTPProfile;

import java.util.ArrayList;
import java.util.List;

public class PHFProfile extends FTPProfile {
    String phfid;
    String username;
    String password;
    String host;
    String path;
    int port;
    boolean ssl;
    boolean implicitSsl;
    boolean passive;

    /**
     * Each show method answers false, so callers asking whether to show host, SSL, implicit-SSL or
     * port settings are told not to.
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
        addKeyHelper(keys, PHFPreferences.HOST.toString());
        return keys;
    }


    public PHFProfile(Provider provider, String uuid) {
        super(provider, uuid);


        name = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + uuid, "");
        // A missing ID yields the empty string, which then makes file names start with "-".
        phfid = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PHFPreferences.PHFID.toString() + uuid, "");
        host = "ftp.transcription-c.example";

        if ((!sharedPreferences.contains("com.zenveno.dictation.plugin_" + PHFPreferences.HOST.toString() + uuid))) {
            sharedPreferences.edit().putString("com.zenveno.dictation.plugin_" + PHFPreferences.HOST.toString() + uuid, host)
                    .commit();
        }

        // Port 990 is written as the string "990" when the key is missing; the field keeps the
        // int.
        port = 990;

        if ((!sharedPreferences.contains("com.zenveno.dictation.plugin_" + PHFPreferences.PORT.toString() + uuid))) {
            sharedPreferences.edit().putString("com.zenveno.dictation.plugin_" + PHFPreferences.PORT.toString() + uuid, port + "")
                    .commit();
        }
        // Credentials, path and both SSL flags are fixed here rather than read from preferences,
        // so the settings screen offers no fields for them.
        username = "upload.user";
        password = "FTP_PASSWORD_PLACEHOLDER";
        path = "Dictations";
        ssl = true;
        implicitSsl = true;
        audioExporter = AudioExporters.MP4;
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
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
        editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
        for (PHFPreferences p : PHFPreferences.values()) {
            editor.remove("com.zenveno.dictation.plugin_" + p.toString() + getUuid());
        }
        editor.commit();
    }


    @Override
    public void buildPreferenceScreen(PreferenceScreen screen) {

        PreferenceCategory loginAccount = new PreferenceCategory(screen.getContext());
        loginAccount.setTitle(R.string.login);
        screen.addPreference(loginAccount);

        // The ID field is the only login entry; its key matches the one the constructor reads, so
        // a saved ID is used by the next profile built for this uuid.
        EditTextPreference prefPhfId = new EditTextPreference(screen.getContext());
        prefPhfId.setKey("com.zenveno.dictation.plugin_" + PHFPreferences.PHFID.toString() + getUuid());
        prefPhfId.setTitle(R.string.phfid);
        prefPhfId.setDialogTitle(R.string.phfid);
        prefPhfId.setSummary(phfid);
        addPreferenceChangeListener(prefPhfId);
        loginAccount.addPreference(prefPhfId);



        PreferenceCategory serverAccount = new PreferenceCategory(screen.getContext());
        serverAccount.setTitle(R.string.server);
        screen.addPreference(serverAccount);

        CheckBoxPreference prefPassive = new CheckBoxPreference(screen.getContext());
        prefPassive.setTitle(R.string.passive);
        prefPassive.setPersistent(true);
        prefPassive.setKey("com.zenveno.dictation.plugin_" + PHFPreferences.PASSIVE + getUuid());
        serverAccount.addPreference(prefPassive);
    }

    @Override
    public String getWaveFileName(Dictation dictation){
        // Joins ID, dash, description and ".m4a" before sanitizing: ID "123" and description
        // "Letter" give "123-Letter.m4a"; a null description becomes the text "null" through
        // string concatenation.
        return sanitizeFilename(phfid+"-"+dictation.getDescription()+".m4a");
    }

    @Override
    public PreferenceScreen buildProfilePreferenceScreen(PreferenceScreen screen) {
        // After the inherited build, the export list is limited to MP4, shown and stored as "MP4",
        // matching the format set in the constructor.
        PreferenceScreen profileScreen = super.buildProfilePreferenceScreen(screen);

        // Export format preferences
        audioExporterPreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid);
        CharSequence[] entriesList = {AudioExporters.MP4.name()};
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
