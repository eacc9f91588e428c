package com.zenveno.dictation.sharing.sftp.specialuploaders;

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
import com.zenveno.dictation.sharing.XMLCompanion;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.sftp.SFTPProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SFTP profile for KMS. Server and login come from the settings; the KMS e-mail address goes
 * into the XML companion sent with every dictation.
 */
public class KMSProfile extends SFTPProfile {

	int port;
	String host;
	String path;
	String username;
	String password;
	String kmsEmail;

	@Override
	public List<String> getRequiredKeys() {
		List<String> keys = new ArrayList<String>();
		addKeyHelper(keys, KMSPreferences.HOST.toString());
		addKeyHelper(keys, KMSPreferences.USERNAME.toString());
		addKeyHelper(keys, KMSPreferences.PASSWORD.toString());
		addKeyHelper(keys, KMSPreferences.KMSEMAIL.toString());
		return keys;
	}

	public KMSProfile(Provider provider, String uuid) {
		super(provider, uuid);
		this.name = sharedPreferences.getString("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString()+uuid, "");
		this.host = sharedPreferences.getString("com.zenveno.dictation.plugin_"+KMSPreferences.HOST.toString()+uuid, "");
		// A missing or non-numeric port falls back to 22.
		try {
			this.port = Integer.parseInt(sharedPreferences.getString("com.zenveno.dictation.plugin_"+KMSPreferences.PORT.toString()+uuid, "22"));
		} catch (NumberFormatException e) {
			this.port = 22;
		}
		this.path = sharedPreferences.getString("com.zenveno.dictation.plugin_"+KMSPreferences.PATH.toString()+uuid, "");
		this.username = sharedPreferences.getString("com.zenveno.dictation.plugin_"+KMSPreferences.USERNAME.toString()+uuid, "");
		this.password = sharedPreferences.getString("com.zenveno.dictation.plugin_"+KMSPreferences.PASSWORD.toString()+uuid, "");
		this.kmsEmail = sharedPreferences.getString("com.zenveno.dictation.plugin_"+KMSPreferences.KMSEMAIL.toString()+uuid, "");

		String defaultWaveFormat = sharedPreferences
				.getString("com.zenveno.dictation.application_"+PreferenceKeys.AUDIOEXPORTER, "WAV");

		audioExporterLiteral = sharedPreferences.getString("com.zenveno.dictation.plugin_"+PreferenceKeys.AUDIOEXPORTER+uuid, "Global Default");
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
		HashMap<String, String> additionalHeaderValues = new HashMap<String, String>();
		additionalHeaderValues.put("Email", kmsEmail);
		return XMLCompanion.getXMLCompanion(this, dictation, getInitials(),
				wavFile, additionalHeaderValues);
	}

	@Override
	public void delete(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.UUID.toString() + getUuid());
		editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString() + getUuid());
		for (KMSPreferences pref : KMSPreferences.values()) {
			editor.remove("com.zenveno.dictation.plugin_"+pref.toString() + getUuid());
		}
		editor.commit();
	}

	@Override
	public void onSettingsActivityResume(SettingsActivity settingsActivity) {

	}

	@Override
	public void buildPreferenceScreen(PreferenceScreen psc) {
		PreferenceCategory serverPref = new PreferenceCategory(
				psc.getContext());
		serverPref.setTitle(R.string.server);
		psc.addPreference(serverPref);

		EditTextPreference editText = new EditTextPreference(psc.getContext());
		editText.setKey("com.zenveno.dictation.plugin_"+KMSPreferences.HOST.toString() + getUuid());
		editText.setTitle(R.string.host);
		editText.setDialogTitle(R.string.host);
		editText.setSummary(host);
		addPreferenceChangeListener(editText);
		serverPref.addPreference(editText);

		editText = new EditTextPreference(psc.getContext());
		editText.setKey("com.zenveno.dictation.plugin_"+KMSPreferences.PORT.toString() + getUuid());
		editText.setTitle(R.string.port);
		editText.setDialogTitle(R.string.port);
		editText.setSummary(sharedPreferences.getString(editText.getKey(), ""));
		addPreferenceChangeListener(editText);
		serverPref.addPreference(editText);

		editText = new EditTextPreference(psc.getContext());
		editText.setKey("com.zenveno.dictation.plugin_"+KMSPreferences.PATH.toString() + getUuid());
		editText.setTitle(R.string.path);
		editText.setDialogTitle(R.string.path);
		editText.setSummary(path);
		addPreferenceChangeListener(editText);
		serverPref.addPreference(editText);

		PreferenceCategory loginPref = new PreferenceCategory(
				psc.getContext());
		loginPref.setTitle(R.string.login);
		psc.addPreference(loginPref);

		editText = new EditTextPreference(psc.getContext());
		editText.setKey("com.zenveno.dictation.plugin_"+KMSPreferences.USERNAME.toString() + getUuid());
		editText.setTitle(R.string.username);
		editText.setDialogTitle(R.string.username);
		editText.setSummary(username);
		addPreferenceChangeListener(editText);
		loginPref.addPreference(editText);

		editText = new EditTextPreference(psc.getContext());
		editText.setKey("com.zenveno.dictation.plugin_"+KMSPreferences.PASSWORD.toString() + getUuid());
		editText.setTitle(R.string.password);
		editText.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editText.setDialogTitle(R.string.password);
		editText.setSummary(password.replaceAll(".", "*"));
		addPreferenceChangeListener(editText, true);
		loginPref.addPreference(editText);

		editText = new EditTextPreference(psc.getContext());
		editText.setKey("com.zenveno.dictation.plugin_"+KMSPreferences.KMSEMAIL.toString() + getUuid());
		editText.setTitle(R.string.email);
		editText.setDialogTitle(R.string.email);
		editText.setSummary(kmsEmail);
		addPreferenceChangeListener(editText);
		loginPref.addPreference(editText);
	}

	@Override
	public PreferenceScreen buildProfilePreferenceScreen(PreferenceScreen preferenceScreen){
		PreferenceScreen screen = super.buildProfilePreferenceScreen(preferenceScreen);

		this.audioExporterPreference.setKey("com.zenveno.dictation.plugin_"+PreferenceKeys.AUDIOEXPORTER+uuid);

		String[] values={AudioExporters.WAV.name(),AudioExporters.IMA4.name(), globalDefaultName};

		this.audioExporterPreference.setEntries(values);
		this.audioExporterPreference.setEntryValues(values);

		return(screen);
	}
}
