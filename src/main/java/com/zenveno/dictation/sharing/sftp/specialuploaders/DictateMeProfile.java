/*
 * SFTP profile for a fixed destination whose host, port 22 and empty path are set in the
 * constructor. Only the name, username and password are read from shared preferences, each under
 * "com.zenveno.dictation.plugin_" plus the key name plus the profile uuid. The format is fixed to
 * MP4 with no encryption, and no XML companion is produced, so SFTPWorker uploads only the audio
 * file. The settings screen offers just a login category with username and masked password.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.sftp.SFTPPreferences;
import com.zenveno.dictation.sharing.sftp.SFTPProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DictateMeProfile extends SFTPProfile {

	int port;
	String host;
	String path;
	String username;
	String password;
	boolean passive;
	String clientRef;

	@Override
	public List<String> getRequiredKeys() {
		List<String> keys = new ArrayList<String>();
		addKeyHelper(keys, DictateMePreferences.USERNAME.toString());
		addKeyHelper(keys, DictateMePreferences.PASSWORD.toString());
		return keys;
	}

	public DictateMeProfile(Provider provider, String uuid) {
		super(provider, uuid);
		this.name = sharedPreferences.getString("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString()+uuid, "");
		this.host = "upload-service-a.example";
		this.port = 22;
		// A missing entry yields an empty string, not null.
		this.username = sharedPreferences.getString("com.zenveno.dictation.plugin_"+SFTPPreferences.USERNAME.toString()+uuid, "");
		this.password = sharedPreferences.getString("com.zenveno.dictation.plugin_"+SFTPPreferences.PASSWORD.toString()+uuid, "");
		this.path = "";

		this.audioExporterLiteral = AudioExporters.MP4.getName();
		this.audioExporter = AudioExporters.MP4;
		this.exportFilename = 6;
		this.encryptionTypeLiteral = "NONE";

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
		// With the empty path, SFTPWorker uploads this bare name into the session's starting
		// directory.
		return dictation.getUuid() + "." + audioExporter.getFileExtension();
	}

	@Override
	public String getPath() {
		// Always returns a non-null string, so SFTPWorker's length check never meets null.
		if (path == null)
			path = "";
		return path;
	}

	@Override
	public String getXMLCompanion(Dictation dictation, File wavFile) {
		// Returning null means no companion file accompanies the audio.
		return null;
	}

	@Override
	public void delete(SharedPreferences prefs) {
		// Removes the uuid and name entries and every DictateMePreferences entry for this uuid;
		// commit writes them synchronously.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.UUID.toString() + getUuid());
		editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString() + getUuid());
		for (DictateMePreferences pref : DictateMePreferences.values()) {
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
		editText.setKey("com.zenveno.dictation.plugin_"+SFTPPreferences.USERNAME.toString()
				+ getUuid());
		editText.setTitle(R.string.username);
		editText.setDialogTitle(R.string.username);
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The summary shows the stored username, or is empty when none is saved.
		editText.setSummary(prefs.getString(editText.getKey(), ""));
		addPreferenceChangeListener(editText);
		loginCategory.addPreference(editText);

		editText = new EditTextPreference(psc.getContext());
		editText.setKey("com.zenveno.dictation.plugin_"+SFTPPreferences.PASSWORD.toString()
				+ getUuid());
		editText.setTitle(R.string.password);
		editText.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editText.setDialogTitle(R.string.password);
		// Each character becomes "*", so a five-character password shows as "*****" and its length
		// stays visible while its content does not.
		editText.setSummary(prefs.getString(editText.getKey(), "")
				.replaceAll(".", "*"));
		addPreferenceChangeListener(editText, true);
		loginCategory.addPreference(editText);


	}

	// the encryption, export name and audio exporter sections
	// are hidden for this profile
	@Override
	protected boolean showEncryptionPreferences() {
		return false;
	}

	@Override
	protected boolean showExportNamePreferences() {
		return false;
	}
	@Override
	protected boolean showAudioExporterPreferences(){
		return false;
	}
	@Override
	public PreferenceScreen buildProfilePreferenceScreen(PreferenceScreen preferenceScreen){
		// The base screen is built first, then its exporter list is narrowed to WAV, IMA4 and the
		// global default entry under this profile's own key.
		PreferenceScreen screen = super.buildProfilePreferenceScreen(preferenceScreen);

		this.audioExporterPreference.setKey("com.zenveno.dictation.plugin_"+PreferenceKeys.AUDIOEXPORTER+uuid);

		String[] values={AudioExporters.WAV.name(),AudioExporters.IMA4.name(), globalDefaultName};

		this.audioExporterPreference.setEntries(values);
		this.audioExporterPreference.setEntryValues(values);

		return(screen);
	}
}
