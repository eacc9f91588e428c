/*
 * Describes an FTP destination whose server, port and TLS mode are fixed, so the user sets only an
 * account name, a password and an upload folder. The constructor reads those three from
 * SharedPreferences under keys made of a prefix, the setting name and the profile uuid.
 * buildPreferenceScreen writes edits back under the same keys, so a profile built later picks them
 * up, and delete clears them.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.ftp.FTPProfile;

import java.util.ArrayList;
import java.util.List;

public class VivaTranscriptionProfile extends FTPProfile {
	String host;
	int port;
	String username;
	String password;
	boolean passive;
	public VivaTranscriptionProfile(Provider provider, String uuid) {
		super(provider, uuid);

		// Keys are "com.zenveno.dictation.plugin_" + key name + uuid. For example, USERNAME with
		// uuid "abc" gives "com.zenveno.dictation.plugin_USERNAMEabc". A missing key reads as "".
		name = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + uuid, "");

		// Host and port are constants, not stored settings, and showHost and showPort return
		// false, so the user cannot edit them.
		host = "app.partner-one.example";
		port = 21;

		username = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VivaTranscriptionPreferences.USERNAME.toString() + uuid, "");
		password = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VivaTranscriptionPreferences.PASSWORD.toString() + uuid, "");
		path = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VivaTranscriptionPreferences.PATH.toString() + uuid, "");
		// These TLS flags are fixed here and never read from preferences; showSSL and
		// showImplicitSSL return false, which keeps them hidden.
		ssl = true;
		implicitSsl = false;
		sslverify = true;

		// Always WAV; buildProfilePreferenceScreen also offers WAV as the only exporter choice.
		audioExporter = AudioExporters.WAV;

	}

	/**
	 * Only username and password are required, so path may stay empty.
	 */
	@Override
	public List<String> getRequiredKeys() {
		ArrayList<String> requiredKeys = new ArrayList<String>();
		addKeyHelper(requiredKeys, VivaTranscriptionPreferences.USERNAME.toString());
		addKeyHelper(requiredKeys, VivaTranscriptionPreferences.PASSWORD.toString());
		return requiredKeys;
	}

	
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
	 * Replaces a null path with the empty string and keeps that value, so callers never receive
	 * null.
	 */
	@Override
	public String getPath() {
		if(path == null)
			path = "";

		return path;
	}

	@Override
	public boolean getSSL() {
		return ssl;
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
	public boolean showSSL() {
		return false;
	}

	@Override
	public boolean showImplicitSSL() {
		return false;
	}

	/**
	 * Removes the UUID and NAME keys plus one key per enum constant, ten in all. For uuid 'abc'
	 * these run from '...plugin_UUIDabc' to '...plugin_IMPLICITSSLabc'. commit writes
	 * synchronously, so the keys are gone before this method returns.
	 */
	@Override
	public void delete(SharedPreferences sharedPreferences) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
		for(VivaTranscriptionPreferences preference : VivaTranscriptionPreferences.values()) {
			editor.remove("com.zenveno.dictation.plugin_" + preference.toString() + getUuid());
		}

		editor.commit();
	}

	@Override
	public void onSettingsActivityResume(SettingsActivity settingsActivity) {
		
	}
	
	/**
	 * Builds a login category and a server category with edit boxes for username, password and
	 * path. Each key matches the one the constructor reads, so a saved edit reaches the next
	 * profile built for this uuid. Summaries show the values loaded at construction.
	 */
	@Override
	public void buildPreferenceScreen(PreferenceScreen preferenceScreen) {

		PreferenceCategory preferenceCategory = new PreferenceCategory(preferenceScreen.getContext());
		preferenceCategory.setTitle(R.string.login);

		preferenceScreen.addPreference(preferenceCategory);

		// username
		EditTextPreference usernamePreference = new EditTextPreference(preferenceScreen.getContext());
		usernamePreference.setKey("com.zenveno.dictation.plugin_" + VivaTranscriptionPreferences.USERNAME.toString() + getUuid());
		usernamePreference.setTitle(R.string.username);
		usernamePreference.setDialogTitle(R.string.username);
		usernamePreference.setSummary(username);
		addPreferenceChangeListener(usernamePreference);
		preferenceCategory.addPreference(usernamePreference);


		// password
		EditTextPreference passwordPreference = new EditTextPreference(preferenceScreen.getContext());
		passwordPreference.setKey("com.zenveno.dictation.plugin_" + VivaTranscriptionPreferences.PASSWORD.toString() + getUuid());
		passwordPreference.setTitle(R.string.password);
		passwordPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordPreference.setDialogTitle(R.string.password);
		// The regex '.' replaces every character with '*', so 'abc' shows as '***' and only the
		// length is revealed.
		passwordPreference.setSummary(password.replaceAll(".","*"));
		addPreferenceChangeListener(passwordPreference, true);
		preferenceCategory.addPreference(passwordPreference);

		preferenceCategory = new PreferenceCategory(preferenceScreen.getContext());
		preferenceCategory.setTitle(R.string.server);

		preferenceScreen.addPreference(preferenceCategory);

		// path
		EditTextPreference pathPreference = new EditTextPreference(preferenceScreen.getContext());
		pathPreference.setKey("com.zenveno.dictation.plugin_" + VivaTranscriptionPreferences.PATH.toString() + getUuid());
		pathPreference.setTitle(R.string.path);
		pathPreference.setDialogTitle(R.string.path);
		pathPreference.setSummary(path);
		addPreferenceChangeListener(pathPreference, false);
		preferenceCategory.addPreference(pathPreference);

	}

	/**
	 * Runs the base builder first, then limits audioExporterPreference to the single entry WAV,
	 * used as both label and stored value. The key includes this profile's uuid.
	 */
	@Override
	public PreferenceScreen buildProfilePreferenceScreen(
			PreferenceScreen root) {
		
		root = super.buildProfilePreferenceScreen(root);
		
		audioExporterPreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid);
		CharSequence[] charSequences = {AudioExporters.WAV.name()};
		audioExporterPreference.setEntries(charSequences);
		audioExporterPreference.setEntryValues(charSequences);

		return root;
	}

}
