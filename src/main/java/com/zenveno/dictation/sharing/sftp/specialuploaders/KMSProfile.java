/*
 * SFTP profile that adds an e-mail setting and its own audio-format choice. The constructor reads
 * the e-mail and resolves the exporter from the per-profile and app-wide settings. getXMLCompanion
 * sends the e-mail with each upload, and the preference builders add an e-mail field and restrict
 * the format list. All keys are the plugin prefix plus a key name plus this profile's uuid.
 */
package com.zenveno.dictation.sharing.sftp.specialuploaders;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import com.zenveno.dictation.R;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.XMLCompanion;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.sftp.SFTPProfile;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * SFTP profile for KMS. Server and login come from the settings; the KMS e-mail address goes
 * into the XML companion sent with every dictation.
 */
public class KMSProfile extends SFTPProfile {

	/**
	 * Read once in the constructor. Both the settings summary and the companion use this value, so
	 * an edit shows only after the profile is built again.
	 */
	String kmsEmail;

	@Override
	public List<String> getRequiredKeys() {
		// The e-mail key joins the parent's list, so whatever checks required keys also checks it.
		List<String> keys = super.getRequiredKeys();
		addKeyHelper(keys, KMSPreferences.USERNAME.toString());
		addKeyHelper(keys, KMSPreferences.PASSWORD.toString());
		addKeyHelper(keys, KMSPreferences.KMSEMAIL.toString());
		return keys;
	}

	/**
	 * Host, port, path and login are read by SFTPProfile: KMSPreferences names the same keys.
	 */
	public KMSProfile(Provider provider, String uuid) {
		super(provider, uuid);
		// Defaults to an empty string, so the companion's Email header stays empty until the user
		// sets one.
		this.kmsEmail = sharedPreferences.getString("com.zenveno.dictation.plugin_"+KMSPreferences.KMSEMAIL.toString()+uuid, "");

		// The app-wide format, WAV when never set. It matters only when the profile follows the
		// global default.
		String defaultWaveFormat = sharedPreferences
				.getString("com.zenveno.dictation.application_"+PreferenceKeys.AUDIOEXPORTER, "WAV");

		// A profile that has never been set reads "Global Default" and so follows the app-wide
		// format.
		audioExporterLiteral = sharedPreferences.getString("com.zenveno.dictation.plugin_"+PreferenceKeys.AUDIOEXPORTER+uuid, "Global Default");
		// Following the default, only WAV or IMA4 are taken over and any other app-wide name
		// becomes IMA4. For example, app-wide WAV gives WAV, while any other name gives IMA4. An
		// explicit profile value such as WAV goes straight through valueOf.
		if (audioExporterLiteral.equalsIgnoreCase("Global Default") || audioExporterLiteral.equalsIgnoreCase("Standard"))
			if (defaultWaveFormat.equalsIgnoreCase(AudioExporters.IMA4.name())|| (defaultWaveFormat.equalsIgnoreCase(AudioExporters.WAV.name())))
				this.audioExporter = AudioExporters.valueOf(defaultWaveFormat);
			else
				this.audioExporter = AudioExporters.IMA4;
		else
			this.audioExporter = AudioExporters.valueOf(audioExporterLiteral);
	}

	@Override
	public String getWaveFileName(Dictation dictation) {
		// The dictation's uuid plus the chosen exporter's extension, so changing the exporter
		// changes the uploaded file's suffix.
		return dictation.getUuid() + "." + audioExporter.getFileExtension();
	}

	@Override
	public String getXMLCompanion(Dictation dictation, File wavFile) {
		// The e-mail is added as an extra Email header value next to the fields XMLCompanion
		// builds.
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
		// Each key is the plugin prefix plus the key name plus this uuid, so other profiles'
		// settings stay untouched.
		for (KMSPreferences pref : KMSPreferences.values()) {
			editor.remove("com.zenveno.dictation.plugin_"+pref.toString() + getUuid());
		}
		// commit writes synchronously, so the keys are gone before the method returns.
		editor.commit();
	}

	@Override
	public void buildPreferenceScreen(PreferenceScreen psc) {
		super.buildPreferenceScreen(psc);

		EditTextPreference editText = new EditTextPreference(psc.getContext());
		// The same key the constructor reads, so this field edits the stored e-mail.
		editText.setKey("com.zenveno.dictation.plugin_"+KMSPreferences.KMSEMAIL.toString() + getUuid());
		editText.setTitle(R.string.email);
		editText.setDialogTitle(R.string.email);
		editText.setSummary(kmsEmail);
		addPreferenceChangeListener(editText);
		psc.addPreference(editText);
	}

	@Override
	public PreferenceScreen buildProfilePreferenceScreen(PreferenceScreen preferenceScreen){
		PreferenceScreen screen = super.buildProfilePreferenceScreen(preferenceScreen);

		// Re-keyed to this profile's own exporter setting, the key the constructor reads back.
		this.audioExporterPreference.setKey("com.zenveno.dictation.plugin_"+PreferenceKeys.AUDIOEXPORTER+uuid);

		// Entries and values are the same strings, so the stored value is the label itself.
		String[] values={AudioExporters.WAV.name(),AudioExporters.IMA4.name(), globalDefaultName};

		this.audioExporterPreference.setEntries(values);
		this.audioExporterPreference.setEntryValues(values);

		return(screen);
	}
}
