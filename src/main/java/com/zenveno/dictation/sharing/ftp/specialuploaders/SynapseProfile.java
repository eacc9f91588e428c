/*
 * Defines an FTP upload profile that uses implicit TLS on port 990 with certificate checking
 * enabled. Host, path and TLS flags are constants, while name, login and audio format come from
 * SharedPreferences. Its username and password keys, and the keys delete removes, are built from
 * PreScribePreferences constant names plus this profile's uuid, with the uuid keeping each
 * profile's entries distinct. Uploaded file names combine the username, the dictation time in UTC
 * and its description, passed through sanitizeFilename.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.ftp.FTPProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Synapse Medical FTP upload profile
 */
public class SynapseProfile extends FTPProfile {

	/**
	 * Only username and password are loaded from preferences; the rest are set as constants below.
	 */
	String username;
	String password;
	String host;
	int port;
	String path;
	boolean implicitSsl;
	boolean ssl;
	boolean passive;

	public SynapseProfile(Provider provider, String uuid) {
        super(provider, uuid);

        this.name = this.sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + uuid, "");

        this.host = "ftp.synapsemedical.com.au";
        // Port 990 pairs with implicitSsl, where TLS starts as soon as the connection opens.
        // Unlike the other profiles, no port entry is seeded into preferences.
        this.port = 990;
        this.username = this.sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreScribePreferences.USERNAME.toString() + uuid, "");
        this.password = this.sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreScribePreferences.PASSWORD.toString() + uuid, "");
        this.path = "";
        this.ssl = true;
        this.implicitSsl = true;
        // sslverify is an inherited field; it is set to true here alongside ssl and implicitSsl.
        this.sslverify = true;

        // A per-profile value of "Global Default" or "Standard" uses the app-wide exporter only if
        // it is IMA4 or WAV ignoring case, otherwise IMA4. Example: profile "Global Default" with
        // global "WAV" gives WAV.
        String audioExporterGlobal = this.sharedPreferences.getString("com.zenveno.dictation.application_" + PreferenceKeys.AUDIOEXPORTER, "WAV");
        this.audioExporterLiteral = this.sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid, "Global Default");
        if (this.audioExporterLiteral.equalsIgnoreCase("Global Default") || this.audioExporterLiteral.equalsIgnoreCase("Standard")) {
            if (audioExporterGlobal.equalsIgnoreCase("IMA4") || audioExporterGlobal.equalsIgnoreCase("WAV")) {
                this.audioExporter = AudioExporters.valueOf(audioExporterGlobal);
            } else {
                this.audioExporter = AudioExporters.IMA4;
            }
        } else {
            // valueOf needs an exact constant name; any other stored value throws
            // IllegalArgumentException.
            this.audioExporter = AudioExporters.valueOf(this.audioExporterLiteral);
        }
    }

    /**
     * The required keys are the username and password names shared with the key scheme used
     * throughout this class.
     */
    @Override
    public List<String> getRequiredKeys() {
        List<String> keys = new ArrayList<String>();
        addKeyHelper(keys, PreScribePreferences.USERNAME.toString());
        addKeyHelper(keys, PreScribePreferences.PASSWORD.toString());
        return keys;
    }

    @Override
    public boolean isImplicitSsl() {
        return this.implicitSsl;
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    /**
     * A new SimpleDateFormat is built per call, so no formatter state is shared between calls.
     * Pinning UTC makes the name independent of the device time zone. Example: username "ab" and
     * description "notes" give "ab_" + date "T" time "Z" + "_notes.wav", before sanitizeFilename
     * adjusts it.
     */
    @Override
    public String getWaveFileName(Dictation dictation) {
        // username, the dictation's UTC timestamp to the second and description
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);
        String dateAsISO = df.format(dictation.getDate());
        return sanitizeFilename(this.username + "_" + dateAsISO + "_" + dictation.getDescription() + ".wav");
    }

    /**
     * The path is fixed at "" and is restored to "" if the package-visible field was cleared.
     */
    @Override
    public String getPath() {
        if (this.path == null) {
            this.path = "";
        }
        return this.path;
    }

    @Override
    public boolean getSSL() {
        return this.ssl;
    }

    /**
     * A single commit removes the UUID and name entries plus every PreScribePreferences-named key
     * for this uuid, which covers the username and password entries this profile reads.
     */
    @Override
    public void delete(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor settingsEditor = sharedPreferences.edit();

        // remove UUID and profile name
        settingsEditor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
        settingsEditor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());

        // remove all custom settings associated with this profile
        for (PreScribePreferences pref : PreScribePreferences.values()) {
            settingsEditor.remove("com.zenveno.dictation.plugin_" + pref.toString() + getUuid());
        }

        // commit changes
        settingsEditor.commit();
    }

    /**
     * Login fields bind to the same keys the constructor reads, so edits load into the next
     * profile built for this uuid.
     */
    @Override
    public void buildPreferenceScreen(PreferenceScreen ps) {

        final PreferenceCategory loginCategory = new PreferenceCategory(ps.getContext());
        loginCategory.setTitle(R.string.login);
        ps.addPreference(loginCategory);
        final EditTextPreference usernamePref = new EditTextPreference(ps.getContext());
        usernamePref.setKey("com.zenveno.dictation.plugin_" + PreScribePreferences.USERNAME.toString() + getUuid());
        usernamePref.setTitle(R.string.username);
        usernamePref.setDialogTitle(R.string.username);
        usernamePref.setSummary(this.username);
        addPreferenceChangeListener(usernamePref);
        loginCategory.addPreference(usernamePref);

        final EditTextPreference passwordPref = new EditTextPreference(ps.getContext());
        passwordPref.setKey("com.zenveno.dictation.plugin_" + PreScribePreferences.PASSWORD.toString() + getUuid());
        passwordPref.setTitle(R.string.password);
        // make sure the dialog makes the EditText blind
        passwordPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordPref.setDialogTitle(R.string.password);
        // Each character except line terminators is replaced by "*", hiding the password while
        // keeping its length.
        passwordPref.setSummary(password.replaceAll(".", "*")); // censor password in summary
        addPreferenceChangeListener(passwordPref, true);
        loginCategory.addPreference(passwordPref);

        final PreferenceCategory serverSettingsCategory = new PreferenceCategory(ps.getContext());
        serverSettingsCategory.setTitle(R.string.server);
        ps.addPreference(serverSettingsCategory);
    }

    /**
     * Builds the base screen, then binds the inherited exporter preference to this uuid's
     * AUDIOEXPORTER key.
     */
    @Override
    public PreferenceScreen buildProfilePreferenceScreen(PreferenceScreen ps) {
        ps = super.buildProfilePreferenceScreen(ps);

        // set correct key to save preference
        this.audioExporterPreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + this.uuid);

        // set correct entries for dialog
        CharSequence[] entries = {AudioExporters.WAV.name(), AudioExporters.IMA4.name(), this.globalDefaultName};
        // Labels and stored values are the same strings, so the saved choice is exactly what the
        // constructor matches or passes to valueOf.
        this.audioExporterPreference.setEntries(entries);
        this.audioExporterPreference.setEntryValues(entries);

        return ps;
    }

    /**
     * Host, port and both SSL flags are fixed in the constructor, so none is offered for display.
     */
    @Override
    public boolean showHost() {
        return false;
    }

    @Override
    public boolean showPort() {
        return false;
    }

    @Override
    public boolean showSSL() {
        return false;
    }

    @Override
    public boolean showImplicitSSL() {
        return false;
    }

    @Override
    public void onSettingsActivityResume(SettingsActivity sa) {
    }
}
