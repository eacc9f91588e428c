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
import com.zenveno.dictation.sharing.sftp.SFTPProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SFTP profile for T-Pro. Server and login come from the settings; no XML companion is sent.
 */
public class TProProfile extends SFTPProfile {

	int port;
	String host;
	String path;
	String username;
	String password;

	@Override
	public List<String> getRequiredKeys() {
		List<String> keys = new ArrayList<String>();
		addKeyHelper(keys, TProPreferences.HOST.toString());
		addKeyHelper(keys, TProPreferences.USERNAME.toString());
		addKeyHelper(keys, TProPreferences.PASSWORD.toString());
		return keys;
	}

	public TProProfile(Provider provider, String uuid) {
		super(provider, uuid);
		this.name = sharedPreferences.getString("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString()+uuid, "");
		this.host = sharedPreferences.getString("com.zenveno.dictation.plugin_"+TProPreferences.HOST.toString()+uuid, "");
		// A missing or non-numeric port falls back to 22.
		try {
			this.port = Integer.parseInt(sharedPreferences.getString("com.zenveno.dictation.plugin_"+TProPreferences.PORT.toString()+uuid, "22"));
		} catch (NumberFormatException e) {
			this.port = 22;
		}
		this.path = sharedPreferences.getString("com.zenveno.dictation.plugin_"+TProPreferences.PATH.toString()+uuid, "");
		this.username = sharedPreferences.getString("com.zenveno.dictation.plugin_"+TProPreferences.USERNAME.toString()+uuid, "");
		this.password = sharedPreferences.getString("com.zenveno.dictation.plugin_"+TProPreferences.PASSWORD.toString()+uuid, "");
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
	public String getPath() {
		if (path == null)
			path = "";
		return path;
	}

	@Override
	public String getXMLCompanion(Dictation dictation, File wavFile) {
		return null;
	}

	@Override
	public void delete(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.UUID.toString() + getUuid());
		editor.remove("com.zenveno.dictation.plugin_"+PreferenceKeys.NAME.toString() + getUuid());
		for (TProPreferences pref : TProPreferences.values()) {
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
		editText.setKey("com.zenveno.dictation.plugin_"+TProPreferences.HOST.toString() + getUuid());
		editText.setTitle(R.string.host);
		editText.setDialogTitle(R.string.host);
		editText.setSummary(host);
		addPreferenceChangeListener(editText);
		serverPref.addPreference(editText);

		editText = new EditTextPreference(psc.getContext());
		editText.setKey("com.zenveno.dictation.plugin_"+TProPreferences.PORT.toString() + getUuid());
		editText.setTitle(R.string.port);
		editText.setDialogTitle(R.string.port);
		editText.setSummary(sharedPreferences.getString(editText.getKey(), ""));
		addPreferenceChangeListener(editText);
		serverPref.addPreference(editText);

		editText = new EditTextPreference(psc.getContext());
		editText.setKey("com.zenveno.dictation.plugin_"+TProPreferences.PATH.toString() + getUuid());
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
		editText.setKey("com.zenveno.dictation.plugin_"+TProPreferences.USERNAME.toString() + getUuid());
		editText.setTitle(R.string.username);
		editText.setDialogTitle(R.string.username);
		editText.setSummary(username);
		addPreferenceChangeListener(editText);
		loginPref.addPreference(editText);

		editText = new EditTextPreference(psc.getContext());
		editText.setKey("com.zenveno.dictation.plugin_"+TProPreferences.PASSWORD.toString() + getUuid());
		editText.setTitle(R.string.password);
		editText.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editText.setDialogTitle(R.string.password);
		editText.setSummary(password.replaceAll(".", "*"));
		addPreferenceChangeListener(editText, true);
		loginPref.addPreference(editText);
	}
}
