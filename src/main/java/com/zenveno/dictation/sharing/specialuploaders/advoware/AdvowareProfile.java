/*
 * Represents one upload destination reached over HTTP. The host, port and endpoint path are fixed,
 * while the user, password, database and Kanzlei are read from shared preferences under the
 * profile uuid. A device id is shared by all profiles. The settings screen edits the keys the
 * constructor reads, delete clears them, and the getters expose the values; no keys are reported
 * as required and no XML companion is produced.
 */
package com.zenveno.dictation.sharing.specialuploaders.advoware;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdvowareProfile extends Profile {

	@Override
	public List<String> getRequiredKeys() {
		// Returns an empty list, so this profile reports no setting as required.
		return new ArrayList<>();
	}

    public AdvowareProfile(final Provider provider,
                           final String profileUuid) {
        super(provider, profileUuid);

        // Keys are the plugin prefix, the key's toString and the profile uuid joined together, the
        // same form that delete and buildPreferenceScreen build.
        name = sharedPreferences.getString(
                "com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString()
                        + profileUuid, "");
        host = "www.advo-net.net";

        endpointPath = "/Dictamus/Api/Upload";
        port = 80;

        user = sharedPreferences.getString(
                "com.zenveno.dictation.plugin_" + AdvowarePreferences.USER.toString()
                        + profileUuid, "");
        password = sharedPreferences.getString(
                "com.zenveno.dictation.plugin_" + AdvowarePreferences.PASSWORD.toString()
                        + profileUuid, "");

        database = sharedPreferences.getString(
                "com.zenveno.dictation.plugin_" + AdvowarePreferences.DATABASE.toString()
                        + profileUuid, "");

        kanzlei = sharedPreferences.getString(
                "com.zenveno.dictation.plugin_" + AdvowarePreferences.KANZLEI.toString()
                        + profileUuid, "");

        // The device id is shared by all profiles and created once
        if(!sharedPreferences.contains(
                "com.zenveno.dictation.plugin_" + AdvowarePreferences.DEVICEUUID.toString())) {
            String simpleUUID = UUID.randomUUID().toString();
            // commit writes synchronously, so the read just below finds the new id. delete appends
            // a uuid to each key it removes, so it does not target this shared entry.
            sharedPreferences.edit().putString("com.zenveno.dictation.plugin_"
                    + AdvowarePreferences.DEVICEUUID.toString(), simpleUUID).commit();
        }
        deviceUUID = sharedPreferences.getString(
                "com.zenveno.dictation.plugin_" + AdvowarePreferences.DEVICEUUID.toString(), "");
    }

	String host;
	int port;
	String user;
	String password;
	String database;
	String kanzlei;

	String endpointPath;
	String deviceUUID;

	@Override
	public void delete(final SharedPreferences sharedPreferences) {
		// Removes the uuid and name entries and every AdvowarePreferences key suffixed with this
		// uuid, including HOST and PORT even though the constructor sets those directly, then
		// commits synchronously.
		final SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString()
				+ getUuid());
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString()
				+ getUuid());

		for (final AdvowarePreferences key : AdvowarePreferences
				.values()) {
			editor.remove("com.zenveno.dictation.plugin_" + key.toString()
					+ getUuid());
		}

		editor.commit();
	}

	@Override
	public void buildPreferenceScreen(final PreferenceScreen root) {

		// Builds one server category of text fields whose keys match those the constructor reads;
		// each summary starts from the value loaded when this profile was built.
		PreferenceCategory cat = new PreferenceCategory(root.getContext());
		cat.setTitle(R.string.server);
		root.addPreference(cat);

		EditTextPreference p;

		p = new EditTextPreference(root.getContext());
		p.setKey("com.zenveno.dictation.plugin_" + AdvowarePreferences.USER.toString()
				+ getUuid());
		p.setTitle(R.string.advoware_user);
		p.setDialogTitle(R.string.advoware_user);
		p.setSummary(user);
		addPreferenceChangeListener(p);
		cat.addPreference(p);

		p = new EditTextPreference(root.getContext());
		p.setKey("com.zenveno.dictation.plugin_" + AdvowarePreferences.PASSWORD.toString()
				+ getUuid());
		p.setTitle(R.string.password);
		// The password variation masks the text typed in the edit dialog.
		p.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		p.setDialogTitle(R.string.password);
		// The "." regex replaces each character with an asterisk, so "abc1" shows as "****" and
		// the stored password never appears in the summary.
		p.setSummary(password.replaceAll(".", "*"));
		addPreferenceChangeListener(p, true);
		cat.addPreference(p);

		p = new EditTextPreference(root.getContext());
		p.setKey("com.zenveno.dictation.plugin_" + AdvowarePreferences.DATABASE.toString()
				+ getUuid());
		p.setTitle(R.string.advoware_database);
		p.setDialogTitle(R.string.advoware_database);
		p.setSummary(database);
		addPreferenceChangeListener(p);
		cat.addPreference(p);

		p = new EditTextPreference(root.getContext());
		p.setKey("com.zenveno.dictation.plugin_" + AdvowarePreferences.KANZLEI.toString()
				+ getUuid());
		p.setTitle(R.string.advoware_kanzlei);
		p.setDialogTitle(R.string.advoware_kanzlei);
		p.setSummary(kanzlei);
		addPreferenceChangeListener(p);
		cat.addPreference(p);
	}


	public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getKanzlei() {
        return kanzlei;
    }

    public String getDatabase() {
        return database;
    }

    @Override
	public String getXMLCompanion(final Dictation dictation, final File wavFile) {
		// Returns null, so this destination supplies no XML companion text.
		return null;
	}

	@Override
	public void onSettingsActivityResume(SettingsActivity settingsActivity) {

	}

    public String getEndpointPath() {
        return endpointPath;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }
}
