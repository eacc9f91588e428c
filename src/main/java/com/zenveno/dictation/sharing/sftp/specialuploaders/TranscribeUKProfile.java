/*
 * Describes one SFTP upload destination with a fixed host and port. The constructor reads the
 * profile's name, client reference and audio format choice from shared preferences, keyed by the
 * profile uuid, and resolves the audio exporter once. That exporter then sets the extension of
 * every uploaded file. The settings screens write back to the same keys and delete removes them,
 * while the client reference is both the only required setting and an extra element in each
 * dictation's XML companion.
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

public class TranscribeUKProfile extends SFTPProfile {

	public TranscribeUKProfile(final Provider provider,
			final String uuid) {
		super(provider, uuid);

		// Every per-profile key is the plugin prefix, the key's toString and the uuid joined
		// together, so delete and both preference screens must build exactly the same strings for
		// reads and writes to meet.
		name = sharedPreferences.getString(
				"com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString()
						+ uuid, "");
		host = "ftp.transcribe-uk.com";

		clientRef = sharedPreferences.getString(
				"com.zenveno.dictation.plugin_" + TranscribeUKPreferences.CLIENTREF.toString()
						+ uuid, "");
		port = 22;
		username = "USERNAME_PLACEHOLDER";
		password = "PASSWORD_PLACEHOLDER";

		path = "";

		// The global default is stored under the application prefix with no uuid, and falls back
		// to "WAV" when it has never been set.
		final String globalDefaultAudioExporter = sharedPreferences
				.getString("com.zenveno.dictation.application_"
						+ PreferenceKeys.AUDIOEXPORTER, "WAV");

		audioExporterLiteral = sharedPreferences
				.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER
						+ uuid,
						"Global Default");

		// Only WAV and IMA4 are supported here; any other global default falls back to IMA4
		if (audioExporterLiteral.equalsIgnoreCase("Global Default")
				|| audioExporterLiteral.equalsIgnoreCase("Standard")) {
			// With the profile left at "Global Default" and a global "WAV", the exporter becomes
			// WAV; a global value other than WAV or IMA4 gives IMA4, because this destination
			// offers only those two.
			if (globalDefaultAudioExporter.equalsIgnoreCase("IMA4") || globalDefaultAudioExporter.equalsIgnoreCase("WAV")) {
				audioExporter = AudioExporters
						.valueOf(globalDefaultAudioExporter);
			} else {
				audioExporter = AudioExporters.IMA4;
			}
		} else {
			// Any other stored value goes to valueOf unchanged, so it must spell an AudioExporters
			// constant name exactly, or valueOf throws IllegalArgumentException.
			audioExporter = AudioExporters
					.valueOf(audioExporterLiteral);
		}
	}

	String host;
	int port;
	String username;
	String password;
	String path;
	String clientRef;

	boolean ssl;
	boolean passive;
	boolean implicitSsl;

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
	 * Replaces a null path with an empty string before returning it, so callers always get a
	 * non-null path.
	 */
	@Override
	public String getPath() {
		if (path == null)
			path = "";
		return path;
	}

	/**
	 * Clears the uuid and name entries plus every TranscribeUKPreferences key for this uuid, then
	 * commits synchronously so the removal is written before returning.
	 */
	@Override
	public void delete(final SharedPreferences sharedPreferences) {
		final SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString()
				+ getUuid());
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString()
				+ getUuid());

		for (final TranscribeUKPreferences key : TranscribeUKPreferences
				.values()) {
			editor.remove("com.zenveno.dictation.plugin_" + key.toString()
					+ getUuid());
		}

		editor.commit();
	}

	@Override
	public List<String> getRequiredKeys() {
		final List<String> keys = new ArrayList<String>();

		// The client reference is the only key this destination reports as required.
		addKeyHelper(keys, TranscribeUKPreferences.CLIENTREF.toString());

		return keys;
	}

	/**
	 * Builds a login category with a single text field whose key matches the one the constructor
	 * reads; its summary starts from the client reference loaded when this profile was built.
	 */
	@Override
	public void buildPreferenceScreen(final PreferenceScreen root) {
		PreferenceCategory loginCategory = new PreferenceCategory(root.getContext());
		loginCategory.setTitle(R.string.login);
		root.addPreference(loginCategory);

		EditTextPreference clientRefPreference;
		clientRefPreference = new EditTextPreference(root.getContext());
		clientRefPreference.setKey("com.zenveno.dictation.plugin_" + TranscribeUKPreferences.CLIENTREF.toString()
				+ getUuid());
		clientRefPreference.setTitle(R.string.clientref);
		clientRefPreference.setDialogTitle(R.string.clientref);
		clientRefPreference.setSummary(clientRef);
		addPreferenceChangeListener(clientRefPreference);
		loginCategory.addPreference(clientRefPreference);
	}

	@Override
	public PreferenceScreen buildProfilePreferenceScreen(
			final PreferenceScreen root) {
		// The inherited screen creates audioExporterPreference; this rebinds its key to the
		// per-profile exporter key that the constructor reads.
		final PreferenceScreen ret = super.buildProfilePreferenceScreen(root);

		audioExporterPreference.setKey("com.zenveno.dictation.plugin_"
				+ PreferenceKeys.AUDIOEXPORTER + uuid);

		// Entries and entry values are the same strings, so the stored choice is exactly the text
		// the constructor compares or hands to valueOf.
		CharSequence[] options = {AudioExporters.WAV.name(), AudioExporters.IMA4.name(), globalDefaultName};

		audioExporterPreference.setEntries(options);
		audioExporterPreference.setEntryValues(options);

		return ret;
	}

	@Override
	public String getWaveFileName(Dictation dictation) {
		// For example, a dictation uuid "d1" with an exporter whose extension is "wav" gives
		// "d1.wav".
		return dictation.getUuid() + "." + audioExporter.getFileExtension();
	}

	@Override
	public String getXMLCompanion(final Dictation dictation, final File wavFile) {
		final HashMap<String, String> additionalElements = new HashMap<String, String>();
		// The client reference is added under the element name ClientRef, beside whatever
		// XMLCompanion builds from the dictation and the file.
		additionalElements.put("ClientRef", clientRef);
		return XMLCompanion.getXMLCompanion(this, dictation, getInitials(), wavFile,
				additionalElements);
	}

	@Override
	public void onSettingsActivityResume(SettingsActivity settingsActivity) {

	}
}
