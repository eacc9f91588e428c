/*
 * Represents one Voicepath WebDAV upload destination whose host, credentials, path, author and
 * three field values are read from shared preferences once, in the constructor, while SSL on port
 * 443 is fixed. The settings screen edits those same per-profile keys and delete() removes them,
 * so all three must build keys the same way. Per-dictation values (a priority and three field
 * contents) come in through initPresenterValues or the setters and leave through
 * getPresenterValues and getXmlAdditionalElements. The field contents must be set before
 * getXmlAdditionalElements calls isEmpty() on them.
 */
package com.zenveno.dictation.sharing.webdav.specialuploaders;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Provider;
import com.zenveno.dictation.sharing.XMLCompanion;
import com.zenveno.dictation.sharing.audioexporter.AudioExporters;
import com.zenveno.dictation.sharing.webdav.WebdavProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebDAV profile whose settings live under keys built as "com.zenveno.dictation.plugin_" +
 * preference name + uuid. The constructor, delete() and the preference screen must all build keys
 * the same way.
 */
public class VoicepathProfile extends WebdavProfile {
	/**
	 * Package-private connection settings, assigned only in the constructor, so later preference
	 * edits reach a new instance but not this one.
	 */
	String host;
	int port;
	String username;
	String password;
	String path;
	boolean ssl;
	boolean ssluntrusted;
	private String authorId;
	private String authorName;

	/**
	 * Values stored under the FIELD4 to FIELD6 keys; unlike the *Content fields below, they come
	 * from preferences rather than from the presenter.
	 */
	private String field4;
	private String field5;
	private String field6;

	// These will be transferred in the metadata file
	private String field4Content;
	private String field5Content;
	private String field6Content;

	private String highPriority;	// not requested during initialization


	/**
	 * An empty list means no keys are reported as required; a new list is returned on each call.
	 */
	@Override
	public List<String> getRequiredKeys() {
		return new ArrayList<String>();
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

	/**
	 * Each string defaults to "" when its key is absent; for uuid "abc" the host key is
	 * "com.zenveno.dictation.plugin_" + HOST.toString() + "abc".
	 */
	public VoicepathProfile(Provider provider, String uuid) {
		super(provider, uuid);
		host = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VoicepathPreferences.HOST.toString() + uuid, "");
		ssl = true;	// Always true
		ssluntrusted = false;
		port = 443;	// Always 443
		username = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VoicepathPreferences.USERNAME.toString() + uuid, "");
		password = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VoicepathPreferences.PASSWORD.toString() + uuid, "");
		path = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VoicepathPreferences.PATH.toString() + uuid, "");
		authorName = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VoicepathPreferences.AuthorName.toString() + uuid, "");
		authorId = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VoicepathPreferences.AuthorId.toString() + uuid, "");
		field4 = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VoicepathPreferences.FIELD4.toString() + uuid, "");
		field5 = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VoicepathPreferences.FIELD5.toString() + uuid, "");
		field6 = sharedPreferences.getString("com.zenveno.dictation.plugin_" + VoicepathPreferences.FIELD6.toString() + uuid, "");

		// Replaces whatever exporter the superclass chose, so file names end in the IMA4 extension
		// unless changed later.
		audioExporter = AudioExporters.IMA4;
	}

	/**
	 * Removes the shared UUID and NAME entries plus one key per VoicepathPreferences constant, so
	 * a newly added constant is cleaned up without touching this loop.
	 */
	@Override
	public void delete(SharedPreferences sharedPreferences) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID.toString() + getUuid());
		editor.remove("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME.toString() + getUuid());
		for (VoicepathPreferences pref: VoicepathPreferences.values()) {
			editor.remove("com.zenveno.dictation.plugin_" + pref.toString() + getUuid());
		}
		// commit() writes synchronously and returns a success flag, which is not checked here.
		editor.commit();
	}

	/**
	 * Builds three categories: server (host, path), login (username, password) and a Voicepath
	 * category (author id, author name, fields 4 to 6). Port and SSL get no editors because the
	 * constructor fixes them. Each summary shows the currently stored value, or "" when unset.
	 */
	@Override
	public void buildPreferenceScreen(PreferenceScreen preferenceScreen) {
		EditTextPreference etp;

		PreferenceCategory webdavProfilePreferenceCategory = new PreferenceCategory(preferenceScreen.getContext());
		webdavProfilePreferenceCategory.setTitle(R.string.server);
		preferenceScreen.addPreference(webdavProfilePreferenceCategory);

		etp = new EditTextPreference(preferenceScreen.getContext());
		// Must match the key read in the constructor, or edits here never reach the profile.
		etp.setKey("com.zenveno.dictation.plugin_" + VoicepathPreferences.HOST.toString() + getUuid());
		etp.setTitle(R.string.server);
		etp.setDialogTitle(R.string.server);
		etp.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(etp.getKey(), ""));
		addPreferenceChangeListener(etp);
		webdavProfilePreferenceCategory.addPreference(etp);

        etp = new EditTextPreference(preferenceScreen.getContext());
		etp.setKey("com.zenveno.dictation.plugin_" + VoicepathPreferences.PATH.toString() + getUuid());
		etp.setTitle(R.string.path);
		etp.setDialogTitle(R.string.path);
		etp.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(etp.getKey(), ""));
		addPreferenceChangeListener(etp);
		webdavProfilePreferenceCategory.addPreference(etp);

		webdavProfilePreferenceCategory = new PreferenceCategory(preferenceScreen.getContext());
		webdavProfilePreferenceCategory.setTitle(R.string.login);
		preferenceScreen.addPreference(webdavProfilePreferenceCategory);

		etp = new EditTextPreference(preferenceScreen.getContext());
		etp.setKey("com.zenveno.dictation.plugin_" + VoicepathPreferences.USERNAME.toString() + getUuid());
		etp.setTitle(R.string.username);
		etp.setDialogTitle(R.string.username);
		etp.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(etp.getKey(), ""));
		addPreferenceChangeListener(etp);
		webdavProfilePreferenceCategory.addPreference(etp);

		etp = new EditTextPreference(preferenceScreen.getContext());
		etp.setKey("com.zenveno.dictation.plugin_" + VoicepathPreferences.PASSWORD.toString() + getUuid());
		etp.setTitle(R.string.password);
		// Masks the characters while they are typed in the dialog.
		etp.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		etp.setDialogTitle(R.string.password);
		etp.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(etp.getKey(), "").replaceAll(".", "*"));	// As many asterisks as the string has characters
		addPreferenceChangeListener(etp, true);
		webdavProfilePreferenceCategory.addPreference(etp);

		webdavProfilePreferenceCategory = new PreferenceCategory(preferenceScreen.getContext());
		// The category title is the plugin constant's toString() rather than a string resource.
		webdavProfilePreferenceCategory.setTitle(Plugins.VOICEPATH.toString());
		preferenceScreen.addPreference(webdavProfilePreferenceCategory);

		etp = new EditTextPreference(preferenceScreen.getContext());
		etp.setKey("com.zenveno.dictation.plugin_" + VoicepathPreferences.AuthorId.toString() + getUuid());
		etp.setTitle(R.string.authorId);
		etp.setDialogTitle(R.string.authorId);
		etp.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(etp.getKey(), ""));
		addPreferenceChangeListener(etp);
		webdavProfilePreferenceCategory.addPreference(etp);

		etp = new EditTextPreference(preferenceScreen.getContext());
		etp.setKey("com.zenveno.dictation.plugin_" + VoicepathPreferences.AuthorName.toString() + getUuid());
		etp.setTitle(R.string.authorName);
		etp.setDialogTitle(R.string.authorName);
		etp.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(etp.getKey(), ""));
		addPreferenceChangeListener(etp);
		webdavProfilePreferenceCategory.addPreference(etp);

		etp = new EditTextPreference(preferenceScreen.getContext());
		etp.setKey("com.zenveno.dictation.plugin_" + VoicepathPreferences.FIELD4.toString() + getUuid());
		etp.setTitle(R.string.field4);
		etp.setDialogTitle(R.string.field4);
		etp.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(etp.getKey(), ""));
		addPreferenceChangeListener(etp);
		webdavProfilePreferenceCategory.addPreference(etp);

		etp = new EditTextPreference(preferenceScreen.getContext());
		etp.setKey("com.zenveno.dictation.plugin_" + VoicepathPreferences.FIELD5.toString() + getUuid());
		etp.setTitle(R.string.field5);
		etp.setDialogTitle(R.string.field5);
		etp.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(etp.getKey(), ""));
		addPreferenceChangeListener(etp);
		webdavProfilePreferenceCategory.addPreference(etp);

		etp = new EditTextPreference(preferenceScreen.getContext());
		etp.setKey("com.zenveno.dictation.plugin_" + VoicepathPreferences.FIELD6.toString() + getUuid());
		etp.setTitle(R.string.field6);
		etp.setDialogTitle(R.string.field6);
		etp.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(etp.getKey(), ""));
		addPreferenceChangeListener(etp);
		webdavProfilePreferenceCategory.addPreference(etp);
	}

	/**
	 * Builds authorId + "-" + dictation uuid + "." + extension and passes it through
	 * sanitizeFilename; for authorId "A1" and uuid "u1" that is "A1-u1." plus the exporter's
	 * extension, and an empty authorId leaves a leading "-".
	 */
	@Override
	public String getWaveFileName(Dictation dictation) {
		return sanitizeFilename(authorId + "-" + dictation.getUuid() + "." + audioExporter.getFileExtension());
	}

	@Override
	public boolean getSSLUntrusted() {
		return ssluntrusted;
	}

	/**
	 * After the superclass builds the screen, moves the exporter preference to this profile's key
	 * and limits the choices to WAV, IMA4 and the global default. Entries and entry values are the
	 * same strings, so the stored value is the displayed name.
	 */
	@Override
	public PreferenceScreen buildProfilePreferenceScreen(PreferenceScreen preferenceScreen) {
		PreferenceScreen settingsPreferenceScreen = super.buildProfilePreferenceScreen(preferenceScreen);

		this.audioExporterPreference.setKey("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid);
		CharSequence[] supportedExporters = {AudioExporters.WAV.name(), AudioExporters.IMA4.name(), globalDefaultName};
		this.audioExporterPreference.setEntries(supportedExporters);
		this.audioExporterPreference.setEntryValues(supportedExporters);
		return settingsPreferenceScreen;
	}

	@Override
	public String getXMLCompanion(Dictation dictation, File waveFile) {
		// Hands this profile, its initials and the extra elements below to XMLCompanion, which
		// produces the companion XML for the uploaded audio file.
		return XMLCompanion.getXMLCompanion(this, dictation, "DictamusExportFile", getInitials(), waveFile, getXmlAdditionalElements());
	}

	/**
	 * AuthorId, AuthorName and Worktype are always put. Each FIELDn entry is added only when its
	 * content is non-empty, keyed by the constant's name in upper case. For example, field4Content
	 * "x" with fields 5 and 6 empty yields four entries. A HashMap keeps no insertion order.
	 */
	@Override
	public Map<String, String> getXmlAdditionalElements() {
		Map<String, String> additionalElements = new HashMap<String, String>();

		additionalElements.put("AuthorId", authorId);
		additionalElements.put("AuthorName", authorName);

		// free-form fields are only added when filled
		if (!field4Content.isEmpty())
			additionalElements.put(VoicepathPreferences.FIELD4.name().toUpperCase(), field4Content);
		if (!field5Content.isEmpty())
			additionalElements.put(VoicepathPreferences.FIELD5.name().toUpperCase(), field5Content);
		if (!field6Content.isEmpty())
			additionalElements.put(VoicepathPreferences.FIELD6.name().toUpperCase(), field6Content);

		// Priority is sent as Worktype
		additionalElements.put("Worktype", highPriority);

		return additionalElements;
	}

	public String getField4() {
		return field4;
	}

	public String getField5() {
		return field5;
	}

	public String getField6() {
		return field6;
	}

	public String getField4Content() {
		return field4Content;
	}

	public void setField4Content(String field4Content) {
		this.field4Content = field4Content;
	}

	public String getField5Content() {
		return this.field5Content;
	}

	public void setField5Content(String field5Content) {
		this.field5Content = field5Content;
	}

	public String getField6Content() {
		return field6Content;
	}

	public void setField6Content(String field6Content) {
		this.field6Content = field6Content;
	}

	/**
	 * Stored as given and sent as the Worktype element.
	 */
	public void setHighPriority(String prio) {
		highPriority = prio;
	}

	@Override
	public Intent getPresenterIntent() {
		return new Intent(context,VoicepathPresenter.class);
	}

	/**
	 * The order here must match the indices read in initPresenterValues.
	 */
	@Override
	public String[] getPresenterValues() {
		// First element is the priority,
		// followed by the free-form text fields.
		return new String[] {highPriority, field4Content, field5Content, field6Content};
	}

	/**
	 * Expects at least four elements in the order getPresenterValues produces; a shorter array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public void initPresenterValues(String[] values) {
		highPriority = values[0];
		field4Content = values[1];
		field5Content = values[2];
		field6Content = values[3];
	}

	/**
	 * Nothing here depends on the settings activity, so nothing is refreshed on resume.
	 */
	@Override
	public void onSettingsActivityResume(SettingsActivity settingsActivity) {
	}
}
