/*
 * Holds one FTP connection profile: the constructor reads its host, port, login, path, SSL and
 * visibility options from shared preferences under keys of the form
 * "com.zenveno.dictation.plugin_" + setting name + uuid, and the getters hand those values to the
 * sharing code. buildPreferenceScreen creates settings widgets bound to the same keys, so what the
 * user edits there is what a newly constructed profile reads. delete removes the stored keys for
 * this uuid, and getXMLCompanion builds an XML companion file only when the companion option was
 * on at construction. Application-wide keys such as enforced secure connections override the
 * profile's own SSL and verification flags.
 */
package com.zenveno.dictation.sharing.ftp;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.preferences.PreferenceScreenKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.XMLCompanion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the settings of one predefined connection inside FTP plugin
 */
public class FTPProfile extends Profile
{
    /**
     * Host name of the FTP server
     */
    String host;

    /**
     * password for server login (plain-text)
     */
    String password;

    /**
     * FTP path of the FTP server
     */
    protected String path;

    /**
     * FTP port of the FTP server
     */
    int port;

    /**
     * this defines, whether the FTP client should use implicit SSL or not
     */
    protected boolean implicitSsl;

    /**
     * this defines, whether the FTP client should send an XML file together with every dictation
     */
    boolean sendCompanion;

    /**
     * profile or application enforces SSL
     */
    protected boolean ssl;

    /**
     * profile or application enforces SSL Certificate Verification
     */
    protected boolean sslverify;

    /**
     * this defines, whether the FTP client should use passive mode or not
     */
    boolean passive;

    /**
     * username to log in to server (plain-text)
     */
    String username;

    /**
     * this defines, whether the host field is shown in the options for this profile
     */
    private boolean showHost;

    /**
     * Whether the SSL and implicit SSL checkboxes are added to the screen; both are read once in
     * the constructor and default to true.
     */
    private final boolean showSsl;
    private final boolean showImplicitSsl;

    /**
     * checkboxes for SSL and ImplicitSSL
     */
    private CheckBoxPreference boolSSL, boolImplicitSSL;
    /**
     * Whether the SSL certificate verification, path and companion options are shown; like the
     * other show flags they are filled in the constructor with a default of true, so an option is
     * visible unless false has been stored.
     */
    private boolean showSslVerify;
    private boolean showPath;
    private boolean showCompanion;

    /**
     * Every value is looked up with the same prefix and this uuid appended to the setting name, so
     * several profiles can coexist in one SharedPreferences store.
     */
    public FTPProfile(final Provider provider, final String uuid)
    {
        super(provider, uuid);

        name = sharedPreferences.getString("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString()
                                                   + uuid, "");
        host = sharedPreferences.getString("com.zenveno.dictation.plugin_"+FTPPreferences.HOST.toString() + uuid, "");
        // The port is stored as text because the settings screen edits it with an
        // EditTextPreference, and it defaults to "21" when nothing is stored.
        final String portString = sharedPreferences
                .getString("com.zenveno.dictation.plugin_"+FTPPreferences.PORT.toString() + uuid, "21");

        // Any unparsable text falls back to port 21; for example "abc" or " 21" with a leading
        // space both throw NumberFormatException and give 21.
        try
        {
            port = Integer.parseInt(portString);
        }
        catch (final NumberFormatException e)
        {
            port = 21;
        }

        username = sharedPreferences.getString("com.zenveno.dictation.plugin_"+FTPPreferences.USERNAME.toString()
                                                       + uuid, "");
        password = sharedPreferences.getString("com.zenveno.dictation.plugin_"+FTPPreferences.PASSWORD.toString()
                                                       + uuid, "");
        path = sharedPreferences.getString("com.zenveno.dictation.plugin_"+FTPPreferences.PATH.toString() + uuid, "");
        // Concatenating the enum without toString still calls toString implicitly, so this key has
        // the same form as the others.
        ssl = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_"+FTPPreferences.SSL + uuid, false);
        // When the application enforces secure connections, SSL is on no matter what the profile
        // stored.
        ssl = ssl || getEnforceSecureConnection();
        implicitSsl = sharedPreferences
                .getBoolean("com.zenveno.dictation.plugin_"+FTPPreferences.IMPLICITSSL + uuid, false);
        // If no verification flag exists yet, true is written so the persistent verification
        // checkbox later shows as checked; apply writes asynchronously, but the read below
        // defaults to true, so the result is the same either way.
        if (!sharedPreferences.contains("com.zenveno.dictation.plugin_"+FTPPreferences.SSLVERIFY + uuid))
        {
            sharedPreferences.edit().putBoolean("com.zenveno.dictation.plugin_"+FTPPreferences.SSLVERIFY + uuid, true)
                    .apply();
        }
        // Verification is off only when the application does not enforce secure connections and
        // the profile stored false.
        sslverify = sharedPreferences.getBoolean(
                "com.zenveno.dictation.application_"+PreferenceKeys.ENFORESECURECONNECTIONS, false) ||
                sharedPreferences.getBoolean("com.zenveno.dictation.plugin_"+FTPPreferences.SSLVERIFY + uuid, true);
        // Passive mode has no stored setting and is always on.
        passive = true;
        sendCompanion = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_"+PreferenceKeys.COMPANION
                + uuid, false);
        // Visibility flags come from the preference screen keys rather than the setting keys; a
        // missing flag means the option is shown.
        showCompanion = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_"+PreferenceScreenKeys.COMPANION.toString()
                + uuid,true);
        showPath = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_"+PreferenceScreenKeys.PATH.toString()
                + uuid,true);
        showSsl = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_"+PreferenceScreenKeys.SSL.toString()
                + uuid,true);
        showImplicitSsl = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_"+PreferenceScreenKeys.IMPLICITSSL.toString()
                + uuid,true);
        showSslVerify=sharedPreferences.getBoolean("com.zenveno.dictation.plugin_"+PreferenceScreenKeys.IMPLICITSSL.toString()
                + uuid,true);

        showHost = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_"+PreferenceScreenKeys.HOST.toString()
                + uuid,true);
    }

    /**
     * Uses the editor of the store passed in rather than the profile's own sharedPreferences, and
     * removes only the UUID and NAME keys plus the eight FTPPreferences keys for this uuid.
     */
    @Override
    public void delete(SharedPreferences prefs) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.UUID.toString() + getUuid());
        editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString() + getUuid());
        for (FTPPreferences toRemove : FTPPreferences.values()) {
            editor.remove("com.zenveno.dictation.plugin_"+toRemove.toString() + getUuid());

        }
        editor.apply();

    }

    /**
     * Only the host setting is reported as required, passed through addKeyHelper by its enum name.
     */
    @Override
    public List<String> getRequiredKeys() {
        final List<String> requiredKeys = new ArrayList<String>();
        addKeyHelper(requiredKeys, FTPPreferences.HOST.toString());
        return requiredKeys;
    }


    public boolean showImplicitSSL() {
        return showImplicitSsl;
    }

    public boolean showSSL() {
        return showSsl;
    }

    public boolean showVerifySSL() {
        return showSslVerify;
    }

    public boolean showHost() {
        return showHost;
    }

    /**
     * Each widget's key equals the one the constructor reads, so saved edits reach the next
     * FTPProfile built for this uuid. Widgets are created even when hidden; a show flag only
     * decides whether they are added to a category.
     */
    @Override
    public void buildPreferenceScreen(final PreferenceScreen preferenceScreen) {

        PreferenceCategory category = new PreferenceCategory(preferenceScreen.getContext());
        category.setTitle(R.string.server);

        // The server category is added only if at least one of host, path or companion is visible.
        if ((showHost() || showPath || showCompanion)) {
            preferenceScreen.addPreference(category);

            final EditTextPreference hostPreference = new EditTextPreference(preferenceScreen.getContext());
            hostPreference.setKey("com.zenveno.dictation.plugin_" + FTPPreferences.HOST.toString() + getUuid());
            hostPreference.setTitle(R.string.host);
            hostPreference.setDialogTitle(R.string.host);
            // The summary shows the value loaded at construction, not a value read again from the
            // store.
            hostPreference.setSummary(host);
            addPreferenceChangeListener(hostPreference);
            if (showHost()) {
                category.addPreference(hostPreference);
            }


            final EditTextPreference portPreference = new EditTextPreference(preferenceScreen.getContext());
            portPreference.setKey("com.zenveno.dictation.plugin_" + FTPPreferences.PORT.toString() + getUuid());
            portPreference.setTitle(R.string.port);
            // The port field accepts plain text, not just digits, so invalid input is only handled
            // by the constructor's fallback to 21.
            portPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
            portPreference.setDialogTitle(R.string.port);
            portPreference.setSummary("" + port);
            addPreferenceChangeListener(portPreference);
            // The port field follows the host visibility flag, so hiding the host also hides the
            // port.
            if (showHost()) {
            category.addPreference(portPreference);
            }


            final EditTextPreference pathPreference = new EditTextPreference(preferenceScreen.getContext());
            pathPreference.setKey("com.zenveno.dictation.plugin_" + FTPPreferences.PATH.toString() + getUuid());
            pathPreference.setTitle(R.string.path);
            pathPreference.setDialogTitle(R.string.path);
            pathPreference.setSummary(path);
            addPreferenceChangeListener(pathPreference);
            if (showPath) {
                category.addPreference(pathPreference);
            }

            //xml companion file send?
            final CheckBoxPreference boolCompanion = new CheckBoxPreference(preferenceScreen.getContext());
            boolCompanion.setTitle(R.string.companion);
            boolCompanion.setPersistent(true);
            // Uses PreferenceKeys.COMPANION with this uuid, the same key that fills sendCompanion
            // in the constructor.
            boolCompanion.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.COMPANION + getUuid());
            if (showCompanion) {
                category.addPreference(boolCompanion);
            }

        }


        // The login category with username and password is always shown, regardless of any show
        // flag.
        PreferenceCategory logincat = new PreferenceCategory(preferenceScreen.getContext());
        logincat.setTitle(R.string.login);
        preferenceScreen.addPreference(logincat);

        final EditTextPreference usernamePreference = new EditTextPreference(preferenceScreen.getContext());
        usernamePreference.setKey("com.zenveno.dictation.plugin_" + FTPPreferences.USERNAME.toString() + getUuid());
        usernamePreference.setTitle(R.string.username);
        usernamePreference.setDialogTitle(R.string.username);
        usernamePreference.setSummary(username);
        addPreferenceChangeListener(usernamePreference);
        logincat.addPreference(usernamePreference);

        final EditTextPreference passwordPreference = new EditTextPreference(preferenceScreen.getContext());
        passwordPreference.setKey("com.zenveno.dictation.plugin_" + FTPPreferences.PASSWORD.toString() + getUuid());
        passwordPreference.setTitle(R.string.password);
        passwordPreference.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordPreference.setDialogTitle(R.string.password);
        // Each character is masked, so a password "abc" shows as "***" and its length stays
        // visible.
        passwordPreference.setSummary(password.replaceAll(".", "*"));
        addPreferenceChangeListener(passwordPreference, true);
        logincat.addPreference(passwordPreference);

        // The security category exists only if SSL or implicit SSL is visible; the verification
        // checkbox sits inside this block, so it is hidden whenever both are hidden, even if its
        // own flag is true.
        if ((showImplicitSSL() || showSSL())) {
            PreferenceCategory seccat = new PreferenceCategory(preferenceScreen.getContext());
            seccat.setTitle(R.string.security);
            preferenceScreen.addPreference(seccat);

            //The implicit SSL check box
            boolImplicitSSL = new CheckBoxPreference(preferenceScreen.getContext());
            boolImplicitSSL.setTitle(R.string.sslimplicit);
            boolImplicitSSL.setPersistent(true);
            boolImplicitSSL.setKey("com.zenveno.dictation.plugin_" + FTPPreferences.IMPLICITSSL + getUuid());
            // The implicit SSL box starts enabled only when SSL was on at construction, which
            // includes enforced secure connections.
            boolImplicitSSL.setEnabled(ssl);

            //The overall SSL check box, enables/disables the implicit SSL check box
            boolSSL = new CheckBoxPreference(preferenceScreen.getContext());
            boolSSL.setTitle(R.string.ssl);
            boolSSL.setPersistent(true);
            boolSSL.setKey("com.zenveno.dictation.plugin_" + FTPPreferences.SSL + getUuid());
            // The listener reaches the implicit SSL box through the field, which was assigned just
            // above, so it controls the box created in this same call.
            boolSSL.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {

                    if (preference.getKey().equalsIgnoreCase("com.zenveno.dictation.plugin_" + FTPPreferences.SSL + getUuid())) {
                        // A CheckBoxPreference reports its new value as a Boolean, so the cast
                        // holds. Unchecking SSL disables and clears implicit SSL, so implicit SSL
                        // is never left on without SSL.
                        boolImplicitSSL.setEnabled((Boolean) newValue);
                        if (!(Boolean) newValue) {
                            boolImplicitSSL.setChecked(false);
                        }
                    }

                    // Returning true lets the new SSL value be stored.
                    return true;
                }
            });


            if (showSSL()) {
                seccat.addPreference(boolSSL);
            }
            if (showImplicitSSL()) {
                seccat.addPreference(boolImplicitSSL);
            }
            if (showVerifySSL()) {
                //Verify SSL certificates
                final CheckBoxPreference boolSSLVerify = new CheckBoxPreference(preferenceScreen.getContext());
                boolSSLVerify.setTitle(R.string.verifyssl);
                boolSSLVerify.setPersistent(true);
                boolSSLVerify.setKey("com.zenveno.dictation.plugin_" + FTPPreferences.SSLVERIFY + getUuid());
                // When the application enforces secure connections the verification box is locked,
                // and the next line shows it checked whatever the profile stored.
                boolSSLVerify.setEnabled(!sharedPreferences.getBoolean("com.zenveno.dictation.application_"+
                        PreferenceKeys.ENFORESECURECONNECTIONS, false));
                boolSSLVerify.setChecked(sslverify || sharedPreferences.getBoolean(
                        "com.zenveno.dictation.application_"+PreferenceKeys.ENFORESECURECONNECTIONS, false));
                seccat.addPreference(boolSSLVerify);
            }
        }
        // finished add SSL and implicit SSL checkboxes
    }

    /**
     * Always true; buildPreferenceScreen does not consult it and ties the port field to the host
     * flag instead.
     */
    public boolean showPort() {
        return true;
    }


    /**
     * Already includes the application-wide enforcement, as computed in the constructor.
     */
    public boolean getSSLVerify() {
        return sslverify;
    }

    /**
     * The profile needs no extra work when the settings activity resumes.
     */
    @Override
    public void onSettingsActivityResume(SettingsActivity settingsActivity) {

    }

    @Override
    public String getXMLCompanion(final Dictation dictation, final File dictationFile) {
        // Returns null when the companion option was off at construction; otherwise the
        // application-level initials, defaulting to an empty string, go into the generated XML.
        if (sendCompanion) {
            return XMLCompanion
                    .getXMLCompanion(this, dictation,
                            sharedPreferences.getString("com.zenveno.dictation.application_"+PreferenceKeys.INITIALS, ""),
                            dictationFile, getXmlAdditionalElements());
        }
        return null;
    }

    public boolean isImplicitSsl() {
        return implicitSsl;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * A null path is replaced by an empty string and stored back; the result is trimmed, so " /in
     * " gives "/in", while the field keeps its untrimmed text.
     */
    public String getPath() {
        if (path==null) path="";
        return path.trim();
    }

    /**
     * True when the profile stored SSL or the application enforces secure connections.
     */
    public boolean getSSL() {
        return ssl;
    }
}
