/*
 * Describes a MyDocsOnline WebDAV destination with a fixed host, port 443 and SSL, whose username,
 * password and folder come from shared preferences under prefix plus setting name plus UUID.
 * buildPreferenceScreen creates text fields under those same keys, so values entered there are
 * what the next profile built from this UUID reads. delete clears those keys along with the UUID
 * and name keys. Uploaded files are named after the dictation's UUID and description.
 */
package com.zenveno.dictation.sharing.webdav.specialuploaders;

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
import com.zenveno.dictation.sharing.webdav.WebdavProfile;

import java.util.ArrayList;
import java.util.List;

public class MyDocsOnlineProfile extends WebdavProfile {

	String host;
	int port;
	String username;
	String password;
	String path;
	boolean ssl;
	boolean ssluntrusted;

	@Override
	public List<String> getRequiredKeys() {
		List<String> returnIt = new ArrayList<String>();
		// name() and toString() give the same text for this enum, so this key matches the one the
		// constructor and screen build.
		addKeyHelper(returnIt, MyDocsOnlinePreferences.USERNAME.name());
		return returnIt;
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
		return path;
	}

	@Override
	public boolean getSsl() {
		return ssl;
	}

	@Override
	public boolean getSSLUntrusted() {
		return ssluntrusted;
	}

	public MyDocsOnlineProfile(Provider p, String UUID) {
		super(p, UUID);

		name = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + UUID, "");

		// Server address and encryption are fixed; only the login and folder below are user-set,
		// each empty when nothing is stored.
		host = "webfolders.mydocsonline.com";
		ssl = true;
		ssluntrusted = false;
		port = 443;

		username = sharedPreferences.getString("com.zenveno.dictation.plugin_" + MyDocsOnlinePreferences.USERNAME.toString() + UUID, "");
		password = sharedPreferences.getString("com.zenveno.dictation.plugin_" + MyDocsOnlinePreferences.PASSWORD.toString() + UUID, "");
		path = sharedPreferences.getString("com.zenveno.dictation.plugin_" + MyDocsOnlinePreferences.PATH.toString() + UUID, "");
	}

	/**
	 * Clears the UUID and name keys and one key per MyDocsOnlinePreferences constant, which covers
	 * the username, password and folder fields, in one commit.
	 */
	public void delete(SharedPreferences sharedPreferences) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
		for (MyDocsOnlinePreferences pref : MyDocsOnlinePreferences.values()) {
			editor.remove("com.zenveno.dictation.plugin_" + pref.toString() + getUuid());
		}
		editor.commit();
	}

	@SuppressWarnings("deprecation")
	public void buildPreferenceScreen(PreferenceScreen prefScreen) {
		PreferenceCategory serverCategory;
		PreferenceCategory loginCategory;

		serverCategory = new PreferenceCategory(prefScreen.getContext());
		serverCategory.setTitle(R.string.server);
		prefScreen.addPreference(serverCategory);

		loginCategory = new PreferenceCategory(prefScreen.getContext());
		loginCategory.setTitle(R.string.login);
		prefScreen.addPreference(loginCategory);

		EditTextPreference username;
		username = new EditTextPreference(prefScreen.getContext());
		username.setKey("com.zenveno.dictation.plugin_" + MyDocsOnlinePreferences.USERNAME.toString() + getUuid());
		username.setTitle(R.string.id);
		username.setDialogTitle(R.string.id);
		username.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(username.getKey(), ""));
		addPreferenceChangeListener(username);
		loginCategory.addPreference(username);

		EditTextPreference password;
		password = new EditTextPreference(prefScreen.getContext());
		password.setKey("com.zenveno.dictation.plugin_" + MyDocsOnlinePreferences.PASSWORD.toString() + getUuid());
		password.setTitle(R.string.password);
		// The password input type hides typed characters in the dialog.
		password.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setDialogTitle(R.string.password);
		// The regex dot masks each character, so a stored six-character password shows as six
		// asterisks; an empty password shows an empty summary.
		password.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(password.getKey(), "").replaceAll(".", "*"));
		addPreferenceChangeListener(password, true);
		loginCategory.addPreference(password);

		EditTextPreference pathPreference;
		pathPreference = new EditTextPreference(prefScreen.getContext());
		// The folder field goes in the server category, unlike the two login fields.
		pathPreference.setKey("com.zenveno.dictation.plugin_" + MyDocsOnlinePreferences.PATH.toString() + getUuid());
		pathPreference.setTitle(R.string.folder);
		pathPreference.setDialogTitle(R.string.folder);
		pathPreference.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(pathPreference.getKey(), ""));
		addPreferenceChangeListener(pathPreference);
		serverCategory.addPreference(pathPreference);
	}

	@Override
	public String getWaveFileName(Dictation dictation) {
		// Strips hyphens from the dictation UUID, e.g. 12ab-34cd becomes 12ab34cd, then adds a
		// hyphen, the description and the extension before sanitizing, so two dictations with the
		// same description still get different names.
		return sanitizeFilename(dictation.getUuid().replaceAll("-", "") + "-" + dictation.getDescription() + "." + audioExporter.getFileExtension());
	}

	@Override
	public void onSettingsActivityResume(SettingsActivity sa) {
	}
}
