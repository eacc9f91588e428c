/*
 * Holds one WebDAV sharing profile's settings and builds the settings screen that edits them. The
 * constructor reads every setting once from shared preferences. Each key is
 * "com.zenveno.dictation.plugin_", then a setting name, then the profile's uuid, so the
 * constructor, delete and buildPreferenceScreen must build keys the same way to stay in step.
 * Because the fields are filled only at construction, edits made on the screen show up only in a
 * profile object created afterwards, not in one already held. WebdavWorker reads the getters to
 * upload, and getXMLCompanion decides whether a companion document is produced.
 */
package com.zenveno.dictation.sharing.webdav;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.XMLCompanion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebdavProfile extends Profile {
	/**
	 * These values are a snapshot loaded by the constructor and are never written again by this
	 * class. The settings screen edits shared preferences, not these fields.
	 */
	String host;
	int port;
	String username;
	String password;
	String path;
	boolean ssl;
	boolean ssluntrusted;
	/**
	 * Mirrors the companion checkbox as it stood at construction. When it is false,
	 * getXMLCompanion returns null.
	 */
	private boolean sendCompanion;
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getPath() {
		return path;
	}

	public boolean getSsl() {
		return ssl;
	}

	/**
	 * Only the host key is reported as required. Port, path, credentials and the SSL flags all
	 * fall back to defaults when unset.
	 */
	@Override
	public List<String> getRequiredKeys() {
		List<String> result = new ArrayList<String>();
		addKeyHelper(result, WebdavPreferences.HOST.toString());
		return result;
	}
	
	public WebdavProfile(Provider parent, String defaultUuid) {
		super(parent, defaultUuid);
		// Unset keys yield empty strings, so a profile with no stored name or host still has
		// non-null fields.
		name = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + defaultUuid, "");
		host = sharedPreferences.getString("com.zenveno.dictation.plugin_" + WebdavPreferences.HOST.toString() + defaultUuid, "");
		// Enforcement is read once here and overrides whatever the two SSL checkboxes stored.
		boolean enforceSSL = getEnforceSecureConnection();
		// The ssl option can only be false if no enforce option is set in the settings
		ssl = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_" + WebdavPreferences.SSL.toString() + defaultUuid, false) || enforceSSL;
		// Untrusted certificates are honoured only while no secure connection is enforced. A
		// stored true with enforcement on gives false, the mirror image of the ssl rule above.
		ssluntrusted = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_" + WebdavPreferences.SSLUNTRUSTED.toString() + defaultUuid, false) && !enforceSSL;
		// The default port applies only when no port was ever stored. It depends on the ssl value
		// just computed: true gives "443", false gives "80".
		String sPort = sharedPreferences.getString("com.zenveno.dictation.plugin_" + WebdavPreferences.PORT.toString() + defaultUuid,
													ssl ? "443" : "80");
		// Stored text that does not parse as an integer, such as "abc" or an empty string, sets
		// the port to 80 whatever the ssl setting.
		try {
			port = Integer.parseInt(sPort);
		} catch (NumberFormatException e) {
			port = 80;
		}
		username = sharedPreferences.getString("com.zenveno.dictation.plugin_" + WebdavPreferences.USERNAME.toString() + defaultUuid,"");
		password = sharedPreferences.getString("com.zenveno.dictation.plugin_" + WebdavPreferences.PASSWORD.toString() + defaultUuid,"");
		path = sharedPreferences.getString("com.zenveno.dictation.plugin_" + WebdavPreferences.PATH.toString() + defaultUuid,"");
		// The companion flag uses a PreferenceKeys name instead of a WebdavPreferences one, with
		// the same plugin_ prefix and uuid suffix. That matches the checkbox key built in
		// buildPreferenceScreen.
		sendCompanion = sharedPreferences.getBoolean("com.zenveno.dictation.plugin_" + PreferenceKeys.COMPANION.toString() + defaultUuid, false);
	}

	/**
	 * Removes the uuid and name entries plus one entry per WebdavPreferences constant, so a
	 * constant added to the enum is removed here without further change. commit writes
	 * synchronously, so the removal is stored before the method returns.
	 */
	@Override
	public void delete(SharedPreferences sharedPreferences) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());

		for (WebdavPreferences pref : WebdavPreferences.values()) {
			editor.remove("com.zenveno.dictation.plugin_" + pref.toString() + getUuid());
		}
		
		editor.commit();
	}

	/**
	 * Every key set here matches a key the constructor reads, so the preference framework persists
	 * edits straight into what the next WebdavProfile loads. Text fields show their stored value
	 * as a summary, read from the default shared preferences at build time. The checkboxes get no
	 * summary or change listener here.
	 */
	@Override
	public void buildPreferenceScreen(PreferenceScreen screen) {
		// General options
		
		PreferenceCategory serverSettings = new PreferenceCategory(screen.getContext());
		serverSettings.setTitle(R.string.server);
		screen.addPreference(serverSettings);
		
		EditTextPreference host = new EditTextPreference(screen.getContext());
		host.setKey("com.zenveno.dictation.plugin_" + WebdavPreferences.HOST.toString() + getUuid());
		host.setTitle(R.string.host);
		host.setDialogTitle(R.string.host);
		host.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(host.getKey(), ""));
		addPreferenceChangeListener(host);
		serverSettings.addPreference(host);
		
		EditTextPreference port = new EditTextPreference(screen.getContext());
		port.setKey("com.zenveno.dictation.plugin_" + WebdavPreferences.PORT.toString() + getUuid());
		port.setTitle(R.string.port);
		port.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		port.setDialogTitle(R.string.port);
		port.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(port.getKey(), ""));
		addPreferenceChangeListener(port);
		serverSettings.addPreference(port);
		
		CheckBoxPreference sendXmlCompanion = new CheckBoxPreference(screen.getContext());
		sendXmlCompanion.setTitle(R.string.companion);
		// Persistence makes the checkbox store its state under the key below, which the
		// constructor reads into sendCompanion.
		sendXmlCompanion.setPersistent(true);
		sendXmlCompanion.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.COMPANION.toString() + getUuid());
		serverSettings.addPreference(sendXmlCompanion);

		// Connection options
		PreferenceCategory sslSettings = new PreferenceCategory(screen.getContext());
		sslSettings.setTitle(R.string.server);
		screen.addPreference(sslSettings);

		// The constructor forces ssl on and ssluntrusted off while enforcement is set, so these
		// checkbox states can differ from what the profile actually uses.
		CheckBoxPreference ssl = new CheckBoxPreference(screen.getContext());
		ssl.setKey("com.zenveno.dictation.plugin_" + WebdavPreferences.SSL.toString() + getUuid());
		ssl.setTitle(R.string.ssl);
		sslSettings.addPreference(ssl);

		CheckBoxPreference ssluntrusted = new CheckBoxPreference(screen.getContext());
		ssluntrusted.setKey("com.zenveno.dictation.plugin_" + WebdavPreferences.SSLUNTRUSTED.toString() + getUuid());
		ssluntrusted.setTitle(R.string.ssluntrusted);
		sslSettings.addPreference(ssluntrusted);

		// Credentials options
		PreferenceCategory serverCredentials = new PreferenceCategory(screen.getContext());
		serverCredentials.setTitle(R.string.server);
		screen.addPreference(serverCredentials);

		EditTextPreference username = new EditTextPreference(screen.getContext());
		username.setKey("com.zenveno.dictation.plugin_" + WebdavPreferences.USERNAME.toString() + getUuid());
		username.setTitle(R.string.username);
		username.setDialogTitle(R.string.username);
		username.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(username.getKey(), ""));
		addPreferenceChangeListener(username);
		serverCredentials.addPreference(username);
		
		EditTextPreference password = new EditTextPreference(screen.getContext());
		password.setKey("com.zenveno.dictation.plugin_" + WebdavPreferences.PASSWORD.toString() + getUuid());
		password.setTitle(R.string.password);
		password.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setDialogTitle(R.string.password);
		// Every character is replaced by an asterisk, so "abc1" shows as "****" and only the
		// length stays visible.
		password.setSummary(PreferenceManager.getDefaultSharedPreferences(context)
			.getString(password.getKey(), "").replaceAll(".", "*"));
		addPreferenceChangeListener(password, true);
		serverCredentials.addPreference(password);
		

		EditTextPreference path = new EditTextPreference(screen.getContext());
		path.setKey("com.zenveno.dictation.plugin_" + WebdavPreferences.PATH.toString() + getUuid());
		path.setTitle(R.string.path);
		path.setDialogTitle(R.string.path);
		path.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(path.getKey(), ""));
		addPreferenceChangeListener(path);
		serverSettings.addPreference(path);

	}

	@Override
	public void onSettingsActivityResume(SettingsActivity settingsActivity) {
	}

	/**
	 * Produces companion content only if the checkbox was on when this profile was built, and
	 * returns null otherwise. The initials come from an application-wide key with the application_
	 * prefix and no uuid, so all profiles share them; an unset value passes an empty string.
	 */
	@Override
	public String getXMLCompanion(Dictation dict, File exportedFile) {
		if (sendCompanion) {
			return XMLCompanion.getXMLCompanion(this, dict, sharedPreferences.getString(
					"com.zenveno.dictation.application_" + PreferenceKeys.INITIALS, ""), exportedFile, getXmlAdditionalElements());
		} else {
			return null;
		}
	}

	/**
	 * WebdavWorker.getNewHttpClient reads this flag to choose between a default client and one
	 * built on MySSLSocketFactory.
	 */
	public boolean getSSLUntrusted() {
		return ssluntrusted;
	}
}
