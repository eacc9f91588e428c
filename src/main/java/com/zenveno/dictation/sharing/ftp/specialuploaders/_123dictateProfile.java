/*
 * Configures an FTP upload target whose settings are kept in shared preferences. Each key joins a
 * fixed plugin prefix, a _123dictatePreferences or PreferenceKeys constant name, and the profile
 * uuid. The constructor loads the settings into fields, seeds missing host and port keys, fixes
 * the path and SSL mode, and resolves the audio exporter from a per-profile choice that can defer
 * to the application-wide default. The four show overrides return false, buildPreferenceScreen
 * offers login fields and a passive checkbox, and delete removes the stored keys.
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

public class _123dictateProfile extends FTPProfile {
	/**
	 * Filled once by the constructor; afterwards only the null guard in getPath writes any of
	 * them.
	 */
	String host, path, username, password;
	int port;
	boolean ssl, passive, implicitSsl;

	public _123dictateProfile(Provider provider, String uuid) {
		super(provider, uuid);
		this.name = sharedPreferences.getString("com.zenveno.dictation.plugin_"
				+ PreferenceKeys.NAME.toString() + uuid, "");
		// The built-in host is used when no value is stored for this uuid, and the next block
		// writes it back with a synchronous commit.
		this.host = sharedPreferences.getString(
				"com.zenveno.dictation.plugin_" + _123dictatePreferences.HOST.toString() + uuid,
				"secure.123dictate.com");
		if (!sharedPreferences.contains("com.zenveno.dictation.plugin_"
				+ _123dictatePreferences.HOST.toString() + uuid))
			sharedPreferences
					.edit()
					.putString(
							"com.zenveno.dictation.plugin_" + _123dictatePreferences.HOST.toString()
									+ uuid, host).commit();

		// Parsing mirrors the stored text: "21" gives 21, while unparseable text such as "abc"
		// gives 21 and leaves the stored string unchanged, since only a missing key is written.
		String portString = sharedPreferences.getString("com.zenveno.dictation.plugin_"
				+ _123dictatePreferences.PORT.toString() + uuid, "21");
		try {
			port = Integer.parseInt(portString);
		} catch (NumberFormatException e) {
			port = 21;
		}
		if (!sharedPreferences.contains("com.zenveno.dictation.plugin_"
				+ _123dictatePreferences.PORT.toString() + uuid))
			sharedPreferences
					.edit()
					.putString(
							"com.zenveno.dictation.plugin_" + _123dictatePreferences.PORT.toString()
									+ uuid, "" + port).commit();
		this.username = sharedPreferences.getString("com.zenveno.dictation.plugin_"
				+ _123dictatePreferences.USERNAME.toString() + uuid, "");
		this.password = sharedPreferences.getString("com.zenveno.dictation.plugin_"
				+ _123dictatePreferences.PASSWORD.toString() + uuid, "");
		// Path, SSL and implicit SSL come from code rather than storage: no path, explicit SSL on,
		// implicit SSL off.
		this.path = "";
		this.ssl = true;
		this.implicitSsl = false;

		// Application-wide exporter name, defaulting to WAV when it is unset.
		String globalDefaultAudioExporterLiteral = sharedPreferences.getString(
				"com.zenveno.dictation.application_" + PreferenceKeys.AUDIOEXPORTER, "WAV");
		// Per-profile choice; an absent key means "Global Default".
		this.audioExporterLiteral = sharedPreferences
				.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER
						+ uuid, "Global Default");
		// "Global Default" or "Standard", in any letter case, defers to the application value. WAV
		// or IMA4 are used as given, and any other global name falls back to IMA4, so a global
		// "WAV" yields AudioExporters.WAV. An explicit per-profile name such as "IMA4" goes
		// straight to valueOf, which throws IllegalArgumentException if no constant has that exact
		// name.
		if (this.audioExporterLiteral.equalsIgnoreCase("Global Default")
				|| this.audioExporterLiteral.equalsIgnoreCase("Standard")) {
			if (globalDefaultAudioExporterLiteral
					.equalsIgnoreCase("IMA4")
					|| globalDefaultAudioExporterLiteral
							.equalsIgnoreCase("WAV"))
				this.audioExporter = AudioExporters
						.valueOf(globalDefaultAudioExporterLiteral);
			else
				this.audioExporter = AudioExporters.IMA4;
		} else
			this.audioExporter = AudioExporters
					.valueOf(this.audioExporterLiteral);
	}

	/**
	 * Lists only the host key name, added through the inherited addKeyHelper.
	 */
	@Override
	public List<String> getRequiredKeys() {
		List<String> ret = new ArrayList<String>();
		addKeyHelper(ret, _123dictatePreferences.HOST.toString());
		return ret;
	}

	/**
	 * Returns false, as do the next three show overrides, so SSL, implicit SSL, host and port all
	 * report false.
	 */
	@Override
	public boolean showSSL() {
		return false;
	}

	@Override
	public boolean showImplicitSSL() {
		return false;
	}

	@Override
	public boolean showHost() {
		return false;
	}

	@Override
	public boolean showPort() {
		return false;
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
	 * Removes the uuid, name and every _123dictatePreferences key for this profile through one
	 * editor, so the single commit writes all removals together.
	 */
	@Override
	public void delete(SharedPreferences sharedPreferences) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
		for (_123dictatePreferences key : _123dictatePreferences.values()) {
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

		EditTextPreference usernamePreference = new EditTextPreference(
				screen.getContext());
		// The key matches the one the constructor reads, so an edited username is what the next
		// profile object loads.
		usernamePreference.setKey("com.zenveno.dictation.plugin_"
				+ _123dictatePreferences.USERNAME.toString() + getUuid());
		usernamePreference.setTitle(R.string.username);
		usernamePreference.setDialogTitle(R.string.username);
		usernamePreference.setSummary(this.username);
		addPreferenceChangeListener(usernamePreference);
		loginCategory.addPreference(usernamePreference);

		EditTextPreference passwordPreference = new EditTextPreference(
				screen.getContext());
		passwordPreference.setKey("com.zenveno.dictation.plugin_"
				+ _123dictatePreferences.PASSWORD.toString() + getUuid());
		passwordPreference.setTitle(R.string.password);
		passwordPreference.getEditText().setInputType(
				EditorInfo.TYPE_CLASS_TEXT
						| EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		passwordPreference.setDialogTitle(R.string.password);
		// Masks one star per character, so "abc" shows "***".
		passwordPreference.setSummary(this.password.replaceAll(".", "*"));
		addPreferenceChangeListener(passwordPreference, true);
		loginCategory.addPreference(passwordPreference);

		PreferenceCategory serverCategory = new PreferenceCategory(
				screen.getContext());
		serverCategory.setTitle(R.string.server);
		screen.addPreference(serverCategory);

		CheckBoxPreference passivePreference = new CheckBoxPreference(
				screen.getContext());
		passivePreference.setTitle(R.string.passive);
		// Persistent under the PASSIVE key for this uuid, so toggling writes that stored flag.
		passivePreference.setPersistent(true);
		passivePreference.setKey("com.zenveno.dictation.plugin_" + _123dictatePreferences.PASSIVE
				+ getUuid());
		serverCategory.addPreference(passivePreference);
	}

	/**
	 * After the superclass builds the screen, the exporter preference is bound to this profile's
	 * uuid key. It is limited to WAV, IMA4 and the inherited globalDefaultName, with entry values
	 * equal to the labels.
	 */
	@Override
	public PreferenceScreen buildProfilePreferenceScreen(
			PreferenceScreen screen) {
		PreferenceScreen profileScreen = super
				.buildProfilePreferenceScreen(screen);
		audioExporterPreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER
				+ uuid);
		CharSequence[] entriesAndValues = {
				AudioExporters.WAV.name(), AudioExporters.IMA4.name(),
				globalDefaultName };
		audioExporterPreference.setEntries(entriesAndValues);
		audioExporterPreference.setEntryValues(entriesAndValues);
		return profileScreen;
	}

}
