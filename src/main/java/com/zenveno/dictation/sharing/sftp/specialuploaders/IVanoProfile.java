/*
 * SFTP profile whose host, port 2020, username, password and path are fixed in the constructor.
 * The user supplies only a client reference, which is written into the XML companion header as
 * "ClientRef", so every upload carries a companion. The audio format comes from a per-profile
 * setting and falls back to the application default, limited to WAV or IMA4.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.XMLCompanion;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.sftp.SFTPProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IVanoProfile extends SFTPProfile {

	int port;
	String host;
	String path;
	String username;
	String password;
	boolean passive;
	String clientRef;
	boolean implicitSsl;
	boolean ssl;

	@Override
	public List<String> getRequiredKeys() {
		List<String> keys = new ArrayList<String>();
		// The client reference is the only value the user must supply.
		addKeyHelper(keys, IVanoPreferences.CLIENTREF.toString());
		return keys;
	}

	public IVanoProfile(Provider provider, String uuid) {
		super(provider, uuid);
		this.name = sharedPreferences.getString("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString()+uuid, "");
		this.host = "upload-service-b.example";
		this.clientRef = sharedPreferences.getString("com.zenveno.dictation.plugin_"+IVanoPreferences.CLIENTREF.toString()+uuid, "");
		this.port = 2020;
		this.username = "USERNAME_PLACEHOLDER";
		this.password = "PASSWORD_PLACEHOLDER";
		this.path = "USERNAME_PLACEHOLDER";

		// Reads the application-wide format, defaulting to "WAV" when none is stored.
		String defaultWaveFormat = sharedPreferences
				.getString("com.zenveno.dictation.application_"+PreferenceKeys.AUDIOEXPORTER, "WAV");

		audioExporterLiteral = sharedPreferences.getString("com.zenveno.dictation.plugin_"+PreferenceKeys.AUDIOEXPORTER+uuid, "Global Default");
		// For example, a stored "Global Default" with a global "MP4" selects IMA4, and with a
		// global "WAV" selects WAV. Any other stored literal is passed to valueOf and must match
		// an enum constant name exactly.
		if (audioExporterLiteral.equalsIgnoreCase("Global Default") || audioExporterLiteral.equalsIgnoreCase("Standard"))
			if (defaultWaveFormat.equalsIgnoreCase(AudioExporters.IMA4.name())|| (defaultWaveFormat.equalsIgnoreCase(AudioExporters.WAV.name())))
				this.audioExporter = AudioExporters.valueOf(defaultWaveFormat);
			else
				this.audioExporter = AudioExporters.IMA4;
		else
			this.audioExporter = AudioExporters.valueOf(audioExporterLiteral);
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
	public String getWaveFileName(Dictation dictation) {
		// The dot-separated extension is what SFTPWorker's companion regex replaces to name the
		// XML file.
		return dictation.getUuid() + "." + audioExporter.getFileExtension();
	}

	@Override
	public String getPath() {
		if (path == null)
			path = "";
		return path;
	}

	@Override
	public String getXMLCompanion(Dictation dictation, File wavFile) {
		// An unset client reference goes into the header as an empty string.
		HashMap<String, String> additionalHeaderValues = new HashMap<String, String>();
		additionalHeaderValues.put("ClientRef", clientRef);
		return XMLCompanion.getXMLCompanion(this, dictation, getInitials(),
				wavFile, additionalHeaderValues);
	}
	
	@Override
	public void delete(SharedPreferences prefs) {
		// Removes the uuid and name entries and every IVanoPreferences entry for this uuid,
		// committing synchronously.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.UUID.toString() + getUuid());
		editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString() + getUuid());
		for (IVanoPreferences pref : IVanoPreferences.values()) {
			editor.remove("com.zenveno.dictation.plugin_"+pref.toString() + getUuid());
		}
		editor.commit();
	}

	@Override
	public void onSettingsActivityResume(SettingsActivity settingsActivity) {
		
	}

	@Override
	public void buildPreferenceScreen(PreferenceScreen psc) {
		PreferenceCategory loginCategory = new PreferenceCategory(
				psc.getContext());
		loginCategory.setTitle(R.string.login);
		psc.addPreference(loginCategory);
		EditTextPreference editText = new EditTextPreference(psc.getContext());
		editText.setKey("com.zenveno.dictation.plugin_"+IVanoPreferences.CLIENTREF.toString() + getUuid());
		editText.setTitle(R.string.clientref);
		editText.setDialogTitle(R.string.clientref);
		// The summary uses the client reference read in the constructor rather than reading
		// preferences again.
		editText.setSummary(clientRef);
		this.addPreferenceChangeListener(editText);
		loginCategory.addPreference(editText);
	}
	@Override
	public PreferenceScreen buildProfilePreferenceScreen(PreferenceScreen preferenceScreen){
		PreferenceScreen screen = super.buildProfilePreferenceScreen(preferenceScreen);

		// The choices offered match those the constructor accepts: WAV, IMA4 or the global default
		// entry.
		this.audioExporterPreference.setKey("com.zenveno.dictation.plugin_"+PreferenceKeys.AUDIOEXPORTER+uuid);

		String[] values={AudioExporters.WAV.name(),AudioExporters.IMA4.name(), globalDefaultName};

		this.audioExporterPreference.setEntries(values);
		this.audioExporterPreference.setEntryValues(values);

		return(screen);
	}
}
