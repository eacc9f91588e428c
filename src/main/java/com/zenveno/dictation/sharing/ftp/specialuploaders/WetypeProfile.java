/*
 * Configures an FTP upload target from per-profile settings kept in shared preferences. Each key
 * is built from a fixed plugin prefix, a WetypePreferences or PreferenceKeys constant name, and
 * the profile uuid. The constructor reads those settings into fields and seeds missing host, port
 * and passive keys so the settings screen finds them. It fixes the path, SSL mode and MP4 audio
 * exporter in code. The getters expose the fields through the FTPProfile overrides, the two build
 * methods shape what a user can edit, and delete clears the stored keys again.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.inputmethod.EditorInfo;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.ftp.FTPProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * FTP profile whose settings live in shared preferences under "com.zenveno.dictation.plugin_" + key
 * name + uuid. The screen built here edits only username, password and the passive checkbox.
 */
public class WetypeProfile extends FTPProfile {
	/**
	 * Filled once by the constructor; nothing in this class writes them afterwards except the null
	 * guard in getPath.
	 */
	String host, path, username, password;
	int port;
	boolean ssl, passive, implicitSsl;
	public WetypeProfile(Provider provider, String uuid) {
		super(provider, uuid);
		// An absent name key yields an empty display name.
		this.name = sharedPreferences.getString("com.zenveno.dictation.plugin_"
				+ PreferenceKeys.NAME.toString() + uuid, "");
		// Falls back to the built-in host when no value is stored for this uuid.
		this.host = sharedPreferences.getString(
				"com.zenveno.dictation.plugin_" + WetypePreferences.HOST.toString() + uuid,
				"dm.wetype.uk");
		// Writes the default host back only when the key is missing, so the key exists afterwards;
		// commit writes synchronously on the calling thread.
		if (!sharedPreferences.contains("com.zenveno.dictation.plugin_"
				+ WetypePreferences.HOST.toString() + uuid))
			sharedPreferences
					.edit()
					.putString(
							"com.zenveno.dictation.plugin_" + WetypePreferences.HOST.toString() + uuid,
							host).commit();
		// Port is stored as text, so "21" parses to 21.
		String portString = sharedPreferences.getString("com.zenveno.dictation.plugin_"
				+ WetypePreferences.PORT.toString() + uuid, "21");
		try {
			port = Integer.parseInt(portString);
		} catch (NumberFormatException e) {
			// Stored text such as "abc" fails to parse and gives port 21, while the stored string
			// stays as it is because the next block only writes a missing key.
			port = 21;
		}
		// Seeds the port key with the parsed value, which is "21" on first creation.
		if (!sharedPreferences.contains("com.zenveno.dictation.plugin_"
				+ WetypePreferences.PORT.toString() + uuid))
			sharedPreferences
					.edit()
					.putString("com.zenveno.dictation.plugin_" + WetypePreferences.PORT.toString()
							+ uuid, "" + port).commit();
		// Username and password default to empty strings, so the password summary built later gets
		// a non-null string from here.
		this.username = sharedPreferences.getString("com.zenveno.dictation.plugin_"
				+ WetypePreferences.USERNAME.toString() + uuid, "");
		this.password = sharedPreferences.getString("com.zenveno.dictation.plugin_"
				+ WetypePreferences.PASSWORD.toString() + uuid, "");
		// Path, SSL and implicit SSL come from code with no stored key read: no path, explicit SSL
		// on, implicit SSL off.
		this.path = "";
		this.ssl = true;
		this.implicitSsl = false;
		// Seeds the passive key with true when it is absent, so the persistent checkbox built in
		// buildPreferenceScreen starts checked.
		if (!sharedPreferences.contains("com.zenveno.dictation.plugin_"
				+ WetypePreferences.PASSIVE.toString() + uuid))
			sharedPreferences
					.edit()
					.putBoolean(
							"com.zenveno.dictation.plugin_" + WetypePreferences.PASSIVE.toString()
									+ uuid, true).commit();
		this.passive = true;
		// No stored exporter setting is read; MP4 matches the single choice offered in
		// buildProfilePreferenceScreen.
		this.audioExporter = AudioExporters.MP4;
	}

	/**
	 * Lists only the host key name, added through the inherited addKeyHelper.
	 */
	@Override
	public List<String> getRequiredKeys() {
		List<String> ret = new ArrayList<String>();
		addKeyHelper(ret, WetypePreferences.HOST.toString());
		return ret;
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

	@Override
	public String getPassword() {
		return password;
	}

	/**
	 * Turns a null path into an empty string and keeps it, so callers get a non-null value.
	 */
	@Override
	public String getPath() {
		if (path == null)
			path = "";
		return path;
	}

	@Override
	public boolean getSSL() {
		return ssl;
	}

	/**
	 * Nothing needs refreshing when the settings screen resumes.
	 */
	@Override
	public void onSettingsActivityResume(SettingsActivity settingsActivity) {
	}

	/**
	 * Removes the uuid, name and every WetypePreferences key for this profile through one editor,
	 * so all removals are written by the single commit.
	 */
	@Override
	public void delete(SharedPreferences sharedPreferences) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
		for (WetypePreferences key : WetypePreferences.values()) {
			editor.remove("com.zenveno.dictation.plugin_" + key.toString() + getUuid());
		}
		editor.commit();
	}

	@Override
	public void buildPreferenceScreen(PreferenceScreen screen) {
		PreferenceCategory loginCategory = new PreferenceCategory(
				screen.getContext());
		loginCategory.setTitle(R.string.login);
		screen.addPreference(loginCategory);

		// The key matches the one the constructor reads, so an edited username is what the next
		// profile object loads.
		EditTextPreference usernamePreference = new EditTextPreference(
				screen.getContext());
		usernamePreference.setKey("com.zenveno.dictation.plugin_"
				+ WetypePreferences.USERNAME.toString() + getUuid());
		usernamePreference.setTitle(R.string.username);
		usernamePreference.setDialogTitle(R.string.username);
		// Shows the value loaded at construction time.
		usernamePreference.setSummary(this.username);
		addPreferenceChangeListener(usernamePreference);
		loginCategory.addPreference(usernamePreference);

		EditTextPreference passwordPreference = new EditTextPreference(
				screen.getContext());
		passwordPreference.setKey("com.zenveno.dictation.plugin_"
				+ WetypePreferences.PASSWORD.toString() + getUuid());
		passwordPreference.setTitle(R.string.password);
		passwordPreference.getEditText().setInputType(
				EditorInfo.TYPE_CLASS_TEXT
						| EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		passwordPreference.setDialogTitle(R.string.password);
		// Masks one star per character, so "abc" shows "***"; the regex dot does not match line
		// terminators, so those are left unmasked.
		passwordPreference.setSummary(this.password.replaceAll(".", "*"));
		// Uses the two-argument listener overload with true, unlike the username preference.
		addPreferenceChangeListener(passwordPreference, true);
		loginCategory.addPreference(passwordPreference);

		PreferenceCategory serverCategory = new PreferenceCategory(
				screen.getContext());
		serverCategory.setTitle(R.string.server);
		screen.addPreference(serverCategory);

		CheckBoxPreference passivePreference = new CheckBoxPreference(
				screen.getContext());
		passivePreference.setTitle(R.string.passive);
		// Persistent under the same key the constructor seeds, so toggling writes the stored
		// passive flag.
		passivePreference.setPersistent(true);
		passivePreference.setKey("com.zenveno.dictation.plugin_" + WetypePreferences.PASSIVE.toString()
				+ getUuid());
		serverCategory.addPreference(passivePreference);

	}

	/**
	 * After the superclass builds the screen, the audio exporter preference is bound to this
	 * profile's uuid key, limited to one MP4 entry and preselected to it.
	 */
	@Override
	public PreferenceScreen buildProfilePreferenceScreen(
			PreferenceScreen screen) {
		PreferenceScreen profileScreen = super.buildProfilePreferenceScreen(screen);
		audioExporterPreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER
				+ uuid);
		audioExporterPreference.setValue(AudioExporters.MP4.name());
		CharSequence[] entriesAndValues = {AudioExporters.MP4.name()};
		audioExporterPreference.setEntries(entriesAndValues);
		audioExporterPreference.setEntryValues(entriesAndValues);
		
		return profileScreen;
	}
	
	/**
	 * Returns the flag set in the constructor.
	 */
	public boolean getPassive() {
		return passive;
	}

}
