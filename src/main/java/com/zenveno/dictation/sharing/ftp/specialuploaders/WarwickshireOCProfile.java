/*
 * Describes an FTP destination with a fixed server and port and implicit TLS. The user sets an
 * account, an id, a password, a subfolder and passive mode. The constructor reads the stored
 * values and adds fixed prefixes to the account and folder. buildPreferenceScreen strips those
 * prefixes again for display and saves edits under the same keys. Upload file names join the id,
 * the dictation description and a UTC timestamp.
 */
package com.zenveno.dictation.sharing.ftp.specialuploaders;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.ftp.FTPProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WarwickshireOCProfile extends FTPProfile {
	String host;
	int port;
	String wocid;
	String username;
	String password;
	String path;
	boolean ssl;
	boolean implicitSsl;
	boolean passive;
	public WarwickshireOCProfile(Provider provider, String uuid) {
		super(provider, uuid);

		name = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + uuid, "");

		// Server and port are fixed, and showHost and showPort return false, so both stay hidden.
		host = "ftp.partner-two.example";
		port = 21;

		wocid = sharedPreferences.getString("com.zenveno.dictation.plugin_" + WarwickshireOCPreferences.WOCID.toString() + uuid, "");
		// The stored value holds only the account part; the prefix is added here, so 'acct1'
		// becomes 'partnertwo/acct1'.
		username = "partnertwo/" + sharedPreferences.getString("com.zenveno.dictation.plugin_" + WarwickshireOCPreferences.USERNAME.toString() + uuid, "");
		password = sharedPreferences.getString("com.zenveno.dictation.plugin_" + WarwickshireOCPreferences.PASSWORD.toString() + uuid, "");
		// Uploads go under '/Client Base/': a stored folder 'Files' gives '/Client Base/Files',
		// and an empty one gives '/Client Base/'.
		path = "/Client Base/" + sharedPreferences.getString("com.zenveno.dictation.plugin_" + WarwickshireOCPreferences.PATH.toString() + uuid, "");
		// Implicit TLS is on and ssl is off; both are fixed here and hidden by showSSL and
		// showImplicitSSL.
		ssl = false;
		implicitSsl = true;

		// Reads the exporter name stored for this profile, or 'Global Default' when none is set;
		// audioExporter itself is fixed to MP4 on the next line.
		audioExporterLiteral = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid, "Global Default");

		audioExporter = AudioExporters.MP4;
	}

	/**
	 * Only username and password are required, so the id and folder may stay empty.
	 */
	@Override
	public List<String> getRequiredKeys() {
		ArrayList<String> requiredKeys = new ArrayList<String>();
		addKeyHelper(requiredKeys, WarwickshireOCPreferences.USERNAME.toString());
		addKeyHelper(requiredKeys, WarwickshireOCPreferences.PASSWORD.toString());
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
	 * Builds '<id>-<description>-<UTC time>.wav' and passes it through sanitizeFilename. For id
	 * 'W7' and description 'Clinic', the name starts with 'W7-Clinic-', followed by the time in
	 * yyyy-MM-ddTHH:mm:ssZ form.
	 */
	@Override
	public String getWaveFileName(Dictation dictation) {
		// Uses the dictation's own time in UTC to the second, so dictations shared together get
		// names of their own, and a dictation shared again gets its earlier name.
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		// Creates a new SimpleDateFormat on each call, because that class is not thread-safe and
		// must not be shared between threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(timeZone);
		String timestamp = dateFormat.format(dictation.getDate());

		return sanitizeFilename(wocid + "-" + dictation.getDescription() + "-" + timestamp + ".wav");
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
	 * Removes UUID and NAME plus one key per enum constant, eleven keys in all, including WOCID
	 * and PASSIVE. commit writes synchronously before returning.
	 */
	@Override
	public void delete(SharedPreferences sharedPreferences) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
		for(WarwickshireOCPreferences preference : WarwickshireOCPreferences.values()) {
			editor.remove("com.zenveno.dictation.plugin_" + preference.toString() + getUuid());
		}

		editor.commit();
	}

	@Override
	public void onSettingsActivityResume(SettingsActivity settingsActivity) {

	}

	/**
	 * Builds a login category (account, id, password) and a server category (passive checkbox,
	 * folder). Each key is the one the constructor reads, so a saved edit reaches the next profile
	 * built for this uuid.
	 */
	@Override
	public void buildPreferenceScreen(PreferenceScreen preferenceScreen) {

		PreferenceCategory preferenceCategory = new PreferenceCategory(preferenceScreen.getContext());
		preferenceCategory.setTitle(R.string.login);

		preferenceScreen.addPreference(preferenceCategory);

		// account
		EditTextPreference accountPreference = new EditTextPreference(preferenceScreen.getContext());
		accountPreference.setKey("com.zenveno.dictation.plugin_" + WarwickshireOCPreferences.USERNAME.toString() + getUuid());
		accountPreference.setTitle(R.string.account);
		accountPreference.setDialogTitle(R.string.account);
		// replaceAll removes every 'partnertwo/' from the loaded username, so 'partnertwo/acct1'
		// shows as 'acct1', which is what the user typed.
		String displayUsername = username.replaceAll("partnertwo/","");
		accountPreference.setSummary(displayUsername);
		addPreferenceChangeListener(accountPreference);
		preferenceCategory.addPreference(accountPreference);

		// id
		EditTextPreference wocIdPreference = new EditTextPreference(preferenceScreen.getContext());
		wocIdPreference.setKey("com.zenveno.dictation.plugin_" + WarwickshireOCPreferences.WOCID.toString() + getUuid());
		wocIdPreference.setTitle(R.string.id);
		wocIdPreference.setDialogTitle(R.string.id);
		wocIdPreference.setSummary(wocid);
		addPreferenceChangeListener(wocIdPreference);
		preferenceCategory.addPreference(wocIdPreference);

		// password
		EditTextPreference passwordPreference = new EditTextPreference(preferenceScreen.getContext());
		passwordPreference.setKey("com.zenveno.dictation.plugin_" + WarwickshireOCPreferences.PASSWORD.toString() + getUuid());
		passwordPreference.setTitle(R.string.password);
		passwordPreference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordPreference.setDialogTitle(R.string.password);
		// The regex '.' turns each character into '*', so a four-character password shows as
		// '****'.
		passwordPreference.setSummary(password.replaceAll(".","*"));
		addPreferenceChangeListener(passwordPreference, true);
		preferenceCategory.addPreference(passwordPreference);

		// server
		preferenceCategory = new PreferenceCategory(preferenceScreen.getContext());
		preferenceCategory.setTitle(R.string.server);

		preferenceScreen.addPreference(preferenceCategory);

		// Persistent, so the preference saves its checked state itself under the PASSIVE key for
		// this uuid.
		CheckBoxPreference passivePreference = new CheckBoxPreference(preferenceScreen.getContext());
		passivePreference.setTitle(R.string.passive);
		passivePreference.setPersistent(true);
		passivePreference.setKey("com.zenveno.dictation.plugin_" + WarwickshireOCPreferences.PASSIVE + getUuid());
		preferenceCategory.addPreference(passivePreference);

		// path
		EditTextPreference pathPreference = new EditTextPreference(preferenceScreen.getContext());
		pathPreference.setKey("com.zenveno.dictation.plugin_" + WarwickshireOCPreferences.PATH.toString() + getUuid());
		pathPreference.setTitle(R.string.path);
		pathPreference.setDialogTitle(R.string.path);
		// Strips the '/Client Base/' prefix that the constructor added, so '/Client Base/Files'
		// shows as 'Files'.
		String displayPath = path.replaceAll("/Client Base/","");
		pathPreference.setSummary(displayPath);
		addPreferenceChangeListener(pathPreference);
		preferenceCategory.addPreference(pathPreference);

	}

	/**
	 * Runs the base builder first, then limits audioExporterPreference to the single entry MP4,
	 * used as both label and stored value. It keeps the per-profile key that the constructor reads
	 * into audioExporterLiteral.
	 */
	@Override
	public PreferenceScreen buildProfilePreferenceScreen(
			PreferenceScreen root) {

		root = super.buildProfilePreferenceScreen(root);

		audioExporterPreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid);
		CharSequence[] charSequences = {AudioExporters.MP4.name()};
		audioExporterPreference.setEntries(charSequences);
		audioExporterPreference.setEntryValues(charSequences);

		return root;
	}

}
